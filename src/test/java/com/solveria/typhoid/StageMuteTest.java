package com.solveria.typhoid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.protobuf.ByteString;
import com.solveria.typhoid.views.AvatarView;
import com.solveria.typhoid.views.SharedSpaceView;
import com.solveria.typhoid.views.VolumeIndicatorView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        StagePeer.installDevice();
        StagePeer bob = StagePeer.logIn("mutebob", "secret2");
        String room = bob.call("/room", new JSONObject().put("title", "Mute").put("userIds", new JSONArray().put(ann))).getString("roomId");
        MainActivity main = StagePeer.openRoom("muteann", "secret1", room);
        SharedSpaceView stage = main.findViewById(R.id.sharedSpace);

        StagePeer.tapCameraSwitch(main);
        Screens.await("my tile on my stage", () -> stage.getTileWithPublisherId(ann) != null);
        int mine = bob.subscribe(room, ann);
        AvatarView me = (AvatarView) stage.getTileAt(0);
        StagePeer.find(me.getStageView(), VolumeIndicatorView.class, v -> true).performClick();
        Screens.await("my mute in the others' metadata", () -> bob.metadata(mine).getAudioMuted());

        // Bob goes live and puts his tile on the stage
        int bobs = bob.rpc(Tecate.RPCMessage.newBuilder().setPublishRequest(Tecate.PublishRequest.newBuilder()
                .setName(room + bob.userId + "1").setPublisherId(bob.userId).setPublisherDebug("Bob Ray").addTags(room)
                .setMetadata(Tecate.StreamMetadata.newBuilder().setRate(15).setWidth(80).setHeight(60))))
                .getPublishResponse().getStreamId();
        Tecate.UpdateSharedSpaceRequest add = Tecate.UpdateSharedSpaceRequest.newBuilder().setStreamId(bob.openStage(room))
                .setUpdate(Tecate.SharedSpaceUpdate.newBuilder().setType(Tecate.SharedSpaceUpdate.Type.ADD).setExecutorId(bob.userId)
                        .addTiles(Tecate.MediaTile.newBuilder().setId(7).setType(Tecate.MediaTile.Type.STREAM)
                                .setPublisherId(bob.userId).setFeaturerId(bob.userId))).build();
        bob.call("/room/" + room + "/sharedSpace", new JSONObject().put("update", Base64.encodeToString(add.toByteArray(), Base64.DEFAULT)));
        Screens.await("Bob's tile on my stage", () -> stage.getTileWithPublisherId(bob.userId) != null);
        AvatarView bobsTile = (AvatarView) stage.getTileAt(1);
        Screens.await("Bob's video in his tile", () -> {
            try {
                bob.send(Tecate.Chunk.newBuilder().setStreamMessage(Tecate.StreamMessage.newBuilder().setStreamId(bobs).setChannel(1)
                        .setFrame(Tecate.StreamFrame.newBuilder().setData(ByteString.copyFrom(new byte[64])).setIsKeyframe(true))).build());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return bobsTile.getIncomingStream() != null && bobsTile.getIncomingStream().getStreamInfo().vFrameReceived > 0;
        });
        assertTrue(((AvatarView) bobsTile.getStageView()).getIsLive());

        bob.rpc(Tecate.RPCMessage.newBuilder().setStopPublishingRequest(Tecate.StopPublishingRequest.newBuilder().setStreamId(bobs)));
        Screens.await("Bob's tile off my stage", () -> stage.getTileWithPublisherId(bob.userId) == null);
        assertNull(bobsTile.getIncomingStream());
        assertFalse(bobsTile.getIsLive());
    }
}
