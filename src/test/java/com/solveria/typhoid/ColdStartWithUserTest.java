/*
 * Writes three private files (activeUser, room.r1 and history.r1) before MainActivity is built, so
 * that start finds them already on disk. It then checks that the activity stays open, that
 * AppState takes u1 as my id, that the drawer shows the username with a leading "@", and that
 * entering room r1 shows the one saved message.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.solveria.typhoid.model.User;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A start with a user saved by an earlier run stays on MainActivity, and a room saved then shows
 * its saved history. No server runs: all comes from the disk alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ColdStartWithUserTest {
    @Test
    public void userOnDiskLandsOnMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The active user is written through the User wrapper's writeTo, while the room below is
        // written as a bare Pickleback.Room message.
        try (OutputStream os = app.openFileOutput("activeUser", Context.MODE_PRIVATE)) {
            new User(Pickleback.User.newBuilder().setId("u1").setUsername("annlee")
                    .setFirstName("Ann").setLastName("Lee").build()).writeTo(os);
        }
        try (OutputStream os = app.openFileOutput("room.r1", Context.MODE_PRIVATE)) {
            Pickleback.Room.newBuilder().setId("r1").setTitle("Book club").addUserIds("u1").build().writeTo(os);
        }
        try (OutputStream os = app.openFileOutput("history.r1", Context.MODE_PRIVATE)) {
            // The history file starts with a length-delimited SavedRoomHistory header, here the
            // default instance, followed by length-delimited RoomMessage records; writeDelimitedTo
            // prefixes each with its size so they can be read back one at a time.
            Pickleback.SavedRoomHistory.getDefaultInstance().writeDelimitedTo(os);
            Pickleback.RoomMessage.newBuilder().setId("m1").setRoomId("r1").setFromId("u1").setType(0)
                    .setSent(1000).setBody("Saved line").build().writeDelimitedTo(os);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(main.isFinishing());
        assertEquals("u1", AppState.INSTANCE.getMyId());
        // The saved username "annlee" is expected to be shown as "@annlee".
        assertEquals("@annlee", ((TextView) main.findViewById(R.id.userName)).getText().toString());
        RoomScreen.enter(main, "r1");
        assertEquals("Saved line", RoomScreen.history(main).get(0).getBody());
    }
}
