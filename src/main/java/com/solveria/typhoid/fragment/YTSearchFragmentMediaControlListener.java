package com.solveria.typhoid.fragment;

import com.solveria.typhoid.views.MediaControlView;

class YTSearchFragmentMediaControlListener implements MediaControlView.OnMediaControlChangeListener {
    final /* synthetic */ YTSearchFragment this$0;

    YTSearchFragmentMediaControlListener(YTSearchFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Scales the fraction by the selected item's duration in milliseconds; 0.5 of a 200-second
     * item seeks to 100000 ms.
     */
    public void onSeek(float positionRelative01) {
        if (this.this$0.mVideoView != null) {
            this.this$0.mVideoView.seekTo(Math.round(positionRelative01 * ((float) (this.this$0.mSelectedItem.durationSeconds * 1000))));
        }
    }

    public void onUserChange() {
    }

    /**
     * Toggles playback and keeps the control view's play state in step with the player.
     */
    public void onPlayPauseClicked() {
        if (this.this$0.mVideoView != null) {
            if (this.this$0.mVideoView.isPlaying()) {
                this.this$0.mVideoView.pause();
                this.this$0.mMediaControlView.setPlaying(false);
                return;
            }
            this.this$0.mVideoView.start();
            this.this$0.mMediaControlView.setPlaying(true);
        }
    }
}
