/*
 * Displays a sticker message. It loads the first frame over the network with AQuery right away.
 * For multi-frame stickers it also starts a StickerLoader, which decodes every frame from a static
 * DiskLruCache on background tasks and, once all expected frames are in, installs a looping
 * AnimationDrawable. The disk cache and a flush flag are shared by all instances; the first
 * constructor to succeed opens the cache and schedules a ten-second flush check. convert looks the
 * sticker up by id and sizes the image at half the sticker's declared size. An unknown sticker
 * hides everything and asks AppState to load stickers.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.jakewharton.disklrucache.DiskLruCache;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MessageStickerView extends RelativeLayout implements HistoryItemInnerView {
    private static String TAG = Util.getLogTag(MessageStickerView.class);

    /**
     * Replaced each time convert binds a multi-frame sticker. Older tasks may still finish, but
     * onPostExecute checks the currently bound sticker id.
     */
    private StickerLoader mStickerLoader;

    private Room.Message mMessage;

    private ProgressBar mSpinner;
    ImageView mImage;
    Pickleback.Sticker mSticker;

    /**
     * Shared by all instances. It stays null if opening fails, and frame tasks then find no
     * snapshot.
     */
    static DiskLruCache sFrameCache;
    static boolean sFrameCacheNeedsFlush;

    /**
     * Reads the outer view's mSticker, mMessage, mImage and mSpinner, so it always sees the view's
     * current binding.
     */
    class StickerLoader {
        private AsyncTask mTask;
        int mExpectedFrames;
        /**
         * Sum of frame repeats, counting one for a frame without a repeat. Frames with repeats 2,
         * none and 3 give 6.
         */
        int mTotalFrames;
        int mLoadedFrames;
        Bitmap[] mFrameBitmaps;
        AnimationDrawable mAnimation;

        public StickerLoader(Pickleback.Sticker s) {
            // Frames come from the outer mSticker, which convert assigns before constructing the
            // loader. The parameter s is kept only for the id check after loading.
            List<Pickleback.StickerFrame> frames = mSticker.getSFramesList();

            mTotalFrames = 0;
            mLoadedFrames = 0;
            // One slot per frame, filled by index, so animation order follows frame order whatever
            // order the tasks finish in.
            mFrameBitmaps = new Bitmap[frames.size()];
            mExpectedFrames = frames.size();

            for (int i = 0; i < frames.size(); i++) {
                Pickleback.StickerFrame frame = frames.get(i);
                if (frame.hasFrameRepeat()) {
                    mTotalFrames += frame.getFrameRepeat();
                } else {
                    mTotalFrames++;
                }

                final int index = i;
                // Cache key is the sticker id, an underscore and the frame index; sticker 42,
                // frame 3 gives "42_3".
                final String cacheKey = mSticker.getSId() + "_" + i;
                final Pickleback.Sticker sr = s;

                // One task per frame on AppState's image-load executor; how many run at once
                // depends on that executor.
                mTask = new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        try {
                            // frames are read from the on-disk frame cache
                            DiskLruCache.Snapshot is = sFrameCache != null ? sFrameCache.get(cacheKey) : null;

                            if (is != null) {
                                try {
                                    // The snapshot is closed in the finally block even if reading
                                    // or decoding throws.
                                    byte[] ba = readBytes(is.getInputStream(0));
                                    Bitmap bm = BitmapFactory.decodeByteArray(ba, 0, ba.length);
                                    mFrameBitmaps[index] = bm;
                                } finally {
                                    is.close();
                                }
                            } else {
                                // A cache miss returns without counting the frame, so the
                                // animation is built only when every remaining frame is in the
                                // disk cache.
                                return null;
                            }
                        } catch (IOException e) {
                            // An I/O failure lowers the expected count, letting the animation
                            // complete with one frame fewer.
                            mExpectedFrames--;
                            return null;
                        }

                        mLoadedFrames++;

                        // Whichever task loads the last expected frame builds the animation. The
                        // >1 guard means a single decoded frame is never animated, and each frame
                        // uses the first frame's delay.
                        if (mLoadedFrames == mExpectedFrames && mLoadedFrames > 1) {
                            AnimationDrawable animation = new AnimationDrawable();
                            for (Bitmap b : mFrameBitmaps) {
                                animation.addFrame(new BitmapDrawable(getResources(), b), frames.get(0).getDelayInMs());
                            }
                            animation.setOneShot(false);
                            mAnimation = animation;

                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void nothing) {
                        // Tasks that finish before the animation exists do nothing here.
                        if (mAnimation == null) {
                            return;
                        }
                        mSpinner.setVisibility(GONE);
                        // Applies the animation only if the image is showing and the bound message
                        // still refers to this loader's sticker, so a rebound view is not
                        // overwritten. Any running animation is stopped first.
                        if (mImage.getVisibility() == VISIBLE && mMessage.getStickerId() == sr.getSId()) {
                            if (mImage.getDrawable() instanceof AnimationDrawable) {
                                ((AnimationDrawable) mImage.getDrawable()).stop();
                            }
                            mImage.setImageDrawable(mAnimation);
                            mAnimation.start();
                        }
                    }

                }.executeOnExecutor(AppState.INSTANCE.imageLoadExecutor);
            }
        }

        /**
         * Reads the stream in 1024-byte chunks until read returns -1, and returns everything as
         * one array.
         */
        final byte[] readBytes(InputStream inputStream) throws IOException {
            // this dynamically extends to take the bytes you read
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            // this is storage overwritten on each iteration with bytes
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            // we need to know how may bytes were read to write them to the byteBuffer
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            // and then we can return your byte array.
            return byteBuffer.toByteArray();
        }
    }

    public MessageStickerView(Context act, HistoryItemClickHandler handler, HistoryItem item) {
        super(act);

        // The first instance opens a cache in the app-private "stickerFrames" directory: version
        // 1, one value per entry, capped at 50 * 1024 * 1024 = 52,428,800 bytes.
        if (sFrameCache == null) {
            try {
                sFrameCache = DiskLruCache.open(act.getDir("stickerFrames", Context.MODE_PRIVATE), 1, 1, 50 * 1024 * 1024);

                // Every ten seconds, after a ten-second delay, flushes only when the flag is set,
                // holding the cache's lock. A failed flush leaves the flag set, so the next tick
                // retries.
                AppState.INSTANCE.executor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (sFrameCache) {
                            if (sFrameCacheNeedsFlush) {
                                try {
                                    sFrameCache.flush();
                                    sFrameCacheNeedsFlush = false;
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }, 10, 10, TimeUnit.SECONDS);
            } catch (IOException e) {

            }
        }
        // Clipping is turned off so children may draw beyond this view's bounds.
        setClipChildren(false);
        setClipToPadding(false);

        mSpinner = new ProgressBar(act);
        LayoutParams l1 = new LayoutParams(Util.getDp(act, 30), Util.getDp(act, 30));
        l1.addRule(RelativeLayout.CENTER_IN_PARENT);
        mSpinner.setLayoutParams(l1);
        addView(mSpinner);

        mImage = new ImageView(act);
        // The handler is optional; without one, the image gets no click listener.
        if (handler != null) {
            mImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMessage != null) {
                        handler.handleHistoryItemClick(mMessage);
                    }
                }
            });
        }
        addView(mImage);

        convert(act, null, item);
    }

    @Override
    public int desiredHeight(int widthConstraint) {
        // Zero height while the sticker is unknown, matching the hidden children.
        if (mSticker == null) {
            return 0;
        }

        // Half the declared height, converted with getDp. Integer division rounds down, so heights
        // 300 and 301 both give getDp of 150.
        return Util.getDp(getContext(), mSticker.getSSize().getH() / 2);
    }

    @Override
    public void convert(Context act, Room room, HistoryItem item) {

        // May return null when stickers have not been loaded yet; the else branch below handles
        // that.
        mSticker = AppState.INSTANCE.getSticker(item.message.getStickerId());
        mMessage = item.message;

        if (mSticker != null) {
            mSpinner.setVisibility(View.VISIBLE);
            mImage.setVisibility(View.VISIBLE);
            LayoutParams l = new LayoutParams(Util.getDp(act, mSticker.getSSize().getW() / 2), Util.getDp(act, mSticker.getSSize().getH() / 2));
            mImage.setLayoutParams(l);
            mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Drawable drawable = mImage.getDrawable();
            // Stops a previous animation only when the drawable's class is exactly
            // AnimationDrawable, then clears the image so the callback below sees no drawable.
            if (drawable != null && drawable.getClass() == AnimationDrawable.class) {
                ((AnimationDrawable) mImage.getDrawable()).stop();
            }
            mImage.setImageDrawable(null);

            final List<Pickleback.StickerFrame> frames = mSticker.getSFramesList();
            final String baseUrl = AppState.INSTANCE.getStickerImagesBaseUrl();
            // Built from the first frame's path, so a known sticker must have at least one frame.
            final String url = baseUrl + "/" + frames.get(0).getFramePath();
            AQuery aq = new AQuery(mImage);

            // Half the declared width is passed as the target width without going through getDp.
            int pxWidth = mSticker.getSSize().getW() / 2;
            aq.image(url, true, true, pxWidth, 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // The first frame is applied only when nothing is set, so an animation
                    // installed earlier is not replaced by a still image.
                    if (iv.getDrawable() == null) {
                        super.callback(url, iv, bm, status);
                    }

                    // The spinner hides once a bitmap arrives. On failure the bitmap is null and
                    // the spinner stays.
                    if (bm != null) {
                        mSpinner.setVisibility(GONE);
                    }
                }
            });

            // Only multi-frame stickers start a loader; a single frame stays as the network-loaded
            // still.
            if (frames.size() > 1) {
                mStickerLoader = new StickerLoader(mSticker);
            }
        } else {
            mSpinner.setVisibility(GONE);
            mImage.setVisibility(GONE);
            // Requests the sticker set. This view stays hidden until convert is called again.
            AppState.INSTANCE.loadStickers();
        }
    }

    public ImageView getImage() {
        return mImage;
    }

    @Override
    public View asView() {
        return this;
    }
}
