/*
 * Bob is a member of Ann's room and has a pending invite for Cat. Ann, the room's owner, opens the
 * members list, sees Cat's row labelled Pending, and removes it through the row's menu. The test
 * then waits until Cat's row is gone and checks that Cat's id is not among the room's user ids in
 * AppState.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** A member's invite waiting for the admin shows as Pending, and the admin removes it. */
@RunWith(RobolectricTestRunner.class)
public class PendingInviteTest {
    @Test
    public void pendingInviteShownAndRemoved() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobby", "secret2", "Bob", "Ray", null);
        final String cat = StubServers.pickleback.addUser("catty", "secret3", "Cat", "Poe", null);
        final String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false, bob);
        StubServers.pickleback.addPendingInvite(roomId, bob, cat);
        final MainActivity main = Screens.logIn("annlee", "secret1");
        final ListView list = RoomTests.members(main, roomId, cat);

        // The row is built straight from the adapter, so its label can be read without the
        // ListView laying out children.
        View row = list.getAdapter().getView(RoomAdminsTest.row(list, cat), null, list);
        assertEquals("Pending", ((TextView) row.findViewById(R.id.membership)).getText().toString());
        shadowOf(list).performItemClick(RoomAdminsTest.row(list, cat));
        RoomTests.choose("Remove from Room");

        Screens.await("the invite gone", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The row lookup gives a negative index once Cat no longer has a row in the list.
                return RoomAdminsTest.row(list, cat) < 0;
            }
        });
        assertFalse(AppState.INSTANCE.getRoom(roomId).getAllUserIds().contains(cat));
    }
}
