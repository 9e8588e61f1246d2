/*
 * Searches from the room list after login. Typing "jazz" swaps the list's adapter for room search
 * results, where only Jazz lovers should match. Pressing the people tab, without retyping, should
 * then find the one matching person, Bob Jazzman. Each wait checks both the adapter's class and
 * its count, because the same list switches adapters and a count alone could come from the wrong
 * one.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.solveria.typhoid.adapters.RoomListPeopleSearchAdapter;
import com.solveria.typhoid.adapters.RoomListRoomSearchAdapter;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.Room;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** Typing a name in the room list's search finds public rooms, and on the people tab, people. */
@RunWith(RobolectricTestRunner.class)
public class RoomSearchTest {
    @Test
    public void findsRoomsAndPeopleByName() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobjazz", "secret2", "Bob", "Jazzman", null);
        // Only this title contains jazz, so exactly one room should be found.
        StubServers.pickleback.addRoom(bob, "Jazz lovers", "Bebop and more", true);
        StubServers.pickleback.addRoom(bob, "Knitting", "Scarves", true);
        MainActivity main = Screens.logIn("annlee", "secret1");
        final ListView list = (ListView) main.findViewById(R.id.list);

        ((android.widget.EditText) main.findViewById(R.id.searchInput)).setText("jazz");
        // The search runs after a pause in typing, so time is moved past that pause before
        // waiting.
        RoomTests.pastTypingPause();
        Screens.await("the rooms found", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter() instanceof RoomListRoomSearchAdapter
                        && list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Jazz lovers", ((Room) list.getAdapter().getItem(0)).getTitle());

        // Ann's own name and login don't contain jazz, so Bob should be the only person found.
        main.findViewById(R.id.userSearch).performClick();
        RoomTests.pastTypingPause();
        Screens.await("the people found", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter() instanceof RoomListPeopleSearchAdapter
                        && list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Bob Jazzman", ((Contact) list.getAdapter().getItem(0)).getDisplayName());
    }
}
