/*
 * Stand-in for Firebase's Component: what it depends on, and the factory that
 * builds the instance from a container.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Component<T> {

    private final List<Dependency> dependencies;
    private final ComponentFactory<T> factory;

    private Component(List<Dependency> dependencies, ComponentFactory<T> factory) {
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
    }

    /** A builder for a component providing this type. */
    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    /** Builds the instance from the container. */
    public T create(ComponentContainer container) {
        return factory.create(container);
    }

    public static final class Builder<T> {

        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;

        Builder(Class<T> type) {
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        /** Builds the component; a factory is required. */
        public Component<T> build() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory");
            }
            return new Component<>(dependencies, factory);
        }
    }
}
