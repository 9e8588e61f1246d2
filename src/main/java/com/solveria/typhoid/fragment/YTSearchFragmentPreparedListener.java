/*
 * Reacts to the video becoming ready by hiding the fragment's loading spinner and switching the
 * media control to its playing state; it does not start playback itself.
 */
package com.solveria.typhoid.fragment;

import android.media.MediaPlayer;
import android.view.View;

class YTSearchFragmentPreparedListener implements MediaPlayer.OnPreparedListener {
    final YTSearchFragment fragment;

    YTSearchFragmentPreparedListener(YTSearchFragment fragment) {
        this.fragment = fragment;
    }

    public void onPrepared(MediaPlayer mp) {
        fragment.mSpinner.setVisibility(View.GONE);
        fragment.mMediaControlView.setPlaying(true);
    }
}
