/*
 * Renders one room member as a tile with a profile picture, a name label, presence overlays, an
 * optional mask (super avatar) and a live video surface while streaming. Each tray AvatarView
 * normally owns a FloatingAvatarView twin, and updateFloatingAvatar moves the TextureView, the
 * live flag and volume routing to the twin while the tile is in the action sheet or visible on
 * stage. Most setters store state, call updateViews to recompute the visibility of every child,
 * and then repeat the same call on the twin. updateViews does nothing until ensureViews has built
 * the children, so ensureViews must run first. For the local user, the twin also carries a mask
 * pager that borrows the camera surface while controls or the preview dialog are showing.
 */
package com.solveria.typhoid.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.AvatarCache;
import com.solveria.typhoid.Flags;
import com.solveria.typhoid.IncomingStream;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Custom view for someone in the room.
 * - Has a profile pic and a name.
 * - Has a live video view that's used when a tile is staged and the user is streaming in.
 * <p/>
 * HUGE NOTE ABOUT AVATARVIEW:
 * - There needs to be guards around updateViews => preceded with an ensureViews.
 * - A lot of methods do have those guards. But be aware and add when necessary
 */
@SuppressLint("ViewConstructor")
public class AvatarView extends TileView implements TecateStreamView {
    private static final boolean DEBUG_SNAPSHOT = false;
    protected static final String TAG = Util.getLogTag(AvatarView.class);

    /**
     * Profile picture view. It stays null until ensureViews runs, and updateViews uses that null
     * as its guard, so every other child reference is non-null exactly when this one is.
     */
    private ImageView mImage;
    /**
     * Last width and height accepted by onLayout. A pass whose width is below mMinDim never
     * updates them.
     */
    private int mLastLayoutW;
    private int mLastLayoutH;
    /**
     * Minimum layout width; onLayout ignores narrower passes.
     */
    private int mMinDim;
    private String mUserId;
    private String mDisplayName;
    /**
     * Video TextureView currently added as a child of this view. It is null when no stream is
     * attached or when the surface has been handed to the twin or to the mask pager.
     */
    protected TextureView mLiveSurface;
    /**
     * When true the picture or mask is shown instead of the live surface. At construction it is
     * true only for the local user who already has a mask chosen.
     */
    private boolean mVideoMuted;
    private boolean mAudioMuted;
    /**
     * Whether this particular view presents the stream; updateFloatingAvatar moves this flag
     * between the tray view and its twin.
     */
    private boolean mIsLive;
    private int mBorderWidth;
    private Paint mBorderPaint;
    /**
     * True when this tile's user id matches the local user's id.
     */
    private boolean mMe;
    private ImageView mVideoMuteDarkening;
    private DebugView mDebugView;
    private boolean mDebugVisible;
    private ProgressBar mSpinner;
    /**
     * Set by onConnected and cleared by onReconnecting or by going offline. While live but not
     * connected, updateViews shows only the spinner.
     */
    private boolean mConnected;
    private ImageView mConnectionLevelView;
    /**
     * Latest publisher health. Any value other than HEALTH_GOOD makes the warning icon visible
     * when content is shown.
     */
    private Tecate.ConnectionHealth mConnectionLevel;
    /**
     * Stored and forwarded to the twin, and read into the volume indicator's state; changing it
     * alone does not refresh the views.
     */
    private boolean mAudioSilenced;
    private TextView mNameLabel;
    private TextView mOverlayTextView;
    private ImageView mOverlayImage;
    /**
     * Repeating task that retries fetching an empty display name. It is non-null only while
     * scheduled.
     */
    private ScheduledFuture<?> mNameUpdateTimer;
    private Pickleback.UserPresence mPresence;
    /**
     * The twin. It is null on the twin itself, because FloatingAvatarView passes false for
     * createFloatingAvatar.
     */
    private AvatarView mFloatingAvatar;
    /**
     * True while the twin holds the live role. Only the tray view ever changes it, because the
     * twin's updateFloatingAvatar does nothing.
     */
    private boolean mFloatingAvatarActive;
    private IncomingStream mIncomingStream;
    /**
     * Selected mask id; null means no mask.
     */
    private String mSuperAvatarId;
    private SuperAvatarView mSuperAvatar;
    protected VolumeIndicatorView mVolumeIndicator;
    /**
     * Util.now value of the last forwarded volume, used to throttle handleVolumeUpdate.
     */
    private long mLastVolumeUpdate;
    /**
     * Tile id that owns the current border colour, or TILE_ID_NO_BORDER when no border is drawn.
     */
    private int mBorderTileId = TILE_ID_NO_BORDER;
    private static final int TILE_ID_NO_BORDER = -1;
    /**
     * Timer driving SnapshotTimer. It is created and cancelled only by startSnapshotTimer.
     */
    private Timer mTimer;

    /**
     * Passing false for createFloatingAvatar builds a view with no twin; FloatingAvatarView always
     * does this, which stops twins from nesting.
     */
    protected AvatarView(Context context,
                         String userId,
                         String displayName,
                         int minDim,
                         String roomId,
                         boolean createFloatingAvatar,
                         SharedSpaceView ssv) {
        super(context, roomId, ssv);

        setBackgroundColor(Color.TRANSPARENT);
        mContext = context;
        mMinDim = minDim;
        mUserId = userId;
        // userId must be non-null, because equals is called on it.
        mMe = mUserId.equals(AppState.INSTANCE.getMyId());
        mDisplayName = displayName;

        /* Check to see if this is my avatar, whether I've right
         * before creating this instance elected to set videoMuted to true
         * and finally assign a mask of my choice
         */
        if (mMe) {
            mAudioMuted = AppState.INSTANCE.audioMuted;
            mSuperAvatarId = AppState.INSTANCE.videoMuted ? SuperAvatarView.getPreferredSuperAvatarId() : null;
        }else {
            mAudioMuted = false;
        }
        mAudioSilenced = false;
        mPresence = Pickleback.UserPresence.getDefaultInstance();
        mVideoMuted = mSuperAvatarId != null;
        // The stroke is 2dp wide, and dispatchDraw insets the rectangle by half of this width.
        mBorderWidth = Util.getDp(context, 2);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);

