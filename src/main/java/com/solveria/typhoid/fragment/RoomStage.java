/*
 * Keeps a room's stage in step with RoomManager's streams and shared space. NotificationCenter
 * callbacks, registered by room id in the constructor, turn stream and tile events into views.
 * Views are cached per member, per video streamer and per playing stream name, so showTiles and
 * play/stop reuse them. enter subscribes once the room names its media server, leave stops every
 * stream including the tuned broadcaster's, and tune runs a separate TecateClient for that
 * broadcaster. Tile changes made here go out through updateSharedSpaceTiles; showTiles redraws on
 * the shared space's update and reload events.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.IncomingStream;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.Publisher;
import com.solveria.typhoid.RoomManager;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.S3Uploader;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.TecateClient;
import com.solveria.typhoid.UploadHelper;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.RawImage;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.SharedSpace;
import com.solveria.typhoid.model.Tile;
import com.solveria.typhoid.views.AvatarView;
import com.solveria.typhoid.views.HistoryItemView;
import com.solveria.typhoid.views.MessageTileView;
import com.solveria.typhoid.views.PhotosTileView;
import com.solveria.typhoid.views.SharedSpaceView;
import com.solveria.typhoid.views.StageIntroView;
import com.solveria.typhoid.views.SuperAvatarView;
import com.solveria.typhoid.views.TecateStreamView;
import com.solveria.typhoid.views.TilePreviewDialog;
import com.solveria.typhoid.views.TileView;
import com.solveria.typhoid.views.UnknownTileView;
import com.solveria.typhoid.views.VideoTileView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The room screen's live stage. The room's streams (RoomManager) play in the members' avatars, or in
 * video tiles for the server's "streamer_" videos; my camera (the fragment's Publisher) shows in my
 * avatar; the shared space's tiles are kept on the SharedSpaceView. What the tiles ask for (their
 * "a_..." events) goes to RoomManager, which sends it through the controller; every member's stage
 * then follows the room's shared-space stream.
 */
class RoomStage {
    /**
     * Set once the intro's completion event arrives; while it is false, visited adds the intro.
     */
    static final String PREF_STAGE_INTRO_SEEN = "stageIntroSeen";
    private final Activity mActivity;
    private final Room mRoom;
    private final String mRoomId;
    private final SharedSpaceView mSharedSpace;
    /**
     * Shared by every IncomingStream this stage creates.
     */
    private final Util.WakeLock mWakeLock;
    private final Map<String, AvatarView> mAvatars = new HashMap<String, AvatarView>();      // user id
    private final Map<String, VideoTileView> mVideos = new HashMap<String, VideoTileView>(); // streamer id
    /**
     * An entry here means the stream is playing: play skips names already present, and stop
     * removes them.
     */
    private final Map<String, TecateStreamView> mPlaying = new HashMap<String, TecateStreamView>(); // stream name
    private Publisher mPublisher;
    private StageIntroView mIntro;
    /**
     * Toggled by the flip event, passed on preview updates, and reset to front when publishing
     * stops.
     */
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Guards enter so that subscribing happens once, until leave clears it.
     */
    private boolean mEntered;
    private String mTunedId;                // the tuned-in broadcaster
    private TecateClient mTunedTecate;      // lists its streams on the room's tuned Tecate
    /**
     * The tuned broadcaster's streams, kept apart from mPlaying so tune can destroy them without
     * touching room streams.
     */
    private final List<IncomingStream> mTuned = new ArrayList<IncomingStream>();

