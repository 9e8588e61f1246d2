/*
 * Keeps a process-wide cache of animated avatar frames and shows one of them, picked by volume, in
 * a centre-cropped image view. loadSuperAvatars first applies the list saved on disk, then asks
 * the server, retrying with growing delays on failure and saving a changed reply. parse applies a
 * reply only when its version changes, and ensureSuperAvatarImages then resets the cache and
 * queues each frame through ensureImage. ensureImage reads the frame from a local file, or
 * downloads it and saves it to one. When every frame of an avatar is present, a notification is
 * posted; views call useSuperAvatar and then showVolume.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Display and animate super avatars.
 *
 */
// What the hell is a super avatar?
// Each super avatar comes with a series of photos that is used
// to animate an avatar based on the volume level of the user.
// This view displays an avatar with images loaded from the internet.
// Images are stored in cache so that loading does not get too long.
public class SuperAvatarView extends RelativeLayout {
    private static String TAG = Util.getLogTag(SuperAvatarView.class);

    // hard coded up until some time in the summer of never.
    public static String GRUMPY_CAT = "grumpy_cat";
    public static String LLAMA = "llama";
    public static String HAND = "hand";

    public static String CABINET = "cabinet";
    public static String APPLE = "apple";
    public static String RUSHMORE = "rushmore";

    // Maps super avatar id to an array of bitmaps to animate.
    private static HashMap<String, List<Bitmap>> sSuperAvatars = new HashMap<String, List<Bitmap>>();
    /**
     * The avatar list last applied; ensureSuperAvatarImages compares against it to skip an
     * unchanged list.
     */
    private static List<Pickleback.SuperAvatar> sSuperAvatarInfos;
    /**
     * Set while a server request is in flight, so repeated loadSuperAvatars calls return at once;
     * it is cleared in the reply callback.
     */
    private static boolean sLoading = false;

    private String mSuperAvatarId;

    private ImageView _imageView;

    /**
     * Milliseconds before the next retry after a failed request; doubled after each scheduled
     * retry.
     */
    private static int sRetryDelay = 2500;
    /**
     * Version of the last applied reply; parse ignores any reply that matches it.
     */
    private static String sVersion = "";
    /**
     * Prefix for image URLs, set by parse before any download is queued.
     */
    private static String sBaseUrl = "";

    public SuperAvatarView(Context context) {
        super(context);

        _imageView = new ImageView(context);
        _imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        _imageView.setLayoutParams(rlp);
        this.addView(_imageView);
    }

    /**
     * Returns false and keeps the current avatar when the id is unknown or its first frame has not
     * loaded, because showVolume falls back to that frame.
     */
    public boolean useSuperAvatar(String superAvatarId) {
        List<Bitmap> avatarImages = sSuperAvatars.get(superAvatarId);
        // Only the first image is required; the rest may still be loading.
        if (avatarImages == null || avatarImages.size() < 1 || avatarImages.get(0) == null) return false;
        mSuperAvatarId = superAvatarId;
        for (int i = 0; i < avatarImages.size(); i++) {
            if (avatarImages.get(i) == null) {
                // missing frames fall back to the first image in showVolume
            }
        }
        return true;
    }

    public void showVolume(float vol) {
        // Nothing is shown until useSuperAvatar has accepted an id.
        if (mSuperAvatarId == null) return;
        List<Bitmap> images = sSuperAvatars.get(mSuperAvatarId);
        if (images == null || images.size() <= 0) return;
        // Volume is clamped to 0..0.99 so the index stays below the frame count: with 5 frames,
        // 0.5 picks frame 2, 1.0 or more picks frame 4, and a negative value picks frame 0.
        int index = (int) Math.floor(Math.max(0.0, Math.min(0.99, vol)) * images.size());
        Bitmap bmp = images.get(index);

        if (bmp != null) {
            _imageView.setImageBitmap(bmp);
        } else {
            _imageView.setImageBitmap(images.get(0));
        }
    }

