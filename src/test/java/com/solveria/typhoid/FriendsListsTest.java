/*
 * Links four server users with addFriend so that Ann has one friend (Bob), one follower (Cy) and a
 * friend of a friend (Dee), then logs in and opens the people screen. Each tab is read through
 * names(), which lists the entries of suggestedFriendsListView: the friends tab must show Bob, the
 * followers tab Cy, and the suggestions tab Cy and Dee.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.solveria.typhoid.adapters.NavigationAdapter;
import com.solveria.typhoid.model.Contact;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** The people screen's tabs list my friends, my followers and people I may know. */
@RunWith(RobolectricTestRunner.class)
public class FriendsListsTest {
    @Test
    public void tabsShowFriendsFollowersAndSuggestions() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobday", "secret2", "Bob", "Day", null);
        String cy = StubServers.pickleback.addUser("cymoss", "secret3", "Cy", "Moss", null);
        String dee = StubServers.pickleback.addUser("deeray", "secret4", "Dee", "Ray", null);
        StubServers.pickleback.addFriend(ann, bob);   // my friend
        StubServers.pickleback.addFriend(cy, ann);    // follows me
        StubServers.pickleback.addFriend(bob, dee);   // a friend of my friend
        final MainActivity main = Screens.logIn("annlee", "secret1");
        Screens.await("friends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.hasFriendWithId(bob);
            }
        });
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, NavigationAdapter.PEOPLE, 0);

        Screens.await("friends tab", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The friends tab is checked first, with no tap, as the tab the people screen
                // opens on.
                return names(main).equals("Bob Day");
            }
        });
        main.findViewById(R.id.followersTab).performClick();
        Screens.await("followers tab", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return names(main).equals("Cy Moss");
            }
        });
        main.findViewById(R.id.suggestedTab).performClick();
        Screens.await("suggestions tab", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The wait skips an empty list and the followers content ("Cy Moss") still showing
                // after the tap; only then is the exact list asserted.
                return !names(main).isEmpty() && !names(main).equals("Cy Moss");
            }
        });
        // Suggestions hold both Cy, already a follower, and Dee, Bob's friend, in that order.
        assertEquals("Cy Moss, Dee Ray", names(main));
    }

    /** The names listed, joined with ", ". */
    private static String names(MainActivity main) {
        // The list is looked up on every call; a missing list stops the loop at once and gives an
        // empty string.
        ListView list = (ListView) main.findViewById(R.id.suggestedFriendsListView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // The separator goes only before the second and later names: "Cy Moss" then "Dee Ray"
            // give "Cy Moss, Dee Ray".
            sb.append(sb.length() > 0 ? ", " : "").append(((Contact) list.getAdapter().getItem(i)).getDisplayName());
        }
        return sb.toString();
    }
}
