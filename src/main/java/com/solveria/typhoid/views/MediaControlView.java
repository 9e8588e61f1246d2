/*
 * Playback control bar inflated from a layout: a play/pause button, a seek bar counted in whole
 * seconds, and labels for elapsed time and duration. User actions go out through
 * OnMediaControlChangeListener, while the player pushes state in through setPlaying,
 * setDurationTimer and setProgress. The seek bar clamps progress to its maximum, so
 * setDurationTimer has to run before later positions can show.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

public class MediaControlView extends RelativeLayout {
    private static String TAG = Util.getLogTag(MediaControlView.class);

    private Context mContext;
    private View mRoot;
    private ImageView mPlayOrPause;
    private SeekBar mSeekBar;
    private TextView mElapsedTimer, mDurationTimer;

    private OnMediaControlChangeListener mListener;
    /**
     * True while the user drags the thumb; setProgress ignores updates during that time so
     * playback doesn't move the thumb under the finger.
     */
    private boolean mIsSeeking;

    public MediaControlView(Context ctx) {
        super(ctx);
        mContext = ctx;
        mRoot = View.inflate(mContext, R.layout.media_player_controls, this);
        mPlayOrPause = (ImageView) mRoot.findViewById(R.id.playOrPauseImage);
        mPlayOrPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPlayPauseClicked();
                }
            }
        });
        mSeekBar = (SeekBar) mRoot.findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIsSeeking = false;
                // fire seek event
                if (mListener != null) {
                    // Reports the release position as a fraction of the maximum: progress 30 on a
                    // 120-second bar gives 0.25.
                    mListener.onSeek( ((float) seekBar.getProgress()) / seekBar.getMax() );
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsSeeking = true;
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user are reported, once per progress step; setProgress
                // calls arrive with fromUser false and are ignored.
                if (fromUser && mListener != null) {
                    mListener.onUserChange();
                }
            }
        });
        mElapsedTimer = (TextView) mRoot.findViewById(R.id.elapsedTimer);
        mDurationTimer = (TextView) mRoot.findViewById(R.id.durationTimer);
    }

    /* *********************
       *** data display  ***
       ********************* */

    public void setOnMediaControlChangeListener(OnMediaControlChangeListener listener) {
        mListener =  listener;
    }

    public void setPlaying(boolean playing) {
        if (playing) {
            mPlayOrPause.setImageResource(R.drawable.media_ctrl_pause);
        } else {
            mPlayOrPause.setImageResource(R.drawable.media_ctrl_play);
        }
    }

    public void setDurationTimer(double seconds) {
        // Example: 125.4 seconds rounds to 125, which sets the maximum to 125 and the label to
        // 2:05. An unchanged rounded value skips all of this.
        int duration = (int) Math.round(seconds);
        if (mSeekBar.getMax() != duration) {
            mSeekBar.setMax(duration);
            mDurationTimer.setText( sec2Time(duration) );
            // Posted so it runs after the new duration text is laid out and its width is known.
            // The elapsed label's width only ever grows, and the cast requires that label to sit
            // in a LinearLayout.
            post(new Runnable() {
                public void run() {
                    int kTimerMargin = Util.getDp(mContext, 10);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mElapsedTimer.getLayoutParams();
                    // make the elapsed timer wide enough to hold the duration text,
                    // plus a little breathing room, so that the controls
                    // don't shift in position
                    lp.width = Math.max(mDurationTimer.getWidth() + kTimerMargin, lp.width);
                    mElapsedTimer.setLayoutParams(lp);
                }
            });
        }
    }

    public void setProgress(double seconds) {
        // Do not set progress while tracking touch
        if (!mIsSeeking) {
            int progress = (int) Math.round(seconds);
            // Equal values are skipped, so the label is rewritten only when the shown second
            // changes.
            if (mSeekBar.getProgress() != progress) {
                mSeekBar.setProgress(progress);
                mElapsedTimer.setText(sec2Time(progress));
            }
        }
    }

    public int getMax() {
        return mSeekBar.getMax();
    }

    public void hidePlayOrPauseButton(boolean hide) {
        if (hide) {
            mPlayOrPause.setVisibility(View.GONE);
            // Hiding the button also disables the seek bar, so neither control can be used while
            // hidden.
            mSeekBar.setEnabled(false);
        } else {
            mPlayOrPause.setVisibility(View.VISIBLE);
            mSeekBar.setEnabled(true);
        }
    }

    public void hideProgressTimer(boolean hide) {
        if (hide) {
            mElapsedTimer.setVisibility(View.GONE);
            mDurationTimer.setVisibility(View.GONE);
        } else {
            mElapsedTimer.setVisibility(View.VISIBLE);
            mDurationTimer.setVisibility(View.VISIBLE);
        }
    }

    /* *********************
       *** Utilities     ***
       ********************* */

    private static String sec2Time(int seconds) {
        // No hours field: 3725 seconds gives 62:05.
        int minutes = seconds / 60;
        int secondsRemainder = seconds % 60;
        return String.format("%d:%02d", minutes, secondsRemainder);
    }

    public interface OnMediaControlChangeListener {
        void onPlayPauseClicked();
        void onUserChange();
        /**
         * Receives a fraction from 0 to 1, not a percentage.
         */
        void onSeek(float percentComplete);
    }
}
