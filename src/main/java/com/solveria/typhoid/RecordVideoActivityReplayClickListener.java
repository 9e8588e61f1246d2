/*
 * Plays the recorded video again from its start and hides the play overlay while it runs.
 */
package com.solveria.typhoid;

import android.view.View;

class RecordVideoActivityReplayClickListener implements View.OnClickListener {
    final RecordVideoActivity activity;

    RecordVideoActivityReplayClickListener(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Rewinds first so that a video that has already completed plays from the beginning.
        activity.mVideoView.seekTo(0);
        activity.mVideoView.start();
        activity.mPlayOverlay.setVisibility(View.INVISIBLE);
    }
}
