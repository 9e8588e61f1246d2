package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.solveria.typhoid.fragment.AuthViewFragment;
import com.solveria.typhoid.fragment.FriendsFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * Connecting Twitter in settings opens the sign-in page; its redirect back (fetched here, as
 * Robolectric's WebView loads nothing) hands the token over and the Twitter friends are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterConnectTest {
    @Test
    public void signInRedirectConnectsTwitter() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        connect(Screens.logIn("annlee", "secret1"), R.id.connectTwitter, "Twitter");
        assertNotNull(AppState.INSTANCE.getNetworkFriends(AppState.Network.TWITTER));
        assertNotNull(AppState.INSTANCE.getPrefs().getString("prefs_twitterAccessToken", null));
    }

    /**
     * Connects a network from settings: its row opens the sign-in page, whose redirect back (fetched
     * here) hands the token over, and the network's friends are shown.
     */
    static void connect(final MainActivity main, int row, String network) throws Exception {
        AccountAndInvitesTest.settings(main).findViewById(row).performClick();
        Screens.await("the sign-in page", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ContactCardTest.top(main) instanceof AuthViewFragment;
            }
        });
        WebView page = (WebView) ContactCardTest.top(main).getView();
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn.getHeaderField("Location"));

        Screens.await("the " + network + " friends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ContactCardTest.top(main) instanceof FriendsFragment;
            }
        });
        assertEquals("Your " + network + " friends", ContactCardTest.text(ContactCardTest.top(main), R.id.title));
    }
}
