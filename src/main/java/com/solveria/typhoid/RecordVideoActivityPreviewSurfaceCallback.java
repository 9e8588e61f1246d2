/*
 * Ties the camera to the life of the preview surface. When the surface is created, a camera is
 * selected, preferring the back one. When the surface changes, the camera is set up. Destruction
 * of the surface is only logged.
 */
package com.solveria.typhoid;

import android.view.SurfaceHolder;

class RecordVideoActivityPreviewSurfaceCallback implements SurfaceHolder.Callback {
    final RecordVideoActivity activity;

    RecordVideoActivityPreviewSurfaceCallback(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        OKLog.i(RecordVideoActivity.TAG, "surfaceDestroyed!!");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        OKLog.i(RecordVideoActivity.TAG, "surfaceCreated!!");
        // -1 means no camera has been chosen yet, so a camera that was picked before, for example
        // by flipping, is kept.
        if (activity.mCameraIndex == -1) {
            // The back camera wins when present; if both indices are -1 the index stays -1.
            activity.mCameraIndex = (activity.mBackCamIndex != -1)?
                    activity.mBackCamIndex : activity.mFrontCamIndex;
            activity.mCameraOrientation = (activity.mBackCamOrientation != -1)?
                    activity.mBackCamOrientation : activity.mFrontCamOrientation;
        }
        activity.selectCamera(activity.mCameraIndex, activity.mCameraOrientation);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        OKLog.i(RecordVideoActivity.TAG, "surfaceChanged!!");
        // SurfaceHolder calls surfaceChanged after surfaceCreated, so selection always precedes
        // setup.
        activity.setupCamera();
    }
}
