/*
 * Receives one remote audio/video stream from a Tecate server and hands it to native code, which
 * decodes it and draws video into a TextureView. subscribeToTecate picks a server, either the
 * stream's legacy host or one with a token from Pickleback, and tecateDidConnect then sends the
 * subscribe request. Incoming messages split three ways: metadata is applied on the UI handler,
 * while frames and UDP packets are queued to single-thread audio or video decode executors.
 * Between start() and stop(), a scheduled executor draws a video frame at the stream's frame rate.
 * Every native call reads its handle through getNativeSid(), and destroy() zeroes that handle
 * before the executors stop and the native state is freed.
 */
package com.solveria.typhoid;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.solveria.typhoid.views.TecateStreamView;
import com.solveria.typhoid.views.VideoTileView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the delegate of its own TecateClient, so connection events and stream messages arrive
 * through the overrides below.
 */
public class IncomingStream implements TecateClient.Delegate {

  /**
   * Called from handleMetadata with each raw metadata message, after the view has handled it;
   * destroy() clears it so later messages reach no listener.
   */
  public interface StreamMetadataCallback {
    public void onMetadata(Tecate.StreamMetadata m);
  }

  /**
   * Snapshot returned by getStreamInfo; the two frame counters come from this class, and
   * Native.fillStreamInfo fills the other fields.
   */
  public static class StreamInfo {
    public int aFrameReceived = 0;
    public int vFrameReceived = 0;
    public int lastRenderedFrame = 0;
    public int lastPlayedAudioFrame = 0;
    public int numSkippedAudioFrames = 0;
    public int numSilenceAudioFrames = 0;
    public double timeBetweenAudioCallbacks = 0.0;
    public double timeInAudioCallback = 0.0;
    public double lastAudioVolume = 0.0;
  }

  public  static final int DEFAULT_STREAM_ID = -1;
  /**
   * 5 * 60 * 1000 = 300000 ms, so a token fetched more than five minutes before tecateDidConnect
   * runs forces a fresh subscription.
   */
  private static final long TOKEN_EXPIRATION_TIME_MS = 5 * 60 * 1000;
  private static final String TAG = Util.getLogTag(IncomingStream.class);
  private final RoomManager.Stream mStream;
  private TecateStreamView mStreamView;
  /**
   * Guards only mNativeSid, which callers on the UI, network, decode and draw threads read through
   * getNativeSid().
   */
  private Lock mMu = new ReentrantLock();

  // Handle to the native stream state.
  private long mNativeSid;

  // The TextureView through which incoming stream frames are rendered.
  private TextureView mTexture;

  private Handler mUIHandler;

  // The client to the Tecate from which we read stream updates.
  private TecateClient mTecateClient;

  // The ID of the stream as assigned by Tecate
  private int mStreamId;

  /**
   * Running merge of every metadata message for the current connection; connectToTecate clears it
   * so a new server starts from empty metadata.
   */
  private Tecate.StreamMetadata.Builder mMetadata;

  private Util.WakeLock mWakeLock;

  /**
   * True only between start() and stop(); the wake lock holds exactly one ref from this stream
   * while it is true, and newFrame drops frames while it is false.
   */
  private boolean mPlaying;

  private boolean mIgnoreAudio;
  private boolean mSendVolumeUpdate;

  private StreamMetadataCallback mStreamMetadataCb;

  /**
   * Frames per second that set the draw period; handleMetadata replaces it with the rate from the
   * stream metadata.
   */
  private int mFrameRate = 15;

  /**
   * Each decode executor has one thread and an unbounded queue, so packets of one media type reach
   * native code in arrival order; DiscardPolicy drops tasks submitted after destroy() instead of
   * throwing.
   */
  private ExecutorService mAudioDecodeExecutor;
  private ExecutorService mVideoDecodeExecutor;
  private ScheduledExecutorService mVideoPlayExecutor;

  private ScheduledFuture<?> mVideoHandle;

  /**
   * Set in tecateDidConnect when channel 2 is requested; handleMetadata then reads the
   * high-quality width, height and rate.
   */
  private boolean mShouldUseHighQualityVideo;

