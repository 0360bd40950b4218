/*
 * Stand-in for Firebase Remote Config (FirebaseRemoteConfig), with the members AdHelper calls. No
 * server is reached: a fetch finishes at once with nothing new, and every value is the static
 * default.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.c.h;

public class a {

    private static a instance;
    private final f info = new f();

    public static synchronized a a() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    /** Activates the last fetched values; there are none. */
    public boolean b() {
        return false;
    }

    public f c() {
        return info;
    }

    /** Fetches with the given cache expiry, in seconds. */
    public h<Void> a(long cacheExpirationSeconds) {
        return new h<>(null);
    }

    public g a(String key) {
        return new g();
    }
}
