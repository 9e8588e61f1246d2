package com.solveria.typhoid.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

/**
 * A view of a chat video message, showing its thumbnail and duration
 */
@SuppressLint({ "DefaultLocale", "ViewConstructor" })
public class MessageVideoView extends HistoryItemWithBorderView implements HistoryItemInnerView {

	private static final float IMAGE_PADDING = .5f; // in dp
	private static final String TAG = Util.getLogTag(MessageVideoView.class);
	private static final int THUMBNAIL_WIDTH = 200;
	private Room.Message mMessage;
	private ImageView mUserImage;
    private ProgressBar mUploadProgress;

	private int mImagePadding;

    private RelativeLayout mLayout;
    private TextView mText;
    private TextView mTimestamp;

	public MessageVideoView(Context context, final HistoryItemClickHandler clickHandler, HistoryItem message) {
		super(context, message);
		
		// Rounded because setPadding takes whole pixels. 0.5dp comes out as 1px at 2x density.
		mImagePadding = Math.round(Util.getDp(context, IMAGE_PADDING));

        mLayout = new RelativeLayout(context);
        mLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mLayout);


		// User image
		mUserImage = new ImageView(context);
		// CENTER_CROP fills the square box whatever the video's aspect ratio.
		mUserImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mUserImage.setAdjustViewBounds(false);
		mUserImage.setClickable(true);
		mUserImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only uploaded messages can be opened
				if (!mMessage.isPending()) {
					clickHandler.handleHistoryItemClick(mMessage);
				}
			}
		});
        // initialize the image view as gone and set it visible later when it goes into view
        mUserImage.setVisibility(View.GONE);
		mLayout.addView(mUserImage);

        // Progress bar for pending messages with a thumbnail
        mUploadProgress = new ProgressBar(context);
        mUploadProgress.setIndeterminate(true);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(Util.getDp(context,30), Util.getDp(context,30));
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mUploadProgress.setLayoutParams(progressParams);
        mUploadProgress.setVisibility(View.GONE);
        mLayout.addView(mUploadProgress);

        // Duration label when the uploaded video is available
        mTimestamp = new TextView(context);
        // Alpha 0x30 (about 19%) black keeps the white duration readable over the thumbnail.
        mTimestamp.setBackgroundColor(0x30000000);
        mTimestamp.setTypeface(AppState.INSTANCE.fontRegular);
        mTimestamp.setTextColor(Color.WHITE);
        mTimestamp.setTextSize(14);
        mTimestamp.setPadding(Util.getDp(context, 5), 0, Util.getDp(context, 5), 0);
        RelativeLayout.LayoutParams timestampParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Util.getDp(context, 20));
        timestampParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        timestampParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mTimestamp.setLayoutParams(timestampParams);
        mTimestamp.setVisibility(View.GONE);
        mLayout.addView(mTimestamp);

        // Text for pending messages without a thumbnail
        mText = new TextView(context);
        mText.setVisibility(GONE);
        mText.setTextColor(0xFF888888);
        mText.setTypeface(AppState.INSTANCE.fontRegular);
        mText.setTextSize(14);
        mText.setSingleLine(true);
        mText.setPadding(0,0,0,0);
        mText.setGravity(Gravity.TOP);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mText.setLayoutParams(textParams);
        mLayout.addView(mText);

        // Must run last, because convert sets the visibility and size of every child built above.
        // The room argument is not used by convert here.
        convert(context, null, message);
	}

	@Override
	public int desiredHeight(int width) {
		final int desiredWidth = THUMBNAIL_WIDTH;
		int usedWidth = Math.min(width, Util.getDp(getContext(), desiredWidth));

		// Scale by max dimension
		int desiredHeight = usedWidth;

		// For landscape videos, scale the height by the aspect ratio
		if (mMessage.getVideoWidth() > 0 && mMessage.getVideoHeight() > 0) {
			float imageRatio = (float)mMessage.getVideoWidth() / mMessage.getVideoHeight();
			if (imageRatio > 1) {
				desiredHeight = Math.round(desiredHeight / imageRatio);
			}
		}

		return desiredHeight;
	}

	@Override
	public void convert(Context context, Room room, HistoryItem item) {
		super.convert(item);

		mMessage = item.message;
		setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);

        // Set the size of the image
        final int desiredWidth = THUMBNAIL_WIDTH;
        // Here maxWidth is compared with 200 before the dp conversion. A maxWidth of 150 gives a
        // 150dp square.
        int thumbSize = Util.getDp(context, Math.min(item.maxWidth, desiredWidth));

        // Show/Hide uploading indicator
        mUploadProgress.setVisibility(View.GONE);

        if (mMessage.isPending()) {

            // Show preview image centered
            if (mMessage.hasPendingThumb()) {

                int imgSize = thumbSize;

                // Show thumbnail center, with progress
                RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(imgSize, imgSize);
                imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                // Hide timestamp and center text, set up image
                mTimestamp.setVisibility(View.GONE);
                mText.setVisibility(View.GONE);
                mUserImage.setImageBitmap(mMessage.getPendingThumb().bm);
                mUserImage.setVisibility(View.VISIBLE);
                mUserImage.setLayoutParams(imgParams);
                // Half alpha marks a thumbnail that is still uploading. The uploaded branch resets
                // it to 1 because this view may be reused.
                mUserImage.setAlpha(.5f);

                // Set constraints on outer layout
                mLayout.setLayoutParams(new RelativeLayout.LayoutParams(imgSize, imgSize));

                // Show spinner overlay
                mUploadProgress.setVisibility(View.VISIBLE);
            } else { // Show text information

                // Hide preview and timestamp, set up center text
                mTimestamp.setVisibility(View.GONE);
                mUserImage.setVisibility(View.GONE);
                mText.setText("Uploading...");
                mText.setVisibility(View.VISIBLE);

                // Global layout set to wrap contents
                mLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }

        } else {

            // Set up timestamp and image view
            mTimestamp.setVisibility(View.VISIBLE);
            mText.setVisibility(View.GONE);
            mUserImage.setVisibility(View.VISIBLE);
            mUserImage.setAlpha(1.0f);

            // Set the message and size
            mMessage = item.message;

            // Make the layout the right size
            mLayout.setLayoutParams(new RelativeLayout.LayoutParams(thumbSize, thumbSize));


            if (mMessage.hasPendingThumb()) {

                mUserImage.setImageBitmap(mMessage.getPendingThumb().bm);

            } else {

                // Get thumbnail url
                String thumbnailUrl;
                if (mMessage.hasThumbnailUrl()) {
                    thumbnailUrl = mMessage.getThumbnailUrl();
                } else {
                    thumbnailUrl = "";
                }

                // Get from cache
                AQuery aq = new AQuery(mUserImage);
                Bitmap cachedImage = aq.getCachedImage(thumbnailUrl);

                if (cachedImage != null) {
                    mUserImage.setImageBitmap(cachedImage);
                } else {
                    //We scale the image to the desired width
                    int originalWidth = Util.getDp(getContext(), desiredWidth);
                    // Memory and file caching are both enabled for the thumbnail.
                    aq.policy(AQuery.CACHE_DEFAULT).image(thumbnailUrl, true, true, originalWidth, 0, null, -1);
                }
            }
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
            imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mUserImage.setLayoutParams(imgParams);
            // Only uploaded messages get a duration label; pending branches hide it.
            mTimestamp.setText(Util.durationString(item.message.getDuration()));

        }
	}

    @Override
    public View asView() {
        return this;
    }
}
