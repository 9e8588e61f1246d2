/*
 * Renders an image message inside a bordered history row. The constructor builds four overlaid
 * children: a pending thumbnail, the clickable main image, an upload spinner and a status label.
 * It then calls convert, which rebinds them for any history item. convert stores the message
 * first, because getImageSize (used by both convert and desiredHeight) reads it to size the image.
 * The size comes from the pending thumbnail, the server thumbnail or a square fallback. Whether
 * the message is pending, and whether it has a pending thumbnail, picks one of three visibility
 * layouts.
 */
package com.solveria.typhoid.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

@SuppressLint({"DefaultLocale", "ViewConstructor"})
public class MessageImageView extends HistoryItemWithBorderView implements HistoryItemInnerView {
    private static final String TAG = Util.getLogTag(MessageImageView.class);

    // Half a dp. The constructor converts it and rounds it to whole pixels, applies it as padding
    // on every side, and subtracts it twice from the width available to the image.
    private static final float IMAGE_PADDING = 0.5f;
    // Size in dp of the fixed square used for type 5 messages. For other types it is the upper
    // bound on the image width.
    private static final int LOCATION_THUMB_WIDTH = 200;

    // Read at click time and by getImageSize, so it must be set before either runs. The
    // constructor's call to convert ensures that.
    private Room.Message mMessage;

    // Shows the locally held pending thumbnail at half opacity while the upload is still in
    // progress.
    private ImageView mPendingThumb;
    private ImageView mImage;
    private TextView mText;
    private ProgressBar mUploadProgress;
    private int mImagePadding;

    public MessageImageView(Context act, final HistoryItemClickHandler handler, HistoryItem item) {
        super(act, item);

        mImagePadding = Math.round(Util.getDp(act, IMAGE_PADDING));


        mPendingThumb = new ImageView(act);
        mPendingThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mPendingThumb.setAdjustViewBounds(false);
        addView(mPendingThumb);


        mImage = new ImageView(act);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImage.setAdjustViewBounds(false);
        mImage.setClickable(true);
        // The listener reads mMessage when tapped, not when it is created, so a rebound view
        // reports its current message.
        mImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.handleHistoryItemClick(mMessage);
            }
        });
        addView(mImage);

        mUploadProgress = new ProgressBar(act);
        mUploadProgress.setIndeterminate(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.getDp(act, 30), Util.getDp(act, 30));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mUploadProgress.setLayoutParams(params);
        mUploadProgress.setVisibility(View.GONE);
        addView(mUploadProgress);

        mText = new TextView(act);
        // Starts hidden; convert decides when the label appears.
        mText.setVisibility(View.GONE);
        mText.setTextColor(0xFF888888);
        mText.setTypeface(AppState.INSTANCE.fontRegular);
        mText.setTextSize(14);
        mText.setSingleLine(true);
        mText.setPadding(0, 0, 0, 0);
        mText.setGravity(Gravity.TOP);
        RelativeLayout.LayoutParams l2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        l2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mText.setLayoutParams(l2);
        addView(mText);

        // Passing a null room is acceptable here because this class never reads the room argument.
        convert(act, null, item);
    }

    // Fits the source size so its longer side equals the available width minus padding on both
    // sides. Example: constraint 500 px, 200dp cap of 400 px, padding 1 gives width 400 and
    // thumbWidth 398. An 800x400 thumbnail then gets scale 0.4975 and becomes 398x199.
    private Point getImageSize(int widthConstraint) {
        int width = Math.min(widthConstraint, Util.getDp(getContext(), LOCATION_THUMB_WIDTH));

        Point size;
        float scale;

        if (mMessage.getType() == 5) {
            size = new Point(Util.getDp(getContext(), LOCATION_THUMB_WIDTH), Util.getDp(getContext(), LOCATION_THUMB_WIDTH));
        } else {
            size = mMessage.getThumbnailSize();
            // A pending thumbnail's own dimensions take precedence over the server-reported
            // thumbnail size.
            if (mMessage.hasPendingThumb()) {
                size = new Point(mMessage.getPendingThumb().width, mMessage.getPendingThumb().height);
            }
            // With no known size, the fallback is a square already at thumbWidth, so the scale
            // below works out to 1.
            if (size == null) {
                size = new Point(width - mImagePadding * 2, width - mImagePadding * 2);
            }

            int thumbWidth = width - mImagePadding * 2;

            // The longer side picks the divisor; on a tie, height is used. A small source gets a
            // scale above 1 and is enlarged.
            if (size.x > size.y) {
                scale = (float) thumbWidth / (float) size.x;
            } else {
                scale = (float) thumbWidth / (float) size.y;
            }

            // The compound assignment narrows the float product back to int, dropping fractional
            // pixels.
            size.x *= scale;
            size.y *= scale;

        }

        return size;
    }

    @Override
    public int desiredHeight(int widthConstraint) {
        Point size = getImageSize(widthConstraint);
        // The image height plus padding above and below.
        return size.y + mImagePadding * 2;
    }

    @Override
    public void convert(Context act, Room room, HistoryItem item) {
        super.convert(item);
        setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);

        Room.Message msg = item.message;
        mMessage = msg;
        Point size = getImageSize(item.maxWidth);

        // Hidden up front so that only the first branch below turns the spinner on.
        mUploadProgress.setVisibility(View.GONE);

        // Pending with a local thumbnail: show it dimmed and centred, with the spinner and label
        // above it.
        if (msg.isPending() && msg.hasPendingThumb()) {
            mImage.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mPendingThumb.setLayoutParams(params);
            mPendingThumb.setAlpha(0.5f);
            mPendingThumb.setVisibility(View.VISIBLE);

            Util.setImageFromRawImage(mPendingThumb, msg.getPendingThumb());
            mUploadProgress.setVisibility(VISIBLE);
            mText.setVisibility(View.VISIBLE);
        } else if (msg.isPending()) {
            mPendingThumb.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
            mText.setText("Uploading...");
            mText.setVisibility(View.VISIBLE);
        } else {
            mText.setVisibility(View.GONE);
            mPendingThumb.setVisibility(View.GONE);

            // A sent message that still holds its pending thumbnail shows that bitmap directly and
            // skips the download.
            if (msg.hasPendingThumb()) {
                Util.setImageFromRawImage(mImage, msg.getPendingThumb());
            } else {
                String imageUrl;
                if (msg.hasThumbnailUrl()) {
                    imageUrl = msg.getThumbnailUrl();
                } else {
                    imageUrl = msg.getImageUrl();
                }
                // A bitmap already in AQuery's memory cache is set synchronously. Otherwise an
                // asynchronous load runs with memory and file caching on and a target width of
                // 200dp, and no preset bitmap is given.
                AQuery aq = new AQuery(mImage);
                Bitmap bm = aq.getCachedImage(imageUrl);
                if (bm != null) {
                    mImage.setImageBitmap(bm);
                } else {
                    int thumbWidth = Util.getDp(getContext(), LOCATION_THUMB_WIDTH);
                    aq.policy(AQuery.CACHE_DEFAULT).image(imageUrl, true, true, thumbWidth, 0, null, -1);
                }
            }

            // Sized from getImageSize and centred, matching what desiredHeight reported.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            mImage.setLayoutParams(params);
            mImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View asView() {
        return this;
    }
}
