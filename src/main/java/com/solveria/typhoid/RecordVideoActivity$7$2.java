package com.solveria.typhoid;

import android.media.MediaRecorder;

import com.crashlytics.android.Crashlytics;

class RecordVideoActivity$7$2 implements MediaRecorder.OnErrorListener {
    final RecordVideoActivity$7 parent;

    RecordVideoActivity$7$2(RecordVideoActivity$7 parent) {
        this.parent = parent;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Errors are only logged here; recording state and buttons are left unchanged.
        Crashlytics.log("Media recorder had error:" + what + " extra:" + extra);
    }
}
