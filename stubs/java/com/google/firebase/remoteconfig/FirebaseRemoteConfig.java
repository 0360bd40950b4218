/*
 * Stand-in for Firebase Remote Config (FirebaseRemoteConfig), with the members AdHelper calls. No
 * server is reached: a fetch finishes at once with nothing new, and every value is the static
 * default.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Activates the last fetched values; there are none. */
    public boolean activateFetched() {
        return false;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /** Fetches with the given cache expiry, in seconds. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<>(null);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue();
    }
}
