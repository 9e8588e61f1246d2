/*
 * Records one take with the camera, shows a live preview and replays the result. onCreate finds
 * the first back and first front camera and wires listener objects that share this activity's
 * package-visible fields. The preview surface callback opens a camera through selectCamera when
 * the surface is created, and starts the preview through setupCamera when the surface changes. The
 * record listener creates mVideoFile and mRecorder; stopRecording ends the take and switches to
 * replay, and setupRecording throws the take away. onPause stops any running take and releases the
 * camera, and onDestroy deletes mVideoFile unless "Use video" has cleared it first.
 */
package com.solveria.typhoid;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

/**
 * Records a video with the camera: live preview, flip between the cameras, record and stop, then
 * replay the take. "Use video" hands the file back (see RecordVideoActivityDoneClickListener); closing otherwise
 * deletes it.
 */
public class RecordVideoActivity extends BaseActivity {
    static final String TAG = Util.getLogTag(RecordVideoActivity.class);

    /**
     * Output of the current take; null when there is none or after it was handed to the caller.
     */
    File mVideoFile;
    /** -1 means none. */
    int mCameraIndex = -1, mBackCamIndex = -1, mFrontCamIndex = -1;
    /**
     * Mount angles in degrees as CameraInfo reports them, -1 for a missing camera;
     * mCameraOrientation follows mCameraIndex and drives both the display rotation and the
     * recorder's orientation hint.
     */
    int mBackCamOrientation = -1, mFrontCamOrientation = -1, mCameraOrientation;
    Camera mCamera;
    Camera.Size mCameraPreviewSize;
    SurfaceView mCameraPreview;
    VideoView mVideoView;
    View mPlayOverlay;
    MediaRecorder mRecorder;
    boolean mRecording;
    Button mRecordButton;
    View mFlipButton;
    private View mDoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_video);
        // Only the first camera of each facing is kept; further cameras facing the same way are
        // ignored.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && mBackCamIndex == -1) {
                mBackCamIndex = i;
                mBackCamOrientation = info.orientation;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && mFrontCamIndex == -1) {
                mFrontCamIndex = i;
                mFrontCamOrientation = info.orientation;
            }
        }
        mCameraPreview = (SurfaceView) findViewById(R.id.cameraPreview);
        mCameraPreview.getHolder().addCallback(new RecordVideoActivityPreviewSurfaceCallback(this));
        mVideoView = (VideoView) findViewById(R.id.videoPreview);
        mVideoView.setOnCompletionListener(new RecordVideoActivityPlaybackCompletionListener(this));
        mPlayOverlay = findViewById(R.id.previewPlayButton);
        mPlayOverlay.setOnClickListener(new RecordVideoActivityReplayClickListener(this));
        mFlipButton = findViewById(R.id.flipButton);
        mFlipButton.setOnClickListener(new RecordVideoActivityFlipClickListener(this));
        // Only one camera: nothing to flip to.
        mFlipButton.setVisibility(mBackCamIndex != -1 && mFrontCamIndex != -1 ? View.VISIBLE : View.GONE);
        mRecordButton = (Button) findViewById(R.id.recordButton);
        mRecordButton.setOnClickListener(new RecordVideoActivityRecordClickListener(this, this));
        mDoneButton = findViewById(R.id.doneButton);
        mDoneButton.setOnClickListener(new RecordVideoActivityDoneClickListener(this));
        // Taps on the button bar stop there and don't reach the preview.
        findViewById(R.id.bottomButtons).setOnClickListener(new RecordVideoActivityButtonBarClickListener(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mRecording) {
            stopRecording();
        }
        cleanupCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not handed over by "Use video": nobody wants it.
        if (mVideoFile != null) {
            mVideoFile.delete();
        }
    }

    void selectCamera(int index, int orientation) {
        mCameraIndex = index;
        mCameraOrientation = orientation;
        try {
            // If opening throws, mCamera keeps its value, which is null after cleanupCamera, so
            // setupCamera then returns early.
            mCamera = Camera.open(index);
        } catch (RuntimeException e) {
            Util.logException(e);
            showCameraError("Couldn't open the camera.");
        }
    }

    void setupCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters params = mCamera.getParameters();
            mCameraPreviewSize = Publisher.getBestPreviewSize(params, mCameraOrientation);
            // With no size chosen, the camera keeps its current preview size.
            if (mCameraPreviewSize != null) {
                params.setPreviewSize(mCameraPreviewSize.width, mCameraPreviewSize.height);
            }
            // Parameters are applied before the display orientation is set. For the front camera,
            // a mount angle of 270 gives (360 - 270) % 360 = 90, and the modulo keeps 0 at 0.
            mCamera.setParameters(params);
            // The front camera's picture is mirrored, so its rotation goes the other way.
            mCamera.setDisplayOrientation(mCameraIndex == mFrontCamIndex
                    ? (360 - mCameraOrientation) % 360 : mCameraOrientation);
            mCamera.setPreviewDisplay(mCameraPreview.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            showCameraError("Couldn't show the camera: " + e.getLocalizedMessage());
        } catch (RuntimeException e) {
            Util.logException(e);
            showCameraError("Couldn't show the camera: " + e.getLocalizedMessage());
        }
    }

    void cleanupCamera() {
        // The recorder goes first because it uses the camera, and mRecording is cleared with it;
        // the take's file is left in place.
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            mRecording = false;
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Ends the take and shows it for replay. A take that can't be stopped cleanly (too short to
     * hold a frame) is dropped.
     */
    void stopRecording() {
        // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, which
        // marks the take as too short to keep.
        boolean ok = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        // The recorder is released even on failure, so the next take starts with a fresh one.
        mRecorder.release();
        mRecorder = null;
        if (mCamera != null) {
            // The record listener unlocked the camera for the recorder; locking it takes it back
            // for the preview.
            mCamera.lock();
        }
        mRecording = false;
        mRecordButton.setBackgroundResource(R.drawable.record_button);
        mFlipButton.setEnabled(true);
        mFlipButton.setAlpha(1f);
        if (!ok) {
            showCameraError("The video was too short.");
            // setupRecording deletes the unusable file and resets the buttons for another try.
            setupRecording();
            return;
        }
        // From here on, the record button sees the video view visible and asks before it discards
        // the take.
        mRecordButton.setText("Retake");
        mVideoView.setVideoPath(mVideoFile.getAbsolutePath());
        mVideoView.setVisibility(View.VISIBLE);
        mPlayOverlay.setVisibility(View.VISIBLE);
        mDoneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the take and goes back to the live preview, ready to record again.
     */
    void setupRecording() {
        if (mVideoFile != null) {
            // Clearing the field leaves onDestroy nothing to delete.
            mVideoFile.delete();
            mVideoFile = null;
        }
        mVideoView.stopPlayback();
        mVideoView.setVisibility(View.GONE);
        // INVISIBLE keeps the overlay's layout space, unlike the GONE views around it.
        mPlayOverlay.setVisibility(View.INVISIBLE);
        mDoneButton.setVisibility(View.GONE);
        mRecordButton.setText("Record");
    }

    void showCameraError(String message) {
        // Only logs and shows a toast; callers decide whether to clean up the camera.
        OKLog.w(TAG, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