        // The twin becomes both the stage view and the preview view. setWillNotDraw(false) clears
        // the skip-drawing flag that ViewGroups set by default.
        if (createFloatingAvatar) {
            mFloatingAvatar = new FloatingAvatarView(mContext, mUserId, mDisplayName,
                    mMinDim, mRoomId, ssv, this);
            mFloatingAvatar.setLayoutParams(matchParentParams());
            setStageView(mFloatingAvatar);
            mPreviewView = mFloatingAvatar;
            setWillNotDraw(false);
        }
    }

    public AvatarView(Context context, String userId, String displayName, int minDim, String roomId, SharedSpaceView ssv) {
        // The public constructor always creates a twin.
        this(context, userId, displayName, minDim, roomId, true, ssv);
    }

    public AvatarView getFloatingAvatar() {
        return mFloatingAvatar;
    }


    public boolean isFloatingAvatarActive() {
        return mFloatingAvatarActive;
    }


    @Override
    public View getSnapshotView() {
        // When a twin exists, its snapshot view is returned whether or not the twin is currently
        // active.
        return (mFloatingAvatar != null) ? getFloatingAvatar().mSnapshotView : mSnapshotView;
    }


    @Override
    protected void snapshot(Canvas canvas, int targetDim, int targetL, int targetT, Paint p) {
        // An active twin renders the snapshot in place of the tray view.
        if ((mFloatingAvatar != null) && mFloatingAvatarActive) {
            mFloatingAvatar.snapshot(canvas, targetDim, targetL, targetT, p);
            return;
        } else if (isFloatingAvatar()) {
            // The current video frame is copied with getBitmap and scaled to fit inside a
            // targetDim square.
            if ((mLiveSurface != null) && (mLiveSurface.getVisibility() == View.VISIBLE) && mLiveSurface.isAvailable()) {
                canvas.drawBitmap(
                        Util.scaleBitmapCenterInside(mLiveSurface.getBitmap(), targetDim),
                        targetL,
                        targetT,
                        p);
            } else {
                if (mSnapshotView == null) {
                    // The mask view is chosen only when the view is live, video is muted and a
                    // mask id is set; otherwise the picture is used. Example: live, muted, id set
                    // gives mSuperAvatar; not live gives mImage.
                    mSnapshotView = !mIsLive ? mImage : ((mSuperAvatarId == null) || !mVideoMuted) ? mImage : mSuperAvatar;

                    if (mSnapshotView == null) {
                        Util.logException(new Throwable("Snapshotview is still null. SuperAvatar ID=" + mSuperAvatarId));
                    }
                }

                super.snapshot(canvas, targetDim, targetL, targetT, p);
            }

            // The name label is redrawn on top, mapped from view coordinates by targetDim over the
            // view width. Example: width 250 and targetDim 500 give scale 2, so a 250x30 label at
            // top 200 lands at targetT+400 and measures 500x60.
            final TextView t = mNameLabel;
            float scale = (float) targetDim / (float) getWidth();
            int l = Math.round((float) targetL + (float) t.getLeft() * scale);
            int top = Math.round((float) targetT + (float) t.getTop() * scale);
            int h = Math.round((float) t.getHeight() * scale);
            int w = Math.round((float) t.getWidth() * scale);

            // The drawing cache must be on for getDrawingCache to return a bitmap of the label.
            t.setDrawingCacheEnabled(true);

            canvas.drawBitmap(
                    t.getDrawingCache(),
                    null,
                    new RectF(l, top, l + w, top + h),
                    p);


        } else {
            Util.logException(new Throwable("Cannot take snapshot of avatar. Floating="));
        }

        return;
    }


    /**
     * @return The image view showing the avatar picture.
     */
    public ImageView thumbnail() {
        return mImage;
    }


    /**
     * Builds the children only once, keyed on mImage, so repeated calls are cheap. The add order
     * sets the drawing order: picture, mask, darkening, status overlay, health icon, name label,
     * spinner and debug view.
     */
    public void ensureViews() {
        if (mImage == null) {
            Context c = mContext;
            RelativeLayout.LayoutParams lps = matchParentParams();

            mImage = new ImageView(c);
            mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImage.setLayoutParams(lps);
            addView(mImage);

            mSuperAvatar = new SuperAvatarView(c);
            // ensure visibility gone
            mSuperAvatar.setVisibility(View.GONE);
            // Applies a mask chosen before the views existed, and resets its volume display to
            // zero.
            if (mSuperAvatarId != null) {
                mSuperAvatar.useSuperAvatar(mSuperAvatarId);
                mSuperAvatar.showVolume(0);
            }
            addView(mSuperAvatar, matchParentParams());

            mVideoMuteDarkening = new ImageView(c);
            mVideoMuteDarkening.setBackgroundColor(0xFF000000);
            mVideoMuteDarkening.setAlpha(0.5f);
            mVideoMuteDarkening.setVisibility(View.GONE);
            addView(mVideoMuteDarkening, matchParentParams());

            mOverlayImage = new ImageView(c);
            mOverlayImage.setBackgroundColor(0x80000000);
            mOverlayImage.setScaleType(ImageView.ScaleType.CENTER);
            mOverlayImage.setVisibility(View.GONE);
            addView(mOverlayImage, matchParentParams());

            mConnectionLevelView = new ImageView(c);
            mConnectionLevelView.setScaleType(ImageView.ScaleType.CENTER);
            lps = wrapContentParams();
            lps.setMargins(Util.getDp(c, 5), Util.getDp(c, 5), 0, 0);
            lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mConnectionLevelView.setVisibility(View.GONE);
            addView(mConnectionLevelView, lps);

            mNameLabel = newTextView(c);
            RelativeLayout.LayoutParams nameLabelParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            nameLabelParams.setMargins(0, 0, 0, Util.getDp(getContext(), 2));
            mNameLabel.setLayoutParams(nameLabelParams);
            mNameLabel.setGravity(Gravity.CENTER);
            mNameLabel.setText(mDisplayName);
            addView(mNameLabel);
            // Schedules periodic name retries only if the name is still empty.
            startNameUpdateTimer();

            // spinner shown while a live stream is connecting
            mSpinner = new ProgressBar(c);
            mSpinner.setIndeterminate(true);
            mSpinner.setVisibility(View.GONE);
            lps = new RelativeLayout.LayoutParams(Util.getDp(c, 40), Util.getDp(c, 40));
            lps.addRule(RelativeLayout.CENTER_IN_PARENT);
            mSpinner.setLayoutParams(lps);
            addView(mSpinner);

            // AvatarCache fills mImage with the user's picture.
            AvatarCache.INSTANCE.loadAvatar(mUserId, mImage);

            // The debug view exists only if the debugging flag is on when the children are first
            // built.
            if (Flags.getBoolFlag(Flags.DEBUGGING)) {
                mDebugView = new DebugView(mContext);
                mDebugView.setId(2);
                mDebugView.setVisibility(View.GONE);
                addView(mDebugView, wrapContentParams());
            }

            // This first refresh can now pass updateViews' guard.
            updateViews();
        }

        // Runs on every call so the twin is also built; the twin's ensureViews is repeatable too.
        if (mFloatingAvatar != null) {
            mFloatingAvatar.ensureViews();
        }
    }


    /**
     * Fetches only while the name is empty. On success the callback stores the room's first name,
     * updates the label and asks the twin to fetch for itself. It cancels the retry timer,
     * including the twin's, once the name is non-empty; a failed or null-room fetch only logs and
     * leaves the timer running.
     */
    public void updateDisplayNameIfEmpty() {
        if (Util.isNullOrEmpty(mDisplayName)) {
            AppState.INSTANCE.getRoomAsync(mRoomId, new AppState.GetRoomCallback() {
                @Override
                public void callback(Status status, Room room) {
                    if (!status.ok()) {
                        OKLog.w(TAG, "Cannot fetch room " + mRoomId);
                    } else if (room == null) {
                        OKLog.w(TAG, "Fetching room failed with null room for " + mRoomId);
                    } else {
                        mDisplayName = room.getFirstName(mUserId);

                        if (mNameLabel != null) {
                            mNameLabel.setText(mDisplayName);
                        }

                        if (mFloatingAvatar != null) {
                            mFloatingAvatar.updateDisplayNameIfEmpty();
                        }

                        if (!Util.isNullOrEmpty(mDisplayName)) {
                            cancelNameUpdateTimer();
                        }
                    }
                }
            });
        }
    }


    /**
     * The null check prevents double scheduling. The first run is 60 seconds after the call and
     * the rest repeat every 60 seconds. wrapOnMainThread makes each run, and the label change it
     * may cause, happen on the main thread.
     */
    public void startNameUpdateTimer() {
        if (Util.isNullOrEmpty(mDisplayName) && (mNameUpdateTimer == null)) {
            mNameUpdateTimer = AppState.INSTANCE.executor.scheduleAtFixedRate(
                    AppState.INSTANCE.wrapOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDisplayNameIfEmpty();
                        }
                    }),
                    60,
                    60,
                    TimeUnit.SECONDS);
        }
    }


    public void cancelNameUpdateTimer() {
        if (mNameUpdateTimer != null) {
            // cancel(true) also interrupts a run that is in progress, and clearing the field lets
            // startNameUpdateTimer schedule again.
            mNameUpdateTimer.cancel(true);
            mNameUpdateTimer = null;
        }

        if (mFloatingAvatar != null) {
            mFloatingAvatar.cancelNameUpdateTimer();
        }
    }


    /**
     * Records only the size. Example: with mMinDim 100, an 80-pixel-wide pass returns early and
     * leaves the stored size unchanged.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int w = r - l;
        if (w < mMinDim) {
            return;
        }

        int h = b - t;

        if ((w == mLastLayoutW) && (h == mLastLayoutH)) {
            return;
        }
        mLastLayoutW = w;
        mLastLayoutH = h;

    }


    /**
     * Refreshes only on a real change, but always forwards to the twin so the twin gets the value
     * even when the tray already held it.
     */
    public void setAudioMuted(boolean audioMuted) {
        if (mAudioMuted != audioMuted) {
            mAudioMuted = audioMuted;
            if (mVolumeIndicator != null) {
                mVolumeIndicator.setState(audioMuted, mAudioSilenced);
            }
            updateViews();
        }

        if (mFloatingAvatar != null) {
            mFloatingAvatar.setAudioMuted(audioMuted);
        }
    }

    public boolean isAudioMuted(){
        return mAudioMuted;
    }

    /**
     * Silencing changes no visibility here. The twin reads it when it sets its volume indicator
     * state.
     */
    @Override
    public void setAudioSilenced(boolean silenced) {
        mAudioSilenced = silenced;
        if (mFloatingAvatar != null) {
            mFloatingAvatar.setAudioSilenced(silenced);
        }
    }

    @Override
    public boolean isAudioSilenced() {
        return mAudioSilenced;
    }

    /**
     * Recomputes whether the stream should send volume events, since that depends on having a
     * stream.
     */
    @Override
    public void setIncomingStream(IncomingStream incomingStream) {
        mIncomingStream = incomingStream;
        refreshNeedVolumeUpdate();
        if (mFloatingAvatar != null) {
            mFloatingAvatar.setIncomingStream(incomingStream);
        }
    }

    @Override
    public IncomingStream getIncomingStream() {
        return mIncomingStream;
    }

    /**
     * Same pattern as setAudioMuted: refresh on change, then always forward.
     */
    public void setVideoMuted(boolean v) {
        if (mVideoMuted != v) {
            mVideoMuted = v;

            updateViews();
        }

        if (mFloatingAvatar != null) {
            mFloatingAvatar.setVideoMuted(v);
        }
    }


    /**
     * Both branches store the id. A non-null id also reconfigures an already built mask view and
     * recomputes whether volume events are needed, because a muted, live mask animates with
     * volume.
     */
    public void setSuperAvatarId(String superAvatarId) {
        OKLog.i(TAG, mDisplayName + " set super avatar id " + superAvatarId);

        if (superAvatarId == null) {
            mSuperAvatarId = superAvatarId;
            updateViews();
        } else {
            mSuperAvatarId = superAvatarId;
            if (mSuperAvatar != null) {
                mSuperAvatar.useSuperAvatar(superAvatarId);
                mSuperAvatar.showVolume(0);
            }

            updateViews();

            refreshNeedVolumeUpdate();
        }

        if (mFloatingAvatar != null) {
            mFloatingAvatar.setSuperAvatarId(superAvatarId);
        }
    }


    public String getSuperAvatarId() {
        return mSuperAvatarId;
    }

    /* The possibility that a user doesn't have a mask
     * is something that cannot be ignored here!
     */
    public boolean isPreviewMaskCurrent() {
        if (!isMe()) {
            return true;
        }


        String maskId = ((FloatingAvatarView) mPreviewView).getCurrentMaskId();
        return (maskId == null)
            ? (mSuperAvatarId == null)
            : maskId.equals(mSuperAvatarId);
    }

    /**
     * true adds a new dimmed "Waiting to talk" overlay that covers the tile; false hides and
     * removes the overlay currently referenced, if any.
     */
    public void setWaiting(boolean isWaiting){
        if (isWaiting){
            mOverlayTextView = new TextView(mContext);
            mOverlayTextView.setBackgroundColor(0x90000000);
            mOverlayTextView.setText("Waiting to talk");
            mOverlayTextView.setTextColor(Color.WHITE);
            mOverlayTextView.setGravity(Gravity.CENTER);
            addView(mOverlayTextView, matchParentParams());
            // The centring rules go on the params object the overlay received in addView, so they
            // apply on the next layout.
            RelativeLayout.LayoutParams textRlp = (RelativeLayout.LayoutParams) mOverlayTextView.getLayoutParams();
            textRlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            textRlp.addRule(RelativeLayout.CENTER_VERTICAL);
        }else if (mOverlayTextView != null){
            mOverlayTextView.setVisibility(View.GONE);
            removeView(mOverlayTextView);
            mOverlayTextView = null;
        }

        // updateViews makes a present overlay visible, and the twin mirrors the same state.
        updateViews();

        if (mFloatingAvatar != null) {
            mFloatingAvatar.setWaiting(isWaiting);
        }
    }


    /**
     * Events are forwarded only if more than 60 Util.now units have passed since the last one. The
     * level is ln(max(v,2)-1)/10, capped at 10. Example: v=1 or 2 gives 0, and v=100 gives ln
     * 99/10, about 0.46.
     */
    @Override
    public void handleVolumeUpdate(float v) {
        long now = Util.now();
        if (now - mLastVolumeUpdate > 60) {
            float volume = (float) Math.min(10, Math.log(Math.max(v, 2) - 1.0) / 10);
            AvatarView av = (mFloatingAvatar != null) && mFloatingAvatarActive
                    ? mFloatingAvatar
                    : this;

            av.volumeUpdate(volume);


            mLastVolumeUpdate = now;
        }
    }


    /**
     * Drives the mask animation and the volume indicator, whichever exist.
     */
    protected void volumeUpdate(float volume) {
        if (mSuperAvatar != null) {
            mSuperAvatar.showVolume(volume);
        }

        if (mVolumeIndicator != null) {
            mVolumeIndicator.updateVolume(volume);
        }
    }


    /**
     * updateViews calls getters on the presence once the views exist, so p must not be null.
     */
    public void setPresence(Pickleback.UserPresence p) {
        mPresence = p;
        updateViews();

        if (mFloatingAvatar != null) {
            mFloatingAvatar.setPresence(p);
        }
    }

    public Pickleback.UserPresence getPresence() {
        return mPresence;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }


    /**
     * Routes to whichever view currently holds the live role.
     */
    @Override
    public void setLive(boolean isLive) {
        AvatarView av = (mFloatingAvatarActive) ? mFloatingAvatar : this;
        av.doSetLive(isLive);
    }


    /**
     * Acts only on a change. Going offline resets the connected, audio-muted and health state and
     * removes the waiting overlay; setWaiting refreshes once itself, then updateViews runs again.
     */
    private void doSetLive(boolean isLive) {
        if (mIsLive != isLive) {
            OKLog.i(TAG, "avatar setLive=" + isLive);

            mIsLive = isLive;

            if (!isLive) {
                mConnected = false;
                mAudioMuted = false;
                mConnectionLevel = Tecate.ConnectionHealth.HEALTH_GOOD;

                // clear any waiting overlay when going offline
                setWaiting(false);
            }

            updateViews();
        }
    }


    public boolean getIsLive() {
        return mIsLive;
    }


    public boolean isConnected() {
        return mConnected;
    }


    /**
     * Recomputes every child's visibility from the stored state; it is a no-op until ensureViews
     * has run. The order is: brightness, presence overlay, then an offline, showing or connecting
     * branch.
     */
    protected void updateViews() {
        if (mImage != null) { // guard, or else ensureViews!
            setVisibility(View.VISIBLE);

            // set brightness
            if (!isFloatingAvatar() && mOnStage && !mHiddenInStage) {
                mImage.setAlpha(0.6f);
                mNameLabel.setTextColor(Color.GRAY);
            } else if (isFloatingAvatar() && (mTilePreviewDialog != null)) {
                mImage.setAlpha(1.0f);
                mNameLabel.setTextColor(Color.WHITE);
            } else if (!mPresence.getInRoom() && !mMe) {
                mImage.setAlpha(0.2f);
                mNameLabel.setTextColor(Color.GRAY);
            } else {
                mImage.setAlpha(1.0f);
                mNameLabel.setTextColor(Color.WHITE);
            }

            // The first matching presence flag wins, in this order: viewing a photo, recording,
            // taking a photo, viewing a map, watching a video.
            mOverlayImage.setVisibility(View.GONE);
            if (mPresence.getIsViewingPhoto()) {
                mOverlayImage.setImageResource(R.drawable.status_view_photo);
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (mPresence.getIsRecordingVideo()) {
                mOverlayImage.setImageResource(R.drawable.status_take_video);
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (mPresence.getIsTakingPhoto()) {
                mOverlayImage.setImageResource(R.drawable.status_take_photo);
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (mPresence.getIsViewingMap()) {
                mOverlayImage.setImageResource(R.drawable.status_view_map);
                mOverlayImage.setVisibility(View.VISIBLE);
            } else if (mPresence.getIsWatchingVideo()) {
                mOverlayImage.setImageResource(R.drawable.status_view_video);
                mOverlayImage.setVisibility(View.VISIBLE);
            }

            if (mOverlayTextView != null){
                mOverlayTextView.setVisibility(View.VISIBLE);
            }

            // Offline shows only the picture and makes it the snapshot source. The early return
            // skips the live branches.
            if (!mIsLive) {
                setBackgroundColor(Color.TRANSPARENT);
                mVideoMuteDarkening.setVisibility(View.GONE);
                mConnectionLevelView.setVisibility(View.GONE);

                if (mDebugView != null) {
                    mDebugView.setVisibility(View.GONE);
                }

                mSpinner.setVisibility(View.GONE);
                mVideoMuteDarkening.setVisibility(View.GONE);
                mImage.setVisibility(View.VISIBLE);
                mSnapshotView = mImage;
                mSuperAvatar.setVisibility(View.GONE);

                if (mLiveSurface != null) {
                    mLiveSurface.setVisibility(View.GONE);
                }

                requestLayout();

                return;
            } else {
                setBackgroundColor(Color.BLACK);
            }

            // Content is shown when connected and either a surface exists or video is muted. A
            // tray view whose twin is active also takes this branch, so it never shows a spinner
            // while the twin holds the stream.
            if (((mConnected && ((mLiveSurface != null) || mVideoMuted)) ||
                    (mFloatingAvatarActive && !isFloatingAvatar()))) {
                mSpinner.setVisibility(View.GONE);
                if (mDebugView != null) {
                    mDebugView.setVisibility((mDebugVisible || Flags.getBoolFlag(Flags.DEBUGGING)) ? View.VISIBLE : View.GONE);
                }

                mConnectionLevelView.setVisibility(
                        (mConnectionLevel == Tecate.ConnectionHealth.HEALTH_GOOD) ? View.GONE : View.VISIBLE);

                // Muted video falls back to the picture. Any surface is hidden but stays attached.
                if (mVideoMuted) {
                    if (mLiveSurface != null) {
                        mLiveSurface.setVisibility(View.GONE);
                    }

                    mImage.setVisibility(View.VISIBLE);
                    mSnapshotView = mImage;

                    if (mSuperAvatarId != null) {
                        /* The tray avatar hides its super avatar while
                         * the floating avatar is the active one.
                         */
                        if (mFloatingAvatarActive && !isFloatingAvatar()) {
                            mSuperAvatar.setVisibility(View.GONE);
                        } else {
                            mSuperAvatar.setVisibility(View.VISIBLE);
                            mVideoMuteDarkening.setVisibility((mIsLive) ? View.GONE : View.VISIBLE);
                            mSnapshotView = mSuperAvatar;
                        }
                    } else {
                        mSuperAvatar.setVisibility(View.GONE);

                        // Without a mask, the darkening and a mute icon mark the muted video; this
                        // mute icon replaces any presence image. Both are skipped on a tray view
                        // whose active twin shows them.
                        if (!mFloatingAvatarActive || isFloatingAvatar()) {
                            mVideoMuteDarkening.setVisibility(View.VISIBLE);
                            mOverlayImage.setImageResource(R.drawable.icon_mute_video_on);
                            mOverlayImage.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (mLiveSurface != null) {
                        mLiveSurface.setVisibility(View.VISIBLE);
                        // A cleared snapshot view is rebuilt on demand by snapshot() in the
                        // floating branch.
                        mSnapshotView = null;
                    }

                    mImage.setVisibility(View.GONE);
                    mVideoMuteDarkening.setVisibility(View.GONE);
                    mSuperAvatar.setVisibility(View.GONE);
                }

                requestLayout();
            } else {
                // Live but still connecting: only the spinner is shown.
                mImage.setVisibility(View.GONE);

                if (mLiveSurface != null) {
                    mLiveSurface.setVisibility(View.GONE);
                }

                mVideoMuteDarkening.setVisibility(View.GONE);
                mConnectionLevelView.setVisibility(View.GONE);
                if (mDebugView != null) {
                    mDebugView.setVisibility(View.GONE);
                }

                mSpinner.setVisibility(View.VISIBLE);
                requestLayout();
            }
        }
    }

    /**
     * Reflects only this view's own surface, not the twin's or the pager's.
     */
    public boolean hasStreamAttached() {
        return(mLiveSurface != null);
    }

    @Override
    public void onConnected() {
        // Refreshes only on the first connect, but always forwards to the twin.
        if (!mConnected) {
            mConnected = true;
            updateViews();
        }

        if (mFloatingAvatar != null) {
            mFloatingAvatar.onConnected();
        }
    }


    @Override
    public void onReconnecting() {
        // Always clears and refreshes, which brings back the spinner while live.
        mConnected = false;
        updateViews();

        if (mFloatingAvatar != null) {
            mFloatingAvatar.onReconnecting();
        }
    }


    @Override
    public void setDebugInfoVisible(boolean visible) {
        mDebugVisible = visible;
        updateViews();

        if (mFloatingAvatar != null) {
            mFloatingAvatar.setDebugInfoVisible(visible);
        }
    }


    @Override
    public boolean isShowingDebugInfo() {
        // The global debugging flag forces this to true even when the per-view toggle is off.
        return mDebugVisible || Flags.getBoolFlag(Flags.DEBUGGING);
    }


    /**
     * Acts only on a change. It builds the views first because it writes into
     * mConnectionLevelView. HEALTH_MILD picks the white icon and any other non-good level picks
     * the red one.
     */
    public void setConnectionWarningLevel(Tecate.ConnectionHealth level) {
        if (mConnectionLevel != level) {
            mConnectionLevel = level;

            if (mConnectionLevelView == null) {
                ensureViews();
            }

            if (level == Tecate.ConnectionHealth.HEALTH_GOOD) {
                mConnectionLevelView.setImageDrawable(null);
            } else {
                AQuery aq = new AQuery(mConnectionLevelView);
                aq.image((level == Tecate.ConnectionHealth.HEALTH_MILD) ? R.drawable.lowbandwidth_white : R.drawable.lowbandwidth_red);
            }

            updateViews();
        }

        if (mFloatingAvatar != null) {
            mFloatingAvatar.setConnectionWarningLevel(level);
        }
    }


    private static RelativeLayout.LayoutParams wrapContentParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static RelativeLayout.LayoutParams matchParentParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }


    /**
     * Shared by the name label and debug rows so they use the same medium font in white.
     */
    public static TextView newTextView(Context cxt) {
        TextView tv = new TextView(cxt);
        tv.setTypeface(AppState.INSTANCE.fontMedium);
        tv.setTextColor(Color.WHITE);
        return tv;
    }


    /**
     * Vertical stack of small text rows that updateDebugInfo fills in order.
     */
    static class DebugView extends LinearLayout {
        TextView[] views = new TextView[8];

        DebugView(Context c) {
            super(c);

            setOrientation(VERTICAL);
            for (int i = 0; i < views.length; i++) {
                views[i] = newTextView(c);
                views[i].setTextSize(8);
                addView(views[i]);
            }
        }
    }


    @Override
    public void updateDebugInfo(IncomingStream.StreamInfo di) {
        // Skips the text work unless the debug view is actually on screen; the twin receives the
        // data either way.
        if ((mDebugView != null) && mDebugView.isShown()) {
            int i = 0;
            TextView[] views = mDebugView.views;
            views[i++].setText("ar: " + di.aFrameReceived);
            views[i++].setText("ap: " + di.lastPlayedAudioFrame);
            views[i++].setText("askip: " + di.numSkippedAudioFrames);
            views[i++].setText("sil: " + di.numSilenceAudioFrames);
            views[i++].setText("vr: " + di.vFrameReceived);
            views[i++].setText("vp: " + di.lastRenderedFrame);
        }

        if (mFloatingAvatar != null) {
            mFloatingAvatar.updateDebugInfo(di);
        }
    }


    /**
     * Every metadata field is optional, and only the fields present are applied: audio, video,
     * mask, then health. Each setter also reaches the twin.
     */
    @Override
    public void handleStreamMetadata(Tecate.StreamMetadata m) {
        if (m.hasAudioMuted()) {
            setAudioMuted(m.getAudioMuted());
        }

        if (m.hasVideoMuted()) {
            setVideoMuted(m.getVideoMuted());
        }

        if (m.hasSuperAvatarId()) {
            setSuperAvatarId(m.getSuperAvatarId());

        }

        if (m.hasPublisherHealth()) {
            setConnectionWarningLevel(m.getPublisherHealth());
        }
    }


    protected boolean isFloatingAvatar() {
        // The twin is recognised by its runtime class, not by a flag.
        return (this instanceof FloatingAvatarView);
    }


    /**
     * On a twin whose mask pager is active, the surface goes to the pager and mLiveSurface is left
     * alone. Otherwise the surface must be the first attached; the assert is checked only when
     * assertions are enabled.
     */
    protected void doAttachSurface(TextureView v) {
        if (isFloatingAvatar() && (isMaskPagerActive())) {
            OKLog.i(TAG, mUserId + " attaching surface to mask pager");
            ((FloatingAvatarView) this).mMaskPager.setCameraSurface(v);

        } else {
            OKLog.i(TAG, "attachStream " + mDisplayName + " " + v);
            assert (mLiveSurface == null);
            mLiveSurface = v;

            // guard
            ensureViews();

            // Inserted at index 2 rather than appended, so the name label, spinner and other later
            // children stay drawn above the video.
            if (mLiveSurface.getParent() == null) {
                addView(mLiveSurface, 2, matchParentParams());
            }
        }
    }


    /**
     * In the pager case the camera surface stays in the pager while the tile is in the action
     * sheet, and mLiveSurface is not touched. Otherwise the surface is removed as a child and
     * forgotten.
     */
    private void doDetachSurface() {
        if (isFloatingAvatar() && isMaskPagerActive() && (((FloatingAvatarView) this).mMaskPager.getCameraSurface() != null)) {
            if (!isTileInActionSheet()) {
                ((FloatingAvatarView) this).mMaskPager.setCameraSurface(null);
            }

        } else {
            if (mLiveSurface != null) {
                OKLog.i(TAG, "detach live surface " + mDisplayName);

                if (mLiveSurface.getParent() != null) {
                    removeView(mLiveSurface);
                }

                OKLog.i(TAG, "removed live surface " + mDisplayName);

                mLiveSurface = null;
            }
        }
    }


    /**
     * Attaches to whichever view holds the live role and refreshes only that view.
     */
    @Override
    public void attachStream(TextureView v) {
        if (mFloatingAvatarActive) {
            OKLog.i(TAG, "Attaching surface to floating avatar for " + mDisplayName);
            mFloatingAvatar.doAttachSurface(v);
            mFloatingAvatar.updateViews();
        } else {
            doAttachSurface(v);
            updateViews();
        }
    }


    @Override
    public void detachStream() {
        OKLog.i(TAG, "detachStream ");
        // Mirrors attachStream, so detach goes to the same view the surface was attached to as
        // long as the active flag has not changed in between.
        if (mFloatingAvatarActive) {
            OKLog.i(TAG, "Detaching surface from floating avatar " + mDisplayName);
            mFloatingAvatar.doDetachSurface();
            mFloatingAvatar.updateViews();

        } else {
            doDetachSurface();
            updateViews();
        }
    }


    /**
     * The twin should hold the live role when the tile is in the action sheet or visible on stage.
     * On a transition, the surface is detached before it is reattached, because a TextureView can
     * have only one parent and doAttachSurface asserts an empty slot.
     */
    protected void updateFloatingAvatar() {
        boolean on = isTileInActionSheet() || (mOnStage && !mHiddenInStage);

        if (mFloatingAvatarActive) {
            if (!on) {
                OKLog.w(TAG, "disabling floating avatar " + mDisplayName);
                TextureView surface = mFloatingAvatar.mLiveSurface;

                if (surface != null) {
                    mFloatingAvatar.doDetachSurface();
                    doAttachSurface(surface);
                }

                // mConnected is set before going live so that updateViews shows the content
                // instead of the spinner.
                if (mFloatingAvatar.mIsLive) {
                    mConnected = true;
                    doSetLive(true);
                }

                // Going offline resets the twin's connected, mute and health state and hides its
                // surface.
                mFloatingAvatar.doSetLive(false);

                mFloatingAvatarActive = false;

                // Which view animates volume has changed, so the stream's volume-event request is
                // recomputed.
                refreshNeedVolumeUpdate();
            }
        } else {
            if (on) {
                OKLog.w(TAG, "enabling floating avatar for " + mDisplayName);
                TextureView surface = mLiveSurface;
                if (surface != null) {
                    doDetachSurface();
                    mFloatingAvatar.doAttachSurface(surface);
                }

                if (mIsLive) {
                    mFloatingAvatar.mConnected = true;
                    mFloatingAvatar.doSetLive(true);
                }

                // doSetLive(false) leaves the tray view showing the dimmed picture while the twin
                // presents the stream.
                doSetLive(false);

                mFloatingAvatarActive = true;

                refreshNeedVolumeUpdate();
            }
        }
    }


    @Override
    public void setTilePreviewDialog(TilePreviewDialog previewDialog) {
        // The dialog is stored first because updateFloatingAvatar and updateViews read it through
        // isTileInActionSheet and mTilePreviewDialog.
        super.setTilePreviewDialog(previewDialog);

        updateFloatingAvatar();
        updateViews();

        if (mFloatingAvatar != null) {
            mFloatingAvatar.setTilePreviewDialog(previewDialog);
        }

        // When the twin's dialog closes, the shared space re-lays out the tiles.
        if ((previewDialog == null) && isFloatingAvatar()) {
            mSharedSpaceView.reLayoutTiles();
        }
    }


    @Override
    public void setOnStage(boolean onStage) {
        // The stage flag is stored before the live role is re-evaluated.
        super.setOnStage(onStage);

        updateFloatingAvatar();
        updateViews();
    }

    /* Do not use this anywhere else!! */
    private void startSnapshotTimer(boolean onStage){
        if (onStage){
            if (mTimer == null){
                mTimer = new Timer();
            }

            mTimer.schedule(new SnapshotTimer(), 1);
        }else {
            if (mTimer != null){
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void setHiddenInStage(boolean hiddenInStage) {
        // Hiding inside the stage also decides which of the pair holds the live role.
        super.setHiddenInStage(hiddenInStage);

        updateFloatingAvatar();
        updateViews();
    }


    public boolean isMe() {
        return mMe;
    }


    @Override
    protected void onShowControls() {
        if (mFloatingAvatar != null) {
            mFloatingAvatar.onShowControls();
        }
    }


    @Override
    protected void onHideControls() {
        if (mFloatingAvatar != null) {
            mFloatingAvatar.onHideControls();
        }
    }


    /**
     * Tile refreshes need no work here because the state setters already update the views.
     */
    @Override
    protected void doRefreshTile() {
        return;
    }


    /**
     * Colours with zero RGB bits are ignored whatever their alpha, and the owning tile then stays
     * unchanged. Example: 0xFF000000 is ignored, while 0xFF0000FF sets a blue border.
     */
    public void setBorder(int color, int tileId){
        // ignore colors without any RGB component
        if ((0x00FFFFFF & color) != 0){
            mBorderPaint.setColor(color);
            mBorderTileId = tileId;
        }
    }

    public boolean hasBorder(){
        return (mBorderTileId != TILE_ID_NO_BORDER);
    }

    /**
     * Only the tile that set the border can clear it; a mismatched id is just logged.
     */
    public void hideBorder(int tileId){
        if (mBorderTileId != tileId){
            OKLog.i(TAG, "Cannot hide border. Set for tile " + mBorderTileId + " NOT " + tileId);
        }else {
            mBorderTileId = TILE_ID_NO_BORDER;
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The border is drawn after the children so it sits on top. Insetting by half the stroke
        // keeps the whole stroke inside the bounds; with a 6 px stroke, the rectangle runs from 3
        // to width-3.
        super.dispatchDraw(canvas);
        if (mBorderTileId != TILE_ID_NO_BORDER){
            canvas.drawRect(mBorderWidth / 2, mBorderWidth / 2, getWidth() - (mBorderWidth / 2), getHeight() - (mBorderWidth / 2), mBorderPaint);
        }
    }

    /**
     * Volume events are needed when the local volume indicator is showing its throbber, when a
     * live, video-muted view shows a mask, or when the twin needs them. Including the twin lets
     * the tray view ask on its behalf.
     */
    @Override
    public boolean needVolumeUpdate(){
        AvatarView floatingAvatar = getFloatingAvatar();
        return ((mMe && (mVolumeIndicator != null) && mVolumeIndicator.isShowingThrobber()) ||
                (mIsLive && mVideoMuted && (mSuperAvatarId != null)) ||
                (floatingAvatar != null && floatingAvatar.needVolumeUpdate()));
    }

    public void refreshNeedVolumeUpdate(){
        // Only a remote user's tray view that has a stream sends the request, so the twin and the
        // local user never call setSendVolumeUpdate here.
        if (!isFloatingAvatar() && !mMe && (mIncomingStream != null)){
            boolean need = needVolumeUpdate();
            mIncomingStream.setSendVolumeUpdate(need);
        }
    }

    /**
     * Always false here; only FloatingAvatarView can report an active pager.
     */
    protected boolean isMaskPagerActive() {
        return false;
    }

    @Override
    public String getPreviewTitle(){
        return mMe ? "Your Camera": mDisplayName;
    }

    @Override
    public String getPreviewPrompt(){
        // The prompt is empty once the tile is on stage.
        return mOnStage ? "" : "Show everyone by adding " + mDisplayName + " to Stage.";
    }


    /** A custom avatar view
     * to handle mask management
     * This custom AvatarView subclass
     * is meant to provide the same basic
     * functionalities as AvatarView, but with
     * a few needed exceptions
     */
    static class FloatingAvatarView extends AvatarView implements
            ViewPager.OnPageChangeListener{
        /**
         * Footer with swiper dots under the mask pager; local user only.
         */
        private TileControlsView.SwipeView mSwipeControlsView;
        private ImageView mFlagButton;
        private TextView mMaskLabel;
        /**
         * Pager of masks over the camera preview. It exists only for the local user, so methods
         * that dereference it assume isMe.
         */
        private MaskViewPager mMaskPager;
        /**
         * True between setupMaskPager and closeMaskPager while the pager holds the camera surface.
         */
        private boolean mMaskPagerActive = false;
        private ImageView mFlipCamera;
        private RelativeLayout mPreview;
        /**
         * The owning tray view. It is read for the shared active flag, controls visibility and
         * stage state.
         */
        private AvatarView mTrayAvatar;

        public FloatingAvatarView(final Context context,
                                  final String userId,
                                  final String displayName,
                                  final int minDim,
                                  final String roomId,
                                  final SharedSpaceView ssv,
                                  final AvatarView myTrayAvatar) {
            super(context, userId, displayName, minDim, roomId, false, ssv);
            mTrayAvatar = myTrayAvatar;
            // Mask pager, swipe footer and mask label are built only for the local user. The
            // flip-camera button also needs at least two cameras.
            if (isMe()){
                mMaskPager = new MaskViewPager(context, myTrayAvatar);
                mSwipeControlsView = new TileControlsView.SwipeView(context, "Swipe for masks");

                if (Camera.getNumberOfCameras() >= 2) {
                    mFlipCamera = new ImageView(context);
                    mFlipCamera.setBackgroundColor(Color.TRANSPARENT);
                    mFlipCamera.setImageResource(R.drawable.raised_flip);
                    mFlipCamera.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mFlipCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Flipping is requested through a notification keyed by room id rather
                            // than called directly.
                            NotificationCenter.fire("a_roomFlipCamera", mRoomId, null, null);
                        }
                    });
                }

                mMaskLabel = new TextView(context);
                mMaskLabel.setBackgroundColor(Color.TRANSPARENT);
                mMaskLabel.setTextColor(Color.WHITE);
                mMaskLabel.setTypeface(AppState.INSTANCE.fontLight);
                mMaskLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                mMaskLabel.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams rlp =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                mMaskLabel.setLayoutParams(rlp);
                mMaskLabel.setVisibility(GONE);
            }

            // Every twin gets a volume indicator, and toggling it re-runs updateViews.
            mVolumeIndicator = new VolumeIndicatorView(context, this);
            mVolumeIndicator.setOnStateToggledListener(new VolumeIndicatorView.OnStateToggledListener() {
                @Override
                public void onStateToggled() {
                    updateViews();
                }
            });

            // The report button is built for every user, but ensureViews adds it only for other
            // users.
            mFlagButton = new ImageView(context);
            mFlagButton.setBackgroundColor(Color.TRANSPARENT);
            mFlagButton.setImageResource(R.drawable.flag_content);
            mFlagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.INSTANCE.reportUser(context, userId, displayName, mRoomId, null);
                }
            });
        }

        /**
         * Every add is checked against getParent, so this runs safely on each call. The volume
         * indicator and the flip or report button go into mPreviewOverlay; the pager, footer and
         * mask label go into this view.
         */
        @Override
        public void ensureViews() {
            super.ensureViews();

            if (mMaskPager != null){
                if (mMaskPager.getParent() == null) {
                    addView(mMaskPager, matchParentParams());
                    addView(mSwipeControlsView, TileControlsView.SwipeView.getTileFooterParams(mContext));
                }
            }


            final int minSize = Util.getDp(mContext, 40);
            if ((mVolumeIndicator != null) && (mVolumeIndicator.getParent() == null)) {
                final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(minSize, minSize);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mPreviewOverlay.addView(mVolumeIndicator, rlp);
            }

            if (isMe() && (mFlipCamera != null) && (mFlipCamera.getParent() == null)){
                final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(minSize, minSize);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mPreviewOverlay.addView(mFlipCamera, rlp);
            }else if (!isMe() && (mFlagButton != null) && (mFlagButton.getParent() == null)) {
                final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(minSize, minSize);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mPreviewOverlay.addView(mFlagButton, rlp);
            }

            if ((mMaskLabel != null) && (mMaskLabel.getParent() == null)) {
                addView(mMaskLabel);
            }

        }

        @Override
        protected boolean isMaskPagerActive() {
            return (mMaskPager != null) && mMaskPagerActive;
        }

        public String getCurrentMaskId() {
            // Throws for other users, whose mMaskPager is null.
            return mMaskPager.getCurrentMaskId();
        }

        @Override
        public void setTilePreviewDialog(final TilePreviewDialog previewDialog) {
            // Opening the dialog gives the camera surface to the pager; closing it takes the
            // surface back.
            super.setTilePreviewDialog(previewDialog);

            if (mMaskPager != null){
                if (previewDialog != null) {
                    setupMaskPager();
                } else {
                    closeMaskPager();
                }
            }
        }

        /**
         * The live surface is taken from whichever of tray or twin currently holds the live role,
         * which can be this twin. That view is refreshed without it, then the pager is activated
         * and starts listening for page changes.
         */
        private void setupMaskPager(){
            if (mMaskPager != null){

                // move the live camera surface from the active avatar into the pager
                AvatarView myFloatingAvatar;

                if (mTrayAvatar.isFloatingAvatarActive()){
                    myFloatingAvatar = mTrayAvatar.getFloatingAvatar();
                }else {
                    myFloatingAvatar = mTrayAvatar;
                }

                if (myFloatingAvatar.getIsLive() && (myFloatingAvatar.mLiveSurface != null)){
                    final TextureView surface = myFloatingAvatar.mLiveSurface;
                    myFloatingAvatar.doDetachSurface();
                    myFloatingAvatar.updateViews();

                    mMaskPager.setCameraSurface(surface);
                }

                mMaskPagerActive = true;
                mMaskPager.refreshState();
                mMaskPager.setOnPageChangeListener(this);

                updateViews();
            }
        }

        private void closeMaskPager(){
            // Does nothing while a preview dialog is still open, so hiding the controls under an
            // open dialog keeps the pager.
            if ((mMaskPager != null) && (mTilePreviewDialog == null)){
                mMaskPagerActive = false;
                mMaskPager.setOnPageChangeListener(null);
                final TextureView surface = mMaskPager.getCameraSurface();
                mMaskPager.setCameraSurface(null);

                AvatarView trayAvatar;

                if (mTrayAvatar.isFloatingAvatarActive()){
                    trayAvatar = mTrayAvatar.getFloatingAvatar();
                }else {
                    trayAvatar = mTrayAvatar;
                }

                /* Give the surface back to the active avatar unless it
                 * shows a super avatar; otherwise just stop the preview.
                 */
                if ((surface != null) && trayAvatar.getIsLive()
                        && (trayAvatar.getSuperAvatarId() == null)){
                    trayAvatar.doAttachSurface(surface);
                    trayAvatar.updateViews();
                }else if (surface != null){
                    mMaskPager.requestPublisherPreview(false);
                }

                updateViews();
            }
        }

        @Override
        public boolean isFloatingAvatarActive(){
            return mTrayAvatar.mFloatingAvatarActive;
        }

        @Override
        protected void updateViews(){
            // After the base refresh, the pager shows in the action sheet with clear dots, or when
            // live with the tray's controls showing with dark dots. Otherwise the pager and its
            // footer are hidden.
            super.updateViews();

            if (mMaskPager != null){
                if (isTileInActionSheet()) {
                    showSwiperDots(Color.TRANSPARENT);
                    mMaskPager.setVisibility(VISIBLE);
                }else if (getIsLive() && mTrayAvatar.isShowingControls()) {
                    showSwiperDots(0xA0000000);
                    mMaskPager.setVisibility(VISIBLE);
                }else {
                    mSwipeControlsView.setVisibility(GONE);
                    mMaskPager.setVisibility(GONE);
                }
            }

            // The volume indicator is shown only in the action sheet, with its state refreshed
            // from the current mute and silence flags.
            if (mVolumeIndicator != null) {
                if (isTileInActionSheet()) {
                    mVolumeIndicator.setState(isAudioMuted(), isAudioSilenced());
                    mVolumeIndicator.setVisibility(VISIBLE);
                }else {
                    mVolumeIndicator.setVisibility(GONE);
                }
            }

            updateFlipCameraButtonVisibility();
        }

        /**
         * Flipping is offered only in the action sheet while no mask is selected.
         */
        private void updateFlipCameraButtonVisibility(){
            if (mFlipCamera != null){
                // only offer flipping in the action sheet while no mask is selected
                if (isTileInActionSheet() && (mMaskPager != null) && (mMaskPager.getCurrentMaskId() == null)){
                    mFlipCamera.setVisibility(VISIBLE);
                }else {
                    mFlipCamera.setVisibility(GONE);
                }
            }
        }

        private void showSwiperDots(int color){
            mSwipeControlsView.setBackgroundColor(color);
            // Draws one dot per pager page and highlights the current item.
            mSwipeControlsView.drawSwiperDots(mMaskPager.getAdapter().getCount(), mMaskPager.getCurrentItem());
            mSwipeControlsView.setVisibility(VISIBLE);
        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            return;
        }

        /**
         * Updates the dialog buttons, the dots and the fading label. Outside the action sheet,
         * while the tray tile is visible on stage, it broadcasts the new mask id through a
         * notification.
         */
        @Override
        public void onPageSelected(int position) {
            if (mTilePreviewDialog != null){
                mTilePreviewDialog.updateButtons();
            }

            if (mSwipeControlsView.isShown()){
                mSwipeControlsView.drawSwiperDots(mMaskPager.getAdapter().getCount(), position);
            }

            promptMaskLabel();

            // when my avatar is on stage, broadcast the newly selected mask
            if (mTrayAvatar.mOnStage && !mTrayAvatar.mHiddenInStage && !isTileInActionSheet()){
                OKLog.i(TAG, "My Avatar in Stage. Applying mask:" + mMaskPager.getCurrentMaskId());
                NotificationCenter.fire("a_roomApplyMask", mRoomId, mMaskPager.getCurrentMaskId(), null);
            }

            if (isTileInActionSheet()){
                updateFlipCameraButtonVisibility();
            }
        }

        /**
         * Shows the mask name at full opacity, then fades it out over 1000 ms. The label is hidden
         * only if the fade really reached zero alpha; an unknown id shows nothing.
         */
        private void promptMaskLabel(){
            final String current = getLabel(getCurrentMaskId());
            if (current != null) {
                mMaskLabel.clearAnimation();
                mMaskLabel.setAlpha(1f);
                mMaskLabel.setVisibility(VISIBLE);
                mMaskLabel.setText(current);
                mMaskLabel.animate().
                        alpha(0.0f).
                        setDuration(1000).
                        setInterpolator(new AccelerateInterpolator(2f)).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                if (mMaskLabel.getAlpha() == 0){
                                    mMaskLabel.setVisibility(GONE);
                                }
                            }
                });
            }
        }

        /**
         * A null id maps to "No Filter", four known ids map to display names, and any other id
         * gives null.
         */
        private static String getLabel(final String maskId){
            return (maskId == null)
                    ? "No Filter"
                    : maskId.equals("grumpy_cat")
                    ? "Grumpy Cat"
                    : maskId.equals("llama")
                    ? "Llama"
                    : maskId.equals("hand")
                    ? "Talk to the hand"
                    : maskId.equals("apple")
                    ? "Apple"
                    : null;
        }

        @Override
        protected void updateFloatingAvatar() {
            // The twin never re-routes the live role; only the tray view decides.
            return;
        }

        protected void updateMaskPagerVolume(float volume){
            // Skipped unless the pager exists and is on screen.
            if ((mMaskPager != null) && mMaskPager.isShown()){
                mMaskPager.showVolume(volume);
            }
        }

        @Override
        protected void volumeUpdate(float volumeLevel){
            // While the pager is active, the pager's mask also moves with the voice.
            super.volumeUpdate(volumeLevel);
            if (isMaskPagerActive()){
                updateMaskPagerVolume(volumeLevel);
            }
        }

        @Override
        protected void onShowControls() {
            // Shows the mask pager only when live. This replaces the base behaviour of forwarding
            // to a twin, since a twin has none.
            if (mMaskPager != null){
                if (getIsLive()){
                    setupMaskPager();
                }
            }
        }

        @Override
        protected void onHideControls() {
            if (mMaskPager != null){
                closeMaskPager();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            return;
        }
    }

    /**
     * Each run renders a 500x500 snapshot at offset 20,20 into a new bitmap that stays local to
     * run. It reschedules itself after 1000 ms while mTimer is still set.
     */
    private class SnapshotTimer extends TimerTask{

        @Override
        public void run() {
            Bitmap bm = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            snapshot(canvas, 500, 20, 20, new Paint());
            if (mTimer != null){
                mTimer.schedule(new SnapshotTimer(), 1000);
            }
        }
    }
}
