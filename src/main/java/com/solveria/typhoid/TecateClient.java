/*
 * Keeps a client connection to a Tecate server: a TCP socket carries length-prefixed Tecate.Chunk
 * protobufs (RPCs, stream and control messages), and a UDP socket carries media frames once
 * negotiated. Socket setup, teardown and all writes run on a network HandlerThread, a
 * single-thread executor blocks reading TCP, and a separate UDP thread negotiates and then reads
 * datagrams. RPC callbacks and delegate connection events are posted to the caller's Handler. A
 * lock guards the delegate, the UDP/TCP choice and the pending-RPC table shared by these threads.
 * connect() must come before sends, and a dropped connection is retried with exponential backoff.
 */
package com.solveria.typhoid;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class TecateClient {
  /**
   * Guards mDelegate, mUseUdp, mNextRequestId and mPendingRpcs, which are touched from the
   * caller's thread, the network thread, the read thread and the UDP thread.
   */
  private Lock mMu = new ReentrantLock();
  /**
   * Set once a disconnect has been reported as an error; doDisconnect returns early while it is
   * set, and doConnect clears it at the start of each attempt.
   */
  private boolean mFailed;

  /**
   * Handler of the creating code; every RPC callback and delegate connection event is posted here.
   */
  private final Handler mHandler;
  private final String mHostPort;
  private final String mDebug;
  private final String mName;

  private Socket mSocket;
  private DatagramSocket mUdpSocket;
  /**
   * Resolved server address, used both for the TCP connect and as the destination of every
   * outgoing datagram.
   */
  private InetSocketAddress mAddr;

  private OutputStream mOutput;
  /**
   * Consecutive failed attempts since the last successful connect; it drives the backoff delay and
   * is reset to 0 once TCP connects.
   */
  private int mReconnectTry;
  /**
   * Reconnects over the client's whole lifetime; nothing resets it, so after MAX_TOTAL_RECONNECTS
   * drops the client gives up even if each reconnect succeeded.
   */
  private int mTotalDisconnects;
  /**
   * Pending delayed doConnect, kept so disconnect() can cancel a scheduled retry.
   */
  private Runnable mReconnectHandle;
  /**
   * True once the server accepted the UDP switch; it keeps doUdpRead looping and stops further
   * negotiation. Cleared on every connect and disconnect.
   */
  private boolean mUdpSendReady;

  static final String TAG = Util.getLogTag(TecateClient.class);

  private ScheduledFuture mPingScheduledFuture;
  /**
   * Round-trip time of the last successful ping, in Util.now() units; -1 until a ping has
   * returned.
   */
  private long mLastPing = -1;

  /**
   * Largest chunk body the reader accepts, 102400 bytes; a longer length prefix aborts the read
   * loop.
   */
  private static final int MAX_CHUNK_SIZE = 100 * 1024;

  private static final int MAX_RECONNECT_WAIT = 10 * 1000;
  private static final int MAX_RECONNECT_TRIES = 100;
  private static final int MAX_TOTAL_RECONNECTS = 100;
  private static final int SOCKET_CONNECT_TIMEOUT = 10 * 1000;
  private static final int OUTPUT_BUFFER_SIZE = 128;

  /**
   * Size of the ring of recent audio frames whose copies are attached to outgoing audio packets.
   */
  private static final int AUDIO_FRAME_DUPE_BUFFER_SIZE = 5;

  static final int TRY_UDP_SEND_RETRY_INTERVAL = 5 * 1000;  // 5s

  /**
   * Next RPC request id; it starts at 1 so that 0, the value of an unset responseTo, never matches
   * a pending call.
   */
  private int mNextRequestId;
  private SparseArray<PendingRpc> mPendingRpcs;
  /**
   * Sequence counters for outgoing UDP audio and video packets; publish() resets both to 0.
   */
  private int mUdpAudioSeq;
  private int mUdpVideoSeq;

  private HandlerThread mNetworkThread;
  private Handler mNetworkHandler;
  /**
   * Reused buffer for reading the 4-byte length prefix on the read thread.
   */
  private byte[] mInputBuffer;

  private HandlerThread mUdpSendThread;
  private Handler mUdpSendHandler;

  private ExecutorService mReadThread;

  private Delegate mDelegate;

  private Tecate.StreamFrame[] mPrevAudioFrames;
  private int mPrevAudioFrameIndex;

  /**
   * Whether framed stream messages go over UDP; switchToTcp() clears it and nothing in this class
   * sets it again.
   */
  private boolean mUseUdp;
  /**
   * Handle to a native encoder, created in the constructor and freed in finalize().
   */
  private long mFec74Encoder;
  /**
   * FEC scheme for channel-0 audio; refreshed from the delegate after each stream control message.
   */
  private Tecate.FEC.Type fecTypeForAudio;

  /**
   * Callbacks to the owner. Connection events and channel or control messages arrive on the
   * caller's Handler; stream messages arrive on the TCP read thread or the UDP thread.
   */
  public static interface Delegate {
    public void tecateReconnecting();
    public void tecateDidConnect();
    public void tecateDidDisconnect();
    public void handleTecateStreamMessageOnNetworkThread(Tecate.StreamMessage msg,
        byte[] rawUDP);
    public void handleTecateChannelMessage(Tecate.ChannelMessage msg);
    public void handleTecateStreamControlMessage(Tecate.StreamControlMessage msg);
    public Tecate.FEC.Type getFecTypeForAudio();
  }

  /**
   * Frees the native encoder when the client is garbage collected, since no other method releases
   * it.
   */
  protected void finalize() throws Throwable
  {
    try {
      Native.fec74DeleteEncoder(mFec74Encoder);
    } finally {
      super.finalize();
    }
  }

  /**
   * Starts the network and UDP HandlerThreads and the single read thread at maximum priority; no
   * socket is opened until connect().
   */
  public TecateClient(Handler handler, String tecateHost, Delegate delegate, String debug) {
    mHandler = handler;
    mHostPort = tecateHost;
    mDebug = debug;
    mName = AppState.INSTANCE.getActiveUser().getDisplayName();

    mUdpSocket = null;
    mSocket = null;
    mOutput = null;
    mReconnectTry = 0;
    mTotalDisconnects = 0;
    mInputBuffer = new byte[64*1024];

    mNextRequestId = 1;
    mPendingRpcs = new SparseArray<PendingRpc>();

    mNetworkThread = new HandlerThread("TecateClient.mNetworkThread");
    mNetworkThread.setPriority(Thread.MAX_PRIORITY);
    mNetworkThread.start();
    mNetworkHandler = new Handler(mNetworkThread.getLooper());

    mUdpSendThread = new HandlerThread("TecateClient.mUdpSendThread");
    mUdpSendThread.setPriority(Thread.MAX_PRIORITY);
    mUdpSendThread.start();
    mUdpSendHandler = new Handler(mUdpSendThread.getLooper());

    // One worker with an unbounded queue, so a new connection's read loop only starts after the
    // previous one has ended; tasks offered after shutdownNow are silently dropped by
    // DiscardPolicy.
    mReadThread = new ThreadPoolExecutor(
        1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
        new Util.NamedThreadFactory("TecateClient.mReadThread"),
        new ThreadPoolExecutor.DiscardPolicy());

    mDelegate = delegate;

    mPrevAudioFrames = new Tecate.StreamFrame[AUDIO_FRAME_DUPE_BUFFER_SIZE];
    mPrevAudioFrameIndex = 0;

    mUseUdp = true;
    mFec74Encoder = Native.fec74NewEncoder();

    // Audio starts on repetition FEC until a stream control message makes the delegate choose
    // otherwise.
    fecTypeForAudio = Tecate.FEC.Type.OKH_REPETITION;
  }

  public String hostport() {
    return mHostPort;
  }

  public long getLastPing() {
    return mLastPing;
  }

  /**
   * Posted so the blocking connect runs on the network thread; the outcome comes back as
   * tecateDidConnect, tecateReconnecting or tecateDidDisconnect on mHandler.
   */
  public void connect() {
    mNetworkHandler.post(new Runnable() {
      public void run() {
        doConnect();
      }
    });
  }

  public void disconnect(boolean clearDelegate) {

    // Clear delegate synchronously so that its calls aren't posted after
    // the call to tecateDidDisconnect().
    if (clearDelegate) {
      mMu.lock();
      mDelegate = null;
      mMu.unlock();
    }

    // Runs on the network thread after any sends already queued there; cancelling the scheduled
    // retry first keeps a backoff doConnect from reopening the socket. reconnect=false makes
    // doDisconnect report tecateDidDisconnect instead of retrying.
    mNetworkHandler.post(new Runnable() {
      public void run() {
        if (mReconnectHandle != null) {
          mNetworkHandler.removeCallbacks(mReconnectHandle);
          mReconnectHandle = null;
        }
        doDisconnect(null, false, false);
      }
    });

    // The quit requests are posted after the disconnect, so each thread drains its earlier work
    // before its looper stops.
    if (clearDelegate) {
      mNetworkHandler.post(new Runnable() {
        public void run() {
          mNetworkThread.quit();
        }
      });

      mUdpSendHandler.post(new Runnable() {
        public void run() {
          mUdpSendThread.quit();
        }
      });

      mReadThread.shutdownNow();
    }
  }

  /**
   * Sequence numbers restart at 0 for each publish, before the request is queued.
   */
  public void publish(Tecate.PublishRequest req, Rpc.Callback callback) {
    mUdpAudioSeq = 0;
    mUdpVideoSeq = 0;

    Tecate.RPCMessage.Builder b = Tecate.RPCMessage.newBuilder();
    b.setPublishRequest(req);
    sendRpc(b, callback);
  }

  public void stopPublish(Tecate.StopPublishingRequest req, Rpc.Callback callback) {
    Tecate.RPCMessage.Builder b = Tecate.RPCMessage.newBuilder();
    b.setStopPublishingRequest(req);
    sendRpc(b, callback);
  }

  public void subscribe(Tecate.SubscribeRequest req, Rpc.Callback callback) {
    Tecate.RPCMessage.Builder b = Tecate.RPCMessage.newBuilder();
    b.setSubscribeRequest(req);
    sendRpc(b, callback);
    // Subscribing starts UDP negotiation with no delay; negotiateUdpSend does nothing if the
    // config disables it.
    negotiateUdpSend(0);
  }

  public void listStreams(Tecate.ListStreamsRequest req, Rpc.Callback callback) {
    Tecate.RPCMessage.Builder b = Tecate.RPCMessage.newBuilder();
    b.setListStreamsRequest(req);
    sendRpc(b, callback);
  }

  public void openStream(Tecate.OpenStreamRequest req, Rpc.Callback callback) {
    Tecate.RPCMessage.Builder b = Tecate.RPCMessage.newBuilder();
    b.setOpenStreamRequest(req);
    sendRpc(b, callback);
  }

  public void closeStream(Tecate.CloseStreamRequest req, Rpc.Callback callback) {
    Tecate.RPCMessage.Builder b = Tecate.RPCMessage.newBuilder();
    b.setCloseStreamRequest(req);
    sendRpc(b, callback);
  }

  public void updateSharedSpace(Tecate.UpdateSharedSpaceRequest req, Rpc.Callback callback) {
    Tecate.RPCMessage.Builder b = Tecate.RPCMessage.newBuilder();
    b.setUpdateSharedSpaceRequest(req);
    sendRpc(b, callback);
  }

  public void sendStats(Tecate.SendStatsRequest req, Rpc.Callback callback) {
    Tecate.RPCMessage.Builder b = Tecate.RPCMessage.newBuilder();
    b.setSendStatsRequest(req);
    sendRpc(b, callback);
  }

  public void killStream(Tecate.KillStreamRequest req, Rpc.Callback callback) {
    Tecate.RPCMessage.Builder b = Tecate.RPCMessage.newBuilder();
    b.setKillStreamRequest(req);
    sendRpc(b, callback);
  }

  /**
   * Only messages carrying a frame can go over UDP; all others, and everything after
   * switchToTcp(), are wrapped in a Chunk and sent over TCP.
   */
  public void writeStreamMessage(final Tecate.StreamMessage msg) {
    mMu.lock();
    boolean useUdp = mUseUdp;
    mMu.unlock();
    if (useUdp && msg.hasFrame()) {
      doSendUDP(msg, false);
    } else {
      Tecate.Chunk c = Tecate.Chunk.newBuilder().setStreamMessage(msg).build();
      sendChunk(c, false);
    }
  }

  public void writeStreamControlMessage(final Tecate.StreamControlMessage msg) {
    Tecate.Chunk c = Tecate.Chunk.newBuilder().setStreamControlMessage(msg).build();
    sendChunk(c, false);
  }

  /**
   * Identifies this socket to the server after each connect; the reply is ignored.
   */
  private void setSocketInfo() {
    final String debug = String.format("%s - %s", mName, mDebug);
    final Tecate.SetSocketInfoRequest req =
        Tecate.SetSocketInfoRequest.newBuilder()
        .setUserId(AppState.INSTANCE.getMyId())
        .setDebug(debug)
        .setUserAgent(AppState.INSTANCE.userAgent)
        .build();
    final Tecate.RPCMessage.Builder b =
        Tecate.RPCMessage.newBuilder().setSetSocketInfoRequest(req);
    sendRpc(b, new Rpc.Callback() {
      public void done(Status status, Object ignored) {}
    });
  }

  /**
   * The callback is registered before sending so a fast reply can find it; the id ties the
   * server's responseTo back to this callback.
   */
  private void sendRpc(Tecate.RPCMessage.Builder m, Rpc.Callback callback) {
    final int rid = addPendingRpc(callback);
    m.setRequestId(rid);
    m.setApiVersion(9);
    final Tecate.Chunk chunk =
        Tecate.Chunk.newBuilder().setRpcMessage(m.build()).build();
    sendChunk(chunk, false);
  }

  /**
   * Callers pass false; the call reposts itself so that every write to mOutput happens on the
   * network thread and chunks never interleave.
   */
  private void sendChunk(final Tecate.Chunk chunk, boolean onNetworkThread) {
    if (!onNetworkThread) {
      mNetworkHandler.post(new Runnable() {
        public void run() {
          sendChunk(chunk, true);
        }
      });
      return;
    }
    // Wire format is a 4-byte big-endian length followed by the serialized chunk; the limit 2^23-1
    // = 8388607 keeps the length within the low 24 bits that readChunk keeps.
    int size = chunk.getSerializedSize();
    if (size > (1 << 23) - 1) {
      throw new RuntimeException("trying to send chunk that is too big!");
    }
    Status error;
    if (mOutput == null) {
      error = new Status(PBError.ErrorCode.NETWORK_ERROR, "socket not connected");
    } else {
      try {
        Util.Write32BE(size, mOutput);
        chunk.writeTo(mOutput);
        // Flushed per chunk because the 128-byte buffer would otherwise hold small messages back.
        mOutput.flush();
        return;
      } catch (IOException e) {
        loginfo("exception in socket write: " + e);
        Util.logException(TAG, e);
        error = new Status(PBError.ErrorCode.NETWORK_ERROR, "socket io error");
      }
    }

    // If the send failed, then inform the callback.
    if (chunk.hasRpcMessage()) {
      final int id = chunk.getRpcMessage().getRequestId();
      final PendingRpc rpc = getAndRemovePendingRpc(id);
      if (rpc != null) {
        final Status status = error;
        mHandler.post(new Runnable() {
          public void run() { if (rpc.callback != null) rpc.callback.done(status, null); }
        });
      }
    }

    // and post a disconnect.
    mNetworkHandler.post(new Runnable() {
      public void run() {
        doDisconnect(null, true, true);
      }
    });
  }

  // Precondition: msg.hasFrame() is true.
  // May be called on any thread.
  private void doSendUDP(final Tecate.StreamMessage msg, boolean onNetworkThread) {
    if (!onNetworkThread) {
      mNetworkHandler.post(new Runnable() {
        public void run() {
          doSendUDP(msg, true);
        }
      });
      return;
    }

    // mUdpSocket exists only between a connect and the next disconnect; frames outside that window
    // are dropped.
    if (mUdpSocket == null) {
      OKLog.i(TAG, "ignoring udp send, not connected");
      return;
    }

    try {

      // Channels 0 and 15 carry audio; everything else is sent as video.
      final boolean videoCall;
      if (msg.getChannel() == 0 ||
          msg.getChannel() == 15) {
        videoCall = false;
      } else {
        videoCall = true;
      }

      // Each frame is wrapped in a one-frame Payload; audio sends it whole while video slices its
      // bytes.
      Tecate.UDPPacket.Payload payload =
          Tecate.UDPPacket.Payload.newBuilder().addFrames(msg.getFrame()).build();
      ByteString BSPayload = payload.toByteString();

      if (!videoCall) {
        Tecate.StreamFrame frame = msg.getFrame();

        Tecate.UDPPacket.Builder updPktB = Tecate.UDPPacket.newBuilder()
            .setStreamId(msg.getStreamId())
            .setChannel(msg.getChannel())
            .setPayload(BSPayload);

        Tecate.FEC.Type fecType ;

        // Channel 15 always uses repetition whatever type the delegate chose.
        if (msg.getChannel() == 15) {
          fecType = Tecate.FEC.Type.OKH_REPETITION;
        } else {
          fecType = fecTypeForAudio;
        }

        // A type other than the two handled sends nothing.
        switch(fecType) {
          case HAMMING_07_04:
            // The encoder takes the packet and may release zero or more encoded packets; each gets
            // its own audio sequence number and is sent as raw bytes.
            Native.fec74AddPacketToEncode(mFec74Encoder, updPktB.build().toByteArray());
            while(Native.fec74HasPacketToSend(mFec74Encoder) == true) {
              byte[] buff = Native.fec74getNextPacketByteArray(mFec74Encoder, mUdpAudioSeq);
              mUdpAudioSeq++;
              doSendOneUdpPacket(null, buff);  // Already encoded by the FEC encoder.
            }
            break;
          case OKH_REPETITION:
            // The seq is taken before the increment, so getSeq() below returns this packet's own
            // number.
            updPktB.setSeq(mUdpAudioSeq++);

            // Attaches up to two earlier frames so the receiver can recover a lost packet: the
            // frame from five sends ago with seq-5 and the previous frame with seq-1. With index
            // 2, slot 2 (five sends old, about to be overwritten) and slot 1 are read; empty slots
            // early in a stream are skipped.
            for (int i = 0; i < 2; ++i) {
              int ind;
              if (i == 0) {
                // Five audio frames ago
                ind = (AUDIO_FRAME_DUPE_BUFFER_SIZE +
                    mPrevAudioFrameIndex - 5) % AUDIO_FRAME_DUPE_BUFFER_SIZE;
              } else {
                // prev audio frame
                ind = (AUDIO_FRAME_DUPE_BUFFER_SIZE +
                    mPrevAudioFrameIndex - 1) % AUDIO_FRAME_DUPE_BUFFER_SIZE;
              }
              if (mPrevAudioFrames[ind] != null) {
                updPktB.addDupeSeq(updPktB.getSeq() - (i == 0 ? 5 : 1));
                updPktB.addDupeFrame(mPrevAudioFrames[ind]);
              }
            }
            // The current frame is stored only after the loop read this slot, since it held the
            // five-back frame.
            mPrevAudioFrames[mPrevAudioFrameIndex] = frame;
            mPrevAudioFrameIndex = (mPrevAudioFrameIndex + 1) % AUDIO_FRAME_DUPE_BUFFER_SIZE;
            doSendOneUdpPacket(updPktB.build(),null);  // Encode the packet to bytes
            break;
          default  :
            break;
        }

        return;
      }

      // Logic for video: split the payload over as many packets as needed.
      final int maxPayloadSize = 1337;
      // With a 3000-byte payload, ceil(3000/1337) = 3 packets cover bytes [0,1337), [1337,2674)
      // and [2674,3000).
      final int payloadSize = BSPayload.size();
      final int maxNumPackets = (int) Math.ceil(payloadSize / (double) maxPayloadSize);
      for (int i = 0; i < maxNumPackets; i++) {
        final int bytesLeft = payloadSize;
        final int fsp = i * maxPayloadSize;
        final int fep = Math.min((i + 1) * maxPayloadSize, bytesLeft);
        // Flag 0x1 marks a packet that continues a frame and 0x2 one followed by more, so the
        // three packets above get 2, 3 and 1; a single-packet frame gets 0.
        int flags = 0;
        if (i > 0) {
          flags |= 0x1;
        }
        if (i + 1 < maxNumPackets) {
          flags |= 0x2;
        }

        // Video always goes out as channel 1, and each slice consumes one video sequence number.
        final Tecate.UDPPacket.Builder updPktB = Tecate.UDPPacket.newBuilder()
            .setStreamId(msg.getStreamId())
            .setChannel(1)
            .setFlags(flags)
            .setSeq(mUdpVideoSeq++)
            .setPayload(BSPayload.substring(fsp, fep));
        if (msg.getFrame().getIsKeyframe()) {
          updPktB.setIsKeyframe(true);
        }

        final Tecate.UDPPacket updPkt = updPktB.build();

        doSendOneUdpPacket(updPkt, null);
      }

    } catch (SocketException e) {
      OKLog.i(TAG, "udp send exception: " + e);
    } catch (IOException e) {
      OKLog.i(TAG, "udp send exception: " + e);
    }
  }

  // Sends either a UDPPacket proto or an already encoded byte array.
  private void doSendOneUdpPacket(Tecate.UDPPacket updPkt, byte[] data) throws IOException {
    if(updPkt != null && data == null) {
      data = updPkt.toByteArray();
    }

    final DatagramPacket dp = new DatagramPacket(data, data.length, mAddr);
    mUdpSocket.send(dp);
  }

  private void doConnect() {
    // A second connect while a socket exists only reports connected again.
    if (mSocket != null) {
      OKLog.i(TAG, "connect called twice");
      sendDelegateDidConnect();
      return;
    }

    mFailed = false;
    loginfo("trying to connect to tecate: " + mHostPort);

    Util.HostPort hp;
    try {
      hp = Util.parseHostPort(mHostPort);
    } catch (Exception e) {
      loginfo("bad tecate host: " + mHostPort);
      // An unparsable host gives up without retry: reconnect=false with error=true leads to
      // tecateDidDisconnect.
      mNetworkHandler.post(new Runnable() {
        public void run() {
          doDisconnect(null, false, true);
        }
      });
      return;
    }

    try {
      // The address is resolved once it succeeds and reused for every reconnect and as the UDP
      // destination.
      if (mAddr == null || mAddr.isUnresolved()) {
        mAddr = new InetSocketAddress(hp.host, hp.port);
      }

      // mSocket is set before connecting so that if connect fails, doDisconnect, which ignores any
      // socket other than mSocket, still cleans up and retries.
      final Socket sock = new Socket();
      mSocket = sock;
      mSocket.setKeepAlive(true);
      mSocket.setTcpNoDelay(true);   // disable nagle, let us pack our packets as we do it
      mSocket.connect(mAddr, SOCKET_CONNECT_TIMEOUT);

      loginfo("connected to tecate tcp");


      mUdpSendReady = false;
      // bind(null) picks an ephemeral local port; the 3-second timeout makes blocking UDP receives
      // throw periodically instead of waiting forever.
      mUdpSocket = new DatagramSocket(null);
      mUdpSocket.bind(null);
      mUdpSocket.setSoTimeout(3000); // 3s in millisecond

      // Reset only after TCP connected, so the backoff keeps growing across consecutive failures.
      mReconnectTry = 0;
      mOutput = new BufferedOutputStream(mSocket.getOutputStream(), OUTPUT_BUFFER_SIZE);
      final InputStream is = mSocket.getInputStream();
      // The read loop gets this exact socket and stream so its eventual disconnect can be
      // recognized as stale once a newer socket replaces it.
      mReadThread.execute(new Runnable() {
        public void run() {
          doRead(sock, is);
        }
      });

      // setSocketInfo's chunk is posted to this network thread, so it is written after doConnect
      // returns and mOutput is set.
      setSocketInfo();
      sendDelegateDidConnect();

      // Cancel any earlier ping schedule so reconnects do not stack ping timers.
      if (mPingScheduledFuture != null) {
        mPingScheduledFuture.cancel(true);
      }
      final long period = 10;
      final Runnable f = new Runnable() {
        public void run() {
          Tecate.RPCMessage.Builder b = Tecate.RPCMessage.newBuilder();
          b.setPingRequest(Tecate.PingRequest.newBuilder().setDummy(1).build());
          final long sendTime = Util.now();
          sendRpc(b, new Rpc.Callback<Tecate.PingResponse>() {
            public void done(Status s, Tecate.PingResponse r) {
              if (s.ok()) {
                mLastPing = Util.now() - sendTime;
              }
            }
          });
        }
      };
      // Pings start immediately and repeat every 10 seconds through the app's main-thread wrapper;
      // each successful reply updates mLastPing.
      mPingScheduledFuture = AppState.INSTANCE.executor.scheduleAtFixedRate(
          AppState.INSTANCE.wrapOnMainThread(f), 0, period, TimeUnit.SECONDS);

    } catch (IOException e) {
      loginfo("error connecting to server: " + e.toString());
      mNetworkHandler.post(new Runnable() {
        public void run() {
          doDisconnect(null, true, true);
        }
      });
      return;
    }
  }

  /**
   * sock is the socket a read loop was using, or null for the current one. It closes that socket,
   * then acts only if it is still current and not already failed: it drops the UDP socket, ping
   * timer and output, and either reports tecateDidDisconnect or posts tecateReconnecting and
   * schedules doConnect.
   */
  private void doDisconnect(final Socket sock, boolean reconnect, boolean error) {
    final Socket s = (sock == null) ? mSocket : sock;
    if (s != null && !s.isClosed()) {
      try {
        loginfo("closing socket");
        s.close();
      } catch (IOException e) {
        OKLog.w(TAG, "socket close failed: " + e);
        Util.logException(TAG, e);
      }
    }

    loginfo("socket disconnected, reconnect=" + reconnect);

    // A socket already replaced by a newer connect is only closed; its disconnect must not tear
    // down the live connection.
    if (s != mSocket) {
      loginfo("ignoring stale socket disconnect");
      return;
    }

    if (mFailed) {
      // already been notified of this disconnection
      loginfo("socket already failed");
      return;
    }

    mUdpSendReady = false;
    if (mUdpSocket != null) {
      mUdpSocket.close();
      mUdpSocket = null;
    }

    if (mPingScheduledFuture != null) {
      mPingScheduledFuture.cancel(true);
      mPingScheduledFuture = null;
    }

    // Clearing mSocket lets the next doConnect proceed and makes sendChunk fail fast with
    // NETWORK_ERROR.
    mSocket = null;
    mOutput = null;

    // Short-circuit order matters: mReconnectTry counts only when reconnecting, and
    // mTotalDisconnects counts only when that try is still within MAX_RECONNECT_TRIES. Going past
    // either limit turns the reconnect into a reported error.
    if (!reconnect || ++mReconnectTry > MAX_RECONNECT_TRIES || ++mTotalDisconnects >= MAX_TOTAL_RECONNECTS) {
      if (reconnect) {
        loginfo("too many reconnects, giving up");
        error = true;
      }

      // A plain disconnect with error false leaves mFailed false, so a later disconnect can still
      // be reported.
      mFailed |= error;
      mHandler.post(new Runnable() {
        public void run() {
          Delegate d = getDelegate();
          if (d != null) {
            d.tecateDidDisconnect();
          }
        }
      });

    } else {
      mHandler.post(new Runnable() {
        public void run() {
          Delegate d = getDelegate();
          if (d != null) {
            d.tecateReconnecting();
          }
        }
      });

      // Backoff doubles per try and caps at 10 s: try 1 waits 2000 ms, try 2 4000 ms, try 3 8000
      // ms, try 4 and later 10000 ms.
      int reconnectWaitMs = Math.min(MAX_RECONNECT_WAIT,
          (int) Math.pow(2, Math.min(10, mReconnectTry)) * 1000);
      loginfo(String.format("reconnecting in %ds...", reconnectWaitMs / 1000));

      mReconnectHandle = new Runnable() {
        public void run() {
          doConnect();
        }
      };
      mNetworkHandler.postDelayed(mReconnectHandle, reconnectWaitMs);
    }
  }

  private static class SocketClosedException extends IOException { }
  private static class EndOfStreamException extends Exception { }

  /**
   * Blocks on the read thread until the socket ends or a read or parse fails, then posts
   * doDisconnect for its own socket with reconnect set.
   */
  private void doRead(final Socket sock, final InputStream is) {
    loginfo("read loop starting");
    try {
      while (true) {
        if (!sock.isConnected()) {
          loginfo("socket disconnected!");
          break;
        }

        if (sock.isClosed()) {
          loginfo("socket is closed!");
          break;
        }

        final Chunk chunk = readChunk(is);
        if (chunk != null) {
          handleChunk(chunk);
        }
      }
    } catch (SocketClosedException e) {
      // connection was closed locally
    } catch (Exception e) {
      loginfo("exception in socket read: " + e);
    }

    loginfo("read loop exiting");
    // Reached on every exit path, including end of stream, so the connection is always torn down
    // or retried once reading stops.
    mNetworkHandler.post(new Runnable() {
      public void run() {
        doDisconnect(sock, true, true);
      }
    });
  }

  /**
   * Runs on the UDP send thread after the UDP switch succeeds and occupies that thread until
   * mUdpSendReady clears or the socket closes. Each datagram is trimmed to its received length,
   * parsed as a UDPPacket and handed to the delegate along with its raw bytes.
   */
  private void doUdpRead(final DatagramSocket udpSocket) {
    final int bufferSize = 4096;
    byte[] buffer;
    DatagramPacket receivePacket;
    long lastKeepAliveSend = Util.now();

    try {
      buffer = new byte[bufferSize];
      receivePacket = new DatagramPacket(buffer, buffer.length);

      // mUdpSendReady is rechecked at least every 3 seconds because the socket timeout makes
      // receive throw, which the inner catch logs before looping.
      while (mUdpSendReady) {
        try {
          if (udpSocket.isClosed()) {
            break;
          }
          if (!udpSocket.isBound()) {
            break;
          }
          udpSocket.receive(receivePacket);

          // Copied because buffer is reused by the next receive while rawBytes goes to the
          // delegate.
          byte[] rawBytes = Arrays.copyOf(buffer, receivePacket.getLength());
          ByteArrayInputStream bais = new ByteArrayInputStream(rawBytes);

          Tecate.UDPPacket packet = Tecate.UDPPacket.parseFrom(bais);
          Tecate.StreamMessage msg = Tecate.StreamMessage.newBuilder().
              setUdpPacket(packet).
              build();

          Delegate d = getDelegate();
          if (d != null) {
            d.handleTecateStreamMessageOnNetworkThread(msg, rawBytes);
          }

          // Send an occasional packet as a keepalive so that we can receive more
          long now = Util.now();
          // Checked only after a packet arrives, since a timeout skips this block; a keepalive
          // goes out once more than 30000 Util.now() units have passed.
          if (now - 30 * 1000 > lastKeepAliveSend) {
            Tecate.UDPPacket keepAlivePacket = Tecate.UDPPacket.newBuilder()
                .setTrySendUdp(true)
                .build();
            doSendOneUdpPacket(keepAlivePacket, null);
            lastKeepAliveSend = now;
          }

        } catch (IOException e) {
          OKLog.w(TAG, "Exception while reading UDP packets: " + e.toString());
        }
      }
    } catch (Exception e) {
      Util.logException(e);
      return;
    }
  }

  /**
   * Permanent for this client: every later framed message goes over TCP.
   */
  public void switchToTcp() {
    mMu.lock();
    mUseUdp = false;
    mMu.unlock();
  }

  /**
   * Waits delay on mHandler, then runs the blocking probe on the UDP send thread. Every failure
   * path, including a receive timeout, schedules another attempt after
   * TRY_UDP_SEND_RETRY_INTERVAL, so attempts continue until the switch succeeds.
   */
  private void negotiateUdpSend(long delay) {
    if (!AppState.INSTANCE.getConfig().getShouldTryUdpSend()) {
      return;
    }

    mHandler.postDelayed(new Runnable() {
      public void run() {
        // Stops once an earlier attempt has succeeded.
        if (mUdpSendReady) {
          return;
        }

        // Use the send thread
        mUdpSendHandler.post(new Runnable() {
          public void run() {
            try {
              // Send a first packet, then wait for the response.
              Tecate.UDPPacket packet = Tecate.UDPPacket.newBuilder()
                  .setTrySendUdp(true)
                  .build();

              doSendOneUdpPacket(packet, null);

              loginfo("Send trySendUdp packet");

              // Now wait for reply
              byte[] receiveBuffer = new byte[1024];
              DatagramPacket receivePacket = new DatagramPacket(receiveBuffer,
                  receiveBuffer.length);
              loginfo("Trying to receive on " + mUdpSocket.getLocalSocketAddress());
              // Blocks up to the 3-second socket timeout set in doConnect; a timeout throws and
              // leads to a retry.
              mUdpSocket.receive(receivePacket);

              loginfo("Datagram packet has length: " + receivePacket.getLength());

              Tecate.UDPPacket result = Tecate.UDPPacket.parseFrom(
                  new ByteArrayInputStream(Arrays.copyOf(receiveBuffer,
                      receivePacket.getLength())));

              // The reply names the UDP peer the server saw; sending it back in a
              // SwitchProtocolRequest asks the server to use that peer for audio.
              if (result.hasTrySendUdpReady()) {
                // Tell tecate to set this peer as the destination
                Tecate.UDPPeer peer = result.getTrySendUdpReady();
                loginfo("Peer: " + peer.getHost() + ":" + peer.getPort());

                Tecate.SwitchProtocolRequest switchReq = Tecate.SwitchProtocolRequest.newBuilder()
                    .setUseAudioUdp(true)
                    .setUdpPeer(peer)
                    .build();

                sendRpc(
                    Tecate.RPCMessage.newBuilder().setSwitchProtocolRequest(switchReq),
                    new Rpc.Callback() {
                      public void done(Status status, Object resp) {
                        if (status.ok()) {
                          loginfo("Successfully switched to UDP");
                          // Set before starting doUdpRead, whose loop runs only while this is
                          // true.
                          mUdpSendReady = true;
                          mUdpSendHandler.post(new Runnable() {
                            public void run() {
                              doUdpRead(mUdpSocket);
                            }
                          });
                          Analytics.track("udp_receive");
                        } else {
                          // Retry
                          negotiateUdpSend(TRY_UDP_SEND_RETRY_INTERVAL);
                        }
                      }
                    });
              } else {
                // Retry
                negotiateUdpSend(TRY_UDP_SEND_RETRY_INTERVAL);
              }
            } catch (Exception e) {
              // Retry
              OKLog.w(TAG, "Error negotiating UDP send: " + e.toString());
              negotiateUdpSend(TRY_UDP_SEND_RETRY_INTERVAL);
            }
          }
        });
      }
    }, delay);
  }

  /**
   * Only the low 24 bits of the prefix form the length, matching sendChunk's limit; the top byte
   * is ignored. A length over MAX_CHUNK_SIZE throws, which ends the read loop and triggers a
   * reconnect. The body is parsed through a LimitedInputStream built with len.
   */
  private Chunk readChunk(InputStream is) throws IOException, EndOfStreamException {
    readFromStream(is, mInputBuffer, 0, 4);
    int len = Util.Read32BE(mInputBuffer, 0) & 0x00ffffff;
    if (len < 0 || len > MAX_CHUNK_SIZE) {
      throw new IOException("bad chunk length");
    }
    Chunk chunk = new Chunk();
    LimitedInputStream lis = new LimitedInputStream(is, len);
    chunk.chunk = Tecate.Chunk.parseFrom(lis);
    return chunk;
  }

  /**
   * Stream messages go to the delegate directly on the read thread; everything else is posted to
   * mHandler, where RPC callbacks run.
   */
  private void handleChunk(final Chunk chunk) {
    if (chunk.chunk.hasStreamMessage()) {
      Delegate d = getDelegate();
      if (d != null) {
        d.handleTecateStreamMessageOnNetworkThread(chunk.chunk.getStreamMessage(), null);
      }
    } else {
      mHandler.post(new Runnable() {
        public void run() {
          handleChunkUiThread(chunk);
        }
      });
    }
  }

  /**
   * Runs on mHandler.
   */
  private void handleChunkUiThread(final Chunk chunk) {
    if (chunk.chunk.hasRpcMessage()) {
      Tecate.RPCMessage m = chunk.chunk.getRpcMessage();
      // Removing the entry means a duplicate reply for the same id is logged and dropped.
      PendingRpc rpc = getAndRemovePendingRpc(m.getResponseTo());
      if (rpc == null) {
        OKLog.w(TAG, "no pending rpc for rpc " + m);
        return;
      }
      Status status = new Status(m.getStatus());
      if (rpc.callback != null) {
        // Checks run in order and a later match overwrites an earlier one; a message with none of
        // these set reaches the callback with a null reply.
        AbstractMessageLite reply = null;
        if (m.hasPublishResponse()) reply = m.getPublishResponse();
        if (m.hasSubscribeResponse()) reply = m.getSubscribeResponse();
        if (m.hasListStreamsResponse()) reply = m.getListStreamsResponse();
        if (m.hasStartRecordingResponse()) reply = m.getStartRecordingResponse();
        if (m.hasPingResponse()) reply = m.getPingResponse();
        if (m.hasSendStatsResponse()) reply = m.getSendStatsResponse();
        if (m.hasOpenStreamResponse()) reply = m.getOpenStreamResponse();
        if (m.hasCloseStreamResponse()) reply = m.getCloseStreamResponse();
        if (m.hasUpdateSharedSpaceResponse()) reply = m.getUpdateSharedSpaceResponse();
        if (m.hasKillStreamResponse()) reply = m.getKillStreamResponse();
        rpc.callback.done(status, reply);
      }

    } else {
      // Non-RPC chunks are dropped entirely once the delegate has been cleared.
      Delegate d = getDelegate();
      if (d != null) {
        if (chunk.chunk.hasChannelMessage()) {
          d.handleTecateChannelMessage(chunk.chunk.getChannelMessage());
        } else if (chunk.chunk.hasStreamControlMessage()) {
          d.handleTecateStreamControlMessage(chunk.chunk.getStreamControlMessage());
          // The delegate picks the audio FEC after seeing the control message; the new value
          // applies to the next channel-0 audio packet.
          fecTypeForAudio = d.getFecTypeForAudio();
          // Any value other than HAMMING_07_04 is logged as repetition.
          switch(fecTypeForAudio) {
            case HAMMING_07_04 :
              OKLog.i(TAG, "Update Fec for audio to HAMMING_07_04.");
              break;
            default  :
              OKLog.i(TAG, "Update Fec for audio to OKH_REPETITION.");
            break;
          }
        } else {
          OKLog.i(TAG, "unhandled chunk: " + chunk.toString());
        }
      }
    }
  }

  /**
   * Holder for a parsed chunk passed from the read thread to mHandler.
   */
  static class Chunk {
    Tecate.Chunk chunk;
  }

  private static class PendingRpc {
    Rpc.Callback callback;
  }

  /**
   * Ids are allocated and registered under mMu because callers run on different threads.
   */
  private int addPendingRpc(Rpc.Callback callback) {
    final PendingRpc p = new PendingRpc();
    p.callback = callback;
    int requestId;
    try {
      mMu.lock();
      requestId = mNextRequestId;
      mNextRequestId++;
      mPendingRpcs.put(requestId, p);
    } finally {
      mMu.unlock();
    }
    return requestId;
  }

  private PendingRpc getAndRemovePendingRpc(int requestId) {
    PendingRpc p = null;
    // Ids start at 1, so 0 from an unset responseTo returns null without touching the table.
    if (requestId > 0) {
      try {
        mMu.lock();
        p = mPendingRpcs.get(requestId);
        mPendingRpcs.delete(requestId);
      } finally {
        mMu.unlock();
      }
    }
    return p;
  }

  private void sendDelegateDidConnect() {
    mHandler.post(new Runnable() {
      public void run() {
        Delegate d = getDelegate();
        if (d != null) {
          d.tecateDidConnect();
        }
      }
    });
  }

  /**
   * Read under mMu so a delegate cleared by disconnect(true) is seen by the network, read and UDP
   * threads.
   */
  private Delegate getDelegate() {
    Delegate d;
    mMu.lock();
    d = mDelegate;
    mMu.unlock();
    return d;
  }

  /**
   * Prefixes the instance hash in hex and the debug label to tell clients apart in logs.
   */
  private void loginfo(String s) {
    OKLog.i(TAG, String.format("%x - %s: %s", hashCode(), mDebug, s));
  }

  /**
   * Reads len bytes from the given stream into the given buffer.  Blocks until full len bytes
   * have been read or the stream is closed.
   *
   * @param is
   * @param buf
   * @param off  offset in case you are reusing the same buf array
   * @param len
   * @return Number of bytes actually written to the buffer, of course len.
   * @throws IOException
   */
  private static int readFromStream(InputStream is, byte[] buf, int off, int len)
      throws IOException {
    // Loops because read may return fewer bytes than asked; end of stream throws
    // SocketClosedException, which doRead treats like a local close.
    int n = 0;
    while (n < len) {
      int rr = is.read(buf, off, len - n);
      if (rr < 0) {
        throw new SocketClosedException();
      }
      n += rr;
      off += rr;
    }
    return n;
  }
}
