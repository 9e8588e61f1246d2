/*
 * Turns channel events and app-wide NotificationCenter events into system notifications from a
 * single enum instance. init must run first: it fetches the NotificationManager and registers this
 * instance for presence, background and new-stream events and for nine channel message kinds. Most
 * handlers look the room up with AppState.getRoomAsync, decide from the room and the current room
 * whether to notify, then pass a title, body and intent to showNotification. Every notification
 * uses id 1, so a new one replaces the one on screen. Tapping one opens MainActivity either in a
 * room or on the contact list.
 */
package com.solveria.typhoid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.androidquery.AQuery;
import com.solveria.typhoid.model.Room;

public enum TopNotifications implements Pickleback.Channel.RoomMessageListener,
    Pickleback.Channel.CMRoomUsersAddedListener,
    Pickleback.Channel.CMRoomCreatedListener,
    Pickleback.Channel.CMContentFullScreenListener,
    Pickleback.Channel.CMContactSignedUpListener,
    Pickleback.Channel.CMInviteAcceptedListener,
    Pickleback.Channel.CMContactOnlineListener,
    Pickleback.Channel.CMBuzzListener,
    Pickleback.Channel.CMJoinRequestListener {
    INSTANCE;

    private static final String TAG = Util.getLogTag(TopNotifications.class);
    /**
     * Set by init, which has to run before any notification is shown or cleared.
     */
    private NotificationManager mNotificationManager;

    public void init() {
        mNotificationManager = (NotificationManager) AppState.INSTANCE.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The presence payload arrives as the first object and is cast to UserPresence; the second
        // object is ignored.
        NotificationCenter.register("presenceUpdated", this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object obj1, Object obj2) {
                Pickleback.UserPresence update = (Pickleback.UserPresence) obj1;
                onUserPresenceChanged(update);
            }
        });
        // Going to the background removes every notification this app has posted.
        NotificationCenter.register("appBackground", this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object obj1, Object obj2) {
                clearNotifications();
            }
        });
        // The event carries a RoomManager.Stream whose publisher and room ids are passed on.
        NotificationCenter.register("a_newstream", this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object obj1, Object obj2) {
                RoomManager.Stream update = (RoomManager.Stream) obj1;
                onNewStream(update.publisherId, update.roomId);
            }
        });

        // This instance is passed twice, as the first argument and as the listener, so the
        // matching method below runs for each message of that kind.
        Pickleback.Channel.registerForRoomMessage(this, this);
        Pickleback.Channel.registerForCMRoomUsersAdded(this, this);
        Pickleback.Channel.registerForCMRoomCreated(this, this);
        Pickleback.Channel.registerForCMContentFullScreen(this, this);
        Pickleback.Channel.registerForCMContactSignedUp(this, this);
        Pickleback.Channel.registerForCMInviteAccepted(this, this);
        Pickleback.Channel.registerForCMContactOnline(this, this);
        Pickleback.Channel.registerForCMBuzz(this, this);
        Pickleback.Channel.registerForCMJoinRequest(this, this);
    }

    public void clearNotifications() {
        mNotificationManager.cancelAll();
    }

    /**
     * Delegates with a null avatar, so no large icon is set.
     */
    private void showNotification(String title, String body, String ticker, Intent i) {
        showNotification(null, title, body, ticker, i);
    }

    /**
     * Does nothing unless AppState reports the app active. A null ticker becomes title and body
     * joined by a space, so title T and body B give "T B". The avatar is read only from AQuery's
     * image cache, so an uncached URL leaves the large icon unset.
     */
    private void showNotification(String avatar_url, String title, String body, String ticker, Intent i) {
        if (AppState.INSTANCE.getAppActive()) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(AppState.INSTANCE.context);
            b.setSmallIcon(R.drawable.ic_stat);
            if (i != null) {
                // Every intent here targets MainActivity with request code 0. With
                // FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its extras are
                // replaced by this notification's ones.
                PendingIntent pIntent = PendingIntent.getActivity(AppState.INSTANCE.context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                b.setContentIntent(pIntent);
            }
            if (ticker == null) {
                ticker = title + " " + body;
            }
            if (avatar_url != null) {
                Bitmap avatar_bitmap = new AQuery(AppState.INSTANCE.context).getCachedImage(avatar_url);
                if (avatar_bitmap != null) {
                    b.setLargeIcon(avatar_bitmap);
                }
            }
            b.setTicker(ticker);
            b.setContentText(body);
            b.setContentTitle(title);
            b.setAutoCancel(true);

            try {
                Notification n = b.build();
                // Only the default light pattern is applied; no default sound or vibration is set
                // here.
                n.defaults = Notification.DEFAULT_LIGHTS;
                // The fixed id 1 makes each post replace the previous notification instead of
                // stacking. An exception from build or notify is caught, and the notification is
                // then not shown.
                mNotificationManager.notify(1, n);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Skips the room the user is currently in. Group rooms are named by title; other rooms are
     * called a private room.
     */
    protected void onNewStream(final String publisherId, final String roomId) {
        AppState.INSTANCE.getRoomAsync(roomId, new AppState.GetRoomCallback() {
            @Override
            public void callback(Status status, Room room) {
                if (status.ok() && !room.getId().equals(RoomManager.INSTANCE.getCurrentRoomId())) {
                    Intent i = createIntentToEnterRoom(roomId);
                    if (room.isGroupRoom()) {
                        showNotification(room.getDisplayName(publisherId), "is live in " + room.getTitle(), null, i);
                    } else {
                        showNotification(room.getDisplayName(publisherId), "is live in your private room", null, i);
                    }
                }
            }
        });
    }

    // Notificationize any presence updates.
    public void onUserPresenceChanged(final Pickleback.UserPresence update) {
        AppState.INSTANCE.getRoomAsync(update.getRoomId(), new AppState.GetRoomCallback() {
            @Override
            public void callback(Status status, Room room) {
                // Notifies only when the room's presence record for that user says they are in the
                // room.
                if (status.ok() && room.getUserPresence(update.getUserId()).getInRoom()) {
                    Intent i = createIntentToEnterRoom(update.getRoomId());
                    if (room.isGroupRoom()) {
                        showNotification(room.getDisplayName(update.getUserId()),
                                "entered " + room.getTitle(), null, i);
                    } else {
                        showNotification(room.getDisplayName(update.getUserId()),
                                "entered your private room", null, i);
                    }
                }
            }
        });
    }

    // Message type 16 is a feature notification.
    @Override
    public void onRoomMessage(final Pickleback.RoomMessage update) {
        // The user's own messages are ignored unless they are feature notifications of type 16.
        if (update.getFromId().equals(AppState.INSTANCE.getMyId()) &&
                update.getType() != 16) {
            return;
        }
        AppState.INSTANCE.getRoomAsync(update.getRoomId(), new AppState.GetRoomCallback() {
            @Override
            public void callback(Status status, Room room) {
                if (status.ok()) {
                    String text = null;
                    // In group rooms and in the current room, only a type 16 message in the
                    // current room gets text, left empty until it is replaced below. In other
                    // private rooms, types 0, 1, 2, 5 and 7 get text and any other type leaves it
                    // null. So a photo (type 2) in a private room that is not open gives "sent you
                    // a photo", while the same photo in a group room shows nothing.
                    if (room.isGroupRoom() || update.getRoomId().equals(RoomManager.INSTANCE.getCurrentRoomId())) {
                        if (update.getRoomId().equals(RoomManager.INSTANCE.getCurrentRoomId()) &&
                                update.getType() == 16) {
                            text = "";
                        }
                    } else {
                        switch (update.getType()) {
                            case 0:
                                text = update.getBody();
                                break;
                            case 1:
                                text = "sent you a video message";
                                break;
                            case 2:
                                text = "sent you a photo";
                                break;
                            case 5:
                                text = "shared a location with you";
                                break;
                            case 7:
                                text = "sent you a sticker";
                                break;
                        }
                    }

                    // Null text means no notification is shown.
                    if (text != null) {
                        String tickerText = null;
                        String title = null;
                        // Types 0 and 16 set their own ticker, and other types use the sender as title.
                        if (update.getType() == 0) {
                            title = room.getDisplayName(update.getFromId());
                            tickerText = room.getDisplayName(update.getFromId()) + ": " + text;
                        } else if (update.getType() == 16) {
                            title = room.getTitle();
                            // For type 16, both the body and the ticker become the feature message
                            // text built from the server message.
                            Room.Message message = Room.Message.newFromServer(update);
                            tickerText = message.getFeatureMessageText();
                            text = tickerText;
                        } else {
                            title = room.getDisplayName(update.getFromId());
                        }
                        Intent i = createIntentToEnterRoom(update.getRoomId());
                        // Types other than 0 and 16 keep a null ticker, so showNotification builds
                        // one from title and body. The sender's avatar URL comes from AvatarCache.
                        showNotification(AvatarCache.INSTANCE.getAvatarUrl(update.getFromId()), title, text, tickerText, i);
                    }
                }
            }
        });
    }

    /**
     * Checked before any room lookup: there must be an inviter, the room must not be the current
     * one, and the added users must include this user.
     */
    @Override
    public void onCMRoomUsersAdded(final Pickleback.CMRoomUsersAdded update) {
        if (update.hasInviterId() && !update.getRoomId().equals(RoomManager.INSTANCE.getCurrentRoomId()) &&
            update.getUserIdsList().contains(AppState.INSTANCE.getMyId())) {
            AppState.INSTANCE.getRoomAsync(update.getRoomId(), new AppState.GetRoomCallback() {
                @Override
                public void callback(Status status, Room room) {
                    if (status.ok()) {
                        Intent i = createIntentToEnterRoom(update.getRoomId());
                        if (room.isGroupRoom()) {
                            showNotification(room.getDisplayName(update.getInviterId()), "invited you to " + room.getTitle(), null, i);
                        } else {
                            showNotification(room.getDisplayName(update.getInviterId()), "invited you to a private room", null, i);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows nothing when this user created the room, when the new room is current, or when the
     * room it came from is current. The room is built from the event payload instead of being
     * fetched. An invite with a non-empty inviter comes first; otherwise an approved join request
     * is announced under the room title; otherwise nothing is shown.
     */
    @Override
    public void onCMRoomCreated(Pickleback.CMRoomCreated update) {
        if (!update.getCreatorId().equals(AppState.INSTANCE.getMyId()) &&
            (!update.hasSourceRoomId() || !update.getSourceRoomId().equals(RoomManager.INSTANCE.getCurrentRoomId())) &&
            !update.getRoomId().equals(RoomManager.INSTANCE.getCurrentRoomId())) {
            Intent i = createIntentToEnterRoom(update.getRoomId());
            i.putExtra("roomId", update.getRoomId());
            Room room = Room.newRoom(update.getRoom());
            if (update.hasInviterId() && !update.getInviterId().isEmpty()) {
                if (room.isGroupRoom()) {
                    showNotification(room.getDisplayName(update.getInviterId()), "invited you to " + room.getTitle(), null, i);
                } else {
                    showNotification(room.getDisplayName(update.getInviterId()), "invited you to a private room", null, i);
                }
            } else if (update.hasRequestApproved() && update.getRequestApproved()) {
                showNotification(room.getTitle(), "Your request to join has been approved", null, i);
            }
        }
    }

    /**
     * Only rooms other than the current one notify. PHOTO_MESSAGE gives "viewed your photo" and
     * any other type gives "viewed your video", and group rooms append the title, as in "viewed
     * your photo in Lobby".
     */
    @Override
    public void onCMContentFullScreen(final Pickleback.CMContentFullScreen update) {
        AppState.INSTANCE.getRoomAsync(update.getRoomId(), new AppState.GetRoomCallback() {
            @Override
            public void callback(Status status, Room room) {
                if (status.ok() && !room.getId().equals(RoomManager.INSTANCE.getCurrentRoomId())) {
                    String title = room.getDisplayName(update.getUserId());
                    String text;
                    if (update.getType() == Pickleback.MessageType.PHOTO_MESSAGE) {
                        text = "viewed your photo";
                    } else {
                        text = "viewed your video";
                    }

                    if (room.isGroupRoom()) {
                        text += " in " + room.getTitle();
                    }
                    Intent i = createIntentToEnterRoom(room.getId());
                    showNotification(title, text, null, i);
                }
            }
        });
    }

    /**
     * Contact events need no room lookup. They name the contact by first and last name and open
     * the contact list.
     */
    @Override
    public void onCMContactSignedUp(Pickleback.CMContactSignedUp update) {
        Intent i = createIntentToOpenContactList();
        showNotification(update.getContact().getFirstName() + " " + update.getContact().getLastName(),
                "just joined SolveRia", null, i);
    }

    @Override
    public void onCMInviteAccepted(Pickleback.CMInviteAccepted update) {
        Intent i = createIntentToOpenContactList();
        showNotification(update.getInvitee().getFirstName() + " " + update.getInvitee().getLastName(),
                "accepted your invite", null, i);
    }

    @Override
    public void onCMContactOnline(Pickleback.CMContactOnline update) {
        Intent i = createIntentToOpenContactList();
        i.putExtra("userId", update.getContact().getUserId());
        String name = update.getContact().getFirstName() + " " + update.getContact().getLastName();
        showNotification(name, "is online", null, i);
    }

    /**
     * The event fields are copied into finals before the async lookup so the callback can read
     * them. A scheduled call takes precedence over a doorbell, and a doorbell over the camera-on
     * message. The last two use the sender's first name as title.
     */
    @Override
    public void onCMBuzz(Pickleback.CMBuzz update) {
        final String roomId = update.getRoomId();
        final String fromId = update.getFromId();
        final boolean scheduled = update.getScheduled();
        final boolean doorbell = update.getDoorbell();
        AppState.INSTANCE.getRoomAsync(roomId, new AppState.GetRoomCallback() {
            @Override
            public void callback(Status status, Room room) {
                if (status.ok()) {
                    Intent i = createIntentToEnterRoom(roomId);
                    i.putExtra("userId", fromId);
                    String title;
                    String body;
                    if (scheduled) {
                        title = "Scheduled Call";
                        body = "Your scheduled call in " + room.getTitle() + " is starting";
                    } else if (doorbell) {
                        title = room.getFirstName(fromId);
                        if (room.isGroupRoom()) {
                            body = "is summoning you to " + room.getTitle();
                        } else {
                            body = "is summoning you to their room";
                        }
                    } else {
                        title = room.getFirstName(fromId);
                        if (room.isGroupRoom()) {
                            body = "turned on camera in " + room.getTitle();
                        } else {
                            body = "turned on camera in their room";
                        }
                    }
                    showNotification(title, body, null, i);
                }
            }
        });
    }

    @Override
    public void onCMJoinRequest(Pickleback.CMJoinRequest update) {
        final String roomId = update.getRoomId();
        final String userId = update.getUserId();
        final String name = update.getName();
        final String inviterId = update.getInviterId();
        final int inviteCount = update.getInviteCount();
        // Requests without a room id are logged and dropped before any lookup.
        if (roomId.isEmpty()) {
            OKLog.w(TAG, "Got join request without room id " +  update);
        } else {
            AppState.INSTANCE.getRoomAsync(roomId, new AppState.GetRoomCallback() {
                @Override
                public void callback(Status status, Room room) {
                    Intent i = createIntentToEnterRoom(roomId);
                    String title = room.getTitle();
                    String body;
                    // A join request needs both a user id and a name. An invite request needs an
                    // inviter and a non-zero count: name N with count 3 gives "N wants to invite 3
                    // friends ", and count 1 gives "N wants to invite 1 friend". Anything else
                    // returns without a notification.
                    if (!userId.isEmpty() && !name.isEmpty()) { // JoinRequest
                        body = name + " is requesting to join";
                    } else if (!inviterId.isEmpty() && inviteCount != 0) { // InviteRequest
                        body = name + " wants to invite " + inviteCount + " friend" + (inviteCount > 1 ? "s " : "");
                    } else {
                        return;
                    }
                    i.putExtra("roomId", roomId);
                    showNotification(title, body, null, i);
                }
            });
        }
    }

    // Creates an intent that opens the main activity in the given room.
    private static Intent createIntentToEnterRoom(String roomId) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front, finishing the
        // activities above it, and delivers the intent through onNewIntent instead of creating a
        // new instance.
        Intent i = new Intent(AppState.INSTANCE.context, MainActivity.class);
        i.putExtra("roomId", roomId);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    // Creates an intent that opens the main activity on the contact list.
    private static Intent createIntentToOpenContactList() {
        Intent i = new Intent(AppState.INSTANCE.context, MainActivity.class);
        i.putExtra("buddyList", true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

}
