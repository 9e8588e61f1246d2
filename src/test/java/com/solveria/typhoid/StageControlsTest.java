/*
 * Five tests, each starting from StageRoom.withPhoto with a tag of its own. Each gets a room in
 * which my stage starts with one tile, as the counts in the first and third tests show, and Bob's
 * stage can be read. Views are driven directly: tiles and history items are tapped, dialogs are
 * found through ShadowDialog, and StagePeer.find locates a child view by class. Effects that
 * depend on the stub are polled with Screens.await, while dialogs opened by a click are checked
 * after one idle of the main looper.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.views.MessageImageView;
import com.solveria.typhoid.views.MessageVideoView;
import com.solveria.typhoid.views.RoomAvatarView;
import com.solveria.typhoid.views.StageIntroView;
import com.solveria.typhoid.views.StageSnapshotPreview;
import com.solveria.typhoid.views.TileControlsView;
import com.solveria.typhoid.views.TilePreviewDialog;
import com.solveria.typhoid.views.TileView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

/**
 * Around the stage, each in a room of its own (StageRoom): a tap on a tile raises its controls, whose
 * remove takes it off every stage; a photo tapped in the history shows in its preview (with no summon
 * button), a video plays in its preview, whose "Add to Stage" puts it on every stage; when the stage
 * changes the server asks me for its picture, which becomes the room's stage snapshot, for the other
 * members too and on the room list's rows, and the media chooser's snapshotter shows the stage; my
 * first visit to the stage page shows its introduction until its last page's Done.
 */
