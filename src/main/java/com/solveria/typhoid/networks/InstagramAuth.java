/*
 * Signs the user in to Instagram through the app's server and keeps the resulting access token.
 * doAuth opens an AuthViewFragment on the server's redirect endpoint and registers this object as
 * its AuthCallback, so onRedirected gets the redirected URL and reads the token from its query.
 * The token is loaded from shared prefs in the constructor and saved back there on success.
 * isAuthenticated only checks that the token is non-null. fetchFriends needs that token for its
 * account-data RPC, and the listener hears of success whether the token was already stored or has
 * just arrived.
 */
package com.solveria.typhoid.networks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.fragment.AuthViewFragment;

/**
 * Instagram sign-in through the app's server, as TwitterAuth does for Twitter: the access token
 * comes back on the redirect and lives in prefs.
 */
public class InstagramAuth extends NetworkAuth implements AuthViewFragment.AuthCallback {
    protected static final String TAG = Util.getLogTag(InstagramAuth.class);

    /**
     * Path appended to the pb_host string resource. The full sign-in URL is host +
     * "/instagramOauthRedirect?callback=" + the redirect URL.
     */
    private static final String INSTAGRAM_OAUTH_ENDPOINT = "instagramOauthRedirect";
    /**
     * Name of the query parameter on the redirected URL that carries the token.
     */
    private static final String ACCESS_TOKEN = "accessToken";

    public interface InstagramAuthStateUpdateListener {
        public void onInstagramAuthSuccess();
    }

    private Context mContext;
    private String mAccessToken;
    private InstagramAuthStateUpdateListener mListener;

    public InstagramAuth(Context ctx, InstagramAuthStateUpdateListener listener) {
        mContext = ctx;
        // A null stored value means not signed in. A stored token makes isAuthenticated true from
        // construction, so doAuth skips the sign-in screen.
        mAccessToken = AppState.INSTANCE.getPrefs().getString(Constants.SHARED_PREFS_INSTAGRAM_ACCESS_TOKEN, null);
        mListener = listener;
    }

    public void doAuth(final Fragment callingFragment) {
        if (!isAuthenticated()) {
            String redirectUrl = InstagramAuth.getRedirectUrl();
            String url = mContext.getString(R.string.pb_host) + "/" + INSTAGRAM_OAUTH_ENDPOINT + "?callback=" + redirectUrl;
            // The redirect URL goes both into the callback query value and to the fragment itself.
            AuthViewFragment frag = AuthViewFragment.newInstance(url, redirectUrl);
            frag.setAuthCallback(this);
            FragmentUtils.displayFragment(callingFragment, frag, "instagramAuth",
                    R.anim.slide_left, R.anim.slide_right_out);
        } else {
            OKLog.i(TAG, "Instagram already authenticated");
            // With no listener, the already-authenticated branch only logs.
            if (mListener != null) {
                mListener.onInstagramAuthSuccess();
            }
        }
    }

    public boolean isAuthenticated() {
        return mAccessToken != null;
    }

    public void fetchFriends(final Fragment callingFragment) {
        // Without a token this returns with no toast and no callback.
        if (!isAuthenticated()) {
            return;
        }
        Pickleback.InstagramAccountDataRequest req = Pickleback.InstagramAccountDataRequest.newBuilder()
                .setAccessToken(mAccessToken)
                .build();
        PicklebackClient.INSTANCE.InstagramAccountData(req, new Rpc.Callback<Pickleback.InstagramAccountDataResponse>() {
            @Override
            public void done(Status status, Pickleback.InstagramAccountDataResponse response) {
                // On a failed status the user gets a toast and no social data is updated.
                if (!status.ok()) {
                    Util.shortToast("Sorry, unable to fetch Instagram friends now.");
                    return;
                }
                // The returned user id, friends and followers are passed to the shared
                // social-connection update, tagged as the Instagram network, together with the
                // calling fragment.
                InstagramAuth.updateUserSocialConnection(AppState.Network.INSTAGRAM, response.getUserId(),
                        response.getFriendsList(), response.getFollowersList(), callingFragment);
            }
        });
    }

    @Override
    public void onRedirected(final String redirectedUrl) {
        // getQueryParameter gives null when the parameter is absent. isNullOrEmpty catches that
        // case and an empty value, and both leave the token and prefs unchanged.
        String accessToken = Uri.parse(redirectedUrl).getQueryParameter(ACCESS_TOKEN);
        if (Util.isNullOrEmpty(accessToken)) {
            Util.logException(new Throwable("Cannot connect to instagram. Url:" + redirectedUrl));
            Util.longToast("Error connecting to Instagram. Please try again later.");
            return;
        }
        // The in-memory field makes isAuthenticated true at once. apply() then persists the token
        // without waiting for the write.
        mAccessToken = accessToken;
        SharedPreferences.Editor p = AppState.INSTANCE.getPrefs().edit();
        p.putString(Constants.SHARED_PREFS_INSTAGRAM_ACCESS_TOKEN, accessToken);
        p.apply();
        if (mListener != null) {
            mListener.onInstagramAuthSuccess();
        }
    }
}
