/*
 * Builds a starting state for stage tests. withPhoto starts the stubs and adds two users named
 * from a prefix. Bob makes a room with Ann, a photo message is posted as Ann through her own web
 * session, and the room is opened in the app. Bob then adds a photo-stack tile holding that photo,
 * and withPhoto returns once Ann's stage has one tile. bobChanges sends any shared-space update as
 * Bob through the controller; it opens the stage stream to get the stream id and marks Bob as the
 * executor.
 */
package com.solveria.typhoid;

import com.solveria.typhoid.views.SharedSpaceView;

import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubs.StubServers;

/**
 * Ann (the app) and Bob in a room of their own: Ann's photo is in the history, and Bob has put it
 * on the stage.
 */
final class StageRoom {
    StagePeer bob;
    MainActivity main;
    SharedSpaceView stage;
    String room;

    /**
     * name prefixes both logins and the upload path, so each test that uses this gets its own
     * users and file.
     */
    static StageRoom withPhoto(String name) throws Exception {
        final StageRoom r = new StageRoom();
        StubServers.start();
        String ann = StubServers.pickleback.addUser(name + "ann", "secret1", "Ann", "Lee", null);
        StubServers.pickleback.addUser(name + "bob", "secret2", "Bob", "Ray", null);
        r.bob = StagePeer.logIn(name + "bob", "secret2");
        r.room = r.bob.createRoomWith(ann);
        // The upload is empty, and only the URL it returns is used.
        String photo = StubServers.uploads.put("bubonic", "image/" + name + ".png", "image/png", new byte[0]);
        // The message is posted with a separate session logged in as Ann, apart from the app.
        StagePeer.logIn(name + "ann", "secret1").call("/room/" + r.room + "/messages",
                new JSONObject().put("type", 2).put("imageUrl", photo));
        r.main = StagePeer.openRoom(name + "ann", "secret1", r.room);
        r.stage = r.main.findViewById(R.id.sharedSpace);
        r.bobChanges(Tecate.SharedSpaceUpdate.newBuilder().setType(Tecate.SharedSpaceUpdate.Type.ADD)
                .addTiles(Tecate.MediaTile.newBuilder().setId(7).setType(Tecate.MediaTile.Type.PHOTO_STACK)
                        .addPhotoStackImageUrls(photo).setFeaturerId(r.bob.userId)));
        Screens.await("the photo on my stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return r.stage.getTileCount() == 1;
            }
        });
        return r;
    }

    /** Bob changes the stage through the controller. */
    void bobChanges(Tecate.SharedSpaceUpdate.Builder update) throws Exception {
        // openStage is called on each change, and the update carries the stream id it returns.
        Tecate.UpdateSharedSpaceRequest u = Tecate.UpdateSharedSpaceRequest.newBuilder().setStreamId(bob.openStage(room))
                .setUpdate(update.setExecutorId(bob.userId)).build();
        bob.call("/room/" + room + "/sharedSpace", new JSONObject().put("update", Base64.getMimeEncoder().encodeToString(u.toByteArray())));
    }
}
