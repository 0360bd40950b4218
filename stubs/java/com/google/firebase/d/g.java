/*
 * Stand-in for Firebase's UserAgentPublisher: the user-agent text of the registered libraries.
 */
package com.google.firebase.d;

public interface g {
    String a();
}
