// Stand-in for the Crashlytics 1.x crash-reporting SDK (com.crashlytics.android.Crashlytics), which no
// registry here serves. Nothing is uploaded: log lines and non-fatal exceptions go to the Android log
// once start() has run, as the SDK only records after start. The package-private members at the end are
// what the first-commit internals (m.java) call.
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static volatile boolean sStarted;

    public static void start(Context context) {
        sStarted = true;
    }

    public static void log(String msg) {
        if (sStarted) {
            Log.i(TAG, msg);
        }
    }

    public static void logException(Throwable t) {
        if (sStarted) {
            Log.w(TAG, "non-fatal", t);
        }
    }

    /** Whether the user is asked before a crash report is sent: never, here. */
    boolean j() {
        return false;
    }

    /** Asks the user whether to send a report; with no prompt the answer is yes. */
    static boolean access$10600(Crashlytics core, Activity activity, Object promptSettings) {
        return true;
    }
}
