/*
 * Listens for the end of video playback on the search screen and fills the fragment's media
 * control progress bar to its maximum.
 */
package com.solveria.typhoid.fragment;

import android.media.MediaPlayer;

class YTSearchFragmentCompletionListener implements MediaPlayer.OnCompletionListener {
    final YTSearchFragment fragment;

    YTSearchFragmentCompletionListener(YTSearchFragment fragment) {
        this.fragment = fragment;
    }

    public void onCompletion(MediaPlayer mp) {
        fragment.mMediaControlView.setProgress(fragment.mMediaControlView.getMax());
    }
}