    private static void ensureImage(final String id, final int index, final String image) {
        // Requires that ensureSuperAvatarImages has already created the list for id; a slot that
        // already holds a bitmap is not reloaded.
        if (sSuperAvatars.get(id).get(index) == null) {
            // The list is captured now, so the background task writes into this list even if the
            // map entry for id is replaced later.
            final List<Bitmap> images = sSuperAvatars.get(id);
            AppState.INSTANCE.imageLoadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = null;
                    // Each image is cached in app-private storage under a name built from its
                    // path, so a later load decodes it from disk instead of downloading it.
                    File dest = AppState.INSTANCE.context.getFileStreamPath("superAvatar_" + image);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // These sampling options go only to the download path; disk reads pass null
                    // options.
                    opts.inSampleSize = 2;

                    if (dest.exists()) {
                        try {
                            bmp = BitmapFactoryInstrumentation.decodeFile(dest.getAbsolutePath(), null);
                        } catch (OutOfMemoryError e) {
                            Util.logException(e);
                        }
                    } else {
                        bmp = Util.getBitmapFromURL(sBaseUrl + "/" + image, opts);

                        if (bmp != null) {
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(dest);
                                // Stored as JPEG at quality 89, so the cached copy is lossy.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 89, out);
                            } catch (FileNotFoundException e) {
                                OKLog.w(TAG, "Couldn't load image " + sBaseUrl + "/" + image);
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        // discard
                                    }
                                }
                            }
                        }
                    }

                    if (bmp != null) {
                        // If another load filled this slot while this one ran, its bitmap is
                        // recycled before being replaced.
                        if (images.get(index) != null) {
                            images.get(index).recycle();
                        }
                        images.set(index, bmp);

                        boolean finishedLoading = true;
                        // Any null slot means more frames are pending, so only the load that
                        // completes an avatar's last frame posts the notification.
                        for (int i = 0; i < images.size(); i++) {
                            if (images.get(i) == null) {
                                finishedLoading = false;
                                break;
                            }
                        }

                        if (finishedLoading) {
                            OKLog.i(TAG, "Finished loading super avatar images for " + id);
                            // Posted through the app handler rather than fired from the loader
                            // thread.
                            AppState.INSTANCE.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    NotificationCenter.fireWithFilter("superAvatarLoaded", id, null);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Empties the map; frames still shown by a view are left to the garbage collector.
     */
    private static void clearSuperAvatarBitmaps() {
        sSuperAvatars.clear();
    }

    private static void ensureSuperAvatarImages(List<Pickleback.SuperAvatar> ssai) {
        // TODO: This is kinda hacky -- it creates the infrastructure for an avatar
        // before before loading each image in
        // BUT this may get called twice before the first image finishes loading
        // therefore we clear the image cache
        // Basically the for loops below are all over crap
        if (!ssai.equals(sSuperAvatarInfos)) {
            // Clearing drops every frame list, including those of avatars missing from the new
            // list, before the new empty lists are created.
            clearSuperAvatarBitmaps();
            sSuperAvatarInfos = ssai;

            for (Pickleback.SuperAvatar sa : sSuperAvatarInfos) {
                // One null slot per image, so ensureImage can fill slots by index and the
                // completion check can spot pending frames.
                sSuperAvatars.put(sa.getId(), new ArrayList<Bitmap>(Collections.nCopies(sa.getImagesCount(), (Bitmap) null)));
                // First frames of every avatar are queued before any other frame, because
                // useSuperAvatar and getBitmap need only frame 0.
                ensureImage(sa.getId(), 0, sa.getImages(0));
            }

            for (Pickleback.SuperAvatar sa : sSuperAvatarInfos) {
                // Starts at 1 because frame 0 was queued in the loop above.
                for (int i = 1; i < sa.getImagesCount(); i++) {
                    ensureImage(sa.getId(), i, sa.getImages(i));
                }
            }
        }
    }

    private static void parse(Pickleback.SuperAvatarsResponse response) {
        String version = response.getSuperAvatarsVersion();
        // Only a new version changes the base URL and reloads images, so the same version arriving
        // from disk and then from the server is applied once.
        if (!version.equals(sVersion)) {
            sVersion = version;
            // Set before ensureSuperAvatarImages queues downloads, which build their URLs from it.
            sBaseUrl = response.getSuperAvatarImagesBaseURL();
            ensureSuperAvatarImages(response.getSuperAvatarsList());
        }
    }

    public static void loadSuperAvatars() {
        if (sLoading) {
            return;
        }
        sLoading = true;

        final Context context = AppState.INSTANCE.context;

        // let's load stuff off of the disk first so that we get avatars quickly
        // if it's stale we can update it later in the background
        // if it's not stale, we don't need to re-load over the internet later
        Pickleback.SuperAvatarsResponse response;
        FileInputStream fis = null;
        try {
            // Reads the reply saved by the last successful request; any failure to open or parse
            // it is logged and treated as having no disk copy.
            fis = context.openFileInput("superAvatars");
            response = Pickleback.SuperAvatarsResponse.parseFrom(fis);
            parse(response);
        } catch (Exception e) {
            OKLog.w(TAG, "cant load super avatars from disk: " + e.toString());

            response = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // discard
                }
            }
        }
        // Null when the disk read failed, which makes the later equals check false and forces a
        // save of the server reply.
        final Pickleback.SuperAvatarsResponse diskSuperAvatarsResponse = response;

        Pickleback.EmptyRequest req = Pickleback.EmptyRequest.newBuilder().build();
        PicklebackClient.INSTANCE.GetSuperAvatars(req,
                new Rpc.Callback<Pickleback.SuperAvatarsResponse>() {
                    public void done(Status status, final Pickleback.SuperAvatarsResponse response) {
                        // Cleared before the reply is handled, so a scheduled retry can start a
                        // new request.
                        sLoading = false;
                        if (!status.ok()) {
                            OKLog.w(TAG, "get super avatars failed: " + status);
                            // Retries are scheduled while the delay is under 60000 ms: after 2500,
                            // 5000, 10000, 20000 and 40000, five in all; after that the delay is
                            // 80000 and failures are only logged.
                            if (sRetryDelay < 60000) {
                                AppState.INSTANCE.executor.schedule(
                                        AppState.INSTANCE.wrapOnMainThread(new Runnable() {
                                            public void run() {
                                                loadSuperAvatars();
                                            }
                                        }), sRetryDelay, TimeUnit.MILLISECONDS);
                                sRetryDelay *= 2;
                            }
                            OKLog.w(TAG, "Giving up loading super avatars" + status);
                        } else {
                            // blindly assume parsing as fast here as in memory copy
                            // so first parse, then compare
                            parse(response);
                            // Written only when it differs from what was read from disk, on the
                            // save executor so the callback does not block on file IO.
                            if (!response.equals(diskSuperAvatarsResponse)) {
                                AppState.INSTANCE.saveToDiskExecutor.execute(new Runnable() {
                                    public void run() {
                                        FileOutputStream fos = null;
                                        try {
                                            fos = context.openFileOutput("superAvatars", Context.MODE_PRIVATE);
                                            response.writeTo(fos);
                                        } catch (Exception e) {
                                            OKLog.e(TAG, "cant superAvatars save to disk", e);
                                        } finally {
                                            if (fos != null) {
                                                try {
                                                    fos.close();
                                                } catch (IOException e) {
                                                    // discard
                                                }
                                            }
                                        }
                                    }

                                });
                            }
                        }
                    }
                });
    }

    public static Set<String> getSuperAvatarIds() {
        // A live view of the cache keys, so it changes whenever the cache is cleared or refilled.
        return sSuperAvatars.keySet();
    }

    public static Bitmap getBitmap(String id) {
        if (sSuperAvatars.containsKey(id)) {
            // The first frame, which is null while it is still loading even though the id is
            // already known.
            return sSuperAvatars.get(id).get(0);
        }
        return null;
    }

    public static String getPreferredSuperAvatarId() {
        SharedPreferences prefs = AppState.INSTANCE.getPrefs();
        // Falls back to GRUMPY_CAT when no preference has been saved.
        return prefs.getString("superAvatarId", GRUMPY_CAT);
    }

    public static void setPreferredSuperAvatarId(String id) {
        SharedPreferences prefs = AppState.INSTANCE.getPrefs();
        // commit writes synchronously, so the new id is stored before this returns.
        prefs.edit().putString("superAvatarId", id).commit();
    }
}
