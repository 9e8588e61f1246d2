/*
 * Checks the send path of a room against the stub. A line sent while the stub runs must appear in
 * the history. With the stub stopped, a second line must stay in the history marked failed, and
 * choosing Discard from the menu its tap raises must remove it. Users, room and
 * RoomScreen.serveMessageSender are all set up before logging in.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.model.Room;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * MessageSenderService sends a line queued in the room; a line whose send fails (the API is gone)
 * stays in the room's history marked failed, and tapping it offers to discard it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFailureTest {
    @Test
    public void queuedLineIsSentAndFailedOneIsMarkedFailed() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobray", "secret2", "Bob", "Ray", null);
        // Bob is passed as an extra argument when the room is made.
        String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false, bob);
        RoomScreen.serveMessageSender();
        final MainActivity main = Screens.logIn("annlee", "secret1");
        RoomFragment room = RoomScreen.enter(main, roomId);

        send(room, "first");
        RoomScreen.awaitShown(main, "the sent line", 0, "first");

        // The stub is stopped only after the first line is shown, so only the second send can
        // fail.
        StubServers.stop();
        send(room, "second");
        // Failure is detected by polling the history for a message with body "second" whose
        // isFailed is true.
        Screens.await("the failed line", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomScreen.history(main).stream()
                        .anyMatch(new Predicate<Room.Message>() {
                            @Override
                            public boolean test(Room.Message m) {
                                return m.getBody().equals("second") && m.isFailed();
                            }
                        });
            }
        });

        // Every failed message is tapped. The first line was already shown as sent, so choose acts
        // on the dialog raised for "second".
        for (Room.Message m : RoomScreen.history(main)) {
            if (m.isFailed()) {
                room.handleHistoryItemClick(m);
            }
        }
        RoomTests.choose("Discard");
        // choose idles the main looper after its click, so the discard has been applied before
        // this check.
        for (Room.Message m : RoomScreen.history(main)) {
            assertFalse(m.getBody().equals("second"));
        }
    }

    /**
     * Only types and taps Send. Callers do their own waiting.
     */
    private static void send(RoomFragment room, String text) {
        ((EditText) room.getView().findViewById(R.id.editText)).setText(text);
        room.getView().findViewById(R.id.sendButton).performClick();
    }
}
