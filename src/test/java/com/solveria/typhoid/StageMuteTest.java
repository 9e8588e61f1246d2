/*
 * One Robolectric test with Ann in the app and Bob as a StagePeer. Ann turns her camera on, Bob
 * subscribes to her stream, and when she taps the volume indicator in her own tile, Bob's merged
 * metadata for that stream must report her audio as muted. Bob then goes live, and his frames are
 * sent until his tile on Ann's stage counts a received video frame. When Bob stops publishing, the
 * tile must leave the stage and its stream and live flag must be cleared.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solveria.typhoid.views.AvatarView;
import com.solveria.typhoid.views.SharedSpaceView;
import com.solveria.typhoid.views.VolumeIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * When I mute my audio, the others' stream metadata says so. Another member's stream plays in their
 * tile on my stage, and when that stream closes the tile leaves the stage.
 */
@RunWith(RobolectricTestRunner.class)
public class StageMuteTest {
    @Test
    public void myMuteReachesTheOthersAndAClosedStreamLeavesTheStage() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("muteann", "secret1", "Ann", "Lee", null);
        StubServers.pickleback.addUser("mutebob", "secret2", "Bob", "Ray", null);
        // installDevice gives the app a front camera and a microphone that reads a tone, and it
        // runs before the app opens so that Ann's camera switch has a device to publish.
        StagePeer.installDevice();
        StagePeer bob = StagePeer.logIn("mutebob", "secret2");
        String room = bob.createRoomWith(ann);
        MainActivity main = StagePeer.openRoom("muteann", "secret1", room);
        SharedSpaceView stage = main.findViewById(R.id.sharedSpace);

        // The tap is a down and an up on the switch's track, followed by 200 ms of idling on the
        // main looper.
        StagePeer.tapCameraSwitch(main);
        Screens.await("my tile on my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stage.getTileWithPublisherId(ann) != null;
            }
        });
        // subscribe keeps listing the room's streams until one of Ann's appears, then subscribes
        // on channels 0 and 1.
        int mine = bob.subscribe(room, ann);
        // Index 0 is taken as my tile, because it is the only tile at this point.
        AvatarView me = (AvatarView) stage.getTileAt(0);
        StagePeer.find(me.getStageView(), VolumeIndicatorView.class).performClick();
        Screens.await("my mute in the others' metadata", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // metadata merges every metadata chunk received for the stream, so a field set by
                // a later chunk wins.
                return bob.metadata(mine).getAudioMuted();
            }
        });

        int bobs = bob.goLiveOnStage(room);
        Screens.await("Bob's tile on my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stage.getTileWithPublisherId(bob.userId) != null;
            }
        });
        // Bob's tile is expected at index 1, after mine.
        AvatarView bobsTile = (AvatarView) stage.getTileAt(1);
        Screens.await("Bob's video in his tile", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // A 64-byte frame on channel 1 goes out on every poll, so the wait does not depend
                // on when any single frame arrives.
                bob.sendFrame(bobs, 1, new byte[64]);
                return bobsTile.getIncomingStream() != null && bobsTile.getIncomingStream().getStreamInfo().vFrameReceived > 0;
            }
        });
        assertTrue(((AvatarView) bobsTile.getStageView()).getIsLive());

        // rpc blocks until the stub replies to this stop request.
        bob.rpc(Tecate.RPCMessage.newBuilder().setStopPublishingRequest(Tecate.StopPublishingRequest.newBuilder().setStreamId(bobs)));
        Screens.await("Bob's tile off my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stage.getTileWithPublisherId(bob.userId) == null;
            }
        });
        // The same tile object, kept from before, must have lost its incoming stream and live flag
        // once it left the stage.
        assertNull(bobsTile.getIncomingStream());
        assertFalse(bobsTile.getIsLive());
    }
}
