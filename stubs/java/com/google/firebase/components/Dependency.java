/*
 * Stand-in for Firebase's Dependency: a component needs the set of all instances of a type.
 */
package com.google.firebase.components;

public final class Dependency {

    private final Class<?> type;

    private Dependency(Class<?> type) {
        this.type = type;
    }

    /** A dependency on the set of every registered instance of this type. */
    public static Dependency setOf(Class<?> type) {
        return new Dependency(type);
    }

    public Class<?> getInterface() {
        return type;
    }
}
