/*
 * Runs the sign-up onboarding flow. It opens on a FindFriendsFragment for the contacts step, lets
 * the user connect contacts or Facebook or skip, and moves on to an onboarding-mode
 * FriendsFragment. Fragment callbacks and FacebookAuth callbacks drive each transition, and the
 * Facebook login result reaches the SDK session through onActivityResult. mFacebookAuth is the
 * only state kept here: it is created when the Facebook branch starts and later used to save the
 * linked id. Finishing clears the signup preferences and hands off to MainActivity.
 */
package com.solveria.typhoid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.solveria.typhoid.fragment.FindFriendsFragment;
import com.solveria.typhoid.fragment.FriendsFragment;
import com.solveria.typhoid.networks.FacebookAuth;

public class OnBoardingActivity extends BaseActivity
        implements FindFriendsFragment.FindFriendsSelector,
        FacebookAuth.FacebookAuthStateUpdateListener,
        FriendsFragment.OnBoardingListener {
    private static final String TAG = Util.getLogTag(OnBoardingActivity.class);

    FacebookAuth mFacebookAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for suggested friends as soon as the activity is created; onFBAccountLinked repeats
        // the request once a Facebook id is attached.
        AppState.INSTANCE.fetchSuggestedFriends(true);
        setContentView(R.layout.activity_main);

        final FragmentManager fragmentManager  = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left, 0, 0, R.anim.slide_right_out);
        FindFriendsFragment findFriendsFragment = FindFriendsFragment.newInstance(true);

        // The first step is tagged and pushed onto the back stack under ONBOARDING_CONTACTS, so
        // after a fresh start the back stack count is 1, the value onBackPressed tests for.
        transaction.add(R.id.main_root, findFriendsFragment, FRAGMENT_TYPE.ONBOARDING_CONTACTS.
                toString())
                .addToBackStack(FRAGMENT_TYPE.ONBOARDING_CONTACTS.toString())
                .commit();
    }

    @Override
    public void onConnect(boolean contacts) {
        // When contacts is true, a user without a Facebook id is shown the find-friends step again
        // through newInstance(false), and a user who already has an id goes straight to the
        // friends list.
        if (contacts) {
            if (Util.isNullOrEmpty(AppState.INSTANCE.getActiveUser().getFbId())) {
                Fragment findFriendsFragment = FindFriendsFragment.newInstance(false);
                FragmentUtils.displayFragment(getSupportFragmentManager(), findFriendsFragment);
            } else {
                launchFriendsFragment();
            }
        } else {
            // Starts Facebook login, whose outcome arrives through the FacebookAuth callbacks
            // below; the event is tracked as allowed when the attempt begins, before any result.
            mFacebookAuth = FacebookAuth.newInstance(this);
            mFacebookAuth.openSession(this);
            Analytics.track("signup_connect_facebook",
                    "allowed", String.valueOf(true));
        }
    }


    @Override
    public void onSkip(boolean contacts) {
        // The contacts flag is not read, so a skip from either step leads to the friends list and
        // is tracked as not allowed.
        launchFriendsFragment();
        Analytics.track("signup_connect_facebook",
                "allowed", String.valueOf(false));
    }

    @Override
    protected void onStart() {
        super.onStart();
        setHomeAsUp(true);
    }


    @Override
    public void onFBConnected(GraphUser user) {
        launchFriendsFragment();
    }

    @Override
    public void onFBConnectError(Response response) {
        Util.shortToast(getString(R.string.linking_error));
    }

    @Override
    public void onFBAccountLinked(String fbId) {
        Util.shortToast(getString(R.string.linking_success));
        // mFacebookAuth is only assigned in onConnect(false), so this callback relies on that
        // branch having run first.
        mFacebookAuth.saveAuthState(fbId);
        AppState.INSTANCE.fetchSuggestedFriends(true);
        launchFriendsFragment();
    }

    @Override
    public void onFBAccountAlreadyLinked(String userId) {
        Util.shortToast(getString(R.string.already_linked));
        launchFriendsFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The support library packs a fragment index into the upper 16 bits of request codes, and
        // the remainder by 65536 keeps the low 16 bits, so a code of 2*65536 + c compares as c.
        // Matching results go to the active Facebook session and are dropped when there is none.
        if ((requestCode % 65536) == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            if (Session.getActiveSession() != null) {
                Session.getActiveSession().onActivityResult(this, (requestCode % 65536), resultCode, data);
            }
        }
    }

    private void launchFriendsFragment() {
        Fragment friendsFragment = FriendsFragment.newInstance(FriendsFragment.FragmentMode.
                ONBOARD_FRIENDS);
        FragmentUtils.displayFragment(getSupportFragmentManager(), friendsFragment);
    }

    @Override
    public void onBackPressed() {
        // With only the initial step left, back ends onboarding instead of popping that step and
        // leaving the container empty.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            onBoardingComplete();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBoardingComplete() {
        clearSignupState();
        Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity in the task forward and closes the activities
        // above it, and finish removes this one, so back from MainActivity does not return here.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivity);
        finish();
    }

    /**
     * Clears the preference file generated during the signup process.
     */
    private void clearSignupState() {
        SharedPreferences preferences = getSharedPreferences("prefs_signup",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    enum FRAGMENT_TYPE {
        ONBOARDING_CONTACTS("ONBOARDING_CONTACTS"),
        ONBOARDING_FACEBOOK("ONBOARDING_FACEBOOK"),
        ONBOARDING_FIND_FRIENDS("ONBOARDING_FIND_FRIENDS");

        String value;
        FRAGMENT_TYPE(String value) {
            this.value = value;
        }

        /**
         * Returns the constructor string, equal here to the constant's name, which serves as
         * fragment tag and back stack name.
         */
        public String toString() {
            return value;
        }

    }
}