    RoomStage(Activity activity, Room room, SharedSpaceView sharedSpace) {
        mActivity = activity;
        mRoom = room;
        mRoomId = room.getId();
        mSharedSpace = sharedSpace;
        mWakeLock = new Util.WakeLock(activity, "RoomStage");
        // The super avatars load here; SuperAvatarLoadedCallback reapplies masks whenever
        // SUPER_AVATAR_LOADED fires.
        SuperAvatarView.loadSuperAvatars();

        // Every registration uses this stage as owner, so destroy removes them all with one
        // unregister. All but SUPER_AVATAR_LOADED and ACTION_CINEMA_INTRO_COMPLETED are filtered
        // on the room id; those two are received for any room.
        NotificationCenter.registerWithFilter(Constants.ACTION_STREAMS_RELOADED, mRoomId, this, new StreamsReloadedCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_NEW_STREAM, mRoomId, this,
                new NewStreamCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_END_STREAM, mRoomId, this,
                new EndStreamCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_SHARED_SPACE_UPDATED, mRoomId, this, new SharedSpaceChangedCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_SHARED_SPACE_RELOADED, mRoomId, this, new SharedSpaceChangedCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_SHARED_SPACE_TILE_UPDATE, mRoomId, this, new TileUpdateCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_SHARED_SPACE_RESIZE_TILE, mRoomId, this, new ResizeTileCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_NEW_MESSAGE, mRoomId, this, new NewMessageCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_SHARED_SPACE_ADD_MESSAGE, mRoomId, this, new AddMessageCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_PUBLISHER_MUTE_UPDATED, mRoomId, this, new MuteUpdatedCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_AVATAR_SILENCED_UPDATED, mRoomId, this, new SilencedUpdatedCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_FLIP_CAMERA, mRoomId, this, new FlipCameraCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_APPLY_MASK, mRoomId, this, new ApplyMaskCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_PUBLISHER_UPDATE_PREVIEW, mRoomId, this, new UpdatePreviewCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_TURN_OFF_USER_CAMERA, mRoomId, this,
                new TurnOffUserCameraCallback());
        NotificationCenter.register(Constants.SUPER_AVATAR_LOADED, this, new SuperAvatarLoadedCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_TUNED_IN_STATE_UPDATED, mRoomId, this, new TunedInCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_HIGHLIGHT_AVATAR, mRoomId, this, new HighlightAvatarCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_SNAPSHOT_STAGE, mRoomId, this, new SnapshotStageCallback());
        NotificationCenter.register(Constants.ACTION_CINEMA_INTRO_COMPLETED, this, new IntroCompletedCallback());
    }

