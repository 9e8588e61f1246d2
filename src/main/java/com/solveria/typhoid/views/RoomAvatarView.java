/*
 * Shows a room's picture in a centre-cropped image view and, when editable, lets a settings
 * fragment replace it. setRoom and setShowStageSnapshot both lead into refreshRoomImage, which
 * picks one source. The sources are a live stage snapshot URL with a pulsing "On Stage" banner,
 * the room's uploaded image URL, the other participant's avatar in a non-group room, or one of six
 * bundled stage drawables chosen from the room id. The image view's tag records what was last
 * requested, so repeated refreshes skip reloading the same source. Completed loads pass the
 * resulting bitmap to the optional ImageUpdateListener.
 */
package com.solveria.typhoid.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.AvatarCache;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.fragment.RoomSettingsFragment;
import com.solveria.typhoid.model.Room;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RoomAvatarView extends RelativeLayout {
    private final static String TAG = Util.getLogTag(RoomAvatarView.class);

    private ImageView mImageView;

    private boolean mEditable;
    private AlphaAnimation mAlphaAnimation;
    private Room mRoom;
    private boolean mShowLiveStageSnapshot;
    /**
     * Width in pixels (100dp) passed to AQuery so downloaded images are scaled to about that
     * width.
     */
    private int mTargetWidth;

    private TextView mEditableOverlay;

    private ViewUtils.ImageUpdateListener mUpdateListener;

    /**
     * Prefix for memory-cache keys of decoded bundled stage drawables, giving one key per drawable
     * resource id.
     */
    private static final String DEFAULT_ROOM_AVATAR_CACHE_KEY_PREFIX = "room_avatar_";
    // Display message about who's on stage when snapshot is being shown
    private RelativeLayout mOnStageTextBg;
    private TextView mOnStageText;

    /**
     * Builds the children in code. The image fills the view, while the EDIT overlay and the red On
     * Stage banner are both pinned to the bottom edge and draw over the image because they are
     * added later.
     */
    public RoomAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setBackgroundResource(R.color.stage_default);
        mTargetWidth = Util.getDp(context, 100);

        mEditableOverlay = new TextView(context);
        mEditableOverlay.setVisibility(View.GONE);
        mEditableOverlay.setGravity(Gravity.CENTER);
        mEditableOverlay.setTextAppearance(context, R.style.TextNotification);
        mEditableOverlay.setText("EDIT");
        mEditableOverlay.setBackgroundColor(0x90000000);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mImageView, lp);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(mEditableOverlay, lp);

        mOnStageTextBg = new RelativeLayout(context);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        mOnStageTextBg.setLayoutParams(lp);
        mOnStageTextBg.setBackgroundColor(0xffce2622);
        mOnStageTextBg.setVisibility(View.GONE);
        addView(mOnStageTextBg);
        mOnStageText = new TextView(context);
        mOnStageText.setPadding(0, 0, 0, Util.getDp(context, 2));
        mOnStageText.setBackgroundColor(Color.TRANSPARENT);
        mOnStageText.setGravity(Gravity.CENTER);
        mOnStageText.setTypeface(AppState.INSTANCE.fontRegular);
        mOnStageText.setText("On Stage");
        mOnStageText.setTextColor(Color.WHITE);
        mOnStageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mOnStageTextBg.addView(mOnStageText, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Pulse for the banner text: it fades from full to 0.2 opacity over one second and back,
        // forever, and is started only while a snapshot is shown.
        mAlphaAnimation = new AlphaAnimation(1f, 0.2f);
        mAlphaAnimation.setDuration(1000);
        mAlphaAnimation.setInterpolator(getContext(), android.R.anim.linear_interpolator);
        mAlphaAnimation.setRepeatCount(Animation.INFINITE);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);
    }

    /**
     * Replaces the room and reloads at once; with a null room the current image stays and only a
     * log line is written.
     */
    public void setRoom(Room room) {
        mRoom = room;
        refreshRoomImage();
    }

    public void refreshRoomImage() {
        if (mRoom == null) {
            OKLog.i(TAG, "Room is unset.");
            return;
        }
        
        // Get last five of id, use it as a random number, then mod by six to get stage img.
        final String roomId = mRoom.getId();
        final int modValue;
        // The last five characters must be hex digits for parseInt to succeed; shorter ids fall
        // back to the first drawable. For example, an id ending in 0000a parses to 10, and 10 % 6
        // = 4 selects room_stage_icon_04, so a given id always maps to the same default.
        if (roomId != null && roomId.length() >= 5) {
            final String lastFiveHex = roomId.substring(roomId.length() - 5, roomId.length());
            final int randInt = Integer.parseInt(lastFiveHex, 16); // Just use it as a random int
            modValue = randInt % 6;
        } else {
            modValue = 0;
        }
        final int resId;
        // modValue is always 0 to 5 here, because five hex digits never parse to a negative
        // number; default shares case 0 only so that resId is definitely assigned.
        switch (modValue) {
            default:
            case 0:
                resId = R.drawable.room_stage_icon_00;
                break;
            case 1:
                resId = R.drawable.room_stage_icon_01;
                break;
            case 2:
                resId = R.drawable.room_stage_icon_02;
                break;
            case 3:
                resId = R.drawable.room_stage_icon_03;
                break;
            case 4:
                resId = R.drawable.room_stage_icon_04;
                break;
            case 5:
                resId = R.drawable.room_stage_icon_05;
                break;
        }
        // Kept for the anonymous callbacks, whose own this is the callback object.
        final RoomAvatarView avatarView = RoomAvatarView.this;
        // Used for a first snapshot load and for room image loads: AQuery sets the bitmap on the
        // view, and then the bitmap is forwarded to the listener.
        BitmapAjaxCallback updatedCb = new BitmapAjaxCallback() {
            @Override
            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                super.callback(url, iv, bm, status);
                avatarView.listenerCallback(bm);
            }
        };
        updatedCb.animation(Animation.INFINITE);
        if (mShowLiveStageSnapshot && !Util.isNullOrEmpty(mRoom.getStageSnapshotUrl())) {
            // Show live stage snapshot
            String url = mRoom.getStageSnapshotUrl();
            String oldTagKey = (String)mImageView.getTag();
            // The prefix keeps snapshot tags apart from plain image URL tags, so switching modes
            // never matches the old tag and always forces a reload.
            final String tagKey = "stageSnapshot_" + url; // don't use actual image url
            // Set before loading so that a callback from an earlier request can tell it is stale.
            mImageView.setTag(tagKey);
            // Same snapshot URL as last time: no request is made, and only the banner is
            // refreshed.
            if (!tagKey.equals(oldTagKey)) {
                if (oldTagKey != null && oldTagKey.startsWith("stageSnapshot_")) {
                    // A snapshot is already shown: keep it until the new one is loaded,
                    // and only apply the result if the tag is still current.
                    BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            super.callback(url, iv, bm, status);
                            if (!tagKey.equals(iv.getTag())) {
                                // Tag has changed. Ignore.
                                return;
                            }
                            // The bitmap is set here, after the stale-tag check, so only the
                            // current snapshot reaches the view and the listener.
                            mImageView.setImageBitmap(bm);
                            avatarView.listenerCallback(bm);
                        }
                    };
                    cb.url(url);
                    // Snapshots skip the memory cache but keep the file cache, and the room's
                    // default stage drawable is the fallback.
                    cb.memCache(false);
                    cb.fileCache(true);
                    cb.animation(Animation.INFINITE);
                    cb.fallback(resId);
                    cb.targetWidth(mTargetWidth);
                    new AQuery(mImageView).image(cb);
                } else {
                    // First snapshot shown in this view: memory cache off, file cache on, and no
                    // fallback image (0).
                    new AQuery(mImageView).image(url, false, true, mTargetWidth, 0, updatedCb);
                }
            }
            mOnStageTextBg.setVisibility(View.VISIBLE);
            mOnStageText.startAnimation(mAlphaAnimation);
        } else {
            mOnStageTextBg.setVisibility(View.GONE);
            mOnStageText.clearAnimation();
            // Take user-uploaded first, then others, then default
            if (!Util.isNullOrEmpty(mRoom.getImageUrl())) {
                String newUrl =  mRoom.getImageUrl();
                // The tag holds the last requested URL, so an unchanged image URL is not requested
                // again.
                if (!newUrl.equals(mImageView.getTag())) {
                    // Uses both memory and file cache, with the default stage drawable as the
                    // fallback.
                    new AQuery(mImageView).image(newUrl, true, true, mTargetWidth, resId, updatedCb);
                    mImageView.setTag(newUrl);
                }
            } else if (!mRoom.isGroupRoom()) {
                for (String uId : mRoom.getUserIds()) {
                    // Try avatar of the other participant
                    if (!AppState.INSTANCE.getMyId().equals(uId) && !uId.equals(mImageView.getTag())) {
                        mImageView.setImageDrawable(null);
                        AvatarCache.INSTANCE.loadAvatar(uId, mImageView, new AvatarCache.AvatarCallback() {
                            @Override
                            public void callback(Bitmap bmp) {
                                listenerCallback(bmp);
                            }
                        });
                    }
                }
            } else {
                // Group room and no image: use the default stage image
                mRoom.getTitle();
                // Get cached scaled version from memory
                Bitmap cachedBmp = AvatarCache.INSTANCE.getCachedAvatar(DEFAULT_ROOM_AVATAR_CACHE_KEY_PREFIX + resId, true);
                if (cachedBmp == null) {
                    try {
                        cachedBmp = BitmapFactory.decodeResource(getResources(), resId);    
                        AvatarCache.INSTANCE.putIntoMemoryCache(DEFAULT_ROOM_AVATAR_CACHE_KEY_PREFIX + resId, cachedBmp, Util.now());    
                    } catch (OutOfMemoryError e) {
                        // If the full-size decode runs out of memory, the drawable is decoded at a
                        // quarter of its width and height; this smaller bitmap is shown but not
                        // put in the cache.
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 4;
                        cachedBmp = BitmapFactory.decodeResource(getResources(), resId, opts);
                    }
                }
                mImageView.setImageBitmap(cachedBmp);
                // Marks the default image, so a later switch to a URL or a snapshot differs from
                // this tag and triggers a load.
                mImageView.setTag("default_stage_" + resId);
                listenerCallback(cachedBmp);
            }
        }
    }
    
    /**
     * Every listener notification goes through here; with no listener set, the bitmap is dropped.
     */
    private void listenerCallback(Bitmap bmp) {
        if (mUpdateListener != null) {
            mUpdateListener.onImageUpdate(bmp);
        }
    }

    /**
     * Returns the bitmap of the image view's current drawable, or null when there is no drawable.
     */
    public Bitmap getBitmap() {
        BitmapDrawable bmpDrawable = (BitmapDrawable)mImageView.getDrawable();
        return bmpDrawable == null ? null : bmpDrawable.getBitmap();
    }

    /**
     * Stops the endlessly repeating banner pulse when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release animation
        mOnStageText.clearAnimation();
    }

    /**
     * The EDIT overlay follows editable even when fragment is null. A click handler is installed
     * only when the view is editable and a fragment is given; otherwise any existing click handler
     * is removed.
     */
    public void setEditable(boolean editable, final RoomSettingsFragment fragment) {
    	mEditable = editable;
        mEditableOverlay.setVisibility(mEditable ? View.VISIBLE : View.GONE);

        if (editable && fragment != null) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get photo from camera or choose from library
                    final String[] options = new String[] {"Take Photo",
                                                           "Choose from Library",
                                                           "Remove Current",
                                                           "Cancel"};
                    // Dialog positions map to actions by index: 0 camera, 1 library, 2 remove, 3
                    // cancel. The soft keyboard is hidden for every choice, so Cancel does only
                    // that.
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OKLog.w(TAG, which + " was clicked");
                            InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(RoomAvatarView.this.getWindowToken(), 0);
                            if (which == 0) {
                                // Use camera
                                // Setup temp file
                                // External sdcard location
                                File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES), "SolveRia");
                                // Create the storage directory if it does not exist
                                mediaStorageDir.mkdirs();
                                // Create a media file name
                                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                                // The timestamp uses the US locale so the file name digits stay
                                // ASCII whatever the device language.
                                String imageFileName = "okh_room_" + timeStamp + ".jpg";
                                File image = new File(mediaStorageDir, imageFileName);
                                // The path is saved before the camera starts, because with
                                // EXTRA_OUTPUT the photo is written to this file rather than
                                // returned in the result.
                                storeCurrentPhotoPath(image.getAbsolutePath());
                                
                                // Start activity
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                                // The camera and library request codes are what the fragment's
                                // result handling must tell apart.
                                fragment.startActivityForResult(takePictureIntent, Constants.INTENT_ID_TAKE_PHOTO);
                            } else if (which == 1) {
                                // Use Camera Roll
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                // A library pick comes back as a content URI in the result instead
                                // of a file path.
                                fragment.startActivityForResult(intent, Constants.INTENT_ID_CAMERA_ROLL);
                            } else if (which == 2) {
                                // Remove current image
                                fragment.updateServerRoomImage("");
                            }
                        }
                    });
                    // Show dialog
                    builder.show();
                }
            });
        } else {
            setOnClickListener(null);
        }

    }

    /**
     * commit writes synchronously, so the path is stored before the camera activity is launched.
     */
    protected void storeCurrentPhotoPath(String absolutePath) {
        SharedPreferences.Editor ed = AppState.INSTANCE.getPrefs().edit();
        ed.putString("currentRoomPath", absolutePath);
        ed.commit();
    }

    /**
     * Switches between snapshot and normal image and reloads at once.
     */
    public void setShowStageSnapshot(boolean show) {
        this.mShowLiveStageSnapshot = show;
        refreshRoomImage();
    }

    public void setImageUpdateListener(ViewUtils.ImageUpdateListener listener) {
        mUpdateListener = listener;
    }

    /**
     * Returns the inner image view itself, not a copy.
     */
    public ImageView getImageView() {
        return mImageView;
    }
}
