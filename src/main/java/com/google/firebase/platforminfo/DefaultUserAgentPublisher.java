package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Joins the registered entries once at construction, while the globally registered versions are
 * joined again on every call.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final GlobalLibraryVersionRegistrar registrar;
    private final String userAgent;

    DefaultUserAgentPublisher(Set<LibraryVersion> set, GlobalLibraryVersionRegistrar registrar) {
        this.userAgent = toUserAgent(set);
        this.registrar = registrar;
    }

    public String getUserAgent() {
        if (this.registrar.getRegisteredVersions().isEmpty()) {
            return this.userAgent;
        }
        // With entries "a/1 b/2" and a non-empty global set, the result is "a/1 b/2 " followed by
        // that set joined the same way.
        return this.userAgent + ' ' + toUserAgent(this.registrar.getRegisteredVersions());
    }

    /**
     * Joins entries as "name/version" with single spaces and no trailing space; an empty set
     * yields "".
     */
    private static String toUserAgent(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<LibraryVersion> it = set.iterator(); it.hasNext(); ) {
            LibraryVersion next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    public static Component<UserAgentPublisher> component() {
        return Component.builder(UserAgentPublisher.class).add(Dependency.setOf(LibraryVersion.class)).factory(DefaultUserAgentPublisherFactory.get()).build();
    }

    // Factory invoked by the component registration to build the publisher.
    static UserAgentPublisher fromContainer(ComponentContainer container) {
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }
}
