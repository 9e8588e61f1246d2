/*
 * Displays an image that fills the whole view, with a text label stacked on top that stays hidden
 * until a name is set. Avatar images are requested from AvatarCache by user id, and each resulting
 * bitmap is passed to an optional update listener. Images from arbitrary URLs are fetched with
 * AQuery instead, which bypasses the listener. The user id of the latest avatar request is kept
 * for getUserId.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.solveria.typhoid.AvatarCache;
import com.solveria.typhoid.Util;

/**
 * Shows a user's avatar or an image from a URL, with an optional name label. Rounding is optional.
 */
public class ThumbnailView extends FrameLayout {
    protected static final String TAG = Util.getLogTag(AvatarView.class);
    private TextView mNameLabel;
    private ImageView mImage;
    private String mUserId;
    private ViewUtils.ImageUpdateListener mUpdateListener;
    public ThumbnailView(Context context) {
        super(context);
        init(context);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    /**
     * The image is added before the label, so the label draws over it. The label starts GONE, so
     * it takes no space until setName shows it.
     */
    private void init(Context context) {
        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImage);

        // Set up our name label
        mNameLabel = new TextView(context);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin keeps the bottom-aligned text slightly off the view's lower edge.
        nameParams.setMargins(0, 0, 0, Util.getDp(getContext(), 2));
        mNameLabel.setLayoutParams(nameParams);
        mNameLabel.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        mNameLabel.setVisibility(View.GONE);
        addView(mNameLabel);
    }

    public ThumbnailView(Context context, String userId) {
        this(context);
        setUserId(userId);
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Any call makes the label visible, even with an empty string; nothing here hides it again.
     */
    public void setName(String name)
    {
        mNameLabel.setText(name);
        mNameLabel.setVisibility(View.VISIBLE);
    }

    public String getName() {
        return mNameLabel.getText().toString();
    }

    public void setNameProps(int color, float alpha)
    {
        mNameLabel.setAlpha(alpha);
        mNameLabel.setTextColor(color);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // After the default pass, the image is forced to cover the full bounds. For example, a
        // 96x96 view gets its image laid out from 0,0 to 96,96.
        int width = getWidth();
        int height = getHeight();
        mImage.layout(0,0, width, height);
    }

    public void setImageUpdateListener(ViewUtils.ImageUpdateListener updateListener) {
        this.mUpdateListener = updateListener;
    }

    /**
     * The shorter overloads default to no delay and a non-circular avatar.
     */
    public void setUserId(String userId) {
        setUserId(userId, 0, false);
    }

    public void setUserId(String userId, int delay) {
        setUserId(userId, delay, false);
    }

    public void setUserId(String userId, boolean circular) {
        setUserId(userId, 0, circular);
    }

    /**
     * Set a user profile picture by delegating to AvatarCache.
     * @param userId The userId to lookup and load
     * @param delay A delay in milliseconds. Zero for none.
     * @param circular Are we fetching a circular avatar?
     */
    public void setUserId(String userId, int delay, boolean circular) {
        // The id is stored before loading starts, so getUserId reports the newest request even
        // while that load is still pending.
        mUserId = userId;
        AvatarCache.INSTANCE.loadAvatar(userId, mImage, delay, circular, new AvatarCache.AvatarCallback() {
            // mUpdateListener is read when the callback runs, so a listener registered after this
            // call still receives the bitmap.
            @Override
            public
            void callback(Bitmap bmp) {
                // Pass through
                if (mUpdateListener != null)
                    mUpdateListener.onImageUpdate(bmp);
            }
        });
    }

    /**
     * The default bitmap comes back synchronously, so the listener is told at once. mUserId is
     * left unchanged.
     */
    public void setDefaultAvatar(String userId, boolean circular) {
        //Delegate
        Bitmap bmp = AvatarCache.INSTANCE.setDefaultAvatar(userId, mImage, circular);
        if (mUpdateListener != null)
            mUpdateListener.onImageUpdate(bmp);
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    /**
     * Set and download an image from a url
     * @param url
     * @param ajaxCallback
     */
    public void setImageUrl(String url, BitmapAjaxCallback ajaxCallback) {
        AQuery aq = new AQuery(mImage);
        // getWidth() is read at call time, so before the first layout it is 0. Memory and file
        // caching are on, with no fallback resource. This path changes neither mUserId nor the
        // listener.
        aq.image(url, /*memory*/true, /*file*/true, getWidth(), /*fallbackid*/0, ajaxCallback);
    }
}
