/*
 * One Robolectric test with Ann in the app, Bob as a StagePeer, and a second web session for Ann
 * that posts her messages. After each message the test waits on Ann's stage, and then on the last
 * stage metadata that Bob received, checking how many tiles there are and in what order. Bob then
 * subscribes to the video tile's publisher stream. Ann's play/pause button and seek bar are driven
 * directly, and each change must appear in Bob's merged metadata for that stream as a new state or
 * playhead.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;

import com.solveria.typhoid.views.PhotosTileView;
import com.solveria.typhoid.views.SharedSpaceView;
import com.solveria.typhoid.views.VideoTileView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * A photo and a YouTube video I share go onto the stage (the first by itself on an empty stage, the
 * second when I say yes); every member's stage has both tiles, and my pause, seek and play of the
 * video reach the others through its player stream.
 */
@RunWith(RobolectricTestRunner.class)
public class StageTilesTest {
    @Test
    public void photoAndVideoGoOnEveryStageAndPlaybackReachesTheOthers() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("tileann", "secret1", "Ann", "Lee", null);
        StubServers.pickleback.addUser("tilebob", "secret2", "Bob", "Ray", null);
        StagePeer bob = StagePeer.logIn("tilebob", "secret2");
        String room = bob.createRoomWith(ann);
        MainActivity main = StagePeer.openRoom("tileann", "secret1", room);
        SharedSpaceView stage = main.findViewById(R.id.sharedSpace);
        // Bob opens the stage stream early so that his connection can receive the stage metadata
        // that bob.stage() reads later.
        bob.openStage(room);

        // my messages, sent with my own session; the app hears of them on its channel
        StagePeer annWeb = StagePeer.logIn("tileann", "secret1");
        // The upload is empty, and only its URL goes into the message and the thumbnail.
        String photo = StubServers.uploads.put("bubonic", "image/cat.png", "image/png", new byte[0]);
        annWeb.call("/room/" + room + "/messages", new JSONObject().put("type", 2).put("imageUrl", photo));
        Screens.await("the photo on my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The photo alone must give exactly one tile, and that tile must be a
                // PhotosTileView.
                return stage.getTileCount() == 1 && stage.getTileAt(0) instanceof PhotosTileView;
            }
        });
        // The video message gives a duration of 120, so the seek to 60 below falls inside it.
        annWeb.call("/room/" + room + "/messages", new JSONObject().put("type", 10).put("youtubeId", "dQw4w9WgXcQ")
                .put("title", "A song").put("thumbnailUrl", photo).put("width", 480).put("height", 360).put("duration", 120));
        Screens.await("the question", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Waits only for some alert dialog, then presses its positive button.
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Screens.await("both tiles on the other member's stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // bob.stage() reads the most recent shared-space metadata Bob received, so this
                // waits for the update that holds both tiles.
                return bob.stage().getTilesCount() == 2;
            }
        });
        // The order is fixed: the photo at index 0, the video at index 1, the same as on Ann's
        // stage below.
        Tecate.MediaTile video = bob.stage().getTiles(1);
        assertEquals(Tecate.MediaTile.Type.PHOTO_STACK, bob.stage().getTiles(0).getType());
        assertEquals(Tecate.MediaTile.Type.VIDEO, video.getType());
        Screens.await("the video on my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stage.getTileCount() == 2 && stage.getTileAt(1) instanceof VideoTileView;
            }
        });
        VideoTileView player = (VideoTileView) stage.getTileAt(1);
        // Bob subscribes to the stream of the video tile's publisher, and its metadata carries the
        // player's state.
        int stream = bob.subscribe(room, video.getPublisherId());
        Screens.await("it plays for the others", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return bob.metadata(stream).getStreamerVideoState()
                        == Tecate.StreamMetadata.StreamerVideoState.PLAYING;
            }
        });

        // Each click on this button switches between playing and paused.
        player.findViewById(R.id.playOrPauseImage).performClick();
        Screens.await("paused for the others", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return bob.metadata(stream).getStreamerVideoState()
                        == Tecate.StreamMetadata.StreamerVideoState.PAUSED;
            }
        });
        SeekBar seek = player.findViewById(R.id.seekBar);
        seek.setProgress(60);
        // setProgress alone is not a user drag, so the listener's onStopTrackingTouch is called by
        // hand through the Robolectric shadow.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Screens.await("the others at 1:00", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The seek bar value 60 must arrive as a playhead of 60, which the label reads as
                // 1:00.
                return bob.metadata(stream).getStreamerVideoPlayhead() == 60;
            }
        });
        // The second click on the same button resumes play.
        player.findViewById(R.id.playOrPauseImage).performClick();
        Screens.await("playing again for the others", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return bob.metadata(stream).getStreamerVideoState()
                        == Tecate.StreamMetadata.StreamerVideoState.PLAYING;
            }
        });
    }
}
