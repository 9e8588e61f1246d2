/*
 * Covers three things members do to each other. Each test uses its own logins and room because the
 * app's shared state carries over between tests. Join requests go through the room screen's badge
 * and the join requests screen. Typing goes out through the message input and comes in through
 * Bob's presence posts. Reporting and blocking go through the member list's action menu, using
 * RoomAdminsTest.row to find the row. Each step waits on the stub server, AppState or the views
 * before the next, because the changes arrive asynchronously.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.fragment.JoinRequestsFragment;
import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * What a room's members do to each other from the room screen and its member list: join requests,
 * typing, reports and blocks. Each test makes its own users and room (the app's state lives on).
 */
@RunWith(RobolectricTestRunner.class)
public class RoomMemberActionsTest {
    /**
     * The badge counts the waiting invites, and a request to join as it arrives; the admin approves
     * one invite and declines another from the room's join requests, and the badge follows.
     */
    @Test
    public void joinRequestsApprovedAndDeclined() throws Exception {
        StubServers.start();
        // These logins carry a suffix of their own so they don't meet users made by other tests.
        final String ann = StubServers.pickleback.addUser("annjr", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobjr", "secret2", "Bob", "Ray", null);
        final String cat = StubServers.pickleback.addUser("catjr", "secret3", "Cat", "Poe", null);
        final String dan = StubServers.pickleback.addUser("danjr", "secret4", "Dan", "Orr", null);
        String eve = StubServers.pickleback.addUser("evejr", "secret5", "Eve", "Ash", null);
        final String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false, bob);
        // Bob invites Cat and Dan; these two pending invites are what the badge first counts.
        StubServers.pickleback.addPendingInvite(roomId, bob, cat);
        StubServers.pickleback.addPendingInvite(roomId, bob, dan);
        RoomScreen.serveMessageSender();
        final MainActivity main = Screens.logIn("annjr", "secret1");
        final RoomFragment screen = RoomScreen.enter(main, roomId);
        Screens.await("the join requests", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return screen.getView().findViewById(R.id.joinRequests).getVisibility() == View.VISIBLE;
            }
        });
        final TextView badge = (TextView) screen.getView().findViewById(R.id.totalJoinRequests);
        // 2 for the two pending invites.
        assertEquals("2", badge.getText().toString());
        Screens.await("the channel", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StubServers.channel.isConnected(ann);
            }
        });
        // Added after the channel connects, so the badge can reach 3 only through a live update.
        StubServers.pickleback.addJoinRequest(roomId, eve);
        Screens.await("Eve's request counted", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return badge.getText().toString().equals("3");
            }
        });

        screen.getView().findViewById(R.id.joinRequests).performClick();
        Screens.await("the requests screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Waits for Dan's row as well, since the list can fill after the screen appears.
                return RoomTests.top(main) instanceof JoinRequestsFragment && request(main, "Dan Orr") != null;
            }
        });
        final Room room = AppState.INSTANCE.getRoom(roomId);
        // Approving Cat should add her to the room's user ids and remove her row.
        request(main, "Cat Poe").findViewById(R.id.approveButton).performClick();
        Screens.await("Cat let in", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return room.getUserIds().contains(cat) && request(main, "Cat Poe") == null;
            }
        });
        // Declining Dan should clear his invite on the server and keep him out of all the room's
        // user ids; of the 3 requests, 1 (Eve's) is left, so the badge reads 1.
        request(main, "Dan Orr").findViewById(R.id.declineJoinRequest).performClick();
        Screens.await("Dan's request gone", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return request(main, "Dan Orr") == null;
            }
        });
        assertFalse(StubServers.pickleback.hasPendingInvite(roomId, dan));
        assertFalse(room.getAllUserIds().contains(dan));
        assertEquals("1", badge.getText().toString());
    }

    /** My typing reaches the server's presence; another member's typing shows in my history until it stops. */
    @Test
    public void typingShownBothWays() throws Exception {
        StubServers.start();
        final String ann = StubServers.pickleback.addUser("anntp", "secret1", "Ann", "Lee", null);
        final String bob = StubServers.pickleback.addUser("bobtp", "secret2", "Bob", "Ray", null);
        final String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false, bob);
        RoomScreen.serveMessageSender();
        final MainActivity main = Screens.logIn("anntp", "secret1");
        RoomFragment screen = RoomScreen.enter(main, roomId);

        EditText line = (EditText) screen.getView().findViewById(R.id.editText);
        // One character should make Ann's app report isTyping true in her presence on the server,
        // and clearing the input should report false.
        line.setText("h");
        awaitTyping(roomId, ann, true);
        line.setText("");
        awaitTyping(roomId, ann, false);

        // Bob's own session lets the test post his presence directly.
        String sid = RoomScreen.session("bobtp", "secret2");
        bobTyping(sid, roomId, true);
        Screens.await("Bob's typing indicator", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return typing(main, bob);
            }
        });
        bobTyping(sid, roomId, false);
        Screens.await("Bob's typing indicator gone", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !typing(main, bob);
            }
        });
    }

    /** From the member list a member is reported with a reason, then blocked. */
    @Test
    public void memberReportedAndBlocked() throws Exception {
        StubServers.start();
        final String ann = StubServers.pickleback.addUser("annrb", "secret1", "Ann", "Lee", null);
        final String bob = StubServers.pickleback.addUser("bobrb", "secret2", "Bob", "Ray", null);
        final String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false, bob);
        final MainActivity main = Screens.logIn("annrb", "secret1");
        final ListView list = RoomTests.members(main, roomId, bob);

        // The row is looked up again before each click, by Bob's user id.
        shadowOf(list).performItemClick(RoomAdminsTest.row(list, bob));
        RoomTests.choose("Report User");
        // The dialog's input takes the reason, which the server records together with Bob's id.
        RoomTests.dialogInput().setText("spam");
        RoomTests.confirm();
        Screens.await("the report", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !StubServers.pickleback.reports(roomId).isEmpty();
            }
        });
        JSONObject report = StubServers.pickleback.reports(roomId).get(0);
        assertEquals(bob, report.getString("userId"));
        assertEquals("spam", report.getString("reason"));

        shadowOf(list).performItemClick(RoomAdminsTest.row(list, bob));
        RoomTests.choose("Block User");
        // The block is checked first in AppState, then in the record the server keeps for Ann.
        Screens.await("the block", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.isBlockingUserId(bob);
            }
        });
        assertTrue(StubServers.pickleback.user(ann).getJSONArray("blockedUserIds").toString().contains(bob));
    }

    /** The row of the join request with this name on the requests screen, or null. */
    static View request(MainActivity main, String name) {
        // The requests screen's root view is itself the ListView.
        ListView list = (ListView) RoomTests.top(main).getView();
        ListAdapter rows = list.getAdapter();
        // Header rows are skipped, so only request rows are read for a name.
        for (int i = list.getHeaderViewsCount(); i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.joinRequestUserName)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Polls the stub server until the user's isTyping equals the wanted value; a missing presence
     * record never matches, and a missing isTyping field reads as false.
     */
    private static void awaitTyping(final String roomId, final String userId, final boolean typing) throws InterruptedException {
        Screens.await("typing " + typing, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                JSONObject p = StubServers.pickleback.presence(roomId, userId);
                return p != null && p.optBoolean("isTyping") == typing;
            }
        });
    }

    private static void bobTyping(String sid, String roomId, boolean typing) throws Exception {
        // Posts Bob as in the room with the given typing state; getResponseCode completes the
        // request.
        RoomScreen.post("/room/" + roomId + "/presence", sid,
                new JSONObject().put("inRoom", true).put("isTyping", typing)).getResponseCode();
    }

    /** Whether the room's history shows the typing indicator of this user. */
    private static boolean typing(MainActivity main, String userId) {
        ListView history = (ListView) RoomTests.top(main).getView().findViewById(R.id.history);
        // The indicator is a history item of TYPE_TYPING that carries the typing user's id, not a
        // message.
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            HistoryItem item = (HistoryItem) history.getAdapter().getItem(i);
            if (item.viewType == HistoryItem.TYPE_TYPING && userId.equals(item.typingUserId)) {
                return true;
            }
        }
        return false;
    }
}
