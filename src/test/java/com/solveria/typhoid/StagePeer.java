package com.solveria.typhoid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.protobuf.ByteString;
import com.solveria.typhoid.views.CameraPreviewView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.StubServers;

/**
 * For the stage tests: another member of the room outside the app, with its own session on the API
 * stub and its own connection to the Tecate stub (raw chunks, as TecateClient frames them), and the
 * device the app's camera and microphone read.
 */
final class StagePeer {
    final String userId;
    private final String mSid;
    private final Socket mSocket;
    private final DataOutputStream mOut;
    private final List<Tecate.Chunk> mReceived = new CopyOnWriteArrayList<>();
    private int mNextRequest;

    private StagePeer(String userId, String sid) throws IOException, InterruptedException {
        this.userId = userId;
        mSid = sid;
        String[] hp = StubServers.tecate.split(":");
        mSocket = new Socket(hp[0], Integer.parseInt(hp[1]));
        mOut = new DataOutputStream(mSocket.getOutputStream());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (DataInputStream in = new DataInputStream(mSocket.getInputStream())) {
                    while (true) {
                        byte[] body = new byte[in.readInt() & 0x00ffffff];
                        in.readFully(body);
                        mReceived.add(Tecate.Chunk.parseFrom(body));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        rpc(Tecate.RPCMessage.newBuilder().setSetSocketInfoRequest(Tecate.SetSocketInfoRequest.newBuilder().setUserId(userId)));
    }

    /** Logs in on the API stub and connects to the Tecate stub. */
    static StagePeer logIn(String login, String password) throws Exception {
        HttpURLConnection c = RoomScreen.post("/login", null, new JSONObject().put("login", login).put("password", password));
        String sid = null;
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            for (String cookie : "Set-Cookie".equalsIgnoreCase(h.getKey()) ? h.getValue() : List.<String>of()) {
                if (cookie.startsWith("pb.sid=")) sid = cookie.substring(7, cookie.indexOf(';'));
            }
        }
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return new StagePeer(reply.getJSONObject("data").getJSONObject("user").getString("id"), sid);
    }

    /** A controller call with this member's session; returns its "data". */
    JSONObject call(String path, JSONObject body) throws Exception {
        HttpURLConnection c = RoomScreen.post(path, mSid, body);
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (!reply.getBoolean("success")) throw new AssertionError(path + ": " + reply);
        return reply.optJSONObject("data");
    }

    /** Makes a room with this member and the given user in it; returns its id. */
    String createRoomWith(String userId) throws Exception {
        return call("/room", new JSONObject().put("title", "Stage").put("userIds", new JSONArray().put(userId))).getString("roomId");
    }

    /** Sends one RPC and waits for its reply (the app's looper keeps running meanwhile). */
    Tecate.RPCMessage rpc(Tecate.RPCMessage.Builder m) throws IOException, InterruptedException {
        int id = ++mNextRequest;
        send(Tecate.Chunk.newBuilder().setRpcMessage(m.setRequestId(id).setApiVersion(9)).build());
        Tecate.Chunk[] reply = new Tecate.Chunk[1];
        Screens.await("reply " + id, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return (reply[0] = find(new Predicate<Tecate.Chunk>() {
                    @Override
                    public boolean test(Tecate.Chunk c) {
                        return c.getRpcMessage().getResponseTo() == id;
                    }
                })) != null;
            }
        });
        return reply[0].getRpcMessage();
    }

    synchronized void send(Tecate.Chunk c) throws IOException {
        mOut.writeInt(c.getSerializedSize());
        c.writeTo(mOut);
        mOut.flush();
    }

    /** Publishes this member's camera in the room and puts its tile on the stage; returns the stream id. */
    int goLiveOnStage(String roomId) throws Exception {
        int stream = rpc(Tecate.RPCMessage.newBuilder().setPublishRequest(Tecate.PublishRequest.newBuilder()
                .setName(roomId + userId + System.currentTimeMillis()).setPublisherId(userId).addTags(roomId)
                .setMetadata(Tecate.StreamMetadata.newBuilder().setRate(15).setWidth(80).setHeight(60))))
                .getPublishResponse().getStreamId();
        Tecate.UpdateSharedSpaceRequest add = Tecate.UpdateSharedSpaceRequest.newBuilder().setStreamId(openStage(roomId))
                .setUpdate(Tecate.SharedSpaceUpdate.newBuilder().setType(Tecate.SharedSpaceUpdate.Type.ADD).setExecutorId(userId)
                        .addTiles(Tecate.MediaTile.newBuilder().setId(userId.hashCode() & 0xffff).setType(Tecate.MediaTile.Type.STREAM)
                                .setPublisherId(userId).setFeaturerId(userId))).build();
        call("/room/" + roomId + "/sharedSpace", new JSONObject().put("update", Base64.getMimeEncoder().encodeToString(add.toByteArray())));
        return stream;
    }

    /** One frame of this member's stream. */
    void sendFrame(int streamId, int channel, byte[] data) {
        try {
            send(Tecate.Chunk.newBuilder().setStreamMessage(Tecate.StreamMessage.newBuilder().setStreamId(streamId)
                    .setChannel(channel).setFrame(Tecate.StreamFrame.newBuilder().setData(ByteString.copyFrom(data)))).build());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The last chunk received that matches, or null. */
    Tecate.Chunk find(Predicate<Tecate.Chunk> p) {
        Tecate.Chunk found = null;
        for (Tecate.Chunk c : mReceived) {
            if (p.test(c)) found = c;
        }
        return found;
    }

    /** Opens the room's stage stream; its id goes with every stage update. */
    int openStage(String roomId) throws Exception {
        return rpc(Tecate.RPCMessage.newBuilder().setOpenStreamRequest(Tecate.OpenStreamRequest.newBuilder()
                .setName("sharedspace_" + roomId).setCreate(true).addTags(roomId)))
                .getOpenStreamResponse().getStream().getStreamId();
    }

    /** The room's stage as the server last sent it to this member. */
    Tecate.SharedSpaceMetadata stage() {
        Tecate.Chunk c = find(new Predicate<Tecate.Chunk>() {
            @Override
            public boolean test(Tecate.Chunk x) {
                return x.getStreamMessage().hasSharedSpaceMetadata() || x.getStreamMessage().getMetadata().hasSharedSpace();
            }
        });
        if (c == null) return Tecate.SharedSpaceMetadata.getDefaultInstance();
        Tecate.StreamMessage m = c.getStreamMessage();
        return m.hasSharedSpaceMetadata() ? m.getSharedSpaceMetadata() : m.getMetadata().getSharedSpace();
    }

    /** Subscribes to the room's stream published by the given user (or streamer); returns its id. */
    int subscribe(String roomId, String publisherId) throws Exception {
        Tecate.AStream[] stream = new Tecate.AStream[1];
        Screens.await("a stream of " + publisherId, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                try {
                    for (Tecate.AStream s : rpc(Tecate.RPCMessage.newBuilder().setListStreamsRequest(
                            Tecate.ListStreamsRequest.newBuilder().addTags(roomId))).getListStreamsResponse().getActiveStreamsList()) {
                        if (s.getPublisherId().equals(publisherId)) stream[0] = s;
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return stream[0] != null;
            }
        });
        rpc(Tecate.RPCMessage.newBuilder().setSubscribeRequest(Tecate.SubscribeRequest.newBuilder()
                .setName(stream[0].getName()).addChannels(0).addChannels(1)));
        return stream[0].getStreamId();
    }

    /** The stream's metadata as received so far, merged. */
    Tecate.StreamMetadata metadata(int streamId) {
        Tecate.StreamMetadata.Builder b = Tecate.StreamMetadata.newBuilder();
        for (Tecate.Chunk c : mReceived) {
            if (c.getStreamMessage().getStreamId() == streamId && c.getStreamMessage().hasMetadata()) {
                b.mergeFrom(c.getStreamMessage().getMetadata());
            }
        }
        return b.build();
    }

    // ---- the app's device ----

    /** One front camera, and a microphone that gives 20 ms of a tone per read, in real time. */
    static void installDevice() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int mSample;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                int n = Math.min(buffer.remaining(), sizeInBytes) & ~1;
                for (int i = 0; i < n; i += 2) {
                    short v = (short) (8000 * Math.sin(mSample++ * 2 * Math.PI * 440 / 16000));
                    buffer.put((byte) v).put((byte) (v >> 8));
                }
                return n;
            }
        });
    }

    /** Logs the app in and opens the room on its screen, until the room's stage stream is open. */
    static MainActivity openRoom(String login, String password, String roomId) throws InterruptedException {
        MainActivity main = Screens.logIn(login, password);
        main.enterRoom(AppState.INSTANCE.getOrInsertRoom(roomId), 0);
        Screens.await("the room's stage", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomManager.INSTANCE.getSharedStream() != null;
            }
        });
        return main;
    }

    /**
     * Acts as the camera under the app's preview: its surface becomes available, then frames come
     * until done holds.
     */
    static void filmUntil(Activity screen, String what, BooleanSupplier done) throws InterruptedException {
        CameraPreviewView[] preview = new CameraPreviewView[1];
        Screens.await("my camera's preview", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return (preview[0] = find(screen.getWindow().getDecorView(), CameraPreviewView.class)) != null;
            }
        });
        preview[0].getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        Camera.PreviewCallback camera = (Camera.PreviewCallback) preview[0].getSurfaceTextureListener();
        Camera device = Camera.open(0);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Screens.await(what, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                frame[0]++;
                camera.onPreviewFrame(frame, device);
                return done.getAsBoolean();
            }
        });
    }

    /** A tap on the room's camera switch (the switch reports it 100 ms later). */
    static void tapCameraSwitch(Activity screen) {
        ViewGroup cameraSwitch = screen.findViewById(R.id.liveModeToggle);
        View track = cameraSwitch.getChildAt(2);   // the scroller that takes the touches
        long now = SystemClock.uptimeMillis();
        track.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The first view of the given type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
