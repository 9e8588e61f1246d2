/*
 * Keeps the app's single room session: the room the user is in, other users' streams tagged with
 * that room on a Tecate server, and the room's persistent shared-space stream.
 * listStreamsAndSubscribeToRoom connects a TecateClient, or reuses one on the same host:port, and
 * then lists, subscribes to and opens the shared stream; channel messages afterwards keep mStreams
 * current and fire NotificationCenter events filtered by room id. setPresence drives enterRoom and
 * exitRoom, which start and stop a fixed-rate presence ping through PicklebackClient. Shared-space
 * edits are applied locally first, sent Base64-wrapped to the controller, and undone if it rejects
 * them.
 */
package com.solveria.typhoid;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.SharedSpace;
import com.solveria.typhoid.model.Tile;
import com.solveria.typhoid.views.AvatarView;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Tracks the current room and its streams, manages the room's shared space
// stream, and sends user presence updates to the controller.
public enum RoomManager {
	/**
	 * Sole instance; initWithApplicationContext must run before enterRoom, which schedules on
	 * mExecutor, and before any delegate callback that toasts with mContext.
	 */
	INSTANCE;
	
	/**
	 * Snapshot of a Tecate AStream plus the host:port of the server it came from. Ordering, and
	 * therefore add/remove matching in a TreeSet, uses only the name, so two streams with the same
	 * name count as one.
	 */
	public static class Stream implements Comparable<Stream> {
		public int id;
		public String name;
		public String publisherId;
		public String publisherName;
		public List<String> tags;
		public String tecate;
        public String roomId;
        public String url;
		
		public Stream(Tecate.AStream s, String tecate) {
			this.id = s.getStreamId();
			this.name = s.getName();
			this.publisherId = s.getPublisherId();
			this.publisherName = s.getPublisherName();
			this.tags = s.getTagsList();
			this.tecate = tecate;
            // Default kept when no tag qualifies, e.g. tags ["tuned"] or an empty list.
            this.roomId = "<unknown>";

            this.url = s.getStreamUrl();

            // Room id comes from the first tag that is either "waiting_"-prefixed (prefix
            // stripped) or not "tuned"-prefixed; tags ["tuned_x", "waiting_abc", "r9"] give "abc",
            // while ["tuned_x", "r9"] give "r9".
            for (String tag : tags) {
                if (tag.startsWith("waiting_")) {
                    this.roomId = tag.substring("waiting_".length());
                    break;
                }
                else if (!tag.startsWith("tuned")) {
                    this.roomId = tag;
                    break;
                }
            }
		}
		
		@Override
		public int compareTo(Stream that) {
			// Compares names only; a null name on either side throws NullPointerException.
			return this.name.compareTo(that.name);
		}
		
		/**
		 * Scans every tag, unlike the roomId loop, which stops at the first qualifying tag.
		 */
		public boolean isWaiting() {
			for (String s : tags) {
				if (s.startsWith("waiting_"))
					return true;
			}
			return false;
		}

        /**
         * Publisher ids carrying the "streamer_" prefix mark the room's shared-space stream rather
         * than a user's camera.
         */
        public boolean isSharedSpaceStream() {
            return this.publisherId.startsWith(SHARED_SPACE_STREAM_PREFIX);
        }
	}
	
	private static final String TAG = Util.getLogTag(RoomManager.class);
	
	private static final int PING_INTERVAL_DEFAULT = 10; // seconds
	/**
	 * How long the app must stay backgrounded before onBackground's delayed task leaves the room
	 * and drops the Tecate connection.
	 */
	private static final long STOP_TIMEOUT_MS = 10000; // 10 seconds to go away
	private static final String SHARED_SPACE_STREAM_PREFIX = "streamer_";
    /**
     * Delay in seconds before the first scheduled presence ping after entering a room.
     */
    private static final long ENTER_ROOM_DELAY = 1; // sec
    private static final String SHARED_SPACE_NAME_PREFIX = "sharedspace_";
	
