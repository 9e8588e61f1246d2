/*
 * Ann records a video for her room through RecordVideoActivity on a device set up with one back
 * camera that has a 480p profile. The recorder's surface callbacks are fired by hand, and known
 * bytes are written into its video file between two clicks of the record button. Done then returns
 * the result to MainActivity, which is expected to upload the video and a thumbnail and send a
 * message. The test also checks that the app counts as active while the recorder is in front and
 * MainActivity is paused.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solveria.typhoid.fragment.RoomFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.file.Files;
import java.time.Duration;

import stubs.StubServers;

/**
 * A video recorded with the camera is uploaded with its thumbnails and sent to the room; while the
 * recorder is in front the app stays in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest {
    @Test
    public void recordedVideoIsSent() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String roomId = StubServers.pickleback.addRoom(ann, "Book club", "", false);
        // The device: one back camera that records 480p.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera index 0 is a back camera mounted at 90 degrees.
        ShadowCamera.addCameraInfo(0, back);
        // The 480p profile is registered for camera 0, so a request for that quality finds it.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                10, CamcorderProfile.QUALITY_480P, 2, 2, 30, 1000000, 720, 480, 3, 64000, 1, 44100));
        RoomScreen.serveMessageSender();
        final MainActivity main = Screens.logIn("annlee", "secret1");
        RoomFragment room = RoomScreen.enter(main, roomId);

        RoomScreen.addMedia(room, "Record video");
        // The recorder is started for a result, and the recorded start intent is used both to
        // build it and to deliver its result back.
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric does not pause the caller on a start, so MainActivity is paused by hand as
        // it would be on a device.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        RecordVideoActivity recorder = Robolectric.buildActivity(RecordVideoActivity.class, start).setup().get();
        // Two seconds of looper time pass with MainActivity paused, and the app must still count
        // as active because the recorder is in front.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppState.INSTANCE.getAppActive());
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) recorder.findViewById(R.id.cameraPreview)).getFakeSurfaceHolder();
        // The fake holder has no real surface, so each registered callback is told it was created
        // and then changed to a 480 by 640 portrait size.
        for (SurfaceHolder.Callback cb : surface.getCallbacks()) {
            cb.surfaceCreated(surface);
        }
        surface.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);
        // The first click starts recording; the click below stops it.
        recorder.findViewById(R.id.recordButton).performClick();
        // What the camera records, and the first frame the device decodes from it.
        byte[] video = "....ftypmp42 a short take".getBytes();
        // The bytes written into the recorder's file between the two clicks are what the upload
        // must carry. The frame registered at time 0 is what thumbnail extraction reads.
        Files.write(recorder.mVideoFile.toPath(), video);
        ShadowMediaMetadataRetriever.addFrame(recorder.mVideoFile.getAbsolutePath(), 0, Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
        recorder.findViewById(R.id.recordButton).performClick();
        recorder.findViewById(R.id.doneButton).performClick();
        assertTrue(recorder.isFinishing());
        // The recorder's result code and intent are handed to MainActivity against the original
        // start intent.
        shadowOf(main).receiveResult(start, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        // Waits until one message is shown in the room's history.
        RoomScreen.awaitShown(main, "the video message", 1, null);
        JSONObject sent = StubServers.pickleback.messages(roomId).get(0);
        // Upload URLs start with this base. The rest of the URL is the key looked up in the
        // "bubonic" bucket.
        String base = "http://" + StubServers.HOST + ":" + StubServers.UPLOAD_PORT + "/bubonic/";
        String videoUrl = sent.getString("videoUrl");
        assertEquals(videoUrl, RoomScreen.history(main).get(0).getVideoUrl());
        // The stored upload must be typed as MP4 and hold exactly the bytes written above.
        assertEquals("video/mp4", StubServers.uploads.get("bubonic", videoUrl.substring(base.length())).contentType);
        assertArrayEquals(video, StubServers.uploads.get("bubonic", videoUrl.substring(base.length())).bytes);
        // The thumbnail must also be uploaded to the same bucket.
        assertTrue(sent.getString("thumbnailUrl").startsWith(base));
    }
}
