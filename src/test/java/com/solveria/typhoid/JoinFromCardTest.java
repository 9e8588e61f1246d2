/*
 * Walks a logged-in user through the card of a room she is not in. First the card must show the
 * server's title, description and member count, and its join button must open the room screen and
 * add her to that room in AppState. A second room is then switched to admin approval. On that
 * room, joining only changes the button to "Request sent", and a later reload of the card must
 * keep that label while showing new server data. The two helpers read TextViews from whichever
 * fragment RoomTests.top reports as topmost.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solveria.typhoid.fragment.RoomCardFragment;
import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.model.Room;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * The card of a public room shows it from the server, and its join button lands in the room; on an
 * approval-only room it sends a request, and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinFromCardTest {
    @Test
    public void joinFromTheCardEntersTheRoom() throws Exception {
        StubServers.start();
        String bob = StubServers.pickleback.addUser("bobray", "secret2", "Bob", "Ray", null);
        final String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        // Bob owns the room and Ann is not added as a member, which is why the test expects the
        // card rather than the room screen.
        final String roomId = StubServers.pickleback.addRoom(bob, "Jazz lovers", "Bebop and more", true);
        final MainActivity main = Screens.logIn("annlee", "secret1");

        main.showRoom(Room.newRoom(roomId));
        // The card fills in asynchronously, so the wait needs both the card fragment on top and
        // the server's title in place before anything is asserted.
        Screens.await("the card", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomCardFragment
                        && "Jazz lovers".equals(text(main, R.id.room_title));
            }
        });
        assertEquals("Bebop and more", text(main, R.id.room_description));
        // Only Bob belongs to the room, so the count is one and uses the singular noun.
        assertEquals("1 member", text(main, R.id.member_count));
        RoomTests.top(main).getView().findViewById(R.id.join_button).performClick();

        Screens.await("the room screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomFragment;
            }
        });
        // The room screen must be for the same id that was shown as a card.
        assertEquals(roomId, RoomTests.top(main).getArguments().getString("roomId"));
        assertTrue(AppState.INSTANCE.getRoom(roomId).getUserIds().contains(ann));

        String bobSession = RoomScreen.session("bobray", "secret2");
        String askFirst = StubServers.pickleback.addRoom(bob, "Quiet jazz", "", true);
        // Bob's session is used to turn on admin approval. Reading the response code makes the
        // update finish before Ann's card is loaded.
        RoomScreen.post("/room/" + askFirst, bobSession, new JSONObject().put("isAdminOnlyApproval", true)).getResponseCode();
        main.showRoom(Room.newRoom(askFirst));
        awaitText(main, R.id.room_title, "Quiet jazz");
        RoomTests.top(main).getView().findViewById(R.id.join_button).performClick();
        awaitText(main, R.id.join_button, "Request sent");
        // The card's own refresh answers after the join.
        RoomScreen.post("/room/" + askFirst, bobSession, new JSONObject().put("description", "Ask first")).getResponseCode();
        // Rerunning onCreate reloads the card, and the new description shows the reload happened.
        // The next assertion checks that the reload does not reset the join button to its first
        // label.
        RoomTests.top(main).onCreate(null);
        awaitText(main, R.id.room_description, "Ask first");
        assertEquals("Request sent", text(main, R.id.join_button));
    }

    /**
     * Waits until a card is on top and the view with this id shows exactly text. The expected text
     * also serves as the wait's description.
     */
    private static void awaitText(final MainActivity main, final int id, final String text) throws InterruptedException {
        Screens.await(text, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomCardFragment && text.equals(text(main, id));
            }
        });
    }

    /**
     * The id must name a TextView in the top fragment's view; any other view type fails the cast.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) RoomTests.top(main).getView().findViewById(id)).getText().toString();
    }
}
