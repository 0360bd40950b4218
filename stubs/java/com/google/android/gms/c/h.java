/*
 * Stand-in for Google Play services' Task, with the members AdHelper calls: a finished task with
 * its outcome, which runs a completion listener at once.
 */
package com.google.android.gms.c;

public class h<T> {

    public interface a<T> {
        void m(h<T> task);
    }

    private final Exception exception;

    public h(Exception exception) {
        this.exception = exception;
    }

    /** Whether the task succeeded. */
    public boolean b() {
        return exception == null;
    }

    public Exception e() {
        return exception;
    }

    public h<T> a(a<T> listener) {
        listener.m(this);
        return this;
    }
}
