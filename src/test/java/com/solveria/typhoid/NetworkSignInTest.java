/*
 * Covers three separate sign-in paths. Facebook sign-up and Google log-in read accounts that the
 * tests add to the device's AccountManager through Robolectric's shadow. Instagram connect is
 * driven through TwitterConnectTest.connect. Each test clicks a button and then builds the next
 * activity from the intent Screens.awaitStarted captures, since Robolectric only records starts.
 * The shared text helper reads a TextView of any activity.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/**
 * Signing up, logging in and connecting through the other networks: the device's Facebook and
 * Google accounts (the SDK stand-ins) and the Instagram sign-in page. Each test makes its own users.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSignInTest {
    /** Sign-up with Facebook fills the form from the profile, skips the phone and logs in by the Facebook id. */
    @Test
    public void facebookSignUpLandsOnOnboarding() throws Exception {
        StubServers.start();
        // A fixed ANDROID_ID is written to the secure settings before HomeActivity starts, so
        // anything that reads the device id during sign-up sees the same value on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account type and the user-data keys below are where the Facebook token and profile
        // are read from. The form assertions later depend on these keys matching.
        Account fb = new Account("Ann Lee", "com.facebook.auth.login");
        shadowOf(am).addAccount(fb);
        am.setUserData(fb, "access_token", "fbtoken1");
        am.setUserData(fb, "id", "10001");
        am.setUserData(fb, "first_name", "Ann");
        am.setUserData(fb, "last_name", "Lee");
        am.setUserData(fb, "email", "ann@fb.example");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.registerWithFacebook).performClick();

        final CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class,
                Screens.awaitStarted(CreateAccountActivity.class)).setup().get();
        // The profile is filled in asynchronously. The wait covers the last name and email, and
        // the first name is then checked directly.
        Screens.await("the Facebook profile", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return "Lee".equals(text(form, R.id.lastName)) && "ann@fb.example".equals(text(form, R.id.email));
            }
        });
        assertEquals("Ann", text(form, R.id.firstName));
        ((TextView) form.findViewById(R.id.username)).setText("annfb");
        ((TextView) form.findViewById(R.id.password)).setText("secret1");
        form.findViewById(R.id.next).performClick();
        PhoneVerificationActivity phone = Robolectric.buildActivity(PhoneVerificationActivity.class,
                Screens.awaitStarted(PhoneVerificationActivity.class)).setup().get();
        // Skipping phone verification ends the sign-up, and the flow is expected to go on to
        // OnBoardingActivity.
        phone.findViewById(R.id.skipPhoneVerify).performClick();

        Screens.awaitStarted(OnBoardingActivity.class);
        assertEquals("annfb", AppState.INSTANCE.getActiveUser().getUsername());
        // The new user must carry the Facebook id taken from the account's "id" data.
        assertEquals("10001", AppState.INSTANCE.getActiveUser().getFbId());
    }

    /** Log-in with Google: the account chosen on the device, its token, then MainActivity. */
    @Test
    public void googleLogInLandsOnMain() throws Exception {
        StubServers.start();
        String bob = StubServers.pickleback.addUser("bobgo", "secret2", "Bob", "Ray", null);
        // The verified email equals the device account's name, and the log-in is expected to
        // resolve to bobgo through it.
        StubServers.pickleback.addVerifiedEmail(bob, "bob@gmail.example");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account google = new Account("bob@gmail.example", "com.google");
        shadowOf(am).addAccount(google);
        // AccountManager keys tokens by their type string, so the token is stored under the exact
        // scope string the app requests; any other string finds no token.
        am.setAuthToken(google, "oauth2:https://www.googleapis.com/auth/userinfo.email "
                + "https://www.googleapis.com/auth/userinfo.profile", "gtoken1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.googleLoginButton).performClick();

        // The Google button starts the account chooser for a result. The test answers that request
        // with the chosen account name instead of showing a chooser.
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob@gmail.example"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                Screens.awaitStarted(MainActivity.class)).setup().get();
        assertEquals("bobgo", AppState.INSTANCE.getActiveUser().getUsername());
        assertEquals("Bob Ray", ((TextView) main.findViewById(R.id.userFullName)).getText().toString());
    }

    /**
     * Connecting Instagram in settings opens its sign-in page; its redirect back (fetched here, as
     * Robolectric's WebView loads nothing) hands the token over and the Instagram friends are shown.
     */
    @Test
    public void instagramConnectShowsFriends() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("catig", "secret3", "Cat", "Poe", null);
        // The shared helper logs in as Cat and drives the connect button with the given id and
        // network label.
        TwitterConnectTest.connect(Screens.logIn("catig", "secret3"), R.id.connectInstagram, "Instagram");
        assertNotNull(AppState.INSTANCE.getNetworkFriends(AppState.Network.INSTAGRAM));
        // The Instagram token must be saved in shared preferences under its own key.
        assertNotNull(AppState.INSTANCE.getPrefs().getString(Constants.SHARED_PREFS_INSTAGRAM_ACCESS_TOKEN, null));
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
