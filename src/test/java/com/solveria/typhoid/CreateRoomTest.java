/*
 * Logs Ann in, taps create room, fills in the title and description on the newest alert dialog and
 * confirms it through RoomTests.confirm. It waits for a RoomFragment on top, reads that fragment's
 * roomId argument to look the room up in AppState, and checks the title, the description and that
 * the room is public.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.model.Room;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServers;

/** The room list's create button makes a room with the given title and enters it. */
@RunWith(RobolectricTestRunner.class)
public class CreateRoomTest {
    @Test
    public void createdRoomIsEntered() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        MainActivity main = Screens.logIn("annlee", "secret1");

        main.findViewById(R.id.create_room).performClick();
        // getLatestAlertDialog returns the most recently shown dialog, which is the form the click
        // just opened.
        android.app.AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.roomTitle)).setText("Poetry");
        ((EditText) form.findViewById(R.id.roomDescription)).setText("Verses");
        RoomTests.confirm();

        Screens.await("the new room", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomFragment;
            }
        });
        // The test doesn't know the new room's id, so it takes it from the "roomId" argument of
        // the fragment now shown.
        Room room = AppState.INSTANCE.getRoom(RoomTests.top(main).getArguments().getString("roomId"));
        assertEquals("Poetry", room.getTitle());
        assertEquals("Verses", room.getDescription());
        assertTrue(room.isPublic());
    }
}
