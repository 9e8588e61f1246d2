// Stand-in for the Tecate media server (TecateClient's peer): TCP on 127.0.0.1, each frame a 4-byte
// big-endian length and one Tecate.Chunk. It answers every RPC the app sends, keeps per room (tag) the
// published streams, the connections listening to the room's stream list and the room's shared space
// ("stage"), relays each publisher's frames and metadata to its subscribers, and takes the stage calls
// the controller receives (PicklebackServer.StageListener: UpdateSharedSpace, Play/Pause/SeekRoomVideo).
// A VIDEO tile put on stage gets a server-side "streamer_" stream whose metadata carries the play state,
// duration and playhead (no picture frames). No UDP: the stub config turns should_try_udp_send off, and
// a publisher whose UDP is never acknowledged goes over TCP after 5 s. Publish keys and tokens are taken
// as given; a token is checked against the controller when one is sent.
package stubs;

import com.google.protobuf.ByteString;
import com.solveria.typhoid.Tecate;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One accept thread hands each TCP connection to its own reader thread, which parses each
 * length-prefixed Chunk and dispatches RPC, stream and stream-control messages; these, onStage and
 * the streamer timer all run under this object's monitor, which guards the stream, listener and
 * space maps. rpc asks the controller about a token before taking that monitor, sends its reply,
 * then runs queued pushes, so a client gets the reply before the live flag, metadata or stage
 * state that follows it. When a connection closes, gone ends its published streams and drops its
 * subscriptions, listener and opener entries. Stage changes go from onStage to apply, which may
 * start or end streamer streams before broadcasting the full state.
 */
public class TecateServer implements PicklebackServer.StageListener {
    static final int MAX_CHUNK = 100 * 1024;   // TecateClient drops the connection on anything larger
    static final int MAX_TILES = 4;
    static final String SHARED_SPACE_PREFIX = "sharedspace_", STREAMER_PREFIX = "streamer_";
    // PBError codes
    static final int NOT_FOUND = 3, PERMISSION_DENIED = 9, NOT_IMPLEMENTED = 21, TOO_MANY_MEDIA_TILES = 23;

    private final ServerSocket server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(StubServers.daemon("stub-tecate-timer"));
    private final PicklebackServer pickleback;
    private int nextId;

    private final Map<Integer, Stream> streams = new LinkedHashMap<>();
    private final Map<String, Set<Conn>> listeners = new HashMap<>();   // tag -> stream-list subscribers
    private final Map<String, Space> spaces = new HashMap<>();          // room id -> shared space

