/*
 * Registers FindFriendsTest.AddressBook as the contacts provider, so the address book holds Eve,
 * whose phone matches server user linkeve, and Zed by email only. Ann enters a new room and opens
 * its invite list, and the test waits until the last row is a contact row, ticks it and sends.
 * Sending must start a mailto intent for Zed whose text holds an http link. Once Ann's channel is
 * connected, a new user linkzed opens that link with his session cookie, and the room in AppState
 * must come to list him.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.solveria.typhoid.model.RoomMemberInviteRow;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/**
 * An address-book contact who doesn't use the app is invited to a room: the invite link goes to the
 * mail app, and opening it as the new user joins the room (seen over the channel, so a JVM of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactInviteTest {
    @Test
    public void contactInvitedByLinkJoinsTheRoom() throws Exception {
        // Registering the provider under ContactsContract.AUTHORITY routes the app's contact
        // queries to AddressBook.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(FindFriendsTest.AddressBook.class).create(info);
        StubServers.start();
        final String ann = StubServers.pickleback.addUser("linkann", "secret1", "Ann", "Lee", null);
        StubServers.pickleback.addUser("linkeve", "secret5", "Eve", "Stone", "+15550001111");
        final String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false);
        final MainActivity main = Screens.logIn("linkann", "secret1");
        RoomScreen.enter(main, roomId);
        main.invitePeopleToRoom(roomId);
        final ListView list = RoomTests.memberList(main);
        Screens.await("the contacts to invite", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter().getCount() > 0
                        && list.getAdapter().getItem(list.getAdapter().getCount() - 1) instanceof RoomMemberInviteRow.ContactRow;
            }
        });
        // Eve uses the app, so only Zed is offered.
        int last = list.getAdapter().getCount() - 1;
        // Zed has only an email row in AddressBook, so that address is his contact info.
        assertEquals("zed@mail.example", ((RoomMemberInviteRow.ContactRow) list.getAdapter().getItem(last)).getContact().contactInfo);
        // The row just before Zed's is a room-member row, so contacts are listed after the
        // members.
        assertTrue(list.getAdapter().getItem(last - 1) instanceof RoomMemberInviteRow.RoomMemberRow);

        list.getAdapter().getView(last, null, list).findViewById(R.id.membership).performClick();
        main.findViewById(R.id.sendInvitesButton).performClick();
        final Intent[] mail = new Intent[1];
        Screens.await("the mail app", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // getNextStartedActivity removes each started intent as it returns it, so every
                // poll consumes one; polling goes on until one with ACTION_SENDTO appears.
                mail[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return mail[0] != null && Intent.ACTION_SENDTO.equals(mail[0].getAction());
            }
        });
        assertEquals("mailto", mail[0].getData().getScheme());
        assertEquals("zed@mail.example", mail[0].getData().getSchemeSpecificPart());
        String text = mail[0].getStringExtra(Intent.EXTRA_TEXT);

        // The join is seen only over the channel, so the link is opened only after Ann's
        // connection is up.
        Screens.await("the channel", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StubServers.channel.isConnected(ann);
            }
        });
        // Zed becomes a server user only now, after the mail; the earlier list therefore offered
        // him as an address-book contact.
        final String zed = StubServers.pickleback.addUser("linkzed", "secret9", "Zed", "Hill", null);
        HttpURLConnection open = (HttpURLConnection) new URL(text.substring(text.indexOf("http://"))).openConnection();
        // The request is made as Zed: his session id, obtained by RoomScreen.session from his
        // credentials, goes in the pb.sid cookie.
        open.setRequestProperty("Cookie", "pb.sid=" + RoomScreen.session("linkzed", "secret9"));
        assertEquals(200, open.getResponseCode());
        Screens.await("Zed in the room", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getRoom(roomId).getUserIds().contains(zed);
            }
        });
    }
}