    class StreamsReloadedCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object a1, Object a2) {
            // A failed reload changes nothing. On success, playStreams starts new streams and
            // stops any that are no longer listed.
            if (((Status) a1).ok()) {
                playStreams();
            }
        }
    }

    class NewStreamCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object s, Object a2) {
            // play skips streams of other rooms and names that are already playing, so a repeated
            // event does no harm.
            play((RoomManager.Stream) s);
        }
    }

    class EndStreamCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object s, Object a2) {
            stop(((RoomManager.Stream) s).name);
        }
    }

    class SharedSpaceChangedCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object a1, Object a2) {
            showTiles();
        }
    }

    static class TileUpdateCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object tile, Object type) {
            // Updates of type NONE are dropped; any other type sends the tile's metadata as a
            // one-item list.
            if (type != Tecate.SharedSpaceUpdate.Type.NONE) {
                RoomManager.INSTANCE.updateSharedSpaceTiles(
                        Collections.singletonList(((TileView) tile).getTile().getMetadata()),
                        (Tecate.SharedSpaceUpdate.Type) type, null);
            }
        }
    }

    static class ResizeTileCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object tile, Object resize) {
            // ENLARGE sends this tile's id as the enlarged tile, and any other resize sends -1.
            // The tile list is empty, so only the props change.
            int enlarged = resize == SharedSpaceView.ResizeType.ENLARGE ? ((TileView) tile).getTileId() : -1;
            RoomManager.INSTANCE.updateSharedSpaceTiles(new ArrayList<Tecate.MediaTile>(), Tecate.SharedSpaceUpdate.Type.UPDATE,
                    Tecate.SharedSpaceProps.newBuilder().setEnlargedTileId(enlarged).build());
        }
    }

    class NewMessageCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object r, Object message) {
            // The width is the screen width minus the history gutter in pixels; for example, a
            // 1080 px screen and a 48 px gutter give 1032.
            mSharedSpace.addTransientHistoryMessage((Room.Message) message,
                    Util.getScreenSize(mActivity).x - Util.getDp(mActivity, HistoryItemView.ITEM_GUTTER));
        }
    }

    static class AddMessageCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object message, Object a2) {
            // A message that makes no tile (null) adds nothing.
            Tile t = Tile.makeNewTileForMessage((Room.Message) message);
            if (t != null) {
                RoomManager.INSTANCE.updateSharedSpaceTiles(Collections.singletonList(t.getMetadata()),
                        Tecate.SharedSpaceUpdate.Type.ADD, null);
            }
        }
    }

    class MuteUpdatedCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object tile, Object muted) {
            // Kept in AppState and shown on my avatar even while no Publisher exists; the
            // publisher is muted only if there is one.
            AppState.INSTANCE.audioMuted = (Boolean) muted;
            myAvatar().setAudioMuted((Boolean) muted);
            if (mPublisher != null) {
                mPublisher.setAudioMute((Boolean) muted);
            }
        }
    }

    static class SilencedUpdatedCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object tile, Object silenced) {
            // Silencing is local only: the view shows it, and its incoming stream ignores audio,
            // if it has one.
            TecateStreamView v = (TecateStreamView) tile;
            v.setAudioSilenced((Boolean) silenced);
            if (v.getIncomingStream() != null) {
                v.getIncomingStream().setIgnoreAudio((Boolean) silenced);
            }
        }
    }

    class FlipCameraCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object a1, Object a2) {
            if (mPublisher != null) {
                // Toggled only while publishing, so the facing stays front while no camera runs.
                mFacing = mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                mPublisher.setCameraDirection(mFacing);
            }
        }
    }

    class ApplyMaskCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object maskId, Object a2) {
            // a mask (super avatar) stands in for my video; no mask shows my camera again
            if (maskId != null) {
                // The chosen mask becomes the preferred one; clearing the mask (null) leaves the
                // preference as it was.
                SuperAvatarView.setPreferredSuperAvatarId((String) maskId);
            }
            AppState.INSTANCE.videoMuted = maskId != null;
            myAvatar().setSuperAvatarId((String) maskId);
            myAvatar().setVideoMuted(maskId != null);
            if (mPublisher != null) {
                mPublisher.setVideoMute(maskId != null);
            }
        }
    }

    class UpdatePreviewCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object show, Object a2) {
            if (mPublisher != null) {
                // Passes the current facing, so the preview opens the camera that was last chosen.
                mPublisher.updateCameraPreview((Boolean) show, mFacing);
            }
        }
    }

    class TurnOffUserCameraCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object userId, Object stream) {
            // The request goes out under the room's publish key.
            RoomManager.INSTANCE.requestTurnOffUserCamera(mRoom.getPublishKey(), (IncomingStream) stream);
        }
    }

    class SuperAvatarLoadedCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object a1, Object a2) {
            // a mask's images came after its wearer's metadata: the tile shows it now
            for (AvatarView av : mAvatars.values()) {
                // Only avatars that already wear a mask are set again.
                if (av.getSuperAvatarId() != null) {
                    av.setSuperAvatarId(av.getSuperAvatarId());
                }
            }
        }
    }

    class TunedInCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object celebId, Object a2) {
            // the broadcaster's tile goes on the stage while tuned in
            Tecate.MediaTile old = mTunedId == null ? null : mSharedSpace.getTileWithPublisherId(mTunedId);
            if (old != null) {
                RoomManager.INSTANCE.updateSharedSpaceTiles(Collections.singletonList(old), Tecate.SharedSpaceUpdate.Type.REMOVE, null);
            }
            tune((String) celebId);
            // A stream tile is added only when none exists for the new broadcaster, so a repeated
            // event doesn't duplicate it. A null id only removes the old tile.
            if (celebId != null && mSharedSpace.getTileWithPublisherId((String) celebId) == null) {
                RoomManager.INSTANCE.updateSharedSpaceTiles(Collections.singletonList(Tile.makeStreamTile((String) celebId).getMetadata()),
                        Tecate.SharedSpaceUpdate.Type.ADD, null);
            }
        }
    }

    /** The member holding a tile is highlighted in that tile's color until the tile lets go. */
    class HighlightAvatarCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object userId, Object tile) {
            TileView tv = (TileView) tile;
            AvatarView av = mAvatars.get(userId);
            // The border shows only while the tile is on stage, not hidden, and held by someone.
            // Otherwise that tile's border is removed; the tile id is passed along with it, so
            // borders for other tiles can stay.
            if (av != null && tv.isOnStage() && !tv.isHiddenInStage() && !tv.getTile().getManipulatorId().isEmpty()) {
                av.setBorder(tv.getTile().getManipulatorColor(), tv.getTileId());
            } else if (av != null) {
                av.hideBorder(tv.getTileId());
            }
        }
    }

    /**
     * The server asks for a picture of the stage: once the stage is laid out, it becomes the room's
     * stage snapshot, on the server too for the other members.
     */
    class SnapshotStageCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object serverTimestamp, Object a2) {
            mSharedSpace.post(new Runnable() {
                @Override
                public void run() {
                    // Posting defers the snapshot until pending layout has run. No picture is
                    // taken while a snapshot is already in progress.
                    Bitmap bm = mSharedSpace.isSnapshotting() ? null : mSharedSpace.snapshot(mSharedSpace.getStageDim(), false);
                    if (bm != null) {
                        final S3Uploader.UploadResult res = new S3Uploader.UploadResult();
                        UploadHelper.uploadImage(RawImage.fromBitmap(bm), res, new Rpc.StatusCallback() {
                            @Override
                            public void done(Status status) {
                                if (status.ok()) {
                                    // Runs only after the upload succeeds: the local room gets the
                                    // URL first, then the server is told, with no callback, so a
                                    // failed update goes unreported.
                                    mRoom.updateStageSnapshotUrl(res.url);
                                    PicklebackClient.INSTANCE.UpdateRoom(mRoomId,
                                            Pickleback.UpdateRoomRequest.newBuilder().setStageSnapshotUrl(res.url).build(), null);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    class IntroCompletedCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object a1, Object a2) {
            if (mIntro != null) {
                // The intro is removed and remembered as seen only if this stage was showing it.
                mSharedSpace.removeView(mIntro);
                mIntro = null;
                AppState.INSTANCE.getPrefs().edit().putBoolean(PREF_STAGE_INTRO_SEEN, true).apply();
            }
        }
    }

    /**
     * The stage's introduction covers the stage on my first visit to it.
     */
    void visited() {
        // The mIntro check keeps repeated visits from stacking intro views.
        if (mIntro == null && !AppState.INSTANCE.getPrefs().getBoolean(PREF_STAGE_INTRO_SEEN, false)) {
            mIntro = new StageIntroView(mActivity);
            mSharedSpace.addView(mIntro, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Joins the room's streams and stage on its media server, once the room names one.
     */
    void enter() {
        // With no media server named, nothing happens and mEntered stays false, so a later call
        // can still enter.
        if (!mEntered && !Util.isNullOrEmpty(mRoom.getTecate())) {
            mEntered = true;
            RoomManager.INSTANCE.listStreamsAndSubscribeToRoom(mRoomId, mRoom.getTecate());
            // The first tuned id, if there is one, is tuned right away.
            tune(mRoom.getTunedIds().isEmpty() ? null : mRoom.getTunedIds().get(0));
        }
    }

    void leave() {
        // Cleared first, so enter can run again later.
        mEntered = false;
        tune(null);
        // Iterates over a copy, because stop removes entries from mPlaying.
        for (String name : new ArrayList<String>(mPlaying.keySet())) {
            stop(name);
        }
    }

    void destroy() {
        // Stops all streams first, then drops every registration owned by this stage.
        leave();
        NotificationCenter.unregister(this);
    }

    /**
     * My camera's preview goes into my avatar (null: the camera stopped).
     */
    void cameraPreviewLoaded(TextureView preview) {
        AvatarView me = myAvatar();
        // The old stream is always detached, so a null preview leaves my avatar without video.
        me.detachStream();
        if (preview != null) {
            me.attachStream(preview);
        }
    }

    /**
     * While I publish, my avatar is live and my tile is on the stage; the server takes the tile off
     * when my stream ends. The camera starts facing front (RoomFragment.setCameraOn).
     */
    void publishing(Publisher publisher, boolean live) {
        mPublisher = publisher;
        // Facing resets only when publishing stops, so flips made during a session last until it
        // ends.
        if (!live) {
            mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        AvatarView me = myAvatar();
        me.setLive(live);
        if (live) {
            me.onConnected();
            // My stream tile is added only when none with my id exists, which avoids duplicates if
            // live publishing is reported more than once.
            if (mSharedSpace.getTileWithPublisherId(AppState.INSTANCE.getMyId()) == null) {
                RoomManager.INSTANCE.updateSharedSpaceTiles(
                        Collections.singletonList(Tile.makeStreamTile(AppState.INSTANCE.getMyId()).getMetadata()),
                        Tecate.SharedSpaceUpdate.Type.ADD, null);
            }
        }
    }

    // ---- streams ----

    private void playStreams() {
        // Names in this listing are collected so that views whose streams are gone can be stopped
        // below.
        List<String> names = new ArrayList<String>();
        for (RoomManager.Stream s : RoomManager.INSTANCE.getStreams()) {
            names.add(s.name);
            play(s);
        }
        // Iterates over a copy, because stop removes entries from mPlaying.
        for (String name : new ArrayList<String>(mPlaying.keySet())) {
            if (!names.contains(name)) {
                stop(name);
            }
        }
    }

    private void play(RoomManager.Stream s) {
        // Streams of other rooms, and names already playing, are skipped.
        if (!mRoomId.equals(s.roomId) || mPlaying.containsKey(s.name)) {
            return;
        }
        // Shared-space streams play in the streamer's video tile and all others in the publisher's
        // avatar; both views come from the caches.
        TecateStreamView view = s.isSharedSpaceStream() ? video(s.publisherId) : avatar(s.publisherId, s.publisherName);
        IncomingStream is = new IncomingStream(mActivity, s, view, null, mWakeLock, Tecate.ChannelType.CHANNEL_AUDIO);
        view.setIncomingStream(is);
        mPlaying.put(s.name, view);
        // An off-stage video tile still subscribes; only start waits until it is on stage.
        is.subscribeToTecate();
        // A video tile plays only while it is on the stage (VideoTileView.setOnStage).
        if (!(view instanceof VideoTileView) || ((VideoTileView) view).isOnStage()) {
            // Starts at once for avatars and for video tiles already on stage.
            is.start();
        }
    }

    /**
     * Plays the broadcaster's streams (those it publishes in its broadcast room, as the room's tuned
     * Tecate lists them) in its avatar; null, or another broadcaster, stops the ones playing.
     */
    private void tune(final String celebId) {
        // Each old tuned stream is destroyed and the previous broadcaster's avatar is cleared;
        // mTunedId still holds the previous id at this point.
        for (IncomingStream is : mTuned) {
            is.destroy();
            avatar(mTunedId, null).setIncomingStream(null);
        }
        mTuned.clear();
        // Set before any connect, so list answers that arrive late can tell they are stale.
        mTunedId = celebId;
        if (mTunedTecate != null) {
            mTunedTecate.disconnect(true);
            mTunedTecate = null;
        }
        Contact c = celebId == null ? null : AppState.INSTANCE.getContact(celebId);
        final String tecate = mRoom.getTunedTecate();
        // Tuning stops here if there is no contact, the contact has no broadcast room, or the room
        // has no tuned server. The old streams are already gone by then.
        if (c == null || Util.isNullOrEmpty(c.getBroadcastRoomId()) || Util.isNullOrEmpty(tecate)) {
            return;
        }
        // Streams are listed using the broadcaster's broadcast room id as the tag.
        final Tecate.ListStreamsRequest req = Tecate.ListStreamsRequest.newBuilder().addTags(c.getBroadcastRoomId()).build();
        mTunedTecate = new TecateClient(new Handler(), tecate, new TecateClient.Delegate() {
            @Override
            public void tecateDidConnect() {
                // A later tune may have cleared or replaced the client before this connect
                // finished.
                if (mTunedTecate != null) {
                    mTunedTecate.listStreams(req, new Rpc.Callback<Tecate.ListStreamsResponse>() {
                        @Override
                        public void done(Status status, Tecate.ListStreamsResponse response) {
                            // Drops the answer on error, if another broadcaster (or none) has been
                            // tuned since, or if streams were already added, so a second listing
                            // can't double them.
                            if (!status.ok() || !celebId.equals(mTunedId) || !mTuned.isEmpty()) {
                                return;
                            }
                            for (Tecate.AStream as : response.getActiveStreamsList()) {
                                // Only streams the broadcaster publishes itself play, in its
                                // avatar.
                                if (as.getPublisherId().equals(celebId)) {
                                    AvatarView view = avatar(celebId, null);
                                    IncomingStream is = new IncomingStream(mActivity, new RoomManager.Stream(as, tecate), view,
                                            null, mWakeLock, Tecate.ChannelType.CHANNEL_AUDIO);
                                    view.setIncomingStream(is);
                                    mTuned.add(is);
                                    is.subscribeToTecate();
                                    is.start();
                                }
                            }
                        }
                    });
                }
            }

            // The remaining delegate methods do nothing; this client only lists streams.
            @Override
            public void tecateReconnecting() {
            }

            @Override
            public void tecateDidDisconnect() {
            }

            @Override
            public void handleTecateStreamMessageOnNetworkThread(Tecate.StreamMessage msg, byte[] rawUDP) {
            }

            @Override
            public void handleTecateChannelMessage(Tecate.ChannelMessage msg) {
            }

            @Override
            public void handleTecateStreamControlMessage(Tecate.StreamControlMessage msg) {
            }

            @Override
            public Tecate.FEC.Type getFecTypeForAudio() {
                return Tecate.FEC.Type.OKH_REPETITION;
            }
        }, "tunedIn");
        mTunedTecate.connect();
    }

    private void stop(String name) {
        TecateStreamView view = mPlaying.remove(name);
        // Unknown names are ignored, and so are views that have no stream.
        if (view != null && view.getIncomingStream() != null) {
            view.getIncomingStream().destroy();
            view.setIncomingStream(null);
        }
    }

    private AvatarView myAvatar() {
        return avatar(AppState.INSTANCE.getMyId(), AppState.INSTANCE.getActiveUser().getDisplayName());
    }

    private AvatarView avatar(String userId, String name) {
        AvatarView av = mAvatars.get(userId);
        if (av == null) {
            // A missing name falls back to the room's display name for that user. The name is used
            // only when the avatar is first created; names passed later are ignored.
            av = new AvatarView(mActivity, userId, Util.isNullOrEmpty(name) ? mRoom.getDisplayName(userId) : name,
                    Util.getDp(mActivity, 40), mRoomId, mSharedSpace);
            av.ensureViews();
            mAvatars.put(userId, av);
        }
        return av;
    }

    private VideoTileView video(String streamerId) {
        VideoTileView v = mVideos.get(streamerId);
        if (v == null) {
            v = new VideoTileView(mActivity, mRoomId, streamerId, mSharedSpace);
            mVideos.put(streamerId, v);
        }
        return v;
    }

    // ---- tiles ----

    /**
     * A message of the history shown in its preview, as the tile it would make on the stage.
     */
    void preview(Room.Message message) {
        Tile t = Tile.makeNewTileForMessage(message);
        if (t != null) {
            // Videos get a standalone player. Other types use the stage's view factory, so a
            // stream tile's preview uses that member's cached avatar.
            TileView tv = t.getType() == Tecate.MediaTile.Type.VIDEO ? videoPreview((Tile.VideoTile) t, message) : tileView(t);
            tv.setTile(t);
            tv.setMessage(message);
            new TilePreviewDialog(mActivity, tv, mSharedSpace).show();
        }
    }

    /**
     * A video's preview plays it by itself from its url or YouTube id: no player stream, which the
     * server starts only once the video is on the stage.
     */
    private VideoTileView videoPreview(Tile.VideoTile t, Room.Message message) {
        t.videoUrl = message.getVideoUrl();
        t.isYouTube = message.getType() == 10;
        t.youTubeId = message.getYoutubeId();
        // Duration times 1000; for example, 95 becomes 95000 ms.
        t.durationMs = message.getDuration() * 1000;
        // The null streamer id keeps this view out of mVideos.
        return new VideoTileView(mActivity, mRoomId, null, mSharedSpace);
    }

    /**
     * Puts the shared space's tiles on the stage in its order, and takes off the rest.
     */
    private void showTiles() {
        SharedSpace ss = RoomManager.INSTANCE.getSharedSpace();
        if (ss == null) {
            return;
        }
        // Iterates over a copy, because tiles are removed inside the loop.
        for (TileView tv : new ArrayList<TileView>(mSharedSpace.getTiles())) {
            Tile t = ss.getTile(tv.getTileId());
            // a video tile gets its player (publisher) from the server after I add it
            if (t == null || t.getType() != tv.getTile().getType()
                    || !t.getMetadata().getPublisherId().equals(tv.getTile().getMetadata().getPublisherId())) {
                // A view is taken off when the space no longer has its id, or when its type or
                // publisher changed; for example, a video view is rebuilt once its player id
                // arrives.
                mSharedSpace.removeTileById(tv.getTileId());
                if (tv instanceof VideoTileView) {
                    // Video views leave the cache, so the next pass creates a fresh one. Avatars
                    // stay cached for reuse, and every other view is cleaned up.
                    mVideos.values().remove(tv);
                } else if (!(tv instanceof AvatarView)) {
                    tv.cleanup();
                }
            }
        }
        int position = 0;
        for (Tile t : ss.getTiles()) {
            if (!mSharedSpace.containsTile(t.getId())) {
                TileView tv = tileView(t);
                if (tv.isOnStage()) {
                    continue;   // one view shows one tile (a second tile of the same member's camera)
                }
                tv.setTile(t);
                mSharedSpace.addTileView(tv);
                tv.getStageView().setOnClickListener(new TileClick(tv));
            }
            // position advances only for tiles that are kept; for example, tiles A, a skipped
            // second camera tile, then C get positions 0 and 1.
            mSharedSpace.shiftAndUpdateTile(t, position++);
        }
        // Applied after placement, so the enlarged id refers to tiles now on the stage.
        mSharedSpace.setEnlargedTile(ss.getEnlargedTileId());
    }

    private TileView tileView(Tile t) {
        switch (t.getType()) {
            case STREAM:
                // Stream tiles use the member's cached avatar, which is why the on-stage check
                // above skips a second tile for the same camera.
                return avatar(((Tile.StreamTile) t).getPublisherId(), null);
            case VIDEO:
                VideoTileView v = video(t.getMetadata().getPublisherId());
                // Whoever put the video on the stage starts it once its player is ready.
                if (AppState.INSTANCE.getMyId().equals(t.getMetadata().getFeaturerId())) {
                    // Only the featurer's own device starts the video.
                    v.setStartVideoOnTecateConnected();
                }
                return v;
            case PHOTO_STACK:
                // Photo and message tiles get a new view each time, unlike streams and videos.
                return new PhotosTileView(mActivity, mRoomId, mSharedSpace);
            case TEXT:
            case STICKER:
                return new MessageTileView(mActivity, mRoomId, mSharedSpace);
            default:
                return new UnknownTileView(mActivity, mRoomId, mSharedSpace);
        }
    }

    /**
     * A tap on a stage tile raises its controls.
     */
    private class TileClick implements View.OnClickListener {
        private final TileView mTile;

        TileClick(TileView tile) {
            mTile = tile;
        }

        @Override
        public void onClick(View v) {
            mSharedSpace.onTileClicked(mTile);
        }
    }
}
