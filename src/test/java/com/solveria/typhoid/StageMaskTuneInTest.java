package com.solveria.typhoid;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import com.solveria.typhoid.fragment.TuneInFragment;
import com.solveria.typhoid.views.SharedSpaceView;
import com.solveria.typhoid.views.SuperAvatarView;
import com.solveria.typhoid.views.TileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.StubServers;

/**
 * Another member who wears a mask shows it on my stage; tuning the room in to a friend who
 * broadcasts in his public room puts his broadcast on my stage, and tuning out takes it off.
 */
@RunWith(RobolectricTestRunner.class)
public class StageMaskTuneInTest {
    @Test
    public void aMaskAndATunedInBroadcastShowOnMyStage() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("maskann", "secret1", "Ann", "Lee", null);
        StubServers.pickleback.addUser("maskbob", "secret2", "Bob", "Ray", null);
        final String cy = StubServers.pickleback.addUser("tunecy", "secret3", "Cy", "Day", null);
        StubServers.pickleback.befriend(ann, cy);
        StubServers.pickleback.addSuperAvatar("fox", List.of(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")));
        final StagePeer bob = StagePeer.logIn("maskbob", "secret2");
        String room = bob.createRoomWith(ann);
        int stream = bob.goLiveOnStage(room);
        bob.send(Tecate.Chunk.newBuilder().setStreamMessage(Tecate.StreamMessage.newBuilder().setStreamId(stream)
                .setMetadata(Tecate.StreamMetadata.newBuilder().setVideoMuted(true).setSuperAvatarId("fox"))).build());
        final StagePeer cyLive = StagePeer.logIn("tunecy", "secret3");
        cyLive.goLiveOnStage(StubServers.pickleback.addRoom(cy, "Cy live", null, true));

        final MainActivity main = StagePeer.openRoom("maskann", "secret1", room);
        final SharedSpaceView stage = main.findViewById(R.id.sharedSpace);
        Screens.await("Bob's mask on my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (TileView tile : stage.getTiles()) {
                    SuperAvatarView mask = StagePeer.find(tile, SuperAvatarView.class);
                    if (tile.getTile().getMetadata().getPublisherId().equals(bob.userId) && mask != null
                            && ((ImageView) mask.getChildAt(0)).getDrawable() != null) {
                        return true;
                    }
                }
                return false;
            }
        });

        Screens.await("my friends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getContact(cy) != null;
            }
        });
        shadowOf(main).clickMenuItem(R.id.tuneIn);
        Screens.await("the tune-in list", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof TuneInFragment && RoomTests.top(main).getView() != null;
            }
        });
        final ListView list = RoomTests.top(main).getView().findViewById(R.id.celebrityListView);
        shadowOf(list).performItemClick(0);
        Screens.await("Cy's broadcast on my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stage.getTileWithPublisherId(cy) != null && cyLive.find(new Predicate<Tecate.Chunk>() {
                    @Override
                    public boolean test(Tecate.Chunk c) {
                        return c.getStreamControlMessage().hasSubscriberUpdate();
                    }
                }) != null;
            }
        });
        shadowOf(list).performItemClick(0);
        Screens.await("Cy's broadcast off my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stage.getTileWithPublisherId(cy) == null && cyLive.find(new Predicate<Tecate.Chunk>() {
                    @Override
                    public boolean test(Tecate.Chunk c) {
                        return c.getStreamControlMessage().getSubscriberRemovedCount() > 0;
                    }
                }) != null;
            }
        });
    }
}
