/*
 * Makes Ann and Bob friends with befriend and gives Ann a room; after login the test waits for
 * both in AppState and opens the room's invite list. It finds Bob's row through invitable, ticks
 * its membership control and sends the invites. It then waits until RoomAdminsTest.row finds Bob
 * in the list and checks that he is among the room's user ids.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.RoomMemberInviteRow;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** On the member list a friend is picked and invited; he then shows as a member. */
@RunWith(RobolectricTestRunner.class)
public class InviteToRoomTest {
    @Test
    public void invitedFriendBecomesMember() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        final String bob = StubServers.pickleback.addUser("bobby", "secret2", "Bob", "Ray", null);
        StubServers.pickleback.befriend(ann, bob);
        final String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false);
        final MainActivity main = Screens.logIn("annlee", "secret1");
        Screens.await("rooms and friends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getRoom(roomId) != null
                        && AppState.INSTANCE.hasFriendWithId(bob);
            }
        });
        main.invitePeopleToRoom(roomId);
        final ListView list = RoomTests.memberList(main);
        Screens.await("Bob to invite", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return invitable(list, bob) >= 0;
            }
        });

        // A fresh view for Bob's position is made and clicked without being attached to the list;
        // only its click listener matters here.
        View row = list.getAdapter().getView(invitable(list, bob), null, list);
        row.findViewById(R.id.membership).performClick();
        main.findViewById(R.id.sendInvitesButton).performClick();

        Screens.await("Bob in the room", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomAdminsTest.row(list, bob) >= 0;
            }
        });
        assertTrue(AppState.INSTANCE.getRoom(roomId).getUserIds().contains(bob));
    }

    /**
     * Returns the position of the first SolveRiaUserRow whose contact has this user id, or -1 when
     * there is none; rows of other kinds are skipped even if they name the same user, and the wait
     * above relies on the -1.
     */
    private static int invitable(ListView list, String userId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof RoomMemberInviteRow.SolveRiaUserRow
                    && userId.equals(((RoomMemberInviteRow.SolveRiaUserRow) row).getContact().getUserId())) {
                return i;
            }
        }
        return -1;
    }
}
