/*
 * Stand-in for Firebase's UserAgentPublisher: the user-agent text of the registered libraries.
 */
package com.google.firebase.platforminfo;

public interface UserAgentPublisher {
    String getUserAgent();
}
