/*
 * Builds one row of a chat history list as a RelativeLayout. The row is either a time separator (a
 * thin line with centered text) or a message row that wraps a type-specific inner view chosen from
 * item.viewType. Message rows also get a sender name, an avatar under a shared mask, a failure
 * icon and a read-receipt line. Room events are the exception and are centered alone. The
 * constructor builds the child views once, and convert later rebinds those same views to another
 * item.
 */
package com.solveria.typhoid.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.AvatarCache;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

/**
 * Only this four-argument constructor exists, so the view can't be inflated from XML; the
 * annotation silences the lint check about that.
 */
@SuppressLint("ViewConstructor")
public class HistoryItemView extends RelativeLayout {
    private static final String TAG = Util.getLogTag(HistoryItemView.class);
    private static final int AVATAR_SIZE = 30;
    private static final int AVATAR_RIGHT_MARGIN = 10;
    public static final int AVATAR_NAME_HEIGHT = 20;
    public static final int ITEM_GUTTER = 45;
    private static final int LEFT_PADDING = 5;

    /**
     * Key of the bound message, or an empty string when the item's message is null; it is
     * refreshed on every convert so that it follows the item the view now shows.
     */
    private String mKey;
    private TextView mSeparatorText;
    private TextView mAvatarName;
    private ImageView mAvatar, mAvatarMask;
    private HistoryItemInnerView mInnerView;
    private ImageView mFailedIcon;
    private LinearLayout mReadReceipt;
    private ImageView mReadReceiptIcon;
    private TextView mReadReceiptText;

    private int mAvatarSize;
    private int mAvatarRightMargin;
    private int mLeftPadding;
    /**
     * Shared by every instance and created by the first constructor call with that instance's
     * avatar size; later instances reuse it unchanged.
     */
    private static Bitmap ROUNDED_CORNER_MASK;

    public HistoryItemView(Context act, HistoryItemClickHandler clickHandler,
            Room room, HistoryItem item) {
        super(act);
        mKey = (item.message != null) ? item.message.getKey() : "";
        mAvatarSize = Util.getDp(act, AVATAR_SIZE);
        mAvatarRightMargin = Util.getDp(act, AVATAR_RIGHT_MARGIN);
        mLeftPadding = Util.getDp(act, LEFT_PADDING);
        if (ROUNDED_CORNER_MASK == null) {
            ROUNDED_CORNER_MASK = Util.createRoundedCornerAvatarMask(
                    mAvatarSize,
                    0,
                    5,
                    Color.parseColor("#FFDEDEDE"),
                    false);
        }
        // viewType 0 builds the separator layout and any other value builds a message row. Each
        // path sets only its own child fields, so convert must later get an item of the same kind.
        if (item.viewType == 0) {
            initSeparator(act, item);
        } else {
            initMessageOrTyping(act, clickHandler, room, item);
        }
    }

    public View getFailedIconView() {
        return mFailedIcon;
    }

    public String getKey() {
        return mKey;
    }

    public ImageView getAvatar() {
        return mAvatar;
    }

    // =================================================================
    // initialization

    private void initSeparator(Context act, HistoryItem item) {
        // A one-pixel line across the full width, vertically centered. The label added after it is
        // drawn on top, and the label's own background hides the line behind the text.
        View leftGutter = new View(act);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        params.addRule(CENTER_VERTICAL);
        leftGutter.setLayoutParams(params);
        leftGutter.setBackgroundColor(0xffC6C6C6);
        addView(leftGutter);

        mSeparatorText = new TextView(act);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(CENTER_IN_PARENT);
        mSeparatorText.setLayoutParams(textParams);
        mSeparatorText.setBackgroundColor(Color.parseColor("#FFDEDEDE"));
        mSeparatorText.setPadding(15, 0, 15, 0);
        mSeparatorText.setTextSize(12);
        mSeparatorText.setTextColor(Color.parseColor("#7f7f7f"));
        mSeparatorText.setTypeface(AppState.INSTANCE.fontRegular);
        updateSeparatorText(item);
        addView(mSeparatorText);

        setPadding(0, mLeftPadding, 0, mLeftPadding);
    }

