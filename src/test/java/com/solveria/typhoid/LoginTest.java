/*
 * Logs in twice through LoginActivity with the same username. A wrong password must show the
 * failure toast and leave no active user. The right password must then start MainActivity with
 * Ann's profile in the header. The started MainActivity is built from the intent
 * Screens.awaitStarted returns, because Robolectric records activity starts instead of running
 * them.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/** A wrong password is refused with the login error; the right one leads to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void wrongPasswordIsRefusedRightOneLandsOnMain() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.loginInput)).setText("annlee");

        ((TextView) login.findViewById(R.id.passwordInput)).setText("wrong1");
        login.findViewById(R.id.loginButton).performClick();
        Screens.await("the login error", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The toast text is matched exactly, so rewording the message breaks this wait.
                return ShadowToast.showedToast("Login failed, please try again.");
            }
        });
        // A refused login must leave no user set in AppState.
        assertNull(AppState.INSTANCE.getActiveUser());

        ((TextView) login.findViewById(R.id.passwordInput)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                Screens.awaitStarted(MainActivity.class)).setup().get();

        // The built MainActivity must not finish itself, which it would do if no user were logged
        // in.
        assertFalse(main.isFinishing());
        assertEquals("annlee", AppState.INSTANCE.getActiveUser().getUsername());
        // The header shows the first and last name joined by a single space.
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.userFullName)).getText().toString());
    }
}
