/*
 * Shows the play overlay again once playback of the recorded video reaches its end.
 */
package com.solveria.typhoid;

import android.media.MediaPlayer;
import android.view.View;

class RecordVideoActivityPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final RecordVideoActivity activity;

    RecordVideoActivityPlaybackCompletionListener(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The replay listener hides this overlay again when playback restarts.
        activity.mPlayOverlay.setVisibility(View.VISIBLE);
    }
}