    /** One client connection (a TecateClient: "mgr", "publish" or "playstream"). */
    class Conn {
        final Socket socket;
        final DataOutputStream out;
        String userId = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(Tecate.Chunk c) {
            int size = c.getSerializedSize();
            if (size > MAX_CHUNK) {
                log("dropping a " + size + "-byte chunk for " + userId);
                return;
            }
            synchronized (out) {
                try {
                    out.writeInt(size);
                    c.writeTo(out);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A user's stream, a room's shared-space stream, or a streamer video. */
    static class Stream {
        final Tecate.AStream info;
        final Conn publisher;                        // null for shared-space and streamer streams
        final Tecate.StreamMetadata.Builder metadata;
        final Map<String, Sub> subs = new LinkedHashMap<>();
        // streamer state: playhead at playStart (ms clock) while PLAYING
        double playhead;
        long playStart;

        Stream(Tecate.AStream info, Conn publisher, Tecate.StreamMetadata metadata) {
            this.info = info;
            this.publisher = publisher;
            this.metadata = metadata.toBuilder();
        }

        String room() {
            return info.getTagsCount() > 0 ? info.getTags(0) : "";
        }
    }

    static class Sub {
        final String id;
        final Conn conn;
        final List<Integer> channels;

        Sub(String id, Conn conn, List<Integer> channels) {
            this.id = id;
            this.conn = conn;
            this.channels = channels;
        }
    }

    static class Space {
        final Stream stream;
        final Set<Conn> openers = new HashSet<>();
        final Set<Conn> snapshotters = new HashSet<>();   // openers with the stage_snapshot capability
        final Tecate.SharedSpaceMetadata.Builder state =
                Tecate.SharedSpaceMetadata.newBuilder().setProps(Tecate.SharedSpaceProps.newBuilder().setEnlargedTileId(-1));

        Space(Stream stream) {
            this.stream = stream;
        }
    }

    public TecateServer(int port, PicklebackServer pickleback) throws IOException {
        this.pickleback = pickleback;
        server = new ServerSocket(port, 50, InetAddress.getByName(StubServers.HOST));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "stub-tecate");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        timer.shutdownNow();
        synchronized (this) {
            for (Stream s : streams.values()) {
                if (s.publisher != null) s.publisher.close();
                for (Sub sub : s.subs.values()) sub.conn.close();
            }
            for (Set<Conn> l : listeners.values()) for (Conn c : l) c.close();
            for (Space sp : spaces.values()) for (Conn c : sp.openers) c.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(s);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(c);
                    }
                }, "stub-tecate-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Conn c) {
        try (DataInputStream in = new DataInputStream(c.socket.getInputStream())) {
            while (true) {
                int len = in.readInt() & 0x00ffffff;
                byte[] body = new byte[len];
                in.readFully(body);
                Tecate.Chunk chunk = Tecate.Chunk.parseFrom(body);
                if (chunk.hasRpcMessage()) {
                    rpc(c, chunk.getRpcMessage());
                } else if (chunk.hasStreamMessage()) {
                    streamMessage(c, chunk.getStreamMessage());
                } else if (chunk.hasStreamControlMessage()) {
                    control(c, chunk.getStreamControlMessage());
                }
            }
        } catch (IOException e) {
            // end of stream or a broken connection
        } finally {
            c.close();
            gone(c);
        }
    }

    // ---- RPCs ----

    private void rpc(Conn c, Tecate.RPCMessage m) {
        Tecate.RPCMessage.Builder r = Tecate.RPCMessage.newBuilder().setResponseTo(m.getRequestId());
        String token = m.hasPublishRequest() ? m.getPublishRequest().getAuthToken()
                : m.hasSubscribeRequest() ? m.getSubscribeRequest().getAuthToken() : "";
        // the controller is asked before this server's lock is taken (it calls into this one the other way)
        String tokenUser = token.isEmpty() || pickleback == null ? null : pickleback.checkTecateToken(token);
        List<Runnable> then = new ArrayList<>();   // pushes that follow the reply
        synchronized (this) {
            if (m.hasSetSocketInfoRequest()) {
                c.userId = m.getSetSocketInfoRequest().getUserId();
            } else if (m.hasPingRequest()) {
                r.setPingResponse(Tecate.PingResponse.getDefaultInstance());
            } else if (!token.isEmpty() && !c.userId.equals(tokenUser)) {
                error(r, PERMISSION_DENIED, "bad token");
            } else if (m.hasPublishRequest()) {
                publish(c, m.getPublishRequest(), r, then);
            } else if (m.hasStopPublishingRequest()) {
                Stream s = streams.get(m.getStopPublishingRequest().getStreamId());
                if (s == null || s.publisher != c) {
                    error(r, NOT_FOUND, "no such stream");
                } else {
                    end(s);
                }
            } else if (m.hasSubscribeRequest()) {
                subscribe(c, m.getSubscribeRequest(), r, then);
            } else if (m.hasListStreamsRequest()) {
                Tecate.ListStreamsRequest q = m.getListStreamsRequest();
                for (String tag : q.getTagsList()) {
                    if (q.getUnsubscribe()) {
                        listeners.getOrDefault(tag, new HashSet<>()).remove(c);
                    } else if (q.getSubscribe()) {
                        listeners.computeIfAbsent(tag, new Function<String, Set<Conn>>() {
                            @Override
                            public Set<Conn> apply(String k) {
                                return new HashSet<>();
                            }
                        }).add(c);
                    }
                }
                Tecate.ListStreamsResponse.Builder l = Tecate.ListStreamsResponse.newBuilder();
                for (Stream s : streams.values()) {
                    if (!isSharedSpace(s) && !Collections.disjoint(s.info.getTagsList(), q.getTagsList())) {
                        l.addActiveStreams(s.info);
                    }
                }
                r.setListStreamsResponse(l);
            } else if (m.hasOpenStreamRequest()) {
                openStream(c, m.getOpenStreamRequest(), r, then);
            } else if (m.hasCloseStreamRequest()) {
                for (Space sp : spaces.values()) {
                    if (sp.stream.info.getStreamId() == m.getCloseStreamRequest().getStreamId()) {
                        sp.openers.remove(c);
                        sp.snapshotters.remove(c);
                    }
                }
                r.setCloseStreamResponse(Tecate.CloseStreamResponse.getDefaultInstance());
            } else if (m.hasSendStatsRequest()) {
                r.setSendStatsResponse(Tecate.SendStatsResponse.getDefaultInstance());
            } else if (m.hasKillStreamRequest()) {
                Tecate.KillStreamRequest k = m.getKillStreamRequest();
                Stream s = streams.get(k.getStreamId());
                if (s == null || s.publisher == null) {
                    error(r, NOT_FOUND, "no such stream");
                } else if (k.getPublishKey().isEmpty()) {
                    error(r, PERMISSION_DENIED, "a publish key is needed");
                } else {
                    s.publisher.send(control(Tecate.StreamControlMessage.newBuilder().setStreamId(s.info.getStreamId())
                            .setStreamKilled(Tecate.StreamControlMessage.Killed.newBuilder().setReason("killed by " + c.userId))));
                    end(s);
                    r.setKillStreamResponse(Tecate.KillStreamResponse.getDefaultInstance());
                }
            } else if (m.hasSwitchProtocolRequest()) {
                error(r, NOT_IMPLEMENTED, "UDP is not served here");
            } else {
                // update_shared_space_request too: stage updates go through the controller (onStage)
                error(r, NOT_IMPLEMENTED, "unknown request");
            }
            c.send(Tecate.Chunk.newBuilder().setRpcMessage(r).build());
            for (Runnable push : then) push.run();
        }
    }

    private void publish(Conn c, Tecate.PublishRequest p, Tecate.RPCMessage.Builder r, List<Runnable> then) {
        Tecate.AStream info = Tecate.AStream.newBuilder().setStreamId(++nextId).setName(p.getName())
                .setPublisherId(p.getPublisherId()).setPublisherName(p.getPublisherDebug()).addAllTags(p.getTagsList()).build();
        Stream s = new Stream(info, c, p.getMetadata());
        streams.put(info.getStreamId(), s);
        r.setPublishResponse(Tecate.PublishResponse.newBuilder().setStreamId(info.getStreamId()).setIsWaiting(false));
        announce(s, Tecate.ChannelMessage.newBuilder().setNewStream(info));
        then.add(new Runnable() {
            @Override
            public void run() {
                c.send(control(Tecate.StreamControlMessage.newBuilder().setStreamId(info.getStreamId()).setIsLive(true)));
            }
        });
    }

    private void subscribe(Conn c, Tecate.SubscribeRequest q, Tecate.RPCMessage.Builder r, List<Runnable> then) {
        Stream s = null;
        for (Stream x : streams.values()) {
            if (!isSharedSpace(x) && (x.info.getName().equals(q.getName())
                    || (!q.getStreamUrl().isEmpty() && q.getStreamUrl().equals(x.info.getStreamUrl())))) {
                s = x;
            }
        }
        if (s == null) {
            error(r, NOT_FOUND, "no such stream");
            return;
        }
        Sub sub = new Sub("sub" + (++nextId), c, q.getChannelsList());
        s.subs.put(sub.id, sub);
        r.setSubscribeResponse(Tecate.SubscribeResponse.newBuilder().setStream(s.info));
        final Stream st = s;
        // after the reply: the stored metadata to the subscriber, the new subscriber to the publisher
        then.add(new Runnable() {
            @Override
            public void run() {
                c.send(stream(Tecate.StreamMessage.newBuilder().setStreamId(st.info.getStreamId()).setMetadata(st.metadata)));
                if (st.publisher != null) {
                    st.publisher.send(control(Tecate.StreamControlMessage.newBuilder().setStreamId(st.info.getStreamId())
                            .setSubscriberUpdate(q.getInfo().toBuilder().setId(sub.id).setUserId(c.userId))));
                }
            }
        });
    }

    private void openStream(Conn c, Tecate.OpenStreamRequest q, Tecate.RPCMessage.Builder r, List<Runnable> then) {
        String room = q.getTagsCount() > 0 ? q.getTags(0) : q.getName().replaceFirst("^" + SHARED_SPACE_PREFIX, "");
        Space sp = spaces.get(room);
        if (sp == null && !q.getCreate()) {
            error(r, NOT_FOUND, "no such stream");
            return;
        }
        if (sp == null) {
            Tecate.AStream info = Tecate.AStream.newBuilder().setStreamId(++nextId).setName(q.getName())
                    .setPublisherId("").addTags(room).build();
            sp = new Space(new Stream(info, null, Tecate.StreamMetadata.getDefaultInstance()));
            spaces.put(room, sp);
            streams.put(info.getStreamId(), sp.stream);
        }
        sp.openers.add(c);
        if (q.getInfo().getCapabilities().getStageSnapshot()) {
            sp.snapshotters.add(c);
        }
        r.setOpenStreamResponse(Tecate.OpenStreamResponse.newBuilder().setStream(sp.stream.info));
        Tecate.Chunk state = stream(Tecate.StreamMessage.newBuilder().setStreamId(sp.stream.info.getStreamId())
                .setMetadata(Tecate.StreamMetadata.newBuilder().setSharedSpace(sp.state)));
        then.add(new Runnable() {
            @Override
            public void run() {
                c.send(state);
            }
        });
    }

    private static void error(Tecate.RPCMessage.Builder r, int code, String msg) {
        r.setStatus(Tecate.ErrorStatus.newBuilder().setCode(code).setMsg(msg));
    }

    // ---- media ----

    private synchronized void streamMessage(Conn c, Tecate.StreamMessage m) {
        Stream s = streams.get(m.getStreamId());
        if (s == null || s.publisher != c) {
            return;
        }
        if (m.hasMetadata()) {
            s.metadata.mergeFrom(m.getMetadata());
            for (Sub sub : s.subs.values()) {
                sub.conn.send(stream(Tecate.StreamMessage.newBuilder().setStreamId(m.getStreamId()).setMetadata(m.getMetadata())));
            }
        }
        // The app's publisher sends no picture size: the server reads it from the video keyframes, as
        // from a VP8 keyframe's header (ShadowNative's codec puts width and height first, 16 bits each).
        ByteString d = m.getFrame().getData();
        if (m.getChannel() == 1 && m.getFrame().getIsKeyframe() && d.size() >= 4) {
            int w = (d.byteAt(0) & 0xff) << 8 | d.byteAt(1) & 0xff, h = (d.byteAt(2) & 0xff) << 8 | d.byteAt(3) & 0xff;
            if (w != s.metadata.getWidth() || h != s.metadata.getHeight()) {
                streamMessage(c, Tecate.StreamMessage.newBuilder().setStreamId(m.getStreamId())
                        .setMetadata(Tecate.StreamMetadata.newBuilder().setWidth(w).setHeight(h)).build());
            }
        }
        if (m.hasFrame()) {
            for (Sub sub : s.subs.values()) {
                int channel = m.getChannel();
                if (channel == 1 && sub.channels.contains(2)) {
                    channel = 2;
                }
                if (sub.channels.contains(channel)) {
                    sub.conn.send(stream(Tecate.StreamMessage.newBuilder().setStreamId(m.getStreamId()).setChannel(channel)
                            .setFrame(m.getFrame())));
                }
            }
        }
    }

    /** A subscriber's keyframe request goes to the publisher. */
    private synchronized void control(Conn c, Tecate.StreamControlMessage m) {
        Stream s = streams.get(m.getStreamId());
        if (m.getSendKeyframe() && s != null && s.publisher != null) {
            s.publisher.send(control(Tecate.StreamControlMessage.newBuilder().setStreamId(m.getStreamId()).setSendKeyframe(true)));
        }
    }

    private synchronized void gone(Conn c) {
        for (Stream s : new ArrayList<>(streams.values())) {
            if (s.publisher == c) {
                end(s);
            }
            for (Sub sub : new ArrayList<>(s.subs.values())) {
                if (sub.conn == c) {
                    s.subs.remove(sub.id);
                    if (s.publisher != null) {
                        s.publisher.send(control(Tecate.StreamControlMessage.newBuilder().setStreamId(s.info.getStreamId())
                                .addSubscriberRemoved(sub.id)));
                    }
                }
            }
        }
        for (Set<Conn> l : listeners.values()) l.remove(c);
        for (Space sp : spaces.values()) {
            sp.openers.remove(c);
            sp.snapshotters.remove(c);
        }
    }

    /** Drops a stream; its publisher's STREAM tiles leave the room's stage once it has no stream there. */
    private void end(Stream s) {
        streams.remove(s.info.getStreamId());
        announce(s, Tecate.ChannelMessage.newBuilder().setEndStream(s.info));
        Space sp = spaces.get(s.room());
        if (sp == null || s.info.getPublisherId().startsWith(STREAMER_PREFIX)) {
            return;
        }
        for (Stream x : streams.values()) {
            if (x.room().equals(s.room()) && x.info.getPublisherId().equals(s.info.getPublisherId())) return;
        }
        Tecate.SharedSpaceUpdate.Builder u = Tecate.SharedSpaceUpdate.newBuilder().setType(Tecate.SharedSpaceUpdate.Type.REMOVE);
        for (Tecate.MediaTile t : sp.state.getTilesList()) {
            if (t.getType() == Tecate.MediaTile.Type.STREAM && t.getPublisherId().equals(s.info.getPublisherId())) {
                u.addTiles(Tecate.MediaTile.newBuilder().setId(t.getId()).setType(t.getType()));
            }
        }
        if (u.getTilesCount() > 0) {
            apply(sp, u.build());
        }
    }

    /** new_stream / end_stream to the connections listening to the stream's tags. */
    private void announce(Stream s, Tecate.ChannelMessage.Builder m) {
        Set<Conn> to = new HashSet<>();
        for (String tag : s.info.getTagsList()) to.addAll(listeners.getOrDefault(tag, new HashSet<>()));
        Tecate.Chunk c = Tecate.Chunk.newBuilder().setChannelMessage(m).build();
        for (Conn conn : to) conn.send(c);
    }

    private static boolean isSharedSpace(Stream s) {
        return s.info.getName().startsWith(SHARED_SPACE_PREFIX);
    }

    private static Tecate.Chunk stream(Tecate.StreamMessage.Builder m) {
        return Tecate.Chunk.newBuilder().setStreamMessage(m).build();
    }

    private static Tecate.Chunk control(Tecate.StreamControlMessage.Builder m) {
        return Tecate.Chunk.newBuilder().setStreamControlMessage(m).build();
    }

    // ---- the shared space ----

    /**
     * Applies an update as SharedSpace.applyLocalUpdate does (props first; UPDATE replaces tiles of the
     * same id and type; REMOVE goes by id; REPLACE clears, then adds), starts a streamer for each new
     * VIDEO tile and ends those of removed ones, then pushes the full state and the update to every
     * connection that opened the space. False, and nothing changed, when the tiles would pass the cap.
     */
    private boolean apply(Space sp, Tecate.SharedSpaceUpdate update) {
        List<Tecate.MediaTile> tiles = new ArrayList<>(sp.state.getTilesList());
        List<Tecate.MediaTile> before = new ArrayList<>(tiles);
        Tecate.SharedSpaceUpdate.Builder done = update.toBuilder().clearTiles();
        Tecate.SharedSpaceUpdate.Type type = update.getType();
        if (type == Tecate.SharedSpaceUpdate.Type.REMOVE_ALL || type == Tecate.SharedSpaceUpdate.Type.REPLACE) {
            tiles.clear();
        }
        for (Tecate.MediaTile t : update.getTilesList()) {
            if (type == Tecate.SharedSpaceUpdate.Type.ADD || type == Tecate.SharedSpaceUpdate.Type.REPLACE) {
                if (tiles.size() >= MAX_TILES) return false;
                t = startStreamerFor(sp, t);
                tiles.add(t);
            } else if (type == Tecate.SharedSpaceUpdate.Type.REMOVE) {
                final int id = t.getId();
                tiles.removeIf(new Predicate<Tecate.MediaTile>() {
                    @Override
                    public boolean test(Tecate.MediaTile x) {
                        return x.getId() == id;
                    }
                });
            } else if (type == Tecate.SharedSpaceUpdate.Type.UPDATE) {
                for (int i = 0; i < tiles.size(); i++) {
                    if (tiles.get(i).getId() == t.getId() && tiles.get(i).getType() == t.getType()) tiles.set(i, t);
                }
            }
            done.addTiles(t);
        }
        sp.state.clearTiles().addAllTiles(tiles);
        if (update.hasProps() && update.getProps().hasEnlargedTileId()) {
            int id = update.getProps().getEnlargedTileId();
            boolean known = tiles.stream().anyMatch(new Predicate<Tecate.MediaTile>() {
                @Override
                public boolean test(Tecate.MediaTile x) {
                    return x.getId() == id;
                }
            });
            sp.state.getPropsBuilder().setEnlargedTileId(id == -1 || known ? id : -1);
        }
        for (Tecate.MediaTile t : before) {
            if (t.getType() == Tecate.MediaTile.Type.VIDEO && tiles.stream().noneMatch(new Predicate<Tecate.MediaTile>() {
                @Override
                public boolean test(Tecate.MediaTile x) {
                    return x.getId() == t.getId();
                }
            })) {
                for (Stream s : new ArrayList<>(streams.values())) {
                    if (s.publisher == null && s.info.getPublisherId().equals(t.getPublisherId()) && !t.getPublisherId().isEmpty()) end(s);
                }
            }
        }
        Tecate.Chunk c = stream(Tecate.StreamMessage.newBuilder().setStreamId(sp.stream.info.getStreamId())
                .setSharedSpaceMetadata(sp.state).setSharedSpaceLastUpdate(done));
        for (Conn conn : sp.openers) conn.send(c);
        // one member able to take it, the one who made the change if they can, is asked for a picture of the stage
        Conn snapshotter = null;
        for (Conn conn : sp.snapshotters) {
            if (snapshotter == null || conn.userId.equals(update.getExecutorId())) snapshotter = conn;
        }
        if (snapshotter != null) {
            snapshotter.send(Tecate.Chunk.newBuilder().setChannelMessage(Tecate.ChannelMessage.newBuilder()
                    .setSnapshotStage(true).setServerTimestamp(System.currentTimeMillis())).build());
        }
        return true;
    }

    /**
     * A new VIDEO tile without a player gets a streamer stream in the room, sized and timed from the room
     * message it shows (its video or YouTube thumbnail size, its duration in seconds).
     */
    private Tecate.MediaTile startStreamerFor(Space sp, Tecate.MediaTile t) {
        if (t.getType() != Tecate.MediaTile.Type.VIDEO || !t.getPublisherId().isEmpty()) {
            return t;
        }
        JSONObject msg = new JSONObject();
        if (pickleback != null && !t.getMessageId().isEmpty()) {
            for (JSONObject m : pickleback.messages(sp.stream.room())) {
                if (m.optString("id").equals(t.getMessageId())) msg = m;
            }
        }
        int w = msg.optInt("videoWidth", msg.optInt("width")), h = msg.optInt("videoHeight", msg.optInt("height"));
        Tecate.StreamMetadata.Builder md = Tecate.StreamMetadata.newBuilder()
                .setStreamerVideoState(Tecate.StreamMetadata.StreamerVideoState.PAUSED)
                .setStreamerVideoDuration(msg.optLong("duration")).setStreamerVideoPlayhead(0);
        if (w > 0 && h > 0) {
            md.setWidth(w).setHeight(h);
        }
        int id = ++nextId;
        Tecate.AStream info = Tecate.AStream.newBuilder().setStreamId(id).setName(STREAMER_PREFIX + id)
                .setPublisherId(STREAMER_PREFIX + id).setPublisherName(t.getTitle()).addTags(sp.stream.room()).build();
        Stream s = new Stream(info, null, md.build());
        streams.put(id, s);
        announce(s, Tecate.ChannelMessage.newBuilder().setNewStream(info));
        return t.toBuilder().setPublisherId(info.getPublisherId()).build();
    }

    /** PlayRoomVideo / PauseRoomVideo / SeekRoomVideo move a streamer; the others see it in its metadata. */
    private void video(String room, String rpc, JSONObject req) throws PicklebackServer.Fail {
        Stream s = null;
        for (Stream x : streams.values()) {
            if (x.publisher == null && x.room().equals(room) && x.info.getPublisherId().equals(req.optString("streamId"))) s = x;
        }
        if (s == null) {
            throw new PicklebackServer.Fail(NOT_FOUND, "No such video");
        }
        Tecate.StreamMetadata.StreamerVideoState state = s.metadata.getStreamerVideoState();
        double playhead = playhead(s);
        if (rpc.equals("SeekRoomVideo")) {
            playhead = Math.max(0, req.optDouble("playhead", 0));
            if (state == Tecate.StreamMetadata.StreamerVideoState.DONE) state = Tecate.StreamMetadata.StreamerVideoState.PAUSED;
        } else if (rpc.equals("PauseRoomVideo")) {
            state = Tecate.StreamMetadata.StreamerVideoState.PAUSED;
        } else {
            if (state == Tecate.StreamMetadata.StreamerVideoState.DONE) playhead = 0;
            state = Tecate.StreamMetadata.StreamerVideoState.PLAYING;
        }
        setPlayhead(s, state, playhead);
    }

    private static double playhead(Stream s) {
        if (s.metadata.getStreamerVideoState() != Tecate.StreamMetadata.StreamerVideoState.PLAYING) return s.playhead;
        return s.playhead + (System.currentTimeMillis() - s.playStart) / 1000.0;
    }

    /** Stores the streamer's state and tells its subscribers; while playing the playhead is told every second. */
    private void setPlayhead(Stream s, Tecate.StreamMetadata.StreamerVideoState state, double playhead) {
        double duration = s.metadata.getStreamerVideoDuration();
        if (duration > 0 && playhead >= duration) {
            playhead = duration;
            state = Tecate.StreamMetadata.StreamerVideoState.DONE;
        }
        s.playhead = playhead;
        s.playStart = System.currentTimeMillis();
        Tecate.StreamMetadata md = Tecate.StreamMetadata.newBuilder().setStreamerVideoState(state)
                .setStreamerVideoPlayhead(playhead).build();
        s.metadata.mergeFrom(md);
        for (Sub sub : s.subs.values()) {
            sub.conn.send(stream(Tecate.StreamMessage.newBuilder().setStreamId(s.info.getStreamId()).setMetadata(md)));
        }
        if (state == Tecate.StreamMetadata.StreamerVideoState.PLAYING) {
            final long started = s.playStart;
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (TecateServer.this) {
                        if (streams.get(s.info.getStreamId()) == s && s.playStart == started
                                && s.metadata.getStreamerVideoState() == Tecate.StreamMetadata.StreamerVideoState.PLAYING) {
                            setPlayhead(s, Tecate.StreamMetadata.StreamerVideoState.PLAYING, playhead(s));
                        }
                    }
                }
            }, 1, TimeUnit.SECONDS);
        }
    }

    /** The controller's stage calls (PicklebackServer.StageListener), made for a member of the room. */
    @Override
    public synchronized void onStage(String roomId, String userId, String rpc, JSONObject req) throws Exception {
        if (!rpc.equals("UpdateSharedSpace")) {
            video(roomId, rpc, req);
            return;
        }
        Tecate.UpdateSharedSpaceRequest u =
                Tecate.UpdateSharedSpaceRequest.parseFrom(Base64.getMimeDecoder().decode(req.getString("update")));
        Space sp = spaces.get(roomId);
        if (sp == null || sp.stream.info.getStreamId() != u.getStreamId()) {
            throw new PicklebackServer.Fail(NOT_FOUND, "The stage of this room is not open");
        }
        if (!apply(sp, u.getUpdate())) {
            throw new PicklebackServer.Fail(TOO_MANY_MEDIA_TILES, "Too many tiles");
        }
    }

    private static void log(String s) {
        System.out.println("[tecate] " + s);
    }
}
