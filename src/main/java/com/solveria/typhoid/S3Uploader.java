/*
 * Uploads one stream as a multipart/form-data POST to the URL in an S3 upload token. The token's
 * key, access key id, acl, policy and signature are sent as form fields ahead of the file.
 * CustomS3UploadTask runs post off the UI thread. On success it stores the token's public URL in
 * the caller's UploadResult; an IOException becomes a failed Status. The body is streamed with a
 * fixed length, so ItemToUpload.length must match what the stream yields.
 */
package com.solveria.typhoid;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one stream to S3 with a browser-form POST that a server-issued token signs.
 */
public class S3Uploader {
    private static final String TAG = Util.getLogTag(S3Uploader.class);

    /**
     * url is set to the stored object's public URL once the upload succeeds.
     */
    public static class UploadResult {
        /**
         * Written on the background thread only after a 2xx answer; read it in the callback. It is
         * left untouched on failure.
         */
        public String url;
    }

    public static class ItemToUpload {
        final InputStream is;
        final String contentType;
        /**
         * Exact byte count of is; it sets the request's length and bounds how much is read.
         */
        final long length;
        final Pickleback.S3UploadToken token;
        final UploadResult result;

        public ItemToUpload(InputStream is, String contentType, long length,
                            Pickleback.S3UploadToken token, UploadResult result) {
            this.is = is;
            this.contentType = contentType;
            this.length = length;
            this.token = token;
            this.result = result;
        }
    }

    /**
     * Sends the item in the background and calls the callback once, on the UI thread. The item's
     * stream is closed either way.
     */
    public static class CustomS3UploadTask extends AsyncTask<ItemToUpload, Void, com.solveria.typhoid.Status> {
        private final Rpc.StatusCallback mCallback;

        public CustomS3UploadTask(Rpc.StatusCallback callback) {
            mCallback = callback;
        }

        @Override
        protected com.solveria.typhoid.Status doInBackground(ItemToUpload... items) {
            // Only the first item is sent; any further items passed to execute are ignored.
            ItemToUpload item = items[0];
            try {
                post(item);
                item.result.url = item.token.getPublicUrl();
                return com.solveria.typhoid.Status.OK;
            } catch (IOException e) {
                OKLog.w(TAG, "upload to " + item.token.getUrl() + " failed: " + e);
                return new com.solveria.typhoid.Status(e);
            } finally {
                try {
                    item.is.close();
                } catch (IOException e) {
                    // nothing left to do with it
                }
            }
        }

        @Override
        protected void onPostExecute(com.solveria.typhoid.Status status) {
            if (mCallback != null) {
                mCallback.done(status);
            }
        }

        private static void post(ItemToUpload item) throws IOException {
            Pickleback.S3UploadToken t = item.token;
            // Built from the current nanoTime in hex, so the boundary differs between uploads.
            String boundary = "----s3upload" + Long.toHexString(System.nanoTime());
            StringBuilder head = new StringBuilder();
            field(head, boundary, "key", t.getKey());
            field(head, boundary, "AWSAccessKeyId", t.getAccessKeyId());
            field(head, boundary, "acl", t.getAcl());
            field(head, boundary, "policy", t.getPolicy());
            field(head, boundary, "signature", t.getSignature());
            field(head, boundary, "Content-Type", item.contentType);
            // S3 ignores every field after the file, so it goes last.
            head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"upload\"\r\n")
                .append("Content-Type: ").append(item.contentType).append("\r\n\r\n");
            // The header and tail are encoded once up front, so their byte lengths are known
            // before streaming starts.
            byte[] headBytes = head.toString().getBytes("UTF-8");
            byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(t.getUrl()).openConnection();
            try {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Fixed-length mode announces the total and streams without buffering. For
                // example, 300 header bytes, a 10,000-byte file and a 40-byte tail give 10,340;
                // writing a different count makes the connection throw.
                conn.setFixedLengthStreamingMode(headBytes.length + item.length + tailBytes.length);
                OutputStream os = conn.getOutputStream();
                os.write(headBytes);
                byte[] buf = new byte[8192];
                long left = item.length;
                int n;
                // Each read asks for at most the bytes still owed, so a stream longer than length
                // is cut off at length; a read of -1 ends the loop early.
                while (left > 0 && (n = item.is.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                    os.write(buf, 0, n);
                    left -= n;
                }
                // A short stream fails here, before the tail is written.
                if (left != 0) {
                    throw new IOException("stream ended " + left + " bytes early");
                }
                os.write(tailBytes);
                os.close();
                // Reading the code completes the request; any non-2xx answer, such as 403 (403 /
                // 100 = 4), fails the upload.
                int code = conn.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("S3 answered HTTP " + code);
                }
            } finally {
                conn.disconnect();
            }
        }

        /**
         * Each field is one part: boundary line, Content-Disposition with the name, a blank line,
         * then the value and CRLF.
         */
        private static void field(StringBuilder b, String boundary, String name, String value) {
            b.append("--").append(boundary).append("\r\n")
             .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
             .append(value).append("\r\n");
        }
    }
}
