/*
 * Stand-in for Firebase Remote Config's info (FirebaseRemoteConfigInfo): when values were last
 * fetched, which is never here.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    public long getFetchTimeMillis() {
        return -1L;
    }
}
