/*
 * A clickable button that shows a speaker's volume level and mute state for a stream container.
 * For the local user (an AvatarView whose user id is the app's own id), clicks toggle mute and
 * updateVolume picks one of seven level drawables. For anyone else, clicks toggle silencing and
 * the level stays at the default drawable. Each toggle fires a NotificationCenter event with the
 * room id, the container and the new flag, then notifies the listener and redraws through
 * updateDisplay. setState sets both flags directly without firing events.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

public class VolumeIndicatorView extends ImageButton implements
		android.view.View.OnClickListener {

	protected static final String TAG = Util.getLogTag(VolumeIndicatorView.class);

	private static final int DEFAULT_VOLUME_DRAWABLE = R.drawable.volume_0;
	private final static int[] RESOURCES = {
		R.drawable.volume_1,
		R.drawable.volume_2,
		R.drawable.volume_3,
		R.drawable.volume_4,
		R.drawable.volume_5,
		R.drawable.volume_6,
		R.drawable.volume_7,
	};
	private boolean mMuted = false;
	private boolean mSilenced = false;
	private TecateStreamView mContainer;
	private OnStateToggledListener mListener;
	private boolean mIsSelf = false;
	/**
	 * Equals the number of level drawables, seven.
	 */
	public static final int MAX_LEVELS = RESOURCES.length;
	private Context mContext;

	public VolumeIndicatorView(Context ctx, TecateStreamView container) {
		super(ctx);
		mContext = ctx;
		mContainer = container;
		setAdjustViewBounds(true);
		setLayoutParams(wrapContentParams());
		setBackgroundResource(DEFAULT_VOLUME_DRAWABLE);

		
		
		setScaleType(ImageView.ScaleType.FIT_XY );
		setOnClickListener(this);
		// Worked out once here. If the container is an AvatarView, its user id must be non-null or
		// equals throws.
		mIsSelf = (mContainer instanceof AvatarView) && ((AvatarView)mContainer).getUserId().equals(AppState.INSTANCE.getMyId());
	}

	public void setOnStateToggledListener(VolumeIndicatorView.OnStateToggledListener listener) {
		this.mListener = listener;
	}

	public void updateVolume(float volume) {
		// Ignored while muted or silenced, so the red icon set by updateDisplay stays in place.
		if (!mMuted && !mSilenced) {
			if (mIsSelf) {
				// Volume is clamped to [0, 0.99] and scaled by 7. For example, 0.5 gives
				// floor(3.5) = 3, which is volume_4. 1.0 clamps to 0.99, giving 6, the last entry,
				// so the index never reaches 7.
				int index = (int) Math.floor(Math.max(0, Math.min(0.99, volume)) * RESOURCES.length );
				setBackgroundResource(RESOURCES[index]);
			}
			else {
				setBackgroundResource(DEFAULT_VOLUME_DRAWABLE);
			}
		}

	}
	
	public interface OnStateToggledListener {
		public void onStateToggled();
	}

	@Override
	public void onClick(View v) {
		toggleSilenced();
	}

	public void toggleSilenced() {
		if (mIsSelf) {
			mMuted = !mMuted;
			NotificationCenter.fire("a_publisherMuteUpdated",mContainer.getRoomId(),mContainer,new Boolean(mMuted));
		}
		else {
			// For other users, mMuted can only have been set through setState, and while it is
			// set, clicks change nothing.
			if (mMuted) {
				return;
			}
			mSilenced = !mSilenced;
			NotificationCenter.fire("a_avatarSilencedUpdated",mContainer.getRoomId(),mContainer,new Boolean(mSilenced));
		}
		if (mListener != null) {
			mListener.onStateToggled();
		}
		updateDisplay();


	}

	/**
	 * Muted takes priority over silenced. A muted view for another user is also dimmed to half
	 * alpha.
	 */
	private void updateDisplay() {
		if (mMuted) {
			setBackgroundResource(R.drawable.volume_0_red);
			if (!mIsSelf) {
				setAlpha(0.5f);
			}
			else {
				setAlpha(1f);
			}
		}
		else if (mSilenced) {
			setBackgroundResource(R.drawable.volume_0_red);
			setAlpha(1f);
		}
		else {
			setBackgroundResource(DEFAULT_VOLUME_DRAWABLE);
			setAlpha(1f);
		}

	}

	public void setState(boolean muted, boolean silenced) {
		mMuted = muted;
		mSilenced = silenced;
		
		updateDisplay();
	}

	private static ViewGroup.LayoutParams wrapContentParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public boolean isMuted() {
		return mMuted;

	}
	public boolean isMutedOrSilenced() {
		return (mMuted || mSilenced);
	}

	/**
	 * True only for the local user's indicator, and only while it is unmuted and shown.
	 */
	public boolean isShowingThrobber() {
		return (mIsSelf && !mMuted && this.isShown());
	}
}
