package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.IncomingStream;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.Publisher;
import com.solveria.typhoid.RoomManager;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.S3Uploader;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.UploadHelper;
import com.solveria.typhoid.Util;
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
    static final String PREF_STAGE_INTRO_SEEN = "stageIntroSeen";
    private final Activity mActivity;
    private final Room mRoom;
    private final String mRoomId;
    private final SharedSpaceView mSharedSpace;
    private final Util.WakeLock mWakeLock;
    private final Map<String, AvatarView> mAvatars = new HashMap<String, AvatarView>();      // user id
    private final Map<String, VideoTileView> mVideos = new HashMap<String, VideoTileView>(); // streamer id
    private final Map<String, TecateStreamView> mPlaying = new HashMap<String, TecateStreamView>(); // stream name
    private Publisher mPublisher;
    private StageIntroView mIntro;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private boolean mEntered;

    RoomStage(Activity activity, Room room, SharedSpaceView sharedSpace) {
        mActivity = activity;
        mRoom = room;
        mRoomId = room.getId();
        mSharedSpace = sharedSpace;
        mWakeLock = new Util.WakeLock(activity, "RoomStage");
        SuperAvatarView.loadSuperAvatars();

        NotificationCenter.registerWithFilter(Constants.ACTION_STREAMS_RELOADED, mRoomId, this, (a1, a2) -> {
            if (((Status) a1).ok()) {
                playStreams();
            }
        });
        NotificationCenter.registerWithFilter(Constants.ACTION_NEW_STREAM, mRoomId, this,
                (s, a2) -> play((RoomManager.Stream) s));
        NotificationCenter.registerWithFilter(Constants.ACTION_END_STREAM, mRoomId, this,
                (s, a2) -> stop(((RoomManager.Stream) s).name));
        NotificationCenter.registerWithFilter(Constants.ACTION_SHARED_SPACE_UPDATED, mRoomId, this, (a1, a2) -> showTiles());
        NotificationCenter.registerWithFilter(Constants.ACTION_SHARED_SPACE_RELOADED, mRoomId, this, (a1, a2) -> showTiles());
        NotificationCenter.registerWithFilter(Constants.ACTION_SHARED_SPACE_TILE_UPDATE, mRoomId, this, (tile, type) -> {
            if (type != Tecate.SharedSpaceUpdate.Type.NONE) {
                RoomManager.INSTANCE.updateSharedSpaceTiles(
                        Collections.singletonList(((TileView) tile).getTile().getMetadata()),
                        (Tecate.SharedSpaceUpdate.Type) type, null);
            }
        });
        NotificationCenter.registerWithFilter(Constants.ACTION_SHARED_SPACE_RESIZE_TILE, mRoomId, this, (tile, resize) -> {
            int enlarged = resize == SharedSpaceView.ResizeType.ENLARGE ? ((TileView) tile).getTileId() : -1;
            RoomManager.INSTANCE.updateSharedSpaceTiles(new ArrayList<Tecate.MediaTile>(), Tecate.SharedSpaceUpdate.Type.UPDATE,
                    Tecate.SharedSpaceProps.newBuilder().setEnlargedTileId(enlarged).build());
        });
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_NEW_MESSAGE, mRoomId, this, (r, message) ->
                mSharedSpace.addTransientHistoryMessage((Room.Message) message,
                        Util.getScreenSize(mActivity).x - Util.getDp(mActivity, HistoryItemView.ITEM_GUTTER)));
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_SHARED_SPACE_ADD_MESSAGE, mRoomId, this, (message, a2) -> {
            Tile t = Tile.makeNewTileForMessage((Room.Message) message);
            if (t != null) {
                RoomManager.INSTANCE.updateSharedSpaceTiles(Collections.singletonList(t.getMetadata()),
                        Tecate.SharedSpaceUpdate.Type.ADD, null);
            }
        });
        NotificationCenter.registerWithFilter(Constants.ACTION_PUBLISHER_MUTE_UPDATED, mRoomId, this, (tile, muted) -> {
            AppState.INSTANCE.audioMuted = (Boolean) muted;
            myAvatar().setAudioMuted((Boolean) muted);
            if (mPublisher != null) {
                mPublisher.setAudioMute((Boolean) muted);
            }
        });
        NotificationCenter.registerWithFilter(Constants.ACTION_AVATAR_SILENCED_UPDATED, mRoomId, this, (tile, silenced) -> {
            TecateStreamView v = (TecateStreamView) tile;
            v.setAudioSilenced((Boolean) silenced);
            if (v.getIncomingStream() != null) {
                v.getIncomingStream().setIgnoreAudio((Boolean) silenced);
            }
        });
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_FLIP_CAMERA, mRoomId, this, (a1, a2) -> {
            if (mPublisher != null) {
                mFacing = mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                mPublisher.setCameraDirection(mFacing);
            }
        });
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_APPLY_MASK, mRoomId, this, (maskId, a2) -> {
            // a mask (super avatar) stands in for my video; no mask shows my camera again
            if (maskId != null) {
                SuperAvatarView.setPreferredSuperAvatarId((String) maskId);
            }
            AppState.INSTANCE.videoMuted = maskId != null;
            myAvatar().setSuperAvatarId((String) maskId);
            myAvatar().setVideoMuted(maskId != null);
            if (mPublisher != null) {
                mPublisher.setVideoMute(maskId != null);
            }
        });
        NotificationCenter.registerWithFilter(Constants.ACTION_PUBLISHER_UPDATE_PREVIEW, mRoomId, this, (show, a2) -> {
            if (mPublisher != null) {
                mPublisher.updateCameraPreview((Boolean) show, mFacing);
            }
        });
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_TURN_OFF_USER_CAMERA, mRoomId, this,
                (userId, stream) -> RoomManager.INSTANCE.requestTurnOffUserCamera(mRoom.getPublishKey(), (IncomingStream) stream));
        // The member holding a tile is highlighted in that tile's color until the tile lets go.
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_HIGHLIGHT_AVATAR, mRoomId, this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object userId, Object tile) {
                TileView tv = (TileView) tile;
                AvatarView av = mAvatars.get(userId);
                if (av != null && tv.isOnStage() && !tv.isHiddenInStage() && !tv.getTile().getManipulatorId().isEmpty()) {
                    av.setBorder(tv.getTile().getManipulatorColor(), tv.getTileId());
                } else if (av != null) {
                    av.hideBorder(tv.getTileId());
                }
            }
        });
        // The server asks for a picture of the stage: once the stage is laid out, it becomes the
        // room's stage snapshot.
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_SNAPSHOT_STAGE, mRoomId, this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object serverTimestamp, Object a2) {
                mSharedSpace.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bm = mSharedSpace.isSnapshotting() ? null : mSharedSpace.snapshot(mSharedSpace.getStageDim(), false);
                        if (bm != null) {
                            final S3Uploader.UploadResult res = new S3Uploader.UploadResult();
                            UploadHelper.uploadImage(RawImage.fromBitmap(bm), res, new Rpc.StatusCallback() {
                                @Override
                                public void done(Status status) {
                                    if (status.ok()) {
                                        mRoom.updateStageSnapshotUrl(res.url);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        NotificationCenter.register(Constants.ACTION_CINEMA_INTRO_COMPLETED, this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object a1, Object a2) {
                if (mIntro != null) {
                    mSharedSpace.removeView(mIntro);
                    mIntro = null;
                    AppState.INSTANCE.getPrefs().edit().putBoolean(PREF_STAGE_INTRO_SEEN, true).apply();
                }
            }
        });
    }

    /**
     * The stage's introduction covers the stage on my first visit to it.
     */
    void visited() {
        if (mIntro == null && !AppState.INSTANCE.getPrefs().getBoolean(PREF_STAGE_INTRO_SEEN, false)) {
            mIntro = new StageIntroView(mActivity);
            mSharedSpace.addView(mIntro, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Joins the room's streams and stage on its media server, once the room names one.
     */
    void enter() {
        if (!mEntered && !Util.isNullOrEmpty(mRoom.getTecate())) {
            mEntered = true;
            RoomManager.INSTANCE.listStreamsAndSubscribeToRoom(mRoomId, mRoom.getTecate());
        }
    }

    void leave() {
        mEntered = false;
        for (String name : new ArrayList<String>(mPlaying.keySet())) {
            stop(name);
        }
    }

    void destroy() {
        leave();
        NotificationCenter.unregister(this);
    }

    /**
     * My camera's preview goes into my avatar (null: the camera stopped).
     */
    void cameraPreviewLoaded(TextureView preview) {
        AvatarView me = myAvatar();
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
        if (!live) {
            mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        AvatarView me = myAvatar();
        me.setLive(live);
        if (live) {
            me.onConnected();
            if (mSharedSpace.getTileWithPublisherId(AppState.INSTANCE.getMyId()) == null) {
                RoomManager.INSTANCE.updateSharedSpaceTiles(
                        Collections.singletonList(Tile.makeStreamTile(AppState.INSTANCE.getMyId()).getMetadata()),
                        Tecate.SharedSpaceUpdate.Type.ADD, null);
            }
        }
    }

    // ---- streams ----

    private void playStreams() {
        List<String> names = new ArrayList<String>();
        for (RoomManager.Stream s : RoomManager.INSTANCE.getStreams()) {
            names.add(s.name);
            play(s);
        }
        for (String name : new ArrayList<String>(mPlaying.keySet())) {
            if (!names.contains(name)) {
                stop(name);
            }
        }
    }

    private void play(RoomManager.Stream s) {
        if (!mRoomId.equals(s.roomId) || mPlaying.containsKey(s.name)) {
            return;
        }
        TecateStreamView view = s.isSharedSpaceStream() ? video(s.publisherId) : avatar(s.publisherId, s.publisherName);
        IncomingStream is = new IncomingStream(mActivity, s, view, null, mWakeLock, Tecate.ChannelType.CHANNEL_AUDIO);
        view.setIncomingStream(is);
        mPlaying.put(s.name, view);
        is.subscribeToTecate();
        // A video tile plays only while it is on the stage (VideoTileView.setOnStage).
        if (!(view instanceof VideoTileView) || ((VideoTileView) view).isOnStage()) {
            is.start();
        }
    }

    private void stop(String name) {
        TecateStreamView view = mPlaying.remove(name);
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
     * A message of the history shown in its preview, as the tile it would make on the stage (not a
     * video: its tile view is the player of a stream the server starts once it is on the stage).
     */
    void preview(Room.Message message) {
        Tile t = Tile.makeNewTileForMessage(message);
        if (t != null && t.getType() != Tecate.MediaTile.Type.VIDEO) {
            TileView tv = tileView(t);
            tv.setTile(t);
            tv.setMessage(message);
            new TilePreviewDialog(mActivity, tv, mSharedSpace).show();
        }
    }

    /**
     * Puts the shared space's tiles on the stage in its order, and takes off the rest.
     */
    private void showTiles() {
        SharedSpace ss = RoomManager.INSTANCE.getSharedSpace();
        if (ss == null) {
            return;
        }
        for (TileView tv : new ArrayList<TileView>(mSharedSpace.getTiles())) {
            Tile t = ss.getTile(tv.getTileId());
            // a video tile gets its player (publisher) from the server after I add it
            if (t == null || t.getType() != tv.getTile().getType()
                    || !t.getMetadata().getPublisherId().equals(tv.getTile().getMetadata().getPublisherId())) {
                mSharedSpace.removeTileById(tv.getTileId());
                if (tv instanceof VideoTileView) {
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
            mSharedSpace.shiftAndUpdateTile(t, position++);
        }
        mSharedSpace.setEnlargedTile(ss.getEnlargedTileId());
    }

    private TileView tileView(Tile t) {
        switch (t.getType()) {
            case STREAM:
                return avatar(((Tile.StreamTile) t).getPublisherId(), null);
            case VIDEO:
                VideoTileView v = video(t.getMetadata().getPublisherId());
                // Whoever put the video on the stage starts it once its player is ready.
                if (AppState.INSTANCE.getMyId().equals(t.getMetadata().getFeaturerId())) {
                    v.setStartVideoOnTecateConnected();
                }
                return v;
            case PHOTO_STACK:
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
