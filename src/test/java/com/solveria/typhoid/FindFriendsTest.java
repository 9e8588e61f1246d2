/*
 * AddressBook is a content provider whose query returns the same two rows whatever is asked: Eve
 * by phone and Zed by email. The test registers it under the contacts authority, logs Ann in and
 * goes through the people screen to find friends, where only Eve, a server user with Eve's phone
 * number, is expected. Flo is then added to the adapter by hand. Eve's row is tapped to add her
 * and at once redrawn as Flo's, and once Eve is a friend the reused row must not show the add
 * check.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.solveria.typhoid.adapters.NavigationAdapter;
import com.solveria.typhoid.adapters.UserAdapter;
import com.solveria.typhoid.model.Contact;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** Uploading the address book finds the people in it who use the app; adding one changes only their row. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {
    /** The phone's address book: Eve (who uses the app) and Zed (who doesn't). */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The caller's projection becomes the columns, and each row fills them by position
            // (id, name, MIME type, value), so the projection must have exactly four columns or
            // addRow throws IllegalArgumentException.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {1L, "Eve Stone", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 555-000-1111"});
            c.addRow(new Object[] {2L, "Zed Hill", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "zed@mail.example"});
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void addressBookUploadListsPeopleWhoUseTheApp() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries reach
        // AddressBook.
        Robolectric.buildContentProvider(AddressBook.class).create(info);
        StubServers.start();
        StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        // The address book lists Eve as "+1 555-000-1111"; this server number differs only in
        // spaces and dashes, and the test expects the two to match.
        final String eve = StubServers.pickleback.addUser("evestone", "secret5", "Eve", "Stone", "+15550001111");
        // Flo is a server user who isn't in the address book; she is used only as the other
        // contact that Eve's row is redrawn to show.
        String flo = StubServers.pickleback.addUser("flopark", "secret6", "Flo", "Park", null);
        final MainActivity main = Screens.logIn("annlee", "secret1");

        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, NavigationAdapter.PEOPLE, 0);
        Screens.await("the people screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.findViewById(R.id.find_friends) != null;
            }
        });
        main.findViewById(R.id.find_friends).performClick();
        Screens.await("find friends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.findViewById(R.id.findFriendsNext) != null;
            }
        });
        main.findViewById(R.id.findFriendsNext).performClick();

        final ListView found = (ListView) main.findViewById(R.id.contacts_list);
        Screens.await("the people found", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Exactly one is expected: Zed isn't a server user, and Ann and Flo aren't in the
                // address book.
                return found.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Eve Stone", ((Contact) found.getAdapter().getItem(0)).getDisplayName());

        // Eve's row, reused for someone else while her add runs, shows none of its outcome.
        UserAdapter people = (UserAdapter) found.getAdapter();
        // Flo is appended to the adapter by hand, at position 1.
        people.add(new Contact(Pickleback.Contact.newBuilder().setUserId(flo).setFirstName("Flo").setLastName("Park").build()));
        View row = people.getView(0, null, found);
        row.findViewById(R.id.add_friend_button).performClick();
        // Passing Eve's row as convertView for position 1 makes it show Flo while Eve's add is
        // still running.
        people.getView(1, row, found);
        Screens.await("Eve to be a friend", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.hasFriendWithId(eve);
            }
        });
        // The add finished for Eve, but the row now shows Flo, so its add check must stay hidden.
        assertEquals(View.GONE, row.findViewById(R.id.add_friend_check).getVisibility());
    }
}
