/*
 * Draws a photo-stack message as a square cover image with two grey rectangles peeking above it,
 * plus a white caption counting the photos. The constructor adds children back to front: bottom
 * layer, middle layer, cover, caption, then a play overlay. It finishes by calling convert to bind
 * the first item. convert sizes everything from a fixed 200dp square and shows only an
 * "Uploading..." label for pending messages. Otherwise it loads the stack's first image from
 * AQuery's cache or the network. Tapping the cover reports whichever message was bound last.
 */
package com.solveria.typhoid.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

import java.util.List;

@SuppressLint({"DefaultLocale", "ViewConstructor"})
public class MessagePhotoStackView extends RelativeLayout implements HistoryItemInnerView {
    private static final String TAG = Util.getLogTag(MessagePhotoStackView.class);

    // One step, in dp, of vertical offset between stack layers. Two steps are added to the
    // reported height.
    private static final int STACK_PADDING = 4;
    // Zero, so the outer padding convert sets is zero on every side.
    private static final int IMAGE_PADDING = 0;
    private static final int THUMB_WIDTH = 200;

    private Room.Message mMessage;

    private ImageView mImage;
    private ImageView mPlayInStageOverlay;
    private TextView mText;
    private View mStackBottomView;
    private View mStackMiddleView;
    private int mImagePadding;

    public MessagePhotoStackView(Context act, final HistoryItemClickHandler handler, final Room room, HistoryItem item) {
        super(act);
        mImagePadding = Util.getDp(act, IMAGE_PADDING);


        mStackBottomView = new View(act);
        mStackBottomView.setBackgroundColor(0xffaaaaaa);
        addView(mStackBottomView);
        mStackMiddleView = new View(act);
        mStackMiddleView.setBackgroundColor(0xff999999);
        addView(mStackMiddleView);
        mImage = new ImageView(act);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImage.setBackgroundColor(0xff666666);
        mImage.setAdjustViewBounds(false);
        mImage.setClickable(true);
        // The id lets the caption's ALIGN_BOTTOM rule in convert refer to the cover, since
        // RelativeLayout rules anchor by id.
        mImage.setId(1);
        mImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.handleHistoryItemClick(mMessage);
            }
        });
        addView(mImage);

        mText = new TextView(act);
        mText.setTextColor(0xFFffffff);
        mText.setTypeface(AppState.INSTANCE.fontRegular);
        mText.setTextSize(14);
        mText.setSingleLine(true);
        mText.setPadding(0, 0, 0, 0);
        mText.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams l2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Provisional placement only; a non-pending bind replaces these params with a rule aligned
        // to the cover's bottom.
        l2.addRule(ALIGN_PARENT_BOTTOM);
        mText.setLayoutParams(l2);
        addView(mText);

        mPlayInStageOverlay = new ImageView(act);
        mPlayInStageOverlay.setImageResource(R.drawable.play_in_cinema_icon);
        mPlayInStageOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A 60dp play icon, centred, with one stack step of top margin. convert never touches it,
        // so it stays in every state.
        LayoutParams l3 = new LayoutParams(Util.getDp(act, 60), Util.getDp(act, 60));
        l3.addRule(CENTER_IN_PARENT);
        l3.topMargin = Util.getDp(act, STACK_PADDING);
        addView(mPlayInStageOverlay, l3);
        convert(act, null, item);
    }

    // The constraint is ignored; the result is a 200dp square whatever width is offered.
    private Point getImageSize(int widthConstraint) {
        int width = Util.getDp(getContext(), THUMB_WIDTH);

        return new Point(width, width);
    }

    @Override
    public int desiredHeight(int widthConstraint) {
        Point size = getImageSize(widthConstraint);
        // The square's height plus two stack steps. If Util.getDp doubled its argument, this would
        // be 400 + 16 = 416.
        return size.y + Util.getDp(getContext(), STACK_PADDING * 2);
    }

    @Override
    public void convert(Context act, Room room, HistoryItem item) {
        setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);

        Room.Message msg = item.message;
        mMessage = msg;
        Point size = getImageSize(item.maxWidth);
        // The cover becomes 200dp wide and 192dp tall. With its 8dp top margin, its bottom edge
        // lands at 200dp.
        size.y -= Util.getDp(act, STACK_PADDING * 2);

        // Hides the cover and both layers but leaves the caption's previous layout params in
        // place.
        if (msg.isPending()) {
            mImage.setVisibility(View.GONE);
            mStackMiddleView.setVisibility(View.GONE);
            mStackBottomView.setVisibility(View.GONE);
            mText.setText("Uploading...");
            mText.setVisibility(View.VISIBLE);
        } else {
            List<Pickleback.RoomMessage.PhotoStackImage> images = msg.getImages();
            // Pluralises by count: 1 gives "1 Photo", while 0 or 3 give "0 Photos" and "3 Photos".
            mText.setText(images.size() + " Photo" + (images.size() == 1 ? "" : "s"));
            // Caption width equals the cover width, so horizontal centring puts the count in the
            // middle of the cover's bottom edge.
            LayoutParams params = new LayoutParams(size.x, LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_BOTTOM, mImage.getId());
            mText.setLayoutParams(params);


            // Cleared so a rebound view does not show the previous stack's cover while loading. An
            // empty stack shows just the grey background.
            mImage.setImageDrawable(null);
            if (images.size() > 0) {
                Pickleback.RoomMessage.PhotoStackImage img = images.get(0);
                final String imageUrl;
                // The first image's thumbnail is preferred, falling back to its full image URL.
                if (img.hasThumbnailUrl()) {
                    imageUrl = img.getThumbnailUrl();
                } else {
                    imageUrl = img.getImageUrl();
                }
                AQuery aq = new AQuery(mImage);
                Bitmap bm = aq.getCachedImage(imageUrl);
                if (bm != null) {
                    mImage.setImageBitmap(bm);
                } else {
                    int thumbWidth = Util.getDp(getContext(), THUMB_WIDTH);
                    aq.policy(AQuery.CACHE_DEFAULT).image(imageUrl, true, true, thumbWidth, 0, null, -1);
                }
            }

            int padding = Util.getDp(act, STACK_PADDING);
            {
                // The cover sits two steps down. Because it is added after the layers, it hides
                // all of them except the strips above it.
                LayoutParams l = new LayoutParams(size.x, size.y);
                l.topMargin = padding * 2;
                mImage.setLayoutParams(l);
                mImage.setVisibility(View.VISIBLE);
            }

            {
                // The middle layer is two steps smaller each way and inset one step from the left
                // and top. Example with a 200x192dp cover: 192x184 at (4,4), so a strip from 4 to
                // 8dp shows above the cover.
                LayoutParams l = new LayoutParams(size.x - padding * 2, size.y - padding * 2);
                l.leftMargin = padding;
                l.topMargin = padding;
                mStackMiddleView.setLayoutParams(l);
                mStackMiddleView.setVisibility(View.VISIBLE);
            }
            {
                // The bottom layer is four steps smaller, inset two steps from the left and flush
                // with the top. Its strip shows from 0 to 4dp, above the middle layer and
                // narrower, giving the receding-stack look.
                LayoutParams l = new LayoutParams(size.x - padding * 4, size.y - padding * 4);
                l.leftMargin = padding * 2;
                l.topMargin = 0;
                mStackBottomView.setLayoutParams(l);
                mStackBottomView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View asView() {
        return this;
    }
}
