/*
 * Keeps the client-side model of one chat room: a Pickleback.Room snapshot from the server, plus
 * membership sets, name maps and admin ids that updateData rebuilds from it each time, so every
 * edit goes through a new proto and updateData. Beside it sit the room's message history, kept
 * sorted by sent time and indexed by key and by server id, and a queue of outgoing pending
 * messages. Server history pages, live messages, read receipts and send results are merged into
 * these, and HistoryIterator walks both in sent order. The room, its history and its pending queue
 * are written to app-private files on a background executor by writing a timestamped temp file and
 * renaming it, and are read back by loadFromDisk and loadHistoryFromDisk. A static id-to-name map
 * shared by all rooms is filled from every room and message seen and is flushed to disk every ten
 * seconds when it has changed.
 */
package com.solveria.typhoid.model;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.MessageSenderService;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Natural order puts the most recently active room first (see compareTo). Nothing in the class
 * synchronizes the history, pending or presence collections, so callers must keep access to one
 * Room on a single thread, apart from the copies taken for background saves.
 */
public class Room implements Comparable<Room> {
	private static final String TAG = Util.getLogTag(Room.class);

	/**
	 * Messages asked for per history request. A newer page of exactly this size triggers the
	 * jump-ahead fetch, a shorter older page marks the room's first message as reached, and the
	 * jump-ahead itself asks for twice this, 100 messages.
	 */
	private static final int HISTORY_PAGE_SIZE = 50;

	/**
	 * Non-pending members only: updateData starts from the proto's user id list and removes every
	 * pending user from it. getUserIds hands out a copy in HashSet order.
	 */
	private HashSet<String> mUserIds;
    // All user IDs of the room, including those in mPendingUsers
    private ArrayList<String> mUserIdsInclPending;
	/**
	 * Contacts from the proto's pending contact list, wrapped as Contact. getSortedRoomMembers
	 * appends them after the members and sorts them last.
	 */
	private HashSet<Contact> mPendingContacts;
    /**
     * True when the current user's id is among the pending user ids, meaning this user has not
     * joined yet. It is exposed by isPending(), which is about the room, not about a message.
     */
    private boolean mIsPendingRoom;

    /**
     * Per-room id-to-name map taken from the proto. It is replaced wholesale on every updateData,
     * so anything put into it directly is lost at the next update.
     */
    private Map<String, String> mUserNames;

    /**
     * Proto admin keys plus the creator id and the broadcaster id, recomputed in updateData.
     * isAdmin checks creator and broadcaster separately as well, and only for group rooms.
     */
    private HashSet<String> mRoomAdminIds;
    /**
     * Pending user ids from the proto. removeRoomMember edits this set in place just before it
     * calls updateData, which then rebuilds it.
     */
    private HashSet<String> mPendingUsers;

	/**
	 * Newest message shown for the room. updateData sets it from the server's last message and
	 * updateLastMessage from the local tails. It drives room ordering, is written into the saved
	 * room by writeTo, and seeds the sent time of the next pending message.
	 */
	private Message mLastMessage;

	/**
	 * Wraps a proto received from the server or read from storage; the constructor derives every
	 * field from it without saving.
	 */
	public static Room newRoom(Pickleback.Room proto) {
		return new Room(proto);
	}

	/**
	 * Builds a proto holding only the id, so every other field is the proto default until
	 * loadFromDisk or loadFromServer supplies real data.
	 */
	public static Room newRoom(String roomId) {
        Pickleback.Room proto = Pickleback.Room.newBuilder().setId(roomId).build();
		return new Room(proto);
	}


	/**
	 * Current server snapshot. The proto is immutable, so each change builds a new one with
	 * toBuilder and passes it to updateData, which recomputes every derived field from it.
	 */
	protected Pickleback.Room mRoom;

	/**
	 * Leaves mRoom null, so only methods that never touch mRoom work on such an object.
	 * getFeatureMessageText uses one this way: with an empty name map, name lookups fall through
	 * to contacts and the global name map.
	 */
	protected Room() {
		mUserIds = new HashSet<String>();
        mUserIdsInclPending = new ArrayList<String>();
		mUserNames = new HashMap<String, String>();
        mRoomAdminIds = new HashSet<String>();
        mPendingUsers = new HashSet<String>();
	}

	/**
	 * this() runs first so the collections exist, then updateData is called with save false, so
	 * constructing a Room never writes to disk.
	 */
	protected Room(Pickleback.Room proto) {
		this();
		updateData(proto, false);
	}

	/**
	 * History ordered by sent time, oldest first. It and the two maps below must change together:
	 * every insert and removal in this class touches all three.
	 */
	private final LinkedList<Message> mHistory = new LinkedList<Message>();
	/**
	 * Keyed by Message.getKey, which is the placeholder key when one exists, so a pending copy and
	 * the server copy of the same message land on one entry.
	 */
	private final Map<String, Message> mHistoryMap = new HashMap<String, Message>();
    // Index to be able to find the messages from receipts of other users
    private final Map<String, Message> mHistoryById = new HashMap<String, Message>();

	/**
	 * The -1 values mean unknown: they make canFetchOlder and hasOldestMessage false and make
	 * fetchHistoryInternal send no cursor.
	 */
	private void clearHistory() {
		mHistory.clear();
		mHistoryMap.clear();
        mHistoryById.clear();
		mFetchNewestTimestamp = -1;
		mFetchOldestTimestamp = -1;
        mFirstMessageTimestamp = -1;
	}

    // Use module-level locking to protect the globalUserNames dict
    private static Object sGlobalUserNamesLock = new Object();

    // User names known across all rooms, persisted to disk.
    private static Map<String, String> sGlobalUserNames = new HashMap<String, String>();
    /**
     * Set by addGlobalUserName when a name is new or has changed, and cleared after a successful
     * write or a load, so the periodic writer only touches disk when there is something to write.
     */
    private static boolean sGlobalUserNameDirty = false;
    /**
     * Holds the periodic writer once it is scheduled, so later calls to loadGlobalUserNames only
     * reload and never schedule a second one.
     */
    private static ScheduledFuture<?> sGlobalUserNameFuture = null;

    /**
     * Reads the serialized HashMap from the app's private files and merges it with names collected
     * so far. Any failure, such as a missing file, a bad stream or a wrong type, is logged and
     * ignored, which leaves the in-memory map as it was. The writer is scheduled either way.
     */
    public static void loadGlobalUserNames(final Context context) {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("userids_to_names");
            ObjectInputStream ois = new ObjectInputStream(fis);
            HashMap<String, String> newMap = (HashMap<String, String>)ois.readObject();
            synchronized (sGlobalUserNamesLock) {
                // Names gathered in memory before the load override what was on disk, because they
                // are copied over the disk map before it replaces the current one.
                for (String userId : sGlobalUserNames.keySet()) {
                    newMap.put(userId, sGlobalUserNames.get(userId));
                }
                sGlobalUserNames = newMap;
                sGlobalUserNameDirty = false;
            }
        } catch (Exception e) {
            OKLog.w(TAG, "couldn't load userids_to_names from disk: " + e);
            // Ignore
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }

