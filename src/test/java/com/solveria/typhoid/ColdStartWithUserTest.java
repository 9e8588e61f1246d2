package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.solveria.typhoid.model.User;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A start with a user saved by an earlier run stays on MainActivity. No server runs: the choice
 * comes from the disk alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ColdStartWithUserTest {
    @Test
    public void userOnDiskLandsOnMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (OutputStream os = app.openFileOutput("activeUser", Context.MODE_PRIVATE)) {
            new User(Pickleback.User.newBuilder().setId("u1").setUsername("annlee")
                    .setFirstName("Ann").setLastName("Lee").build()).writeTo(os);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(main.isFinishing());
        assertEquals("u1", AppState.INSTANCE.getMyId());
        assertEquals("@annlee", ((TextView) main.findViewById(R.id.userName)).getText().toString());
    }
}
