/*
 * Positive button of the retake dialog, which reaches the activity through the record listener and
 * restarts recording setup.
 */
package com.solveria.typhoid;

import android.content.DialogInterface;

class RecordVideoActivityRetakeClickListener implements DialogInterface.OnClickListener {
    final RecordVideoActivityRecordClickListener parent;

    RecordVideoActivityRetakeClickListener(RecordVideoActivityRecordClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.activity.setupRecording();
    }
}
