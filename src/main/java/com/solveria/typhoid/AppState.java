package com.solveria.typhoid;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.FollowersList;
import com.solveria.typhoid.model.PendingRoomInvites;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.RoomList;
import com.solveria.typhoid.model.SuggestedFriendsList;
import com.solveria.typhoid.model.User;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The app's process-wide state: the logged-in user and their session, rooms, friends and
 * suggestions, the server config, and the shared threads and fonts. init() starts everything the
 * app needs, in the order their code requires; BaseActivity runs it for the first screen of a
 * process. Everything but the documented getters runs on the main thread.
 */
public enum AppState {
    INSTANCE;

    private static final String TAG = Util.getLogTag(AppState.class);
    /** Fired when a config from the server has been taken (getConfig()). */
    public static final String CONFIG_UPDATED = "configUpdated";
    /** Files in the app's files dir. */
    private static final String ACTIVE_USER_FILE = "activeUser";
    private static final String FRIENDS_FILE = "friends";
    private static final String CONFIG_FILE = "config";
    /** Keys in getPrefs(). */
    private static final String PREF_GCM_TOKEN = "gcmToken";
    private static final String PREF_DEVICE_TRACKING_ID = "deviceTrackingId";
    /** How long no screen may be resumed before the app counts as in the background. */
    private static final long BACKGROUND_DELAY_MS = 1000;
    /** Drawer rows of the badges, as NavigationAdapter numbers them. */
    private static final int BADGE_ROOMS = 0;
    private static final int BADGE_PEOPLE = 1;

    public enum Network {
        FACEBOOK,
        TWITTER,
        INSTAGRAM
    }

    public interface GetRoomCallback {
        /** room is non-null whenever status.ok(). */
        void callback(Status status, Room room);
    }

    public interface UserGraphOpCallback {
        void onAddedUser(Status status, String userId);
        void onRemovedUser(Status status, String userId);
        void onBlockedUser(Status status, String userId);
        void onUnblockedUser(Status status, String userId);
    }

    public interface RoomSearchPeopleCallback {
        void appendUsers(String query, List<Contact> people);
    }

    public interface RoomSearchRoomsCallback {
        void appendRooms(String query, List<Room> rooms);
    }

    public Context context;
    /** Posts to the main thread. */
    public Handler handler;
    public ScheduledExecutorService executor;
    /** One thread, so file writes happen in the order they were queued. */
    public Executor saveToDiskExecutor;
    public Executor imageLoadExecutor;

    public Typeface fontRegular;
    public Typeface fontItalic;
    public Typeface fontLight;
    public Typeface fontMedium;
    public Typeface fontBold;
    public Typeface fontLeagueGothic;

    public String userAgent;
    public boolean isDev;
    public boolean isProd;
    public boolean emailAvailable;
    /** Initial mute state of the user's own avatar. */
    public boolean audioMuted;
    public boolean videoMuted;

    private boolean mInited;
    private boolean mAppActive;
    // Read from network threads.
    private volatile User mActiveUser;
    private volatile Pickleback.Config mConfig = Pickleback.Config.getDefaultInstance();

    private final RoomList mRooms = new RoomList();
    private final Map<String, Contact> mFriends = Collections.synchronizedMap(new LinkedHashMap<String, Contact>());
    private final Set<String> mAddingFriends = new HashSet<String>();
    private SuggestedFriendsList mSuggestedFriends = new SuggestedFriendsList();
    private FollowersList mFollowers = new FollowersList();
    private boolean mFetchingSuggestedFriends;
    private PendingRoomInvites mPendingRoomInvites = new PendingRoomInvites();
    private final Map<Network, List<Contact>> mNetworkFriends = new HashMap<Network, List<Contact>>();
    private final Map<Network, List<Contact>> mNetworkFollowers = new HashMap<Network, List<Contact>>();

    private final Map<Integer, Pickleback.Sticker> mStickers = new LinkedHashMap<Integer, Pickleback.Sticker>();
    private String mStickerImagesBaseUrl = "";
    private boolean mStickersLoading;
    private boolean mStickersLoaded;

    private BroadcastReceiver mDownloadReceiver;

    private final Runnable mGoToBackground = new Runnable() {
        @Override
        public void run() {
            if (mAppActive) {
                mAppActive = false;
                NotificationCenter.fire(Constants.ACTION_APP_BACKGROUNDING);
            }
        }
    };

    /**
     * Starts the app. Must run on the main thread: Channel and RoomManager bind handlers to it.
     */
    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        executor = Executors.newScheduledThreadPool(2, new Util.NamedThreadFactory("AppState.executor"));
        saveToDiskExecutor = Executors.newSingleThreadExecutor(new Util.NamedThreadFactory("AppState.saveToDisk"));
        imageLoadExecutor = Executors.newFixedThreadPool(2, new Util.NamedThreadFactory("AppState.imageLoad"));

