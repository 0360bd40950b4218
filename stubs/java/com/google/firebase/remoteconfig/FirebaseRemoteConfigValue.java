/*
 * Stand-in for a Firebase Remote Config value (FirebaseRemoteConfigValue). Every value here is the
 * static default: source 0, empty text.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {

    public long asLong() {
        throw new IllegalArgumentException("[] cannot be converted to a long");
    }

    public String asString() {
        return "";
    }

    public byte[] asByteArray() {
        return null;
    }

    public boolean asBoolean() {
        throw new IllegalArgumentException("[] cannot be converted to a boolean");
    }

    /** The source: 0 static, 1 default, 2 remote. */
    public int getSource() {
        return 0;
    }
}
