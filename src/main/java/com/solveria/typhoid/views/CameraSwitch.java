package com.solveria.typhoid.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

/**
 * Two-state camera toggle built on a HorizontalScrollView. Scroll 0 is checked, with the thumb on
 * the right; the full scroll range is unchecked, with the thumb on the left. Sizes come only from
 * setLayoutParams.
 */
public class CameraSwitch extends RelativeLayout {
	
	private static String TAG = Util.getLogTag(CameraSwitch.class);
	
	private static final int CAMERA_GLOW_REPEAT_DELAY = 100;
	private static final int CAMERA_GLOW_CROSSFADE_DURATION = 500;

	public interface OnCheckedChangedListener {
		  void onCheckedChanged(CameraSwitch cameraSwitch, boolean isChecked);
	}
	
	private OnCheckedChangedListener mOnCheckedChangedListener;
	
	private ImageView mCameraTrackOn;
	private ImageView mCameraTrackOff;
	private RelativeLayout mCameraThumbContainer;
	private ImageView mCameraThumb;
	private ImageView mCameraIcon;
	private GlowAnimationDrawable mCameraIconAnimationDrawable;
	private HorizontalScrollView mCameraScroll;
	private int mCameraSwitchScrollRange;
	private boolean mEnabled = true;
	private boolean mDidFirstLayout;
	private int mLastLayoutWidth;
	private int mLastLayoutHeight;

	public CameraSwitch(Context context) {
		super(context);
		init(context);
	}

	public CameraSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		
		// Create and add the camera track views (off and on).
		mCameraTrackOn = new ImageView(context);
		mCameraTrackOn.setImageResource(R.drawable.camera_switch_on);
		addView(mCameraTrackOn, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mCameraTrackOff = new ImageView(context);
		mCameraTrackOff.setImageResource(R.drawable.camera_switch_off);
		// Added after the on track so it draws above it; its alpha decides how much of the on
		// track shows.
		addView(mCameraTrackOff, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Create and add the scroll view which gets the touch events.
		final CameraSwitch cameraSwitch = this;
		mCameraScroll = new HorizontalScrollView(context) {

			private float mTouchDownX;

			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				// Alpha runs from 0 at scroll 0 (checked) to 1 at the full range (unchecked).
				super.onScrollChanged(l, t, oldl, oldt);
				
				// Fade in our secondary camera track (off).
				mCameraTrackOff.setAlpha((float) l / mCameraSwitchScrollRange);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				
				// Let touch events through to the scroller if enabled.
				boolean handled;
				// While disabled, touches are consumed without scrolling and no state is reported.
				if (!mEnabled) {
					handled = true;
				} else {
					handled = super.onTouchEvent(event);
					
					final int action = event.getAction();
					// A tap versus a drag is decided by raw X movement under 5 pixels between the
					// down event and this one.
					final float x = event.getRawX();
					if (action == MotionEvent.ACTION_DOWN) {
						mTouchDownX = x;
					}
					
					// Report the new state shortly after the touch ends.
					if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == 4) {
						mCameraScroll.postDelayed(new Runnable() {

							@Override
							public void run() {
								final boolean isChecked;
								// A tap keeps the side the thumb is on; a drag picks the opposite side.
								if (Math.abs(mTouchDownX - x) < 5.0f) {
									// When the scroll is past half the range, meaning the thumb
									// sits nearer the unchecked end, a tap reports checked. A tap
									// thus reports the state opposite to where the thumb rests.
									isChecked = mCameraScroll.getScrollX() > mCameraSwitchScrollRange / 2;
								} else {
									// After a drag, the report follows where the scroll sits 100
									// ms later: below half the range counts as checked. Only the
									// listener is told; the scroll is not snapped here.
									isChecked = mCameraScroll.getScrollX() < mCameraSwitchScrollRange / 2;
								}
								if (mOnCheckedChangedListener != null) {
									mOnCheckedChangedListener.onCheckedChanged(cameraSwitch, isChecked);
								}
							}
						}, 100);
					}
				}
				return handled;
			}
		};
		mCameraScroll.setHorizontalScrollBarEnabled(false);
		mCameraScroll.setHorizontalFadingEdgeEnabled(false);
		mCameraScroll.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
		// Added above the track images so it is the view that receives touches.
		addView(mCameraScroll, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Create and add the inner container which holds the thumb button and camera icon.
		mCameraThumbContainer = new RelativeLayout(context);
		mCameraScroll.addView(mCameraThumbContainer);

		// Create and add the thumb button.
		mCameraThumb = new ImageView(context);
		mCameraThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mCameraThumb.setAdjustViewBounds(false);
		mCameraThumb.setImageResource(R.drawable.camera_switch_btn);
		mCameraThumbContainer.addView(mCameraThumb);
		
		// Create and add the camera icon.
		mCameraIcon = new ImageView(context);
		mCameraIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mCameraIcon.setAdjustViewBounds(false);
		mCameraIconAnimationDrawable = new GlowAnimationDrawable();
		mCameraIconAnimationDrawable.addFrame(context.getResources().getDrawable(R.drawable.camera_switch_icon), 600);
		mCameraIconAnimationDrawable.addFrame(context.getResources().getDrawable(R.drawable.camera_switch_icon_glow), 600);
		mCameraIconAnimationDrawable.setOneShot(false);
		mCameraIconAnimationDrawable.setEnterFadeDuration(CAMERA_GLOW_CROSSFADE_DURATION);
		mCameraIconAnimationDrawable.setExitFadeDuration(CAMERA_GLOW_CROSSFADE_DURATION);
		mCameraIcon.setImageDrawable(mCameraIconAnimationDrawable);
		mCameraThumbContainer.addView(mCameraIcon);
		
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		
		// Get the width and height of the layout.
		int width = layoutParams.width;
		int height = layoutParams.height;

		// If either dimension is different than before, re-layout.
		if (mLastLayoutWidth != width || mLastLayoutHeight != height) {
			
			// Scale relative to an 84dp wide switch.
			Context context = getContext();
			// Needs explicit pixel sizes; MATCH_PARENT and WRAP_CONTENT are negative constants and
			// give a negative scale. At 84dp wide the scale is 1, the thumb is 62x40dp, the range
			// is 22dp and the container is 106dp.
			float scale = width / (float) Util.getDp(context, 84);
			
			// The size of the thumb button and camera icon.
			int cameraThumbWidth = Math.round(Util.getDp(context, 62) * scale);
			int cameraThumbHeight = Math.round(Util.getDp(context, 40) *scale);
			
			// Update the thumb and camera icon properties.
			RelativeLayout.LayoutParams cameraThumbLp = new RelativeLayout.LayoutParams(cameraThumbWidth, cameraThumbHeight);
			cameraThumbLp.addRule(CENTER_IN_PARENT);
			mCameraThumb.setLayoutParams(cameraThumbLp);
			// The thumb and icon share one params object and are stacked at the container's
			// center.
			mCameraIcon.setLayoutParams(cameraThumbLp);

			// The scroll range is the width not covered by the thumb.
			mCameraSwitchScrollRange = width - cameraThumbWidth;
			
			// Update the inner container properties.
			FrameLayout.LayoutParams innerContainerLp = new FrameLayout.LayoutParams(cameraThumbWidth + (mCameraSwitchScrollRange * 2), cameraThumbHeight);
			// The container is the thumb plus twice the range, with the thumb centered. At scroll
			// 0 the thumb shows at the right edge; at the full range it shows at the left.
			mCameraThumbContainer.setLayoutParams(innerContainerLp);
			
			// Initialize the scroll location of the switch to off.
			if (!mDidFirstLayout) {
				
				// Run on the next looper iteration.
				post(new Runnable() {

					@Override
					public void run() {
						// Deferred so the scroll view lays out the resized container first, since
						// scrollTo clamps against the child's width.
						setChecked(false);
					}
				});
				
				mDidFirstLayout = true;
			}
			
			// Update the last width and height with the current width and height.
			mLastLayoutWidth = width;
			mLastLayoutHeight = height;
		}
		
		// Runs on every call, even with unchanged sizes, so the parent always receives the new
		// params.
		super.setLayoutParams(layoutParams);
	}

