/*
 * Stand-in for the factory Firebase generates for the user-agent publisher component.
 */
package com.google.firebase.d;

import com.google.firebase.components.f;

final class c {

    private c() {
    }

    static f<g> a() {
        return b::access$1300;
    }
}