  /**
   * Wire number of the audio channel; channels 1 and 2 are handled as video, and any other channel
   * is dropped.
   */
  private int mAudioChannelInt;

  /**
   * Incremented only in newFrame, so they count frames accepted while playing, not every message
   * received.
   */
  private int mAFramesReceived;
  private int mVFramesReceived;

  private String mToken;
  private long mTokenFetchTime;

  public IncomingStream(Context context, RoomManager.Stream stream, TecateStreamView av,
                        StreamMetadataCallback cb, Util.WakeLock wakeLock,
                        Tecate.ChannelType audioChannel) {
    mStream = stream;
    mStreamView = av;
    // The native state must exist before setIgnoreAudio below, which writes to it; native code
    // runs the Runnable when it needs a key frame.
    mNativeSid = Native.initStreamState(new Runnable() {
      public void run() { keyFrameCallback(); }
    }, mStream.name);
    mTexture = new TextureView(context);
    mTexture.setScaleX(1.00001f);
    mTexture.setScaleY(1.00001f);
    mUIHandler = new Handler();
    mStreamId = DEFAULT_STREAM_ID;
    mMetadata = Tecate.StreamMetadata.newBuilder();
    mWakeLock = wakeLock;
    mPlaying = false;
    mIgnoreAudio = av.isAudioSilenced();
    mSendVolumeUpdate = av.needVolumeUpdate();

    // Pushes the view's initial silenced state into the native stream state.
    setIgnoreAudio(mIgnoreAudio);
    mStreamMetadataCb = cb;
    mAudioChannelInt = audioChannel.getNumber();

    // The minimum buffer size for 16 kHz mono 16-bit output is only logged here.
    int minSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                                              AudioFormat.ENCODING_PCM_16BIT);
    OKLog.i(TAG, "audiotrack minsize=" + minSize);

