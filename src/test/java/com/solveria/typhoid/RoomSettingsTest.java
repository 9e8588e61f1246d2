/*
 * Drives a logged-in admin through the room settings screen against the stub servers. The test
 * waits for the room to load, opens its settings, edits the title and then the description through
 * the info menu's dialogs, and finally flips the public switch. Each change is confirmed by
 * polling with Screens.await, which idles the main looper until the stub's reply has been applied.
 * The closing asserts read the Room held by AppState, so they check the app's state as well as the
 * views.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.solveria.typhoid.fragment.RoomSettingsFragment;
import com.solveria.typhoid.model.Room;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** An admin renames the room, changes its description and makes it public from its settings. */
@RunWith(RobolectricTestRunner.class)
public class RoomSettingsTest {
    @Test
    public void titleDescriptionAndPublicChange() throws Exception {
        // The stub is started before any user or room is added to it and before logIn talks to it.
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        // The room is created with false as its last argument, and the public-switch step later
        // has to turn that into true.
        final String roomId = StubServers.pickleback.addRoom(ann, "Book club", "Novels", false);
        final MainActivity main = Screens.logIn("annlee", "secret1");
        // showRoomSettings is only called once AppState holds the room.
        Screens.await("the rooms", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getRoom(roomId) != null;
            }
        });
        main.showRoomSettings(roomId);
        // Both conditions are needed: text() reads from whatever fragment is on top, so the
        // settings fragment must be there before its title is compared.
        Screens.await("the settings", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomSettingsFragment
                        && "Book club".equals(text(main, R.id.roomTitle));
            }
        });

        // Title and description are edited one after the other, because each edit works on the
        // dialog shown last.
        edit(main, "Edit Title", "Poetry club");
        Screens.await("the new title", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return "Poetry club".equals(text(main, R.id.roomTitle));
            }
        });
        edit(main, "Edit Description", "Verses we read");
        Screens.await("the new description", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return "Verses we read".equals(text(main, R.id.roomDescription));
            }
        });
        main.findViewById(R.id.publicRoomSwitch).performClick();
        // The wait below polls this one Room instance, and the final asserts read it too.
        final Room room = AppState.INSTANCE.getRoom(roomId);
        Screens.await("the room made public", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return room.isPublic();
            }
        });

        assertEquals("Poetry club", room.getTitle());
        assertEquals("Verses we read", room.getDescription());
    }

    /**
     * Tapping the info layout raises a menu. choose picks the item by title and idles the looper,
     * so the edit dialog exists before dialogInput takes its first EditText. confirm presses its
     * positive button.
     */
    private static void edit(MainActivity main, String menuItem, String value) {
        main.findViewById(R.id.roomInfoLayout).performClick();
        RoomTests.choose(menuItem);
        RoomTests.dialogInput().setText(value);
        RoomTests.confirm();
    }

    /**
     * The view is looked up in the fragment on top of main_root, so callers first wait for the
     * settings fragment to be there.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) RoomTests.top(main).getView().findViewById(id)).getText().toString();
    }
}
