/*
 * Handles MediaRecorder errors by writing the what and extra codes to the Crashlytics log.
 * Recording state is not changed here.
 */
package com.solveria.typhoid;

import android.media.MediaRecorder;

import com.crashlytics.android.Crashlytics;

class RecordVideoActivityRecorderErrorListener implements MediaRecorder.OnErrorListener {
    final RecordVideoActivityRecordClickListener parent;

    RecordVideoActivityRecorderErrorListener(RecordVideoActivityRecordClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Crashlytics.log("Media recorder had error:" + what + " extra:" + extra);
    }
}
