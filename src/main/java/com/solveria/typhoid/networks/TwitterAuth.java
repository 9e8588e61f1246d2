/*
 * Runs an OAuth sign-in through an AuthViewFragment, keeps the resulting token pair in shared
 * preferences, and fetches friends and followers through the backend for the shared social-graph
 * update. The constructor restores any saved pair, and isAuthenticated requires both parts. doAuth
 * either shows the auth fragment or reports success at once. The fragment's redirect comes back
 * through onRedirected, which extracts the pair and hands it to onSuccess to store and announce.
 * fetchFriends does nothing until a pair is held.
 */
package com.solveria.typhoid.networks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.fragment.AuthViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TwitterAuth extends NetworkAuth implements AuthViewFragment.AuthCallback {
    protected static final String TAG = Util.getLogTag(TwitterAuth.class);
    
    private static final String TWITTER_OAUTH_ENDPOINT = "twitterOauthRedirect";
    private static final String OAUTH_ACCESS_TOKEN = "oauthAccessToken";
    private static final String OAUTH_ACCESS_TOKEN_SECRET = "oauthAccessTokenSecret";
	
	public interface TwitterAuthStateUpdateListener {
		public void onTwitterAuthSuccess();
	}
	
	private Context mContext;
	private String mAccessToken;
	private String mAccessTokenSecret;
	private TwitterAuthStateUpdateListener mListener;
	private AuthViewFragment mFragment;
	
	/**
	 * Restores the token pair saved by onSuccess, so a sign-in outlasts restarts; these keys must
	 * match the ones written there.
	 */
	public TwitterAuth(Context ctx, TwitterAuthStateUpdateListener listener) {
		mContext = ctx;
		mAccessToken = AppState.INSTANCE.getPrefs().getString("prefs_twitterAccessToken", null);
		mAccessTokenSecret = AppState.INSTANCE.getPrefs().getString("prefs_twitterAccessTokenSecret", null);
		mListener = listener;
	}
	
	public void doAuth(final Fragment callingFragment) {
		if (!isAuthenticated()) {
			String redirectUrl = TwitterAuth.getRedirectUrl();
			// The URL is the pb_host resource, then /twitterOauthRedirect?callback= and the
			// redirect URL; the same redirect URL is also given to the fragment.
			String url = mContext.getString(R.string.pb_host) + "/" + TWITTER_OAUTH_ENDPOINT + "?callback=" + redirectUrl;
						
	        final AuthViewFragment frag = AuthViewFragment.newInstance(url, redirectUrl);
	        // This object receives the fragment's redirect through onRedirected.
	        frag.setAuthCallback(this);
	        FragmentUtils.displayFragment(callingFragment, frag, "twitterAuth", 
	        		                      R.anim.slide_left, R.anim.slide_right_out);
		} else {
			OKLog.i(TAG, "Twitter already authenticated");
			// With a token pair already held, it reports success at once and shows no UI.
			if (mListener != null) {
				mListener.onTwitterAuthSuccess();
			}
		}
	}
	
	public boolean isAuthenticated() {
		// Both parts of the token pair must be non-null.
		return mAccessToken != null && mAccessTokenSecret != null;
	}
	
	public void fetchFriends(final Fragment callingFragment) { 
		// Without a token pair it returns silently, so doAuth has to succeed first.
		if (!isAuthenticated()) {
			return;
		}
		Pickleback.TwitterOAuthAccountDataRequest req = Pickleback.TwitterOAuthAccountDataRequest.newBuilder()
				                                       .setOauthAccessToken(mAccessToken)
				                                       .setOauthAccessTokenSecret(mAccessTokenSecret)
				                                       .build();
		PicklebackClient.INSTANCE.TwitterOAuthAccountData(req, new Rpc.Callback<Pickleback.TwitterOAuthAccountDataResponse>() {
			@Override
			public void done(final Status status, final Pickleback.TwitterOAuthAccountDataResponse response) {
				if (!status.ok()) {
					Util.shortToast("Sorry, unable to fetch Twitter friends now.");
					return;
				}
				
				// The backend returns numeric ids, and each one is turned into its decimal string
				// to fit the string lists of the shared update; for example, 12345 becomes 12345
				// as text.
				String userId = String.valueOf(response.getUserId());
				
				List<Long> friends = response.getFriendsList();
				List<String> friendIds = new ArrayList<String>(friends.size());
				for (Long f : friends) {
					friendIds.add(f.toString());
				}
				
				List<Long> followers = response.getFollowersList();
				List<String> followerIds = new ArrayList<String>(followers.size());
				for (Long f : followers) {
					followerIds.add(f.toString());
				}
				
				TwitterAuth.updateUserSocialConnection(AppState.Network.TWITTER, userId, friendIds, followerIds, callingFragment);
			}
		});		
	}
	
	@Override
	public void onRedirected(final String redirectedUrl) {
        Uri uri = Uri.parse(redirectedUrl);
        Set<String> params = uri.getQueryParameterNames();
        // Both token parameters must be present. Example: a redirect with oauthAccessToken=a and
        // oauthAccessTokenSecret=b calls onSuccess with a and b, while a redirect missing either
        // one calls onFailure.
        if (!params.contains(OAUTH_ACCESS_TOKEN) || !params.contains(OAUTH_ACCESS_TOKEN_SECRET)) {
            Util.logException(new Throwable("Cannot connect to twitter. Url:" + redirectedUrl));
            onFailure();
        } else {
        	String accessToken = uri.getQueryParameter(OAUTH_ACCESS_TOKEN);
            String accessTokenSecret = uri.getQueryParameter(OAUTH_ACCESS_TOKEN_SECRET);
            onSuccess(accessToken, accessTokenSecret);
        }
	}

	public void onSuccess(final String accessToken, final String accessTokenSecret) {
		// The fields are set before the listener runs, so isAuthenticated is already true inside
		// onTwitterAuthSuccess.
		mAccessToken = accessToken;
		mAccessTokenSecret = accessTokenSecret;
		
		// Save the access token.
        SharedPreferences.Editor p = AppState.INSTANCE.getPrefs().edit();
        p.putString("prefs_twitterAccessToken", accessToken);
        p.putString("prefs_twitterAccessTokenSecret", accessTokenSecret);
        // apply writes the preferences in the background, while later calls on this instance read
        // the in-memory fields.
        p.apply();
        
		if (mListener != null) {
			mListener.onTwitterAuthSuccess();
		}
	}
	
	public void onFailure() {
		// Only a toast is shown; the listener is not called on failure.
		Util.longToast("Error connecting to Twitter. Please try again later.");
	}
}
