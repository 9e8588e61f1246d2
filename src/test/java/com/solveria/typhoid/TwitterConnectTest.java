package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.solveria.typhoid.adapters.NavigationAdapter;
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
        final MainActivity main = Screens.logIn("annlee", "secret1");
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, NavigationAdapter.SETTINGS, 0);
        Screens.await("settings", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.findViewById(R.id.connectTwitter) != null;
            }
        });

        main.findViewById(R.id.connectTwitter).performClick();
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

        Screens.await("the Twitter friends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ContactCardTest.top(main) instanceof FriendsFragment;
            }
        });
        assertEquals("Your Twitter friends", ContactCardTest.text(ContactCardTest.top(main), R.id.title));
        assertNotNull(AppState.INSTANCE.getNetworkFriends(AppState.Network.TWITTER));
        assertNotNull(AppState.INSTANCE.getPrefs().getString("prefs_twitterAccessToken", null));
    }
}
