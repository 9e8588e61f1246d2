/*
 * Ann enters her room with RoomScreen's message sender served. The send button must start
 * disabled, and a line of spaces, tried both with the button and with Enter, must leave the
 * history empty. Then "hi" sent with Enter must be the only message, both in the app and on the
 * server.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import com.solveria.typhoid.fragment.RoomFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** A blank line is sent neither by the send button nor by Enter; the button starts disabled. */
@RunWith(RobolectricTestRunner.class)
public class EmptyMessageTest {
    @Test
    public void blankLineIsNotSent() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false);
        RoomScreen.serveMessageSender();
        final MainActivity main = Screens.logIn("annlee", "secret1");
        RoomFragment room = RoomScreen.enter(main, roomId);
        EditText input = (EditText) room.getView().findViewById(R.id.editText);

        assertFalse(room.getView().findViewById(R.id.sendButton).isEnabled());
        input.setText("   ");
        room.getView().findViewById(R.id.sendButton).performClick();
        // Only an ACTION_DOWN event is dispatched; the same single event later sends "hi", so the
        // down event alone is what triggers a send.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(RoomScreen.history(main).isEmpty());

        // A real line after them is the only one the server gets.
        input.setText("hi");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RoomScreen.awaitShown(main, "the line", 0, "hi");
        assertEquals(1, RoomScreen.history(main).size());
        // A server count of one shows that the blank attempts never reached the server, not just
        // that the app didn't show them.
        assertEquals(1, StubServers.pickleback.messages(roomId).size());
    }
}
