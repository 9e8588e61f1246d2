// Stand-in for the Crashlytics 1.x SDK's obfuscated settings callback (com.crashlytics.android.internal.aU),
// implemented by the first-commit internal m.
package com.crashlytics.android.internal;

public interface aU {
    Object a(aX settings);
}