	public boolean getEnabled() {
		return mEnabled;
	}
	
	public void setChecked(boolean isChecked) {
		// Uses the range from the last setLayoutParams; before that the range is 0, and both
		// states scroll to 0.
		mCameraScroll.scrollTo(isChecked ? 0 : mCameraSwitchScrollRange, 0);
		
		// Checking ends any glow; unchecking leaves it as it is.
		if(isChecked && mCameraIconAnimationDrawable.isGlowing()) {
			setGlow(false);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only the local flag changes; View.setEnabled is not called, so isEnabled() is
		// unaffected.
		mEnabled = enabled;
	}

	public void setOnCheckedChangedListener(OnCheckedChangedListener onCheckedChangedListener) {
		mOnCheckedChangedListener = onCheckedChangedListener;
	}
	
	
	public void setGlow(boolean withGlow) {
		//only allow glow if is camera is enabled
		if(mEnabled) {
			mCameraIconAnimationDrawable.setGlow(withGlow);
		}
	}
	
	
    /**
     * While glowing, alternates the plain and glowing icon frames at 600 ms each, with 500 ms
     * crossfades.
     */
    private static class GlowAnimationDrawable extends AnimationDrawable {
    	
    	private boolean mGlowing = false;
    	
		@Override
		public void run() {
			// run() is the frame-advance callback; checking after it stops a pending frame change
			// as soon as glow is off.
			super.run();
			// Stop the drawable running as soon as possible when glow is turned off.
			if (!mGlowing) {
				stopGlow();
			}
		}
		
		public void setGlow(boolean glow) {
			// Repeating the current value does nothing, so an ongoing glow is not restarted.
			if (glow != mGlowing) {
				mGlowing = glow;
				if (mGlowing) {
					start();
				} else {
					stopGlow();
				}
			}
		}
		
		private void stopGlow() {
			stop();
			// Returns to frame 0, the plain icon, so a stopped glow never leaves the glow frame
			// showing.
			selectDrawable(0);
		}
		
		public boolean isGlowing() {
			return mGlowing;
		}
    }
}