	/**
	 * Created without a Looper argument, so it binds to the thread that first initializes the
	 * enum, which must have a Looper; timer and stream-message work is posted here.
	 */
	private final android.os.Handler mHandler = new android.os.Handler();
	/**
	 * Reused presence builder: setPresence clears and refills it, and the periodic ping resends
	 * whatever it holds at that moment.
	 */
	private final Pickleback.UserPresence.Builder mPresence = Pickleback.UserPresence.newBuilder();
	
	private Context mContext;
	private TecateClient mTecateClient;
	private ScheduledFuture<?> mTimerHandle;
	private ScheduledExecutorService mExecutor;
	private boolean mInRoom;
	private String mRoomId;
	/**
	 * Generation counter; a pending background stop only acts if no foreground event has bumped it
	 * since.
	 */
	private int mStartId; // Used to disconnect Tecate client after the app
						  // is backgrounded for a while
	private Set<Stream> mStreams = new TreeSet<Stream>();
	
	private TecateClient.Delegate mTecateDelegate = new TecateClient.Delegate() {
		@Override
		public void tecateDidConnect() {
			OKLog.i(RoomManager.TAG, "Tecate connected");
			// Each connect, including after a reconnect, re-lists, re-subscribes and reopens the
			// shared stream for mRoomId.
			listStreams();
		}
		
		@Override
		public void tecateReconnecting() {
			OKLog.i(RoomManager.TAG, "Tecate reconnecting");
            // Cleared so the openSharedStream that follows reconnect opens a fresh stream instead
            // of logging that one is already open.
            mSharedStream = null;  // invalid. will rejoin after reconnect.
		}
		
		@Override
		public void tecateDidDisconnect() {
			OKLog.i(RoomManager.TAG, "Tecate disconnected");
            Toast.makeText(mContext, "Could not connect to video server", Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void handleTecateChannelMessage(Tecate.ChannelMessage msg) {
			String myId = AppState.INSTANCE.getMyId();
			// The user's own streams are ignored in all three stream cases.
			if (msg.hasNewStream() && !msg.getNewStream().getPublisherId().equals(myId)) {
				OKLog.i(RoomManager.TAG, "new stream " + msg.getNewStream().getPublisherId() + ", room " + mRoomId);

                Stream s = new Stream(msg.getNewStream(), mTecateClient.hostport());
				// TreeSet.add keeps an existing element with the same name, so its fields are not
				// refreshed.
				mStreams.add(s);

                Room.addGlobalUserName(s.publisherId, s.publisherName);

                NotificationCenter.fireWithFilter("a_newstream", s.roomId, s);
			}
			else if (msg.hasEndStream() && !msg.getEndStream().getPublisherId().equals(myId)) {
				OKLog.i(RoomManager.TAG, "end stream " + msg.getEndStream().getPublisherId() + ", room " + mRoomId);

                Stream s = new Stream(msg.getEndStream(), mTecateClient.hostport());
				// Removal matches by name, since Stream orders only by name.
				mStreams.remove(s);

                if (mSharedStream != null &&
                    s.id == mSharedStream.id) {
                    mSharedStream = null;
                }                

				NotificationCenter.fireWithFilter("a_endstream", s.roomId, s);
			}
            else if (msg.hasStreamUpdate() && !msg.getStreamUpdate().getStream().getPublisherId().equals(myId)) {
				Stream s = new Stream(msg.getStreamUpdate().getStream(), mTecateClient.hostport());
				OKLog.i(RoomManager.TAG, "stream update " + s.publisherId + ", tags " + s.roomId + ", waiting=" + s.isWaiting());

                // A stream that gains a "waiting_" tag is treated as ended; any other update is
                // treated as a new stream.
                if (s.isWaiting()) {
    				mStreams.remove(s);
	    			NotificationCenter.fireWithFilter("a_endstream", s.roomId, s);
                }
				else {
                    mStreams.add(s);
                    Room.addGlobalUserName(s.publisherId, s.publisherName);
    				NotificationCenter.fireWithFilter("a_newstream", s.roomId, s);
				}
			}
            else if (msg.hasSnapshotStage() && !Util.isNullOrEmpty(mRoomId)) {
                // Only forwarded while a room id is set.
                NotificationCenter.fireWithFilter("a_roomSnapshotStage", mRoomId, msg.getServerTimestamp(), null);
            }
		}

        @Override
		public void handleTecateStreamControlMessage(Tecate.StreamControlMessage msg) {
		}

        @Override
		public void handleTecateStreamMessageOnNetworkThread(final Tecate.StreamMessage msg, final byte[] rawBytes) {
			// Arrives on the network thread; posting keeps mSharedStream and mSharedSpace access
			// on the Handler's thread.
			mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleStreamMessage(msg);
                    }
                });
		}

