/*
 * Stand-in for Firebase's Dependency: a component needs the set of all instances of a type.
 */
package com.google.firebase.components;

public final class n {

    private final Class<?> type;

    private n(Class<?> type) {
        this.type = type;
    }

    /** A dependency on the set of every registered instance of this type. */
    public static n c(Class<?> type) {
        return new n(type);
    }

    public Class<?> a() {
        return type;
    }
}
