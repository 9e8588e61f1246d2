/*
 * Logs in against the stub servers and changes the stub's update-prompt setting. It then makes the
 * app fetch its config again and checks that the forced update dialog appears on the current
 * screen. The dialog must show the server's text and must stay up when back is pressed.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.solveria.typhoid.views.AppUpdatePrompterDialog;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

/**
 * A config from the server that asks this version to update (set through the stub's own API) shows
 * the forced prompt as it arrives, on the screen already in front.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    @Test
    public void configAskingForUpdateShowsThePrompt() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        Screens.logIn("annlee", "secret1");
        // A config with socket hosts means the first config has been applied, so the assert that
        // follows shows that this config did not already trigger the prompt.
        Screens.await("the first config", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getConfig().getSocketIOHostsCount() > 0;
            }
        });
        assertFalse(ShadowDialog.getLatestDialog() instanceof AppUpdatePrompterDialog);

        // Setting minVersionCode one above the build's own version code makes this build outdated.
        // For example, a build with version code 12 is sent a minimum of 13.
        assertEquals(200, RoomScreen.post("/config/updatePrompt", null,
                new JSONObject().put("minVersionCode", BuildConfig.VERSION_CODE + 1).put("text", "Time to update")).getResponseCode());
        AppState.INSTANCE.onSessionLoaded();  // as a new log-in does: the config comes again

        Screens.await("the prompt", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowDialog.getLatestDialog() instanceof AppUpdatePrompterDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Time to update", ((TextView) prompt.findViewById(R.id.updateText)).getText().toString());
        // Back must leave a forced prompt showing, whereas an ordinary dialog would close.
        prompt.onBackPressed();
        assertTrue("a forced prompt stays", prompt.isShowing());
    }
}
