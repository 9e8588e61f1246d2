/*
 * Runnable that forwards a captured date, thread and throwable to v.access$11300 for its stored
 * handler.
 */
package com.crashlytics.android;

import java.util.Date;

final class P implements Runnable {
    private v handler;
    private Date date;
    private Thread thread;
    private Throwable throwable;

    P(v handler, Date date, Thread thread, Throwable e) {
        super();
        this.handler = handler;
        this.date = date;
        this.thread = thread;
        this.throwable = e;
    }

    @Override
    public final void run() {
        // The check is made when run executes, not at construction, so setting handler.m in
        // between skips the forward.
        if (!this.handler.m.get()) {
            v.access$11300(this.handler, this.date, this.thread, this.throwable);
        }
    }
}
