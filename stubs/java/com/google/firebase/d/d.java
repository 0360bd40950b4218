/*
 * Stand-in for Firebase's GlobalLibraryVersionRegistrar: library versions registered outside the
 * component container. Nothing registers any here.
 */
package com.google.firebase.d;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class d {

    private static final d INSTANCE = new d();
    private final Set<e> versions = new LinkedHashSet<>();

    public static d b() {
        return INSTANCE;
    }

    public synchronized Set<e> a() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
    }
}
