/*
 * Checks a room opened from the room list. Bob's line, posted before login, must appear in the
 * history, and the first drawer entry's unseen indicator must show before opening and hide after.
 * The room's title must also show. After Ann's channel connects, a second line from Bob arrives
 * live, and the room badge count stays at zero, so the line was marked read as it came in.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * A room opened from my rooms shows its title and what was said (its unseen line no longer counts in
 * the drawer's badge), and a line another member says meanwhile comes in over the channel, read.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomHistoryTest {
    @Test
    public void openedRoomShowsItsHistoryAndNewLines() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        final String bob = StubServers.pickleback.addUser("bobray", "secret2", "Bob", "Ray", null);
        String roomId = StubServers.pickleback.addRoom(ann, "Book club", "Novels", false, bob);
        String bobSession = RoomScreen.session("bobray", "secret2");
        RoomScreen.say(bobSession, roomId, "Welcome!");
        final MainActivity main = Screens.logIn("annlee", "secret1");

        final ListView rooms = (ListView) main.findViewById(R.id.list);
        Screens.await("my rooms", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return rooms.getAdapter().getCount() == 1;
            }
        });
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Bob's Welcome! is unseen by Ann, so the first drawer entry's notification icon is
        // visible before the room opens.
        assertEquals(View.VISIBLE, drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.notification_icon).getVisibility());
        shadowOf(rooms).performItemClick(0);
        assertEquals(bob, RoomScreen.awaitShown(main, "the room's history", 0, "Welcome!").getFromId());
        // Opening the room marks the line seen, so the same icon is now INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.notification_icon).getVisibility());
        assertEquals("Book club", ((TextView) RoomTests.top(main).getView().findViewById(R.id.title)).getText().toString());

        // Bob's second line is posted only after this, so it must come over the channel rather
        // than with the first history load.
        Screens.await("the channel", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StubServers.channel.isConnected(ann);
            }
        });
        RoomScreen.say(bobSession, roomId, "Anyone here?");
        RoomScreen.awaitShown(main, "Bob's new line", 0, "Anyone here?");
        // Two messages, the welcome line and the new one, with no duplicate of either.
        assertEquals(2, RoomScreen.history(main).size());
        assertEquals(0, AppState.INSTANCE.getRoomBadgeCount());
    }
}
