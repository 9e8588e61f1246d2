// Stand-in for the Facebook Android SDK 3.x Session (com.facebook.Session), a plain sign-in service.
// Signing in uses the Facebook account on the device: the AccountManager account of type
// "com.facebook.auth.login", whose user data hold its "access_token" and the Graph fields that Request
// returns. There is no login screen, so openForRead settles on the main thread instead of through an
// activity result. An opened session's token is cached in shared preferences, as the SDK's token cache
// does, so openActiveSessionFromCache can reopen it.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    static final String ACCOUNT_TYPE = "com.facebook.auth.login";
    private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static Session sActiveSession;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;
    private Date mExpirationDate;
    private List<String> mPermissions = Collections.emptyList();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** The activity or fragment would receive the login screen's result; the stand-in has no such screen. */
    public static class OpenRequest {
        private List<String> mPermissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = new ArrayList<String>(permissions);
            return this;
        }
    }

    public Session(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** Reopens the session whose token is cached, or returns null when none is. */
    public static Session openActiveSessionFromCache(Context context) {
        SharedPreferences cache = context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
        String token = cache.getString("token", null);
        long expires = cache.getLong("expires", 0);
        if (token == null || expires <= System.currentTimeMillis()) {
            return null;
        }
        Session session = new Session(context);
        session.mAccessToken = token;
        session.mExpirationDate = new Date(expires);
        session.mPermissions = Arrays.asList(cache.getString("permissions", "").split(","));
        session.mState = SessionState.OPENED;
        setActiveSession(session);
        return session;
    }

    public void addCallback(StatusCallback callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    public void openForRead(final OpenRequest request) {
        setState(SessionState.OPENING, null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AccountManager am = AccountManager.get(mContext);
                Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
                String token = accounts.length == 0 ? null : am.getUserData(accounts[0], "access_token");
                if (token == null) {
                    setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in to Facebook on this device first."));
                    return;
                }
                mAccessToken = token;
                mExpirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
                mPermissions = request.mPermissions;
                mContext.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE).edit()
                        .putString("token", mAccessToken)
                        .putLong("expires", mExpirationDate.getTime())
                        .putString("permissions", String.join(",", mPermissions))
                        .commit();
                setState(SessionState.OPENED, null);
            }
        });
    }

    /** Nothing waits for an activity result here, so the result is never consumed. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public void closeAndClearTokenInformation() {
        mContext.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE).edit().clear().commit();
        mAccessToken = null;
        mExpirationDate = null;
        setState(SessionState.CLOSED, null);
    }

    /**
     * The device's Facebook account that this session's token belongs to, or null when the session
     * is not open or the token is no longer that account's.
     */
    Account account(AccountManager am) {
        if (isOpened()) {
            for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
                if (mAccessToken.equals(am.getUserData(account, "access_token"))) {
                    return account;
                }
            }
        }
        return null;
    }

    Context getContext() {
        return mContext;
    }

    List<String> getPermissions() {
        return mPermissions;
    }

    private void setState(SessionState state, Exception exception) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, state, exception);
        }
    }
}
