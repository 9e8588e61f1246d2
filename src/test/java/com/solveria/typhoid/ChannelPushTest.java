package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** A message one member upserts reaches another member's RoomMessage listener over the channel. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPushTest {
    @Test
    public void upsertedMessageReachesOtherMembersListener() throws Exception {
        StubServers.start();
        final String bob = StubServers.pickleback.addUser("bobby", "secret2", "Bob", "Ray", null);
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        Screens.logIn("bobby", "secret2");
        Screens.await("Bob's channel", () -> StubServers.channel.isConnected(bob));
        final List<Pickleback.RoomMessage> got = new ArrayList<Pickleback.RoomMessage>();
        // The registry holds listeners weakly: keep this one reachable until the message is in.
        Pickleback.Channel.RoomMessageListener listener = got::add;
        Pickleback.Channel.registerForRoomMessage(this, listener);

        // Ann, on another client, makes a room with Bob and writes in it.
        String sid = post(null, "/login", new JSONObject().put("login", "annlee").put("password", "secret1"));
        String roomId = new JSONObject(post(sid, "/room", new JSONObject().put("userIds", new JSONArray().put(bob))))
                .getJSONObject("data").getString("roomId");
        post(sid, "/room/" + roomId + "/messages", new JSONObject().put("placeholderId", 1).put("type", 0)
                .put("body", "hello Bob").put("sent", System.currentTimeMillis()));

        Screens.await("the message", () -> !got.isEmpty());
        java.lang.ref.Reference.reachabilityFence(listener);
        Pickleback.Channel.unregister(this);
        assertEquals("hello Bob", got.get(0).getBody());
        assertEquals(ann, got.get(0).getFromId());
        assertEquals(roomId, got.get(0).getRoomId());
    }

    /** A POST from Ann's client: the reply, or the pb.sid cookie when it sets one. */
    private static String post(String sid, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubServers.HOST + ":" + StubServers.PICKLEBACK_PORT + path).openConnection();
        c.setDoOutput(true);
        if (sid != null) {
            c.setRequestProperty("Cookie", "pb.sid=" + sid);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = c.getHeaderField("Set-Cookie");
        return cookie != null && cookie.startsWith("pb.sid=") ? cookie.substring(7, cookie.indexOf(';')) : reply;
    }
}
