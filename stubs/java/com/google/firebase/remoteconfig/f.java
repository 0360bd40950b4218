/*
 * Stand-in for Firebase Remote Config's info (FirebaseRemoteConfigInfo): when values were last
 * fetched, which is never here.
 */
package com.google.firebase.remoteconfig;

public class f {

    public long a() {
        return -1L;
    }
}
