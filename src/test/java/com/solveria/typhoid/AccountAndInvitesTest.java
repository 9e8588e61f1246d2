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
import com.solveria.typhoid.fragment.JoinRequestsFragment;
import com.solveria.typhoid.fragment.RoomFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/** Signing out, Facebook log-in, and the room's join-request badge. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndInvitesTest {
    @Test
    public void signOutReturnsHome() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("sallyout", "secret1", "Sal", "Out", null);
        settings(Screens.logIn("sallyout", "secret1")).findViewById(R.id.sign_out).performClick();

        Intent home = Screens.awaitStarted(HomeActivity.class);
        assertTrue(home.getBooleanExtra(Constants.EXTRA_RESET_FOR_LOGOUT, false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertNull(AppState.INSTANCE.getActiveUser());
    }

    @Test
    public void facebookConnectedInSettingsLogsIn() throws Exception {
        StubServers.start();
        String fay = StubServers.pickleback.addUser("fayfb", "secret2", "Fay", "Book", null);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account fb = new Account("fay@fb.example", "com.facebook.auth.login");
        am.addAccountExplicitly(fb, null, null);
        am.setUserData(fb, "access_token", "fbtoken1");
        am.setUserData(fb, "id", "fb100");
        final MainActivity main = settings(Screens.logIn("fayfb", "secret2"));
        final TextView row = (TextView) main.findViewById(R.id.connectFacebook);
        row.performClick();
        Screens.await("the Facebook friends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof FriendsFragment;
            }
        });
        assertEquals("Facebook \u00b7 Connected", row.getText().toString());

        AppState.INSTANCE.logout();
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.facebookLoginButton).performClick();
        Screens.awaitStarted(MainActivity.class);
        assertEquals(fay, AppState.INSTANCE.getMyId());
    }

    @Test
    public void joinRequestBadgeCountsTheRequestsListed() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("badgeann", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("badgebob", "secret2", "Bob", "Ray", null);
        String cat = StubServers.pickleback.addUser("badgecat", "secret3", "Cat", "Poe", null);
        String dan = StubServers.pickleback.addUser("badgedan", "secret4", "Dan", "Fox", null);
        String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", true, bob);
        StubServers.pickleback.addPendingInvite(roomId, bob, cat);
        StubServers.pickleback.addJoinRequest(roomId, dan);
        final MainActivity main = Screens.logIn("badgeann", "secret1");
        RoomFragment room = RoomScreen.enter(main, roomId);
        final TextView badge = (TextView) room.getView().findViewById(R.id.totalJoinRequests);
        Screens.await("two requests", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return badge.getText().toString().equals("2");
            }
        });

        room.getView().findViewById(R.id.joinRequests).performClick();
        Screens.await("the requests listed", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof JoinRequestsFragment
                        && ((ListView) RoomTests.top(main).getView()).getAdapter().getCount() == 3;
            }
        });
        ListView requests = (ListView) RoomTests.top(main).getView();
        requests.getAdapter().getView(1, null, requests).findViewById(R.id.declineJoinRequest).performClick();
        Screens.await("one request left", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return badge.getText().toString().equals("1");
            }
        });
    }

    /** Opens account settings from the drawer. */
    private static MainActivity settings(final MainActivity main) throws InterruptedException {
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, NavigationAdapter.SETTINGS, 0);
        Screens.await("settings", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.findViewById(R.id.sign_out) != null;
            }
        });
        return main;
    }
}
