/*
 * Turns one picked image or video into JPEG files in the cache folder without blocking the UI
 * thread, then hands the results back. Each public constructor fills either the URI or the file;
 * decode or videoFrame reads that source into a bitmap, scale and a centre crop size it, and save
 * writes each size to a temp file and wraps it in a RawImage. doInBackground fills the mFull,
 * mMedium and mSquare fields, which onPostExecute then passes to the callback with the status and
 * the source file.
 */
package com.solveria.typhoid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import com.solveria.typhoid.model.RawImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes up to three JPEG copies of a picked image, or of a video's first frame, in the cache
 * folder: full size (longest side at most fullDim), medium (longest side mediumDim) and a centred
 * square of squareDim. A size of -1 skips that copy (its RawImage is null). The callback runs once,
 * on the UI thread.
 */
public class ThumbnailTask extends AsyncTask<Void, Void, com.solveria.typhoid.Status> {
    private static final String TAG = Util.getLogTag(ThumbnailTask.class);

    /**
     * sourceFile is the File the task was built with, null for the Uri constructor. A RawImage is
     * null when its size was -1, or when an earlier step failed before that copy was written.
     */
    public interface Callback {
        void thumbnailDone(com.solveria.typhoid.Status status, File sourceFile, RawImage full, RawImage medium, RawImage square);
    }

    private final Context mContext;
    private final Uri mUri;
    private final File mFile;
    private final boolean mIsVideo;
    private final int mFullDim, mMediumDim, mSquareDim;
    private final Callback mCallback;
    /**
     * Written only in doInBackground and read in onPostExecute; AsyncTask runs these in that
     * order, so no lock is taken.
     */
    private RawImage mFull, mMedium, mSquare;

    public ThumbnailTask(Context context, Uri uri, boolean isVideo, int fullDim, int mediumDim, int squareDim, Callback cb) {
        this(context, uri, null, isVideo, fullDim, mediumDim, squareDim, cb);
    }

    public ThumbnailTask(Context context, File file, boolean isVideo, int fullDim, int mediumDim, int squareDim, Callback cb) {
        this(context, null, file, isVideo, fullDim, mediumDim, squareDim, cb);
    }

    /**
     * Exactly one of uri and file is non-null, as the two public constructors ensure; decode and
     * videoFrame test mUri first.
     */
    private ThumbnailTask(Context context, Uri uri, File file, boolean isVideo, int fullDim, int mediumDim,
                          int squareDim, Callback cb) {
        // Keeping the application context rather than the caller's means a finished Activity is
        // not held while the task runs.
        mContext = context.getApplicationContext();
        mUri = uri;
        mFile = file;
        mIsVideo = isVideo;
        mFullDim = fullDim;
        mMediumDim = mediumDim;
        mSquareDim = squareDim;
        mCallback = cb;
    }

    /**
     * Runs on a worker thread. Copies are made in the order full, medium, square, so an I/O
     * failure skips every copy after the one that failed.
     */
    @Override
    protected com.solveria.typhoid.Status doInBackground(Void... params) {
        try {
            // A null source covers both an image that doesn't decode and a video with no frame;
            // videoFrame catches its own errors, while decode's IOException reaches the catch
            // below.
            Bitmap source = mIsVideo ? videoFrame() : decode();
            if (source == null) {
                return new com.solveria.typhoid.Status(PBError.ErrorCode.INTERNAL_ERROR, "cannot decode " + (mFile != null ? mFile : mUri));
            }
            // Example: a 4000x3000 photo with fullDim 2048 is saved at 2048x1536; with fullDim
            // 4096 scale returns the source itself.
            if (mFullDim != -1) {
                mFull = save(scale(source, mFullDim));
            }
            if (mMediumDim != -1) {
                mMedium = save(scale(source, mMediumDim));
            }
            if (mSquareDim != -1) {
                // Centre crop: for 4000x3000, side is 3000 and the crop starts at x 500, y 0. It
                // is then scaled to squareDim on both sides, upward too if the source is smaller.
                int side = Math.min(source.getWidth(), source.getHeight());
                Bitmap crop = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                        (source.getHeight() - side) / 2, side, side);
                mSquare = save(Bitmap.createScaledBitmap(crop, mSquareDim, mSquareDim, true));
            }
            return com.solveria.typhoid.Status.OK;
        } catch (IOException e) {
            OKLog.w(TAG, "thumbnailing failed: " + e);
            return new com.solveria.typhoid.Status(e);
        }
    }

    @Override
    protected void onPostExecute(com.solveria.typhoid.Status status) {
        // Runs on the UI thread once doInBackground has returned.
        mCallback.thumbnailDone(status, mFile, mFull, mMedium, mSquare);
    }

    private Bitmap decode() throws IOException {
        // A missing file or an unreadable URI throws FileNotFoundException, an IOException, which
        // doInBackground turns into an error Status.
        InputStream is = mUri != null ? mContext.getContentResolver().openInputStream(mUri)
                : new FileInputStream(mFile);
        try {
            // decodeStream returns null instead of throwing when the bytes are not an image; the
            // stream is closed either way.
            return BitmapFactory.decodeStream(is);
        } finally {
            is.close();
        }
    }

    /**
     * Never throws: a bad data source or a frame error is logged and gives null, which
     * doInBackground reports as "cannot decode".
     */
    private Bitmap videoFrame() {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            if (mUri != null) {
                r.setDataSource(mContext, mUri);
            } else {
                r.setDataSource(mFile.getAbsolutePath());
            }
            // Time 0 asks for a frame at or near the start of the video.
            return r.getFrameAtTime(0);
        } catch (RuntimeException e) {
            OKLog.w(TAG, "no frame from the video: " + e);
            return null;
        } finally {
            // Released in finally so the retriever's resources are freed even when setDataSource
            // throws.
            try {
                r.release();
            } catch (IOException e) {
                // released anyway
            }
        }
    }

    /**
     * Scales so the longest side is dim; smaller images are kept as they are.
     */
    private static Bitmap scale(Bitmap b, int dim) {
        int longest = Math.max(b.getWidth(), b.getHeight());
        // Returning b itself means images are never enlarged, and full and medium can both be
        // encoded from the same source bitmap.
        if (longest <= dim) {
            return b;
        }
        // Both sides shrink by dim/longest in integer arithmetic, floored, with at least 1 pixel:
        // 1000x10 at dim 50 gives 50x1, since 10 * 50 / 1000 floors to 0.
        return Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() * dim / longest),
                Math.max(1, b.getHeight() * dim / longest), true);
    }

    private RawImage save(Bitmap bm) throws IOException {
        // createTempFile picks a distinct name in the cache folder, so the three copies of one
        // task, or of several tasks, never overwrite each other.
        File out = File.createTempFile("thumb", ".jpg", mContext.getCacheDir());
        FileOutputStream os = new FileOutputStream(out);
        try {
            // Quality 92 on the 0 to 100 JPEG scale.
            bm.compress(Bitmap.CompressFormat.JPEG, 92, os);
        } finally {
            os.close();
        }
        // The RawImage keeps the in-memory bitmap as well as the path of the file just written.
        RawImage r = RawImage.fromBitmap(bm);
        r.path = out.getAbsolutePath();
        return r;
    }
}
