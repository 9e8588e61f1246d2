// Stand-in for the Crashlytics 1.x SDK's obfuscated session-file filter (com.crashlytics.android.f),
// read by the first-commit internal E.
package com.crashlytics.android;

final class f {
    static final f a = new f();
}
