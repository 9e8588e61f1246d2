/*
 * Holds the shared string and integer constants used across the app. They cover shared-preference
 * key names, action and broadcast names, intent extra keys, package names of other apps,
 * connection warning levels, presence bit flags and activity request codes. They are plain values
 * with no state or behaviour. Code elsewhere compares against these strings and numbers, so only
 * the values themselves carry meaning at run time.
 */
package com.solveria.typhoid;

/**
 * Every field is a public static final String or int with a constant initializer, so Java inlines
 * the value into calling classes at compile time. After changing a value, every class that uses it
 * must be recompiled, or it keeps the old value.
 */
public class Constants {
    /**
     * Key used for a user id, for example as an intent extra; CreateAccountActivity reads its own
     * extra under a literal key instead.
     */
    public static final String EXTRA_USER_ID = "userId";
    public static final String ROOM_ID = "roomId";

    /**
     * Shared-preference names and keys; lookups go by these string values, so editing a value here
     * makes it a different key from the one used before, while renaming the Java constant has no
     * run-time effect.
     */
    public static final String SHARED_PREFS_KEY = "prefs";
    public static final String SHARED_PREFS_LOGIN_KEY = "prefs_login";
    public static final String SHARED_PREFS_CURRENT_AVATAR_PATH = "currentAvatar";
    public static final String SHARED_PREFS_CURRENT_ROOM_PATH = "currentRoomPath";
    public static final String SHARED_PREFS_CHECKED_DEVICE = "checked";
    public static final String SHARED_PREFS_REFERRER_KEY = "installReferrer";
    public static final String SHARED_PREFS_LAST_CONTACT_SYNC = "contactSync";
    public static final String SHARED_PREFS_INSTAGRAM_ACCESS_TOKEN = "prefs_instagramAccessToken";
    public static final String SHARED_PREFS_TWITTER_ACCESS_TOKEN = "prefs_twitterAccessToken";
    public static final String SHARED_PREFS_TWITTER_ACCESS_TOKEN_SECRET = "prefs_twitterAccessTokenSecret";
    /**
     * Distinct from SHARED_PREFS_LOGIN_KEY despite the similar name: "lp_login" and "prefs_login"
     * are two separate keys.
     */
    public static final String SHARED_PREFS_LOGIN = "lp_login";
    public static final String SHARED_PREFS_SIGNUP_REQUEST = "signupRequest";
    public static final String SHARED_PREFS_SIGNUP_KEY = "prefs_signup";
    public static final String SHARED_PREFS_LAST_UPLOADED_CONTACTS = "lastUploadedContacts";
    public static final String SHARED_PREFS_LAST_PROMPTER_CHECK = "prefs_lastPrompterCheck";
    public static final String SHARED_PREFS_MEDIA_SAVE = "saveMedia";
    public static final String SHARED_PREFS_SIGNUP_STATE = "signupState";
    public static final String SHARED_PREFS_CONTACTS_INVITED = "prefs_contactsInvited";
    public static final String UNACKNOWLEGED_NOTIFICATIONS = "unacked";

