/*
 * Ann owns a room that Cy is in; she opens Bob's contact card, taps its invite-to-rooms button and
 * picks a room row from the list that appears. The test waits until AppState records Bob's pending
 * invite and confirms that the server holds it too. Finally it has the adapter draw that row anew
 * and checks that its invite button can't be clicked.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.solveria.typhoid.fragment.ContactCardFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** A contact card's invite button lists my rooms; inviting them to one makes the invite pending, and a redrawn row keeps its button off. */
@RunWith(RobolectricTestRunner.class)
public class ContactCardInviteTest {
    @Test
    public void inviteFromCardReachesMyRoom() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        final String bob = StubServers.pickleback.addUser("bobday", "secret2", "Bob", "Day", null);
        String cy = StubServers.pickleback.addUser("cymoss", "secret3", "Cy", "Moss", null);
        final String room = StubServers.pickleback.createRoom(ann, "Book club", cy);
        final MainActivity main = Screens.logIn("annlee", "secret1");
        // The room must be in AppState before Bob's card is opened; the invite list shown later is
        // expected to include it.
        Screens.await("my room", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getRoom(room) != null;
            }
        });

        main.showContactCard(bob);
        Screens.await("Bob's card", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ContactCardTest.top(main) instanceof ContactCardFragment
                        && ContactCardTest.top(main).getView().findViewById(R.id.inviteToRoomsButton) != null;
            }
        });
        ContactCardTest.top(main).getView().findViewById(R.id.inviteToRoomsButton).performClick();
        Screens.await("my rooms to invite to", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Exactly two rows are waited for, and the second one (index 1) is the one tapped;
                // the test doesn't check what the first row holds.
                return main.findViewById(R.id.roomInviteList) != null
                        && ((ListView) main.findViewById(R.id.roomInviteList)).getChildCount() == 2;
            }
        });
        View row = ((ListView) main.findViewById(R.id.roomInviteList)).getChildAt(1);
        row.findViewById(R.id.roomInviteButton).performClick();

        Screens.await("the pending invite", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getPendingRoomInvites().isUserInvitedToRoom(bob, room);
            }
        });
        assertTrue(StubServers.pickleback.hasPendingInvite(room, bob));
        ListView rooms = (ListView) main.findViewById(R.id.roomInviteList);
        // A fresh view for position 1 with no convertView shows how the row is drawn after the
        // invite, not the state left behind on the view that was clicked.
        assertFalse(rooms.getAdapter().getView(1, null, rooms).findViewById(R.id.roomInviteButton).isClickable());
    }
}
