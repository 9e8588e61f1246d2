/*
 * Opens settings from the drawer, edits the first name and description, saves, and flips the
 * privacy switch before the save is answered. It waits until both the bio and the private flag are
 * on the active user, then checks the display name in the app and in the drawer, and the fields on
 * the server. It then picks a new avatar photo and waits for the upload and for both avatar images
 * to show one new bitmap.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.adapters.NavigationAdapter;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * Settings edit my name, description and photo, on the server and in the app (the drawer's header
 * too).
 */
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
        // A privacy switch flipped before the profile's answer: both changes stay.
        main.findViewById(R.id.enablePrivateProfileSwitch).performClick();

        Screens.await("the saved profile", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return "Plays the cello".equals(AppState.INSTANCE.getActiveUser().getBio())
                        && AppState.INSTANCE.getActiveUser().getData().getPrivateProfile();
            }
        });
        // The display name joins first and last name: "Annie" and "Lee" give "Annie Lee".
        assertEquals("Annie Lee", AppState.INSTANCE.getActiveUser().getDisplayName());
        assertEquals("Annie Lee", ((TextView) main.findViewById(R.id.userFullName)).getText().toString());
        assertEquals("Annie", StubServers.pickleback.user(ann).getString("firstName"));
        assertEquals("Plays the cello", StubServers.pickleback.user(ann).getString("bio"));

        // Each avatar view is a container whose first child is the image view being checked.
        final ImageView drawer = (ImageView) ((ViewGroup) main.findViewById(R.id.userAvatar)).getChildAt(0);
        final ImageView mine = (ImageView) ((ViewGroup) main.findViewById(R.id.userAvatarImage)).getChildAt(0);
        // The old bitmap is kept so the wait can tell, by object identity, that the drawer now
        // shows a different bitmap.
        final Bitmap before = ((BitmapDrawable) drawer.getDrawable()).getBitmap();
        main.findViewById(R.id.userAvatarImage).performClick();
        // Taps the "Existing Photo" choice, then Screens.pickPhoto completes that choice for main.
        RoomTests.choose("Existing Photo");
        Screens.pickPhoto(main);
        Screens.await("my new photo on the server and in the drawer", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Bitmap shown = ((BitmapDrawable) drawer.getDrawable()).getBitmap();
                // All three must hold: an upload exists in "bubonic" under "avatars/" plus Ann's
                // id, the drawer's bitmap is a new object, and it is the very same object the
                // settings avatar shows.
                return StubServers.uploads.get("bubonic", "avatars/" + ann) != null && shown != before
                        && shown == ((BitmapDrawable) mine.getDrawable()).getBitmap();
            }
        });
    }
}
