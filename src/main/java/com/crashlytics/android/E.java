/*
 * Runnable that, when run, passes v.access$10800 applied to the stored handler and f.a back into
 * that handler's a method.
 */
package com.crashlytics.android;

final class E implements Runnable {
    private v handler;

    E(v handler) {
        super();
        this.handler = handler;
    }

    @Override
    public final void run() {
        this.handler.a(v.access$10800(this.handler, f.a));
    }
}
