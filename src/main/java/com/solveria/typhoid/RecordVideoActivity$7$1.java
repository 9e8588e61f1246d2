package com.solveria.typhoid;

import android.content.DialogInterface;

class RecordVideoActivity$7$1 implements DialogInterface.OnClickListener {
    final RecordVideoActivity$7 parent;

    RecordVideoActivity$7$1(RecordVideoActivity$7 parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Confirming the retake goes straight into setupRecording; Cancel has no listener and only
        // closes.
        parent.activity.setupRecording();
    }
}