    private void initMessageOrTyping(Context act, HistoryItemClickHandler clickHandler,
            Room room, HistoryItem item) {
        Room.Message message = item.message;
        // Counter for child ids. Children referenced by RelativeLayout rules (BELOW, LEFT_OF,
        // RIGHT_OF) need distinct ids, so each setId takes the next value, starting with the inner
        // view at 1.
        int id = 1;
        // Maps viewType 1 to 7 onto inner view classes; any other value falls back to the text
        // view, as 2 does.
        switch (item.viewType) {
            case 1:
                mInnerView = new MessageRoomEventView(act, room, item);
                break;
            case 2:
                mInnerView = new MessageTextView(act, clickHandler, room, item);
                break;
            case 3:
                mInnerView = new MessageImageView(act, clickHandler, item);
                break;
            case 4:
                mInnerView = new MessageVideoView(act, clickHandler, item);
                break;
            case 5:
                mInnerView = new MessageStickerView(act, clickHandler, item);
                break;
            case 6:
                mInnerView = new TypingIndicatorView(act);
                break;
            case 7:
                mInnerView = new MessagePhotoStackView(act, clickHandler, room, item);
                break;
            default:
                mInnerView = new MessageTextView(act, clickHandler, room, item);
                break;
        }
        if (mInnerView == null) {
            OKLog.w(TAG, "don't know how to create view for message type: " + message.getType());
            return;
        }
        View view = mInnerView.asView();
        view.setId(id++);
        setPadding(mLeftPadding, mLeftPadding, mLeftPadding, mLeftPadding);

        // Room events are centered alone at the inner view's desired height, with no name, avatar,
        // failure icon or receipt. Those fields stay null, which is why convert and
        // updateReadReceipts skip them for room events.
        if (message != null && message.isRoomEvent()) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    mInnerView.desiredHeight(item.maxWidth)
                    );
            lp.addRule(CENTER_IN_PARENT);
            view.setLayoutParams(lp);
            addView(view);
        } else {
            mAvatarName = new TextView(act);
            mAvatarName.setId(id++);
            mAvatarName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            mAvatarName.setTextColor(Color.parseColor("#808080"));
            mAvatarName.setTypeface(AppState.INSTANCE.fontLight);
            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, Util.getDp(act, AVATAR_NAME_HEIGHT)
                    );
            textLayoutParams.addRule(ALIGN_PARENT_LEFT);
            textLayoutParams.addRule(ALIGN_PARENT_TOP);
            textLayoutParams.setMargins(0, 0, 0, Util.getDp(getContext(), 2));
            mAvatarName.setLayoutParams(textLayoutParams);
            addView(mAvatarName);

            mAvatar = new ImageView(act);
            mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mAvatar.setId(id++);
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                    mAvatarSize,
                    mAvatarSize
                    );
            imageLayoutParams.addRule(ALIGN_PARENT_LEFT);
            imageLayoutParams.addRule(BELOW, mAvatarName.getId());
            mAvatar.setLayoutParams(imageLayoutParams);
            addView(mAvatar);

            // The mask reuses the avatar's layout params, so it covers exactly the same area.
            // Being added later, it is drawn over the avatar.
            mAvatarMask = new ImageView(act);
            mAvatarMask.setImageBitmap(ROUNDED_CORNER_MASK);
            mAvatarMask.setLayoutParams(imageLayoutParams);
            addView(mAvatarMask);

            mFailedIcon = new ImageView(act);
            mFailedIcon.setId(id++);
            mFailedIcon.setImageDrawable(act.getResources().getDrawable(R.drawable.icon_warning));
            RelativeLayout.LayoutParams warningLP = new RelativeLayout.LayoutParams(
                    mAvatarSize, mAvatarSize);
            warningLP.addRule(CENTER_VERTICAL);
            // Positioned to the left of the inner view by its id; updateAvatarAndLayoutInnerView
            // makes it visible only for one's own failed messages.
            warningLP.addRule(LEFT_OF, view.getId());
            mFailedIcon.setLayoutParams(warningLP);
            mFailedIcon.setClickable(true);
            addView(mFailedIcon);

            // Added after the name, avatar and icon so their ids exist. It also comes before
            // updateAvatarAndLayoutInnerView, which replaces its layout params with rules that
            // point at those ids.
            addView(view);

            updateAvatarAndLayoutInnerView(act, room, item);

            mReadReceiptIcon = new ImageView(act);
            mReadReceiptIcon.setId(id++);
            mReadReceiptIcon.setImageResource(R.drawable.icon_seen);
            mReadReceiptIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(
                    Util.getDp(act, 15), Util.getDp(act, 15));
            imageLP.rightMargin = Util.getDp(act, 2);
            mReadReceiptIcon.setLayoutParams(imageLP);
            mReadReceiptText = new TextView(act);
            mReadReceiptText.setId(id++);
            mReadReceiptText.setTextColor(Color.parseColor("#a2a6a6"));
            mReadReceiptText.setTextSize(11);
            mReadReceiptText.setTypeface(AppState.INSTANCE.fontItalic);
            mReadReceiptText.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            mReadReceipt = new LinearLayout(act);
            mReadReceipt.setId(id++);
            // Hidden until updateReadReceipts finds receipts to show; it sits at the right edge
            // below the inner view, the side where own messages are aligned.
            mReadReceipt.setVisibility(View.GONE);
            mReadReceipt.addView(mReadReceiptIcon);
            mReadReceipt.addView(mReadReceiptText);
            mReadReceipt.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams readReceiptLP = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            readReceiptLP.addRule(ALIGN_PARENT_RIGHT);
            readReceiptLP.addRule(BELOW, view.getId());
            mReadReceipt.setLayoutParams(readReceiptLP);
            addView(mReadReceipt);

            updateReadReceipts(room, item);
        }
    }

    // =================================================================
    // data

    public void convert(Activity act, Room room, HistoryItem item) {
        // The key is refreshed first. A separator then only changes its text, while a message row
        // passes the item to its inner view and, unless it is a room event, redoes avatar
        // placement and receipts.
        mKey = (item.message != null) ? item.message.getKey() : "";
        if (item.viewType == 0) {
            updateSeparatorText(item);
        } else {
            mInnerView.convert(act, room, item);
            Room.Message message = item.message;
            if (message == null || !message.isRoomEvent()) {
                updateAvatarAndLayoutInnerView(act, room, item);
                updateReadReceipts(room, item);
            }
        }
    }

    /**
     * Fresh layout params are built on each call, so rules from a previously bound item never
     * linger. Own messages align right with no avatar. Other messages sit below the name and right
     * of the avatar, or, without an avatar, are indented by the avatar column's width.
     */
    private void updateAvatarAndLayoutInnerView(Context act, Room room, HistoryItem item) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            mInnerView.desiredHeight(item.maxWidth));
        // Reset first so a recycled row shows the icon only if the new item is an own failed
        // message.
        if (mFailedIcon != null) {
            mFailedIcon.setVisibility(View.GONE);
        }
        if (item.message != null && item.message.isFromMe()) {
            mAvatar.setVisibility(View.GONE);
            mAvatarName.setVisibility(View.GONE);
            mAvatarMask.setVisibility(View.GONE);
            layoutParams.addRule(ALIGN_PARENT_RIGHT);
            if (item.message.isFailed()) {
                mFailedIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (item.addAvatar) {
                mAvatar.setVisibility(View.VISIBLE);
                mAvatarName.setVisibility(View.VISIBLE);
                mAvatarMask.setVisibility(View.VISIBLE);
                String fromId = item.getFromId();
                mAvatarName.setText(room.getDisplayName(fromId));
                AvatarCache.INSTANCE.loadAvatar(fromId, mAvatar);
                mAvatar.setTag(fromId);
                // update content view: put below the name, right of the avatar
                layoutParams.addRule(BELOW, mAvatarName.getId());
                layoutParams.addRule(RIGHT_OF, mAvatar.getId());
                // gap between the avatar and the bubble
                layoutParams.setMargins(mAvatarRightMargin, 0, 0, 0);
            } else {
                mAvatar.setVisibility(View.GONE);
                // clear avatar for recycled views
                mAvatar.setTag("");
                mAvatarName.setVisibility(View.GONE);
                mAvatarMask.setVisibility(View.GONE);
                layoutParams.addRule(ALIGN_PARENT_LEFT);
                // The left margin is the avatar width plus the same gap the avatar branch puts
                // between avatar and bubble, so the bubble starts in the same column either way.
                layoutParams.setMargins(mAvatarSize + mAvatarRightMargin, 0, 0, 0);
            }
        }
        mInnerView.asView().setLayoutParams(layoutParams);
    }

    /**
     * Shows the receipt line only for own messages in rows that have one, and only when the item
     * asks for it and the message has receipts. Every other case hides it, so a recycled row never
     * keeps an earlier item's receipt. Separators and room events have no receipt view and return
     * at once.
     */
    public void updateReadReceipts(Room room, HistoryItem item) {
        if (mReadReceipt == null || item.message == null || !item.message.isFromMe()) {
            if (mReadReceipt != null) {
                mReadReceipt.setVisibility(View.GONE);
            }
            return;
        }
        if (item.showReadReceipt && item.message.hasReadReceipts()) {
            mReadReceipt.setVisibility(View.VISIBLE);
            mReadReceiptText.setText(item.message.getReadReceiptText(room));
        } else {
            mReadReceipt.setVisibility(View.GONE);
        }
    }

    /**
     * The string from Util is parsed as HTML, so any markup it contains renders as styled text.
     */
    private void updateSeparatorText(HistoryItem item) {
        mSeparatorText.setText(Html.fromHtml(Util.formatTimeForSeparator(item.separatorTime)));
    }
}
