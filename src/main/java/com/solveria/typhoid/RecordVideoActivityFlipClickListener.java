/*
 * Swaps the recording activity between its back and front cameras by releasing the current camera,
 * selecting the other index with its orientation, and setting the camera up again.
 */
package com.solveria.typhoid;

import android.view.View;

class RecordVideoActivityFlipClickListener implements View.OnClickListener {
    final RecordVideoActivity activity;

    RecordVideoActivityFlipClickListener(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // switch between the back and front camera
        activity.cleanupCamera();
        // Any index other than the back one, -1 included, leads to the back camera being chosen.
        if (activity.mCameraIndex == activity.mBackCamIndex) {
            activity.selectCamera(activity.mFrontCamIndex, activity.mFrontCamOrientation);
        } else {
            activity.selectCamera(activity.mBackCamIndex, activity.mBackCamOrientation);
        }
        activity.setupCamera();
    }
}
