/*
 * Repeats the plain cold start with the Wi-Fi entry removed from the ConnectivityManager shadow
 * before MainActivity is built. The launch must still finish MainActivity and start HomeActivity.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A first start on a device without Wi-Fi (no network info for it) reaches HomeActivity too. */
@RunWith(RobolectricTestRunner.class)
public class ColdStartWithoutWifiTest {
    @Test
    public void withoutWifiLandsOnHome() throws Exception {
        stubs.StubServers.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null entry means the system reports no network info at all for TYPE_WIFI, so code
        // asking for it gets nothing back rather than a disconnected state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Screens.awaitStarted(HomeActivity.class);
        assertTrue(main.isFinishing());
    }
}
