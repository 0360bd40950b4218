/*
 * Stand-in for Firebase's Component: what it provides, what it depends on, and the factory that
 * builds the instance from a container.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b<T> {

    private final Class<T> type;
    private final List<n> dependencies;
    private final f<T> factory;

    private b(Class<T> type, List<n> dependencies, f<T> factory) {
        this.type = type;
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
    }

    /** A builder for a component providing this type. */
    public static <T> a<T> a(Class<T> type) {
        return new a<>(type);
    }

    public Class<T> a() {
        return type;
    }

    public List<n> b() {
        return dependencies;
    }

    /** Builds the instance from the container. */
    public T a(e container) {
        return factory.a(container);
    }

    public static final class a<T> {

        private final Class<T> type;
        private final List<n> dependencies = new ArrayList<>();
        private f<T> factory;

        a(Class<T> type) {
            this.type = type;
        }

        public a<T> a(n dependency) {
            dependencies.add(dependency);
            return this;
        }

        public a<T> a(f<T> factory) {
            this.factory = factory;
            return this;
        }

        /** Builds the component; a factory is required. */
        public b<T> c() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory");
            }
            return new b<>(type, dependencies, factory);
        }
    }
}
