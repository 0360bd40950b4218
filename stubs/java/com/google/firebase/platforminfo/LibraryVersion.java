/*
 * Stand-in for Firebase's LibraryVersion: a library's name and version.
 */
package com.google.firebase.platforminfo;

public final class LibraryVersion {

    private final String name;
    private final String version;

    public LibraryVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getLibraryName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
