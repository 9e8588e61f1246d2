// Stand-in for the Crashlytics 1.x SDK's obfuscated uncaught-exception handler (com.crashlytics.android.v):
// only the members the first-commit internals E, N and P call. Crashes are written to the Android log.
package com.crashlytics.android;

import android.util.Log;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

final class v {
    /** Set while a crash is being handled. */
    final AtomicBoolean m = new AtomicBoolean(false);

    void a(Object sessionFile) {
    }

    static Object access$10800(v handler, f filter) {
        return filter;
    }

    static void access$9800(v handler, Date date, Thread thread, Throwable t) {
        Log.e("Crashlytics", "crash on " + thread.getName() + " at " + date, t);
    }

    static void access$11300(v handler, Date date, Thread thread, Throwable t) {
        Log.w("Crashlytics", "non-fatal on " + thread.getName() + " at " + date, t);
    }
}