    // Action constants
    public static final String ACTION_CHANNEL_CONNECTED = "channelConnected";
    /**
     * Action names are matched by exact string comparison, so each must differ from every other
     * action that the same receiver filters on.
     */
    public static final String ACTION_APP_BACKGROUNDING = "appBackground";
    public static final String ACTION_APP_FOREGROUNDING = "appForeground";
    public static final String ACTION_SESSION_EXPIRED = "sessionExpired";
    public static final String ACTION_SESSION_REFRESHED = "sessionRefreshed";
    public static final String ACTION_ROOM_PRESENCE_UPDATED = "presenceUpdated";
    public static final String ACTION_ROOM_MESSAGES_UPDATED = "a_messagesUpdated";
    public static final String ACTION_SHOW_FRIENDS = "a_showFriends";
    public static final String ACTION_ROOM_SNAPSHOT_STAGE = "a_roomSnapshotStage";
    public static final String ACTION_ROOM_SUMMON_USER = "a_roomSummonUser";
    public static final String ACTION_NEW_STREAM = "a_newstream";
    public static final String ACTION_END_STREAM = "a_endstream";
    public static final String ACTION_ROOM_UPDATED = "a_roomUpdated";
    public static final String ACTION_ROOM_EXIT = "a_roomExit";
    public static final String ACTION_ROOM_SWIPE_TO_PAGE = "a_roomSwipeToPage";
    public static final String ACTION_ROOM_HIGHLIGHT_AVATAR = "a_roomHighlightAvatar";
    public static final String ACTION_ROOM_APPLY_MASK = "a_roomApplyMask";
    public static final String ACTION_ROOM_TURN_OFF_USER_CAMERA = "a_roomTurnOffUserCamera";
    public static final String ACTION_ROOM_FLIP_CAMERA = "a_roomFlipCamera";
    public static final String ACTION_ROOM_SHOW_CONTACT_CARD = "a_roomShowContactCard";
    public static final String ACTION_SHARED_SPACE_UPDATED = "a_sharedspace_updated";
    public static final String ACTION_SHARED_SPACE_RELOADED = "a_sharedspace_reloaded";
    public static final String ACTION_SHARED_SPACE_TILE_UPDATE = "a_sharedspace_tile_updated";
    public static final String ACTION_SHARED_SPACE_RESIZE_TILE = "a_sharedspace_resize_tile";
    /**
     * Unlike the short action names around it, this one is package-qualified, in the form Android
     * uses for intent actions that other components may see.
     */
    public static final String ACTION_DELETE_NOTIFICATIONS = "com.solveria.typhoid.action.NOTIFICATIONS_DELETED";
    public static final String ACTION_STREAMS_RELOADED = "a_streamsReloaded";
    public static final String ACTION_ROOM_TUNED_IN_STATE_UPDATED = "a_tunedInStateUpdated";
    public static final String ACTION_ROOM_JOIN_REQUEST_UPDATE = "a_roomJoinRequestUpdate";
    public static final String ACTION_ROOM_PRESENCE_LOADED = "a_presenceLoaded";
    public static final String ACTION_ROOM_NEW_MESSAGE = "a_newRoomMessage";
    public static final String ACTION_ROOM_SHARED_SPACE_ADD_MESSAGE = "a_roomSharedSpaceAddMessage";
    public static final String ACTION_ROOM_CREATED = "a_roomCreated";
    public static final String ACTION_ROOMS_RELOADED = "roomsReloaded";
    public static final String ACTION_ROOMLIST_RESORTED = "roomsResorted";
    public static final String ACTION_PENDING_MESSAGE_FAILED = "a_pendingMessageFailed";
    public static final String ACTION_AVATAR_SILENCED_UPDATED = "a_avatarSilencedUpdated";
    public static final String ACTION_PUBLISHER_UPDATE_PREVIEW = "a_publisherUpdatePreview";
    public static final String ACTION_PUBLISHER_MUTE_UPDATED = "a_publisherMuteUpdated";
    public static final String ACTION_CINEMA_INTRO_COMPLETED = "a_cinemaIntroCompleted";
    public static final String ACTION_OPEN_MEDIA_PICKER = "a_open_mediap_picker";

    public static final String ACTION_SHARE_PROFILE = "actionShareProfile";

