/*
 * Sends one text line from the room screen's input and checks it three ways. The line must show as
 * a sent message in the history, the input must be cleared, and the stub server must have stored
 * the body. The message sender is bound before login so the send button has a service to use.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.solveria.typhoid.fragment.RoomFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** A line typed in the room shows in its history and is stored by the server. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {
    @Test
    public void sentTextShowsInTheHistory() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobray", "secret2", "Bob", "Ray", null);
        String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false, bob);
        RoomScreen.serveMessageSender();
        final MainActivity main = Screens.logIn("annlee", "secret1");
        RoomFragment room = RoomScreen.enter(main, roomId);

        ((EditText) room.getView().findViewById(R.id.editText)).setText("hello, book club");
        room.getView().findViewById(R.id.sendButton).performClick();

        // Type 0 is the type RoomScreen.say posts for text, and awaitShown skips pending messages,
        // so this passes only once the send has completed.
        RoomScreen.awaitShown(main, "the sent line in the history", 0, "hello, book club");
        assertEquals("", ((EditText) room.getView().findViewById(R.id.editText)).getText().toString());
        assertEquals("hello, book club", StubServers.pickleback.messages(roomId).get(0).getString("body"));
    }
}
