// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthUtil), a plain sign-in
// service: the OAuth2 token for a Google account ("com.google") and scope comes from the device's
// AccountManager, the way Google tokens were issued before Play services. An unknown account is an
// error; when the user still has to grant the scope, the authenticator's grant screen comes back in a
// UserRecoverableAuthException.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** Blocks like the real call, so it must not run on the main thread. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Account account = new Account(accountName, "com.google");
        try {
            Bundle result = AccountManager.get(context)
                    .getAuthToken(account, scope, null, false, null, null).getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token == null) {
                throw new UserRecoverableAuthException("NeedPermission",
                        (Intent) result.getParcelable(AccountManager.KEY_INTENT));
            }
            return token;
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Canceled");
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }
}
