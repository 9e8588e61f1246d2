/*
 * Uploads images and other streams to S3 in two steps: a token is requested from the Pickleback
 * service, and only when that reply arrives is the stream passed to an
 * S3Uploader.CustomS3UploadTask along with the token. uploadImage and uploadRoomImage turn a
 * RawImage into a stream, either from a file path or as an in-memory JPEG, and hand it to upload.
 * uploadAvatar gets its token from a separate avatar call. Results come back through an
 * Rpc.StatusCallback or the Callback interface, and the Callback receives the filled UploadResult
 * only when the upload succeeds.
 */
package com.solveria.typhoid;

import android.graphics.Bitmap;

import com.solveria.typhoid.model.RawImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class UploadHelper {
    private static final String TAG = Util.getLogTag(UploadHelper.class);

    /**
     * The PB_ types go into the token request, while the S3_ types travel with the item sent to
     * S3.
     */
    public static final String PB_IMAGE_MIME_TYPE = "image";
    public static final String S3_IMAGE_MIME_TYPE = "image/jpeg";
    public static final String PB_VIDEO_MIME_TYPE = "video";
    public static final String S3_VIDEO_MIME_TYPE = "video/mp4";

    /**
     * Uses the file at image.path when one is set, and encodes image.bm only when the path is null
     * or empty. If neither is present, the callback gets INTERNAL_ERROR and nothing is sent.
     */
    public static void uploadImage(RawImage image, S3Uploader.UploadResult res, final Rpc.StatusCallback callback) {
        InputStream is;
        long length;
        if (image.path == null || image.path.isEmpty()) {
            if (image.bm == null) {
                callback.done(new Status(PBError.ErrorCode.INTERNAL_ERROR, ""));
                return;
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Encodes as JPEG at quality 92 and keeps the whole result in memory, so its exact
            // byte count can be passed on as the length.
            image.bm.compress(Bitmap.CompressFormat.JPEG, 92, os);
            try {
                os.flush();
            } catch (IOException e) {
                callback.done(new Status(e));
                return;
            }
            byte[] bytes = os.toByteArray();
            is = new ByteArrayInputStream(bytes);
            length = bytes.length;
        } else {
            try {
                File imageFile = new File(image.path);
                is = new FileInputStream(imageFile);
                // The size comes from the file system. For a missing file, the FileInputStream
                // constructor throws first, and the callback receives that error.
                length = imageFile.length();
            } catch (IOException e) {
                callback.done(new Status(e));
                return;
            }
        }
        upload(is, PB_IMAGE_MIME_TYPE, S3_IMAGE_MIME_TYPE, length, res, callback);
    }

    /**
     * Unlike uploadImage, this always encodes square.bm and ignores any path, so bm has to be set.
     */
    public static void uploadRoomImage(RawImage square, final Callback callback) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        square.bm.compress(Bitmap.CompressFormat.JPEG, 92, os);
        try {
            os.flush();
        } catch (IOException e) {
            // The callback may be null, both here and in the completion below; in that case an
            // error is only logged.
            if (callback != null)
                callback.onFinishedUploadOrError(new Status(e), null);
            Util.logException(TAG, e);
            return;
        }
        byte[] bytes = os.toByteArray();
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        // Created here so the upload task can fill it in. It reaches the callback only when the
        // status is ok; otherwise the callback gets null.
        final S3Uploader.UploadResult res = new S3Uploader.UploadResult();
        upload(is, PB_IMAGE_MIME_TYPE, S3_IMAGE_MIME_TYPE, bytes.length, res, new Rpc.StatusCallback() {
            @Override
            public void done(Status s) {
                if (callback != null) {
                    if (s.ok())
                        callback.onFinishedUploadOrError(s, res);
                    else
                        callback.onFinishedUploadOrError(s, null);
                }
            }
        });
    }

    /**
     * The stream is passed to the upload task only after the token reply arrives, so it has to
     * stay open until then. It is closed before statusCallback fires, whether it was sent or not.
     */
    public static void upload(final InputStream is, String pbMimeType, final String s3MimeType, final long length, final S3Uploader.UploadResult uploadResult, final Rpc.StatusCallback statusCallback) {
        // Asks for exactly one token for the "bubonic" bucket, tagged with the PB-side MIME type.
        Pickleback.GetUploadTokensRequest req = Pickleback.GetUploadTokensRequest.newBuilder()
                .setCount(1)
                .setBucket("bubonic")
                .setMimeType(pbMimeType)
                .build();
        PicklebackClient.INSTANCE.GetUploadTokens(req, new Rpc.Callback<Pickleback.GetUploadTokensResponse>() {
            @Override
            public void done(Status status, Pickleback.GetUploadTokensResponse result) {
                if (status.ok()) {
                    List<Pickleback.S3UploadToken> tokens = result.getTokensList();
                    // Any count other than one is treated as an internal error, and the stream is
                    // closed without being sent.
                    if (tokens.size() != 1) {
                        Util.logException(new Throwable("Requested 1 tokens. Received " + tokens.size()));
                        closeUnsent(is);
                        statusCallback.done(new Status(PBError.ErrorCode.INTERNAL_ERROR, ""));
                    } else {
                        // The single token is paired with the S3 MIME type and the caller's length
                        // to form the upload item.
                        S3Uploader.ItemToUpload itemToUpload = new S3Uploader.ItemToUpload(is, s3MimeType, length, result.getTokens(0), uploadResult);
                        new S3Uploader.CustomS3UploadTask(statusCallback).execute(itemToUpload);
                    }
                } else {
                    Util.logException(new Throwable("Cannot get token for uploading to S3"));
                    closeUnsent(is);
                    statusCallback.done(status);
                }
            }
        });
    }

    /**
     * The upload task closes the stream it sends; one that never reaches it is closed here.
     */
    private static void closeUnsent(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            Util.logException(TAG, e);
        }
    }

    /**
     * Gets its token from GetAvatarUploadToken instead of GetUploadTokens and always sends as
     * image/jpeg. The caller supplies both the stream and its length.
     */
    public static void uploadAvatar(final InputStream is, final long length, final Callback callback) {
        final S3Uploader.UploadResult uploadResult = new S3Uploader.UploadResult();
        PicklebackClient.INSTANCE.GetAvatarUploadToken(Pickleback.EmptyRequest.getDefaultInstance(), new Rpc.Callback<Pickleback.S3UploadToken>() {
            @Override
            public void done(Status status, Pickleback.S3UploadToken token) {
                if (status.ok()) {
                    S3Uploader.ItemToUpload itemToUpload = new S3Uploader.ItemToUpload(is, S3_IMAGE_MIME_TYPE, length, token, uploadResult);
                    new S3Uploader.CustomS3UploadTask(new Rpc.StatusCallback() {
                        @Override
                        public void done(Status status) {
                            if (callback != null) {
                                if (status.ok())
                                    callback.onFinishedUploadOrError(status, uploadResult);
                                else
                                    callback.onFinishedUploadOrError(status, null);
                            }
                        }
                    }).execute(itemToUpload);
                } else {
                    Util.logException(new Throwable("Cannot get token for uploading to S3"));
                    if (callback != null)
                        callback.onFinishedUploadOrError(status, null);
                }
            }
        });
    }

    /**
     * Receives the final status and, only on success, the UploadResult filled by the task; on
     * failure the second argument is null.
     */
    public static interface Callback {
        void onFinishedUploadOrError(Status status, S3Uploader.UploadResult uploadResult);
    }
}
