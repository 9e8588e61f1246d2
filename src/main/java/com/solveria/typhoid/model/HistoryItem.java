/*
 * Builds the rows of a room's history list: each item is a message, a typing indicator or a time
 * separator, tagged with one of the TYPE_ view types and an id from a shared counter. Message
 * items take their view type from a lookup table indexed by the message's type. Each item decides
 * whether it shows an avatar by comparing itself with the item before it, and adjustAddAvatar
 * redoes that check when the predecessor changes.
 */
package com.solveria.typhoid.model;

public class HistoryItem {
    public static final int TYPE_UNSUPPORTED = -1;
    public static final int TYPE_SEPARATOR = 0;
    public static final int TYPE_ROOM_EVENT = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_IMAGE = 3;
    public static final int TYPE_VIDEO = 4;
    public static final int TYPE_STICKER = 5;
    public static final int TYPE_TYPING = 6;
    public static final int TYPE_PHOTO_STACK = 7;

    public static final int NUM_TYPES = 8;

    /**
     * Shared by all three factory methods and incremented once per created item, so ids grow in
     * creation order.
     */
    private static long sNextId = 1;

    private static int[] sMessageTypeToViewType = initMessageTypeToViewTypes();

    public int viewType;
    public int maxWidth;
    public long id;
    public Room.Message message;
    public String typingUserId;
    public String typingUserName;
    public long separatorTime = -1L;
    public boolean showReadReceipt;
    public boolean addAvatar;

    private HistoryItem() {
    }

    public static HistoryItem newItemFromMessage(Room.Message message, HistoryItem prev, int maxWidth) {
        HistoryItem item = new HistoryItem();
        item.id = sNextId++;
        item.message = message;
        // The view type is set before needsAvatar runs, because needsAvatar rejects
        // TYPE_ROOM_EVENT items.
        item.viewType = getViewTypeFromMessage(message);
        item.addAvatar = item.needsAvatar(prev);
        item.maxWidth = maxWidth;
        return item;
    }

    public static HistoryItem newTypingIndicator(String user_id, String user_name, HistoryItem prev) {
        HistoryItem item = new HistoryItem();
        item.id = sNextId++;
        item.typingUserId = user_id;
        item.typingUserName = user_name;
        item.addAvatar = item.needsAvatar(prev);
        item.viewType = TYPE_TYPING;
        return item;
    }

    public static HistoryItem newSeparator(Room.Message m) {
        HistoryItem item = new HistoryItem();
        item.id = sNextId++;
        item.separatorTime = m.getSent();
        item.viewType = TYPE_SEPARATOR;
        return item;
    }

    public void adjustAddAvatar(HistoryItem prev) {
        addAvatar = needsAvatar(prev);
    }

    // messages of type 16 never get an avatar
    private boolean needsAvatar(HistoryItem prev) {
        // With prev a text item from the same sender the result is false; after a separator, a
        // room event or a different sender it is true, provided this item is not from me, not a
        // room event and not of message type 16.
        return (this.message == null || this.message.getType() != 16)
                && (this.message == null || !this.message.isFromMe())
                && this.viewType != TYPE_ROOM_EVENT
                && (prev == null || !prev.getFromId().equals(getFromId()) || prev.viewType == TYPE_SEPARATOR || prev.viewType == TYPE_ROOM_EVENT);
    }

    public void updateReadReceipt(Room room, boolean showReadReceipt) {
        this.showReadReceipt = showReadReceipt;
    }

    public String getFromId() {
        // Separators have neither a message nor a typing user, so they report an empty sender id,
        // which lets needsAvatar compare ids without a null check.
        return message != null ? message.getFromId() : typingUserId != null ? typingUserId : "";
    }

    public String toString() {
        return message != null ? "item<" + message + ">" : typingUserId != null ? "item<typing>" : "item<timesep>";
    }

    private static int getViewTypeFromMessage(Room.Message m) {
        int viewType = TYPE_TEXT;
        // Falls back to TYPE_TEXT for types past the 17-entry table and for placeholders that are
        // neither failed nor pending; e.g. a placeholder of type 2 shows as text, while the sent,
        // non-placeholder copy maps to TYPE_IMAGE.
        if ((m.isFailed() || m.isPending() || !m.isPlaceholder()) && m.getType() < sMessageTypeToViewType.length) {
            viewType = sMessageTypeToViewType[m.getType()];
        }
        return viewType;
    }

    public void updateMessage(Room.Message m) {
        message = m;
        viewType = getViewTypeFromMessage(m);
    }

    // initialize look-up table which maps message types to view types
    private static int[] initMessageTypeToViewTypes() {
        int[] viewTypes = new int[17];
        int i;

        for (i = 0; i < viewTypes.length; i++) {
            // Types 12, 13 and 14 are never assigned below and stay TYPE_UNSUPPORTED.
            viewTypes[i] = TYPE_UNSUPPORTED;
        }
        viewTypes[0] = TYPE_TEXT;
        viewTypes[2] = TYPE_IMAGE;
        viewTypes[1] = TYPE_VIDEO;
        viewTypes[7] = TYPE_STICKER;
        viewTypes[5] = TYPE_IMAGE;
        viewTypes[10] = TYPE_VIDEO;
        // these are all shown as room events
        viewTypes[3] = TYPE_ROOM_EVENT;
        viewTypes[4] = TYPE_ROOM_EVENT;
        viewTypes[6] = TYPE_ROOM_EVENT;
        viewTypes[8] = TYPE_ROOM_EVENT;
        viewTypes[9] = TYPE_ROOM_EVENT;
        viewTypes[11] = TYPE_ROOM_EVENT;
        viewTypes[16] = TYPE_ROOM_EVENT;

        viewTypes[15] = TYPE_PHOTO_STACK;
        return viewTypes;
    }
}
