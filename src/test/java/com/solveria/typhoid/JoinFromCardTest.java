package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solveria.typhoid.fragment.RoomCardFragment;
import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.model.Room;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** The card of a public room shows it from the server, and its join button lands in the room. */
@RunWith(RobolectricTestRunner.class)
public class JoinFromCardTest {
    @Test
    public void joinFromTheCardEntersTheRoom() throws Exception {
        StubServers.start();
        String bob = StubServers.pickleback.addUser("bobray", "secret2", "Bob", "Ray", null);
        final String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        final String roomId = StubServers.pickleback.addRoom(bob, "Jazz lovers", "Bebop and more", true);
        final MainActivity main = Screens.logIn("annlee", "secret1");

        main.showRoom(Room.newRoom(roomId));
        Screens.await("the card", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomCardFragment
                        && "Jazz lovers".equals(text(main, R.id.room_title));
            }
        });
        assertEquals("Bebop and more", text(main, R.id.room_description));
        assertEquals("1 member", text(main, R.id.member_count));
        RoomTests.top(main).getView().findViewById(R.id.join_button).performClick();

        Screens.await("the room screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomFragment;
            }
        });
        assertEquals(roomId, RoomTests.top(main).getArguments().getString("roomId"));
        assertTrue(AppState.INSTANCE.getRoom(roomId).getUserIds().contains(ann));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) RoomTests.top(main).getView().findViewById(id)).getText().toString();
    }
}