        // Only the first call schedules the writer; the check is done outside the lock.
        if (sGlobalUserNameFuture == null) {
            // Runs after a 10 second delay and then every 10 seconds. It holds the lock while
            // serializing, so addGlobalUserName callers wait until the write finishes.
            sGlobalUserNameFuture = AppState.INSTANCE.executor.scheduleAtFixedRate(new Runnable() {
               @Override
               public void run() {
                   synchronized (sGlobalUserNamesLock) {
                       if (sGlobalUserNameDirty) {
                           FileOutputStream fos = null;
                           Context context = AppState.INSTANCE.context;
                           try {
                               // Write to a temp file then rename it to avoid overwriting
                               // the file being read by loadGlobalUserNames().
                               String tempFilePath = "userids_to_names." + Util.now();
                               fos = context.openFileOutput(tempFilePath, Context.MODE_PRIVATE);
                               ObjectOutputStream oos = new ObjectOutputStream(fos);
                               oos.writeObject(sGlobalUserNames);
                               oos.close();
                               File tempFile = context.getFileStreamPath(tempFilePath);
                               File destFile = context.getFileStreamPath("userids_to_names");
                               tempFile.renameTo(destFile);
                               // Reached only after a successful write and rename attempt; an
                               // IOException leaves the flag set, so the next tick tries again.
                               sGlobalUserNameDirty = false;
                           } catch (IOException e) {
                               OKLog.w(TAG, "couldn't save userids_to_names to disk: " + e);
                               // Ignore
                           } finally {
                               if (fos != null) {
                                   try {
                                       fos.close();
                                   } catch (IOException e) {
                                       // Not much we can do here
                                   }
                               }
                           }
                       }
                   }
               }
           }, 10, 10, TimeUnit.SECONDS);
        }
    }

    // Caution! This method acquires the sGlobalUserNamesLock
    public static void addGlobalUserName(String userId, String userName) {
        // Null or empty names are dropped, so they can never overwrite a known name or mark the
        // map dirty.
        if (!Util.isNullOrEmpty(userName)) {
            synchronized (sGlobalUserNamesLock) {
                String existingName = sGlobalUserNames.get(userId);
                sGlobalUserNames.put(userId, userName);
                // The |= keeps an earlier unsaved change flagged. Putting "Ann" over "Ann" leaves
                // the flag as it was; "Ann" over "Anne", or any name for an unknown id, sets it.
                sGlobalUserNameDirty |= (existingName == null || !userName.equals(existingName));
            }
        }
    }

	/**
	 * Replaces the snapshot and rebuilds every derived field from scratch, in an order the steps
	 * depend on: the pending set is built before the member loop reads it, and the names map
	 * before the global names are fed. With save true the room file is rewritten in the
	 * background.
	 */
	public void updateData(Pickleback.Room newData, boolean save) {
        // Logs an exception report when a room that had a tecate receives data without one, unless
        // the current user was pending in the old data. The new data is applied anyway.
        if (mRoom != null &&
            mRoom.hasTecate() && !newData.hasTecate() &&
            !mRoom.getPendingUserIdsList().contains(AppState.INSTANCE.getMyId())) {
            OKLog.w(TAG, "Room tecate doesn't exist now");
            Util.logException(new Throwable("Room tecate info is missing"));
        }
		mRoom = newData;
        mUserNames = mRoom.getUserNamesAsMap();
        mPendingUsers = new HashSet<String>(mRoom.getPendingUserIdsList());
        // The list starts with the pending users, and each non-pending member is then inserted at
        // index 0, so members end up ahead of pending users in reverse proto order. For user ids
        // [a, b, p] with p pending: [p], then [a, p], then [b, a, p]. Pending ids missing from the
        // user id list are still included.
        mUserIdsInclPending = new ArrayList<String>(mPendingUsers);
        mIsPendingRoom = mPendingUsers.contains(AppState.INSTANCE.getMyId());
        // Pending users are removed from this set below
        mUserIds = new HashSet<String>(mRoom.getUserIdsList());

        // Non-pending users go in front of the pending ones in mUserIdsInclPending
        for (String userId : mRoom.getUserIdsList()) {
            if (!mPendingUsers.contains(userId)) {
                mUserIdsInclPending.add(0, userId);
            } else {
                mUserIds.remove(userId);
            }
            // Every listed user's per-room name, pending users included, is fed to the global map;
            // users without a name here are skipped inside addGlobalUserName.
            addGlobalUserName(userId, mUserNames.get(userId));
        }
        mPendingContacts = new HashSet<Contact>();
        for (Pickleback.Contact pbc : mRoom.getPendingContactsList()) {
            mPendingContacts.add(new Contact(pbc));
        }

        // mLastMessage comes only from the server's copy here, or becomes null. Local history and
        // pending messages count again only at the next updateLastMessage.
        if (mRoom.hasLastMessage()) {
            Pickleback.RoomMessage lastMessage = mRoom.getLastMessage();
            if (lastMessage != null) {
                mLastMessage = Message.newFromServer(mRoom.getLastMessage());
            } else {
                mLastMessage = null;
            }
        } else {
            mLastMessage = null;
        }

        // The creator and broadcaster are added on top of the proto's admin keys, so the owners
        // always count as admins in this set.
        mRoomAdminIds = new HashSet<String>(mRoom.getRoomAdminIdsKeys());
        mRoomAdminIds.add(mRoom.getCreatorId());
        mRoomAdminIds.add(mRoom.getBroadcasterId());

		if (save) {
			saveToDisk();
		}
	}

    /**
     * Largest updatedAt seen so far; it is sent as the updatedSince cursor when fetching newer
     * history.
     */
    private long mFetchNewestTimestamp = -1;
    /**
     * Smallest sent time seen so far; it is sent as the olderThan cursor when fetching older
     * history.
     */
    private long mFetchOldestTimestamp = -1;
    /**
     * Sent time of the room's first message, set once a short page of older history proves the
     * start was reached. It is written in the history file header and read back from it.
     */
    private long mFirstMessageTimestamp = -1;

	/**
	 * Each file is read at most once per Room. A failed read leaves the flag false, so the next
	 * call tries again.
	 */
	private boolean mHistoryLoadedFromDisk;
	private boolean mPendingLoadedFromDisk;

	/**
	 * The history file holds a delimited SavedRoomHistory header followed by delimited RoomMessage
	 * records until end of stream, where parseDelimitedFrom returns null. Pending messages are
	 * read after history so that any pending message already in history is dropped instead of
	 * being shown twice.
	 */
	public void loadHistoryFromDisk(Context context) {
        // Load history
		if (!mHistoryLoadedFromDisk) {
			clearHistory();

			FileInputStream fis = null;
			try {
				fis = context.openFileInput(onDiskHistoryFilename());
				Pickleback.SavedRoomHistory history = Pickleback.SavedRoomHistory.parseDelimitedFrom(fis);
                // The version is compared with the default instance's version, the value built
                // into the current schema. A file with another version is skipped but still marked
                // loaded, so it is not read again, and the next history save overwrites it.
                if (history != null && history.getVersion() == Pickleback.SavedRoomHistory.getDefaultInstance().getVersion()) {
                    mFirstMessageTimestamp = history.getFirstMessageTimestamp();
                    while (true) {
                        Pickleback.RoomMessage m = Pickleback.RoomMessage.parseDelimitedFrom(fis);
                        if (m == null) {
                            break;
                        }
                        // A bad record is skipped on its own; the records after it are still read.
                        if (!Message.isValid(m)) {
                            OKLog.w(TAG, "invalid room message on disk: " + m);
                            continue;
                        }
                        Message msg = Message.newFromServer(m);
                        mHistory.add(msg);
                        mHistoryMap.put(msg.getKey(), msg);
                        mHistoryById.put(msg.getId(), msg);
                        // The first message sets the oldest cursor outright because it starts at
                        // -1; later ones take the minimum. Reading sent times 500 and then 300
                        // leaves 300.
                        mFetchOldestTimestamp = mFetchOldestTimestamp < 0 ? msg.getSent()
                                : Math.min(mFetchOldestTimestamp, msg.getSent());
                        mFetchNewestTimestamp = Math.max(mFetchNewestTimestamp, msg.getUpdatedAt());
                    }

                    // Keep history ordered by sent time
                    Collections.sort(mHistory, Message.comparatorBySent());
                    OKLog.i(TAG, "room " + getId() + ", loaded history size=" + mHistory.size() +
                          " oldest_ts=" + mFetchOldestTimestamp + ", newest_ts=" + mFetchNewestTimestamp);
                }
				mHistoryLoadedFromDisk = true;
			} catch (FileNotFoundException e) {
				clearHistory();
			} catch (IOException e) {
				OKLog.i(TAG, "couldn't load history " + getId() + " from disk: " + e);
				clearHistory();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {}
				}
			}
		}

        // The pending queue is rebuilt from its own file and replaces whatever was queued in
        // memory.
        if (!mPendingLoadedFromDisk) {
            mPending.clear();

            // Load pending
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(onDiskPendingFilename());
                while (true) {
                    // Each restored message comes back marked failed, so it is only sent again
                    // after getFailedMessageForRetry. null also comes back for a record whose type
                    // has no pending class, and that too ends the loop.
                    PendingMessage pm = PendingMessage.parseDelimitedFrom(fis);
                    if (pm == null) {
                        break;
                    }
                    // A pending message whose key is already in history was delivered before the
                    // app stopped, so it is left out of the queue.
                    if (mHistoryMap.get(pm.getKey()) == null) {
                        mPending.add(pm);
                    }
                }
                // Restored pending messages can be newer than anything in history, so the last
                // message is recomputed for room ordering.
                updateLastMessage();
                mPendingLoadedFromDisk = true;
            } catch (IOException e) {
                OKLog.i(TAG, "couldn't load pending " + getId() + " from disk: " + e);
                mPending.clear();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {}
                }
            }
        }
	}

	/**
	 * Returns the live set, not a copy; it is replaced on every updateData.
	 */
	public HashSet<String> getAdminIds () {
		return mRoomAdminIds;
	}

	public boolean isAdminLocked () {
		return mRoom.getIsAdminLocked();
	}

	public boolean hasAdminAccess(){
		String selfId = AppState.INSTANCE.getMyId();
		return isAdmin(selfId);
	}

	public String getPublishKey(){
		return mRoom.getPublishKey();
	}

	/**
	 * Only group rooms have admins. Creator and broadcaster are checked directly as well as
	 * through the admin set, which may be null only before updateData has run.
	 */
	public boolean isAdmin (String userId) {
		return userId != null && isGroupRoom() &&
			(userId.equals(mRoom.getCreatorId()) || userId.equals(mRoom.getBroadcasterId()) || // Room owners
			 (mRoomAdminIds != null && mRoomAdminIds.contains(userId))); // is a room admin
	}

	public boolean isAdminOnlyInvite () {
		return mRoom.getIsAdminOnlyInvite();
	}

    public boolean isAdminOnlyApproval() {
        return mRoom.getIsAdminOnlyApproval();
    }

    /**
     * Prefers the server's total when it is positive; otherwise counts the non-pending members
     * held locally.
     */
    public int getTotalMemberCount() {
        return mRoom.getTotalMemberCount() > 0 ? mRoom.getTotalMemberCount() : mUserIds.size();
    }

    /**
     * Uses the proto total directly, not the fallback in getTotalMemberCount, so a room with no
     * total from the server never suppresses presence updates.
     */
    public boolean ignoreSendingPresenceUpdate() {
        Pickleback.Config cfg = AppState.INSTANCE.getConfig();
        return cfg.getMaxMemberCountForReadReceipts() < mRoom.getTotalMemberCount();
    }

	/**
	 * Presence is cleared before reading, even when the read fails. The whole file is parsed as
	 * one proto, not delimited, and a file whose id differs from this room's is rejected and
	 * leaves the data untouched; true is returned only after updateData has applied the file.
	 */
	public boolean loadFromDisk(Context context) {
		mPresence.clear();
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(onDiskFilename());
			Pickleback.Room pbroom = Pickleback.Room.parseFrom(fis);
            if (!pbroom.getId().equals(getId())) {
                OKLog.w(TAG, "saved room with wrong id. expected: " + getId() +
                      " actual: " + pbroom.getId());
            } else {
                updateData(pbroom, false);
                return true;
            }
		} catch (IOException e) {
			OKLog.w(TAG, "couldn't load room " + getId() + " from disk: " + e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		return false;
	}

	// Used for saving to bundle
	public void writeToBundle(Bundle outState){
		// Only mRoom is written, under the key "room" that loadFromBundle reads. History, pending
		// messages, presence and the mLastMessage override that writeTo applies are not included.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			mRoom.writeTo(baos);
			baos.close();
			outState.putByteArray("room", baos.toByteArray());
		}catch (IOException e){
			OKLog.w(TAG,"Couldn't write room " + mRoom.getTitle() + " to bundle.");
		}
	}

	public static Room loadFromBundle(Bundle savedInstanceState){
		// A null bundle or a parse failure both yield null, so callers must handle a missing room.
		if (savedInstanceState!=null) {
			final byte[] savedData = savedInstanceState.getByteArray("room");
			try {
				Pickleback.Room pbroom = Pickleback.Room.parseFrom(new ByteArrayInputStream(savedData));
				return new Room(pbroom);
			}catch (IOException e){
				OKLog.w(TAG,"Couldn't load room from bundle.");
			}
		}
		return null;
	}



	/**
	 * The saved proto carries mLastMessage in place of the server's last message. That can be a
	 * local pending message, so after loadFromDisk the room keeps the ordering it had before the
	 * restart.
	 */
	public void writeTo(OutputStream os) throws IOException {
		Pickleback.Room.Builder roomBuilder = mRoom.toBuilder();
		if (mLastMessage!=null){
			roomBuilder.setLastMessage(mLastMessage.mData);
		}
		roomBuilder.build().writeTo(os);
	}

	/**
	 * The task runs later on saveToDiskExecutor, and writeTo reads mRoom and mLastMessage when it
	 * runs, not when the save was asked for, so several quick updates may all save the newest
	 * state.
	 */
	private void doSaveToDisk(final Context context) {
		AppState.INSTANCE.saveToDiskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				FileOutputStream fos = null;
				try {
					// Write to a temp file then rename it to avoid overwriting
					// the file while it may be read.
					String tempFilePath = onDiskFilename() + "." + Util.now();
					fos = context.openFileOutput(tempFilePath, Context.MODE_PRIVATE);
					Room.this.writeTo(fos);
					File tempFile = context.getFileStreamPath(tempFilePath);
					File destFile = context.getFileStreamPath(onDiskFilename());
					// Renaming replaces the destination in one step, so a reader sees either the
					// old file or the new one, never a half-written file.
					tempFile.renameTo(destFile);
				} catch (IOException e) {
					OKLog.w(TAG, "couldn't save room " + Room.this.getId() + " to disk: " + e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							// Not much we can do here
						}
					}
				}
			}
		});
	}

	/**
	 * The history list is copied on the calling thread, but mFirstMessageTimestamp is read when
	 * the task runs.
	 */
	private void doSaveHistoryToDisk(final Context context) {
		// Copy history in case it is changed underneath us
		final LinkedList<Message> history = new LinkedList<Message>(mHistory);
		AppState.INSTANCE.saveToDiskExecutor.execute(new Runnable() {
			@Override
			public void run() {
                OKLog.i(TAG, "saving history to disk");
				FileOutputStream fos = null;
				try {
					// Write to a temp file then rename it to avoid overwriting
					// the file while it may be read.
					String tempFilePath = onDiskHistoryFilename() + "." + Util.now();
					fos = context.openFileOutput(tempFilePath, Context.MODE_PRIVATE);

                    Pickleback.SavedRoomHistory hist = Pickleback.SavedRoomHistory.newBuilder()
                            .setVersion(Pickleback.SavedRoomHistory.getDefaultInstance().getVersion())
                            .setFirstMessageTimestamp(mFirstMessageTimestamp)
                            .build();
                    // The header goes first, with the current schema version that
                    // loadHistoryFromDisk checks.
                    hist.writeDelimitedTo(fos);
                    // Only the newest 100 messages are kept on disk
                    for (int i = Math.max(0, history.size() - 100);
                         i < history.size();
                         i++) {
                        history.get(i).mData.writeDelimitedTo(fos);
                    }

					File tempFile = context.getFileStreamPath(tempFilePath);
					File destFile = context.getFileStreamPath(onDiskHistoryFilename());
					tempFile.renameTo(destFile);
				} catch (IOException e) {
					OKLog.w(TAG, "couldn't save room " + Room.this.getId() + " to disk: " + e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							// Not much we can do here
						}
					}
				}
			}
		});
	}

	/**
	 * Each message is written in the saved form its subclass gives, one delimited record per
	 * message, which PendingMessage.parseDelimitedFrom reads back in the same order.
	 */
	private void doSavePendingToDisk(final Context context) {
		// Copy pending in case it is changed underneath us
		final ArrayList<PendingMessage> pending = new ArrayList<PendingMessage>(mPending);
		AppState.INSTANCE.saveToDiskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				OKLog.i(TAG, "saving pending to disk");
				FileOutputStream fos = null;
				try {
					// Write to a temp file then rename it to avoid overwriting
					// the file while it may be read.
					String tempFilePath = onDiskPendingFilename() + "." + Util.now();
					fos = context.openFileOutput(tempFilePath, Context.MODE_PRIVATE);

					for (PendingMessage m : pending) {
						m.getMessageToSave().writeDelimitedTo(fos);
					}
					File tempFile = context.getFileStreamPath(tempFilePath);
					File destFile = context.getFileStreamPath(onDiskPendingFilename());
					tempFile.renameTo(destFile);
				} catch (IOException e) {
					OKLog.w(TAG, "couldn't save room " + Room.this.getId() + " pending to disk: " + e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							// Not much we can do here
						}
					}
				}
			}
		});
	}

	/**
	 * Deletes the room file and the history file by their per-id names.
	 */
	public void removeFromDisk(Context context) throws IOException {
		context.deleteFile(onDiskFilename());
		context.deleteFile(onDiskHistoryFilename());
	}

	/**
	 * These wrappers take the application context from AppState, so code holding no Context can
	 * still persist the room.
	 */
	private void saveToDisk() {
		doSaveToDisk(AppState.INSTANCE.context);
	}

	private void saveHistoryToDisk() {
		doSaveHistoryToDisk(AppState.INSTANCE.context);
	}

	private void savePendingToDisk() {
		doSavePendingToDisk(AppState.INSTANCE.context);
	}

	/**
	 * On success the room data is replaced and saved; a room with an empty tecate is reported as
	 * an exception but still applied. The callback is called with the status in every case, after
	 * the update when there was one.
	 */
	public void loadFromServer(final Rpc.StatusCallback callback) {
		PicklebackClient.INSTANCE.GetRoom(getId(), Pickleback.GetRoomRequest.getDefaultInstance(), new Rpc.Callback<Pickleback.GetRoomResponse>() {
			@Override
			public void done(Status status, Pickleback.GetRoomResponse response) {
				if (status.ok()) {
                    if (response.hasRoom() && response.getRoom().getTecate().isEmpty()) {
                        Util.logException(new Throwable("empty tecate in room: " + response.toString()));
                    }
					updateData(response.getRoom(), true);
				}
				callback.done(status);
			}
		});
	}

	public String getId() {		return mRoom.getId();	}

	public Message getLastMessage() { return mLastMessage; }


	// not publicly accessible
	protected long getCompareTimestamp() {
		// When updateLastMessage found neither history nor pending, mLastMessage is a
		// default-instance message rather than null, so its sent value is used in place of the
		// creation time.
		long timestamp = mRoom.getCreatedAt();
		if (mLastMessage != null) {
			timestamp = mLastMessage.getSent();
		}
		return timestamp;
	}

	// Sort rooms with largest compare timestamps first
	@Override
	public int compareTo(Room another) {
		if (another == this) {
			return 0;
		}

		long room1TS = getCompareTimestamp();
		long room2TS = another.getCompareTimestamp();
		if (room1TS < room2TS) {
			return 1;
		}
		else if (room2TS < room1TS) {
			return -1;
		}

        // Equal timestamps: fall back to identity hash codes as a tie-breaker
		return Double.compare(System.identityHashCode(this), System.identityHashCode(another));
	}

    /**
     * Private rooms use the partner's display name. Group rooms without a title list the per-room
     * names of members other than the current user and tuned-in users, in the HashSet order of
     * getUserIds. Otherwise the explicit title is used.
     */
    public String getTitle() {
        String title;
        String currentUserId = AppState.INSTANCE.getMyId();

        if (isPrivateRoom()) {
            title = getDisplayName(getPartnerIdInPrivateRoom());
        } else if (!mRoom.hasTitle()) {
            // group rooms
            StringBuilder sbTitle = new StringBuilder();
            List <String> userIds = getUserIds();
            HashSet<String> celebIds = new HashSet<String>(getTunedIds());

            for (String userId : userIds) {
                if (userId.equals(currentUserId) || celebIds.contains(userId)) {
                    continue;
                }

                if (sbTitle.length() > 0) sbTitle.append(", ");
                sbTitle.append(mUserNames.get(userId));
            }
            title = sbTitle.toString();
        } else {
            title = mRoom.getTitle();
        }

        return title;
    }

    public String getDescription() {
        return mRoom.getDescription();
    }

	public boolean isPublic() { return mRoom.getIsPublic(); }

	public String getPublicId() { return mRoom.getPublicId(); }

	/**
	 * This and the other setters build a new proto and pass it through updateData; those with save
	 * true also rewrite the room file.
	 */
	public void setIsPublic(boolean isPublic) {
		updateData(mRoom.toBuilder().setIsPublic(isPublic).build(), true);
	}

    public void updatePublicId(String publicId) {
        updateData(mRoom.toBuilder().setPublicId(publicId).build(), true);
    }

	public boolean isPrivateRoom() {
		return !mRoom.getIsGroup();
	}

    public String getImageUrl() {
        return mRoom.getImageUrl();
    }

	public String getStageSnapshotUrl(){
		return mRoom.getStageSnapshotUrl();
	}

	public void updateStageSnapshotUrl(String newUrl){
		updateData(mRoom.toBuilder().setStageSnapshotUrl(newUrl).build(),true);
	}

	public boolean isBroadcastRoom(){
		// Unlike the other getters, this one returns false when mRoom is null instead of failing.
		return mRoom != null && mRoom.hasBroadcasterId() && !mRoom.getBroadcasterId().equals("");
	}

	public String getBroadcasterId(){
		return mRoom.getBroadcasterId();
	}

    public List<String> getUserIds() {
        // A copy, so callers may change it freely; its order is the unspecified HashSet iteration
        // order.
        return new ArrayList<String>(mUserIds);
    }

    // Includes pending users
    public List<String> getAllUserIds() {
        // Returns the live list, members first and pending users after. updateData replaces it
        // rather than clearing it, so a reference held across an update goes stale.
        return mUserIdsInclPending;
    }

    /**
     * A name in this room's map wins. Otherwise the name carried on the message is used, and only
     * when that is empty does the general lookup in getDisplayName run.
     */
    public String getFromName(Message m) {
        String name;
        if (mUserNames.containsKey(m.getFromId())) {
            // If the current room has a name associated with the user use it
            name = getDisplayName(m.getFromId());
        } else {
            name = m.getFromName();
            if (Util.isNullOrEmpty(name)) {
                name = getDisplayName(m.getFromId());
            }
        }
        return name;
    }

    /**
     * Looks in the per-room names, then the current user's contacts, then the global map. The
     * result is never null: a missing or empty name becomes "".
     */
    public String getDisplayName(String userId) {
        String name = mUserNames.get(userId);
        if (name == null){
            Contact friend = AppState.INSTANCE.getContact(userId);
            if (friend != null){
                return friend.getDisplayName();
            }
        }
        if (name == null) {
            name = sGlobalUserNames.get(userId);
        }
        if (Util.isNullOrEmpty(name)) {
            return "";
        }
        return name;
    }

    public String getFirstName(String userId) {
        String name = getDisplayName(userId);
        // Cuts at the first space only when it is after the first character: "Ann Lee" gives
        // "Ann", while " Ann" or "Ann" stay as they are.
        int spaceIndex = name.indexOf(' ');
        if (spaceIndex > 0) {
            name = name.substring(0, spaceIndex);
        }
        return name;
    }

    /**
     * Returns the first id in members-then-pending order that is not the current user, so a
     * partner who has not joined yet still counts. Group rooms always give null.
     */
    public String getPartnerIdInPrivateRoom() {
        if (isPrivateRoom()) {
            for (String userId : mUserIdsInclPending) {
                if (!AppState.INSTANCE.getMyId().equals(userId)) {
                    return userId;
                }
            }
        }
        return null;
    }

	/**
	 * Presence per user as last reported. It is not saved and is cleared by loadFromDisk.
	 */
	private final Map<String, Pickleback.UserPresence> mPresence = new HashMap<String, Pickleback.UserPresence>();

	public Pickleback.UserPresence getUserPresence(String userId) {
		Pickleback.UserPresence p = mPresence.get(userId);
		// Unknown users get the default presence, so callers never receive null.
		if (p == null) {
			p = Pickleback.UserPresence.getDefaultInstance();
		}
		return p;
	}

	public void setUserPresence(String userId, Pickleback.UserPresence p) {
		mPresence.put(userId, p);
	}

	public void setUserPresences(List<Pickleback.UserPresence> presences) {
		for (Pickleback.UserPresence p : presences) {
			setUserPresence(p.getUserId(), p);
		}
	}

	public String getTecate() {
		return mRoom.getTecate();
	}

    public String getCreatorId() { return mRoom.getCreatorId(); }

    public boolean isGroupRoom() { return mRoom.getIsGroup(); }

    public boolean isSupportRoom() { return mRoom.getIsSupportRoom(); }

	/**
	 * Each iterator walks history and pending messages together in sent order; see
	 * HistoryIterator.
	 */
	public Iterator<Message> getHistoryIterator() {
		return new HistoryIterator(this);
	}

	public Iterable<Message> getHistory() {
		return new Iterable<Message>() {
			@Override
			public Iterator<Message> iterator() {
				return Room.this.getHistoryIterator();
			}
		};
	}

	/**
	 * Pending messages are not counted, so this can be true while the iterator still returns
	 * queued messages.
	 */
	public boolean isHistoryEmpty() {
		return mHistory.isEmpty();
	}

	public List<String> getTunedIds() {
		return mRoom.getTunedInIdsList();
	}

	public String getTunedTecate() {
		return mRoom.getTunedTecate();
	}

	/**
	 * Any previous tuned-in id is cleared. A non-null id is added together with a name entry so
	 * the room can show it. The change is applied through updateData without saving to disk.
	 */
	public void setTunedId(String tunedUserId, String tunedUserName) {
        Pickleback.Room.Builder roomBldr = mRoom.toBuilder();

        roomBldr.clearTunedInIds();
		if (tunedUserId != null) {
            roomBldr.addTunedInIds(tunedUserId);
            Pickleback.UserName un = Pickleback.UserName.newBuilder()
                    .setId(tunedUserId)
                    .setName(tunedUserName)
                    .build();
            roomBldr.addUserNames(un);
		}
        updateData(roomBldr.build(), false);
	}

    public void setTecate(String tecate) {
        OKLog.i(TAG, "Setting tecate " + tecate + " for room " + mRoom.getId());
        Pickleback.Room.Builder roomBldr = mRoom.toBuilder();
        // A null or empty value keeps the existing tecate, but updateData still runs and rebuilds
        // the derived fields; nothing is saved to disk.
        if (!Util.isNullOrEmpty(tecate)) {
            roomBldr.setTecate(tecate);
        }
        updateData(roomBldr.build(), false);
    }

    public String debugString() {
        return mRoom.toString();
    }

    @Override
    public String toString() {
        return debugString();
    }

	// True if older history can still be fetched from the server
	public boolean canFetchOlder() {
		// Needs a known oldest cursor and a first history message newer than the room's first
		// message. While mFirstMessageTimestamp is -1 any positive sent time passes: a first
		// message sent at 1000 gives true until a short older page sets the timestamp to 1000, and
		// then false.
		return !mHistory.isEmpty() && mFetchOldestTimestamp > 0 &&
				mHistory.get(0).getSent() > mFirstMessageTimestamp;
	}

	// True if the first message of the room is in history
	public boolean hasOldestMessage() {
		// Stays false while the first-message timestamp is unknown (-1), because every valid
		// message has a positive sent time.
		return !mHistory.isEmpty() && mHistory.get(0).getSent() <= mFirstMessageTimestamp;
	}

    public void fetchHistoryOlder(Rpc.StatusCallback callback) {
        // Asks for one page only: recursive is false and newer is false, so no follow-up fetch is
        // made.
        fetchHistoryInternal(false, false, callback);
    }

	public void fetchHistoryNewer(final Rpc.StatusCallback callback) {
		// recursive is true, so a full page of newer messages is followed by the jump-ahead fetch
		// described below.
		fetchHistoryInternal(true, true, callback);
	}

	/*
	 * Fetches one page of history. A full page of newer history is followed
	 * by a non-recursive newer fetch, which jumps ahead to the end of history.
	 */
	private void fetchHistoryInternal(final boolean newer,
            final boolean recursive,
            final Rpc.StatusCallback callback) {
		// Chooses the request: jump-ahead, newer since the newest cursor, older than the oldest
		// cursor, or no cursor at all when history is empty or the cursor is unknown.
		Pickleback.GetRoomHistoryRequest.Builder b = Pickleback.GetRoomHistoryRequest.newBuilder();
		b.setLimit(HISTORY_PAGE_SIZE);
		// The jump-ahead is only reached as the follow-up to a full newer page; it asks for the
		// newest 100 messages instead of paging forward through the gap.
		if (newer && !recursive) {
            OKLog.i(TAG, "Jumping ahead to the end of history");
            // Integer.MAX_VALUE seconds in milliseconds, i.e. no upper bound
            b.setOlderThan(Integer.MAX_VALUE * 1000L);
            b.setLimit(HISTORY_PAGE_SIZE * 2);
		} else if (newer && !mHistory.isEmpty() && mFetchNewestTimestamp > 0) {
			b.setUpdatedSince(mFetchNewestTimestamp);
		} else if (!newer && !mHistory.isEmpty() && mFetchOldestTimestamp > 0) {
			b.setOlderThan(mFetchOldestTimestamp);
		}

        final Pickleback.GetRoomHistoryRequest req = b.build();
		PicklebackClient.INSTANCE.GetRoomHistory(getId(), req, new Rpc.Callback<Pickleback.GetRoomHistoryResponse>() {
			@Override
			public void done(Status status, Pickleback.GetRoomHistoryResponse response) {
				// On failure nothing local changes and the status goes straight to the callback.
				if (!status.ok()) {
                    callback.done(status);
                    return;
				}

                // The jump-ahead result replaces local history instead of being merged, because
                // the messages between it and local history were never fetched. clearHistory also
                // resets the cursors, which the merge then rebuilds.
                if (newer && !recursive) {
                    clearHistory();
                }

                // Merge the potentially overlapping pages into one history
                processGetHistoryResponse(response);

                // A short page of older history means the room's start was reached
                if (!newer && response.getMessagesCount() < HISTORY_PAGE_SIZE && !mHistory.isEmpty()) {
                    OKLog.i(TAG, "hit the first message in the room");
                    mFirstMessageTimestamp = mHistory.get(0).getSent();
                }

                // A follow-up happens only when recursive, with a full page, and only when the
                // request carried a cursor. A newer fetch with updatedSince that returns 50
                // messages jumps ahead; one that returns 49 saves and finishes.
                boolean fetchPage =
                        recursive && response.getMessagesCount() == HISTORY_PAGE_SIZE &&
                        ( req.hasUpdatedSince() || req.hasOlderThan() );

                if (fetchPage) {
                    OKLog.i(TAG, "got a full page of history, fetching more");
                    fetchHistoryInternal(newer, false, callback);
                } else {
                    // Pending is saved too, because the merge may have moved pending messages into
                    // history.
                    saveHistoryToDisk();
                    savePendingToDisk();
                    callback.done(status);
                }
            }
        });
    }

    // Caution! not thread safe (In particular, mHistory is modified)
	private void processGetHistoryResponse(Pickleback.GetRoomHistoryResponse response) {
		ArrayList<Message> toAdd = new ArrayList<Message>();
		for (Pickleback.RoomMessage m : response.getMessagesList()) {
			if (!Message.isValid(m)) {
                continue;
			}
			Message msg = Message.newFromServer(m);
            addGlobalUserName(m.getFromId(), m.getFromName());
            // A message from the current user may be the server copy of a queued message, matched
            // by placeholder id.
            if (msg.isFromMe()) {
				int i = findPendingMessage(msg.getPlaceholderId());
				if (i >= 0) {
                    // A placeholder copy is dropped while the real message is still queued, so the
                    // local copy keeps showing.
                    if (msg.isPlaceholder())  {
                        OKLog.i(TAG, "ignoring placeholder message for own pending message");
                        continue;
                    }
					// The pending object itself moves into history with the server data, so
					// references others hold to it stay valid, and its queue state returns to not
					// pending.
					msg = mPending.remove(i);
					msg.updateWithData(m);
					msg.mQueueState = 0;
				}
			}
			// Messages are looked up by key, so a server copy meets the entry added from the
			// pending queue.
			Message existingMessage = mHistoryMap.get(msg.getKey());
			if (existingMessage != null) {
                // Take the existing message out of history; it is merged back in below
                existingMessage.updateWithData(msg);
                mHistory.remove(existingMessage);
                mHistoryMap.remove(existingMessage.getKey());
                mHistoryById.remove(existingMessage.getId());
                toAdd.add(existingMessage);
			} else {
                toAdd.add(msg);
			}
		}
		if (!toAdd.isEmpty()) {
			// Sorting the batch lets a single forward walk place every message.
			Collections.sort(toAdd, Message.comparatorBySent());

            // Track the oldest and newest fetched timestamps
            for (Message msg : toAdd) {
                mFetchOldestTimestamp = mFetchOldestTimestamp < 0 ? msg.getSent()
                        : Math.min(mFetchOldestTimestamp, msg.getSent());
                mFetchNewestTimestamp = Math.max(mFetchNewestTimestamp, msg.getUpdatedAt());
            }
            // Two-pointer merge: history messages strictly older than the next new one are
            // skipped, and otherwise the new one is inserted before them, ahead of any existing
            // message with the same sent time. History [10, 20, 30] with new [15, 30] becomes [10,
            // 15, 20, 30] and then [10, 15, 20, 30 (new), 30].
            int histDex = 0, newDex = 0;
            while (histDex < mHistory.size() && newDex < toAdd.size()) {
                Message c = toAdd.get(newDex);
                if (Message.compareBySent(mHistory.get(histDex), c) < 0) {
                    // Continue searching for the right place for new messages
                    histDex++;
                    continue;
                }
                // We should add a message here because we found the
                // position where it goes
                mHistory.add(histDex, c);
                mHistoryMap.put(c.getKey(), c);
                mHistoryById.put(c.getId(), c);
                histDex++; // step past the inserted message
                newDex++;
            }
            // We reached the end of our current history. Add all of the
            // remaining new messages at the end.
            while (newDex < toAdd.size()) {
                Message m = toAdd.get(newDex);
                mHistory.add(m);
                mHistoryMap.put(m.getKey(), m);
                mHistoryById.put(m.getId(), m);
                newDex++;
            }
			updateLastMessage();
            OKLog.i(TAG, "after process response, oldest timestamp=" + mFetchOldestTimestamp +
                  ", newest timestamp=" + mFetchNewestTimestamp);
		}
	}

	/* Adds the message to history, or updates the copy already there.
	 *  Returns true if the message was valid and added, false otherwise
	 */
	public boolean handleNewMessage(Message msg) {
        boolean savePendingToDisk = false;
		if (Message.isValid(msg.mData)) {
            addGlobalUserName(msg.getFromId(), msg.getFromName());
			if (msg.isFromMe()) {
				// As in processGetHistoryResponse, the queued message with the same placeholder id
				// takes over the incoming data and leaves the queue.
				int i = findPendingMessage(msg.getPlaceholderId());
				if (i >= 0) {
                    if (msg.isPlaceholder()) {
                        OKLog.i(TAG, "ignoring placeholder channel message for own pending message");
                        return false;
                    }
					Message pending = mPending.remove(i);
					pending.updateWithData(msg);
					pending.mQueueState = 0;
					msg = pending;
                    savePendingToDisk = true;
				}
			}

            // If the message is already in history, update with the fresher copy
            Message existingMsg = mHistoryMap.get(msg.getKey());
            if (existingMsg != null) {
                OKLog.i(TAG, "updating existing message");
                existingMsg.updateWithData(msg);
                // The existing entry is taken out of all three indexes and put back below, because
                // its sent time may have changed.
                mHistory.remove(existingMsg);
                mHistoryMap.remove(existingMsg.getKey());
                mHistoryById.remove(existingMsg.getId());
                msg = existingMsg;
            }
            // Search from the end, since new messages usually belong there
            int i = mHistory.size();
            for (; i > 0; i--) {
                Message m = mHistory.get(i - 1);
                if (Message.compareBySent(m, msg) < 0) {
                    mHistory.add(i, msg);
                    mHistoryMap.put(msg.getKey(), msg);
                    mHistoryById.put(msg.getId(), msg);
                    break;
                }
            }
            // No breaks so it means we do not have anything that should be older, insert at zero
            if (i == 0) {
                mHistory.add(0, msg);
                mHistoryMap.put(msg.getKey(), msg);
                mHistoryById.put(msg.getId(), msg);
            }

            updateLastMessage();

            // History is always saved; pending only when a queued message was consumed. The event
            // carries the room id, the room and the message object that now sits in history.
            saveHistoryToDisk();
            if (savePendingToDisk) {
                savePendingToDisk();
            }
			NotificationCenter.fire("a_newRoomMessage", getId(), this, msg);
            return true;
		}
        return false;
	}

    /**
     * Returns the keys of the history messages named in the receipt. A message that already had a
     * receipt from this reader keeps its first timestamp but is still listed, and its presence
     * alone triggers a history save.
     */
    public List<String> handleReadReceipt(Pickleback.CMReadReceipt rr) {
        // Messages not in mHistory are skipped
        ArrayList<String> updated = new ArrayList<String>();
        for (String messageId : rr.getMessageIdsList()) {
            Message message = mHistoryById.get(messageId);
            if (message != null) {
                message.addReadReceipt(rr.getReaderId(), rr.getTimestamp());
                updated.add(message.getKey());
            }
        }
        // Save history to disk if any of the messages are updated
        if (updated.size() > 0) {
            saveHistoryToDisk();
		}
        return updated;
	}

	//SENDING PATH
	private final ArrayList<PendingMessage> mPending = new ArrayList<PendingMessage>();

	/**
	 * Append message to the queue
	 */
	public void appendPendingMessage(PendingMessage pm) {
		// The last message is recomputed so the room list shows the new message straight away, and
		// the queue is saved so it survives a restart.
		mPending.add(pm);
		updateLastMessage();
		savePendingToDisk();
	}

	/**
	 * Called when sending the message has finished.
	 * On success removes the message from the pending queue.
	 */
	public void pendingMessageDone(PendingMessage pm, boolean success) {
		// Not found means handleNewMessage already received the server copy and took the message
		// out of the queue.
		int i = findPendingMessage(pm.getPlaceholderId());
		if (i<0) {
            OKLog.i(TAG, "message done but not in pending; maybe a channel message came in first");
		} else {
			if (!success) {
				// 2 is mFailed: the message stays queued, marked failed, until it is retried or
				// discarded.
				pm.mQueueState = 2;
				// Notify main UI that I'm failed
				NotificationCenter.fire("a_pendingMessageFailed", pm.getRoomId(), null, null);
			} else {
                // The message leaves the queue before handleNewMessage runs, so that call finds no
                // pending match and merges the message by key instead.
                mPending.remove(i);
                pm.mQueueState = Message.mNotPending;
				// Add the message to history ourselves; a copy already there is just updated
				handleNewMessage(pm);
			}
			savePendingToDisk();
		}
	}

	/**
	 * Marks a failed message as pending again. Doesn't remove it from the pending queue.
	 */
	public PendingMessage getFailedMessageForRetry (long placeholderId) {
		// Returns null when nothing is queued under this id or the message is not marked failed;
		// otherwise flips it back to pending and returns it for resending.
		int i = findPendingMessage(placeholderId);
		if (i<0) {
			return null;
		} else {
			PendingMessage pm = mPending.get(i);
			if (pm.mQueueState != Message.mFailed) {
				return null;
			} else {
				pm.mQueueState = Message.mPending;
				return pm;
			}
		}
	}

	/**
	 * Removes a message from the pending queue and disk.
	 */
	public boolean discardFailedMessage(long placeholderId){
		// Removes the message whatever its queue state; mLastMessage is not recomputed here.
		int i = findPendingMessage(placeholderId);
		if (i<0) {
			return false;
		} else {
			mPending.remove(i);
			savePendingToDisk();
			return true;
		}
	}


	/*
	 * The last message is the newest of the last history message and the last pending message.
	 */
	private void updateLastMessage() {
		if (mHistory.size() == 0 && mPending.size() == 0) {
			mLastMessage = Message.newFromServer(Pickleback.RoomMessage.getDefaultInstance());
		} else if (mHistory.size() == 0) {
			mLastMessage = mPending.get(mPending.size() - 1);
		} else if (mPending.size() == 0) {
			mLastMessage = mHistory.get(mHistory.size() - 1);
		} else {
			Message h = mHistory.get(mHistory.size() - 1),
					q = mPending.get(mPending.size() - 1);
			mLastMessage = Message.compareBySent(h, q) > 0 ? h : q;		// return greater value
		}
	}

	/**
	 * Linear scan returning the first index whose placeholder id matches, or -1.
	 */
	private int findPendingMessage(long placeholderId) {
		for (int i = 0; i < mPending.size(); i++) {
			if (mPending.get(i).getPlaceholderId() == placeholderId) {
				return i;
			}
		}
		return -1;
	}

	public boolean hasUserInRoom() {
		// Any presence explicitly marked in room counts, the current user's included.
		for (Pickleback.UserPresence p : mPresence.values()) {
			if (p.hasInRoom() && p.getInRoom()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With includeSelf the current user counts once and their own presence entry is skipped;
	 * without it their presence entry counts like any other. With self and A in the room and B
	 * out, both calls return 2.
	 */
	public int getInRoomCount(boolean includeSelf) {
		int s = 0;
		if (includeSelf) {
			++s;
		}
		for (Pickleback.UserPresence p : mPresence.values()) {
			if (p.getInRoom()) {
				if (includeSelf && p.getUserId().equals(AppState.INSTANCE.getMyId())) {
					continue;
				}
				++s;
			}
		}
		return s;
	}

    /**
     * Counts non-pending members other than the current user who are in the contact list.
     */
    public int getFriendCount() {
        int s = 0;
        Iterator<String> i = mUserIds.iterator();
        while (i.hasNext()) {
            String id = i.next();
            if (!AppState.INSTANCE.getMyId().equals(id) &&
                    AppState.INSTANCE.getContact(id) != null) {
                s += 1;
            }
        }
        return s;
    }

    /**
     * Non-pending members for whom hasFriendWithId holds; the current user is not excluded here.
     */
    public ArrayList<String> getFriendIdsInRoom() {
        ArrayList<String> ids = new ArrayList<String>();
        Iterator<String> i = mUserIds.iterator();
        while (i.hasNext()) {
            String id = i.next();
            if (AppState.INSTANCE.hasFriendWithId(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

	/**
	 * Reads the room's live lists through two indexes, so changing history or the queue while
	 * iterating shifts what comes next. next returns null once both lists are exhausted, and
	 * remove is not supported.
	 */
	private static class HistoryIterator implements Iterator<Message> {
		private final Room mRoom;
		private int mHistoryIndex, mQueuedIndex;

		HistoryIterator(Room room) {
			mRoom = room;
			mHistoryIndex = 0;
			mQueuedIndex = 0;
		}

		public boolean hasNext() {
			return mHistoryIndex < mRoom.mHistory.size() ||
					mQueuedIndex < mRoom.mPending.size();
		}

		public Message next() {
			if (!hasNext()) {
				return null;
			}
			if (mQueuedIndex >= mRoom.mPending.size()) {
				return mRoom.mHistory.get(mHistoryIndex++);
			}
			if (mHistoryIndex >= mRoom.mHistory.size()) {
				return mRoom.mPending.get(mQueuedIndex++);
			}
			// Both heads are compared by sent time and the older one is returned. On a tie the
			// pending message comes first, matching updateLastMessage.
			Message h = mRoom.mHistory.get(mHistoryIndex),
					q = mRoom.mPending.get(mQueuedIndex);
			if (Message.compareBySent(h, q) < 0) {
				++mHistoryIndex; // older messages come first
				return h;
			} else {
				++mQueuedIndex;
				return q;
			}
		}

		public void remove() {
			throw new RuntimeException("remove() not supported");
		}
	}


    /**
     * Public and static, so other code can recognize room files by prefix without a Room.
     */
    public static String getOnDiskFilenamePrefix() {
        return "room.";
    }

    private String onDiskFilename() {
        return getOnDiskFilenamePrefix() + getId();
    }

	private String onDiskHistoryFilename() {
		return "history." + getId();
	}

    private String onDiskPendingFilename() {
        return "pending." + getId();
    }

    /**
     * Built from the configured hostname and the room's public id.
     */
    public String getPublicUrl() {
        return "http://" + AppState.INSTANCE.getHostname() + "/r/" + mRoom.getPublicId();
    }

	/**
	 * The public id is passed through Util.prefixHash before it goes into the text.
	 */
	public String getRoomShareMessage() {
		return "Join me in the room " + Util.prefixHash(getPublicId()) + " on @SampleRooms! " + getPublicUrl();
	}

    /**
     * Builds a Contact for each member and pending user from the display name split into first and
     * last name, then appends the pending contacts and sorts. Pending contacts go last, ordered
     * among themselves by Contact.compareTo. Members follow this order: creator, other admins,
     * non-pending ahead of pending, others ahead of the current user, friends ahead of
     * non-friends, then display name ignoring case.
     */
    public List<Contact> getSortedRoomMembers() {
        List<Contact> roomMembers = new ArrayList<Contact>();
        for (String userId : getAllUserIds()) {
            String[] names = Util.getFirstAndLastName(getDisplayName(userId));
            Contact c = new Contact(Pickleback.Contact.newBuilder()
                    .setUserId(userId)
                    .setFirstName(names[0])
                    .setLastName(names[1])
                    .build());
            roomMembers.add(c);
        }

        roomMembers.addAll(mPendingContacts);
        Collections.sort(roomMembers, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                String lhsUserId = lhs.getUserId();
                String rhsUserId = rhs.getUserId();
                int rc = 0;

                if (isPendingContact(lhs) && !isPendingContact(rhs)) {
                    rc = 1;
                } else if (!isPendingContact(lhs) && isPendingContact(rhs)) {
                    rc = -1;
                }else if (isPendingContact(lhs) && isPendingContact(rhs)) {
                    rc = lhs.compareTo(rhs);
                } else if (lhsUserId.equals(rhsUserId)) {
                    rc = 0;
                } else if (lhsUserId.equals(mRoom.getCreatorId())) {
                    rc = -1;
                } else if (rhsUserId.equals(mRoom.getCreatorId())) {
                    rc = 1;
                } else if (isAdmin(lhsUserId) && !isAdmin(rhsUserId)) {
                    rc = -1;
                } else if (!isAdmin(lhsUserId) && isAdmin(rhsUserId)) {
                    rc = 1;
                }else if (isPendingUser(lhsUserId) && !isPendingUser(rhsUserId)) {
                    rc = 1;
                } else if (!isPendingUser(lhsUserId) && isPendingUser(rhsUserId)) {
                    rc = -1;
                } else if (lhsUserId.equals(AppState.INSTANCE.getMyId())) {
                    rc = 1;
                }  else if (rhsUserId.equals(AppState.INSTANCE.getMyId())) {
                    rc = -1;
                } else if (AppState.INSTANCE.hasFriendWithId(lhsUserId) &&
                        !AppState.INSTANCE.hasFriendWithId(rhsUserId)) {
                    rc = -1;
                } else if (!AppState.INSTANCE.hasFriendWithId(lhsUserId) &&
                        AppState.INSTANCE.hasFriendWithId(rhsUserId)) {
                    rc = 1;
                } else {
                    // Just compare based on display names
                    rc = getDisplayName(lhsUserId).compareToIgnoreCase(getDisplayName(rhsUserId));
                }
                return rc;
            }
        });
        return roomMembers;
    }

    public String getCommaSeparatedNames(List<String> userIds, boolean firstNamesOnly) {
        StringBuilder b = new StringBuilder();

        int count = userIds.size(), i;
        // Every name but the last is joined with ", ", then " and " goes before the last one: [a,
        // b, c] gives "A, B and C", [a] gives "A", and an empty list gives "".
        for (i = 0; i < count - 1; i++) {
            if (i > 0 ) {
                b.append(", ");
            }
            String name = firstNamesOnly ? getFirstName(userIds.get(i))
                                         : getDisplayName(userIds.get(i));
            b.append(name);
        }
        if (count > 1) {
            b.append(" and ");
        }
        if (count > 0) {
            String name = firstNamesOnly ? getFirstName(userIds.get(i))
                                         : getDisplayName(userIds.get(i));
            b.append(name);
        }
        return b.toString();
    }

    /**
     * Applied through updateData without saving to disk, as is updateDescription below.
     */
    public void updateTitle(String title) {
        updateData(mRoom.toBuilder().setTitle(title).build(), false);
    }

    public void updateDescription(String description) {
        updateData(mRoom.toBuilder().setDescription(description).build(), false);
    }

    /**
     * The derived sets are edited first and the proto lists rebuilt from them. updateData then
     * recomputes everything and saves. The rebuilt user id list holds only non-pending members, or,
     * when a pending user is removed, the other pending users too.
     * Removing any tuned-in member clears all tuned ids.
     */
    public void removeRoomMember(String memberId) {
        Pickleback.Room.Builder newBuilder = mRoom.toBuilder();
        // These in-place edits are short-lived: updateData below replaces every derived collection
        // from the new proto.
        mUserIdsInclPending.remove(memberId);
        if (mUserIds.remove(memberId)) {
            newBuilder.clearUserIds().addAllUserIds(mUserIds);
        }
        if (mPendingUsers.contains(memberId)) {
            mPendingUsers.remove(memberId);
            newBuilder.clearPendingUserIds().addAllPendingUserIds(mPendingUsers);
            newBuilder.clearUserIds().addAllUserIds(mUserIdsInclPending);
        }
        if (getTunedIds().contains(memberId)) {
            OKLog.i(TAG, "Removing tuned in celebrity from room " + memberId);
            newBuilder.clearTunedInIds();
        }

        updateData(newBuilder.build(), true);
    }

    /**
     * Approved join requests: these users are members now. A pending user is in the user id list
     * already; a pending contact (a request to join) joins it, with its name.
     */
    public void approvePendingUsers(List<String> userIds) {
        Pickleback.Room.Builder newBuilder = mRoom.toBuilder().clearPendingUserIds().clearPendingContacts();
        // Both pending lists are rebuilt, keeping only ids that were not approved.
        for (String userId : mRoom.getPendingUserIdsList()) {
            if (!userIds.contains(userId)) {
                newBuilder.addPendingUserIds(userId);
            }
        }
        for (Pickleback.Contact c : mRoom.getPendingContactsList()) {
            if (!userIds.contains(c.getUserId())) {
                newBuilder.addPendingContacts(c);
            } else {
                // The approved contact gets a name entry as well, so getDisplayName and getTitle
                // can show it from the room's own names.
                newBuilder.addUserIds(c.getUserId()).addUserNames(Pickleback.UserName.newBuilder()
                        .setId(c.getUserId()).setName(new Contact(c).getDisplayName()));
            }
        }
        updateData(newBuilder.build(), true);
    }

    /**
     * Wraps one RoomMessage proto. The proto is replaced, never mutated, and mQueueState holds one
     * of the three constants declared near the end of the class.
     */
    public static class Message {
        public static Message newFromServer(Pickleback.RoomMessage m) {
            return new Message(m);
        }

        protected Pickleback.RoomMessage mData;
        protected int mQueueState = 0;

        public static boolean isValid(Pickleback.RoomMessage m) {
            // Requires a positive sent time, a type, and at least two chat user ids when the type
            // is 6.
            return m.getSent() > 0 && m.hasType() && !(m.getType() == 6 && m.getChatUserIdsCount() < 2);
        }

        private Message (Pickleback.RoomMessage data) {
            mData = data;
        }

        private Message () {
            mData = Pickleback.RoomMessage.getDefaultInstance();
        }

        public void updateWithData (Message msg) {
            // Replaces the data wholesale, so local additions such as read receipts survive only
            // if the new data has them too.
            mData = msg.mData;
        }

        public void updateWithData (Pickleback.RoomMessage data) {
            mData = data;
        }

        public boolean hasPendingThumb(){ return getPendingThumb() != null; }

        public RawImage getPendingThumb() {
            // Subclasses may override
            return null;
        }

        public boolean isFromMe() {
            // Compares the sender id with the current user's id, which getFromId never lets be
            // null.
            return getFromId().equals(AppState.INSTANCE.getMyId());
        }

        public boolean isPlaceholder() {
            return mData.getIsPlaceholder();
        }

        public long getPlaceholderId() {
            return mData.getPlaceholderId();
        }

        public long getSent() {
            return mData.getSent();
        }

        public long getUpdatedAt() {
            return mData.getUpdatedAt();
        }

        public String getId() {
            return mData.getId();
        }

        public String getRoomId(){
            return mData.getRoomId();
        }

        public String getFromId() {
            return mData.getFromId();
        }

        public String getFromName() {
            return mData.getFromName();
        }

        public String getBody() {
            return mData.getBody();
        }

        public String getDegradeText() {
            return mData.getDegradeText();
        }

        public int getType() {
            return mData.getType();
        }

        public boolean hasThumbnailUrl() {
            return mData.hasThumbnailUrl();
        }

        public String getThumbnailUrl() {
            return mData.getThumbnailUrl();
        }

        public String getImageUrl() {
            return mData.getImageUrl();
        }

        public String getVideoUrl() {
            return mData.getVideoUrl();
        }

        public boolean hasReadReceipts() {
            return mData.getReadReceiptsCount() > 0;
        }

        public String getNewTitle() {
            return mData.getNewTitle();
        }

        public String getTitle() {
            return mData.getTitle();
        }

        public long getDuration() {
            return mData.getDuration();
        }

        public int getVideoWidth() {
            return mData.getVideoWidth();
        }

        public int getVideoHeight() {
            return mData.getVideoHeight();
        }

        public double getLat() {
            return mData.getLat();
        }

        public double getLng() {
            return mData.getLng();
        }

        public int getStickerId() {
            return mData.getStickerId();
        }

        public String getYoutubeId() {
            return mData.getYoutubeId();
        }

        public List<Pickleback.RoomMessage.UserChatted> getChatUserIds() {
            return mData.getChatUserIdsList();
        }


        public List<String> getInvitedUserIdsList() {
            return mData.getInvitedUserIdsList();
        }


        public List<Pickleback.RoomMessage.PhotoStackImage> getImages() {
            return mData.getImagesList();
        }

        public Pickleback.RoomMessage.MessageAction getAction() {
            return mData.hasAction() ? mData.getAction() : null;
        }

		/**
		 * Looks the room up by the message's room id. A message that is not a doorbell becomes
		 * camera text; a doorbell in a group names the single summoned user or everyone; a
		 * doorbell in a private room names the partner. An unknown room gives generic text.
		 */
		public String getCalledMessageText()  {
            Room room = AppState.INSTANCE.getRoom(mData.getRoomId());
            String s;
            if (room != null) {
                String nickname = room.getFromName(this);
                String callee = "everyone to this room";
                if (!mData.getDoorbell()) {
                    s = isFromMe() ? "You turned on camera" :
                        nickname + " turned on camera";
                } else if (room.isGroupRoom()) {
                    if (mData.getUserIdsCount() == 1) {
                        callee = room.getFirstName(mData.getUserIds(0));
                    }
                    s = nickname + " summoned " + callee;
                } else {
                    String otherName = room.getFirstName(room.getPartnerIdInPrivateRoom());
                    s = isFromMe() ? "You summoned " + otherName : otherName + " summoned you";
                    }
            } else { // room not known
                s = !mData.getDoorbell() ? "Someone turned on camera" :
                        "Someone summoned everyone to this room";
            }

            return s;
		}

        /**
         * Exactly the types that getFeatureObjectText names with their own words.
         */
        public boolean isFeatureableOnStage() {
            switch (getType()) {
                case 1:
                case 2:
                case 10:
                case 15:
                    return true;
                default:
                    return false;
            }
        }

        public String getFeatureObjectText() {
            String text;
            switch (getType()) {
                case 1:
                    text = "video";
                    break;
                case 2:
                    text = "photo";
                    break;
                case 10:
                    text = "YouTube video";
                    break;
                case 15:
                    text = "photo stack";
                    break;
                default:
                    text = "message";
                    break;
            }
            return text;
        }

        /**
         * Falls back to an empty Room when the room is unknown, which only supports name lookups.
         * With feature user ids the text lists their first names; otherwise it is built as
         * subject, action, object, preposition and target. SHRINK and ENLARGE blank the last two
         * words, and trim removes the trailing spaces that leaves.
         */
        public String getFeatureMessageText() {
            String text;

            String roomId = mData.getRoomId();
            Room room = AppState.INSTANCE.getRoom(roomId);
            if (room==null) {
                room = new Room();
            }

            if (mData.getFeatureUserIdsCount() >= 1) {
                String userStr = room.getCommaSeparatedNames(mData.getFeatureUserIdsKeys(), true);
                text = userStr + " used Stage.";
            } else {
                String object = "a tile";
                String action = null;
                String preposition = "to";
                String target = "Stage";
                String subject = room.getFirstName(mData.getFromId());
                if (mData.getFromId().equals(AppState.INSTANCE.getMyId())) {
                    subject = "You";
                }

                String ftype = mData.getFeatureType();
                if (ftype.equals("REMOVE_ALL")) {
                    text = subject + " closed Stage";
                } else {
                    String title = null;
                    if (ftype.equals("ADD")) {
                        action = "added";
                    } else if (ftype.equals("REPLACE")) {
                        action = "added";
                    } else if (ftype.equals("REMOVE")) {
                        action = "removed";
                        preposition = "from";
                    } else if (ftype.equals("SHRINK")) {
                        action = "shrunk";
                        preposition = "";
                        target = "";
                    } else if (ftype.equals("ENLARGE")) {
                        action = "enlarged";
                        preposition = "";
                        target = "";
                    }

                    ftype = mData.getTileType();
                    if (ftype.equals("PHOTO")) {
                        object = "a photo";
                    } else if (ftype.equals("PHOTO_STACK")) {
                        if (mData.getImageCount() == 1) {
                            object = "a photo";
                        } else {
                            object = "a photo stack";
                        }
                    } else if (ftype.equals("VIDEO")) {
                        if (mData.hasTitle()) {
                            title = mData.getTitle();
                            // Long titles are cut to 40 characters with the ellipsis: a
                            // 45-character title becomes its first 37 characters plus "...".
                            if (title.length() > 40) {
                                title = title.substring(0, 37) + "...";
                            }
                            title = "\"" + title + "\"";
                            object = title;
                        } else {
                            object = "a video";
                        }
                    } else if (ftype.equals("STREAM")) {
                        String s = "";
                        if (mData.getPublisherIdsCount()==0) {
                            s = "a stream";
                        } else {
	                        // In this mode the current user is left out of the publisher names; if
	                        // nobody else is publishing, the object stays empty.
	                        if (mData.getIsSpecialOneOnOneMode()) {
		                        List<String> activePublisherIds = new ArrayList<String>(mData.getPublisherIdsCount());
		                        for (String uid : mData.getPublisherIdsList()) {
			                        if (!uid.equals(AppState.INSTANCE.getMyId())) {
				                        activePublisherIds.add(uid);
			                        }
		                        }
                                if (activePublisherIds.size() > 0) {
                                    s = room.getCommaSeparatedNames(activePublisherIds, true);
                                }
                            } else {
                                s = room.getCommaSeparatedNames(mData.getPublisherIdsList(), true);
                            }
                        }
                        object = s;
                    }

                    text = subject + " " + action + " " + object + " " + preposition + " " + target;
                    text = text.trim();
                }
            }

            return text;
        }

        public Point getThumbnailSize() {
            Point p;
            if (!mData.hasThumbnailSize()) {
                p = null;
            } else {
                Pickleback.ImageDims dims = mData.getThumbnailSize();
                p = new Point(dims.getW(), dims.getH());
            }
            return p;

        }

        /**
         * These types count as room events, which needsReadReceiptFromMe excludes from read
         * receipts.
         */
        public boolean isRoomEvent() {
            int type = mData.getType();
            return type == 3
                    || type == 4
                    || type == 6
                    || type == 9
                    || type == 11
                    || type == 16
                    || type == 8;
        }

        public String getKey() {
            return getKey(mData);
        }

        /**
         * A message that carries a placeholder id is keyed by it even once it also has a server
         * id, so the queued copy and the server copy of the same message share one key.
         */
        public static String getKey(Pickleback.RoomMessage data) {
            return data.hasPlaceholderId() ? "ph" + data.getPlaceholderId() : data.getId();
        }

        public boolean isPending() { return mQueueState == mPending; }
        public boolean isFailed() { return mQueueState == mFailed; }

        /**
         * The sender shows as the first word of their room name, or "You". Text messages put the
         * name in <b> tags for the room list; invites name the first invited user and count the
         * rest.
         */
        public String getTextForRoomList(Room room) {
            String fromID = "Unknown";
            String[] name_array = room.getFromName(this).split(" ");
            if (name_array.length > 0) {
                fromID = name_array[0];
            }
            if (isFromMe()) {
                fromID = "You";
            }
            String text;
            switch (mData.getType()) {
                case 0: // text
                    text = "<b>" + fromID + ":</b> " + mData.getBody();
                    break;
                case 1: // video
                    text = fromID + " shared a video";
                    break;
                case 10: // YouTube video
                    text = fromID + " shared a video";
                    break;
                case 2: // photo
                    text = fromID + " shared a photo";
                    break;
                case 7: // sticker
                    text = fromID + " sent a sticker";
                    break;
                case 5: // location
                    text = fromID + " shared a location";
                    break;
                case 4: { // invite
                    // Show the first invited user's name, then how many others were invited
                    String invitedNames = mData.getInvitedUserNamesValue(mData.getInvitedUserIds(0));
                    if (mData.getInvitedUserIdsCount() > 1) {
                        int moreCount = mData.getInvitedUserIdsCount() - 1;
                        invitedNames += " and " + moreCount + Util.pluralize(" other", " others", moreCount);
                    }

                    text = fromID + " invited " + invitedNames + " to the room.";
                    break;
                }
                case 6: // video chat
                    if (mData.getChatUserIdsCount() > 2) {
                        String names = room.getCommaSeparatedNames(mData.getChatUserIdsKeys(), false);
                        text = names + " video chatted.";
                    } else {
                        text = !mData.hasBody() ? fromID + " video chatted." : mData.getBody();
                    }
                    break;
                case 3: // camera / summon
                    text = getCalledMessageText();
                    break;
                case 8: // room image
                    text = fromID + " changed the room image.";
                    break;
                case 9: // room title
                    text = fromID + " changed the room title to " + mData.getNewTitle() + ".";
                    break;
                case 16: // Stage
                    text = getFeatureMessageText();
                    break;
                case 11:
                    text = mData.getBody();
                    break;
                default:
                    text = mData.getBody();
            }
            return text;
        }

        public String getReadReceiptText(Room room) {
            String receipt;

            // No receipts gives ""; one gives "Seen by" and a first name; two to five give only
            // the first names, such as "Ann, Bo and Cy"; more than five give a count.
            int numReceipts = mData.getReadReceiptsCount();
            if (numReceipts == 0) {
                receipt = "";
            } else if (numReceipts == 1) {
                // Grab the only user ID for a single receipt
                String userId = mData.getReadReceipts(0).getUserId();
                receipt = "Seen by " + room.getFirstName(userId);
            } else if (numReceipts > 5) {
                receipt = String.format("Seen by %d people", numReceipts);
            } else {
                receipt = room.getCommaSeparatedNames(mData.getReadReceiptsKeys(), true);
            }
            return receipt;
        }

        public void addReadReceipt(String userId, long timestamp) {
            // Only the first receipt from each user is kept; later timestamps from the same reader
            // are ignored.
            if (!mData.containsReadReceiptsKey(userId)) {
                mData = mData.toBuilder()
                        .addReadReceipts(Pickleback.RoomMessage.ReadReceipt.newBuilder()
                                .setUserId(userId)
                                .setTimestamp(timestamp)
                                .build())
                        .build();
            }
        }

        public boolean needsReadReceiptFromMe() {
            // Asks for a receipt only for another user's message that is not a placeholder, has a
            // server id, is not a room event, and has no receipt from the current user yet.
            return !isFromMe() && !isPlaceholder() && mData.hasId() && !isRoomEvent()
                    && !mData.containsReadReceiptsKey(AppState.INSTANCE.getMyId());
        }

        protected static final int mNotPending = 0, mPending = 1, mFailed = 2;

        public Pickleback.RoomMessage getData() {
            return mData;
        }

        @Override
        public String toString() {
            return "RoomMessage<" + mData.toString() + ">";
        }

        @Override
        public boolean equals(Object o) {
            // Placeholders are equal by placeholder id, other messages by server id; hashCode
            // below uses the same split, so the two agree.
            if (this == o) {
                return true;
            }

            if (!(o instanceof Message)) {
                return false;
            }

            Message m = (Message)o;

            if (isPlaceholder() != m.isPlaceholder()) {
                return false;
            }

            if (isPlaceholder()) {
                return getPlaceholderId() == m.getPlaceholderId();
            }

            return getId().equals(m.getId());
        }

        @Override
        public int hashCode() {
            if (isPlaceholder()) {
                return hashCodeFromLong(getPlaceholderId());
            }
            return getId().hashCode();
        }

        private static int hashCodeFromLong(long value) {
            // Folds the high 32 bits into the low 32 bits, the same value Long.hashCode gives.
            return (int)(value ^ (value >>> 32));
        }

        public static Comparator<Message> comparatorBySent() {
            return new Comparator<Message>() {
                @Override
                public int compare(Message m1, Message m2) {
                    return Message.compareBySent(m1, m2);
                }
            };
        }

        /**
         * Only sent times are compared, and equal times give 0, so the stable Collections.sort
         * keeps messages with the same sent time in their existing order.
         */
        public static int compareBySent(Message m1, Message m2) {
            if (m1 == m2) {
                return 0;
            }
            long s1 = m1.mData.getSent();
            long s2 = m2.mData.getSent();
            if (s1 == s2) {
                return 0;
            }

            return s1 < s2 ? -1 : 1;
        }
    }

	/**
	 * A queued outgoing message. Subclasses supply the record written to the pending file and the
	 * task MessageSenderService runs to send it.
	 */
	public static abstract class PendingMessage extends Message {

		public PendingMessage(Pickleback.RoomMessage msg) {
			super(msg);
		}

		public abstract Pickleback.SavedPendingMessage getMessageToSave();
		public abstract MessageSenderService.Task getTask(Room roomTo);

		/**
		 * Chooses the subclass from the saved message's type: text and sticker, photo, or video.
		 * Any other type is reported and returns null. Every message restored here is marked
		 * failed, so it waits for an explicit retry.
		 */
		public static PendingMessage parseDelimitedFrom(InputStream inputStream) throws IOException {
			Pickleback.SavedPendingMessage m = Pickleback.SavedPendingMessage.parseDelimitedFrom(inputStream);
			if (m == null) {
				return null;
			}
			PendingMessage pm;
			switch(m.getMessage().getType()) {
				case 0: // text
				case 7: // sticker
					pm = PendingTextMessage.createFrom(m); break;
				case 2: // photo
					pm = PendingImageMessage.createFrom(m); break;
				case 1: // video
					pm = PendingVideoMessage.createFrom(m); break;
				default:
					pm = null;
					Util.logException(new Throwable("Error! bad saved pending message: " + m));
					break;
			}
			if (pm != null) {
				pm.mQueueState = mFailed;
			}
			return pm;
		}

	}


	/**
	 * Source for placeholder ids; each pending message gets a random int.
	 */
	private static final Random sRandom = new SecureRandom();
	static void fillCommonFieldsInPendingMessage(Room room, Pickleback.RoomMessage.Builder b) {
		b.setPlaceholderId(sRandom.nextInt());
		b.setFromId(AppState.INSTANCE.getMyId());
		b.setRoomId(room.getId());
		// The sent time is at least one after the room's last message, so the new message sorts
		// last even if the clock is behind: a last message sent at 5000 with now at 4990 gives
		// 5001.
		long ts = Math.max(room.mLastMessage != null? room.mLastMessage.getSent()+1 : 0, Util.now());
		b.setSent(ts);
	}

    public boolean isPending() {
        return mIsPendingRoom;
    }

    public List<String> getPendingUserIds() {
        ArrayList<String> pendingUsers = new ArrayList<String>();
        for (String userId : mPendingUsers) {
            pendingUsers.add(userId);
        }
        return pendingUsers;
    }

    public boolean isPendingUser(String userId) {
        return mPendingUsers.contains(userId);
    }


    public List<Contact> getPendingContacts() {
        return new ArrayList<Contact>(mPendingContacts);
    }

    public boolean isPendingContact(Contact c) {
        return mPendingContacts.contains(c);
    }

    public String getPendingRoomInviterId() {
        // Uses the inviter recorded for the current user, and the room creator when none is
        // recorded.
        String inviterId = mRoom.getInvitedByIdsValue(AppState.INSTANCE.getMyId());
        // Fall back to the room creator when no inviter is recorded
        if (inviterId == null) {
            inviterId = mRoom.getCreatorId();
        }
        return inviterId;
    }

    public String getPendingRoomText() {
        String inviterId = getPendingRoomInviterId();
        // The inviter's name comes from the proto's own per-room name map.
        return mRoom.getUserNamesValue(inviterId) + " invited you";
    }

    public long getCreatedAt() {
        return mRoom.getCreatedAt();
    }

    public int getFriendsMemberCount() {
        // The server's friend count is used when nonzero; otherwise members who are friends are
        // counted locally.
        int count = mRoom.getFriendsMemberCount();
        if (count == 0) {
            count = getFriendIdsInRoom().size();
        }
        return count;
    }

    public int getPeopleMemberCount() {
        // The server's count is used when nonzero; otherwise the non-pending members are counted.
        int count = mRoom.getPeopleMemberCount();
        if (count == 0) {
            count = getUserIds().size();
        }
        return count;
    }

    public boolean matchesSearchFilter(String filter) {
        // A room matches when its computed title, its description or its public id contains the
        // filter according to Util.stringContains.
        return Util.stringContains(getTitle(), filter)
                || Util.stringContains(getDescription(), filter)
                || Util.stringContains(getPublicId(), filter);
    }
}
