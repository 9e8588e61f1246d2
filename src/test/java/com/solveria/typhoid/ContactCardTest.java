/*
 * Makes Ann and Bob friends on the server, logs Ann in and waits for AppState to know Bob, then
 * opens the people screen from the drawer and taps its single row. It waits for the top fragment
 * to be a ContactCardFragment whose followers count reads "1", then checks the full name. The
 * helpers top and text are used by ContactCardInviteTest as well.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.adapters.NavigationAdapter;
import com.solveria.typhoid.fragment.ContactCardFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** A friend's row on the people screen opens their contact card, which loads their profile. */
@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {
    @Test
    public void friendRowOpensTheirCard() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobday", "secret2", "Bob", "Day", null);
        StubServers.pickleback.addFriend(ann, bob);
        final MainActivity main = Screens.logIn("annlee", "secret1");
        Screens.await("friends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.hasFriendWithId(bob);
            }
        });

        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, NavigationAdapter.PEOPLE, 0);
        Screens.await("the friends list", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.findViewById(R.id.suggestedFriendsListView) != null
                        && ((ListView) main.findViewById(R.id.suggestedFriendsListView)).getCount() == 1;
            }
        });
        ((ListView) main.findViewById(R.id.suggestedFriendsListView)).performItemClick(null, 0, 0);

        Screens.await("Bob's card with his followers", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Bob's one follower is Ann, added by addFriend(ann, bob); a count of "1" shows
                // that his profile has loaded into the card.
                return top(main) instanceof ContactCardFragment
                        && "1".equals(text(top(main), R.id.followersCount));
            }
        });
        assertEquals("Bob Day", text(top(main), R.id.userFullName));
    }

    /**
     * Returns the fragment now held in R.id.main_root, or null when none is there; callers test
     * its type with instanceof, which is false for null.
     */
    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_root);
    }

    /**
     * Gives null when the id isn't in the fragment's view, so a check such as "1".equals(...) just
     * stays false while the card fills in.
     */
    static String text(Fragment f, int id) {
        TextView v = (TextView) f.getView().findViewById(id);
        return v == null ? null : v.getText().toString();
    }
}
