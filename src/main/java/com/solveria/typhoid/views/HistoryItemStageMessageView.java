/*
 * Hosts one history item on the stage, pinned to the bottom and to the right for the user's own
 * messages or to the left for others. Tapping the item asks whether to put it on the stage, and a
 * yes fires a room event through NotificationCenter. fadeOut waits 3.5 seconds and then fades the
 * item from full to 20% alpha over half a second. When that fade ends, the dismiss listener is
 * called once and cleared. The layout listener is also one-shot.
 */
package com.solveria.typhoid.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

public class HistoryItemStageMessageView extends RelativeLayout implements HistoryItemClickHandler {

	public interface OnDismissListener {
		void onDismiss();
	}

	public interface OnLayoutListener {
		void onLayout();
	}

	private static final String TAG = Util.getLogTag(HistoryItemStageMessageView.class);

	private static final int FADE_OUT_DURATION = 500;

	private Context mContext;
	private HistoryItemView mItemView;
	private HistoryItem mItem;
	private OnDismissListener mDismissListener;
	private OnLayoutListener mLayoutListener;
	private AlphaAnimation mFadeOut;
	private Room mRoom;

	public HistoryItemStageMessageView(Context context, HistoryItem historyItem, Room room) {
		super(context);

		mContext = context;
		mItem = historyItem;
		mRoom = room;
		mItemView = new HistoryItemView(context, this, room, mItem);
		// Color 0 is fully transparent, so nothing is drawn behind the item.
		mItemView.setBackgroundColor(0);
		RelativeLayout.LayoutParams itemRlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mItemView.setLayoutParams(itemRlp);
		addView(mItemView);
		mFadeOut = new AlphaAnimation(1.0f, 0.2f);
		mFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Dismissal runs on a later pass of the item view's message queue, after this
				// animation callback has returned.
				mItemView.post(new Runnable() {

					@Override
					public void run() {
						dismissIgnoreAnimation();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		mFadeOut.setDuration(FADE_OUT_DURATION);
		int gravityHoriz;
		if(historyItem.getFromId().equals(AppState.INSTANCE.getMyId())) {
			gravityHoriz = Gravity.RIGHT;
		} else {
			gravityHoriz = Gravity.LEFT;
		}
		setGravity(Gravity.BOTTOM | gravityHoriz);
	}

	public void setOnLayoutListener(OnLayoutListener layoutListener) {
		mLayoutListener = layoutListener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The listener fires on the first layout after it is set and is then cleared, so later
		// layouts don't call it again.
		if (mLayoutListener != null) {
			mLayoutListener.onLayout();
			mLayoutListener = null;
		}
	}

	public String getMessageId() {
		return mItem.message.getId();
	}
	
	

	@Override
	public void handleHistoryItemClick(final Room.Message message) {
		final String thisItem;
		// Only these message types get a label. Any other type returns without showing a dialog.
		switch (message.getType()) {
			case 0: 
				thisItem = "this message";
				break;
			case 7:
				thisItem = "this sticker";
				break;
			case 1:
			case 10:
				thisItem = "this video";
				break;
			case 2:
				thisItem = "this photo";
				break;
			case 15:
				thisItem = "this photo stack";
				break;
			default:
				return;
		}

		final AlertDialog alert = new AlertDialog.Builder(mContext).setTitle("Add to Stage?")
				.setMessage("Do you want to put "+thisItem+" on the stage?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The event carries the room id and the message; the last argument is
						// null.
						NotificationCenter.fire("a_roomSharedSpaceAddMessage", mRoom.getId(), message, null);
						dialog.dismiss();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		alert.show();
	}

	public void setOnDismissListener(OnDismissListener dismissListener) {
		mDismissListener = dismissListener;
	}

	private void dismissIgnoreAnimation() {
		if (mDismissListener != null) {
			mDismissListener.onDismiss();
			mDismissListener = null;
		}
	}

	public void dismiss() {
		// Before the fade starts, this dismisses at once. During the fade, it cancels the
		// animation instead of calling the listener here. After the fade has ended, it does
		// nothing, because the end callback has already posted the dismissal.
		if (!mFadeOut.hasStarted()) {
			dismissIgnoreAnimation();
		} else if (!mFadeOut.hasEnded()) {
			mFadeOut.cancel();
		}
	}

	public void makeVisible() {
		mItemView.setAlpha(1.0f);
	}

	public void fadeOut() {
		mItemView.postDelayed(new Runnable() {

			@Override
			public void run() {
				fadeOutNow();
			}
		}, 3500);
	}

	public void fadeOutNow() {
		Animation currentAnimation = mItemView.getAnimation();
		// A fade that is already running is not restarted, so repeated calls, such as the delayed
		// one from fadeOut, leave it alone.
		if (currentAnimation == null || !currentAnimation.hasStarted()) {
			mItemView.setAnimation(mFadeOut);
			mItemView.startAnimation(mFadeOut);
		}
	}
}
