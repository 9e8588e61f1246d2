/*
 * Checks that adding a friend from a contact card works. The test logs in as one stub user and
 * opens another user's card with showContactCard, using the id addUser returned. It waits until
 * the card shows that user's full name, then clicks the add-friend button.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.solveria.typhoid.fragment.ContactCardFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** Someone's contact card (as a room member's "View profile" opens it) adds them as a friend. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {
    @Test
    public void addFriendButtonMakesThemAFriend() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        final String cy = StubServers.pickleback.addUser("cymoss", "secret3", "Cy", "Moss", null);
        final MainActivity main = Screens.logIn("annlee", "secret1");

        main.showContactCard(cy);
        Screens.await("Cy's card", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ContactCardTest.top(main) instanceof ContactCardFragment
                        && "Cy Moss".equals(ContactCardTest.text(ContactCardTest.top(main), R.id.userFullName));
            }
        });
        final View add = ContactCardTest.top(main).getView().findViewById(R.id.addFriendButton);
        add.performClick();

        // Both conditions sit in one wait: AppState must list the friend and the button must be
        // GONE, showing the UI followed the change.
        Screens.await("Cy to be a friend", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.hasFriendWithId(cy) && add.getVisibility() == View.GONE;
            }
        });
        // The friend's stored name is the first and last name given to addUser.
        assertEquals("Cy Moss", AppState.INSTANCE.getFriendNameWithId(cy));
    }
}
