package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.adapters.NavigationAdapter;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** Settings edit my name and description, on the server and in the app (the drawer's header too). */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    @Test
    public void savedNameAndDescriptionReachTheServer() throws Exception {
        StubServers.start();
        final String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        final MainActivity main = Screens.logIn("annlee", "secret1");
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, NavigationAdapter.SETTINGS, 0);
        Screens.await("settings", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.findViewById(R.id.saveButton) != null;
            }
        });

        ((TextView) main.findViewById(R.id.firstNameInput)).setText("Annie");
        ((TextView) main.findViewById(R.id.userDescription)).setText("Plays the cello");
        main.findViewById(R.id.saveButton).performClick();

        Screens.await("the saved profile", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return "Plays the cello".equals(AppState.INSTANCE.getActiveUser().getBio());
            }
        });
        assertEquals("Annie Lee", AppState.INSTANCE.getActiveUser().getDisplayName());
        assertEquals("Annie Lee", ((TextView) main.findViewById(R.id.userFullName)).getText().toString());
        assertEquals("Annie", StubServers.pickleback.user(ann).getString("firstName"));
        assertEquals("Plays the cello", StubServers.pickleback.user(ann).getString("bio"));
    }
}
