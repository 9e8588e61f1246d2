/*
 * Robolectric tests of signing out and of Facebook log-in against stub servers. Each test starts
 * StubServers, registers users there, logs in through Screens.logIn and opens settings from the
 * drawer. It then waits on UI or AppState conditions before asserting.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.adapters.NavigationAdapter;
import com.solveria.typhoid.fragment.FriendsFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/** Signing out and Facebook log-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndInvitesTest {
    /**
     * Signing out must start HomeActivity with the logout-reset extra and the clear-task flag, and
     * must leave no active user.
     */
    @Test
    public void signOutReturnsHome() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("sallyout", "secret1", "Sal", "Out", null);
        settings(Screens.logIn("sallyout", "secret1")).findViewById(R.id.sign_out).performClick();

        Intent home = Screens.awaitStarted(HomeActivity.class);
        assertTrue(home.getBooleanExtra(Constants.EXTRA_RESET_FOR_LOGOUT, false));
        // Masking with the flag checks that it is set, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertNull(AppState.INSTANCE.getActiveUser());
    }

    @Test
    public void facebookConnectedInSettingsLogsIn() throws Exception {
        StubServers.start();
        String fay = StubServers.pickleback.addUser("fayfb", "secret2", "Fay", "Book", null);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // An account of type com.facebook.auth.login with access_token and id user data is what
        // this test offers the app as a Facebook sign-in on the device.
        Account fb = new Account("fay@fb.example", "com.facebook.auth.login");
        am.addAccountExplicitly(fb, null, null);
        am.setUserData(fb, "access_token", "fbtoken1");
        am.setUserData(fb, "id", "fb100");
        final MainActivity main = settings(Screens.logIn("fayfb", "secret2"));
        final TextView row = (TextView) main.findViewById(R.id.connectFacebook);
        row.performClick();
        // Connecting counts as done once FriendsFragment is the top fragment. After that, the row
        // must read "Facebook · Connected".
        Screens.await("the Facebook friends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof FriendsFragment;
            }
        });
        assertEquals("Facebook \u00b7 Connected", row.getText().toString());

        // After logout, a fresh LoginActivity's Facebook button must log back in as the id addUser
        // returned. That is expected because connecting in settings linked the Facebook id to that
        // account.
        AppState.INSTANCE.logout();
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.facebookLoginButton).performClick();
        Screens.awaitStarted(MainActivity.class);
        assertEquals(fay, AppState.INSTANCE.getMyId());
    }

    /** Opens account settings from the drawer. */
    static MainActivity settings(final MainActivity main) throws InterruptedException {
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, NavigationAdapter.SETTINGS, 0);
        // Clicks the drawer's SETTINGS position and waits until the sign_out view exists, which
        // shows the settings layout is attached. It returns the same activity so calls can chain.
        Screens.await("settings", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.findViewById(R.id.sign_out) != null;
            }
        });
        return main;
    }
}
