package com.google.firebase.d;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

/**
 * Joins the registered entries once at construction, while the heartbeat part is rebuilt on every
 * call.
 */
public class b implements g {
    private final d b_3;
    private final String a;

    b(Set<e> set, d heartBeatInfo) {
        this.a = a(set);
        this.b_3 = heartBeatInfo;
    }

    public String a() {
        if (this.b_3.a().isEmpty()) {
            return this.a;
        }
        // With entries "a/1 b/2" and a non-empty heartbeat set, the result is "a/1 b/2 " followed
        // by that set joined the same way.
        return this.a + ' ' + a(this.b_3.a());
    }

    /**
     * Joins entries as "a()/b()" with single spaces and no trailing space; an empty set yields "".
     */
    private static String a(Set<e> set) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<e> it = set.iterator(); it.hasNext(); it = it) {
            e next = it.next();
            sb.append(next.a());
            sb.append('/');
            sb.append(next.b());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    public static com.google.firebase.components.b<g> b() {
        return com.google.firebase.components.b.a(g.class).a(n.c(e.class)).a(c.a()).c();
    }

    // Factory invoked by the component registration to build the publisher.
    static g access$1300(com.google.firebase.components.e container) {
        return new b(container.b(e.class), d.b());
    }
}
