/*
 * Handles taps on the record button. While a recorded video is showing, it asks whether to discard
 * it, and the dialog's retake handler starts over. Otherwise, with an open camera, it toggles
 * recording. Starting builds a MediaRecorder on the activity's camera, preview surface and
 * orientation, then updates the buttons. Stopping goes to the activity's stopRecording.
 */
package com.solveria.typhoid;

import android.app.AlertDialog;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

class RecordVideoActivityRecordClickListener implements View.OnClickListener {
    final RecordVideoActivity activity;
    /**
     * Separate reference used as the context of the retake dialog.
     */
    final RecordVideoActivity self;

    RecordVideoActivityRecordClickListener(RecordVideoActivity activity, RecordVideoActivity self) {
        this.activity = activity;
        this.self = self;
    }

    @Override
    public void onClick(View v) {
        // if video view is visible we allow a delete and record another video
        if (activity.mVideoView.getVisibility() == View.VISIBLE) {
            // The retake handler receives this listener so it can reach the activity through its
            // activity field.
            new AlertDialog.Builder(self)
                    .setTitle("Retake Video")
                    .setMessage("Do you really want to discard the existing video?")
                    .setPositiveButton("Retake Video", new RecordVideoActivityRetakeClickListener(this))
                    .setNegativeButton("Cancel", null)
                    .show();
        } else if (activity.mCamera != null) {
            // toggle video recording
            if (!activity.mRecording) {
                // Catches runtime failures anywhere in building the recorder, such as from unlock
                // or the setters, then logs them and releases the camera.
                try {
                    File mediaStorageDir = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES), "SolveRia");
                    // The boolean result is ignored; a directory that already exists is fine.
                    mediaStorageDir.mkdirs();
                    // Create a media file name
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    // The file name takes the pattern above, so it is unique only down to the
                    // second.
                    String videoFileName = "okh_" + timeStamp + ".mp4";
                    activity.mVideoFile = new File(mediaStorageDir, videoFileName);
                    activity.mRecorder = new MediaRecorder();
                    activity.mRecorder.setOnErrorListener(new RecordVideoActivityRecorderErrorListener(this));
                    // The camera must be unlocked before it is given to MediaRecorder, which then
                    // takes over its control.
                    activity.mCamera.unlock();
                    activity.mRecorder.setCamera(activity.mCamera);
                    // Both sources have to be set before setProfile, which also sets the output
                    // format and encoders.
                    activity.mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    activity.mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    // 480p is preferred, with QUALITY_LOW as the fallback; if neither exists,
                    // recording aborts with mRecording still false.
                    if (CamcorderProfile.hasProfile(activity.mCameraIndex, CamcorderProfile.QUALITY_480P)) {
                        activity.mRecorder.setProfile(CamcorderProfile.get(activity.mCameraIndex, CamcorderProfile.QUALITY_480P));
                    } else if (CamcorderProfile.hasProfile(activity.mCameraIndex, CamcorderProfile.QUALITY_LOW)) {
                        activity.mRecorder.setProfile(CamcorderProfile.get(activity.mCameraIndex, CamcorderProfile.QUALITY_LOW));
                    } else {
                        activity.showCameraError("Cannot record video.");
                        activity.cleanupCamera();
                        return;
                    }
                    // Called after setProfile, so the preview size overrides the profile's frame
                    // size.
                    activity.mRecorder.setVideoSize(activity.mCameraPreviewSize.width, activity.mCameraPreviewSize.height);
                    // Video is encoded at 1,000,000 bps (1 Mbps) and audio at 48,000 bps (48
                    // kbps).
                    activity.mRecorder.setVideoEncodingBitRate(1000000);
                    activity.mRecorder.setAudioEncodingBitRate(48000);
                    activity.mRecorder.setOutputFile(activity.mVideoFile.getAbsolutePath());
                    activity.mRecorder.setPreviewDisplay(activity.mCameraPreview
                            .getHolder()
                            .getSurface());
                    // Stores the camera orientation in the output so that players rotate the video
                    // to match.
                    activity.mRecorder.setOrientationHint(activity.mCameraOrientation);
                    // The inner catch also covers checked exceptions, such as an IOException from
                    // prepare, which the outer RuntimeException handler would not catch.
                    try {
                        activity.mRecorder.prepare();
                        activity.mRecorder.start();
                    } catch (Exception e) {
                        activity.showCameraError("Couldn't start recording: " + e
                                .getLocalizedMessage());
                        activity.cleanupCamera();
                        return;
                    }
                    // The button and flag change only after start succeeded, so any failure path
                    // leaves the UI in its idle state.
                    activity.mRecordButton.setBackgroundResource(R.drawable.blue_button);
                    activity.mRecordButton.setText("Stop Recording");
                    activity.mRecording = true;
                    // disable the camera switch button while recording
                    activity.mFlipButton.setEnabled(false);
                    activity.mFlipButton.setAlpha(.3f);
                } catch (RuntimeException e) {
                    Util.logException(e);
                    activity.showCameraError(
                            "Couldn't start recording: " + e.getLocalizedMessage());
                    activity.cleanupCamera();
                }
            } else {
                // A second tap while recording stops it.
                activity.stopRecording();
            }
        }
    }
}