        String env = context.getString(R.string.env);
        isDev = "dev".equals(env);
        isProd = "prod".equals(env);

        OKLog.useAndroidLog = !isProd;
        openLogFile();
        Crashlytics.start(context);
        OKLog.crashlyticsLog = true;

        userAgent = "Typhoid/" + appVersionName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        emailAvailable = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .resolveActivity(context.getPackageManager()) != null;
        // The app ships no font files; the platform's families stand in for its typefaces.
        fontRegular = Typeface.create("sans-serif", Typeface.NORMAL);
        fontItalic = Typeface.create("sans-serif", Typeface.ITALIC);
        fontLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        fontMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        fontBold = Typeface.create("sans-serif", Typeface.BOLD);
        fontLeagueGothic = Typeface.create("sans-serif-condensed", Typeface.BOLD);

        PicklebackClient.INSTANCE = new PicklebackClient();
        PicklebackClient.INSTANCE.initWithActivity(context);

        Channel.INSTANCE.initWithApplicationContext(context);
        RoomManager.INSTANCE.initWithApplicationContext(context);
        AvatarCache.INSTANCE.init(context);
        // Registered before TopNotifications, so a channel event has updated the model by the
        // time its notification code reads the room.
        registerForChannelEvents();
        TopNotifications.INSTANCE.init();

