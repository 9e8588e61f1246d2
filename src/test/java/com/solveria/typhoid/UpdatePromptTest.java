package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.solveria.typhoid.model.User;
import com.solveria.typhoid.views.AppUpdatePrompterDialog;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A config (the last one from the server, kept on disk) that asks this version to update shows the prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    @Test
    public void configAskingForUpdateShowsThePrompt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (OutputStream os = app.openFileOutput("activeUser", Context.MODE_PRIVATE)) {
            new User(Pickleback.User.newBuilder().setId("u1").setUsername("annlee").setFirstName("Ann").build()).writeTo(os);
        }
        try (OutputStream os = app.openFileOutput("config", Context.MODE_PRIVATE)) {
            Pickleback.Config.newBuilder().setUpdatePrompt(Pickleback.UpdatePrompt.newBuilder()
                    .setMinVersionCode(BuildConfig.VERSION_CODE + 1).setTitle("Time to update")).build().writeTo(os);
        }

        Robolectric.buildActivity(MainActivity.class).setup();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof AppUpdatePrompterDialog && prompt.isShowing());
        assertEquals("Time to update", ((TextView) prompt.findViewById(R.id.updateAvailable)).getText().toString());
    }
}
