package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.solveria.typhoid.fragment.RoomFragment;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServers;

/** A line typed in the room shows in its history, and another member gets it over the channel. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {
    @Test
    public void sentTextShowsAndReachesTheOtherMember() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        final String bob = StubServers.pickleback.addUser("bobray", "secret2", "Bob", "Ray", null);
        String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false, bob);
        final List<String> bobHeard = new CopyOnWriteArrayList<String>();
        BasicClientCookie cookie = new BasicClientCookie("pb.sid", RoomScreen.session("bobray", "secret2"));
        new SocketIOClient(RuntimeEnvironment.getApplication()).connect("http://127.0.0.1:" + StubServers.CHANNEL_PORT, cookie,
                new SocketIOClient.SocketIOClientCallback() {
                    public void onOpen() {
                    }

                    public void onClose(int delay) {
                    }

                    public void onError(int code) {
                    }

                    public void onMessage(String name, JSONArray args) {
                        bobHeard.add(name + ": " + args.optJSONObject(0).optString("body"));
                    }
                });
        Screens.await("Bob's channel", () -> StubServers.channel.isConnected(bob));
        RoomScreen.serveMessageSender();
        final MainActivity main = Screens.logIn("annlee", "secret1");
        RoomFragment room = RoomScreen.enter(main, roomId);

        ((EditText) room.getView().findViewById(R.id.editText)).setText("hello, book club");
        room.getView().findViewById(R.id.sendButton).performClick();

        Screens.await("the sent line in the history", () -> RoomScreen.shows(main, m -> m.getBody().equals("hello, book club")));
        Screens.await("Bob's copy", () -> bobHeard.contains("RoomMessage: hello, book club"));
        assertEquals("", ((EditText) room.getView().findViewById(R.id.editText)).getText().toString());
        assertEquals("hello, book club", StubServers.pickleback.messages(roomId).get(0).getString("body"));
    }
}
