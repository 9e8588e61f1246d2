/*
 * Drives the member list as the room's creator against the stub server. Two members are added to a
 * room, the list is opened, and one member is removed through the row's action menu. Another
 * member is then made an admin. The static row helper finds a member's position in the list
 * adapter, and RoomMemberActionsTest reuses it. Each click waits until the previous change has
 * shown, because a removed row shifts the positions after it.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.RoomMemberInviteRow;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** From the member list, the admin removes one member and makes another an admin. */
@RunWith(RobolectricTestRunner.class)
public class RoomAdminsTest {
    @Test
    public void memberRemovedAndAnotherMadeAdmin() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        final String bob = StubServers.pickleback.addUser("bobby", "secret2", "Bob", "Ray", null);
        final String cat = StubServers.pickleback.addUser("catty", "secret3", "Cat", "Poe", null);
        // Ann creates the room with Bob and Cat as members, so Ann is the one performing these
        // actions.
        final String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false, bob, cat);
        final MainActivity main = Screens.logIn("annlee", "secret1");
        final ListView list = RoomTests.members(main, roomId, bob);
        // The Room is taken once from the shared AppState, and the later wait polls this same
        // object for Bob's admin flag.
        final Room room = AppState.INSTANCE.getRoom(roomId);

        shadowOf(list).performItemClick(row(list, cat));
        RoomTests.choose("Remove from Room");
        Screens.await("Cat removed", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // -1 means Cat's row has left the adapter, so the removal has reached the list.
                return row(list, cat) < 0;
            }
        });

        // Bob's position is looked up again here, since Cat's row leaving can move it.
        shadowOf(list).performItemClick(row(list, bob));
        RoomTests.choose("Set Room Admin");
        Screens.await("Bob made admin", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return room.isAdmin(bob);
            }
        });
        // Cat must still be absent from the room's user ids after the later admin change.
        assertFalse(room.getUserIds().contains(cat));
    }

    /** The position of the member row of this user, or -1. */
    static int row(ListView list, String userId) {
        // Items that are not RoomMemberRow are skipped, but the returned index still counts every
        // adapter item, which matches what performItemClick expects.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof RoomMemberInviteRow.RoomMemberRow) {
                Contact c = ((RoomMemberInviteRow.RoomMemberRow) row).getContact();
                if (userId.equals(c.getUserId())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
