// Stand-in for YouTube as the app uses it (YTSearchFragment's search and top videos,
// Util.getYoutubeVideoUrl's stream URL), over the videos the run registers itself:
//   GET  /feeds/api/videos?q=WORDS&start-index=1&max-results=N   search (GData v2 "jsonc" form)
//   GET  /feeds/api/standardfeeds/most_popular?max-results=N     top videos, most viewed first
//   GET  /get_video_info?video_id=ID     form-encoded: status, title, length_seconds,
//                                        url_encoded_fmt_stream_map (itag, type, quality, url)
//   POST /videos {id,title,author,durationSeconds,views}         registers a video
//   PUT  /media/ID.mp4 and /media/ID.jpg                          its bytes; GET serves them
// Search matches every word of q against title and author, case-insensitively.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

public class YouTubeServer {
    private final HttpServer http;
    private final String base;
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new LinkedHashMap<>();

    YouTubeServer(int port) throws IOException {
        base = StubServers.url(port);
        http = StubServers.http(port, new StubServers.Handler() {
            @Override
            public void handle(HttpExchange x) throws Exception {
                YouTubeServer.this.handle(x);
            }
        });
    }

    void stop() {
        http.stop(0);
    }

    /** Registers a video (bytes may be null: its URLs then answer 404). */
    public synchronized void register(String id, String title, String author, int durationSeconds, long views,
            byte[] mp4, byte[] jpg) throws Exception {
        videos.put(id, new JSONObject().put("id", id).put("title", title).put("author", author)
                .put("durationSeconds", durationSeconds).put("views", views));
        if (mp4 != null) media.put(id + ".mp4", mp4);
        if (jpg != null) media.put(id + ".jpg", jpg);
    }

    private synchronized void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        Map<String, String> q = StubServers.query(x.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.equals("/videos")) {
            JSONObject v = new JSONObject(new String(StubServers.readAll(x.getRequestBody()), StandardCharsets.UTF_8));
            register(v.getString("id"), v.getString("title"), v.optString("author"), v.optInt("durationSeconds"), v.optLong("views"), null, null);
            StubServers.send(x, 201, "application/json", v.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/media/") && method.equals("PUT")) {
            media.put(path.substring(7), StubServers.readAll(x.getRequestBody()));
            StubServers.send(x, 201, null, new byte[0]);
        } else if (path.startsWith("/media/")) {
            byte[] b = media.get(path.substring(7));
            if (b == null) StubServers.send(x, 404, "text/plain", "not found".getBytes());
            else StubServers.send(x, 200, path.endsWith(".mp4") ? "video/mp4" : "image/jpeg", b);
        } else if (path.equals("/feeds/api/videos") || path.equals("/feeds/api/standardfeeds/most_popular")) {
            List<JSONObject> found = new ArrayList<>();
            String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            for (JSONObject v : videos.values()) {
                String text = (v.getString("title") + " " + v.optString("author")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) all &= text.contains(w);
                if (all) found.add(v);
            }
            if (path.endsWith("most_popular")) found.sort(Comparator.comparingLong(new ToLongFunction<JSONObject>() {
                @Override
                public long applyAsLong(JSONObject v) {
                    return -v.optLong("views");
                }
            }));
            int start = Math.max(1, Integer.parseInt(q.getOrDefault("start-index", "1")));
            // max-results is used as given, with no upper cap, whereas GData v2 limited it to 50.
            int max = Integer.parseInt(q.getOrDefault("max-results", "25"));
            JSONArray items = new JSONArray();
            for (int i = start - 1; i < Math.min(found.size(), start - 1 + max); i++) {
                JSONObject v = found.get(i);
                String id = v.getString("id");
                items.put(new JSONObject().put("id", id).put("title", v.getString("title")).put("uploader", v.optString("author"))
                        .put("duration", v.getInt("durationSeconds")).put("viewCount", v.getLong("views"))
                        .put("thumbnail", new JSONObject().put("sqDefault", base + "/media/" + id + ".jpg").put("hqDefault", base + "/media/" + id + ".jpg")));
            }
            JSONObject data = new JSONObject().put("totalItems", found.size()).put("startIndex", start).put("itemsPerPage", max).put("items", items);
            StubServers.send(x, 200, "application/json; charset=utf-8",
                    new JSONObject().put("apiVersion", "2.1").put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/get_video_info")) {
            JSONObject v = videos.get(q.getOrDefault("video_id", ""));
            String body;
            if (v == null) {
                body = "status=fail&errorcode=100&reason=" + enc("This video does not exist.");
            } else {
                String id = v.getString("id");
                String stream = "itag=18&type=" + enc("video/mp4") + "&quality=medium&url=" + enc(base + "/media/" + id + ".mp4");
                body = "status=ok&video_id=" + id + "&title=" + enc(v.getString("title")) + "&author=" + enc(v.optString("author"))
                        + "&length_seconds=" + v.getInt("durationSeconds") + "&view_count=" + v.getLong("views")
                        + "&url_encoded_fmt_stream_map=" + enc(stream);
            }
            StubServers.send(x, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
        } else {
            StubServers.send(x, 404, "text/plain", "not found".getBytes());
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