        NotificationCenter.register(Constants.ACTION_SESSION_EXPIRED, this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object arg1, Object arg2) {
                if (mActiveUser != null) {
                    OKLog.w(TAG, "session expired, logging out");
                    logout();
                    Intent intent = new Intent(context, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            }
        });
        // Messages sent while the channel was down are picked up with the room list.
        NotificationCenter.register(Constants.ACTION_CHANNEL_CONNECTED, this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object arg1, Object arg2) {
                fetchRooms();
            }
        });

        mConfig = loadConfigFromDisk();
        mActiveUser = loadActiveUserFromDisk();
        if (mActiveUser != null) {
            loadFriendsFromDisk();
            loadRoomsFromDisk();
        }
        Room.loadGlobalUserNames(context);

        Analytics.init(context, trackingIdFor(mActiveUser));
        // The install referrer InstallReceiver kept goes with every event.
        String referrer = context.getSharedPreferences(Constants.SHARED_PREFS_KEY, Context.MODE_PRIVATE)
                .getString(Constants.SHARED_PREFS_REFERRER_KEY, null);
        if (referrer != null) {
            Analytics.registerSuperProperty("referrer", referrer);
        }
        // Queued events go out when the app leaves the screen.
        NotificationCenter.register(Constants.ACTION_APP_BACKGROUNDING, this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object arg1, Object arg2) {
                Analytics.flush();
            }
        });
        // Flags.sFlagValues holds the native defaults; the codecs load before any stream exists.
        Native.loadModules();
        Native.createAudioEngine();

        mInited = true;
        if (mActiveUser != null) {
            onSessionLoaded();
        } else {
            // Sign-up reads the config too (Facebook permissions).
            fetchConfig(null);
        }
    }

    public boolean isInited() {
        return mInited;
    }

    /** From BaseActivity.onResume. */
    void onActivityResumed() {
        handler.removeCallbacks(mGoToBackground);
        if (!mAppActive) {
            mAppActive = true;
            NotificationCenter.fire(Constants.ACTION_APP_FOREGROUNDING);
        }
    }

    /**
     * From BaseActivity.onPause. The next screen's onResume cancels the switch to background, so
     * moving between screens fires nothing.
     */
    void onActivityPaused() {
        handler.removeCallbacks(mGoToBackground);
        handler.postDelayed(mGoToBackground, BACKGROUND_DELAY_MS);
    }

    /** True while one of the app's screens is in the foreground. */
    public boolean getAppActive() {
        return mAppActive;
    }

    /* ---------------------------------------------------------------------------------------
     * User and session
     */

    /** The logged-in user's id, or "" when logged out. Any thread. */
    public String getMyId() {
        User user = mActiveUser;
        return user != null ? user.getId() : "";
    }

    /** Any thread. */
    public User getActiveUser() {
        return mActiveUser;
    }

    /**
     * Stores the user that just logged in and opens their server session (checkSession, the only
     * reply whose pb.sid cookie is kept). cb runs on the main thread; when ok, getActiveUser() is
     * the user. On failure the user is forgotten again.
     */
    public void setLoggedInUser(Pickleback.User user, final Rpc.StatusCallback cb) {
        mActiveUser = new User(user);
        saveActiveUserToDisk();
        if (!Util.isNullOrEmpty(user.getMixpanelId())) {
            Analytics.trackingId(user.getMixpanelId());
        }
        checkSession(new Rpc.StatusCallback() {
            @Override
            public void done(Status status) {
                if (!status.ok()) {
                    OKLog.w(TAG, "checkSession failed: " + status);
                    clearActiveUser();
                }
                cb.done(status);
            }
        });
    }

    /**
     * Proves the user with their auth key (SHA-256 of "date|authKey", as a session refresh does)
     * and keeps the session cookie of the reply.
     */
    private void checkSession(final Rpc.StatusCallback cb) {
        final User user = mActiveUser;
        PicklebackClient.INSTANCE.sessionRequest(new Rpc.Callback<Pickleback.RefreshSessionRequest>() {
            @Override
            public void done(Status status, Pickleback.RefreshSessionRequest req) {
                if (!status.ok()) {
                    cb.done(status);
                    return;
                }
                PicklebackClient.INSTANCE.CheckSession(req, new Rpc.Callback<Pickleback.LoginResponse>() {
                    @Override
                    public void done(Status status, Pickleback.LoginResponse response) {
                        if (status.ok() && response.hasUser() && mActiveUser == user) {
                            user.updateData(response.getUser());
                            saveActiveUserToDisk();
                        }
                        cb.done(status);
                    }
                });
            }
        });
    }

    /**
     * Starts a session for the active user, after login or at start-up with a user on disk: the
     * config, then the channel; rooms, friends, suggestions and stickers; push registration.
     */
    public void onSessionLoaded() {
        fetchConfig(new Runnable() {
            @Override
            public void run() {
                Channel.INSTANCE.connectWithCookie(PicklebackClient.INSTANCE.getSessionCookie());
            }
        });
        fetchRooms();
        fetchFriends();
        fetchSuggestedFriends(true);
        loadStickers();
        registerForPush();
    }

    public void saveActiveUserToDisk() {
        User user = mActiveUser;
        if (user == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            user.writeTo(out);
        } catch (IOException e) {
            Util.logException(TAG, e);
            return;
        }
        writeFile(ACTIVE_USER_FILE, out.toByteArray());
    }

    private User loadActiveUserFromDisk() {
        try {
            FileInputStream fis = context.openFileInput(ACTIVE_USER_FILE);
            try {
                return User.parseFrom(fis);
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            // A file cut short parses to nothing.
            Util.logException(TAG, e);
            return null;
        }
    }

    /** Whether a user is logged in, without starting the app (for the push service). */
    public static boolean hasActiveUserOnDisk(Context ctx) {
        return ctx.getFileStreamPath(ACTIVE_USER_FILE).exists();
    }

    private void clearActiveUser() {
        mActiveUser = null;
        context.deleteFile(ACTIVE_USER_FILE);
    }

    /**
     * Forgets the user and everything of theirs: session, channel, rooms and their files,
     * friends, suggestions and the session log. Does not change screens.
     */
    public void logout() {
        Analytics.track(Analytics.EVENT_LOGOUT);
        clearActiveUser();
        PicklebackClient.INSTANCE.clearSessionCookie();
        Channel.INSTANCE.disconnect();
        for (Room room : mRooms.getRooms()) {
            mRooms.deleteRoom(context, room.getId());
        }
        mRooms.clear();
        mFriends.clear();
        context.deleteFile(FRIENDS_FILE);
        mAddingFriends.clear();
        mSuggestedFriends = new SuggestedFriendsList();
        mFollowers = new FollowersList();
        mPendingRoomInvites = new PendingRoomInvites();
        mNetworkFriends.clear();
        mNetworkFollowers.clear();
        Analytics.clearSuperProperties();
        Analytics.trackingId(trackingIdFor(null));
        OKLog.deleteLogFile();
        openLogFile();
        NotificationCenter.fire(Constants.ACTION_ROOMS_RELOADED);
    }

    /**
     * The user's analytics id, or else one made up for this install and kept.
     */
    private String trackingIdFor(User user) {
        if (user != null && !Util.isNullOrEmpty(user.getMixpanelId())) {
            return user.getMixpanelId();
        }
        SharedPreferences prefs = getPrefs();
        String id = prefs.getString(PREF_DEVICE_TRACKING_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_TRACKING_ID, id).commit();
        }
        return id;
    }

    /**
     * Keeps the push token and, when a session exists, gives it to the server. Called by the push
     * service on its own thread, possibly before the app was started.
     */
    public static void setGcmToken(Context ctx, final String token) {
        ctx.getSharedPreferences(Constants.SHARED_PREFS_KEY, Context.MODE_PRIVATE).edit()
                .putString(PREF_GCM_TOKEN, token).commit();
        if (INSTANCE.isInited()) {
            INSTANCE.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (INSTANCE.mActiveUser != null) {
                        INSTANCE.uploadGcmToken(token);
                    }
                }
            });
        }
    }

    private void registerForPush() {
        String token = getPrefs().getString(PREF_GCM_TOKEN, "");
        if (token.length() > 0) {
            uploadGcmToken(token);
        } else {
            // onRegistered (GCMIntentService) brings the token to setGcmToken.
            GCMRegistrar.register(context, context.getString(R.string.gcm_sender_id));
        }
    }

    private void uploadGcmToken(String token) {
        PicklebackClient.INSTANCE.RegisterDevice(Pickleback.RegisterDeviceRequest.newBuilder().setGcmToken(token).build(),
                new Rpc.Callback<Pickleback.EmptyResponse>() {
            @Override
            public void done(Status status, Pickleback.EmptyResponse response) {
                if (!status.ok()) {
                    OKLog.w(TAG, "couldn't register the push token: " + status);
                }
            }
        });
    }

    /* ---------------------------------------------------------------------------------------
     * Config and settings
     */

    /** Never null: the last config from the server (kept on disk), else the default. Any thread. */
    public Pickleback.Config getConfig() {
        return mConfig;
    }

    private void fetchConfig(final Runnable then) {
        PicklebackClient.INSTANCE.GetConfig(Pickleback.EmptyRequest.getDefaultInstance(),
                new Rpc.Callback<Pickleback.Config>() {
            @Override
            public void done(Status status, final Pickleback.Config config) {
                if (status.ok()) {
                    mConfig = config;
                    NotificationCenter.fire(CONFIG_UPDATED);
                    saveToDiskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            writeFile(CONFIG_FILE, config.toByteArray());
                        }
                    });
                } else {
                    OKLog.w(TAG, "couldn't fetch the config: " + status);
                }
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    private Pickleback.Config loadConfigFromDisk() {
        try {
            FileInputStream fis = context.openFileInput(CONFIG_FILE);
            try {
                return Pickleback.Config.parseFrom(fis);
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            return Pickleback.Config.getDefaultInstance();
        }
    }

    public SharedPreferences getPrefs() {
        return context.getSharedPreferences(Constants.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    }

    /** A Runnable that runs r on the main thread. */
    public Runnable wrapOnMainThread(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                handler.post(r);
            }
        };
    }

    /** The web host of the server (pb_host without its scheme), for public room links. */
    public String getHostname() {
        return Uri.parse(context.getString(R.string.pb_host)).getEncodedAuthority();
    }

    /* ---------------------------------------------------------------------------------------
     * Rooms
     */

    /** The room if the user holds it (is a member), else null. */
    public Room getRoom(String id) {
        return mRooms.getRoom(id);
    }

    public Room getOrInsertRoom(String id) {
        return mRooms.getOrInsertRoom(id);
    }

    /**
     * The held room, or else the room from the server, which is kept if the user is in it. cb
     * runs on the main thread.
     */
    public void getRoomAsync(final String id, final GetRoomCallback cb) {
        Room room = mRooms.getRoom(id);
        if (room != null) {
            cb.callback(Status.OK, room);
            return;
        }
        PicklebackClient.INSTANCE.GetRoom(id, Pickleback.GetRoomRequest.getDefaultInstance(),
                new Rpc.Callback<Pickleback.GetRoomResponse>() {
            @Override
            public void done(Status status, Pickleback.GetRoomResponse response) {
                if (!status.ok()) {
                    cb.callback(status, null);
                } else if (!response.hasRoom()) {
                    cb.callback(new Status(PBError.ErrorCode.NOT_FOUND, "no room " + id), null);
                } else {
                    Room held = mRooms.getRoom(id);
                    boolean inserted = held == null;
                    if (inserted) {
                        Room fetched = Room.newRoom(response.getRoom());
                        if (!fetched.getAllUserIds().contains(getMyId())) {
                            cb.callback(status, fetched);
                            return;
                        }
                        held = mRooms.getOrInsertRoom(id);
                    }
                    held.updateData(response.getRoom(), true);
                    if (inserted) {
                        NotificationCenter.fire(Constants.ACTION_ROOMS_RELOADED);
                    }
                    cb.callback(status, held);
                }
            }
        });
    }

    /** Leaves on the server and forgets the room here at once. Unknown ids are fine. */
    public void leaveRoom(final String id) {
        PicklebackClient.INSTANCE.LeaveRoom(id, Pickleback.EmptyRequest.getDefaultInstance(),
                new Rpc.Callback<Pickleback.EmptyResponse>() {
            @Override
            public void done(Status status, Pickleback.EmptyResponse response) {
                if (!status.ok()) {
                    OKLog.w(TAG, "couldn't leave room " + id + ": " + status);
                }
            }
        });
        if (mRooms.getRoom(id) != null) {
            mRooms.deleteRoom(context, id);
            NotificationCenter.fire(Constants.ACTION_ROOMS_RELOADED);
            fireRoomBadge();
        }
    }

    /** The held rooms, in list order. */
    public Room[] getRooms() {
        return mRooms.getRooms();
    }

    /** Rooms with unseen messages. */
    public int getRoomBadgeCount() {
        int count = 0;
        for (Room room : mRooms.getRooms()) {
            if (mRooms.getUnseenCount(room.getId()) > 0) {
                count++;
            }
        }
        return count;
    }

    /** The room is opened: its messages count as seen. */
    public void clearUnseen(String roomId) {
        mRooms.clearUnseen(roomId);
        fireRoomBadge();
    }

    private void fireRoomBadge() {
        NotificationCenter.fire(Constants.BADGE_COUNT_UPDATED, null, BADGE_ROOMS, getRoomBadgeCount());
    }

    private void loadRoomsFromDisk() {
        String prefix = Room.getOnDiskFilenamePrefix();
        for (String name : context.fileList()) {
            // Leftover temp files ("room.<id>.<time>") are skipped.
            if (name.startsWith(prefix) && name.indexOf('.', prefix.length()) < 0) {
                Room room = Room.newRoom(name.substring(prefix.length()));
                if (room.loadFromDisk(context)) {
                    room.loadHistoryFromDisk(context);
                    mRooms.addRoom(room, false);
                }
            }
        }
        mRooms.resortRooms();
        NotificationCenter.fire(Constants.ACTION_ROOMS_RELOADED);
    }

    /**
     * Replaces the held rooms with the server's list (rooms left elsewhere are dropped with their
     * files) and takes its unseen counts.
     */
    private void fetchRooms() {
        PicklebackClient.INSTANCE.GetRooms(Pickleback.EmptyRequest.getDefaultInstance(),
                new Rpc.Callback<Pickleback.GetRoomsResponse>() {
            @Override
            public void done(Status status, Pickleback.GetRoomsResponse response) {
                if (!status.ok() || mActiveUser == null) {
                    OKLog.w(TAG, "couldn't fetch rooms: " + status);
                    return;
                }
                Set<String> stale = mRooms.roomIdsAsSet();
                for (Pickleback.Room proto : response.getRoomsList()) {
                    stale.remove(proto.getId());
                    mRooms.getOrInsertRoom(proto.getId()).updateData(proto, true);
                }
                for (String id : stale) {
                    mRooms.deleteRoom(context, id);
                }
                Map<String, Integer> unseen = new HashMap<String, Integer>();
                for (Pickleback.RoomUnseenCount c : response.getUnseenCountsList()) {
                    unseen.put(c.getRoomId(), c.getCount());
                }
                mRooms.updateUnseenCounts(unseen);
                mRooms.resortRooms();
                NotificationCenter.fire(Constants.ACTION_ROOMS_RELOADED);
                fireRoomBadge();
            }
        });
    }

    /*
     * Channel events that change the model: messages, presence, read receipts, room updates.
     * Pickleback.Channel holds listeners weakly, so AppState keeps them in fields.
     */
    private final Pickleback.Channel.RoomMessageListener mRoomMessageListener = new Pickleback.Channel.RoomMessageListener() {
        @Override
        public void onRoomMessage(Pickleback.RoomMessage m) {
            Room room = mRooms.getRoom(m.getRoomId());
            if (room != null) {
                Room.Message msg = Room.Message.newFromServer(m);
                if (room.handleNewMessage(msg)) {
                    mRooms.onRoomMessage(room, msg);
                    fireRoomBadge();
                }
            }
        }
    };

    private final Pickleback.Channel.UserPresenceListener mUserPresenceListener = new Pickleback.Channel.UserPresenceListener() {
        @Override
        public void onUserPresence(Pickleback.UserPresence p) {
            Room room = mRooms.getRoom(p.getRoomId());
            if (room != null) {
                room.setUserPresence(p.getUserId(), p);
            }
            NotificationCenter.fireWithFilter(Constants.ACTION_ROOM_PRESENCE_UPDATED, p.getRoomId(), p);
        }
    };

    private final Pickleback.Channel.CMReadReceiptListener mReadReceiptListener = new Pickleback.Channel.CMReadReceiptListener() {
        @Override
        public void onCMReadReceipt(Pickleback.CMReadReceipt rr) {
            Room room = mRooms.getRoom(rr.getRoomId());
            if (room != null) {
                List<String> updated = room.handleReadReceipt(rr);
                if (!updated.isEmpty()) {
                    NotificationCenter.fireWithFilter(Constants.ACTION_ROOM_MESSAGES_UPDATED, rr.getRoomId(), updated);
                }
            }
        }
    };

    private final Pickleback.Channel.CMRoomUpdatedListener mRoomUpdatedListener = new Pickleback.Channel.CMRoomUpdatedListener() {
        @Override
        public void onCMRoomUpdated(Pickleback.CMRoomUpdated update) {
            Room room = mRooms.getRoom(update.getRoomId());
            if (room != null && update.hasRoom()) {
                room.updateData(update.getRoom(), true);
                NotificationCenter.fireWithFilter(Constants.ACTION_ROOM_UPDATED, update.getRoomId(), room);
            }
        }
    };

    private void registerForChannelEvents() {
        Pickleback.Channel.registerForRoomMessage(this, mRoomMessageListener);
        Pickleback.Channel.registerForUserPresence(this, mUserPresenceListener);
        Pickleback.Channel.registerForCMReadReceipt(this, mReadReceiptListener);
        // A null room id registers for the updates of every room.
        Pickleback.Channel.registerForCMRoomUpdatedInRoom(null, this, mRoomUpdatedListener);
    }

    /**
     * Saves each media file of the message (image, video, photo-stack images) with the
     * DownloadManager. The ids come back in order, -1 for one that could not be queued; "dlDone"
     * fires with each finished id.
     */
    public Iterable<Long> downloadMessageToCameraRoll(Room.Message message) {
        if (mDownloadReceiver == null) {
            mDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    NotificationCenter.fire(Constants.DOWNLOAD_COMPLETE, null, Long.valueOf(id), null);
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(mDownloadReceiver, filter);
        }
        List<String> urls = new ArrayList<String>();
        if (!Util.isNullOrEmpty(message.getVideoUrl())) {
            urls.add(message.getVideoUrl());
        }
        if (!Util.isNullOrEmpty(message.getImageUrl())) {
            urls.add(message.getImageUrl());
        }
        for (Pickleback.RoomMessage.PhotoStackImage image : message.getImages()) {
            if (!Util.isNullOrEmpty(image.getImageUrl())) {
                urls.add(image.getImageUrl());
            }
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<Long>();
        for (String url : urls) {
            try {
                Uri uri = Uri.parse(url);
                boolean video = url.equals(message.getVideoUrl());
                DownloadManager.Request req = new DownloadManager.Request(uri);
                req.setDestinationInExternalPublicDir(
                        video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES,
                        uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "typhoid-" + Util.now());
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                ids.add(dm.enqueue(req));
            } catch (RuntimeException e) {
                Util.logException(TAG, e);
                ids.add(-1L);
            }
        }
        return ids;
    }

    /* ---------------------------------------------------------------------------------------
     * Friends and people
     */

    /** A copy of the friends, in the server's order. */
    public List<Contact> getFriends() {
        synchronized (mFriends) {
            return new ArrayList<Contact>(mFriends.values());
        }
    }

    public boolean hasFriendWithId(String userId) {
        return mFriends.containsKey(userId);
    }

    /** The friend's contact, or null. */
    public Contact getContact(String userId) {
        return mFriends.get(userId);
    }

    /** The friend's name, or "" for someone who is not a friend. */
    public String getFriendNameWithId(String userId) {
        Contact c = mFriends.get(userId);
        return c != null ? c.getDisplayName().trim() : "";
    }

    public void addFriend(Contact contact, UserGraphOpCallback cb) {
        addFriend(contact.getUserId(), null, cb);
    }

    /**
     * Adds on the server (source says where, may be null); on success the user becomes a friend
     * and leaves the suggestions. cb.onAddedUser runs on the main thread either way.
     */
    public void addFriend(final String userId, String source, final UserGraphOpCallback cb) {
        mAddingFriends.add(userId);
        Pickleback.AddFriendRequest.Builder req = Pickleback.AddFriendRequest.newBuilder().setUserId(userId);
        if (source != null) {
            req.setSource(source);
        }
        PicklebackClient.INSTANCE.AddFriend(req.build(), new Rpc.Callback<Pickleback.AddFriendResponse>() {
            @Override
            public void done(Status status, Pickleback.AddFriendResponse response) {
                mAddingFriends.remove(userId);
                if (status.ok()) {
                    Contact friend = new Contact(response.hasContact() ? response.getContact()
                            : Pickleback.Contact.newBuilder().setUserId(userId).build());
                    mFriends.put(userId, friend);
                    saveFriendsToDisk();
                    mSuggestedFriends.dismiss(friend);
                    NotificationCenter.fire(Constants.FRIENDS_CHANGED);
                }
                cb.onAddedUser(status, userId);
            }
        });
    }

    public boolean isAddingFriend(String userId) {
        return mAddingFriends.contains(userId);
    }

    /** cb may be null. */
    public void blockUser(final String userId, final UserGraphOpCallback cb) {
        PicklebackClient.INSTANCE.BlockUser(Pickleback.BlockUserRequest.newBuilder().setUserId(userId).build(),
                new Rpc.Callback<Pickleback.EmptyResponse>() {
            @Override
            public void done(Status status, Pickleback.EmptyResponse response) {
                User me = mActiveUser;
                if (status.ok() && me != null) {
                    me.addBlockedUser(userId);
                    saveActiveUserToDisk();
                }
                if (cb != null) {
                    cb.onBlockedUser(status, userId);
                }
            }
        });
    }

    /** cb may be null. */
    public void unblockUser(final String userId, final UserGraphOpCallback cb) {
        PicklebackClient.INSTANCE.UnblockUser(Pickleback.BlockUserRequest.newBuilder().setUserId(userId).build(),
                new Rpc.Callback<Pickleback.EmptyResponse>() {
            @Override
            public void done(Status status, Pickleback.EmptyResponse response) {
                User me = mActiveUser;
                if (status.ok() && me != null) {
                    me.removeBlockedUser(userId);
                    saveActiveUserToDisk();
                }
                if (cb != null) {
                    cb.onUnblockedUser(status, userId);
                }
            }
        });
    }

    public boolean isBlockingUserId(String userId) {
        User me = mActiveUser;
        return me != null && me.isBlockingUserId(userId);
    }

    /**
     * Asks for a reason, then reports the user in the room and toasts the outcome. cb (may be
     * null) gets the status.
     */
    public void reportUser(Context ctx, final String userId, String displayName, final String roomId,
                           final Rpc.StatusCallback cb) {
        final EditText et = new EditText(ctx);
        AlertDialog ad = new AlertDialog.Builder(ctx)
                .setTitle("Report " + displayName)
                .setMessage("Please briefly explain why you are reporting this user")
                .setCancelable(true)
                .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Pickleback.ReportRoomUserRequest req = Pickleback.ReportRoomUserRequest.newBuilder()
                                .setUserId(userId)
                                .setReason(et.getText().toString())
                                .build();
                        PicklebackClient.INSTANCE.ReportRoomUser(roomId, req, new Rpc.Callback<Pickleback.EmptyResponse>() {
                            @Override
                            public void done(Status status, Pickleback.EmptyResponse response) {
                                if (!status.ok()) {
                                    Util.shortToast("There was a problem reporting that user. Please try again later.");
                                } else {
                                    Util.shortToast("User reported");
                                }
                                if (cb != null) {
                                    cb.done(status);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        ad.setView(et, Util.getDp(ctx, 15), 0, Util.getDp(ctx, 15), 0);
        ad.show();
    }

    /** The user's friends on a connected network, as the server matched them. */
    public void updateNetworkFriends(Network network, List<Pickleback.Contact> friends) {
        mNetworkFriends.put(network, toContacts(friends));
    }

    public void updateNetworkFollowers(Network network, List<Pickleback.Contact> followers) {
        mNetworkFollowers.put(network, toContacts(followers));
    }

    /** null until the network was connected in this session. */
    public List<Contact> getNetworkFriends(Network network) {
        return mNetworkFriends.get(network);
    }

    public List<Contact> getNetworkFollowers(Network network) {
        return mNetworkFollowers.get(network);
    }

    public FollowersList getFollowersList() {
        return mFollowers;
    }

    private static List<Contact> toContacts(List<Pickleback.Contact> protos) {
        List<Contact> contacts = new ArrayList<Contact>();
        for (Pickleback.Contact c : protos) {
            contacts.add(new Contact(c));
        }
        return contacts;
    }

    private void fetchFriends() {
        PicklebackClient.INSTANCE.GetFriends(Pickleback.EmptyRequest.getDefaultInstance(),
                new Rpc.Callback<Pickleback.GetFriendsResponse>() {
            @Override
            public void done(Status status, Pickleback.GetFriendsResponse response) {
                if (!status.ok() || mActiveUser == null) {
                    OKLog.w(TAG, "couldn't fetch friends: " + status);
                    return;
                }
                synchronized (mFriends) {
                    mFriends.clear();
                    for (Pickleback.Contact c : response.getFriendsList()) {
                        mFriends.put(c.getUserId(), new Contact(c));
                    }
                }
                saveFriendsToDisk();
                NotificationCenter.fire(Constants.FRIENDS_CHANGED);
            }
        });
    }

    private void saveFriendsToDisk() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            synchronized (mFriends) {
                for (Contact c : mFriends.values()) {
                    c.writeTo(out);
                }
            }
        } catch (IOException e) {
            Util.logException(TAG, e);
            return;
        }
        saveToDiskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeFile(FRIENDS_FILE, out.toByteArray());
            }
        });
    }

    private void loadFriendsFromDisk() {
        byte[] data = readFile(FRIENDS_FILE);
        if (data == null) {
            return;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        while (in.available() > 0) {
            Contact c = new Contact(in);
            if (c.getPbContact() == null) {
                break;
            }
            mFriends.put(c.getUserId(), c);
        }
    }

    /**
     * Page 1, or the page after the last one (nothing once all were fetched). Updates the
     * suggestions and the PEOPLE badge.
     */
    public void fetchSuggestedFriends(boolean fromStart) {
        if (mFetchingSuggestedFriends || (!fromStart && mSuggestedFriends.hasFetchedAll())) {
            return;
        }
        mFetchingSuggestedFriends = true;
        int page = fromStart ? 1 : mSuggestedFriends.getLastPageFetched() + 1;
        final SuggestedFriendsList list = mSuggestedFriends;
        PicklebackClient.INSTANCE.GetSuggestedFriends(Pickleback.GetSuggestedFriendsRequest.newBuilder().setPage(page).build(),
                new Rpc.Callback<Pickleback.GetSuggestedFriendsResponse>() {
            @Override
            public void done(Status status, Pickleback.GetSuggestedFriendsResponse response) {
                mFetchingSuggestedFriends = false;
                if (!status.ok() || list != mSuggestedFriends) {
                    OKLog.w(TAG, "couldn't fetch suggested friends: " + status);
                    return;
                }
                list.setResponse(response);
                NotificationCenter.fire(Constants.FRIENDS_SUGGESTIONS_CHANGED);
                NotificationCenter.fire(Constants.BADGE_COUNT_UPDATED, null, BADGE_PEOPLE, list.getTotal());
            }
        });
    }

    public SuggestedFriendsList getSuggestedFriendsList() {
        return mSuggestedFriends;
    }

    public int getSuggestedFriendsCount() {
        return mSuggestedFriends.getTotal();
    }

    public PendingRoomInvites getPendingRoomInvites() {
        return mPendingRoomInvites;
    }

    /* ---------------------------------------------------------------------------------------
     * Stickers
     */

    /** null until the stickers are loaded, or for an unknown id. */
    public Pickleback.Sticker getSticker(int id) {
        return mStickers.get(id);
    }

    /** The loaded stickers in the server's order (empty until loaded). */
    public List<Pickleback.Sticker> getStickers() {
        return new ArrayList<Pickleback.Sticker>(mStickers.values());
    }

    public String getStickerImagesBaseUrl() {
        return mStickerImagesBaseUrl;
    }

    /** Loads the sticker set once per session; "stickersLoaded" fires when it arrives. */
    public void loadStickers() {
        if (mStickersLoading || mStickersLoaded) {
            return;
        }
        mStickersLoading = true;
        PicklebackClient.INSTANCE.GetStickers(Pickleback.EmptyRequest.getDefaultInstance(),
                new Rpc.Callback<Pickleback.GetStickersResponse>() {
            @Override
            public void done(Status status, Pickleback.GetStickersResponse response) {
                mStickersLoading = false;
                if (!status.ok()) {
                    OKLog.w(TAG, "couldn't load stickers: " + status);
                    return;
                }
                mStickers.clear();
                for (Pickleback.Sticker s : response.getStickersList()) {
                    mStickers.put(s.getSId(), s);
                }
                mStickerImagesBaseUrl = response.getStickerImagesBaseUrl();
                mStickersLoaded = true;
                NotificationCenter.fire(Constants.ACTION_STICKERS_LOADED);
            }
        });
    }

    /* ---------------------------------------------------------------------------------------
     * Files and logging
     */

    private void writeFile(String name, byte[] data) {
        File tmp = new File(context.getFilesDir(), name + "." + Util.now());
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            tmp.renameTo(context.getFileStreamPath(name));
        } catch (IOException e) {
            OKLog.w(TAG, "couldn't save " + name + ": " + e);
            tmp.delete();
        }
    }

    private byte[] readFile(String name) {
        try {
            InputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** A fresh session.log for this process (or this login). */
    private void openLogFile() {
        try {
            OKLog.logFile = new File(context.getFilesDir(), OKLog.LOG_FILE_NAME);
            OKLog.logWriter = new BufferedWriter(new FileWriter(OKLog.logFile, false));
        } catch (IOException e) {
            OKLog.logWriter = null;
            OKLog.w(TAG, "no session log: " + e);
        }
    }

    private String appVersionName() {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
