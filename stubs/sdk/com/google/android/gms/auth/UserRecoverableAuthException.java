// Stand-in for Google Play services auth (com.google.android.gms.auth.UserRecoverableAuthException): the
// user has to act (grant access) before a token is issued; getIntent() opens that screen.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
