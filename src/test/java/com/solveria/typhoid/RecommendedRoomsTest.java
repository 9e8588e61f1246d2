/*
 * Logs Ann in while Bob owns 21 public rooms, then works the recommended-rooms popup that opens at
 * launch. The test checks the first page of 20 rooms and the load of page 2 when the last row is
 * built. It then dismisses the first room, which removes that row. Unticking "show at app launch"
 * must be written to shared preferences, so a new MainActivity opens without the popup. All list
 * checks go through the popup dialog's ListView adapter, and each count change is awaited because
 * loads are asynchronous.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.solveria.typhoid.fragment.RecommendedRoomsFragment;
import com.solveria.typhoid.model.Room;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * The recommended rooms popup opens at launch with public rooms the user is not in, loads the next
 * page at the list's end, and hides a room dismissed with its row's button; unticking
 * "show at app launch" is kept, so the next launch does without it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendedRoomsTest {
    @Test
    public void popupShowsRoomsAndKeepsShowAtLaunch() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobby", "secret2", "Bob", "Ray", null);
        StubServers.pickleback.addRoom(bob, "Jazz lovers", "Bebop", true);
        // Jazz lovers plus Room 1 to Room 20 gives 21 rooms. The first page holds 20 of them, so
        // page 2 brings the count to 21. Jazz lovers sits at row 0, so dismissing it leaves 20
        // rows with Room 1 first.
        for (int i = 1; i <= 20; i++) {
            StubServers.pickleback.addRoom(bob, "Room " + i, "", true);
        }
        final MainActivity main = Screens.logIn("annlee", "secret1");
        Screens.await("the popup", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.getSupportFragmentManager().findFragmentByTag(RecommendedRoomsFragment.TAG) != null;
            }
        });
        // The popup is found by the fragment's tag, and its list lives in the dialog rather than
        // the activity's view.
        final DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(RecommendedRoomsFragment.TAG);
        final ListView list = (ListView) popup.getDialog().findViewById(R.id.recommended_rooms_list);
        Screens.await("the recommended rooms", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter().getCount() == 20;
            }
        });
        assertEquals("Jazz lovers", ((Room) list.getAdapter().getItem(0)).getTitle());
        // Building row 19, the last of the first page, is what makes the adapter load the next
        // page, just as scrolling to the end would.
        list.getAdapter().getView(19, null, list);
        Screens.await("page 2", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter().getCount() == 21;
            }
        });
        // The ignore button on row 0 dismisses Jazz lovers, so the count goes from 21 back to 20.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ignore_button).performClick();
        Screens.await("the room dismissed", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter().getCount() == 20;
            }
        });
        assertEquals("Room 1", ((Room) list.getAdapter().getItem(0)).getTitle());

        // One click unticks the check, which must both clear the view's selected state and store
        // false.
        popup.getDialog().findViewById(R.id.show_at_launch_check).performClick();
        assertFalse(popup.getDialog().findViewById(R.id.show_at_launch_check).isSelected());
        // The default of true means a missing preference counts as showing the popup, so only a
        // stored false passes.
        assertFalse(AppState.INSTANCE.getPrefs().getBoolean(Constants.SHOW_RECOMMENDED_ROOMS_ON_LAUNCH, true));

        // A fresh launch reads the stored preference, and no popup may be added by the end of
        // setup.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(RecommendedRoomsFragment.TAG));
    }
}
