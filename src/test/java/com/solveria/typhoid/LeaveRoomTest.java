package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import com.solveria.typhoid.fragment.RoomListFragment;
import com.solveria.typhoid.fragment.RoomSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** Leaving from the room's settings drops the room and goes back to the room list. */
@RunWith(RobolectricTestRunner.class)
public class LeaveRoomTest {
    @Test
    public void leftRoomIsGone() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobby", "secret2", "Bob", "Ray", null);
        final String roomId = StubServers.pickleback.addRoom(bob, "Book club", "", false, ann);
        final MainActivity main = Screens.logIn("annlee", "secret1");
        Screens.await("the rooms", () -> AppState.INSTANCE.getRoom(roomId) != null);
        main.showRoomSettings(roomId);
        Screens.await("the settings", () -> RoomTests.top(main) instanceof RoomSettingsFragment);

        main.findViewById(R.id.leaveRoomOption).performClick();
        RoomTests.confirm();

        Screens.await("the room list", () -> RoomTests.top(main) instanceof RoomListFragment);
        assertNull(AppState.INSTANCE.getRoom(roomId));
        assertEquals(0, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }
}
