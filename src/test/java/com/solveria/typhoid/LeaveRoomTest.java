/*
 * Ann is a member of two of Bob's rooms and leaves one through her own row in the members list and
 * the other through the room's settings screen. After each leave the test expects RoomListFragment
 * on top and the room gone from AppState. At the end the list view must have no rows. The first
 * leave is asserted straight after confirming, without a wait, while the second waits for the list
 * screen.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.fragment.RoomListFragment;
import com.solveria.typhoid.fragment.RoomSettingsFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * Leaving from my own row in the room's members, or from the room's settings, drops the room and
 * goes back to the room list.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveRoomTest {
    @Test
    public void leftRoomIsGone() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobby", "secret2", "Bob", "Ray", null);
        // Ann is added as an extra member to both rooms. The final empty-list assertion depends on
        // these being her only rooms.
        final String roomId = StubServers.pickleback.addRoom(bob, "Book club", "", false, ann);
        String chess = StubServers.pickleback.addRoom(bob, "Chess", "", false, ann);
        final MainActivity main = Screens.logIn("annlee", "secret1");
        RoomFragment room = RoomScreen.enter(main, chess);
        // Tapping the room title opens the members list read next.
        room.getView().findViewById(R.id.title).performClick();
        ListView members = RoomTests.memberList(main);
        // Ann picks her own row, which is where the Leave Room choice is offered.
        shadowOf(members).performItemClick(RoomAdminsTest.row(members, ann));
        RoomTests.choose("Leave Room");
        RoomTests.confirm();
        assertTrue(RoomTests.top(main) instanceof RoomListFragment);
        assertNull(AppState.INSTANCE.getRoom(chess));

        // Waits until Book club is known to AppState again before its settings screen is opened by
        // id.
        Screens.await("the rooms", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getRoom(roomId) != null;
            }
        });
        main.showRoomSettings(roomId);
        Screens.await("the settings", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomSettingsFragment;
            }
        });

        // The leave option is looked up through the activity, not the fragment's view.
        main.findViewById(R.id.leaveRoomOption).performClick();
        RoomTests.confirm();

        Screens.await("the room list", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomListFragment;
            }
        });
        assertNull(AppState.INSTANCE.getRoom(roomId));
        // Both rooms are left, so the list's adapter must hold zero rows.
        assertEquals(0, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }
}
