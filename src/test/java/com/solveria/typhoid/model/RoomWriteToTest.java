/*
 * Checks how Room is saved and how it names itself. One test writes a room built from a Pickleback
 * proto to the file that loadFromDisk reads, then reloads it by id alone. The other test checks
 * the title an untitled group room takes from its members' names.
 */
package com.solveria.typhoid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solveria.typhoid.Pickleback;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A room saved with Room.writeTo to its file "room.<id>" loads back the same. */
@RunWith(RobolectricTestRunner.class)
public class RoomWriteToTest {
    @Test
    public void writtenRoomReadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Room room = Room.newRoom(Pickleback.Room.newBuilder()
                .setId("r1").setTitle("Lobby").setIsGroup(true).setCreatorId("u1")
                .addUserIds("u1").addUserIds("u2").addUserIds("u3")
                .addUserNames(Pickleback.UserName.newBuilder().setId("u2").setName("Bob"))
                .addRoomAdminIds(Pickleback.StringEntry.newBuilder().setKey("u2"))
                .build());
        // The file name must be the on-disk prefix plus the id, because loadFromDisk on
        // Room.newRoom("r1") finds the file only by that name.
        OutputStream os = context.openFileOutput(Room.getOnDiskFilenamePrefix() + "r1", 0);
        room.writeTo(os);
        os.close();

        Room back = Room.newRoom("r1");
        assertTrue(back.loadFromDisk(context));
        assertEquals(3, back.getUserIds().size());
        assertEquals("Bob", back.getDisplayName("u2"));
        // u2 is an admin only through the roomAdminIds entry, so this checks that the entry
        // survives the round trip; u3 has no such entry.
        assertTrue(back.isAdmin("u2"));
        assertFalse(back.isAdmin("u3"));
    }

    /** An untitled group room is named by its members, leaving out the tuned-in ones. */
    @Test
    public void untitledRoomListsItsMembers() {
        Room room = Room.newRoom(Pickleback.Room.newBuilder()
                .setId("r2").setIsGroup(true).setCreatorId("u1")
                .addUserIds("u1").addUserIds("u2").addTunedInIds("u2")
                .addUserNames(Pickleback.UserName.newBuilder().setId("u1").setName("Ann"))
                .addUserNames(Pickleback.UserName.newBuilder().setId("u2").setName("Bob"))
                .build());
        // u2 is tuned in and so is left out, which leaves only u1's name: the title is just "Ann".
        assertEquals("Ann", room.getTitle());
    }
}