@RunWith(RobolectricTestRunner.class)
public class StageControlsTest {
    @Test
    public void aTapRaisesATilesControlsWhoseRemoveTakesItOffEveryStage() throws Exception {
        final StageRoom r = StageRoom.withPhoto("ctl");
        final TileView tile = r.stage.getTileAt(0);
        // The click goes to the tile's stage view. The controls show asynchronously, so they are
        // awaited.
        tile.getStageView().performClick();
        Screens.await("the tile's controls", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return tile.isShowingControls();
            }
        });
        // The controls' first child is their header, and its last child is the button that asks to
        // remove the tile.
        ViewGroup header = (ViewGroup) StagePeer.find(tile.getStageView(), TileControlsView.class).getChildAt(0);
        header.getChildAt(header.getChildCount() - 1).performClick();
        // The removal is confirmed through the last dialog's positive button, which also idles the
        // looper.
        RoomTests.confirm();
        // Removal must empty my stage and Bob's, the second read from his peer.
        Screens.await("the tile off both stages", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return r.stage.getTileCount() == 0 && r.bob.stage().getTilesCount() == 0;
            }
        });
    }

    @Test
    public void aPhotoTappedInTheHistoryShowsItsPreview() throws Exception {
        final StageRoom r = StageRoom.withPhoto("pre");
        // A one-element array lets the wait's condition hand back the view it found.
        final MessageImageView[] photo = new MessageImageView[1];
        Screens.await("the photo in the history", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The search result is stored inside the condition, so the loop ends holding the
                // photo view.
                return (photo[0] = StagePeer.find(r.main.findViewById(R.id.history), MessageImageView.class)) != null;
            }
        });
        // Every child that has a click listener is clicked, without relying on which child it is.
        for (int i = 0; i < photo[0].getChildCount(); i++) {
            if (photo[0].getChildAt(i).hasOnClickListeners()) {
                photo[0].getChildAt(i).performClick();
            }
        }
        // One idle lets the click's dialog show before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TilePreviewDialog && ShadowDialog.getLatestDialog().isShowing());
        // The photo's preview hides the summon button.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.summonButton).getVisibility());
    }

    @Test
    public void aVideoTappedInTheHistoryPlaysInItsPreviewWhoseAddPutsItOnTheStage() throws Exception {
        final StageRoom r = StageRoom.withPhoto("vid");
        // The video is registered with the YouTube stub before Bob posts a message naming it.
        StubServers.youtube.register("vidcat1", "Cat plays", "Kitty TV", 60, 5, "mp4".getBytes(), null);
        r.bob.call("/room/" + r.room + "/messages", new JSONObject().put("type", 10).put("youtubeId", "vidcat1").put("title", "Cat plays"));
        final MessageVideoView[] video = new MessageVideoView[1];
        Screens.await("the video in the history", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return (video[0] = StagePeer.find(r.main.findViewById(R.id.history), MessageVideoView.class)) != null;
            }
        });
        // The first ImageView inside the video item is tapped to open its preview.
        StagePeer.find(video[0], ImageView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The player is searched for in the decor view of the dialog opened last.
        final VideoView player = StagePeer.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), VideoView.class);
        Screens.await("the video playing in its preview", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Playback counts as started once the player's path ends with the stub's media
                // file for this id.
                return shadowOf(player).getVideoPath() != null && shadowOf(player).getVideoPath().endsWith("/media/vidcat1.mp4");
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.stageButton).performClick();
        Screens.await("the video on Bob's stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Bob's stage goes from one tile to two, and the new tile at index 1 must be a
                // video.
                return r.bob.stage().getTilesCount() == 2 && r.bob.stage().getTiles(1).getType() == Tecate.MediaTile.Type.VIDEO;
            }
        });
    }

    @Test
    public void theStageIsSnapshotForTheRoomAndShownInTheSnapshotter() throws Exception {
        final StageRoom r = StageRoom.withPhoto("snap");
        Screens.await("the room's stage snapshot, Bob's too", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                String mine = AppState.INSTANCE.getRoom(r.room).getStageSnapshotUrl();
                // an UpdateRoom with nothing to change answers the room as Bob is served it
                try {
                    // Mine must be non-empty, so an absent URL on both sides, which optString
                    // reports as an empty string, does not pass.
                    return !mine.isEmpty() && mine.equals(r.bob.call("/room/" + r.room, new JSONObject()).getJSONObject("room").optString("stageSnapshotUrl"));
                } catch (Exception e) {
                    // Errors from Bob's call are rethrown as an AssertionError, which ends the
                    // wait with its cause.
                    throw new AssertionError(e);
                }
            }
        });
        ListView rooms = r.main.findViewById(R.id.list);
        // Row 0 is built straight from the room list's adapter.
        RoomAvatarView avatar = rooms.getAdapter().getView(0, null, rooms).findViewById(R.id.roomAvatarView);
        // Its avatar image is tagged with "stageSnapshot_" followed by the room's snapshot URL.
        assertEquals("stageSnapshot_" + AppState.INSTANCE.getRoom(r.room).getStageSnapshotUrl(), avatar.getImageView().getTag());
        // The media chooser's Snapshot item must open a StageSnapshotPreview dialog.
        RoomScreen.addMedia((RoomFragment) RoomTests.top(r.main), "Snapshot");
        assertTrue(ShadowDialog.getLatestDialog() instanceof StageSnapshotPreview && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void myFirstVisitToTheStageShowsItsIntroductionUntilDone() throws Exception {
        StageRoom r = StageRoom.withPhoto("intro");
        ((ViewPager) r.main.findViewById(R.id.sharedSpaceViewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        StageIntroView intro = StagePeer.find(r.stage, StageIntroView.class);
        // The intro jumps to index 3, the page the loop below expects to carry Done.
        intro.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Every child page is searched for a next button reading Done.
        for (int i = 0; i < intro.getChildCount(); i++) {
            Button next = intro.getChildAt(i).findViewById(R.id.stageNextButton);
            if (next.getText().toString().equals("Done")) {
                next.performClick();
            }
        }
        // After Done, the introduction view is no longer on the stage.
        assertNull(StagePeer.find(r.stage, StageIntroView.class));
    }
}
