/*
 * Stand-in for the factory Firebase generates for the user-agent publisher component.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentFactory;

final class DefaultUserAgentPublisherFactory {

    private DefaultUserAgentPublisherFactory() {
    }

    static ComponentFactory<UserAgentPublisher> get() {
        return DefaultUserAgentPublisher::fromContainer;
    }
}
