/*
 * Two Robolectric tests run the app as Ann against the stub servers, with other members played by
 * StagePeer connections. The first has Bob go live on the stage of his room with Ann and send
 * stream metadata that names a mask, then waits until Ann's stage shows that mask's image in Bob's
 * tile. It then opens the tune-in list and clicks its first entry twice, checking both Ann's stage
 * and the control chunks on Cy's own connection after each click. The second makes a mask from a
 * 4-by-4 bitmap, adds a second mask, enters another room and reads the width of the picture shown.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.solveria.typhoid.fragment.TuneInFragment;
import com.solveria.typhoid.views.SharedSpaceView;
import com.solveria.typhoid.views.SuperAvatarView;
import com.solveria.typhoid.views.TileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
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
        // The stubs must be running before users, a friendship and a mask are added to them.
        StubServers.start();
        String ann = StubServers.pickleback.addUser("maskann", "secret1", "Ann", "Lee", null);
        StubServers.pickleback.addUser("maskbob", "secret2", "Bob", "Ray", null);
        // cy is read inside the anonymous classes below, so it must not be reassigned.
        final String cy = StubServers.pickleback.addUser("tunecy", "secret3", "Cy", "Day", null);
        // Ann and Cy become friends here, and the later wait for Cy among Ann's contacts depends
        // on that.
        StubServers.pickleback.befriend(ann, cy);
        // Registers the mask "fox" on the API stub, with one image given as base64 bytes.
        StubServers.pickleback.addSuperAvatar("fox", List.of(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")));
        final StagePeer bob = StagePeer.logIn("maskbob", "secret2");
        String room = bob.createRoomWith(ann);
        int stream = bob.goLiveOnStage(room);
        // A stream message on Bob's own stream marks his video muted and names "fox", which is
        // what Ann's stage should show as his mask.
        bob.send(Tecate.Chunk.newBuilder().setStreamMessage(Tecate.StreamMessage.newBuilder().setStreamId(stream)
                .setMetadata(Tecate.StreamMetadata.newBuilder().setVideoMuted(true).setSuperAvatarId("fox"))).build());
        final StagePeer cyLive = StagePeer.logIn("tunecy", "secret3");
        // Cy goes live in a room of his own, separate from Bob's room with Ann, so Ann's stage can
        // only get his broadcast by tuning in.
        cyLive.goLiveOnStage(StubServers.pickleback.addRoom(cy, "Cy live", null, true));

        final MainActivity main = StagePeer.openRoom("maskann", "secret1", room);
        final SharedSpaceView stage = main.findViewById(R.id.sharedSpace);
        Screens.await("Bob's mask on my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // A tile counts only if Bob published it, it holds a SuperAvatarView, and that
                // view's first child already shows a drawable, so the image has loaded and not
                // just the view.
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
                // Waits until the app knows Cy as a contact before the tune-in list is opened.
                return AppState.INSTANCE.getContact(cy) != null;
            }
        });
        shadowOf(main).clickMenuItem(R.id.tuneIn);
        Screens.await("the tune-in list", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Both checks are needed: the fragment must be on top and must have created its
                // view, because its list is looked up next.
                return RoomTests.top(main) instanceof TuneInFragment && RoomTests.top(main).getView() != null;
            }
        });
        final ListView list = RoomTests.top(main).getView().findViewById(R.id.celebrityListView);
        // Position 0 is clicked both times, and the checks after each click expect it to be Cy's
        // broadcast.
        shadowOf(list).performItemClick(0);
        Screens.await("Cy's broadcast on my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Tuning in needs two signs: a tile published by Cy on Ann's stage, and a stream
                // control chunk with a subscriber update received on Cy's connection.
                return stage.getTileWithPublisherId(cy) != null && cyLive.find(new Predicate<Tecate.Chunk>() {
                    @Override
                    public boolean test(Tecate.Chunk c) {
                        return c.getStreamControlMessage().hasSubscriberUpdate();
                    }
                }) != null;
            }
        });
        // Clicking the same entry again should tune out.
        shadowOf(list).performItemClick(0);
        Screens.await("Cy's broadcast off my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // find returns the last chunk that matches, but this predicate ignores the earlier
                // subscriber update and accepts only a chunk that removes a subscriber.
                return stage.getTileWithPublisherId(cy) == null && cyLive.find(new Predicate<Tecate.Chunk>() {
                    @Override
                    public boolean test(Tecate.Chunk c) {
                        return c.getStreamControlMessage().getSubscriberRemovedCount() > 0;
                    }
                }) != null;
            }
        });
    }

    /**
     * When the server's masks change, opening a room loads them again, and a mask kept on disk comes
     * back at the size it was kept (half the 4-pixel picture).
     */
    @Test
    public void aMaskKeptOnDiskComesBackAtItsKeptSize() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("owlann", "secret1", "Ann", "Lee", null);
        StubServers.pickleback.addUser("owlbob", "secret2", "Bob", "Ray", null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The mask picture is a 4-pixel-wide bitmap made in the test and compressed to PNG bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        StubServers.pickleback.addSuperAvatar("owl", List.of(png.toByteArray()));
        StagePeer bob = StagePeer.logIn("owlbob", "secret2");
        MainActivity main = StagePeer.openRoom("owlann", "secret1", bob.createRoomWith(ann));
        // This SuperAvatarView belongs to no layout, and the waits below only call useSuperAvatar
        // on it.
        final SuperAvatarView owl = new SuperAvatarView(main);
        Screens.await("the masks", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return owl.useSuperAvatar("owl");
            }
        });

        // Adding "cat" changes the server's masks after the app has already loaded them.
        StubServers.pickleback.addSuperAvatar("cat", List.of(png.toByteArray()));
        // createRoomWith makes another room with Ann, and the app enters that one.
        main.enterRoom(AppState.INSTANCE.getOrInsertRoom(bob.createRoomWith(ann)), 0);
        Screens.await("the changed masks", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Both masks must be usable: "cat" comes from the new load, while "owl" must still
                // be there.
                return owl.useSuperAvatar("cat") && owl.useSuperAvatar("owl");
            }
        });
        owl.showVolume(0);
        // The Bitmap width inside the BitmapDrawable should be 2 for the 4-wide bitmap added
        // above, and the cast fails if the view shows a drawable of any other type.
        assertEquals(2, ((BitmapDrawable) ((ImageView) owl.getChildAt(0)).getDrawable()).getBitmap().getWidth());
    }
}
