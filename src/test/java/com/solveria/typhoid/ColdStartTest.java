/*
 * Starts the servers with no user saved and builds MainActivity. It checks that MainActivity
 * finishes and starts HomeActivity with FLAG_ACTIVITY_CLEAR_TASK, and that the home screen built
 * from that intent shows the login button.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher sends a first start, with nobody logged in, to HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class ColdStartTest {
    @Test
    public void withoutUserLandsOnHome() throws Exception {
        stubs.StubServers.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent home = Screens.awaitStarted(HomeActivity.class);
        assertTrue(main.isFinishing());
        // Masking with the flag compares only the clear-task bit, so other flags set on the intent
        // don't break the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertTrue(screen.findViewById(R.id.loginButton).isShown());
    }
}
