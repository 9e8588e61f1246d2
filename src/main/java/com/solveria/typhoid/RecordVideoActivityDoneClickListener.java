/*
 * Ends the recording activity with RESULT_OK, returning an intent that carries a custom action and
 * the recorded file as a file URI.
 */
package com.solveria.typhoid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class RecordVideoActivityDoneClickListener implements View.OnClickListener {
    final RecordVideoActivity activity;

    RecordVideoActivityDoneClickListener(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The URI is built from mVideoFile before that field is cleared below, so these two steps
        // cannot be swapped.
        Intent data = new Intent("com.solveria.Typhoid.RECORDED_VIDEO",
        Uri.fromFile(activity.mVideoFile));
        // hand the file over to the caller
        activity.mVideoFile = null;
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