    mAudioDecodeExecutor = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new Util.NamedThreadFactory("IncomingStream.mAudioDecodeExecutor", 10),
            new ThreadPoolExecutor.DiscardPolicy());

    mVideoDecodeExecutor = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new Util.NamedThreadFactory("IncomingStream.mVideoDecodeExecutor", 10),
            new ThreadPoolExecutor.DiscardPolicy());

    mVideoPlayExecutor = new ScheduledThreadPoolExecutor(
            1, new Util.NamedThreadFactory("IncomingStream.mVideoPlayExecutor", 10),
            new ThreadPoolExecutor.DiscardPolicy());

    // Binds native rendering to a Surface over the texture: a new texture first releases any
    // earlier Surface, and destruction passes null to native code so it stops drawing; returning
    // true lets the TextureView release the SurfaceTexture.
    TextureView.SurfaceTextureListener stl = new TextureView.SurfaceTextureListener() {
      private Surface mSurface;

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture st) {}

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {}

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        if (mSurface != null) {
          mSurface.release();
          mSurface = null;
        }
        Native.setStreamSurface(IncomingStream.this.getNativeSid(), null);
        return true;
      }

      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        if (mSurface != null) {
          mSurface.release();
          mSurface = null;
        }
        mSurface = new Surface(st);
        Native.setStreamSurface(IncomingStream.this.getNativeSid(), mSurface);
      }
    };
    mTexture.setSurfaceTextureListener(stl);

    mStreamView.setLive(true);
    mStreamView.attachStream(mTexture);
  }

  /**
   * Only one client may exist; an endpoint starting with "pb:" means Pickleback chooses the host
   * and token, and any other endpoint, or a failed request, falls back to the legacy host with no
   * token.
   */
  public void subscribeToTecate() {
    final String legacyTecate = mStream.tecate;

    if (mTecateClient != null) {
      Util.logException( new Throwable("Tecate is not null"));
      return;
    }

    Pickleback.Config appConfig =  AppState.INSTANCE.getConfig();
    String url = appConfig.getTecateSubscribeAllocatorEndpoint();

    if (url == null || !url.startsWith("pb:")) {
      connectToTecate(legacyTecate, null);  // No credentials
      return;
    }

    Pickleback.GetSubscriberTecateRequest req =
      Pickleback.GetSubscriberTecateRequest.newBuilder().setStream(getOrMakeStreamUrl(mStreamId))
      .setLegacyTecate(legacyTecate)
      .build();
    PicklebackClient.INSTANCE.GetSubscriberTecate(
      req, new Rpc.Callback<Pickleback.GetTecateResponse>() {
        @Override
        public void done(Status status, Pickleback.GetTecateResponse response) {
          if (!status.ok()) {
            OKLog.i(TAG, "Pickleback request to get subscriber tecate failed "  + status);
            connectToTecate(legacyTecate, null);  // Cannot get tecate-url from Pickleback
            return;
          }

          connectToTecate(response.getTecate(), response.getToken());
        }
      });
  }

  /**
   * Disconnects and nulls the client, which lets subscribeToTecate pass its guard again.
   */
  private void clearTecate() {
    if (mTecateClient != null) {
      mTecateClient.disconnect(true);
      mTecateClient = null;
    }
  }

  /**
   * Returns the stream's own URL when it is non-empty; otherwise the legacy form ends with the id,
   * so id 42 gives a URL ending in "/42".
   */
  public String getOrMakeStreamUrl(int streamId) {
    return !Util.isNullOrEmpty(getStreamUrl())
           ? mStream.url
           : "tecate-legacy://legacy.example/" + streamId;
  }

  public int getStreamId() {
    return mStreamId;
  }

  public String getStreamUrl() {
    return mStream.url;
  }

  /**
   * Records the token and its fetch time for the expiry check in tecateDidConnect; an existing
   * client is kept only if it already points at the same host, and a new client gets this object
   * as its delegate.
   */
  private void connectToTecate(String tecate, String authToken) {
    mMetadata.clear();
    mToken = authToken;
    mTokenFetchTime = Util.now();
    if (mTecateClient != null && !mTecateClient.hostport().equals(tecate)) {
      mTecateClient.disconnect(true);
      mTecateClient = null;
    }
    if (mTecateClient == null) {
      mTecateClient = new TecateClient(new Handler(), tecate, this, "playstream");
      mTecateClient.connect();
    }
  }

  /**
   * Besides returning the snapshot, it posts the last audio volume to the view 200 ms later on the
   * UI handler when volume updates are enabled.
   */
  public StreamInfo getStreamInfo() {
    final StreamInfo di = new StreamInfo();
    di.aFrameReceived = mAFramesReceived;
    di.vFrameReceived = mVFramesReceived;
    Native.fillStreamInfo(getNativeSid(), di);

    if (mSendVolumeUpdate) {
      mUIHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mStreamView.handleVolumeUpdate((float)di.lastAudioVolume);
        }
      }, 200);
    }
    return di;
  }

  public void clearStreamBuffer () {
    Native.clearStreamBuffer(getNativeSid());
  }

  /**
   * Native code returns the stats serialized as a SubscriberStats protobuf; an empty buffer or a
   * parse failure is logged and skipped, and the server's reply is ignored.
   */
  public void sendSubscriberStats() {
    byte[] buf = Native.getStats(getNativeSid());
    if (buf == null || buf.length == 0) {
      OKLog.w(TAG, "couldn't get native stats");
      return;
    }
    Tecate.SubscriberStats ss;
    try {
      ss = Tecate.SubscriberStats.parseFrom(new ByteArrayInputStream(buf));
    } catch(IOException e) {
      OKLog.w(TAG, "couldn't parse stats protobuf: " + e);
      return;
    }
    Tecate.SendStatsRequest req = Tecate.SendStatsRequest.newBuilder()
                         .setStreamId(mStreamId)
                         .setClientId(AppState.INSTANCE.getMyId())
                         .setSubscriberStats(ss)
                         .build();
    if (mTecateClient != null) {
      mTecateClient.sendStats(req, new Rpc.Callback<Object>() {
        @Override
        public void done(Status status, Object response) {}
      });
    } else {
      OKLog.w(TAG, "Cannot send subscriber stats. Tecate client uninitialized");
    }
  }

  /**
   * The handle is zeroed under the lock first, so later getNativeSid() calls return 0. The
   * captured sid is destroyed on a separate thread once the executors have finished running tasks.
   */
  public void destroy() {
    mMu.lock();
    long sid = mNativeSid;
    mNativeSid = 0;
    mMu.unlock();

    // Shutdown executors and do not wait for the running task to be finished
    mAudioDecodeExecutor.shutdownNow();
    mVideoDecodeExecutor.shutdownNow();
    mVideoPlayExecutor.shutdownNow();

    // The view drops the texture and is marked not live before the client is disconnected.
    mStreamView.detachStream();
    mStreamView.setLive(false);
    mStreamMetadataCb = null;
    clearTecate();
    // stop() runs after the executors are shut down, so cancelling mVideoHandle cannot schedule
    // another draw.
    stop();
    final long sidToDestroy = sid;
    // The wait happens on a new thread so destroy() does not block its caller while decode tasks
    // finish.
    new Thread(new Runnable() {
      public void run() {
        try {
          mAudioDecodeExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
          mVideoDecodeExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
          mVideoPlayExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
          Native.destroyStreamState(sidToDestroy);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }).start();
  }

  /**
   * mVideoHandle is non-null whenever mPlaying is true, because start() schedules it;
   * cancel(false) lets a draw already running finish.
   */
  public void stop() {
    if (mPlaying) {
      mWakeLock.unref();
      mPlaying = false;
      mVideoHandle.cancel(false);
    }
  }

  /**
   * Takes a wake lock ref and begins the draw schedule; calling it again while playing has no
   * effect.
   */
  public void start() {
    if (!mPlaying) {
      mWakeLock.ref();
      mPlaying = true;
      setupVideoPlayExecutor();
    }
  }

  /**
   * The period is 1000 / fps in integer milliseconds: 15 fps gives 66 ms and 30 fps gives 33 ms,
   * and a rate of zero or less falls back to 15 fps; any earlier schedule is cancelled first so
   * only one draw loop runs.
   */
  private void setupVideoPlayExecutor() {
    if (mVideoHandle != null) {
      mVideoHandle.cancel(false);
    }

    mVideoHandle = mVideoPlayExecutor.scheduleAtFixedRate(
        new Runnable() {
          public void run() {
            playVideoFrame();
          }
        },
        0,
        1000 / (mFrameRate > 0 ? mFrameRate : 15),
        TimeUnit.MILLISECONDS);
  }

  /**
   * Always asks for channel 0, plus channel 2 for streamer tiles on devices with four or more
   * cores, or channel 1 otherwise; streamer tiles also get a native latency threshold of 2000.
   */
  @Override
  public void tecateDidConnect() {
    // Describe capabilities possessed by this client.
    Tecate.Capabilities capabilities = Tecate.Capabilities.newBuilder()
        .setOnDemandKeyframes(true)
        .setFecForAudio(3)
        .build();

    // Handle the initial subscription to this stream.
    Tecate.SubscriberInfo subInfo = Tecate.SubscriberInfo.newBuilder()
        .setCapabilities(capabilities)
        .build();
    final Tecate.SubscribeRequest.Builder subscribeReqBuilder =
        Tecate.SubscribeRequest.newBuilder()
        .addChannels(0)
        .setName(mStream.name)
        .setInfo(subInfo);

    // An expired token makes this subscription give up: the client is dropped and
    // subscribeToTecate fetches a new host and token.
    if (mToken != null) {
      if (Util.now() - mTokenFetchTime > TOKEN_EXPIRATION_TIME_MS) {
        Util.logException( new Throwable("Subscribe tecate token expired"));
        clearTecate();
        subscribeToTecate();
        return;
      }

      subscribeReqBuilder.setAuthToken(mToken);
    }

    if (!Util.isNullOrEmpty(mStream.url)) {
      subscribeReqBuilder.setStreamUrl(mStream.url);
    }

    boolean isStreamerStream = mStreamView instanceof VideoTileView;

    if (isStreamerStream) {
      Native.setStreamLatencyThreshold(getNativeSid(), 2000);
    }

    // Opt into high quality video for streamer tiles on devices with at least four cores
    if (Util.getNumCores() >= 4 && isStreamerStream) {
      subscribeReqBuilder.addChannels(2);
      mShouldUseHighQualityVideo = true;
    } else {
      subscribeReqBuilder.addChannels(1);
      mShouldUseHighQualityVideo = false;
    }

    mTecateClient.subscribe(subscribeReqBuilder.build(), new Rpc.Callback<Object>() {
      @Override
      public void done(Status status, Object oresponse) {
        if (status.ok()) {
          Tecate.SubscribeResponse response = (Tecate.SubscribeResponse) oresponse;
          // This id is later used for stats, key frame requests and the legacy stream URL.
          mStreamId = response.getStream().getStreamId();
          OKLog.i(TAG, "stream " + mStream.name + ": subscribed with status: " +
                  status + " and response: " + response);
        } else {
          Toast.makeText(AppState.INSTANCE.context,
                  "We couldn't display all the videos in this room. Please try to reloading the room.",
                  Toast.LENGTH_SHORT).show();
        }
      }
    });
    // The view is told it is connected as soon as the request is sent, before the subscribe
    // response arrives.
    mStreamView.onConnected();
  }

  @Override
  public void tecateReconnecting() {
    mStreamView.onReconnecting();
  }

  public void tecateDidDisconnect() {
    mStreamView.setLive(false);
  }

  public void handleTecateChannelMessage(Tecate.ChannelMessage msg) {
  }

  public void handleTecateStreamControlMessage(Tecate.StreamControlMessage msg) {
  }

  /**
   * Metadata goes to the UI handler; frames go through newFrame unless they carry ignored audio;
   * UDP packets on an accepted channel are copied on the matching decode executor, using rawBytes
   * when given and otherwise the packet re-serialized.
   */
  public void handleTecateStreamMessageOnNetworkThread(final Tecate.StreamMessage msg,
                                                       final byte[] rawBytes) {
    if (msg.hasMetadata()) {
      mUIHandler.post(new Runnable() {
        public void run() {
          handleMetadata(msg.getMetadata());
        }
      });
    } else if (msg.hasFrame()) {
      if (!mIgnoreAudio || msg.getChannel() != mAudioChannelInt) {
        newFrame(msg.getChannel(), msg.getFrame());
      }
    } else if (msg.hasUdpPacket()) {
      final Tecate.UDPPacket p = msg.getUdpPacket();
      int channel = p.getChannel();
      if ((channel != mAudioChannelInt && channel != 1 &&
          channel != 2) || (mIgnoreAudio && channel == mAudioChannelInt)) {
        return;
      }
      boolean isAudio = (channel == mAudioChannelInt);

      (isAudio ? mAudioDecodeExecutor : mVideoDecodeExecutor).execute(new Runnable() {
        public void run() {
          ByteBuffer buf;
          if (rawBytes != null) {
            // Native code is handed a direct buffer, so the bytes are copied out of the Java array
            // here.
            buf = ByteBuffer.allocateDirect(rawBytes.length);
            buf.put(rawBytes);
          } else {
            ByteString bs = p.toByteString();
            buf = ByteBuffer.allocateDirect(bs.size());
            bs.copyTo(buf);
          }
          Native.newUdpPacket(IncomingStream.this.getNativeSid(), buf);
        }
      });
    }
  }

  public Tecate.FEC.Type getFecTypeForAudio() { return Tecate.FEC.Type.OKH_REPETITION; }

  /**
   * Celeb data is cleared before merging so a new value replaces the old one instead of being
   * merged into it.
   */
  private void handleMetadata(Tecate.StreamMetadata m) {
    if (m.hasCelebData()){
      mMetadata.clearCelebData();
    }
    mMetadata.mergeFrom(m);
    int newFrameRate = mFrameRate;

    int audioCodec = -1;
    if (mMetadata.hasAudioCodec()) {
      audioCodec = mMetadata.getAudioCodec().getNumber();
    }
    // The high-quality dimensions and rate are used only if channel 2 was requested and the
    // metadata carries them; otherwise the base fields are used.
    if (mShouldUseHighQualityVideo && mMetadata.hasVideoHighQualityMetadata()) {
      Native.setStreamMetadata(getNativeSid(),
          mMetadata.getVideoHighQualityMetadata().getWidth(),
          mMetadata.getVideoHighQualityMetadata().getHeight(),
          mMetadata.getVideoHighQualityMetadata().getRate(),
          mMetadata.getTimeScale(),
          audioCodec,
          mMetadata.getAudioSampleRate());
      newFrameRate = mMetadata.getVideoHighQualityMetadata().getRate();
    } else {
      Native.setStreamMetadata(getNativeSid(),
          mMetadata.getWidth(),
          mMetadata.getHeight(),
          mMetadata.getRate(),
          mMetadata.getTimeScale(),
          audioCodec,
          mMetadata.getAudioSampleRate());
      newFrameRate = mMetadata.getRate();
    }

    // A changed rate, say from 15 to 30, reschedules drawing from 66 ms to 33 ms.
    if (newFrameRate != mFrameRate) {
      mFrameRate = newFrameRate;
      setupVideoPlayExecutor();
    }

    if (m.hasAudioMuted()) {
      // Native audio is muted if either this client ignores audio or the sender muted it.
      Native.setStreamAudioMuted(getNativeSid(), mIgnoreAudio || m.getAudioMuted());
    }

    mStreamView.handleStreamMetadata(m);
    if (mStreamMetadataCb != null) {
      mStreamMetadataCb.onMetadata(m);
    }
  }

  /**
   * Frame numbers are assigned on the calling thread before decoding is queued, so each type is
   * numbered in arrival order; audio numbers 0, 200, 400 and video numbers 0, 45, 90 are logged.
   */
  public void newFrame(int channel, final Tecate.StreamFrame frame) {
    if (!mPlaying || (channel != mAudioChannelInt && channel != 1 &&
         channel != 2)) {
      return;
    }
    final boolean isAudio = (channel == mAudioChannelInt);
    final int frameNum;
    if (isAudio) {
      frameNum = mAFramesReceived++;
    } else {
      frameNum = mVFramesReceived++;
    }
    if (isAudio && frameNum % 200 == 0 ||
        !isAudio && frameNum % 45 == 0) {
      OKLog.i(TAG, "frame " + frameNum + " audio=" + isAudio);
    }

    (isAudio ? mAudioDecodeExecutor : mVideoDecodeExecutor).execute(new Runnable() {
      public void run() {
        int size = frame.getData().size();
        // Frames with no data are never passed to native code, though they still used up a frame
        // number.
        if (size > 0) {
          // XXX: avoid this copy
          ByteBuffer data = frame.getData().asReadOnlyByteBuffer();
          ByteBuffer buf = ByteBuffer.allocateDirect(data.capacity());
          buf.put(data);

          Native.newStreamFrame(IncomingStream.this.getNativeSid(),
              isAudio, // frame is audio?
              frame.getTimestamp(),
              frameNum,
              buf);
        }
      }
    });
  }

  /**
   * Affects only messages received after the call; the mute flag from metadata is not recomputed
   * here.
   */
  public void setIgnoreAudio(boolean ignore) {
    mIgnoreAudio = ignore;
    Native.setStreamAudioSilenced(getNativeSid(), ignore);
  }


  /**
   * Exceptions are caught because a periodic task that throws is never run again by the scheduled
   * executor.
   */
  private void playVideoFrame() {
    try {
      Native.drawVideoFrame(getNativeSid());
    } catch(Exception e) {
      Util.logException(TAG, e);
    }
  }

  /**
   * Returns 0 once destroy() has run, and callers pass that on to native code unchanged.
   */
  private long getNativeSid() {
    mMu.lock();
    long x = mNativeSid;
    mMu.unlock();
    return x;
  }

  /**
   * Native code calls this to ask the server for a key frame; the client is read once into a local
   * so a concurrent clearTecate cannot null it between the check and the write.
   */
  private void keyFrameCallback() {
    OKLog.w(TAG, "Processing request for keyframe on stream id: " + mStreamId);
    Tecate.StreamControlMessage msg = Tecate.StreamControlMessage.newBuilder()
      .setStreamId(mStreamId).setSendKeyframe(true).build();
    TecateClient client = mTecateClient;
    if (client == null) {
      return;
    }
    client.writeStreamControlMessage(msg);
  }

  public void setSendVolumeUpdate(boolean send) {
    mSendVolumeUpdate = send;
  }

  public boolean getSendVolumeUpdate() {
    return mSendVolumeUpdate;
  }

}
