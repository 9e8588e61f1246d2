package com.solveria.typhoid;

import android.view.View;

class RecordVideoActivity$4 implements View.OnClickListener {
    final RecordVideoActivity activity;

    RecordVideoActivity$4(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Replay always restarts from the beginning and hides the overlay until playback
        // completes.
        activity.mVideoView.seekTo(0);
        activity.mVideoView.start();
        activity.mPlayOverlay.setVisibility(View.INVISIBLE);
    }
}
