/*
 * Turns user actions on the search screen's media control into playback commands on the fragment's
 * video view, and keeps the control's playing state in step. Both seeking and play/pause do
 * nothing while there is no video view.
 */
package com.solveria.typhoid.fragment;

import com.solveria.typhoid.views.MediaControlView;

class YTSearchFragmentMediaControlListener implements MediaControlView.OnMediaControlChangeListener {
    final YTSearchFragment fragment;

    YTSearchFragmentMediaControlListener(YTSearchFragment fragment) {
        this.fragment = fragment;
    }

    public void onSeek(float positionRelative01) {
        if (fragment.mVideoView != null) {
            // Converts the 0–1 fraction into milliseconds of the selected item's length; for
            // example, 0.25 of a 120 s video seeks to 30000 ms.
            fragment.mVideoView.seekTo(Math.round(positionRelative01 * (fragment.mSelectedItem.durationSeconds * 1000)));
        }
    }

    public void onUserChange() {
    }

    public void onPlayPauseClicked() {
        if (fragment.mVideoView != null) {
            if (fragment.mVideoView.isPlaying()) {
                fragment.mVideoView.pause();
                fragment.mMediaControlView.setPlaying(false);
                return;
            }
            fragment.mVideoView.start();
            fragment.mMediaControlView.setPlaying(true);
        }
    }
}
