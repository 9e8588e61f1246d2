/*
 * Runs a whole share flow against the stub YouTube and chat servers. Two videos are registered,
 * then the user logs in and enters a room. The user opens YouTube search from the add-media menu,
 * searches, picks the only match, waits for its preview to play, and shares it. The last checks
 * read the message the stub chat server received, so they test what was sent, not just what is
 * shown.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.fragment.YTSearchFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** A YouTube search from the room finds a video, plays it, and shares it to the room. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeShareTest {
    @Test
    public void foundVideoIsSharedToTheRoom() throws Exception {
        StubServers.start();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // Both videos share one encoded 480x360 JPEG as their thumbnail, and each video body is
        // just the bytes of "mp4".
        Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        StubServers.youtube.register("pianocat1", "Cat plays the piano", "Kitty TV", 125, 5000, "mp4".getBytes(), jpg.toByteArray());
        StubServers.youtube.register("dogsurf2", "Dog learns to surf", "Pet Channel", 61, 9000, "mp4".getBytes(), jpg.toByteArray());
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false);
        RoomScreen.serveMessageSender();
        final MainActivity main = Screens.logIn("annlee", "secret1");
        RoomFragment room = RoomScreen.enter(main, roomId);

        RoomScreen.addMedia(room, "YouTube");
        Screens.await("the YouTube search", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof YTSearchFragment;
            }
        });
        final YTSearchFragment search = (YTSearchFragment) RoomTests.top(main);
        EditText query = (EditText) search.getView().findViewById(R.id.searchInput);
        query.setText("piano cat");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView results = (ListView) search.getView().findViewById(R.id.listView);
        // The list holds a header row plus the single match, so a count of 2 means one result.
        // This is why the click below picks position 1 rather than 0.
        Screens.await("one result under its header", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return results.getAdapter().getCount() == 2;
            }
        });
        shadowOf(results).performItemClick(1);
        final VideoView player = (VideoView) search.getView().findViewById(R.id.videoPreview);
        Screens.await("the video playing", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return shadowOf(player).getVideoPath() != null;
            }
        });
        // The path ending in the chosen id's media file shows that the clicked row was the piano
        // video, not the surfing one.
        assertTrue(shadowOf(player).getVideoPath().endsWith("/media/pianocat1.mp4"));
        search.getView().findViewById(R.id.shareButton).performClick();

        Screens.await("back in the room", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) == room;
            }
        });
        // The stub's record is read only after the message shows in the room, so messages(roomId)
        // should already hold it at index 0.
        RoomScreen.awaitShown(main, "the video message", 10, null);
        JSONObject sent = StubServers.pickleback.messages(roomId).get(0);
        assertEquals("pianocat1", sent.getString("youtubeId"));
        assertEquals("Cat plays the piano", sent.getString("title"));
        // The shared thumbnail URL must point at the stub upload server under /bubonic/, not at
        // the YouTube stub that served the original.
        assertTrue(sent.getString("thumbnailUrl").startsWith("http://" + StubServers.HOST + ":" + StubServers.UPLOAD_PORT + "/bubonic/"));
    }
}
