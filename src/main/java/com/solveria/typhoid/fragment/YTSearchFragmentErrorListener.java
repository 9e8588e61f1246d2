/*
 * Handles playback errors for the search screen's video by showing the fragment's play error.
 * Returning true marks the error as handled, so MediaPlayer does not go on to call the completion
 * listener.
 */
package com.solveria.typhoid.fragment;

import android.media.MediaPlayer;

class YTSearchFragmentErrorListener implements MediaPlayer.OnErrorListener {
    final YTSearchFragment fragment;

    YTSearchFragmentErrorListener(YTSearchFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        fragment.showPlayError();
        return true;
    }
}