        private void handleStreamMessage(Tecate.StreamMessage msg) {
            // With no shared stream the id is -1, so every message that carries a stream id is
            // dropped; messages without one still pass.
            int currentStreamId = mSharedStream == null ? -1 : mSharedStream.id;

            if (msg.hasStreamId() && msg.getStreamId() != currentStreamId) {
                return;
            }

            // Full metadata replaces the shared space and fires a reload, while the later branch
            // applies shared-space metadata as an incremental update with its last-update value.
            if (msg.hasMetadata()) {
                Tecate.StreamMetadata sm = msg.getMetadata();
                if (mSharedSpace != null) {
                    mSharedSpace.setMetadata(sm.getSharedSpace());
                    NotificationCenter.fireWithFilter("a_sharedspace_reloaded",
                                                      mRoomId,
                                                      mSharedSpace);
                }
            }
            if (msg.hasSharedSpaceMetadata() && mSharedSpace != null) {
                mSharedSpace.setMetadata(msg.getSharedSpaceMetadata());
                NotificationCenter.fireWithFilter("a_sharedspace_updated",
                                                  mRoomId,
                                                  mSharedSpace,
                                                  msg.getSharedSpaceLastUpdate());
            }
        }

        @Override
        public Tecate.FEC.Type getFecTypeForAudio() { return Tecate.FEC.Type.OKH_REPETITION; }
	};

    public void initWithApplicationContext(Context context) {
		OKLog.i(TAG, "RoomManager init");

        mContext = context;
        mStartId = 0;
        mInRoom = false;
        mRoomId = "";
        // Single thread only drives the presence timer; its task posts back to mHandler.
        mExecutor = Executors.newScheduledThreadPool(1, new Util.NamedThreadFactory("RoomManager.mExecutor"));

        // Foreground and background events feed the mStartId generation scheme used to disconnect
        // after STOP_TIMEOUT_MS.
        NotificationCenter.register("appForeground", this, new NotificationCenter.Callback() {
			@Override
			public void receive(Object arg1, Object arg2) {
				onForeground();
			}
		});
		NotificationCenter.register("appBackground", this, new NotificationCenter.Callback() {
			@Override
			public void receive(Object arg1, Object arg2) {
				onBackground();
			}
		});
	}

    public String getCurrentRoomId() {
        // Empty whenever not in a room, even if mRoomId still holds a value.
        return mInRoom ? mRoomId : "";
    }

	public void listStreamsAndSubscribeToRoom(String roomId, String tecate) {
		OKLog.i(TAG, "listStreams " + roomId + " on tecate " + tecate);
		// Refuses only when already in a different room; the roomId argument is checked here but
		// listStreams tags its request with mRoomId.
		if (mInRoom && !roomId.equals(mRoomId)) {
			OKLog.i(TAG, "trying to list streams in wrong room!");
		} else {
            // A different server means the old client is disconnected and replaced; a new client
            // lists streams from tecateDidConnect, an existing one lists immediately.
            if (mTecateClient != null && !mTecateClient.hostport().equals(tecate)) {
				mTecateClient.disconnect(true);
				mTecateClient = null;
			}
			if (mTecateClient == null) {
				mTecateClient = new TecateClient(mHandler, tecate, mTecateDelegate, "mgr");
				mTecateClient.connect();
			} else {
				listStreams();
			}
		}
	}

    /**
     * Joins or creates the persistent stream named "sharedspace_" plus the room id, e.g. room "r1"
     * gives "sharedspace_r1", tagged with the room; requires mTecateClient to be set, as it is
     * when called from listStreams.
     */
    private void openSharedStream() {
        if (mSharedStream != null) {
            OKLog.i(TAG, "Stream already opened with id: " + mSharedStream.id);
        } else {
            Tecate.SubscriberInfo si = Tecate.SubscriberInfo.newBuilder()
                .setUserId(AppState.INSTANCE.getMyId())
                .setCapabilities(Tecate.Capabilities.newBuilder().setStageSnapshot(true).build())
                .build();
            Tecate.OpenStreamRequest req = Tecate.OpenStreamRequest.newBuilder()
                .setName(SHARED_SPACE_NAME_PREFIX + mRoomId)
                .setCreate(true)
                .setPersistent(true)
                .addTags(mRoomId)
                .setInfo(si)
                .build();
            final RoomManager manager = this;
            mTecateClient.openStream(req, new Rpc.Callback<Tecate.OpenStreamResponse>() {
                @Override public void done(Status status, Tecate.OpenStreamResponse response) {
                    // On failure mSharedStream stays null, so requestSharedSpaceUpdate refuses
                    // updates until a later listStreams reopens it.
                    if (!status.ok()) {
                        OKLog.w(TAG, "openStream failed: " + status);
                        return;
                    }
                    if (response != null) {
                        manager.mSharedStream = new Stream(response.getStream(), mTecateClient.hostport());
                    }
                }
            });
        }
    }

    private void closeSharedStream() {
        if (mSharedStream == null || mTecateClient == null) {
            return;
        }
        Tecate.CloseStreamRequest req = Tecate.CloseStreamRequest.newBuilder()
            .setStreamId(mSharedStream.id)
            .build();
        // Cleared before the RPC so stream messages for the old id are dropped at once, whatever
        // the close result.
        mSharedStream = null;
        mTecateClient.closeStream(req, new Rpc.Callback<Tecate.CloseStreamResponse>() {
            @Override public void done(Status status, Tecate.CloseStreamResponse response) {
                if (status.ok()) {
                    mSharedStream = null;
                }
            }
        });
    }

	private void listStreams() {
		Tecate.ListStreamsRequest req = Tecate.ListStreamsRequest.newBuilder()
			.setSubscribe(true)
			.addTags(mRoomId)
			.build();
		// Captured so listStreamsDone can tell if mRoomId changed while the RPC was in flight.
		final String roomId = mRoomId;
		mTecateClient.listStreams(req, new Rpc.Callback<Tecate.ListStreamsResponse>() {
			@Override
			public void done(Status status, Tecate.ListStreamsResponse response) {
				listStreamsDone(status, response, roomId);
			}
		});

        // Also join or create the room's shared space stream
        openSharedStream();
	}
	
	// Handle completion of listing streams to a room. The roomId is passed to
	// avoid getting confused when we move between rooms.
	private void listStreamsDone(Status status, Tecate.ListStreamsResponse response, String roomId) {
		// A response for a room that is no longer current becomes an error, so mStreams is not
		// overwritten with another room's streams.
		if (!roomId.equals(mRoomId)) {
			status = new Status(PBError.ErrorCode.INTERNAL_ERROR, "changed rooms mid-rpc");
		}
		if (!status.ok()) {
			OKLog.i(TAG, "listStreams failed: " + status);
			NotificationCenter.fireWithFilter("a_streamsReloaded", mRoomId, status);
		} else {
			// Builds a fresh set excluding the user's own streams and registers each publisher's
			// name globally.
			Set<Stream> newStreams = new TreeSet<Stream>();
			for (Tecate.AStream as : response.getActiveStreamsList()) {
                if (as.getPublisherId().equals(AppState.INSTANCE.getMyId())) {
                    continue;
                }
                Stream s = new Stream(as, mTecateClient.hostport());
				Room.addGlobalUserName(as.getPublisherId(), as.getPublisherName());
				newStreams.add(s);
			}
			mStreams = newStreams;
			NotificationCenter.fireWithFilter("a_streamsReloaded", mRoomId, status);
		}
	}

	public Set<Stream> getStreams() {
		return mStreams;
	}

    public void setPresence(String roomId, boolean inRoom, int presenceType, AvatarView myAvatar) {
        if (!inRoom) {
            // Leaving forces an empty room id. Example: in room "A", setPresence("B", true, …)
            // gives exit then enter; setPresence("A", true, …) gives update only; setPresence(any,
            // false, …) gives exit only if previously in a room.
            roomId = "";
        }
        boolean sendExit = (mInRoom && (!inRoom || !mRoomId.equals(roomId)));
        boolean sendEnter = (inRoom && (!mInRoom || !mRoomId.equals(roomId)));
        boolean sendUpdate = (mInRoom && inRoom && mRoomId.equals(roomId));
        if (sendExit) {
            exitRoom();
        }

        // Cleared first, so any field not set below reverts to its default in the next ping.
        mPresence.clear();
        mPresence.setRoomId(roomId);
        if (inRoom) {
            mPresence.setInRoom(true);
        }
        // presenceType is a bit mask of the user's current activities
        mPresence.setIsRecordingVideo((presenceType & 1) != 0);
        mPresence.setIsTakingPhoto((presenceType & 2) != 0);
        mPresence.setIsViewingMap((presenceType & 4) != 0);
        mPresence.setIsViewingPhoto((presenceType & 8) != 0);
        mPresence.setIsWatchingVideo((presenceType & 0x10) != 0);
        
        // Entering sends nothing immediately; the first ping goes out ENTER_ROOM_DELAY seconds
        // later from the timer, and myAvatar is updated only on the update path.
        if (sendEnter) {
            enterRoom(roomId);
        }
        else if (sendUpdate) {
			sendPresence(mPresence);
            if (myAvatar != null) myAvatar.setPresence(mPresence.build());
		}
    }
	
	private void enterRoom(String roomId) {
		OKLog.i(TAG, "enter room " + roomId);
		// Cancels any previous timer so at most one ping schedule runs.
		if (mTimerHandle != null) {
			mTimerHandle.cancel(false);
			mTimerHandle = null;
		}
		Pickleback.Config config = AppState.INSTANCE.getConfig();
		int pingInterval = PING_INTERVAL_DEFAULT;
		if (config.hasRoomPresenceTimerInterval())
			pingInterval = config.getRoomPresenceTimerInterval();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Executor thread posts to mHandler so mPresence is read on the same thread that
				// setPresence writes it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						sendPresence(mPresence);
					}
				});
			}
		};
		mTimerHandle = mExecutor.scheduleAtFixedRate(r, ENTER_ROOM_DELAY, pingInterval, TimeUnit.SECONDS);

        mSharedSpace = new SharedSpace(mRoomId);
		mRoomId = roomId;
		mInRoom = true;
    }
	
	private void exitRoom() {
		// Safe to call repeatedly; a second call only logs.
		if (!mInRoom) {
			OKLog.i(TAG, "already exited room " + mRoomId);
			return;
		}
		OKLog.i(TAG, "exit room " + mRoomId);
		if (mTimerHandle != null) {
			mTimerHandle.cancel(false);
			mTimerHandle = null;
		}
		// Explicit "not in room" presence with all activity flags off, built while mRoomId still
		// names the room being left.
		Pickleback.UserPresence.Builder b = Pickleback.UserPresence.newBuilder()
            .setRoomId(mRoomId)
            .setInRoom(false)
            .setIsRecordingVideo(false)
            .setIsTakingPhoto(false)
            .setIsViewingMap(false)
            .setIsViewingPhoto(false)
            .setIsWatchingVideo(false);
		sendPresence(b);

        // Unsubscribes from the room's stream tags; a failure is only logged and local state is
        // still reset.
        if (mTecateClient != null) {
            Tecate.ListStreamsRequest req = Tecate.ListStreamsRequest.newBuilder()
                .setUnsubscribe(true)
                .addTags(mRoomId)
                .build();
            mTecateClient.listStreams(req, new Rpc.Callback<Tecate.ListStreamsResponse>() {
                @Override
                public void done(Status status, Tecate.ListStreamsResponse response) {
                    if (!status.ok()) {
                        OKLog.i(TAG, "unsubscribe failed: " + status);
                    }
                }
            });
        }

		mInRoom = false;
		mRoomId = "";
        mSharedSpace = null;
        // mSharedSpace is dropped before closing, so later stream messages no longer update it.
        closeSharedStream();
	}
	
	private void sendPresence(Pickleback.UserPresence.Builder b) {
	    // Stamps user id and current time on the builder itself, so the reused mPresence carries
	    // them into later pings.
	    b.setUserId(AppState.INSTANCE.getMyId());
		b.setTimestamp(Util.now());
		final Pickleback.UserPresence req = b.build();
		final String roomId = b.getRoomId();
		PicklebackClient.INSTANCE.UpdateRoomPresence(
                roomId, req, new Rpc.Callback<Pickleback.EmptyResponse>() {
			@Override
			public void done(Status status, Pickleback.EmptyResponse response) {
				if (!status.ok()) {
					OKLog.w(RoomManager.TAG, "Presence update failed " + status);
				}
			}
		});
		// Records the same presence on the local Room for mRoomId; during exitRoom this still
		// names the room being left.
		if (!Util.isNullOrEmpty(mRoomId)) {
            Room r = AppState.INSTANCE.getRoom(mRoomId);
            if (r != null) {
                r.setUserPresence(AppState.INSTANCE.getMyId(), req);
            }
		}
	}
	
	private void onForeground() {
		// Invalidates any stop task queued by an earlier onBackground.
		++mStartId;
	}
	
	private void onBackground() {
		// Example: backgrounded with mStartId 3, foregrounded to 4 within 10 s; the stop task then
		// sees 3 != 4 and does nothing.
		final int id = mStartId;
		Runnable stop = new Runnable () {
			@Override
			public void run() {
				if (id == mStartId) {
					exitRoom();
                    if (mTecateClient != null) {
                        mTecateClient.disconnect(true);
                        mTecateClient = null;
                    }
				}
				
			}
		};
		mHandler.postDelayed(stop, STOP_TIMEOUT_MS);  
	}

    private Stream mSharedStream;
    private SharedSpace mSharedSpace;

    public Stream getSharedStream() {
        return mSharedStream;
    }

    public SharedSpace getSharedSpace() {
        return mSharedSpace;
    }

    /**
     * Null tiles are skipped and props are set only when given; the update is stamped with the
     * user's id as executor.
     */
    public void updateSharedSpaceTiles(List<Tecate.MediaTile> mediaTiles, Tecate.SharedSpaceUpdate.Type updateType, Tecate.SharedSpaceProps props) {
        Tecate.SharedSpaceUpdate.Builder ssu = Tecate.SharedSpaceUpdate.newBuilder()
                .setType(updateType)
                .setExecutorId(AppState.INSTANCE.getMyId());
        if (props != null) {
            ssu.setProps(props);
        }

        for (Tecate.MediaTile t : mediaTiles) {
           if (t != null) {
               ssu.addTiles(t);
           }
        }
        requestSharedSpaceUpdate(ssu.build());
    }

    /**
     * Puts the video tile at index 0 ahead of any other tiles, alongside the new props.
     */
    public void updateSharedSpaceProps(Tecate.SharedSpaceProps props, Tecate.MediaTile videoTile) {
        Tecate.SharedSpaceUpdate ssu = Tecate.SharedSpaceUpdate.newBuilder()
                .setProps(props)
                .addTiles(0, videoTile)
                .setExecutorId(AppState.INSTANCE.getMyId())
                .build();
        requestSharedSpaceUpdate(ssu);
    }
    
    private void requestSharedSpaceUpdate(Tecate.SharedSpaceUpdate ssu) {
        // No shared stream, e.g. after a reconnect or a failed open, means the update cannot be
        // addressed and is dropped with a toast.
        if (mSharedStream == null) {
            Util.shortToast("Cannot update Stage now. Please check your network connectivity.");
            return;
        }

        Tecate.UpdateSharedSpaceRequest ussReq = Tecate.UpdateSharedSpaceRequest.newBuilder()
                .setStreamId(mSharedStream.id)
                .setUpdate(ssu).build();

        // The serialized Tecate request is wrapped as a Base64 string field of the Pickleback
        // request.
        String encodedRequest = Base64.encodeToString(
                ussReq.toByteArray(), Base64.DEFAULT);

        // The controller receives the Tecate update request Base64-encoded
        final Pickleback.UpdateSharedSpaceRequest req =
                Pickleback.UpdateSharedSpaceRequest.newBuilder()
                        .setUpdate(encodedRequest)
                        .build();

        // Checked after the request is built; without a local shared space nothing is applied or
        // sent.
        if (mSharedSpace == null) {
            OKLog.w(TAG, "Cannot apply shared space update. In room?" + mInRoom + " room id "+mRoomId);
            return;
        }

        // Apply locally first; undone below if the controller rejects it
        mSharedSpace.applyLocalUpdate(ssu);
        NotificationCenter.fireWithFilter("a_sharedspace_updated",
                mRoomId, mSharedSpace, ssu);

        // Now send request to controller
        final SharedSpace space = mSharedSpace;
        PicklebackClient.INSTANCE.UpdateSharedSpace(mRoomId, req,
                new Rpc.Callback<Pickleback.EmptyResponse>() {

                    @Override
                    public void done(Status status, Pickleback.EmptyResponse response) {
                        if (!status.ok()) {
                            space.undoLocalUpdateIfValid();

                            // A null message, or one containing "as<", gets a generic toast; any
                            // other server message is shown as is.
                            if (status.message == null || status.message.indexOf("as<") != -1) {
                                Util.shortToast("There was an error updating the Stage.  Please try again later.");
                            } else {
                                Util.shortToast(status.message);
                            }

                            // Fire notification
                            NotificationCenter.fireWithFilter("a_sharedspace_updated",
                                    mRoomId, mSharedSpace, null);
                        }
                    }
                });

    }

    /**
     * Linear scan of the shared space's tiles; false when there is no shared space.
     */
    public boolean sharedSpaceContainsTileId(int id) {
        if (mSharedSpace != null) {
            for (Tile t : mSharedSpace.getTiles()) {
                if (t.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public void requestTurnOffUserCamera(String publishKey, IncomingStream is) {
        final Tecate.KillStreamRequest.Builder killStreamReq = Tecate.KillStreamRequest.newBuilder();
        // An empty key or null stream is logged as an exception and no request is sent.
        if (Util.isNullOrEmpty(publishKey)) {
            Util.logException(new Throwable("Publish key is empty for user " +
                    AppState.INSTANCE.getMyId() + " in room " + mRoomId));
        }
        else if (is == null) {
            Util.logException(new Throwable("Incoming stream is null"));
        }
        else {
            killStreamReq.setPublishKey(publishKey);

            // -1 marks an incoming stream without an id, so the id field is left unset; the stream
            // URL is likewise sent only when present.
            if(is.getStreamId() != -1) {
                killStreamReq.setStreamId(is.getStreamId());
            }

            if (!Util.isNullOrEmpty(is.getStreamUrl())) {
                killStreamReq.setStreamUrl(is.getStreamUrl());
            }

            // Requires a connected mTecateClient; the response is ignored.
            mTecateClient.killStream(killStreamReq.build(), new Rpc.Callback<Tecate.KillStreamResponse>(){
                @Override
                public void done(Status status, Tecate.KillStreamResponse response) {
                }
            });

        }
    }
}
