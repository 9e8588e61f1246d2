/*
 * Each call can go to three sinks: the Android Log when useAndroidLog is true, the Crashlytics log
 * when crashlyticsLog is true, and a file when logWriter is set. v and d go only to the Android
 * Log, while i, w, both forms of e, and wtf go to all three. logWriter and logFile are public and
 * are assigned outside this class, and deleteLogFile closes and clears them.
 */
package com.solveria.typhoid;

import android.text.format.Time;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 * Use this class instead of android.util.Log.
 *
 * It forwards all commands to the underlying Log when the variable useAndroidLog is true.
 *
 * It can also be configured to forward log messages to the Crashlytics log
 * when the variable crashlyticsLog is set. This is useful if you want Crashlytics to
 * include them when vending crash reports.
 */
public class OKLog {
    private static final String TAG = Util.getLogTag(OKLog.class);
    public static final String LOG_FILE_NAME = "session.log";
    public static File logFile;
    /**
     * While this is null, appendToLogFile does nothing.
     */
    public static BufferedWriter logWriter;
    /**
     * Both flags start false, so nothing reaches the Android Log or Crashlytics until they are
     * switched on.
     */
    public static boolean useAndroidLog = false;
    public static boolean crashlyticsLog = false;

    public static void v(String tag, String msg) {
        if (useAndroidLog) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (useAndroidLog) {
            Log.d(tag, msg);
        }
    }

    private static void appendToLogFile(String tag, String msg) {
        if (logWriter != null) {
            try {
                // Each line is prefixed with a compact local timestamp from format2445, followed
                // by the tag and the message.
                Time now = new Time();
                now.setToNow();
                logWriter.append(now.format2445() + " " + tag + ": " + msg);
                logWriter.newLine();
                // Flushing after every line keeps the file complete up to the last call, even if
                // the process dies.
                logWriter.flush();
            } catch (IOException e) {
                if (crashlyticsLog) Crashlytics.logException(e);
                if (useAndroidLog) Log.e(TAG, "Exception " + e);
            }
        }
    }

    public static void deleteLogFile() {
        // This is logged before the writer is closed; d only reaches the Android Log.
        d(TAG, "deleting logfile");
        if (logWriter != null) {
            try {
                logWriter.close();
                // logWriter is set to null only if close succeeds.
                logWriter = null;
            } catch (Exception e) {
                Util.logException(e);
            }
        }
        if (logFile != null) {
            logFile.delete();
            // Clearing the reference makes a repeat call skip the delete.
            logFile = null;
        }
    }

    public static void i(String tag, String msg) {
        if (useAndroidLog) {
            Log.i(tag, msg);
        }
        if (crashlyticsLog) {
            Crashlytics.log(tag + ": " + msg);
        }
        appendToLogFile(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (useAndroidLog) {
            Log.w(tag, msg);
        }
        if (crashlyticsLog) {
            Crashlytics.log(tag + ": " + msg);
        }
        appendToLogFile(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (useAndroidLog) {
            Log.e(tag, msg);
        }
        if (crashlyticsLog) {
            Crashlytics.log(tag + ": " + msg);
        }
        appendToLogFile(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (useAndroidLog) {
            Log.e(tag, msg, t);
        }
        if (crashlyticsLog) {
            // Crashlytics gets the throwable's string form after the message, but the file gets
            // only msg.
            Crashlytics.log(tag + ": " + msg + ": " + t);
        }
        appendToLogFile(tag, msg);
    }

    public static void wtf(String tag, String msg) {
        if (useAndroidLog) {
            Log.wtf(tag, msg);
        }
        if (crashlyticsLog) {
            Crashlytics.log(tag + ": " + msg);
        }
        appendToLogFile(tag, msg);
    }
}
