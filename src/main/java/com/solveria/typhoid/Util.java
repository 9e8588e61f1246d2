/*
 * Static helpers used across the app: log tags and exception logging, main-thread toasts and
 * checks, dp and screen sizes, bitmap building and blurring, date and name text, touch tests,
 * blocking HTTP reads, camera settings, host:port and big-endian parsing, and small counting
 * classes. Most helpers stand alone. getYoutubeVideoUrl chains readUrl and parseQuery on the
 * AppState executor and posts its answer back to the main looper, and fastblur drives boxBlur over
 * shared pixel arrays. The country calling-code map is filled once, when the class loads.
 */
package com.solveria.typhoid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.solveria.typhoid.model.RawImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers. The static initialiser must not touch AppState or OKLog: every class's TAG is
 * built here while classes are still loading (OKLog's among them).
 */
public final class Util {
    private Util() {
    }

    /**
     * The class's simple name, cut to the 23 characters android.util.Log accepts as a tag.
     */
    public static String getLogTag(Class<?> cls) {
        String name = cls.getSimpleName();
        // Example: a 30-character simple name keeps its first 23 characters; shorter names are
        // returned unchanged.
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    public static int getDp(Context context, float dp) {
        // applyDimension multiplies by the display density, and the result is rounded to whole
        // pixels: 10 dp at density 1.5 gives 15.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static float getSp(Context context, int sp) {
        // Unlike getDp the pixel value is not rounded, and it also follows the user's font scale.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    public static void logException(Throwable t) {
        logException(getLogTag(Util.class), t);
    }

    /**
     * Goes to the log (and through it the session log file) and, once Crashlytics runs, to its
     * non-fatal reports. OKLog.e is used directly, so nothing here can come back to this method.
     */
    public static void logException(String tag, Throwable t) {
        // The throwable is passed along as well, so the stack trace is logged, not just its
        // message.
        OKLog.e(tag, "exception: " + t, t);
        // crashlyticsLog gates reporting until Crashlytics has started; a null t is logged above
        // but never handed to Crashlytics.
        if (OKLog.crashlyticsLog && t != null) {
            Crashlytics.logException(t);
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static void shortToast(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public static void longToast(String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    /**
     * Some callers are on worker threads, so the toast is always posted to the main looper.
     */
    private static void toast(final String text, final int length) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // AppState.INSTANCE.context is read when the runnable runs on the main thread, not
                // when toast is called.
                Toast.makeText(AppState.INSTANCE.context, text, length).show();
            }
        });
    }

    /**
     * Debug builds stop at the offending call; release builds only log it.
     */
    public static void assertMainThread() {
        // Compares loopers, so a worker thread that has its own Looper still counts as off the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (BuildConfig.DEBUG) {
                throw new IllegalStateException("not on the main thread");
            }
            // The stack trace of a fresh Throwable shows which caller ran on the wrong thread.
            OKLog.w(getLogTag(Util.class), "not on the main thread: " + Log.getStackTraceString(new Throwable()));
        }
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static Bitmap getBitmapFromURL(String src) {
        return getBitmapFromURL(src, null);
    }

    /**
     * Blocking download and decode, for worker threads. Null when the fetch or decode fails.
     */
    public static Bitmap getBitmapFromURL(String src, BitmapFactory.Options options) {
        HttpURLConnection connection = null;
        try {
            // If new URL or openConnection throws, connection stays null, which the finally block
            // checks before disconnecting.
            connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                // decodeStream returns null, without an exception, when the bytes are not an
                // image; options may be null, as the one-argument overload passes.
                return BitmapFactory.decodeStream(input, null, options);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            OKLog.w(getLogTag(Util.class), "couldn't fetch bitmap " + src + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The largest centred circle of the source, on a transparent square.
     */
    public static Bitmap createCircularBitmap(Bitmap source) {
        // size is the shorter side, so a 200x100 source gives a 100x100 bitmap taken from x 50 to
        // 150.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle is drawn first; with SRC_IN the source is then kept only where the
        // circle has alpha, leaving the corners transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size),
                new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * A size x size square of color with a transparent rounded-rect hole, inset by inset px,
     * corners of radius px, laid over an avatar. antiAlias smooths the hole's edge.
     */
    public static Bitmap createRoundedCornerAvatarMask(int size, int inset, int radius, int color, boolean antiAlias) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The whole square is filled with color first, then CLEAR clears the rounded rect to full
        // transparency.
        canvas.drawColor(color);
        Paint paint = new Paint();
        paint.setAntiAlias(antiAlias);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Example: size 100 and inset 4 give a hole from 4 to 96 on both axes.
        canvas.drawRoundRect(new RectF(inset, inset, size - inset, size - inset), radius, radius, paint);
        return output;
    }

    public static Bitmap createPill(int width, int height, int argb) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(argb);
        // A radius of half the shorter side makes the short ends full semicircles: 120x40 gets r
        // 20.
        float r = Math.min(width, height) / 2f;
        canvas.drawRoundRect(new RectF(0, 0, width, height), r, r, paint);
        return output;
    }

    /**
     * A transparent dim x dim bitmap with the source scaled to fit inside it and centred.
     */
    public static Bitmap scaleBitmapCenterInside(Bitmap source, int dim) {
        Bitmap output = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        // The smaller ratio makes the whole source fit: 200x100 into dim 50 gives scale 0.25, a
        // 50x25 image starting at top 12.5.
        float scale = Math.min((float) dim / source.getWidth(), (float) dim / source.getHeight());
        float w = source.getWidth() * scale;
        float h = source.getHeight() * scale;
        float left = (dim - w) / 2f;
        float top = (dim - h) / 2f;
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(source, null, new RectF(left, top, left + w, top + h),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }

    /**
     * A blurred copy: three box-blur passes per axis, which approach a Gaussian of about radius.
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        // The copy is a mutable ARGB_8888 bitmap, so setPixels can write to it and the source is
        // left untouched; for a radius below 1 that copy is returned unblurred.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // Each pass uses a third of the radius, at least 1: radius 9 gives r 3, and three passes
        // of a 7-wide box reach 9 pixels each way.
        int r = Math.max(1, radius / 3);
        for (int pass = 0; pass < 3; pass++) {
            // The horizontal pass writes into tmp and the vertical pass writes back into pix, so
            // after each loop the result is in pix again.
            boxBlur(pix, tmp, w, h, r, true);
            boxBlur(tmp, pix, w, h, r, false);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Sliding-window mean along each row, or each column when horizontal is false. The window
     * covers i - r to i + r clipped to the line, so edge pixels average fewer neighbours; each
     * channel is summed on its own in a long.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        for (int line = 0; line < lines; line++) {
            // A row starts at line * w with step 1; a column starts at index line with step w, so
            // the same loop walks either direction.
            int base = horizontal ? line * w : line;
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            // Fills the window for i = 0 with the entries 0 to r that lie inside the line.
            for (int i = -r; i <= r; i++) {
                if (i >= 0 && i < len) {
                    int c = in[base + i * step];
                    // Alpha uses >>> so the sign bit of the packed colour is not carried into the
                    // alpha sum.
                    a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < len; i++) {
                // The mean is written before the window slides: i - r then leaves and i + r + 1
                // enters, so the sums fit i + 1. Example with r 1: at i 0 the window is 0 to 1,
                // count 2; moving on adds index 2, count 3.
                out[base + i * step] = (int) (a / count) << 24 | (int) (red / count) << 16
                        | (int) (g / count) << 8 | (int) (b / count);
                int leave = i - r;
                int enter = i + r + 1;
                if (leave >= 0) {
                    int c = in[base + leave * step];
                    a -= c >>> 24; red -= (c >> 16) & 0xff; g -= (c >> 8) & 0xff; b -= c & 0xff;
                    count--;
                }
                if (enter < len) {
                    int c = in[base + enter * step];
                    a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    count++;
                }
            }
        }
    }

    public static void recycleBitmap(ImageView view) {
        if (view == null) {
            return;
        }
        Drawable d = view.getDrawable();
        // The drawable is detached before its bitmap is recycled, so the view never draws a
        // recycled bitmap.
        view.setImageDrawable(null);
        if (d instanceof BitmapDrawable) {
            recycleBitmapDrawable((BitmapDrawable) d);
        }
    }

    public static void recycleBitmapDrawable(BitmapDrawable d) {
        // Bitmaps already recycled are skipped, so a second call on the same drawable does
        // nothing.
        if (d != null && d.getBitmap() != null && !d.getBitmap().isRecycled()) {
            d.getBitmap().recycle();
        }
    }

    public static void setImageFromRawImage(ImageView view, RawImage raw) {
        // Uses the in-memory bitmap when present; otherwise the file is decoded on the calling
        // thread, and a failed decode gives null, which clears the view.
        if (raw.bm != null) {
            view.setImageBitmap(raw.bm);
        } else {
            view.setImageBitmap(BitmapFactory.decodeFile(raw.path));
        }
    }

    /**
     * Draws R.drawable.watermark size px wide (height by its aspect) at margin px from the top
     * left.
     */
    public static void updateWatermarkTopLeft(Context context, Canvas canvas, int size, int margin) {
        Drawable mark = context.getResources().getDrawable(R.drawable.watermark);
        int w = mark.getIntrinsicWidth();
        int h = mark.getIntrinsicHeight();
        // Keeps the drawable's aspect ratio: a 200x50 watermark at size 100 is drawn 25 px tall. A
        // drawable with no intrinsic size reports -1 and is drawn square.
        int height = (w > 0 && h > 0) ? Math.round(size * (float) h / w) : size;
        mark.setBounds(margin, margin, margin + size, margin + height);
        mark.draw(canvas);
    }

    /**
     * HTML for the chat separator: a bold day ("Today", "Yesterday", the weekday within a week,
     * else the date) followed by the time.
     */
    public static String formatTimeForSeparator(long ms) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        Calendar today = Calendar.getInstance();
        String day;
        // days counts calendar midnights crossed, not 24-hour spans: 23:50 yesterday against 00:10
        // today gives 1.
        int days = daysBetween(then, today);
        if (days == 0) {
            day = "Today";
        } else if (days == 1) {
            day = "Yesterday";
        } else if (days > 1 && days < 7) {
            day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(ms));
        } else if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            day = new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(new Date(ms));
        } else {
            day = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date(ms));
        }
        // "h:mm a" is a 12-hour clock whatever the device's 24-hour setting; the locale only
        // changes the AM/PM text and the day and month names.
        String time = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(ms));
        return "<b>" + day + "</b> " + time;
    }

    private static int daysBetween(Calendar earlier, Calendar later) {
        // Clones, so the caller's Calendars are not moved to midnight.
        Calendar a = (Calendar) earlier.clone();
        Calendar b = (Calendar) later.clone();
        for (Calendar c : new Calendar[] {a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // Rounding rather than truncating absorbs an hour lost or gained at a daylight-saving
        // change: 23 hours between two midnights still counts as 1 day.
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (double) DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Seconds as "m:ss", the form of MediaControlView: 125 gives "2:05".
     */
    public static String durationString(long seconds) {
        // Minutes are not capped at 60, so 3725 seconds gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The friends' names joined by ", ". Ids that are not friends are left out; the callers add
     * " and N others" for the rest of total.
     */
    public static String getMutualFriendsReadable(List<String> ids, int total) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            // Names come from AppState at call time; total is not read here.
            String name = AppState.INSTANCE.getFriendNameWithId(id);
            if (!isNullOrEmpty(name)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(name);
            }
        }
        return sb.toString();
    }

    /**
     * Split at the first space: "Ann Lee Smith" gives ["Ann", "Lee Smith"]. Neither part is null.
     */
    public static String[] getFirstAndLastName(String name) {
        if (name == null) {
            return new String[] {"", ""};
        }
        // The name is trimmed first and the last part trimmed again, so " Ann  Lee " gives ["Ann",
        // "Lee"].
        name = name.trim();
        int space = name.indexOf(' ');
        if (space < 0) {
            return new String[] {name, ""};
        }
        return new String[] {name.substring(0, space), name.substring(space + 1).trim()};
    }

    public static String pluralize(String singular, String plural, int n) {
        // Only exactly 1 takes singular; 0 and negative counts take plural.
        return n == 1 ? singular : plural;
    }

    public static String prefixHash(String s) {
        return "#" + s;
    }

    public static String prefixAt(String s) {
        return "@" + s;
    }

    public static boolean stringContains(String text, String filter) {
        if (text == null || filter == null) {
            return false;
        }
        // Both sides are lower-cased in the default locale, so the match ignores case.
        return text.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()));
    }

    /**
     * Undoes BaseLoginActivity.saveSignupState (Base64 of the request's bytes). Null when the
     * text cannot be read back.
     */
    public static Pickleback.SignupRequest.Builder restoreRequest(String base64) {
        try {
            // Base64.decode throws IllegalArgumentException on text that isn't Base64, and
            // parseFrom throws an IOException subclass on bytes that aren't a SignupRequest; both
            // are logged and give null.
            return Pickleback.SignupRequest.parseFrom(Base64.decode(base64, Base64.DEFAULT)).toBuilder();
        } catch (IOException e) {
            logException(e);
        } catch (IllegalArgumentException e) {
            logException(e);
        }
        return null;
    }

    /**
     * The file path behind a file: or content: URI (a DownloadManager download, for one).
     */
    public static String getPath(Context context, Uri uri) {
        // A file: URI already holds the path, so no provider query is made.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // The _data column holds a file path for providers such as the media store and
            // downloads; a provider without it throws from getColumnIndexOrThrow, which is caught
            // and falls through.
            cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (RuntimeException e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The fallback is the URI's own path part, which for a content: URI may not be a real file
        // path.
        return uri.getPath();
    }

    /**
     * An up event close to its down event in place (touch slop) and time (long-press timeout).
     */
    public static boolean isClick(Context context, MotionEvent up, MotionEvent down) {
        if (up == null || down == null) {
            return false;
        }
        // Squared distance is compared with squared slop to avoid a square root; slop is in pixels
        // for this display.
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        float dx = up.getX() - down.getX();
        float dy = up.getY() - down.getY();
        return dx * dx + dy * dy <= slop * slop
                && up.getEventTime() - down.getEventTime() < ViewConfiguration.getLongPressTimeout();
    }

    public static boolean isScrollingHorizontally(Context context, MotionEvent down, MotionEvent current) {
        if (down == null || current == null) {
            return false;
        }
        float dx = Math.abs(current.getX() - down.getX());
        float dy = Math.abs(current.getY() - down.getY());
        // Needs movement past the touch slop along x and more along x than y; a drag at exactly 45
        // degrees does not count as horizontal.
        return dx > ViewConfiguration.get(context).getScaledTouchSlop() && dx > dy;
    }

    public interface OnYoutubeVideoUrl {
        void onSuccess(String url);
        void onFailure();
    }

    /**
     * Asks R.string.youtube_host's get_video_info for the video and takes the first MP4 stream of
     * its url_encoded_fmt_stream_map (else the first stream). The callback runs on the main
     * thread.
     */
    public static void getYoutubeVideoUrl(Context context, final String youtubeId, final OnYoutubeVideoUrl cb) {
        // The id is URI-encoded into the query; the host comes from resources.
        final String infoUrl = context.getString(R.string.youtube_host) + "/get_video_info?video_id=" + Uri.encode(youtubeId);
        final Handler main = new Handler(Looper.getMainLooper());
        // The network work runs on the shared AppState executor, off the main thread.
        AppState.INSTANCE.executor.execute(new Runnable() {
            @Override
            public void run() {
                String found = null;
                try {
                    // The response body is itself a query string; its url_encoded_fmt_stream_map
                    // value is a comma-separated list of further query strings, one per stream.
                    Map<String, String> info = parseQuery(new String(readUrl(infoUrl), "UTF-8"));
                    String streams = info.get("url_encoded_fmt_stream_map");
                    if (streams != null) {
                        for (String stream : streams.split(",")) {
                            Map<String, String> s = parseQuery(stream);
                            String url = s.get("url");
                            String type = s.get("type");
                            if (url == null) {
                                continue;
                            }
                            // The first stream that has a url is kept as a fallback, and an MP4
                            // stream replaces it and ends the search. Example: webm, mp4, 3gp give
                            // the mp4 url; webm and 3gp alone give the webm one.
                            if (found == null || (type != null && type.startsWith("video/mp4"))) {
                                found = url;
                                if (type != null && type.startsWith("video/mp4")) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (IOException | IllegalArgumentException e) {
                    OKLog.w(getLogTag(Util.class), "youtube lookup failed for " + youtubeId + ": " + e);
                }
                final String url = found;
                // The answer is posted to the main looper: onSuccess when a url was found,
                // onFailure otherwise.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url != null) {
                            cb.onSuccess(url);
                        } else {
                            cb.onFailure();
                        }
                    }
                });
            }
        });
    }

    public static byte[] readUrl(String src) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
        try {
            // Any status other than 200 becomes an IOException carrying the code; getResponseCode
            // also makes the connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, so the loop stops on any count that isn't
            // positive.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // disconnect runs in finally, on the error path too.
            connection.disconnect();
        }
    }

    /**
     * Pairs without '=' or with an empty key are dropped, a later duplicate key replaces the
     * earlier one, and a value may contain '='. Example: "a=1&&b=x%20y" gives {a=1, b=x y}.
     */
    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    public static void setContinuousAutoFocus(Camera.Parameters params) {
        // A null list means nothing is reported. Continuous video focus is preferred, then
        // continuous picture; otherwise the focus mode is left as it was. Only params change, so
        // the caller still has to apply them to the camera.
        List<String> modes = params.getSupportedFocusModes();
        if (modes == null) {
            return;
        }
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    /**
     * The supported preview range {min, max} (fps x 1000) nearest to a fixed fps1000.
     */
    public static int[] getClosestFpsRange(Camera.Parameters params, int fps1000) {
        int[] best = null;
        long bestDistance = Long.MAX_VALUE;
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] r : ranges) {
                // The score is the sum of both ends' gaps from the target: for 30000, {15000,
                // 30000} scores 15000 and {30000, 30000} scores 0. Longs keep the sum from
                // overflowing, and on a tie the earlier range stays because the test is strict.
                long d = Math.abs((long) r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] - fps1000)
                        + Math.abs((long) r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fps1000);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = r;
                }
            }
        }
        if (best == null) {
            // With no ranges reported, a fixed range at the target is returned.
            return new int[] {fps1000, fps1000};
        }
        // A new array is returned, so callers can change it without touching the array held in the
        // params list.
        return new int[] {best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]};
    }

    public static class HostPort {
        public String host;
        public int port;
    }

    /**
     * "host:port"; throws IllegalArgumentException (NumberFormatException for the port) otherwise.
     */
    public static HostPort parseHostPort(String hostPort) {
        // lastIndexOf lets the host itself hold colons: "::1:80" gives host "::1" and port 80.
        // colon <= 0 rejects a missing colon or an empty host, and a colon at the end rejects an
        // empty port.
        int colon = hostPort.lastIndexOf(':');
        if (colon <= 0 || colon == hostPort.length() - 1) {
            throw new IllegalArgumentException("not host:port: " + hostPort);
        }
        HostPort hp = new HostPort();
        hp.host = hostPort.substring(0, colon);
        hp.port = Integer.parseInt(hostPort.substring(colon + 1));
        // Only ports 1 to 65535 are accepted.
        if (hp.port <= 0 || hp.port > 65535) {
            throw new IllegalArgumentException("bad port: " + hostPort);
        }
        return hp;
    }

    public static int Read32BE(byte[] b, int off) {
        // Big-endian: b[off] is the most significant byte, and & 0xff stops sign extension. Bytes
        // 0x12 0x34 0x56 0x78 read as 0x12345678; off + 3 must lie inside b.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    public static void Write32BE(int v, OutputStream os) throws IOException {
        // Each shift followed by the byte cast keeps 8 bits, high byte first, the inverse of
        // Read32BE.
        os.write(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    public static class NamedThreadFactory implements ThreadFactory {
        private final String mName;
        private final int mPriority;
        private final AtomicInteger mCount = new AtomicInteger();

        public NamedThreadFactory(String name) {
            this(name, Thread.NORM_PRIORITY);
        }

        public NamedThreadFactory(String name, int priority) {
            mName = name;
            mPriority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1: name "io" gives io-1, io-2 and so on. As daemon threads
            // they don't keep the JVM running.
            Thread t = new Thread(r, mName + "-" + mCount.incrementAndGet());
            t.setPriority(mPriority);
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * Starts with one reference, the creator's. onZero runs once, when the last one is dropped.
     */
    public static class RefCounted {
        /**
         * Starts at 1 for the creator's reference.
         */
        private final AtomicInteger mCount = new AtomicInteger(1);
        private final Runnable mOnZero;

        public RefCounted(Runnable onZero) {
            mOnZero = onZero;
        }

        public void ref() {
            mCount.incrementAndGet();
        }

        public void unref() {
            // Only the call that brings the count to exactly zero runs onZero; the atomic
            // decrement lets just one of several concurrent unrefs see zero.
            if (mCount.decrementAndGet() == 0) {
                mOnZero.run();
            }
        }
    }

    /**
     * Keeps the device awake while any holder has a reference (a counted PowerManager wake lock).
     */
    public static class WakeLock {
        private final PowerManager.WakeLock mLock;

        public WakeLock(Context context, String tag) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed. With reference counting on, each
            // acquire needs its own release before the lock lets go.
            mLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, tag);
            mLock.setReferenceCounted(true);
        }

        public synchronized void ref() {
            mLock.acquire();
        }

        public synchronized void unref() {
            // release throws when the lock isn't held, so isHeld makes an extra unref do nothing.
            if (mLock.isHeld()) {
                mLock.release();
            }
        }
    }

    /**
     * Runs r on the n-th run().
     */
    public static class BlockingCounter implements Runnable {
        private final AtomicInteger mRemaining;
        private final Runnable mRunnable;

        public BlockingCounter(int n, Runnable r) {
            mRemaining = new AtomicInteger(n);
            mRunnable = r;
        }

        @Override
        public void run() {
            // Counting down from n: with n 3 the third run() fires the runnable, later calls go
            // below zero and do nothing, and with n 0 it never fires.
            if (mRemaining.decrementAndGet() == 0) {
                mRunnable.run();
            }
        }
    }

    /**
     * ISO 3166 alpha-2 country code (upper case) to its international calling code, without "+".
     */
    public static final Map<String, String> countryPhoneCodes = new HashMap<String, String>();

    static {
        // Flat alternating list: each even index is a country code and the next odd index its
        // calling code. The loop below relies on this pairing, and an odd length would make
        // codes[i + 1] throw while the class loads.
        String[] codes = {
            "AD", "376", "AE", "971", "AF", "93", "AG", "1", "AI", "1", "AL", "355", "AM", "374",
            "AO", "244", "AR", "54", "AS", "1", "AT", "43", "AU", "61", "AW", "297", "AX", "358",
            "AZ", "994", "BA", "387", "BB", "1", "BD", "880", "BE", "32", "BF", "226", "BG", "359",
            "BH", "973", "BI", "257", "BJ", "229", "BL", "590", "BM", "1", "BN", "673", "BO", "591",
            "BQ", "599", "BR", "55", "BS", "1", "BT", "975", "BW", "267", "BY", "375", "BZ", "501",
            "CA", "1", "CC", "61", "CD", "243", "CF", "236", "CG", "242", "CH", "41", "CI", "225",
            "CK", "682", "CL", "56", "CM", "237", "CN", "86", "CO", "57", "CR", "506", "CU", "53",
            "CV", "238", "CW", "599", "CX", "61", "CY", "357", "CZ", "420", "DE", "49", "DJ", "253",
            "DK", "45", "DM", "1", "DO", "1", "DZ", "213", "EC", "593", "EE", "372", "EG", "20",
            "EH", "212", "ER", "291", "ES", "34", "ET", "251", "FI", "358", "FJ", "679", "FK", "500",
            "FM", "691", "FO", "298", "FR", "33", "GA", "241", "GB", "44", "GD", "1", "GE", "995",
            "GF", "594", "GG", "44", "GH", "233", "GI", "350", "GL", "299", "GM", "220", "GN", "224",
            "GP", "590", "GQ", "240", "GR", "30", "GT", "502", "GU", "1", "GW", "245", "GY", "592",
            "HK", "852", "HN", "504", "HR", "385", "HT", "509", "HU", "36", "ID", "62", "IE", "353",
            "IL", "972", "IM", "44", "IN", "91", "IO", "246", "IQ", "964", "IR", "98", "IS", "354",
            "IT", "39", "JE", "44", "JM", "1", "JO", "962", "JP", "81", "KE", "254", "KG", "996",
            "KH", "855", "KI", "686", "KM", "269", "KN", "1", "KP", "850", "KR", "82", "KW", "965",
            "KY", "1", "KZ", "7", "LA", "856", "LB", "961", "LC", "1", "LI", "423", "LK", "94",
            "LR", "231", "LS", "266", "LT", "370", "LU", "352", "LV", "371", "LY", "218", "MA", "212",
            "MC", "377", "MD", "373", "ME", "382", "MF", "590", "MG", "261", "MH", "692", "MK", "389",
            "ML", "223", "MM", "95", "MN", "976", "MO", "853", "MP", "1", "MQ", "596", "MR", "222",
            "MS", "1", "MT", "356", "MU", "230", "MV", "960", "MW", "265", "MX", "52", "MY", "60",
            "MZ", "258", "NA", "264", "NC", "687", "NE", "227", "NF", "672", "NG", "234", "NI", "505",
            "NL", "31", "NO", "47", "NP", "977", "NR", "674", "NU", "683", "NZ", "64", "OM", "968",
            "PA", "507", "PE", "51", "PF", "689", "PG", "675", "PH", "63", "PK", "92", "PL", "48",
            "PM", "508", "PR", "1", "PS", "970", "PT", "351", "PW", "680", "PY", "595", "QA", "974",
            "RE", "262", "RO", "40", "RS", "381", "RU", "7", "RW", "250", "SA", "966", "SB", "677",
            "SC", "248", "SD", "249", "SE", "46", "SG", "65", "SH", "290", "SI", "386", "SJ", "47",
            "SK", "421", "SL", "232", "SM", "378", "SN", "221", "SO", "252", "SR", "597", "SS", "211",
            "ST", "239", "SV", "503", "SX", "1", "SY", "963", "SZ", "268", "TC", "1", "TD", "235",
            "TG", "228", "TH", "66", "TJ", "992", "TK", "690", "TL", "670", "TM", "993", "TN", "216",
            "TO", "676", "TR", "90", "TT", "1", "TV", "688", "TW", "886", "TZ", "255", "UA", "380",
            "UG", "256", "US", "1", "UY", "598", "UZ", "998", "VA", "39", "VC", "1", "VE", "58",
            "VG", "1", "VI", "1", "VN", "84", "VU", "678", "WF", "681", "WS", "685", "XK", "383",
            "YE", "967", "YT", "262", "ZA", "27", "ZM", "260", "ZW", "263",
        };
        // Steps by two, putting each country code with the calling code that follows it.
        for (int i = 0; i < codes.length; i += 2) {
            countryPhoneCodes.put(codes[i], codes[i + 1]);
        }
    }
}
