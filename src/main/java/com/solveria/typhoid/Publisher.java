/*
 * Publishes the device's camera and microphone as a live stream to a Tecate server. Startup runs
 * from startPublishing through getPublisherTecate and initTecateClient to the TecateClient
 * callbacks. There, tecateDidConnect sends a publish request, and publishRequestDone stores the
 * stream id and sets mTecateReady. Video frames arrive in onPreviewFrame, and audio is read by
 * AudioReadThread and encoded on a single-thread executor. Both encode only while
 * isRecordingLocked holds, writing StreamMessages on channels 1 and 0. Fields shared across
 * threads are guarded by mMu, and the native encoders are held through reference counts that
 * destroy drops.
 */
package com.solveria.typhoid;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.views.CameraPreviewView;
import com.solveria.typhoid.views.SuperAvatarView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the camera's buffered preview callback, the TecateClient delegate and the preview
 * TextureView listener, so all three kinds of callbacks land on this one object and share its
 * state.
 */
public class Publisher implements Camera.PreviewCallback, TecateClient.Delegate,
                                  TextureView.SurfaceTextureListener {
    /**
     * Milliseconds per video timestamp slot; onPreviewFrame rounds elapsed time to a multiple of
     * this and forces each frame at least one slot past the previous one.
     */
    private static final int sVideoFrameSize = 66;
    private static final int sHalfVideoFrameSize = sVideoFrameSize / 2;
    /**
     * Milliseconds per audio timestamp slot, used the same way by AudioReadThread.
     */
    private static final int sAudioFrameSize = 20;
    private static final int sHalfAudioFrameSize = sAudioFrameSize / 2;
    /**
     * Raw PCM bytes per audio buffer; halved when the configured sample rate is 8000, where the
     * recorder is set to 8-bit samples.
     */
    private static final int sAudioRawBufSize = 640;

    /**
     * Receives publisher events; the volume update is posted to AppState's handler, while the
     * other methods are called directly on the thread that delivered the triggering event.
     */
    public interface PublisherDelegate {
        void publisherConnected(boolean waiting);
        public void publisherDisconnected(Status reason);
        public void publisherReconnecting();
        public void publisherIsLive(boolean isLive);
        public void publisherStreamKilled(Tecate.StreamControlMessage.Killed reason);
        public void publisherAlert(Tecate.Alert alert);
        public void handleVolumeUpdate(float vol);
        public void cameraPreviewLoaded(TextureView preview, boolean settingCameraDirection);
    }

    /**
     * Bit flags OR-ed into mNeedKeyframe; onPreviewFrame passes the combined value to vpxEncode
     * and resets it to None after each recording frame, so a decoder request (1) and a subscriber
     * add (2) pending together reach the encoder as 3.
     */
    public enum KeyframeRequestType {
        None(0),
        Decode(1<<0),
        SubscriberAdd(1<<1);

        private final long value;
        KeyframeRequestType(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * States of the Tecate connection, kept in mTecateState outside mMu: IDLE until connect,
     * CONNECTING until a publish response succeeds, then CONNECTED; a reconnect drops back to
     * CONNECTING and a disconnect or failed publish to IDLE.
     */
    private static final int TECATE_IDLE = 0;
    private static final int TECATE_CONNECTING = 1;
    private static final int TECATE_CONNECTED = 2;

    public static final String TAG = Util.getLogTag(Publisher.class);

    private Activity mContext;
    private PublisherDelegate mDelegate;

    private TecateClient mTecateClient;
    private String mToken;
    private int mTecateState = TECATE_IDLE;
    private Lock mMu = new ReentrantLock();

    // The following state should only be modified/read while someone holds the lock mMu.
    // Even if we hold the lock, access to the encoders or cam is not safe! It is okay, however, to
    // read/write the following primitives.
    private long mLastAudioTimestamp = 0;
    /**
     * Last timestamp given to a video frame, in milliseconds since mStartTime; each new one is at
     * least sVideoFrameSize larger.
     */
    private long mLastVideoTimestamp = 0;
    /**
     * -1 until a publish response supplies an id, and reset to -1 on disconnect, reconnect and
     * stop; the stats timer and metadata updates send nothing while it is negative.
     */
    private int mStreamId = -1;
    /**
     * Set only by a successful publish response; together with mWantsToPublish it forms
     * isRecordingLocked, which gates all encoding.
     */
    private boolean mTecateReady = false;
    private boolean mWantsToPublish = false;
    /**
     * Becomes true at the first camera frame; while the camera is started, audio encoding waits
     * for it, so audio is not sent ahead of video.
     */
    private boolean mVideoReady = false;
    private boolean mCamStarted = false;
    private boolean mCamPreviewRunning = false;
    /**
     * Base for all timestamps, set lazily by getTimeSinceStartLocked and never reset, so
     * timestamps keep growing across publish sessions of one Publisher.
     */
    private long mStartTime = -1;
    /**
     * Set when the keyframe interval changes so that the next camera frame pushes mKfInterval into
     * the encoder.
     */
    private boolean mNeedKeyframeConfig = false;
    private int mVFrame = 0;
    private int mVFrameSent = 0;
    private int mAFrame = 0;
    private int mAFrameSent = 0;
    private boolean mAudioMuted = false, mVideoMuted = false;
    /**
     * OR of KeyframeRequestType values requested since the last recording frame.
     */
    private long mNeedKeyframe;
    private boolean mDidSetupCamera = false;
    private int mCamIndex;
    /**
     * Requested Camera.CameraInfo facing; -1 until a preview is started or a direction is set.
     */
    private int mCamDirection = -1;
    /**
     * Camera indexes filled by getCameraInfo; -1 when the device has no camera of that facing.
     */
    private int mFrontCamIndex = -1;
    private int mBackCamIndex = -1;
    /**
     * Once a subscriber summary arrives this stays true, and onSubscribersChanged then keeps the
     * default FEC type and keyframe interval.
     */
    private boolean mHasSubscriberSummary = false;
    /**
     * Audio FEC scheme chosen by onSubscribersChanged and read by getFecTypeForAudio.
     */
    private Tecate.FEC.Type mFecType = Tecate.FEC.Type.OKH_REPETITION;
    /**
     * Time of the last publisher Tecate lookup, logged by stopPublishing when stopping before any
     * client exists.
     */
    private long mPublisherTecateRequestTime = Util.now();

    /**
     * Keeps the existing client when it already points at the same host and port; otherwise it
     * disconnects that client and builds a new one, whose Handler is bound to the calling thread's
     * looper. connect is only called from IDLE, so a call while connecting or connected just
     * updates the token.
     */
    private void initTecateClient(String tecate, String token) {
        mToken = token;
        if ((mTecateClient == null) || !tecate.equals(mTecateClient.hostport())) {
            if (mTecateClient != null) {
                mTecateClient.disconnect(true);
                mTecateClient = null;
            }
            mTecateClient = new TecateClient(new Handler(), tecate, this, "publish");
        }
        if ((mTecateClient != null) && (mTecateState == TECATE_IDLE)) {
            mTecateState = TECATE_CONNECTING;
            mTecateClient.connect();
        }
    }

    // a bunch of buffers to pick from, to reduce GC
    private static byte sBufs[][];
    private static int sBufI;
    /**
     * Hands out three static 2 MiB buffers in turn: 0, 1, 2, 0 and so on. A buffer comes back
     * three calls later, so its encoded bytes must be copied out before then, as onPreviewFrame
     * does with ByteString.copyFrom. Being static, the buffers are shared by every Publisher.
     */
    private byte[] getEncodedBuffer() {
        if (sBufs == null) {
            int bufsize = (1024 * 1024) * 2;
            sBufI = 0;
            sBufs = new byte[3][];
            for (int i = 0; i < sBufs.length; i++) {
                sBufs[i] = new byte[bufsize];
            }
        }
        byte[] buf = sBufs[sBufI++];
        sBufI %= sBufs.length;
        return buf;
    }

    /**
     * One reusable encode job: AudioReadThread fills mRaw, mFrame and mTimestamp, then submits it
     * to the single-thread executor, which runs jobs in submission order.
     */
    static class AudioEncodeRunnable implements Runnable {
        private Publisher mPublisher;
        private long mTimestamp;
        private int mFrame;

        private ByteBuffer mRaw;
        private byte[] mEncoded;

        public AudioEncodeRunnable(Publisher pub) {
            int size;
            if (AppState.INSTANCE.getConfig().getAudioEncodingSettings().getAudioSampleRate() ==
                    8000) {
                size = sAudioRawBufSize / 2;
            } else {
                size = sAudioRawBufSize;
            }
            mRaw = ByteBuffer.allocateDirect(size);
            // Just a guess for size of largest encoded audio frame
            mEncoded = new byte[size];
            mPublisher = pub;
            mFrame = 0;
        }

        public void run() {
            mPublisher.mMu.lock();
            // Drops the frame unless publishing is live and either video has produced a frame or
            // the camera is off, so audio starts no earlier than video when both are on.
            boolean ready = mPublisher.isRecordingLocked() &&
                    (mPublisher.mVideoReady || !mPublisher.mCamStarted);
            mPublisher.mMu.unlock();

            if (!ready) {
                return;
            }

            // Holds a reference on the native audio encoder for the duration of the encode; the
            // release action set up in the constructor destroys the encoder and sets mASid to -1.
            mPublisher.mAudioNativeRef.ref();
            final Native.AudioEncodeResult result = new Native.AudioEncodeResult();
            // Writes the encoded bytes into mEncoded, returns their length and fills result with
            // the frame's volume.
            int len = Native.encodeAudio(mPublisher.mASid, mRaw, mEncoded, result);

            // Copies only the encoded bytes, since mEncoded is reused the next time this job runs.
            ByteString bs = ByteString.copyFrom(mEncoded, 0, len);
            // Audio goes on channel 0; the timestamp is the millisecond value chosen by the read
            // thread, cast to int.
            Tecate.StreamMessage msg = Tecate.StreamMessage.newBuilder()
                .setStreamId(mPublisher.mStreamId)
                .setChannel(0)
                .setFrame(Tecate.StreamFrame.newBuilder()
                          .setTimestamp((int) mTimestamp)
                          .setFrameNum(mFrame)
                          .setData(bs)
                          .build())
                .build();
            mPublisher.mTecateClient.writeStreamMessage(msg);

            // The delegate's volume callback is posted to AppState's handler rather than called on
            // the executor thread.
            AppState.INSTANCE.handler.post(new Runnable() {
                public void run() {
                    mPublisher.mDelegate.handleVolumeUpdate((float) result.volume);
                }
            });

            mPublisher.mAudioNativeRef.unref();

            mPublisher.mMu.lock();
            // Records the number of the frame just written, for getDebugInfo.
            mPublisher.mAFrameSent = mFrame++;
            mPublisher.mMu.unlock();
        }
    }

    // Encode jobs are handed out by the AudioReadThread and run on mAudioEncodeExecutor.
    private AudioEncodeRunnable[] mAudioEncodes;
    /**
     * Count of jobs handed out; taken modulo the array length to pick the next slot, so with 25
     * slots each job is reused every 25 reads.
     */
    private int mAudioEncodesI;
    /**
     * Single worker thread, so encodes run one at a time and in the order the reader submits them.
     */
    private ExecutorService mAudioEncodeExecutor;

    /**
     * Reads raw PCM from the AudioRecord at urgent audio priority. The loop ends when stopAndJoin
     * sets mStopped or a read comes back short, and the recorder is stopped afterwards.
     */
    static class AudioReadThread extends Thread {
        private AudioRecord mRecorder;
        /**
         * Written and read only while holding the publisher's mMu.
         */
        private boolean mStopped;
        private Publisher mP;

        AudioReadThread(Publisher p, AudioRecord r) {
            mP = p;
            mRecorder = r;
            mStopped = false;
        }

        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            OKLog.i(TAG, "audio read thread starting");
            mRecorder.startRecording();
            int size;
            if (AppState.INSTANCE.getConfig().getAudioEncodingSettings().getAudioSampleRate() ==
                    8000) {
                size = sAudioRawBufSize / 2;
            } else {
                size = sAudioRawBufSize;
            }
            int nBytes = size * 2;
            while (true) {
                mP.mMu.lock();
                long now = mP.getTimeSinceStartLocked();
                // Rounds elapsed time to the nearest multiple of 20 and keeps it at least one
                // frame past the previous stamp. Example: now=47 gives (47+10)/20*20=40; if the
                // last stamp was 40, the result is max(40,60)=60.
                long ts = Math.max(
                        ((now + sHalfAudioFrameSize) / sAudioFrameSize) * sAudioFrameSize,
                        mP.mLastAudioTimestamp + sAudioFrameSize);
                mP.mLastAudioTimestamp = ts;
                boolean stop = mStopped;
                // The frame number advances even if the encode job later drops this frame in its
                // readiness check.
                int frame = mP.mAFrame++;
                mP.mMu.unlock();
                if (stop) {
                    break;
                }

                AudioEncodeRunnable[] encodes = mP.mAudioEncodes;
                // Picks the next job from the ring; the index is touched only by this thread.
                AudioEncodeRunnable encode = encodes[mP.mAudioEncodesI++ % encodes.length];
                ((Buffer) encode.mRaw).clear();
                encode.mFrame = frame;
                encode.mTimestamp = ts;
                int read = mRecorder.read(encode.mRaw, nBytes);
                // A read shorter than one buffer ends the loop and stops the recorder. mReadThread
                // still references the finished thread afterwards, so startAudio creates no new
                // reader until stopAudio clears it.
                if (read < size) {
                    OKLog.w(TAG, "out of data");
                    break;
                }

                mP.mAudioEncodeExecutor.submit(encode);
            }

            // stop throws IllegalStateException when the recorder is not in a recording state; the
            // exception is logged and the thread still exits.
            try {
                mRecorder.stop();
            } catch (IllegalStateException e) {
                Util.logException(e);
            }
            OKLog.i(TAG, "audio read thread exiting");
        }

        /**
         * Sets the stop flag under mMu, then waits for the thread to finish its current read and
         * stop the recorder. Called from the read thread itself, the join would never return.
         */
        public void stopAndJoin() {
            mP.mMu.lock();
            mStopped = true;
            mP.mMu.unlock();
            try {
                join();
            } catch (InterruptedException e) {
                Util.logException(TAG, e);
            }
        }
    }

    private AudioRecord mRecorder;
    private AudioReadThread mReadThread;
    /**
     * Room-level Tecate address, used when no allocator endpoint is configured or the allocator
     * request fails.
     */
    private String mLegacyTecate;

    // not in any of the locks
    private String mRoomId;
    private String mMyId;
    /**
     * Room id, user id and start time in milliseconds, concatenated with no separator.
     */
    private String mStreamName;
    /**
     * Subscribers known from Tecate, keyed by id; read and written on the Tecate callback path
     * without mMu.
     */
    private HashMap<String, Tecate.SubscriberInfo> mSubscribers;
    /**
     * Current keyframe minimum distance, starting from the configured default; changes are made
     * under mMu.
     */
    private int mKfInterval;

    /**
     * Handle of the native VPX encoder from vpxSetupEncoder; set to 0 when the camera reference
     * releases it.
     */
    private long mVSid;

    /**
     * Shows a long toast; the constructor uses it for every audio setup failure.
     */
    private static void showAudioInitToast(Context ctx) {
        Toast.makeText(ctx,
                "Unable to initialize audio. You may need to restart your phone and try again.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the audio encoder, the recorder, 25 encode jobs and the video encoder up front, so
     * startPublishing only has to start threads and the camera. Among the audio checks, only an
     * IllegalArgumentException from the AudioRecord constructor aborts construction; the other
     * failures just show a toast.
     */
    public Publisher(Activity context, PublisherDelegate del, String myId, String roomId,
            Util.WakeLock wakeLockRef) {
        mContext = context;
        mDelegate = del;
        mMyId = myId;
        mRoomId = roomId;
        this.mWakeLockRef = wakeLockRef;
        mAudioEncodeExecutor = Executors.newSingleThreadExecutor(
                new Util.NamedThreadFactory("Publisher.mAudioEncodeExecutor", 10));
        mStreamName = String.format(
                "%s%s%d", mRoomId, myId, System.currentTimeMillis());

        mSubscribers = new HashMap<String, Tecate.SubscriberInfo>();
        mKfInterval = AppState.INSTANCE.getConfig().getVideoEncodingSettings().getVpxKeyFrameMinDist();

        int audioSampleRate = AppState.INSTANCE.getConfig().getAudioEncodingSettings().getAudioSampleRate();
        int audioCodecId = AppState.INSTANCE.getConfig().getAudioEncodingSettings().getCodec().getNumber();
        mASid = Native.createAudioEncoder(audioCodecId, audioSampleRate);

        int audioEncoding;
        // 8000 Hz records 8-bit PCM and any other rate 16-bit, matching the halved raw buffer size
        // used by the encode jobs and the read thread.
        if (audioSampleRate == 8000) {
            audioEncoding = AudioFormat.ENCODING_PCM_8BIT;
        } else {
            audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        }


        // Error codes from getMinBufferSize are reported by toast but not treated as fatal here;
        // the buffer passed to AudioRecord is twice the returned size.
        int size = AudioRecord.getMinBufferSize(audioSampleRate,
                                            AudioFormat.CHANNEL_IN_MONO,
                                            audioEncoding);

        if (size == AudioRecord.ERROR_BAD_VALUE) {
            Util.logException(new Throwable("Device not supported for audio recording"));
            showAudioInitToast(context);
        } else if (size == AudioRecord.ERROR) {
            showAudioInitToast(context);
        }

        try {
            mRecorder = new AudioRecord(Flags.getFlag(Flags.AUDIO_SOURCE),
                                        audioSampleRate,
                                        AudioFormat.CHANNEL_IN_MONO,
                                        audioEncoding, size * 2);
        } catch (IllegalArgumentException e) {
            Util.logException(e);
            showAudioInitToast(context);
            throw e;
        }

        if (mRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            showAudioInitToast(context);
            // Don't throw here -- try to publish video anyway, even if we
            // have no audio.
        }

        // Ring of encode jobs; each owns its own raw and encoded buffers, so a queued job keeps
        // its data until its slot comes round again.
        mAudioEncodes = new AudioEncodeRunnable[25];
        for (int i = 0; i < mAudioEncodes.length; i++) {
            mAudioEncodes[i] = new AudioEncodeRunnable(this);
        }
        mAudioEncodesI = 0;

        // Reference-counted owner of the native audio encoder. Its runnable destroys the encoder,
        // and destroy() calls unref on it.
        mAudioNativeRef = new Util.RefCounted(new Runnable() {
            public void run() {
                Native.destroyAudioEncoder(mASid);
                mASid = -1;
            }
        });

        mVSid = Native.vpxSetupEncoder();
        OKLog.w(TAG, "VPX SETUP PTR:  " + mVSid);

        // Same scheme for the native video encoder, which onPreviewFrame references around each
        // encode.
        mCamNativeRef = new Util.RefCounted(new Runnable() {
            public void run() {
                Native.vpxStopEncoding(mVSid);
                mVSid = 0;
            }
        });

        getCameraInfo();
    }

    /**
     * Records the last camera index of each facing, so when there are several cameras of one
     * facing the highest index wins.
     */
    private void getCameraInfo() {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mBackCamIndex = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCamIndex = i;
            }
        }
        OKLog.i(TAG, "back cam index=" + mBackCamIndex + ", front cam index=" + mFrontCamIndex);
    }

    public void setLegacyTecate(String tecate) {
        this.mLegacyTecate = tecate;
    }

    /**
     * Asks the Pickleback allocator for a publish Tecate only when the configured endpoint begins
     * with "pb:", sending the room id as the tag and the legacy Tecate when set. If the RPC fails,
     * or no such endpoint is configured, it falls back to the legacy Tecate with no token.
     */
    private void getPublisherTecate() {
        Pickleback.Config c = AppState.INSTANCE.getConfig();
        String allocationEndpoint = c.getTecatePublishAllocatorEndpoint();
        mPublisherTecateRequestTime = Util.now();

        if (allocationEndpoint != null &&
            allocationEndpoint.startsWith("pb:")) {
            Pickleback.GetPublisherTecateRequest.Builder req = Pickleback.GetPublisherTecateRequest
                .newBuilder()
                .setTag(mRoomId);
            if (!Util.isNullOrEmpty(mLegacyTecate)) {
                req.setLegacyTecate(mLegacyTecate);
            }
            PicklebackClient.INSTANCE.GetPublisherTecate(
                req.build(),
                new Rpc.Callback<Pickleback.GetTecateResponse>() {
                    public void done(Status s, Pickleback.GetTecateResponse r) {
                        if (!s.ok()) {
                            OKLog.w(TAG, "Pickleback request to get publisher tecate failed " + s);
                            useLegacyTecate();
                            return;
                        }
                        initTecateClient(r.getTecate(), r.getToken());
                    }
                });
        } else {
            OKLog.w(TAG, "Defaulting publisher tecate to room tecate" + mLegacyTecate);
            useLegacyTecate();
        }
    }

    /**
     * Without a legacy Tecate nothing connects and only an exception is logged, so the publisher
     * stays IDLE.
     */
    private void useLegacyTecate() {
        if (Util.isNullOrEmpty(mLegacyTecate)) {
            Util.logException(new Throwable("Legacy tecate unset for publishing"));
        } else {
            initTecateClient(mLegacyTecate, null);
        }
    }

    /**
     * Sends the publish request only while publishing is wanted and the client is CONNECTING; this
     * covers both the first connection and reconnects after tecateReconnecting.
     */
    public void tecateDidConnect() {
        OKLog.i(TAG, "tecateDidConnect, tecate_state=" + mTecateState);
        if (mWantsToPublish && (mTecateState == TECATE_CONNECTING)) {
            sendPublishRequest();
        } else {
            OKLog.i(TAG, "ignoring tecateDidConnect");
        }
    }

    /**
     * Clears readiness and the stream id under mMu, so the encoders stop at their next frame, then
     * reports the disconnect with an OK status.
     */
    public void tecateDidDisconnect() {
        OKLog.i(TAG, "tecateDidDisconnect, tecate_state=" + mTecateState);
        if (mWantsToPublish &&
                ((mTecateState == TECATE_CONNECTING) || (mTecateState == TECATE_CONNECTED))) {
            mMu.lock();
            mTecateReady = false;
            mStreamId = -1;
            mMu.unlock();
            mTecateState = TECATE_IDLE;
            mDelegate.publisherDisconnected(Status.OK);
        }
    }

    /**
     * Only a CONNECTED publisher reacts: encoding stops and the state returns to CONNECTING, so
     * the next tecateDidConnect republishes and obtains a new stream id.
     */
    public void tecateReconnecting() {
        OKLog.i(TAG, "tecateReconnecting, tecate_state=" + mTecateState);
        if (mWantsToPublish && (mTecateState == TECATE_CONNECTED)) {
            mMu.lock();
            mTecateReady = false;
            mStreamId = -1;
            mMu.unlock();
            mTecateState = TECATE_CONNECTING;
            mDelegate.publisherReconnecting();
        }
    }

    /**
     * A UDP-received acknowledgment prevents the TCP fallback that the timer in sendPublishRequest
     * checks for.
     */
    public void handleTecateChannelMessage(Tecate.ChannelMessage msg) {
        if (msg.getUdpReceived()) {
            mReceivedUdpAck = true;
        }
    }

    public void handleTecateStreamMessageOnNetworkThread(Tecate.StreamMessage msg, byte[] rawBytes) {
        // do nothing
    }

    /**
     * Each part of the control message is handled independently, so one message can request a
     * keyframe, update subscribers and report liveness together.
     */
    public void handleTecateStreamControlMessage(Tecate.StreamControlMessage msg) {
        if (msg.getSendKeyframe()) {
            mMu.lock();
            mNeedKeyframe |= KeyframeRequestType.Decode.getValue();
            mMu.unlock();
        }

        if (msg.hasSubscriberUpdate()) {
            mMu.lock();
            // A new or changed subscriber also triggers a keyframe request, giving it a frame to
            // start decoding from.
            mNeedKeyframe |= KeyframeRequestType.SubscriberAdd.getValue();
            mMu.unlock();
            String id = msg.getSubscriberUpdate().getId();
            // A repeated update is merged into the stored SubscriberInfo using protobuf mergeFrom
            // rules, so fields set in the new message override the stored ones.
            if (!mSubscribers.containsKey(id)) {
                mSubscribers.put(id, msg.getSubscriberUpdate());
            } else {
                Tecate.SubscriberInfo si = mSubscribers.get(id).toBuilder()
                    .mergeFrom(msg.getSubscriberUpdate())
                    .build();
                mSubscribers.put(id, si);
            }
            onSubscribersChanged();
        }

        if (msg.getSubscriberRemovedCount() > 0) {
            for (int i = 0; i < msg.getSubscriberRemovedCount(); i++) {
                mSubscribers.remove(msg.getSubscriberRemoved(i));
            }
            onSubscribersChanged();
        }

        // A summary replaces per-subscriber tracking: the map is emptied and mHasSubscriberSummary
        // stays set, which returns the FEC and keyframe settings to their defaults.
        if (msg.hasSubscriberSummary()) {
            mHasSubscriberSummary = true;
            mSubscribers.clear();
            onSubscribersChanged();
        }

        if (msg.hasIsLive()) {
            mDelegate.publisherIsLive(msg.getIsLive());
        }

        if (msg.hasStreamKilled()) {
            mDelegate.publisherStreamKilled(msg.getStreamKilled());
        }

        if (msg.hasAlert()) {
            mDelegate.publisherAlert(msg.getAlert());
        }
    }

    /**
     * Recomputes the audio FEC type and the keyframe interval from the subscriber map. Each falls
     * back to its default when its feature is disabled, a summary has arrived or there are no
     * subscribers.
     */
    private void onSubscribersChanged() {
        Pickleback.Config config = AppState.INSTANCE.getConfig();

        // FEC
        Tecate.FEC.Type newFecType = Tecate.FEC.Type.OKH_REPETITION;
        if (config.getFecIsAllowed() && !mHasSubscriberSummary && !mSubscribers.isEmpty()) {
            // Our FEC setting should be the lowest common denominator amongst everyone viewing
            // the room
            int recvFecFlags = -1;
            for (Map.Entry<String, Tecate.SubscriberInfo> e : mSubscribers.entrySet()) {
                recvFecFlags &= e.getValue().getCapabilities().getFecForAudio();
            }

            if ((recvFecFlags & 2) != 0) {
                newFecType = Tecate.FEC.Type.HAMMING_07_04;
            } else {
                newFecType = Tecate.FEC.Type.OKH_REPETITION;
            }
        }
        if (newFecType != mFecType) {
            mFecType = newFecType;
            OKLog.i(TAG, "changed fec type to " + mFecType);
        }

        // On demand keyframes
        int defaultKFInterval = config.getVideoEncodingSettings().getVpxKeyFrameMinDist();
        int newKFInterval = defaultKFInterval;
        // The on-demand keyframe distance is used only if every subscriber supports on-demand
        // keyframes; a single subscriber without support restores the default.
        if (config.getOnDemandKeyframesEnabled() && !mHasSubscriberSummary && !mSubscribers.isEmpty()) {
            newKFInterval = config.getVideoEncodingSettings().getVpxKeyFrameOnDemandMinDist();
            for (Map.Entry<String, Tecate.SubscriberInfo> e : mSubscribers.entrySet()) {
                if (!e.getValue().getCapabilities().getOnDemandKeyframes()) {
                    newKFInterval = defaultKFInterval;
                    break;
                }
            }
        }
        // The interval is compared and stored under mMu because onPreviewFrame reads it there;
        // mNeedKeyframeConfig makes the next recording frame apply it to the encoder.
        mMu.lock();
        boolean changed = (newKFInterval != mKfInterval);
        if (changed) {
            mKfInterval = newKFInterval;
            mNeedKeyframeConfig = true;
        }
        mMu.unlock();

        if (changed) {
            OKLog.i(TAG, "changed keyframe interval to " + newKFInterval);
        }
    }

    /**
     * Without a Room for mRoomId nothing is sent; publishRequestDone is called directly with a
     * NOT_MEMBER_OF_ROOM status and a null response.
     */
    private void sendPublishRequest() {
        Room r = AppState.INSTANCE.getRoom(mRoomId);
        if (r == null) {
            Util.logException(new Throwable("User cannot publish in room"));
            publishRequestDone(
                new Status(PBError.ErrorCode.NOT_MEMBER_OF_ROOM, ""),
                null);
        } else {
            int audioSampleRate = AppState.INSTANCE.getConfig().getAudioEncodingSettings().getAudioSampleRate();
            Pickleback.AudioCodec pbAudioEncoder =
                AppState.INSTANCE.getConfig().getAudioEncodingSettings().getCodec();
            // Any configured codec other than Speex is announced as Opus.
            Tecate.AudioCodec codec = (pbAudioEncoder == Pickleback.AudioCodec.SPEEX_CODEC) ?
                Tecate.AudioCodec.SPEEX_CODEC : Tecate.AudioCodec.OPUS_CODEC;
            // The initial metadata carries the current mute flags, so startPublishing sets them
            // before requesting a Tecate. Rate 15 with time scale 1 matches the 15 units per
            // second used for video timestamps in onPreviewFrame.
            Tecate.PublishRequest.Builder req = Tecate.PublishRequest.newBuilder()
                .setName(mStreamName)
                .setPublisherId(mMyId)
                .setPublisherDebug(AppState.INSTANCE.getActiveUser().getDisplayName())
                .setFromFlash(false)
                .addTags(mRoomId)
                .setMetadata(
                    Tecate.StreamMetadata.newBuilder()
                        .setRate(15)
                        .setTimeScale(1)
                        .setAudioCodec(codec)
                        .setAudioSampleRate(audioSampleRate)
                        .setAudioMuted(mAudioMuted)
                        .setVideoMuted(mVideoMuted)
                        .setSuperAvatarId(SuperAvatarView.getPreferredSuperAvatarId())
                        .build());
            if (!Util.isNullOrEmpty(r.getPublishKey())) {
                req.setPublishKey(r.getPublishKey());
            }
            if (mToken != null) {
                req.setAuthToken(mToken);
            }
            // Rpc.MethodInvoker delivers the response to publishRequestDone by method name, so
            // renaming that method breaks the callback.
            mTecateClient.publish(req.build(), new Rpc.MethodInvoker(this, "publishRequestDone"));

            // Fall back to TCP if we don't receive a udp ack message within 5 seconds
            mReceivedUdpAck = false;
            // The check is wrapped by wrapOnMainThread; mReceivedUdpAck is cleared just before, so
            // an ack from an earlier request does not count.
            mUdpCheckFuture =
                AppState.INSTANCE.executor.schedule(
                    AppState.INSTANCE.wrapOnMainThread(
                        new Runnable() {
                            public void run() {
                                if (!mReceivedUdpAck) {
                                    Analytics.track("tcp_fallback");
                                    mTecateClient.switchToTcp();
                                }
                                mUdpCheckFuture = null;
                            }
                        }),
                    5, TimeUnit.SECONDS);
        }
    }

    /**
     * Ignores responses unless CONNECTING, so a response arriving after a stop or disconnect does
     * nothing. On success the stream id and mTecateReady are set together under mMu, which lets
     * audio and video begin encoding, and the stats timer is restarted.
     */
    public void publishRequestDone(Status status, Object aresponse) {
        OKLog.i(TAG, "sendPublishRequestDone: " + status);
        if (mTecateState != TECATE_CONNECTING) {
            OKLog.i(TAG, "ignoring publishResponse, tecate state is " + mTecateState);
        } else if (status.ok()) {
            Tecate.PublishResponse response = (Tecate.PublishResponse) aresponse;
            mMu.lock();
            mTecateReady = true;
            mStreamId = response.getStreamId();
            mMu.unlock();
            startSendStatsTimer();
            mTecateState = TECATE_CONNECTED;
            mDelegate.publisherConnected(response.getIsWaiting());
            if (response.hasAlert()) {
                mDelegate.publisherAlert(response.getAlert());
            }
        } else {
            mTecateState = TECATE_IDLE;
            mDelegate.publisherDisconnected(status);
        }
    }

    /**
     * The check-and-set of mWantsToPublish under mMu makes a second call a no-op until
     * stopPublishing. Camera and audio start immediately, but frames are only encoded once a
     * publish response sets mTecateReady.
     */
    public void startPublishing(boolean startAudio, boolean startVideo, int cameraDirection) {
        mMu.lock();
        if (mWantsToPublish) {
            mMu.unlock();
            return;
        }

        mWantsToPublish = true;
        mMu.unlock();
        OKLog.i(TAG, "startPublishing, audio=" + startAudio + ", video=" + startVideo +
                ", direction=" + cameraDirection);

        // Takes one wake lock reference, which stopPublishing releases once.
        mWakeLockRef.ref();
        mAudioMuted = !startAudio;
        mVideoMuted = !startVideo;

        if (startVideo) {
            startCameraPreview(cameraDirection);
        }

        if (startAudio) {
            startAudio();
        }

        getPublisherTecate();
    }

    /**
     * The stream id is read before being cleared so the stop request can name the stream; it is -1
     * if no publish response arrived. Audio is joined before the camera stops, and the state
     * returns to IDLE before the request is sent, so a late publish response is ignored.
     */
    public void stopPublishing() {
        OKLog.i(TAG, "stopPublishing");
        mMu.lock();
        if (!mWantsToPublish) {
            mMu.unlock();
            return;
        }
        int streamId = mStreamId;
        mWantsToPublish = false;
        mTecateReady = false;
        mStreamId = -1;
        mMu.unlock();
        mWakeLockRef.unref();
        stopAudio();
        stopCameraAndDestroyPreview();
        if (mPublisherStatsFuture != null) {
            mPublisherStatsFuture.cancel(true);
            mPublisherStatsFuture = null;
        }
        mTecateState = TECATE_IDLE;
        if (mTecateClient != null) {
            Tecate.StopPublishingRequest req = Tecate.StopPublishingRequest.newBuilder()
                .setStreamId(streamId)
                .build();
            mTecateClient.stopPublish(req, new Rpc.MethodInvoker(this, "stopPublishingDone"));
        } else {
            // With no client, the allocator lookup had not completed; the time elapsed since that
            // request is logged.
            OKLog.w(TAG, "Taken "+ (Util.now() - mPublisherTecateRequestTime) + " ms since last publish tecate request");
            Util.logException(new Throwable("Stopped publishing before tecate could initialize"));
        }
    }

    /**
     * Invoked by method name through Rpc.MethodInvoker; it only logs the status.
     */
    public void stopPublishingDone(Status status, Object aresponse) {
        OKLog.i(TAG, "stopPublishingDone: " + status);
    }

    private ScheduledFuture<?> mPublisherStatsFuture;
    private ScheduledFuture<?> mUdpCheckFuture;
    private boolean mReceivedUdpAck;

    /**
     * Cancels any previous timer and schedules a task wrapped by wrapOnMainThread every 10 seconds
     * after a 10-second delay. Each run sends empty publisher stats plus the last ping divided by
     * 1000, e.g. 250 becomes 0.25, and skips the tick when there is no client or stream id.
     */
    private void startSendStatsTimer() {
        if (mPublisherStatsFuture != null) {
            mPublisherStatsFuture.cancel(true);
        }
        mPublisherStatsFuture =
                AppState.INSTANCE.executor.scheduleAtFixedRate(AppState.INSTANCE.wrapOnMainThread(
                    new Runnable() {
                        public void run() {
                            mMu.lock();
                            int streamId = mStreamId;
                            mMu.unlock();
                            if (mTecateClient == null || streamId == -1) {
                                return;
                            }
                            Tecate.SendStatsRequest.Builder b = Tecate.SendStatsRequest.newBuilder();
                            b.setStreamId(streamId);
                            b.setPublisherStats(Tecate.PublisherStats.newBuilder().build());
                            long ping = mTecateClient.getLastPing();
                            if (ping > 0) {
                                b.setPing((ping*1.0)/1000);
                            }
                            mTecateClient.sendStats(b.build(), null);
                        }
                    }), 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Tears down in dependency order. stopPublishing joins the audio thread before the recorder is
     * released, and the camera is closed next. Queued encode jobs are then abandoned with
     * shutdownNow, and the native encoder references are dropped last. The recorder is null
     * afterwards.
     */
    public void destroy() {
        OKLog.i(TAG, "destroy");
        stopPublishing();
        mRecorder.release();
        mRecorder = null;
        closeCamera();
        mAudioEncodeExecutor.shutdownNow();
        if (mTecateClient != null) {
            mTecateClient.disconnect(true);
        }
        if (mUdpCheckFuture != null) {
            mUdpCheckFuture.cancel(true);
        }
        if (mCamNativeRef != null) {
            mCamNativeRef.unref();
        }
        if (mAudioNativeRef != null) {
            mAudioNativeRef.unref();
        }
    }

    private Util.RefCounted mCamNativeRef;
    private Util.RefCounted mAudioNativeRef;
    private Util.WakeLock mWakeLockRef;
    /**
     * Native audio encoder handle; -1 once the audio reference releases it.
     */
    private long mASid;

    /**
     * Starts a reader only when none exists and the recorder initialized, so a failed recorder
     * leaves publishing video-only. A Thread cannot be restarted, which is why stopAudio clears
     * the field so a fresh one is made here.
     */
    private void startAudio() {
        if (mReadThread == null && mRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
            mReadThread = new AudioReadThread(this, mRecorder);
            mReadThread.start();
        }
    }

    private void stopAudio() {
        if (mReadThread != null) {
            mReadThread.stopAndJoin();
            mReadThread = null;
        }
    }

    /**
     * Clears mCamStarted, so audio no longer waits for video, and clears mCamPreviewRunning under
     * mMu. The lock is released before calling into the camera, as the field comment requires, and
     * camera exceptions are logged rather than thrown.
     */
    private void stopCameraPreview() {
        try {
            mMu.lock();
            mCamStarted = false;
            if (mCamPreviewRunning) {
                mCamPreviewRunning = false;
                mMu.unlock();
                OKLog.i(TAG, "Stopping camera preview");
                mCam.stopPreview();
                mCam.setPreviewCallback(null);
            } else {
                mMu.unlock();
            }
        } catch (Exception e) {
            OKLog.e(TAG, "Error stopping camera: " + e);
        }
    }

    /**
     * Does nothing unless both a camera and a preview view exist. The delegate gets a null preview
     * plus mSettingCameraDirection, which tells it whether this teardown is part of a direction
     * switch; the flag is then cleared.
     */
    private void stopCameraAndDestroyPreview() {
        if (mCam != null && mCameraPreview != null) {
            stopCameraPreview();
            OKLog.i(TAG, "Setting preview to invisible");
            mCameraPreview.setVisibility(View.INVISIBLE);
            mCameraPreview = null;
            mDelegate.cameraPreviewLoaded(null, mSettingCameraDirection);
            mSettingCameraDirection = false;
        }
    }

    private CameraPreviewView mCameraPreview;
    private boolean mSettingCameraDirection;

    /**
     * If our camera direction is different than the desired one, destroy our preview, setup
     * new camera, and create a new preview with new direction.
     */
    public void updateCameraPreview(boolean hasPreview, int dir) {
        if (hasPreview) {
            if (mCamDirection != dir) {
                setCameraDirection(dir);
            } else {
                startCameraPreview(mCamDirection);
            }
        } else {
            mSettingCameraDirection = false;
            stopCameraAndDestroyPreview();
        }
    }

    /**
     * Unlike setAudioMute, this always sends metadata and restarts or tears down the camera, even
     * when the flag is unchanged; the super avatar id is resent with it.
     */
    public void setVideoMute(boolean mute) {
        mVideoMuted = mute;
        maybeSendTecateMetadataUpdate(
                Tecate.StreamMetadata.newBuilder().setVideoMuted(mVideoMuted)
                .setSuperAvatarId(SuperAvatarView.getPreferredSuperAvatarId()).build());
        if (!mute) {
            startCameraPreview(mCamDirection);
        } else {
            stopCameraAndDestroyPreview();
        }
    }

    /**
     * Acts only on a change: unmuting starts the audio reader, and muting stops and joins it.
     */
    public void setAudioMute(boolean mute) {
        if (mAudioMuted != mute) {
            mAudioMuted = mute;
            maybeSendTecateMetadataUpdate(
                Tecate.StreamMetadata.newBuilder().setAudioMuted(mAudioMuted).build());
            if (!mute) {
                startAudio();
            } else {
                stopAudio();
            }
        }
    }

    /**
     * Preview size chosen by the last configureCamera call; static, so shared across instances,
     * and used once to size mPreviewBuffer.
     */
    private static Camera.Size mCameraPreviewSize;

    /**
     * Returns without change when the requested facing is missing or already open. Otherwise it
     * sets the direction and mSettingCameraDirection before closeCamera, so that teardown is
     * reported as a direction switch, then opens the new camera. Any value other than
     * CAMERA_FACING_FRONT selects the back camera.
     */
    public void setCameraDirection(int dir) {
        // if different, reset camera
        if (dir == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if ((mFrontCamIndex == mCamIndex) || (mFrontCamIndex == -1)) {
                // doesn't support front facing camera or we're already on the correct camera
                return;
            }
            mCamDirection = dir;
            mSettingCameraDirection = true;
            closeCamera();
            setupCameraAndStartPreview(mFrontCamIndex);
            mDidSetupCamera = true;
        } else {
            if ((mBackCamIndex == mCamIndex) || (mBackCamIndex == -1)) {
                return;
            }
            mCamDirection = dir;
            mSettingCameraDirection = true;
            closeCamera();
            setupCameraAndStartPreview(mBackCamIndex);
            mDidSetupCamera = true;
        }
    }

    /**
     * Reuses an already set-up camera with a config and only builds a new preview view for it;
     * otherwise a camera is opened. The front camera is used only when it is requested and
     * present; every other case picks the back index.
     */
    private void startCameraPreview(int direction) {
        mCamDirection = direction;
        mMu.lock();
        mCamStarted = true;
        mMu.unlock();
        if (!mDidSetupCamera || mCam == null || mCamConfig == null) {
            mDidSetupCamera = true;
            int directionToSetup = direction;
            if (direction != Camera.CameraInfo.CAMERA_FACING_FRONT || mFrontCamIndex < 0) {
                directionToSetup = mBackCamIndex;
            } else {
                directionToSetup = mFrontCamIndex;
            }
            setupCameraAndStartPreview(directionToSetup);
        } else {
            startPreviewWhenSurfaceReady();
        }
    }

    private Camera mCam;
    private CameraConfig mCamConfig;

    /**
     * Set up internal data structures for preferred camera direction, and start camera (if needed).
     */
    private void setupCameraAndStartPreview(int cameraIndex) {
        // mCamIndex is updated before opening, so setCameraDirection treats this index as current
        // even if opening fails.
        mCamIndex = cameraIndex;
        OKLog.i(TAG, "setup camera index=" + cameraIndex);
        CameraConfig config = new CameraConfig();
        Camera cam = null;
        try {
            cam = Camera.open(cameraIndex);
            if (cam == null) {
                OKLog.w(TAG, "Camera.open failed!");
                setupCameraDone(null, config);
                return;
            }

            // A camera that cannot be configured is released here; setupCameraDone(null) only
            // records the failure.
            if (!configureCamera(mContext, cameraIndex, cam, config)) {
                OKLog.w(TAG, "couldn't configure camera!");
                cam.release();
                cam = null;
                setupCameraDone(null, config);
                return;
            }

            // Allocated once, from the first configured preview size at 4 bytes per pixel, more
            // than an NV21 frame needs, and reused for later cameras.
            if (mPreviewBuffer == null) {
                mPreviewBuffer = new byte[mCameraPreviewSize.width * mCameraPreviewSize.height * 4];
            }

            Camera.Size previewSize = cam.getParameters().getPreviewSize();
            int rotation = config.orientation;
            // configureCamera already mirrored the front camera's display rotation, and mirroring
            // it again gives the encoder the sensor-relative angle. Example: sensor 270 with the
            // display at 0 gives a display rotation of 90, and the encoder receives
            // (360-90)%360=270.
            if (cameraIndex == mFrontCamIndex) {
                // For front-facing cameras the rotation is mirrored.
                rotation = (360 - rotation) % 360;
            }
            Native.vpxSetParameters(mVSid, rotation, previewSize.width, previewSize.height);
            OKLog.i(TAG, "vpxsetparams, rotation=" + rotation + ", width=" + previewSize.width + ", height=" + previewSize.height);

            setupCameraDone(cam, config);
        } catch (Exception t) {
            OKLog.w(TAG, "exception configuring camera: " + t);
            if (cam != null && cam != mCam) {
                cam.release();
            }
            Util.logException(TAG, t);
            Util.shortToast(
                "We couldn't start your camera.  You may need to restart your phone. Details: " +
                t.getLocalizedMessage());
        }
    }

    /**
     * Stores the camera and its config and arms an error callback. On AppState's handler, that
     * callback forces mCamIndex to -1, so setCameraDirection does not see the camera as current
     * and opens it again.
     */
    private void setupCameraDone(Camera cam, CameraConfig config) {
        if (cam == null) {
            Analytics.track("start_publish_fail", "reason", "camera_failed");
            OKLog.w(TAG, "setupCamera failed!");
        } else {
            OKLog.i(TAG, "setupCameraDone, calling cameraPreviewLoaded");
            mCam = cam;
            mCamConfig = config;
            mCam.setErrorCallback(new Camera.ErrorCallback() {
                public void onError(int error, Camera camera) {
                    OKLog.e(TAG, "Camera Error!  Trying to restart...");
                    AppState.INSTANCE.handler.post(
                        new Runnable() {
                            public void run() {
                                // Re-selecting the camera direction gets us a fresh Camera
                                // instance
                                mCamIndex = -1; // Fake out that it's not already setup
                                setCameraDirection(mCamDirection);
                            }
                        });

                }
            });
            startPreviewWhenSurfaceReady();
        }
    }

    /**
     * Builds a new preview view with this object as its surface listener and hands it to the
     * delegate; the camera preview itself starts only when the view's surface becomes available.
     */
    private void startPreviewWhenSurfaceReady() {
        OKLog.i(TAG, "startPreviewWhenSurfaceReady");
        mCameraPreview = new CameraPreviewView(mContext, this);
        mCameraPreview.setPreviewSizePostRotate(mCamConfig.previewWidth, mCamConfig.previewHeight);
        mCameraPreview.setVisibility(View.VISIBLE);
        mDelegate.cameraPreviewLoaded(mCameraPreview, false);
    }

    /**
     * Does nothing if the camera or the view was torn down first. The test-and-set of
     * mCamPreviewRunning under mMu means startPreview runs once per preview. One callback buffer
     * is queued and onPreviewFrame requeues it after each frame, so the camera skips frames while
     * one is being encoded.
     */
    private void startCameraPreviewWithTexture(SurfaceTexture previewTexture) {
        OKLog.i(TAG, "startCameraPreviewWithTexture");
        if (mCam == null || mCameraPreview == null) {
            return;
        }
        try {
            mMu.lock();
            boolean previewRunning = mCamPreviewRunning;
            mCamPreviewRunning = true;
            mMu.unlock();

            if (!previewRunning) {
                OKLog.i(TAG, "calling cam.setpreviewdisplay and startpreview");
                mCam.setPreviewTexture(previewTexture);
                mCam.setPreviewCallbackWithBuffer(this);
                mCam.addCallbackBuffer(mPreviewBuffer);
                mCam.startPreview();
            }
        } catch (Exception e) {
            Util.logException(TAG, e);
        }
    }

    /**
     * Stopping the preview here keeps the camera from drawing into a released texture; returning
     * true lets the view release the SurfaceTexture.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture previewTexture) {
        OKLog.i(TAG, "onSurfaceTextureDestroyed");
        stopCameraPreview();
        return true;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture previewTexture, int width, int height) {
        OKLog.i(TAG, "onSurfaceTextureChanged");
    }

    public void onSurfaceTextureUpdated(SurfaceTexture previewTexture) {
    }

    public void onSurfaceTextureAvailable(SurfaceTexture previewTexture, int width, int height) {
        OKLog.i(TAG, "onSurfaceTextureAvailable");
        startCameraPreviewWithTexture(previewTexture);
    }

    private byte[] mPreviewBuffer;

    /**
     * Runs for each camera frame. Under mMu it marks video ready, takes a timestamp and the
     * pending keyframe flags, then encodes outside the lock while publishing. The buffer is always
     * handed back to the camera at the end, even when nothing is sent.
     */
    public void onPreviewFrame(byte[] data, Camera cam) {
        long ts = 0;
        mMu.lock();
        mVideoReady = true;
        boolean recording = isRecordingLocked();
        long needKF = mNeedKeyframe;
        if (recording) {
            long now = getTimeSinceStartLocked();
            // Same rounding as for audio, with 66 ms slots. Example: now=100 gives
            // (100+33)/66*66=132; if the previous stamp was 132 or later, the result is that stamp
            // plus 66 instead.
            ts = Math.max(
                    ((now + sHalfVideoFrameSize) / sVideoFrameSize) * sVideoFrameSize,
                    mLastVideoTimestamp + sVideoFrameSize);
            mLastVideoTimestamp = ts;
            // Keyframe flags are cleared only when a frame is encoded; otherwise they stay pending
            // for a later frame.
            mNeedKeyframe = KeyframeRequestType.None.getValue();
        }
        boolean needKeyframeConfig = mNeedKeyframeConfig;
        mNeedKeyframeConfig = false;
        long kfInterval = mKfInterval;
        mMu.unlock();

        if (recording) {
            // Usually VPX will do its own keyframe interval calculation.. it can be modified
            // with the vpx_resetKFParameters method.
            mCamNativeRef.ref();
            if (needKeyframeConfig) {
                Native.vpxResetKFParameters(mVSid, (int)kfInterval, (int)kfInterval);
            }

            byte[] outBuf = getEncodedBuffer();

            Native.VpxEncodeResult res = new Native.VpxEncodeResult();
            int size = Native.vpxEncode(mVSid, needKF, data, outBuf, res);
            mCamNativeRef.unref();

            // The encoder may return 0 bytes; frame numbers count only frames that produced data.
            if (size > 0) {
                // Example of the stream time below: ts=132 ms becomes 132*15/1000=1.98, truncated
                // to 1.
                int frame = mVFrame++;
                // milliseconds to stream time units of 15 per second
                int frameTs = (int) (ts * 15.0 / 1000.0);
                ByteString frameData = ByteString.copyFrom(outBuf, 0, size);
                // Video goes on channel 1, with the encoder's keyframe flag and keyframe id.
                Tecate.StreamMessage msg = Tecate.StreamMessage.newBuilder()
                    .setStreamId(mStreamId)
                    .setChannel(1)
                    .setFrame(Tecate.StreamFrame.newBuilder()
                              .setFrameNum(frame)
                              .setTimestamp(frameTs)
                              .setData(frameData)
                              .setIsKeyframe(res.isKeyframe)
                              .setKeyframeId(res.keyframeId)
                              .build())
                    .build();
                mTecateClient.writeStreamMessage(msg);

                mMu.lock();
                mVFrameSent = frame;
                mMu.unlock();
            }
        }

        cam.addCallbackBuffer(data);
    }

    /**
     * Sends metadata only while publishing is live and a stream id exists; otherwise the update is
     * dropped, and the next publish request carries the current mute flags instead.
     */
    private void maybeSendTecateMetadataUpdate(Tecate.StreamMetadata md) {
        mMu.lock();
        int sid = mStreamId;
        boolean recording = (mWantsToPublish && mTecateReady);
        mMu.unlock();
        if (!recording || sid < 0) { // not in a call
            return;
        }
        Tecate.StreamMessage msg = Tecate.StreamMessage.newBuilder()
            .setStreamId(sid)
            .setMetadata(md)
            .build();
        mTecateClient.writeStreamMessage(msg);
    }

    // mMu must be held
    private boolean isRecordingLocked() {
        return mWantsToPublish && mTecateReady;
    }

    /**
     * Configures orientation, preview/picture sizes and frame rate of the camera, and fills in
     * result on success.
     */
    private static boolean configureCamera(Context context, int cameraIndex, Camera cam, CameraConfig result) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int hardwareRotation = display.getRotation();

        int degrees = 0;
        switch (hardwareRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        // Combines the sensor orientation with the display rotation. Back example: sensor 90 with
        // display 90 gives (90-90+360)%360=0. Front example: sensor 270 with display 90 gives
        // (270+90)%360=0, mirrored to 0; with display 0 it gives 270, mirrored to 90.
        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + degrees) % 360;
            rotation = (360 - rotation) % 360; // compensate the mirror
        } else { // back-facing
            rotation = (info.orientation - degrees + 360) % 360;
        }
        cam.setDisplayOrientation(rotation);

        Camera.Parameters params = cam.getParameters();

        // A null size aborts before any parameters are applied to the camera.
        Camera.Size preferredSize = getBestPreviewSize(params, rotation);
        if (preferredSize == null) {
            OKLog.w(TAG, "Couldn't pick a preview size, aborting.");
            return false;
        }
        params.setPreviewSize(preferredSize.width, preferredSize.height);
        // Stored statically for the preview buffer allocation in setupCameraAndStartPreview.
        mCameraPreviewSize = preferredSize;

        Camera.Size pictureSize = getSmallestPictureSize(params);
        params.setPictureSize(pictureSize.width, pictureSize.height);
        params.setPictureFormat(ImageFormat.JPEG);
        params.setPreviewFormat(ImageFormat.NV21);

        OKLog.i(
                TAG, String.format(
                    "trying preview size %dx%d and picture size %dx%d",
                     preferredSize.width, preferredSize.height,
                     pictureSize.width, pictureSize.height));

        Util.setContinuousAutoFocus(params);
        params.setPreviewFpsRange(15000, 15000);

        boolean success = false;
        // The first pass tries a fixed 15 fps. If setParameters rejects the whole set, the second
        // pass swaps in the supported range closest to 15000 and tries once more; two failures
        // return false.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                int[] r = Util.getClosestFpsRange(params, 15000);
                OKLog.w(TAG, "Couldn't set to 15 fps, setting to " +
                        r[0] + " - " + r[1]);
                params.setPreviewFpsRange(r[0], r[1]);
            }

            try {
                cam.setParameters(params);
                success = true;
                break;
            } catch (RuntimeException exc) {
                OKLog.w(TAG, "Failed to set camera parameters : " + params.flatten() + ": " + exc);
            }
        }

        if (success) {
            int fpsArr[] = new int[2];
            params.getPreviewFpsRange(fpsArr);
            OKLog.i(
                TAG,
                String.format(
                    "Configured camera with fps [%d,%d], preview size %dx%d, picture size %dx%d, orientation %d",
                    fpsArr[0], fpsArr[1],
                    preferredSize.width, preferredSize.height,
                    pictureSize.width, pictureSize.height,
                    rotation
                ));
        }

        if (success) {
            result.orientation = rotation;
            // Width and height are swapped for 90 and 270 so the view sees the rotated size; for
            // example, 320x240 at 90 degrees becomes 240x320.
            boolean transpose = (rotation == 90 || rotation == 270);
            result.previewWidth = transpose ? preferredSize.height : preferredSize.width;
            result.previewHeight = transpose ? preferredSize.width : preferredSize.height;
        }

        return success;
    }

    /**
     * Picks the supported picture size with the least area; on ties, the first one listed is kept.
     */
    private static Camera.Size getSmallestPictureSize(Camera.Parameters params) {
        Camera.Size result = null;

        for (Camera.Size size : params.getSupportedPictureSizes()) {
            if (result == null) {
                result = size;
            } else {
                int resultArea = result.width * result.height;
                int newArea = size.width * size.height;

                if (newArea < resultArea) result = size;
            }
        }

        return result;
    }

    /**
     * Targets 320x320, accepting sizes no larger than 480 on either side whose aspect ratio is
     * within 0.34 of 1.0. Among those it picks the size whose larger side-difference from 320 is
     * smallest. Example: 352x288 scores 32 and beats 320x240 at 80, while 640x480 is excluded. The
     * 90/270 swap has no effect while both targets are equal.
     */
    public static Camera.Size getBestPreviewSize(Camera.Parameters parameters, int rotation) {
        final int optimalPreviewWidthAndHeight = 320;
        final int maxPreviewWidthAndHeight = 480;
        int resolution = optimalPreviewWidthAndHeight;

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        int targetWidth = resolution, targetHeight = resolution;
        if (rotation == 90 || rotation == 270){
            int tmp = targetWidth;
            targetWidth = targetHeight;
            targetHeight = tmp;
        }
        final double ASPECT_TOLERANCE = 0.34;
        if (sizes == null) return null;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        double targetRatio = (double) targetWidth / targetHeight;
        OKLog.i(TAG, "target ratio is " + targetRatio);
        for (Camera.Size size : sizes) {
            if (size.width <= maxPreviewWidthAndHeight && size.height <= maxPreviewWidthAndHeight) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
                    double diff = (double) Math.max(Math.abs(size.height - optimalPreviewWidthAndHeight), Math.abs(size.width - optimalPreviewWidthAndHeight));
                    if (diff < minDiff) {
                        optimalSize = size;
                        minDiff = diff;
                    }
                }
            }
        }
        // If no size qualified, falls back to the size whose height is closest to 320 among all
        // sizes; the result is null only for a null or empty list.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                double diff = (double) Math.abs(size.height - optimalPreviewWidthAndHeight);
                if (diff < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - optimalPreviewWidthAndHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Result of configureCamera: the display rotation in degrees and the preview size after that
     * rotation.
     */
    private static class CameraConfig {
        int orientation;
        int previewWidth;
        int previewHeight;
    }

    // mu must be held
    private long getTimeSinceStartLocked() {
        // elapsedRealtime is monotonic, so timestamps do not jump with wall-clock changes;
        // whichever caller comes first, audio or video, defines zero.
        long now = SystemClock.elapsedRealtime();
        if (mStartTime < 0) {
            mStartTime = now;
        }
        return now - mStartTime;
    }

    /**
     * Tears down the preview first, then releases the camera and clears mCamConfig and
     * mDidSetupCamera, so startCameraPreview opens a fresh camera next time.
     */
    private void closeCamera() {
        stopCameraAndDestroyPreview();

        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.release();
            mCam = null;
            mCamConfig = null;
            mDidSetupCamera = false;
        }
    }

    /**
     * Read without mMu; the value is written by onSubscribersChanged.
     */
    public Tecate.FEC.Type getFecTypeForAudio() {
        return mFecType;
    }

    public static class DebugInfo {
        public int aFrame;
        public int aFrameSent;
        public int vFrame;
        public int vFrameSent;
    }

    /**
     * Copies the four counters under mMu as one snapshot.
     */
    public DebugInfo getDebugInfo() {
        DebugInfo di = new DebugInfo();
        mMu.lock();
        di.aFrame = mAFrame;
        di.aFrameSent = mAFrameSent;
        di.vFrame = mVFrame;
        di.vFrameSent = mVFrameSent;
        mMu.unlock();
        return di;
    }
}
