/*
 * Stand-in for a Firebase Remote Config value (FirebaseRemoteConfigValue). Every value here is the
 * static default: source 0, empty text.
 */
package com.google.firebase.remoteconfig;

public class g {

    public long a() {
        throw new IllegalArgumentException("[] cannot be converted to a long");
    }

    public String b() {
        return "";
    }

    public Object c() {
        return null;
    }

    public boolean d() {
        throw new IllegalArgumentException("[] cannot be converted to a boolean");
    }

    /** The source: 0 static, 1 default, 2 remote. */
    public int e() {
        return 0;
    }
}
