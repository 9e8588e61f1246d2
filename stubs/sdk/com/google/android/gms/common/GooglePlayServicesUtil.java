// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): the one
// constant the app uses, as a request code. The library's value (e.g. 6587000 in 6.5.87) is beyond the
// lower 16 bits that support FragmentActivity accepts for request codes, so this carries the version
// without the build digits.
package com.google.android.gms.common;

public final class GooglePlayServicesUtil {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 6587;

    private GooglePlayServicesUtil() {
    }
}
