/*
 * Connects the account to Twitter, Instagram or Facebook on behalf of one fragment. Each network
 * has an auth helper that is created on first use and then reused. Each connect method gets or
 * creates its helper and starts the auth flow. The listener fields handle the result: after
 * Instagram or Twitter succeeds, friends are fetched. On Facebook, a new link saves the id and
 * fetches friends, while an account already linked to another user closes the session and clears
 * the token. The listeners read the cached helper fields when a callback fires, so they depend on
 * the helper having been created by a connect or get call first.
 */
package com.solveria.typhoid.account;

import android.support.v4.app.Fragment;

import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.solveria.typhoid.MainActivity;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.networks.FacebookAuth;
import com.solveria.typhoid.networks.InstagramAuth;
import com.solveria.typhoid.networks.TwitterAuth;

class SocialConnector {

    /**
     * Each helper is built once. The MainActivity passed on the first call is the one it keeps,
     * and activities passed on later calls are ignored.
     */
    private TwitterAuth mTwitterAuth;
    private InstagramAuth mInstagramAuth;
    private FacebookAuth mFacebookAuth;
    private final Fragment fragment;

    SocialConnector(Fragment fragment) {
        this.fragment = fragment;
    }

    void connectFacebook(MainActivity a) {
        FacebookAuth fbAuth = getFacebookAuth(a);
        // facebookListener is passed per session here, while the Instagram and Twitter helpers
        // receive their listeners when constructed.
        fbAuth.openSession(facebookListener);
    }

    FacebookAuth getFacebookAuth(MainActivity a) {
        if (mFacebookAuth == null) {
            mFacebookAuth = FacebookAuth.newInstance(fragment, a);
        }
        return mFacebookAuth;
    }

    void connectInstagram(MainActivity a) {
        InstagramAuth instagramAuth = getInstagramAuth(a);
        instagramAuth.doAuth(fragment);
    }

    InstagramAuth getInstagramAuth(MainActivity a) {
        if (mInstagramAuth == null) {
            mInstagramAuth = new InstagramAuth(a, instagramListener);
        }
        return mInstagramAuth;
    }

    void connectTwitter(MainActivity a) {
        TwitterAuth auth = getTwitterAuth(a);
        auth.doAuth(fragment);
    }

    TwitterAuth getTwitterAuth(MainActivity a) {
        if (mTwitterAuth == null) {
            mTwitterAuth = new TwitterAuth(a, twitterListener);
        }
        return mTwitterAuth;
    }

    /**
     * These listeners are created with the object and hold no helper themselves. They use
     * mInstagramAuth, mTwitterAuth or mFacebookAuth as set at callback time.
     */
    private final InstagramAuth.InstagramAuthStateUpdateListener instagramListener =
            new InstagramAuth.InstagramAuthStateUpdateListener() {
                @Override
                public void onInstagramAuthSuccess() {
                    mInstagramAuth.fetchFriends(fragment);

                }
            };

    private final TwitterAuth.TwitterAuthStateUpdateListener twitterListener =
            new TwitterAuth.TwitterAuthStateUpdateListener() {
                @Override
                public void onTwitterAuthSuccess() {
                    mTwitterAuth.fetchFriends(fragment);
                }
            };

    private final FacebookAuth.FacebookAuthStateUpdateListener facebookListener =
            new FacebookAuth.FacebookAuthStateUpdateListener() {
                // Only the two linking outcomes below take action. A plain connect or a connect
                // error is ignored here.
                @Override
                public void onFBConnected(GraphUser user) {
                }

                @Override
                public void onFBConnectError(Response response) {
                }

                @Override
                public void onFBAccountLinked(String fbId) {
                    Util.shortToast("Your account is connected to your Facebook account now");
                    // The Facebook id is saved before friends are fetched, and the same id is
                    // passed to both calls.
                    mFacebookAuth.saveAuthState(fbId);
                    mFacebookAuth.fetchFacebookFriends(fbId, fragment);
                }

                @Override
                public void onFBAccountAlreadyLinked(String picklebackUserId) {
                    Util.shortToast("Sorry, that facebook account is already connected with another user");
                    // The session and token are cleared so the rejected Facebook account is not
                    // kept on this device.
                    mFacebookAuth.closeSessionClearToken();
                }
            };

}
