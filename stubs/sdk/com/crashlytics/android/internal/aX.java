// Stand-in for the Crashlytics 1.x SDK's obfuscated settings data (com.crashlytics.android.internal.aX);
// c holds the prompt settings that the first-commit internal m reads.
package com.crashlytics.android.internal;

public class aX {
    public Object c;
}
