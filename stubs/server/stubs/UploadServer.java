// Stand-in for Amazon S3 as the app uses it: browser-style POST form uploads (key, AWSAccessKeyId,
// acl, policy, signature, Content-Type, file) checked against the policy that PicklebackServer
// signed into the upload token, and GET of the stored object at the token's public URL.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UploadServer {
    public static final String ACCESS_KEY_ID = "STUBACCESSKEY";
    private final byte[] secret = new byte[32];
    private final HttpServer http;
    private final String base;

    /** A stored object. */
    public static class Stored {
        public final String contentType;
        public final byte[] bytes;

        Stored(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final Map<String, Stored> objects = new ConcurrentHashMap<>();

    UploadServer(int port) throws IOException {
        new SecureRandom().nextBytes(secret);
        base = StubServers.url(port);
        http = StubServers.http(port, new StubServers.Handler() {
            @Override
            public void handle(HttpExchange x) throws Exception {
                UploadServer.this.handle(x);
            }
        });
    }

    void stop() {
        http.stop(0);
    }

    /**
     * An upload token (the S3UploadToken message as JSON) allowing one POST of at most maxBytes to
     * bucket/key, with a Content-Type starting with typePrefix, within an hour.
     */
    public JSONObject token(String bucket, String key, String typePrefix, long maxBytes) throws Exception {
        JSONObject policy = new JSONObject()
                .put("expiration", Instant.now().plusSeconds(3600).toString())
                .put("conditions", new JSONArray()
                        .put(new JSONObject().put("bucket", bucket))
                        .put(new JSONObject().put("key", key))
                        .put(new JSONObject().put("acl", "public-read"))
                        .put(new JSONArray().put("starts-with").put("$Content-Type").put(typePrefix))
                        .put(new JSONArray().put("content-length-range").put(0).put(maxBytes)));
        String p = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("url", base + "/" + bucket).put("key", key).put("accessKeyId", ACCESS_KEY_ID)
                .put("policy", p).put("signature", sign(p)).put("acl", "public-read")
                .put("publicUrl", publicUrl(bucket, key));
    }

    /** Where a bucket's objects are served: its objects' URLs are this, "/" and the key. */
    public String bucketUrl(String bucket) {
        return base + "/" + bucket;
    }

    public String publicUrl(String bucket, String key) {
        return bucketUrl(bucket) + "/" + key;
    }

    public Stored get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Stores an object directly (media the run registers itself). */
    public String put(String bucket, String key, String contentType, byte[] bytes) {
        objects.put(bucket + "/" + key, new Stored(contentType, bytes));
        return publicUrl(bucket, key);
    }

    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        if (x.getRequestMethod().equals("GET")) {
            // A missing key answers 404 with a plain-text body here, while S3 answers with an XML
            // Error document whose Code is NoSuchKey.
            Stored s = objects.get(path.substring(1));
            if (s == null) StubServers.send(x, 404, "text/plain", "NoSuchKey".getBytes());
            else StubServers.send(x, 200, s.contentType, s.bytes);
            return;
        }
        // Every method but GET and POST gets 405, whereas S3 also accepts PUT, HEAD and DELETE on
        // objects.
        if (!x.getRequestMethod().equals("POST")) {
            StubServers.send(x, 405, "text/plain", new byte[0]);
            return;
        }
        String bucket = path.substring(1).replaceAll("/+$", "");
        Map<String, String> form = new HashMap<>();
        Map<String, String> fileType = new HashMap<>();
        parseMultipart(x.getRequestHeaders().getFirst("Content-Type"), StubServers.readAll(x.getRequestBody()), form, fileType);
        String error = check(bucket, form, fileType);
        if (error != null) {
            // The reason after the colon goes into the Code element, unlike S3, which gives a bare
            // code such as AccessDenied and puts the reason in a Message element.
            StubServers.send(x, error.startsWith("AccessDenied") ? 403 : 400, "application/xml",
                    ("<Error><Code>" + error + "</Code></Error>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = form.get("key"), type = form.containsKey("Content-Type") ? form.get("Content-Type") : fileType.get("file");
        Stored s = new Stored(type, form.get("file").getBytes(StandardCharsets.ISO_8859_1));
        objects.put(bucket + "/" + key, s);
        x.getResponseHeaders().set("Location", publicUrl(bucket, key));
        // The ETag is the hex Java array hash of the bytes, not the MD5 hex digest S3 gives for a
        // simple upload.
        x.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(s.bytes)) + "\"");
        String status = form.getOrDefault("success_action_status", "204");
        if (status.equals("201")) {
            StubServers.send(x, 201, "application/xml", ("<PostResponse><Location>" + publicUrl(bucket, key)
                    + "</Location><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key></PostResponse>").getBytes(StandardCharsets.UTF_8));
        } else {
            StubServers.send(x, status.equals("200") ? 200 : 204, null, new byte[0]);
        }
    }

    /** Null when the form satisfies its signed policy, else an S3 error code. */
    private String check(String bucket, Map<String, String> form, Map<String, String> fileType) throws Exception {
        String policy = form.get("policy");
        if (!form.containsKey("file") || !form.containsKey("key") || policy == null) return "InvalidArgument";
        if (!ACCESS_KEY_ID.equals(form.get("AWSAccessKeyId")) || !sign(policy).equals(form.get("signature"))) {
            return "AccessDenied: SignatureDoesNotMatch";
        }
        JSONObject p = new JSONObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8));
        if (Instant.parse(p.getString("expiration")).isBefore(Instant.now())) return "AccessDenied: Policy expired";
        String type = form.containsKey("Content-Type") ? form.get("Content-Type") : fileType.getOrDefault("file", "");
        long size = form.get("file").length();
        JSONArray conditions = p.getJSONArray("conditions");
        // Only the listed conditions are checked, so form fields the policy does not name, such as
        // success_action_status, pass here, while S3 rejects a POST carrying fields its policy
        // does not cover.
        for (int i = 0; i < conditions.length(); i++) {
            Object c = conditions.get(i);
            if (c instanceof JSONObject) {
                JSONObject o = (JSONObject) c;
                String name = o.keys().next();
                String have = name.equals("bucket") ? bucket : form.get(name);
                if (!o.getString(name).equals(have)) return "AccessDenied: Invalid according to Policy (" + name + ")";
            } else {
                JSONArray a = (JSONArray) c;
                if (a.getString(0).equals("starts-with") && !type.startsWith(a.getString(2))) {
                    return "AccessDenied: Invalid according to Policy (Content-Type)";
                }
                // A file below the range's minimum also gives EntityTooLarge, where S3 answers
                // EntityTooSmall.
                if (a.getString(0).equals("content-length-range") && (size < a.getLong(1) || size > a.getLong(2))) {
                    return "EntityTooLarge";
                }
            }
        }
        return null;
    }

    /** Form fields as ISO-8859-1 strings (one char per byte); file parts' own Content-Type into fileType. */
    private static void parseMultipart(String contentType, byte[] body, Map<String, String> form, Map<String, String> fileType) {
        if (contentType == null || !contentType.contains("boundary=")) return;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String headers = part.substring(0, h), value = part.substring(h + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            form.put(name.group(1), value);
            java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            if (type.find()) fileType.put(name.group(1), type.group(1));
        }
    }
}
