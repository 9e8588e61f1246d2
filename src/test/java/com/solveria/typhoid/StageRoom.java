package com.solveria.typhoid;

import com.solveria.typhoid.views.SharedSpaceView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubs.StubServers;

/** Ann (the app) and Bob in a room of their own, with a photo of Ann's on the stage. */
final class StageRoom {
    StagePeer bob;
    MainActivity main;
    SharedSpaceView stage;
    String room;

    static StageRoom withPhoto(String name) throws Exception {
        final StageRoom r = new StageRoom();
        StubServers.start();
        String ann = StubServers.pickleback.addUser(name + "ann", "secret1", "Ann", "Lee", null);
        StubServers.pickleback.addUser(name + "bob", "secret2", "Bob", "Ray", null);
        r.bob = StagePeer.logIn(name + "bob", "secret2");
        r.room = r.bob.createRoomWith(ann);
        r.main = StagePeer.openRoom(name + "ann", "secret1", r.room);
        r.stage = r.main.findViewById(R.id.sharedSpace);
        r.bob.openStage(r.room);
        String photo = StubServers.uploads.put("bubonic", "image/" + name + ".png", "image/png", new byte[0]);
        StagePeer.logIn(name + "ann", "secret1").call("/room/" + r.room + "/messages",
                new JSONObject().put("type", 2).put("imageUrl", photo));
        Screens.await("the photo on both stages", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.stage.getTileCount() == 1 && r.bob.stage().getTilesCount() == 1;
            }
        });
        return r;
    }
}
