/*
 * Sends a gallery photo in a room and checks it end to end. The Camera roll item must start an
 * ACTION_GET_CONTENT pick, which Screens.pickPhoto answers with a freshly written 640 by 480 JPEG.
 * Once the history shows the message, the test compares what the stub received with what the app
 * shows, then looks the image up in the upload stub.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.model.Room;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;
import stubs.UploadServer;

/** A photo from the gallery is uploaded, then sent as a message carrying its URLs. */
@RunWith(RobolectricTestRunner.class)
public class SendPhotoTest {
    @Test
    public void galleryPhotoIsUploadedAndSent() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false);
        RoomScreen.serveMessageSender();
        final MainActivity main = Screens.logIn("annlee", "secret1");
        RoomFragment room = RoomScreen.enter(main, roomId);

        RoomScreen.addMedia(room, "Camera roll");
        assertEquals(Intent.ACTION_GET_CONTENT, Screens.pickPhoto(main).getAction());

        RoomScreen.awaitShown(main, "the photo message", 2, null);
        // The room has no other messages, so index 0 is the photo message on both sides.
        JSONObject sent = StubServers.pickleback.messages(roomId).get(0);
        Room.Message shown = RoomScreen.history(main).get(0);
        assertEquals(sent.getString("imageUrl"), shown.getImageUrl());
        // Each URL must sit under the upload stub's bubonic bucket.
        String base = "http://" + StubServers.HOST + ":" + StubServers.UPLOAD_PORT + "/bubonic/";
        assertTrue(shown.getImageUrl().startsWith(base));
        // The stored object's key is the image URL with that base cut off.
        UploadServer.Stored stored = StubServers.uploads.get("bubonic", shown.getImageUrl().substring(base.length()));
        assertEquals("image/jpeg", stored.contentType);
        // 640 is the width of the bitmap that pickPhoto writes.
        assertEquals(640, sent.getJSONObject("imageSize").getInt("w"));
        assertTrue(sent.getString("thumbnailUrl").startsWith(base));
        assertTrue(sent.getString("galleryThumbUrl").startsWith(base));
    }
}