    // Broadcast constants
    public static final String SUPER_AVATAR_LOADED = "superAvatarLoaded";
    /**
     * Names used to announce profile, friend, follower and recommendation changes; like the
     * actions above, listeners match them exactly.
     */
    public static final String PROFILE_UPDATED = "profileUpdated";
    public static final String PROFILE_IMAGE_UPDATED = "profileImageUpdated";
    public static final String FRIENDS_CHANGED = "friendsChanged";
    public static final String FOLLOWERS_TOTAL_CHANGED = "followersTotalChanged";
    public static final String FRIENDS_SUGGESTIONS_CHANGED = "friendsSuggestsionsChanged";
    public static final String BADGE_COUNT_UPDATED = "badgeCountUpdated";
    public static final String MUTE_STATE_UPDATED = "muteStateUpdated";
    public static final String PH_VERIFICATION_ACCOUNT_CREATED = "phVerificationAccountCreated";
    public static final String PH_VERIFICATION_PHONE_NUMBER = "phVerificationPhNumber";
    public static final String CREATE_ACCOUNT_FB_LINKED = "createAccountFbLinked";
    public static final String CREATE_ACCOUNT_AVATAR = "createAccountAvatar";
    public static final String FACEBOOK_CONNECT_UPDATE = "facebookConnectUpdate";
    public static final String SHOW_RECOMMENDED_ROOMS_ON_LAUNCH = "showRecommendedRoomsOnLaunch";
    public static final String LAST_SHOWN_RECOMMENDED_ROOMS = "lastShownRecommendedRooms";
    public static final String RECOMMENDED_ROOMS_COUNT_CHANGED = "recommendedRoomsCountChanged";
    public static final String RECOMMENDED_ROOMS_RELOADED = "recommendedRoomsReloaded";
    public static final String APP_MUTES_KEY = "all";
    public static final String ACTION_STICKERS_LOADED = "stickersLoaded";

    /**
     * Application ids of the Facebook Messenger, Instagram and Twitter apps, used to address those
     * apps by package.
     */
    public static final String FACEBOOK_MESSENGER_PACKAGE_NAME = "com.facebook.orca";
    public static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";

    /**
     * Extra key naming a request to open the buddy list.
     */
    public static final String EXTRA_OPEN_BUDDY_LIST = "buddyList";

    public static final String EXTRA_RESET_FOR_LOGOUT = "resetLogout";

    public static final String DOWNLOAD_COMPLETE = "dlDone";
    /**
     * Same string that CreateAccountActivity reads with getBoolean("fbSignup", false), so a true
     * extra under this key sends that screen straight into the Facebook flow.
     */
    public static final String FB_SIGNUP = "fbSignup";

    // connection warning levels
    public static final int CONNECTION_WARNING_NONE = 0;
    /**
     * Levels rise with severity (NONE 0 < MILD 1 < SEVERE 2), so they can be compared numerically;
     * for example, level >= CONNECTION_WARNING_MILD is true for both mild and severe.
     */
    public static final int CONNECTION_WARNING_MILD = 1;
    public static final int CONNECTION_WARNING_SEVERE = 2;
    // types of presence
    public static final int PRESENCE_TYPE_IS_RECORDING_VIDEO = 1;
    /**
     * Presence types are distinct powers of two (1, 2, 4, 8, 16), so several fit in one int as bit
     * flags. Recording video plus viewing a photo is 1 | 8 = 9, and (9 & 8) != 0 tests for the
     * photo flag.
     */
    public static final int PRESENCE_TYPE_IS_TAKING_PHOTO = 2;
    public static final int PRESENCE_TYPE_IS_VIEWING_MAP = 4;
    public static final int PRESENCE_TYPE_IS_VIEWING_PHOTO = 8;
    public static final int PRESENCE_TYPE_IS_WATCHING_VIDEO = 16;

    // Request IDs for Activity Results
    public static final int INTENT_ID_TAKE_PHOTO      = 1;
    /**
     * Request codes come back unchanged in onActivityResult. CreateAccountActivity matches
     * INTENT_ID_TAKE_PHOTO and INTENT_ID_CAMERA_ROLL to route avatar results, so codes used by one
     * activity must differ from each other.
     */
    public static final int INTENT_ID_CAMERA_ROLL     = 2;
    public static final int INTENT_ID_TAKE_VIDEO      = 3;
    public static final int INTENT_ID_YOUTUBE         = 5;
    public static final int INTENT_ID_CHOOSE_ACCOUNT  = 6;
    public static final int INTENT_ID_SHARE_TO_TWITTER = 7;
    public static final int INTENT_ID_SHARE_TO_INSTAGRAM = 8;
    public static final int INTENT_ID_SMS_REQUEST = 9;

    /**
     * Destinations a profile can be shared to. Inserting or reordering constants changes their
     * ordinal() values and the order returned by values().
     */
    public enum ShareProfileMedium {
        LINK, TWITTER, INSTAGRAM, FACEBOOK_MESSENGER;
    }
}
