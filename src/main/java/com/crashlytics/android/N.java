/*
 * Callable that captures a handler, date, thread and throwable at construction and, when called,
 * passes all of them to v.access$9800.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class N implements Callable {
    private v handler;
    private Date date;
    private Thread thread;
    private Throwable throwable;

    N(v handler, Date date, Thread thread, Throwable e) {
        super();
        this.handler = handler;
        this.date = date;
        this.thread = thread;
        this.throwable = e;
    }

    @Override
    public final Object call() throws Exception {
        v.access$9800(this.handler, this.date, this.thread, this.throwable);
        // The result is always null, so callers get nothing from the returned value.
        return null;
    }
}
