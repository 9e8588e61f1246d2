/*
 * Overlays a shared-space tile with a control header, an "in use" notice, a fingerprint icon and a
 * colored border. show() checks the tile's manipulator id. If it is empty or mine and the shared
 * space grants permission, it shows the header and claims the tile by making me the manipulator
 * and firing an update notification. If another user holds it, the overlay names them instead.
 * Both paths start a repeating 250 ms check on the shared executor; once mFadeOutTime passes, it
 * fades the target over 400 ms and then calls hide(), which releases control and cancels the
 * check. The border is separate: setBorder and hideBorder set or clear mManipulator and fire
 * avatar-highlight notifications.
 */
package com.solveria.typhoid.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.Tile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TileControlsView extends RelativeLayout {

    public static final String TAG = Util.getLogTag(TileControlsView.class);

    /**
     * Border width in dp, converted to pixels for the stroke and for the header and footer insets.
     */
    public static final int RAISED_TILE_BORDER_WIDTH_DP = 2;
    /**
     * Height in dp of the header and footer strips, and the side of each square button and of the
     * fingerprint.
     */
    public static final int RAISED_TILE_CTRL_HEIGHT_DP = 40;
    /**
     * Translucent black (alpha 0xA0) behind the header and the swipe footer.
     */
    public static final int RAISED_TILE_CTRL_BACKGROUND_COLOR = 0xA0000000;
    /**
     * Time after the last resetFadeOutDelay() before the fade may begin, measured in Util.now()
     * units.
     */
    public static final int SHOW_CONTROLS_DURATION = 2000;
    private static final int FADE_OUT_DURATION = 400;

    private Context mContext;
    /**
     * Pixel size of RAISED_TILE_CTRL_HEIGHT_DP, used for the header height and each button's width
     * and height.
     */
    private int mBtnDim;
    private int mBorderWidth;
    private Paint mBorderPaint;
	private ImageView mFingerprint;
    private TextView mInUseOverlay;
    /**
     * The repeating fade check; it is cancelled before it is replaced and again in hide(), so only
     * one runs at a time.
     */
    private ScheduledFuture<?> mFadeoutFuture;
    private TileControlsHeaderView mHeader;
    private Room mRoom;
    private TileView mTileView;
    private SharedSpaceView mSharedSpaceView;
    /**
     * Non-null while a fade is in progress; the periodic check tests it so one fade is not
     * restarted on every tick.
     */
    private AlphaAnimation mFadeOut;

    // The border is only drawn while a manipulator is set.
    private String mManipulator;

    /**
     * Deadline compared against Util.now() on each tick; resetFadeOutDelay() moves it forward.
     */
    private long mFadeOutTime;

	/**
     * SwipeView
     * static inflatable used to draw the "item is swipeable" view
     */
    static class SwipeView extends LinearLayout {

        private LinearLayout mSwiperDots;
        private Context mContext;

        public SwipeView(Context ctx, String swipeLabel) {
            super(ctx);
            mContext = ctx;

            setOrientation(LinearLayout.VERTICAL);

            setBackgroundColor(TileControlsView.RAISED_TILE_CTRL_BACKGROUND_COLOR);

            Util.getDp(mContext, TileControlsView.RAISED_TILE_CTRL_HEIGHT_DP);

            setGravity(Gravity.CENTER);
            setVisibility(GONE);

            mSwiperDots = new LinearLayout(ctx);
            mSwiperDots.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            mSwiperDots.setGravity(Gravity.CENTER);
            addView(mSwiperDots);

            TextView textPrompt = new TextView(ctx);
            textPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textPrompt.setTypeface(AppState.INSTANCE.fontRegular);
            textPrompt.setTextColor(0xffffffff);
            textPrompt.setText(swipeLabel);
            textPrompt.setGravity(Gravity.CENTER);

            RelativeLayout.LayoutParams textPromptRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textPromptRlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textPromptRlp.addRule(CENTER_HORIZONTAL);
            addView(textPrompt);
        }

        /**
         * Full-width footer params of control height, pinned to the bottom and inset by the border
         * width on the left, right and bottom so the border stays visible around it.
         */
        public static ViewGroup.LayoutParams getTileFooterParams(Context ctx) {
            int height = Util.getDp(ctx, TileControlsView.RAISED_TILE_CTRL_HEIGHT_DP);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    height);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            int margin = Util.getDp(ctx, TileControlsView.RAISED_TILE_BORDER_WIDTH_DP);
            rlp.setMargins(margin, 0, margin, margin);
            return rlp;
        }

        /**
         * drawSwiperDots
         * Draws a row of dots, highlighting the one at the given position
         * @param numberDots number of dots to draw
         * @param position position to set active/inactive
         */
        public void drawSwiperDots(int numberDots, int position) {
            // Clears the old dots first, so repeated calls replace the row instead of adding to
            // it.
            mSwiperDots.removeAllViews();

            int dim = Util.getDp(mContext, 8);
            int radius = Util.getDp(mContext, 3);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);

            // Example: numberDots 3 and position 1 give grey, white, grey; a position outside
            // 0..numberDots-1 makes every dot grey.
            for (int i=0; i<numberDots; i++) {
                ImageView dot = new ImageView(mContext);

                // Each dot is a new 8dp square bitmap with a 3dp-radius filled circle at its
                // center.
                Bitmap bmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                p.setColor((i == position) ? 0xFFFFFFFF : 0xFF888888);
                c.drawCircle(dim/2, dim/2, radius, p);


                Util.recycleBitmap(dot);
                dot.setImageBitmap(bmp);
                mSwiperDots.addView(dot);
            }
        }
    }

	/**
	 * Adds children in the order header, fingerprint, in-use overlay, so the overlay draws over
	 * the other two; the shared space view and room are read once here and kept.
	 */
	public TileControlsView(Context context, TileView tileView) {
		super(context);
		mContext = context;
		mTileView = tileView;
        mSharedSpaceView = mTileView.getSharedSpaceView();

		// Transparent background so the tile's own content shows through wherever no control is
		// drawn.
		setBackgroundColor(0x00000000);
        mBtnDim = Util.getDp(mContext, RAISED_TILE_CTRL_HEIGHT_DP);

		// Header
		mHeader = new TileControlsHeaderView(context);
		mHeader.setVisibility(View.GONE);
        mBorderWidth = Util.getDp(mContext, RAISED_TILE_BORDER_WIDTH_DP);
		// The header fills the width at button height and is inset by the border width on the top
		// and sides, leaving the border stroke visible.
		RelativeLayout.LayoutParams headerRlp = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, mBtnDim));
		headerRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerRlp.setMargins(mBorderWidth, mBorderWidth, mBorderWidth, 0);
		addView(mHeader, headerRlp);

		// Fingerprint
		mFingerprint = new ImageView(mContext);
        int fpDim = Util.getDp(mContext, TileControlsView.RAISED_TILE_CTRL_HEIGHT_DP);
		RelativeLayout.LayoutParams fingerprintRlp = new RelativeLayout.LayoutParams(fpDim, fpDim);
		// The fingerprint is centered and is the same square size as a header button.
		fingerprintRlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mFingerprint.setLayoutParams(fingerprintRlp);
		mFingerprint.setImageResource(R.drawable.fingerprint);
		mFingerprint.setVisibility(View.GONE);
		addView(mFingerprint);

        // Room in use overlay.
        mRoom = AppState.INSTANCE.getRoom(mTileView.getRoomId());
        mInUseOverlay = new TextView(mContext);
        // The overlay covers the whole view with darker black (alpha 0xD0) than the header uses.
        mInUseOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mInUseOverlay.setBackgroundColor(0xD0000000);
		mInUseOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mInUseOverlay.setTypeface(AppState.INSTANCE.fontRegular);
		mInUseOverlay.setTextColor(0xffffffff);
		mInUseOverlay.setVisibility(View.GONE);
		mInUseOverlay.setGravity(Gravity.CENTER);
		addView(mInUseOverlay);

        // Border.
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	/**
	 * Show -- either shows the controls, if the user has permission to change
	 * the tile, or shows the "in use" overlay.
	 */
	public boolean show() {
		// Returns true only when the controls are shown; the in-use path and the no-permission
		// path both return false.
		Tile t = mTileView.getTile();

		String manipulator = t.getManipulatorId();
		// An empty id means nobody holds the tile. Example: "" or my id shows the controls, and
		// any other id shows the overlay naming that user.
		boolean canShowControls = manipulator.isEmpty() ||
								  manipulator.equals(AppState.INSTANCE.getMyId());
		if (!canShowControls) {
			showInUseOverlay(manipulator);
		} else if (mSharedSpaceView.hasPermission()) {
			mHeader.showControls();

			// Claim control of this tile.
			requestControl();

			// Passing this fades the whole control layer, header included.
			setupFadeOut(this);

			return true;
		}

		return false;
	}

    private void setupFadeOut(final View target) {
        // Auto-fade-out timer/handler.
        if (mFadeoutFuture != null) {
            mFadeoutFuture.cancel(true);
            mFadeoutFuture = null;
        }
        // The check starts at once and repeats every 250 ms, each tick wrapped to run on the main
        // thread because it touches views. With the deadline reset at time t, the fade starts at
        // the first tick after t+2000, so between t+2000 and about t+2250, and ends about 400 ms
        // later.
        mFadeoutFuture = AppState.INSTANCE.executor.scheduleAtFixedRate(AppState.INSTANCE.wrapOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (Util.now() > mFadeOutTime && mFadeOut == null) {
                    mFadeOut = new AlphaAnimation(1, 0.2f);
                    mFadeOut.setDuration(FADE_OUT_DURATION);
                    mFadeOut.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            // Lets the tile view react as soon as the fade begins.
                            mTileView.onControlsFadingOut();
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            // hide() is posted to the target's queue so that it runs after the
                            // animation callback returns.
                            target.post(new Runnable() {
                                public void run() {
                                    // Stop the check before hide() so no further tick can start
                                    // another fade.
                                    if (mFadeoutFuture != null) {
                                        mFadeoutFuture.cancel(true);
                                        mFadeoutFuture = null;
                                    }
                                    hide();
                                }
                            });
                        }
                    });
					target.setAnimation(mFadeOut);
					target.startAnimation(mFadeOut);
                }
            }
        }), 0, 250, TimeUnit.MILLISECONDS);
        // Sets the deadline 2000 ms from now and drops any fade from an earlier showing.
        resetFadeOutDelay();
    }

	public void resetFadeOutDelay() {
		// Update the time-out.
		mFadeOutTime = Util.now() + SHOW_CONTROLS_DURATION;
		// A fade already under way is cancelled and cleared, which lets the check start a fresh
		// one after the new deadline.
		if (mFadeOut != null) {
			mFadeOut.cancel();
			setAnimation(null);
			mFadeOut = null;
		}
	}

	private void showInUseOverlay(String userId) {
		OKLog.i(TAG, "Show in use by user " + mRoom.getDisplayName(userId));
		// Two-line text: "In use by", then the holder's display name from the room.
		mInUseOverlay.setText("In use by\n" + mRoom.getDisplayName(userId));
		mInUseOverlay.setVisibility(View.VISIBLE);
		// Only the overlay fades here; the header was never shown on this path.
		setupFadeOut(mInUseOverlay);
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The text is 12sp when the view is narrower than two thirds of the screen width,
		// otherwise 24sp. Example: screen x 1080 gives 720, so a width of 700 gets 12sp and a
		// width of 800 gets 24sp.
		if (getWidth() < Util.getScreenSize(getContext()).x * 2/3) {
			mInUseOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			mInUseOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		}
	}

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mManipulator != null) {
            // Drawn after the children so it sits on top. The rect is inset by half the stroke
            // because a stroke is centered on its edge. Example: width 4 px gives a rect starting
            // at 2, with the stroke covering pixels 0 to 4.
            canvas.drawRect(mBorderWidth/2, mBorderWidth/2, getWidth() - mBorderWidth/2, getHeight() - mBorderWidth/2, mBorderPaint);
        }
    }

	public void showFingerprint(int colorFilter) {
		// OR-ing in 0xff000000 forces full alpha, so callers can pass a plain RGB color.
		mFingerprint.setColorFilter(0xff000000 | colorFilter);
		mFingerprint.setVisibility(View.VISIBLE);
	}

    public void hideFingerprint() {
        mFingerprint.setVisibility(View.GONE);
    }

    public void setBorder(String manipulator, int color) {
        int w = mTileView.getStageView().getWidth();
        int h = mTileView.getStageView().getHeight();
        // Does nothing if the stage view is not laid out yet or the RGB part is black; 0xFF000000,
        // for example, leaves the border and mManipulator unchanged.
        if (w == 0 || h == 0 || (color & 0xffffff) == 0)
            return;

        mBorderPaint.setColor(color);
        mManipulator = manipulator;
        // Tells listeners which user is manipulating this tile so the matching avatar can be
        // highlighted.
        NotificationCenter.fire("a_roomHighlightAvatar", mTileView.getRoomId(), mManipulator, mTileView);
        invalidate();
    }

    public void hideBorder() {
        // Fires only if a border was set, and before clearing, so listeners still get the
        // manipulator id.
        if (mManipulator != null) {
            NotificationCenter.fire("a_roomHighlightAvatar", mTileView.getRoomId(), mManipulator, mTileView);
            mManipulator = null;
        }
        invalidate();
    }

    public String getManipulator() {
        return mManipulator;
    }

    public boolean isShowingControls() {
		// isShown() is true only if the header and every ancestor are visible.
		return mHeader.isShown();
	}

	/**
	 * Hide all the controls, except the border -- which will remain visible while the remote
	 * user is manipulating.
	 */
	public void hide() {
		// The border is not touched here; it stays up until hideBorder() is called.
		mInUseOverlay.setVisibility(View.GONE);
		mHeader.setVisibility(View.GONE);
		releaseControl();
		if (mFadeOut != null && !mFadeOut.hasEnded()) {
			mFadeOut.cancel();
		}
		if (mFadeoutFuture != null) {
			mFadeoutFuture.cancel(true);
			mFadeoutFuture = null;
		}
		// Called last, after control is released and the timer is stopped.
		mTileView.onHideControls();
	}

	public void requestControl() {
		Tile t = mTileView.getTile();
		if (!AppState.INSTANCE.getMyId().equals(t.getManipulatorId())) {
			OKLog.i(TAG, "Requesting control of tile " + mTileView);
			t.setManipulatorSelfId();
            NotificationCenter.fire("a_sharedspace_tile_updated", mTileView.getRoomId(), mTileView, Tecate.SharedSpaceUpdate.Type.UPDATE);
        }
	}

    public void releaseControl() {
        Tile t = mTileView.getTile();
        if (t == null) {
			OKLog.w(TAG, "something is odd here, tile is null for control");
		} else if (AppState.INSTANCE.getMyId().equals(t.getManipulatorId())) {
            OKLog.i(TAG, "Releasing control of tile " + mTileView);
            t.clearManipulator();
            // The tile view is refreshed before the update is broadcast.
            mTileView.refreshTile();
            NotificationCenter.fire("a_sharedspace_tile_updated", mTileView.getRoomId(), mTileView, Tecate.SharedSpaceUpdate.Type.UPDATE);
        }
    }

	/**
	 * Control the header view.  The header should appear at the top of the tile.
	 */
	private class TileControlsHeaderView extends LinearLayout implements OnClickListener {
        /**
         * Initial capacity for the button list.
         */
        private static final int MAX_BUTTONS = 4;
		private Context mCtx;
		private List<ImageView> mButtons;
        private ImageView mResizeButton;
		private ImageView mRemoveButton;
		private ImageView mRandoBackgroundButton;
		private ImageView mMuteOrSilenceButton;
        private ImageView mFlipCameraButton;
        /**
         * The resize operation the button will request on its next click; it is NONE until
         * updateResizeButton() sets it.
         */
        private SharedSpaceView.ResizeType mResizeOpType;

		public TileControlsHeaderView(Context ctx) {
			super(ctx);
			mCtx = ctx;

            setBackgroundColor(RAISED_TILE_CTRL_BACKGROUND_COLOR);

			mButtons = new ArrayList<ImageView>(MAX_BUTTONS);

            // Resizing.
            mResizeButton = addButton(null);

            // Buttons depend on the tile type, always with resize first and remove last. Video
            // tiles get mute. Avatars get mute, plus camera flip only for my own avatar on a
            // device with two or more cameras. Message tiles get random background.
            if (mTileView instanceof VideoTileView) {
                mMuteOrSilenceButton = addButton(null);
            } else if (mTileView instanceof AvatarView) {
                if (((AvatarView) mTileView).isMe() && Camera.getNumberOfCameras() >= 2) {
                    mFlipCameraButton = addButton(R.drawable.raised_flip);
                }
                mMuteOrSilenceButton = addButton(null);
            } else if (mTileView instanceof MessageTileView) {
                mRandoBackgroundButton = addButton(R.drawable.raised_random_bg);
            }

			mRemoveButton = addButton(R.drawable.raised_remove);

            mResizeOpType = SharedSpaceView.ResizeType.NONE;
		}

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Spacing is only recomputed when there are gaps between buttons to fill.
            if (mButtons.size() > 1) {
                reLayoutButtons(w);
            }
        }

        /**
         * Spreads the buttons across the width by giving each one except the last an equal right
         * margin. GONE buttons are skipped, while INVISIBLE ones keep their slot. Example: w 400,
         * button 80 px, three visible buttons give extra 160, so the margin is 80.
         */
        private void reLayoutButtons(int w) {
            if (w > 0) {
                List<ImageView> buttons = new ArrayList<ImageView>(mButtons.size());
                for (int i = 0; i < mButtons.size(); i++) {
                    if (mButtons.get(i).getVisibility() != View.GONE) {
                        buttons.add(mButtons.get(i));
                    }
                }
                int extraSpace = w - buttons.size() * mBtnDim;
                int margin = extraSpace / (buttons.size() - 1);
                for (int i = 0; i < buttons.size() - 1; i++) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttons.get(i).getLayoutParams();
                    lp.rightMargin = margin;
                }
            }
        }

		/**
		 * Makes a square button of mBtnDim with this header as its click listener and appends it
		 * to both mButtons and the layout, so call order sets the on-screen order. A null resource
		 * leaves the image to be set later.
		 */
		private ImageView addButton(Integer resource) {
			ImageView image = new ImageView(mCtx);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mBtnDim, mBtnDim);

            image.setLayoutParams(params);
            image.setBackgroundColor(0x00000000);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setOnClickListener(this);
			if (resource != null) {
				image.setImageResource(resource);
			}
			mButtons.add(image);
			addView(image);
			return image;
		}

		private void showControls() {
			// Button states are refreshed only when the header goes from hidden to shown, before
			// it becomes visible.
			if (getVisibility() != View.VISIBLE) {
                updateResizeButton();
                updateMuteButtonState();
                updateFlipCameraButton();

				// mHeader is this header view, so this makes it visible.
				mHeader.setVisibility(View.VISIBLE);

				mTileView.onShowControls();
			}
		}

        private void updateResizeButton() {
            // Can we resize this item?
            if (mSharedSpaceView.canEnlargeTile(mTileView)) {
                mResizeButton.setImageResource(R.drawable.raised_enlarge);
                mResizeButton.setVisibility(View.VISIBLE);
                mResizeOpType = SharedSpaceView.ResizeType.ENLARGE;
            } else if (mSharedSpaceView.canShrinkTile(mTileView)) {
                mResizeButton.setImageResource(R.drawable.raised_shrink);
                mResizeButton.setVisibility(View.VISIBLE);
                mResizeOpType = SharedSpaceView.ResizeType.SHRINK;
            } else {
                mResizeButton.setVisibility(View.INVISIBLE);
            }
        }

        private void updateMuteButtonState() {
            // Get the state of the mute button.
            boolean muted = false;
            if (mTileView instanceof VideoTileView) {
                muted = ((VideoTileView)mTileView).isAudioSilenced();
            } else if (mTileView instanceof AvatarView) {
                // An avatar counts as muted if it is muted at its source or silenced locally.
                muted = ((AvatarView)mTileView).isAudioMuted() || ((AvatarView)mTileView).isAudioSilenced();
            }
            updateMuteButtonView(muted);
        }

        private void updateFlipCameraButton() {
            // The flip button exists only for my own avatar. It shows only while the stage view is
            // live, and the layout is redone because changing it to or from GONE changes the
            // visible count.
            if (mFlipCameraButton != null) {
                if (((AvatarView) mTileView.getStageView()).getIsLive()) {
                    mFlipCameraButton.setVisibility(View.VISIBLE);
                } else {
                    mFlipCameraButton.setVisibility(GONE);
                }
                reLayoutButtons(getWidth());
            }
        }

        private void updateMuteButtonView(boolean muted) {
            if (mMuteOrSilenceButton != null) {
                if (muted) {
                    // Red icon for the muted state.
                    mMuteOrSilenceButton.setImageResource(R.drawable.volume_0_red);
                } else {
                    mMuteOrSilenceButton.setImageResource(R.drawable.volume_0);
                }
            }
        }

		@Override
		public void onClick(View v) {
			// Any click pushes the fade deadline back.
			resetFadeOutDelay();
			if (v == mRemoveButton) {
				// Removal needs confirmation; the REMOVE update is fired only from the positive
				// button.
				AlertDialog alert = new AlertDialog.Builder(mCtx).setMessage("This tile will be removed from Stage for everybody.").setPositiveButton("Remove", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NotificationCenter.fire("a_sharedspace_tile_updated", mTileView.getRoomId(), mTileView, Tecate.SharedSpaceUpdate.Type.REMOVE);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(true).create();
				alert.show();

            // Resizing.
            } else if (v == mResizeButton) {
                // Fires the current operation, then switches the button to the opposite operation
                // locally without asking the shared space again. Example: after ENLARGE fires, the
                // button shows shrink and the next click sends SHRINK.
                NotificationCenter.fire("a_sharedspace_resize_tile", mTileView.getRoomId(), mTileView, mResizeOpType);
                if (mResizeOpType == SharedSpaceView.ResizeType.ENLARGE) {
                    mResizeButton.setImageResource(R.drawable.raised_shrink);
                    mResizeOpType = SharedSpaceView.ResizeType.SHRINK;
                } else {
                    mResizeButton.setImageResource(R.drawable.raised_enlarge);
                    mResizeOpType = SharedSpaceView.ResizeType.ENLARGE;
                }

			} else if (v == mRandoBackgroundButton) {
				((MessageTileView) mTileView).setNewBackground(null);
                // The new background is set locally, then broadcast as a tile update.
                NotificationCenter.fire("a_sharedspace_tile_updated", mTileView.getRoomId(), mTileView, Tecate.SharedSpaceUpdate.Type.UPDATE);

            } else if (v == mFlipCameraButton) {
                // The flip request carries only the room id.
                NotificationCenter.fire("a_roomFlipCamera", mTileView.getRoomId(),null, null);

            } else if (v == mMuteOrSilenceButton) {
                // On my own avatar the button toggles my published mute; on other tiles it toggles
                // local silencing.
                boolean isSelf = mTileView instanceof AvatarView && ((AvatarView) mTileView).isMe();
                if (isSelf) {
                    boolean newMuted = !((AvatarView) mTileView).isAudioMuted();
                    NotificationCenter.fire("a_publisherMuteUpdated", mTileView.getRoomId(), mTileView, new Boolean(newMuted));
                    updateMuteButtonView(newMuted);
                } else if (!(mTileView instanceof AvatarView && ((AvatarView) mTileView).isAudioMuted())) {
                    boolean newSilenced;
                    if (mTileView instanceof AvatarView) {
                        newSilenced = !((AvatarView) mTileView).isAudioSilenced();
                    } else if (mTileView instanceof VideoTileView) {
                        newSilenced = !((VideoTileView) mTileView).isAudioSilenced();
                    } else {
                        // Tile types with no audio state log and return without changing the icon.
                        OKLog.w(TAG, "cannot toggle mute on this type of tile " + mTileView);
                        return;
                    }
                    NotificationCenter.fire("a_avatarSilencedUpdated", mTileView.getRoomId(), mTileView, new Boolean(newSilenced));
                    updateMuteButtonView(newSilenced);
				}
			}
		}
	}
}
