/*
 * Stand-in for Firebase's ComponentContainer: the registered instances, by type.
 */
package com.google.firebase.components;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ComponentContainer {

    private final Map<Class<?>, Set<Object>> instances = new HashMap<>();

    /** Registers an instance of a type. */
    public <T> ComponentContainer add(Class<T> type, T instance) {
        instances.computeIfAbsent(type, k -> new LinkedHashSet<>()).add(instance);
        return this;
    }

    /** Every registered instance of the type, in registration order. */
    @SuppressWarnings("unchecked")
    public <T> Set<T> setOf(Class<T> type) {
        Set<Object> set = instances.get(type);
        return set == null ? Collections.<T>emptySet() : (Set<T>) Collections.unmodifiableSet(set);
    }
}
