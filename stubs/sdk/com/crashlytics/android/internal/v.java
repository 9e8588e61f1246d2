// Stand-in for the Crashlytics 1.x SDK's obfuscated kit registry (com.crashlytics.android.internal.v),
// which tracks the foreground activity; the first-commit internal m asks it for that activity. The
// stand-in tracks none, so there is never one to prompt in.
package com.crashlytics.android.internal;

import android.app.Activity;

public class v {
    private static final v INSTANCE = new v();

    public static v a() {
        return INSTANCE;
    }

    public Activity e() {
        return null;
    }
}
