// Starts the local stand-ins for the servers the app talks to, all on 127.0.0.1:
//   PicklebackServer (the app's API, R.string.pb_host), ChannelServer (its socket.io channel),
//   UploadServer (S3 uploads and media URLs), YouTubeServer (YouTube search and video URLs),
//   TecateServer (the Tecate media server: live streams and the rooms' stages).
// Tests call start()/stop() in-process; stubs/run calls main().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServers {
    public static final String HOST = "127.0.0.1";
    public static final int PICKLEBACK_PORT = 8765, CHANNEL_PORT = 8766, UPLOAD_PORT = 8767, YOUTUBE_PORT = 8768, TECATE_PORT = 8769;

    /** host:port of the Tecate media server that rooms and tecate lookups name; set by whoever runs one. */
    public static volatile String tecate;

    public static PicklebackServer pickleback;
    public static ChannelServer channel;
    public static UploadServer uploads;
    public static YouTubeServer youtube;
    public static TecateServer media;

    private StubServers() {
    }

    /**
     * Starts every server once; later calls return at once. While another process holds the ports
     * (another test run on this machine) it waits for them, up to two minutes.
     */
    public static synchronized void start() throws Exception {
        if (pickleback != null) return;
        // Robolectric loads this class again in each of its sandboxes; the ports go to the newest.
        Object other = System.getProperties().get("stubs.stop");
        if (other instanceof Runnable) ((Runnable) other).run();
        System.getProperties().put("stubs.stop", new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                uploads = new UploadServer(UPLOAD_PORT);
                channel = new ChannelServer(CHANNEL_PORT);
                pickleback = new PicklebackServer(PICKLEBACK_PORT, channel, uploads);
                youtube = new YouTubeServer(YOUTUBE_PORT);
                media = new TecateServer(TECATE_PORT, pickleback);
                break;
            } catch (java.net.BindException e) {
                stop();
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(500);
            }
        }
        pickleback.stage = media;
        tecate = HOST + ":" + TECATE_PORT;
    }

    public static synchronized void stop() {
        if (pickleback != null) pickleback.stop();
        if (channel != null) channel.stop();
        if (uploads != null) uploads.stop();
        if (youtube != null) youtube.stop();
        if (media != null) media.stop();
        pickleback = null;
        channel = null;
        uploads = null;
        youtube = null;
        media = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stubs: pickleback " + url(PICKLEBACK_PORT) + ", socket.io " + url(CHANNEL_PORT)
                + ", uploads " + url(UPLOAD_PORT) + ", youtube " + url(YOUTUBE_PORT) + ", tecate " + tecate + " (Ctrl-C stops)");
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }));
        Thread.currentThread().join();
    }

    // ---- small HTTP helpers shared by the servers ----

    static String url(int port) {
        return "http://" + HOST + ":" + port;
    }

    interface Handler {
        void handle(HttpExchange x) throws Exception;
    }

    static HttpServer http(int port, Handler handler) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        s.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                try {
                    handler.handle(x);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (x.getResponseCode() < 0) send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    x.close();
                }
            }
        });
        s.setExecutor(Executors.newCachedThreadPool(daemon("stub-http-" + port)));
        s.start();
        return s;
    }

    /** Threads of this name that don't keep the JVM alive. */
    static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange x, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) x.getResponseHeaders().set("Content-Type", contentType);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = x.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** Decodes "a=1&b=x+y" into a map (the last value of a repeated name wins). */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Cookies from a "Cookie: a=1; b=2" header. */
    static Map<String, String> cookies(String header) {
        Map<String, String> m = new HashMap<>();
        if (header == null) return m;
        for (String c : header.split(";")) {
            int i = c.indexOf('=');
            if (i > 0) m.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
        }
        return m;
    }
}
