/*
 * Logs in as a user who owns one room and checks that the room list row shows its title and
 * description. It then taps the row and waits for the room screen, and checks that the screen's
 * roomId argument is the room just created. The list is polled until its adapter holds exactly one
 * row, because rooms load after login.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.fragment.RoomFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** After login the room list shows the user's rooms; tapping one enters it. */
@RunWith(RobolectricTestRunner.class)
public class RoomListTest {
    @Test
    public void myRoomsAreListedAndOneOpens() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String roomId = StubServers.pickleback.addRoom(ann, "Book club", "Novels we read", false);
        MainActivity main = Screens.logIn("annlee", "secret1");

        final ListView list = (ListView) main.findViewById(R.id.list);
        Screens.await("the room list", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // getView with a null convertView builds the row straight from the adapter, whatever the
        // ListView has laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Book club", ((TextView) row.findViewById(R.id.room_title)).getText().toString());
        assertEquals("Novels we read", ((TextView) row.findViewById(R.id.room_description)).getText().toString());

        shadowOf(list).performItemClick(0);
        Screens.await("the room screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomFragment;
            }
        });
        // The room screen receives the room's id as its roomId argument.
        assertEquals(roomId, ((RoomFragment) RoomTests.top(main)).getArguments().getString("roomId"));
    }
}
