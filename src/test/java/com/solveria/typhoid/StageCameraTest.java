/*
 * Runs a two-member room in which Ann's app is driven under Robolectric and Bob is a StagePeer.
 * Ann's camera switch is tapped and her tile is awaited on her stage. Bob then subscribes to her
 * stream, and the test keeps filming until Bob holds a non-empty frame on both channel 1 and
 * channel 0 of that stream. It then checks Ann's tile and the stream metadata Bob received, and a
 * second tap must take her tile off the stage.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solveria.typhoid.views.AvatarView;
import com.solveria.typhoid.views.SharedSpaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.StubServers;

/**
 * Turning my camera on in a room puts my live tile on my stage, and another member who subscribes
 * receives my stream's metadata (with the picture's size) and its video and audio frames; a second
 * tap on the switch turns my camera off.
 */
@RunWith(RobolectricTestRunner.class)
public class StageCameraTest {
    @Test
    public void myCameraIsOnMyStageAndReachesAnotherMember() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("camann", "secret1", "Ann", "Lee", null);
        StubServers.pickleback.addUser("cambob", "secret2", "Bob", "Ray", null);
        StagePeer.installDevice();
        StagePeer bob = StagePeer.logIn("cambob", "secret2");
        // Bob creates the room with Ann in it, and Ann then opens it by its id.
        String room = bob.createRoomWith(ann);
        MainActivity main = StagePeer.openRoom("camann", "secret1", room);

        StagePeer.tapCameraSwitch(main);
        // The stage view is read once and polled by the waits below.
        SharedSpaceView stage = main.findViewById(R.id.sharedSpace);
        Screens.await("my tile on my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stage.getTileWithPublisherId(ann) != null;
            }
        });
        // The stream id returned by subscribe filters Bob's chunks, so frames of any other stream
        // don't count.
        int stream = bob.subscribe(room, ann);
        // The condition is tested while frames are being produced. Each channel needs a chunk
        // whose frame data is non-empty.
        StagePeer.filmUntil(main, "my video and audio at the other member", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return bob.find(new Predicate<Tecate.Chunk>() {
                    @Override
                    public boolean test(Tecate.Chunk c) {
                        return c.getStreamMessage().getStreamId() == stream && c.getStreamMessage().getChannel() == 1
                                && c.getStreamMessage().getFrame().getData().size() > 0;
                    }
                }) != null
                        && bob.find(new Predicate<Tecate.Chunk>() {
                    @Override
                    public boolean test(Tecate.Chunk c) {
                        return c.getStreamMessage().getStreamId() == stream && c.getStreamMessage().getChannel() == 0
                                && c.getStreamMessage().getFrame().getData().size() > 0;
                    }
                }) != null;
            }
        });

        // Ann's tile is expected at index 0 of her stage.
        AvatarView mine = (AvatarView) stage.getTileAt(0);
        assertTrue(mine.isMe());
        assertTrue(((AvatarView) mine.getStageView()).getIsLive());
        // Bob's metadata for the stream must carry a rate of 15, an audio codec and a positive
        // picture size.
        assertEquals(15, bob.metadata(stream).getRate());
        assertTrue(bob.metadata(stream).hasAudioCodec());
        assertTrue(bob.metadata(stream).getWidth() > 0 && bob.metadata(stream).getHeight() > 0);

        // A second tap on the same switch must remove Ann's tile, which is awaited.
        StagePeer.tapCameraSwitch(main);
        Screens.await("my tile off my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stage.getTileWithPublisherId(ann) == null;
            }
        });
    }
}
