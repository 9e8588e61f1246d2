/*
 * Caches avatar bitmaps in an in-memory LRU map and an on-disk LRU cache, and shows them in image
 * views. A view first gets whatever is already in memory, or a default drawable picked by hashing
 * the id. A delayed task then looks the user up again: fresh memory entries return at once, fresh
 * disk entries are decoded on the image executor, and anything else is downloaded. Downloads of
 * the same URL are merged through a pending-callback map, and each result is written to both
 * caches before the waiting callbacks run. One lock guards the memory map and another the pending
 * map, while the disk cache object is its own monitor.
 */
package com.solveria.typhoid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// AvatarCache centralizes the loading and caching of user avatar images
// > It is implemented as an enum, which guarantees a single instance
// > The AvatarCache can be accessed anywhere using the AvatarCache.INSTANCE singleton
public enum AvatarCache {
  /**
   * The single enum constant holds all cache state; the private constructor runs once, when the
   * enum class is initialized.
   */
  INSTANCE;
  private static final String TAG = Util.getLogTag(AvatarCache.class);

  /**
   * Defaults are stored under this prefix plus the drawable resource id, so they never collide
   * with plain userId keys.
   */
  private static final String DEFAULT_AVATAR_CACHE_KEY_PREFIX = "default_";
  /**
   * Rounded copies are stored under this prefix plus the source key, e.g. circular_default_<resId>
   * for a rounded default.
   */
  private static final String CIRCULAR_AVATAR_CACHE_KEY_PREFIX = "circular_";

  public static interface AvatarCallback {
    /**
     * The bitmap may be null when nothing could be loaded.
     */
    void callback(Bitmap bmp);
  }

  private Context mContext;
  /**
   * Stays null if opening fails in init, and every disk path checks for that; the object is also
   * the monitor for all disk access.
   */
  private DiskLruCache mDiskCache;
  /**
   * Set after each committed disk write and cleared by the periodic flush task, both while holding
   * the mDiskCache monitor.
   */
  private boolean mDiskCacheNeedsFlush = false;

  /**
   * Guards mCache: an access-ordered LinkedHashMap reorders entries on get, so even reads must
   * hold this lock.
   */
  private Lock mMu = new ReentrantLock();
  private LinkedHashMap<String, BitmapContainer> mCache;
  private static final int INITIAL_CAPACITY = 200;
  private static final float LOAD_FACTOR = 0.75f;
  private static final int MAX_CAPACITY = 1000;
  
  /**
   * Pairs a bitmap with the timestamp that the private loadAvatar compares against its freshness
   * cutoff.
   */
  static class BitmapContainer {
    Bitmap bitmap;
    long timestamp;
    String userId;
    BitmapContainer(Bitmap bmp, long ts) { bitmap = bmp; timestamp = ts; }
    BitmapContainer(Bitmap bmp, long ts, String uId) { this(bmp, ts); userId = uId; }
  }

  /**
   * Holds 25 drawables; getDrawableIdForString maps any string to one of them, so a given id
   * always gets the same default.
   */
  private static final int[] AVATAR_IDS = {
    R.drawable.default_avatar_01, R.drawable.default_avatar_02, R.drawable.default_avatar_03, R.drawable.default_avatar_04, R.drawable.default_avatar_05,
    R.drawable.default_avatar_06, R.drawable.default_avatar_07, R.drawable.default_avatar_08, R.drawable.default_avatar_09, R.drawable.default_avatar_10,
    R.drawable.default_avatar_11, R.drawable.default_avatar_12, R.drawable.default_avatar_13, R.drawable.default_avatar_14, R.drawable.default_avatar_15,
    R.drawable.default_avatar_16, R.drawable.default_avatar_17, R.drawable.default_avatar_18, R.drawable.default_avatar_19, R.drawable.default_avatar_20,
    R.drawable.default_avatar_21, R.drawable.default_avatar_22, R.drawable.default_avatar_23, R.drawable.default_avatar_24, R.drawable.default_avatar_25
  };

  /**
   * Makes the get-then-put in pushToPendingCallbacks atomic, which the concurrent map alone would
   * not.
   */
  private Lock mPendingMu = new ReentrantLock();
  private ConcurrentHashMap<String, ConcurrentLinkedQueue<AvatarCallback>> mPending;

  private AvatarCache() {
    // The true flag selects access order, so together with removeEldestEntry this is an LRU map:
    // the put that makes the 1001st entry evicts the least recently read or written one.
    mCache = new LinkedHashMap<String, BitmapContainer>(INITIAL_CAPACITY, LOAD_FACTOR, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, BitmapContainer> eldest) {
        return size() > MAX_CAPACITY;
      }
    };
    mPending = new ConcurrentHashMap<String, ConcurrentLinkedQueue<AvatarCallback>>();
  }

  /**
   * Must run before avatars are shown, because setDefaultAvatar reads resources through mContext;
   * each call schedules one more flush task.
   */
  public void init(Context context) {
    mContext = context;

    // Set up a disk LRU cache for the user avatars
    try {
      // Arguments are app version 3, two values per entry (index 0 holds the JPEG bytes, index 1
      // the timestamp as text) and a size limit of 20971520 bytes, i.e. 20 MiB. An IOException
      // leaves mDiskCache null, which turns the disk layer off.
      mDiskCache = DiskLruCache.open(context.getDir("userAvatars", Context.MODE_PRIVATE), 3, 2, 20971520L);
    } catch (IOException ioe) {}

    // Set up periodic task to flush the DiskLruCache
    AppState.INSTANCE.executor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        if (mDiskCache != null) {
          synchronized(mDiskCache) {
            // Flush pending avatar writes to disk
            if (mDiskCacheNeedsFlush) {
              try {
                mDiskCache.flush();
              } catch (IOException ioe) {
                OKLog.w(TAG, "Problem flushing user avatar disk cache: "+ioe);
              }
              // The flag is cleared even when flush fails, so a failed flush is retried only after
              // the next write sets it again.
              mDiskCacheNeedsFlush = false;
            }
          }
        }
      }
    }, 10L, 10L, TimeUnit.SECONDS);
  }

  public void putIntoMemoryCache(String userId, Bitmap bmp, long ts) {
    putIntoMemoryCache(userId, bmp, ts, false);
  }

  /**
   * clearCircular drops the rounded copy made from the old bitmap, so getOrCreateCircularBitmap
   * rebuilds it from the new one.
   */
  public void putIntoMemoryCache(String userId, Bitmap bmp, long ts, boolean clearCircular) {
    mMu.lock();
    mCache.put(userId, new BitmapContainer(bmp, ts, userId));
    if (clearCircular) mCache.remove(CIRCULAR_AVATAR_CACHE_KEY_PREFIX+userId);
    mMu.unlock();
  }

  /**
   * Updates memory first, then writes the same bitmap and timestamp to disk; that stored timestamp
   * is what the disk freshness check later compares.
   */
  public void replaceAvatar(String userId, Bitmap bmp, long ts) {
    putIntoMemoryCache(userId, bmp, ts, true);
    if (mDiskCache != null) {
      synchronized(mDiskCache) {
        DiskLruCache.Editor editor = null;
        try {
          editor = mDiskCache.edit(userId);
          editor.set(1, ""+ts);
          OutputStream out = editor.newOutputStream(0);
          try {
            // The quality is 89 on a 0-100 scale, and the stream is closed in finally even if
            // compress throws.
            bmp.compress(Bitmap.CompressFormat.JPEG, 89, out);
          } finally {
            out.close();
          }
          // The editor is cleared before commit, so if commit throws, the catch block does not
          // abort an editor whose commit was already attempted.
          DiskLruCache.Editor written = editor;
          editor = null;
          written.commit();
          mDiskCacheNeedsFlush = true;
        } catch (IOException ioe) {
          OKLog.w(TAG, "Couldn't write avatar bitmap to disk");
          if (editor != null) {
            try {
              editor.abort();
            } catch (IOException abortIoe) {}
          }
        }
      }
    }
  }

  // Synchronous methods to retrieve / set the cached avatars, if available
  // (note: even in memoryOnly mode, we don't check timestamps, as we don't make a distinction between fresh and stale memory cache values
  public Bitmap getCachedAvatar(String userId, boolean memoryOnly) {
    Bitmap bmp = null;
    mMu.lock();
    BitmapContainer bmpContainer = mCache.get(userId);
    if (bmpContainer != null) bmp = bmpContainer.bitmap;
    mMu.unlock();
    // A memory miss falls back to disk unless memoryOnly is set. Disk hits are decoded on the
    // calling thread and are not put into the memory cache.
    if (bmp == null && !memoryOnly && mDiskCache != null) {
      try {
        synchronized(mDiskCache) {
          DiskLruCache.Snapshot s = mDiskCache.get(userId);
          if (s != null) {
            try {
              bmp = BitmapFactoryInstrumentation.decodeStream(s.getInputStream(0));
            } catch (OutOfMemoryError oome) {
              // On OutOfMemoryError the entry is read again through a new snapshot with
              // inSampleSize 4, which decodes a quarter of the width and height, i.e. one
              // sixteenth of the pixels.
              BitmapFactory.Options options = new BitmapFactory.Options();
              options.inSampleSize = 4;
              bmp = decodeFromDiskCache(userId, options);
            } finally {
              s.close();
            }
          }
        }
      } catch (IllegalArgumentException iae) {
        // A key the disk cache rejects raises IllegalArgumentException; it is logged together with
        // the userId, and the method returns null.
        Util.logException(new IllegalAccessException(iae.getMessage()+":"+userId));
      } catch (IOException ioe) {
        OKLog.w(TAG, "Couldn't read avatar bitmap from disk");
      }
    }
    return bmp;
  }

  /**
   * Opens its own snapshot, since the caller's stream may be partly consumed. Re-entering the
   * mDiskCache monitor is allowed because Java monitors are reentrant. Returns null on a missing
   * entry or a read error.
   */
  private Bitmap decodeFromDiskCache(String userId, BitmapFactory.Options options) {
    DiskLruCache.Snapshot s = null;
    try {
      synchronized(mDiskCache) { s = mDiskCache.get(userId); }
      // The zero Rect only receives padding as an out-parameter.
      return s == null ? null : BitmapFactoryInstrumentation.decodeStream(s.getInputStream(0), new Rect(0, 0, 0, 0), options);
    } catch (IOException ioe) {
      OKLog.w(TAG, "Couldn't read avatar bitmap from disk");
      return null;
    } finally {
      if (s != null) s.close();
    }
  }

  /**
   * Returns the cached rounded copy for userId, or builds one from the given bitmap and keeps it
   * in memory only; it is never written to disk.
   */
  public Bitmap getOrCreateCircularBitmap(String userId, Bitmap bitmap) {
    Bitmap circularBmp = getCachedAvatar(CIRCULAR_AVATAR_CACHE_KEY_PREFIX+userId, true);
    if (circularBmp == null) {
      circularBmp = Util.createCircularBitmap(bitmap);
      putIntoMemoryCache(CIRCULAR_AVATAR_CACHE_KEY_PREFIX+userId, circularBmp, Util.now());
    }
    return circularBmp;
  }

  /**
   * Every id that hashes to the same drawable shares one rounded entry. Returns null when the
   * square default isn't in memory, as after setDefaultAvatar's low-memory path, which does not
   * cache its bitmap.
   */
  public Bitmap getOrCreateDefaultCircularBitmap(String userId) {
    int defaultAvatarResId = getDrawableIdForString(userId);
    String cacheKey = CIRCULAR_AVATAR_CACHE_KEY_PREFIX + DEFAULT_AVATAR_CACHE_KEY_PREFIX + defaultAvatarResId;
    Bitmap circularBmp = getCachedAvatar(cacheKey, true);
    if (circularBmp == null) {
      Bitmap defaultAvatarBitmap = getCachedAvatar(DEFAULT_AVATAR_CACHE_KEY_PREFIX+defaultAvatarResId, true); 
      if (defaultAvatarBitmap == null) return null;
      circularBmp = Util.createCircularBitmap(defaultAvatarBitmap);
      putIntoMemoryCache(cacheKey, circularBmp, Util.now());
    }
    return circularBmp;
  }

  // setPresetAvatar first checks if there is a downloaded-avatar bitmap in the cache, and only loads the default if one is not found
  public Bitmap setPresetAvatar(String userId, ImageView iv, boolean circular) {
    Bitmap bmp = getCachedAvatar(userId, true);
    // A usable bitmap is shown as is when circular is false and rounded when it is true; a missing
    // bitmap, or one at most one pixel wide, falls back to the default. The method returns the
    // square bitmap or the default's result.
    if (circular || bmp == null || bmp.getWidth() <= 1) {
      if (circular && bmp != null && bmp.getWidth() > 1) {
        Bitmap circularBmp = getOrCreateCircularBitmap(userId, bmp);
        if (circularBmp == null || circularBmp.getWidth() <= 1) bmp = setDefaultAvatar(userId, iv, circular);  // Error creating circular avatar, use default
        else iv.setImageBitmap(circularBmp);
      } else {
        bmp = setDefaultAvatar(userId, iv, circular);
      }
    } else {
      iv.setImageBitmap(bmp);
    }
    return bmp;
  }
  // Shows the default avatar picked for the user; returns null if it couldn't be shown
  public Bitmap setDefaultAvatar(String userId, ImageView iv, boolean circular) {
    // Returns the square default even when a rounded copy is shown; null tells the caller that
    // nothing was set on the view.
    int defaultAvatarResId = getDrawableIdForString(userId);
    Bitmap defaultAvatarBitmap = getCachedAvatar(DEFAULT_AVATAR_CACHE_KEY_PREFIX+defaultAvatarResId, true);
    if (defaultAvatarBitmap == null) {
      try {
        defaultAvatarBitmap = BitmapFactoryInstrumentation.decodeResource(mContext.getResources(), defaultAvatarResId);
        putIntoMemoryCache(DEFAULT_AVATAR_CACHE_KEY_PREFIX+defaultAvatarResId, defaultAvatarBitmap, Util.now());
      } catch (OutOfMemoryError oome) {
        // The downsampled fallback is not cached, so the next call tries a full decode again.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        defaultAvatarBitmap = BitmapFactoryInstrumentation.decodeResource(mContext.getResources(), defaultAvatarResId, options);
      }
    }
    // Bitmaps at most one pixel wide are treated as unusable here and in the callers.
    if (defaultAvatarBitmap == null || defaultAvatarBitmap.getWidth() <= 1) defaultAvatarBitmap = null;
    else if (circular) {
      Bitmap circularBmp = getOrCreateDefaultCircularBitmap(userId);
      if (circularBmp != null && circularBmp.getWidth() > 1) {
        iv.setImageBitmap(circularBmp);
      } else {
        OKLog.w(TAG, "Circular bmp cannot be created for default avatar "+defaultAvatarResId);
        defaultAvatarBitmap = null;
      }
    }
    else iv.setImageBitmap(defaultAvatarBitmap);
    return defaultAvatarBitmap;
  }

  // Load the user's avatar or set the default avatar if one isn't found
  public void loadAvatar(final String userId, final ImageView imageView) {
    loadAvatar(userId, imageView, 0, false, null);
  }
  public void loadAvatar(final String userId, final ImageView imageView, AvatarCallback cb) {
    loadAvatar(userId, imageView, 0, false, cb);
  }
  public void loadAvatar(final String userId, final ImageView imageView, long delayMillis) {
    loadAvatar(userId, imageView, delayMillis, false, null);
  }
  public void loadAvatar(final String userId, final ImageView imageView, long delayMillis, final boolean circularAvatar, final AvatarCallback listener) {
    // The tag records which user the view shows now. The delayed task and the callback both
    // compare it again, so a view rebound to another user in the meantime is left alone.
    imageView.setTag(userId);
    // Something is shown at once, and the returned bitmap is kept to hand to the listener if the
    // load fails.
    final Bitmap defaultAvatarBitmap = setPresetAvatar(userId, imageView, circularAvatar);
    Context mContext = this.mContext;
    imageView.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (userId != null && userId.equals((String)imageView.getTag())) {
          loadAvatar(userId, new AvatarCallback() {
            @Override
            public void callback(Bitmap bmp) {
              if (userId != null && userId.equals((String)imageView.getTag())) {
                if (bmp != null && bmp.getWidth() > 1) {
                  if (circularAvatar) {
                    Bitmap circularAvatarBmp = getOrCreateCircularBitmap(userId, bmp);
                    if (circularAvatarBmp == null || circularAvatarBmp.getWidth() <= 1)
                      OKLog.w(TAG, "Cannot set circular avatar for user "+userId);
                    else imageView.setImageBitmap(circularAvatarBmp);
                  }
                  else imageView.setImageBitmap(bmp);
                  // In the circular case the listener still gets the square bitmap, even when the
                  // rounded copy could not be set.
                  if (listener != null) listener.callback(bmp);
                } else {
                  // On failure the listener gets the result of setPresetAvatar, which may be null.
                  if (listener != null) listener.callback(defaultAvatarBitmap);
                }
              }
            }
          });
        }
      }
    }, delayMillis);
  }

  // Load the user's avatar code:
  // 1.  Check in-memory cache for a bitmap
  // 2.  If not found, or if older than the max age, check disk cache and decode in background
  // 3.  If not found, download the avatar

  // loadAvatar checks if the avatar exists in the cache, and if it doesn't, it fetches the image and returns it in the provided callback
  private void loadAvatar(final String userId, final AvatarCallback callback) {
    // Entries stamped more than 600000 before Util.now() count as stale; the same cutoff applies
    // to memory and disk timestamps.
    final long freshThreshold = Util.now() - 600000L;

    // Try to fetch from in-memory cache
    Bitmap bmp = null;
    long ts = -1;
    mMu.lock();
    BitmapContainer bmpContainer = mCache.get(userId);
    if (bmpContainer != null) {
      bmp = bmpContainer.bitmap;
      ts = bmpContainer.timestamp;
    }
    mMu.unlock();
    // A fresh memory hit calls back synchronously on the caller's thread. A stale hit falls
    // through, so it is refreshed from disk or the server.
    if (bmp != null && ts > freshThreshold) {
      callback.callback(bmp);
      return;
    }

    // A null or empty id gets no callback at all, so the view keeps its preset image.
    if (userId == null || userId.isEmpty()) return;

    // Try to fetch from disk cache, decoding on a background thread
    if (mDiskCache != null) try {
      synchronized(mDiskCache) {
        final DiskLruCache.Snapshot s = mDiskCache.get(userId);
        if (s != null) {
          boolean decodeQueued = false;
          try {
            // Index 1 holds the timestamp written by replaceAvatar; text that doesn't parse goes
            // to the NumberFormatException handler and on to the download.
            final long diskCacheTs = Long.parseLong(s.getString(1));
            if (diskCacheTs > freshThreshold) {
              // The open snapshot is handed to the background task, which reads and closes it;
              // decodeQueued tells the finally block not to close it here.
              AppState.INSTANCE.imageLoadExecutor.execute(new Runnable() {
                public void run() {
                  Bitmap diskCacheBmp;
                  try {
                    diskCacheBmp = BitmapFactoryInstrumentation.decodeStream(s.getInputStream(0));
                  } catch (OutOfMemoryError oome) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    diskCacheBmp = decodeFromDiskCache(userId, options);
                  } finally {
                    s.close();
                  }
                  // The bitmap is cached with the disk timestamp, not the current time, so it
                  // keeps aging from when it was downloaded.
                  putIntoMemoryCache(userId, diskCacheBmp, diskCacheTs);
                  // Post to the handler so the callback runs on the UI thread
                  final Bitmap finalDiskCacheBmp = diskCacheBmp;
                  AppState.INSTANCE.handler.post(new Runnable() {
                    public void run() { callback.callback(finalDiskCacheBmp); }
                  });
                }
              });
              decodeQueued = true;
              // Returning here skips the server fetch. A stale disk entry instead closes its
              // snapshot and continues to the download below.
              return;
            }
          } finally {
            if (!decodeQueued) s.close();
          }
        }
      }
    } catch (NumberFormatException nfe) {
      // This is difficult to forward in this case - just move on
    } catch (IOException ioe) {
      OKLog.w(TAG, "Couldn't read avatar bitmap from disk");
    }

    // Fetch from server on a background thread
    AppState.INSTANCE.imageLoadExecutor.execute(new Runnable() {
      public void run() {
        String avatarUrl = getAvatarUrl(userId);
        fetchBitmap(userId, avatarUrl, new AvatarCallback() {
          @Override
          public void callback(final Bitmap downloadedBmp) {
            // Post to the handler so the callback runs on the UI thread
            AppState.INSTANCE.handler.post(new Runnable() {
              public void run() { callback.callback(downloadedBmp); }
            });
          }
        });
      }
    });
  }

  // Keep track of threads waiting on a certain URL to be fetched
  private boolean pushToPendingCallbacks(String url, AvatarCallback callback) {
    // Returns true only for the first caller for a URL, which then owns the download, while later
    // callers just join its queue. URLs must match exactly, and the default URL ends in
    // Util.now(), so only calls made with the same Util.now() value share a key.
    boolean inited = false;
    try {
      mPendingMu.lock();
      ConcurrentLinkedQueue<AvatarCallback> currentCallbacks = mPending.get(url);
      if (currentCallbacks == null) {
        currentCallbacks = new ConcurrentLinkedQueue<AvatarCallback>();
        mPending.put(url, currentCallbacks);
        inited = true;
      }
      currentCallbacks.add(callback);
    } finally {
      mPendingMu.unlock();
    }
    return inited;
  }

  private ConcurrentLinkedQueue<AvatarCallback> popPendingCallbacks(String url) {
    try {
      mPendingMu.lock();
      // Removing the queue ends the merging window: a request for the same URL after this starts a
      // new download.
      return mPending.remove(url);
    } finally {
      mPendingMu.unlock();
    }
  }

  // fetchBitmap downloads the bitmap at the given URL unless another thread is already fetching it;
  // in that case the callback is only queued, and the fetching thread calls it with the resulting Bitmap
  private void fetchBitmap(String userId, String url, AvatarCallback callback) {
    if (pushToPendingCallbacks(url, callback)) {
      // First thread to request the URL, download it
      Bitmap downloadedBmp = Util.getBitmapFromURL(url);
      // Pop callbacks from pending queue for this url - this prevents duplicate downloads
      ConcurrentLinkedQueue<AvatarCallback> callbacks = popPendingCallbacks(url);
      // The bitmap is cached in memory and on disk before any callback runs, so their follow-up
      // lookups hit the new entry. A failed download caches nothing, and the callbacks get null.
      if (downloadedBmp != null) replaceAvatar(userId, downloadedBmp, Util.now());
      // Callbacks run on the downloading thread, including those that other threads queued during
      // the download.
      for (AvatarCallback cb : callbacks) {
        cb.callback(downloadedBmp);
      }
    }
  }

  // Helper functions
  public String getAvatarUrl(String userId) {
    return getAvatarUrl(AppState.INSTANCE.context, userId);
  }
  /**
   * A configured prefix gives prefix plus userId. Otherwise the host string resource is used with
   * a t query parameter set to Util.now(), so each call gives a different URL.
   */
  public String getAvatarUrl(Context context, String userId) {
    Pickleback.Config appConfig = AppState.INSTANCE.getConfig();
    if (appConfig != null && appConfig.hasAvatarUrlPrefix())
      return appConfig.getAvatarUrlPrefix() + userId;
    else return context.getString(R.string.pb_host) + "/user/avatar/" + userId + "?t=" + (Util.now());
  }
  public Drawable getDrawableForString(Context ctx, String str) {
    return mContext.getResources().getDrawable(getDrawableIdForString(str));
  }
  /**
   * hashCode can be negative and Java's % keeps the sign, so abs gives an index in 0..24; e.g. a
   * remainder of -7 selects index 7, default_avatar_08. A null str throws NullPointerException.
   */
  public static int getDrawableIdForString(String str) {
    int hash = str.hashCode();
    return AVATAR_IDS[Math.abs(hash % AVATAR_IDS.length)];
  }

  /**
   * Clears only memory, including rounded and default entries; the disk cache and pending
   * downloads are untouched.
   */
  public void purgeInMemoryCaches() {
    mMu.lock();
    mCache.clear();
    mMu.unlock();
  }
}
