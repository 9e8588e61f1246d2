/*
 * A small fork of ImageViewTouch from imagezoom 2.3.0 (it.sephiroth.android.library.imagezoom,
 * Alessandro Crugnola), licensed under the Apache License, Version 2.0:
 * http://www.apache.org/licenses/LICENSE-2.0 . Changed from the original: only what PhotosTileView
 * uses is kept (pinch zoom and pan, setScaleEnabled/setScrollEnabled), and it keeps its tile so that
 * a zoom can be shared with the room: setDeferredScale, zoomTo(float, float), iPhoneScaleFromAndroid
 * and notifyTileOfChange. The rest (ImageViewTouchBase, FastBitmapDrawable) is the imagezoom AAR's;
 * the AAR's own ImageViewTouch*.class are left out when it is unpacked (pom.xml, generate step).
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.solveria.typhoid.views.PhotosTileView;

public class ImageViewTouch extends ImageViewTouchBase {
    /**
     * Shared offsets are in the points of a tile REFERENCE_WIDTH wide (the other clients' tile).
     */
    private static final int REFERENCE_WIDTH = 320;

    private final PhotosTileView mTile;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private boolean mScaleEnabled = true;
    private boolean mScrollEnabled = true;

    /**
     * The zoom to apply once the image is laid out; a scale of 0 or less means none.
     */
    private float mDeferredScale;
    private int mDeferredRefWidth = 1;
    private float mDeferredOffsetX = -1, mDeferredOffsetY = -1;
    private float mDeferredDurationMs;

    public ImageViewTouch(Context context, PhotosTileView tile) {
        super(context);
        mTile = tile;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mScaleEnabled) {
                    return false;
                }
                float scale = Math.max(getMinScale(), Math.min(getMaxScale(), getScale() * detector.getScaleFactor()));
                zoomTo(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning only moves a zoomed image.
                if (!mScrollEnabled || getScale() <= 1f) {
                    return false;
                }
                scrollBy(-distanceX, -distanceY);
                return true;
            }
        });
    }

    public void setScaleEnabled(boolean value) {
        mScaleEnabled = value;
    }

    public void setScrollEnabled(boolean value) {
        mScrollEnabled = value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    public void zoomTo(float scale, float durationMs) {
        zoomTo(scale, (long) durationMs);
    }

    /**
     * Shows the image at scale with its top left at (offsetX, offsetY) points of a refWidth-wide tile
     * (negative offsets: centered), once it is laid out. (0, 1, -1, -1, 0) clears a pending one.
     */
    public void setDeferredScale(float scale, int refWidth, float offsetX, float offsetY, float durationMs) {
        mDeferredScale = scale;
        mDeferredRefWidth = refWidth;
        mDeferredOffsetX = offsetX;
        mDeferredOffsetY = offsetY;
        mDeferredDurationMs = durationMs;
        applyDeferredScale();
    }

    @Override
    protected void onLayoutChanged(int left, int top, int right, int bottom) {
        super.onLayoutChanged(left, top, right, bottom);
        applyDeferredScale();
    }

    private void applyDeferredScale() {
        if (mDeferredScale <= 0 || getDrawable() == null || getWidth() == 0) {
            return;
        }
        float scale = Math.max(getMinScale(), Math.min(getMaxScale(), mDeferredScale));
        if (mDeferredOffsetX < 0 || mDeferredOffsetY < 0) {
            zoomTo(scale, mDeferredDurationMs);
        } else {
            zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
            float pixelsPerPoint = getWidth() / (float) mDeferredRefWidth;
            RectF r = getBitmapRect();
            scrollBy(-mDeferredOffsetX * pixelsPerPoint - r.left, -mDeferredOffsetY * pixelsPerPoint - r.top);
        }
        mDeferredScale = 0;
    }

    /**
     * Both count the zoom from the image fitted into the tile (1 = fitted), so the scale carries over.
     */
    public float iPhoneScaleFromAndroid(float androidScale) {
        return androidScale;
    }

    /**
     * Tells the tile the zoom and where the image's top left is, in points of the reference tile.
     */
    public void notifyTileOfChange(float androidScale) {
        RectF r = getBitmapRect();
        if (r == null || getWidth() == 0) {
            return;
        }
        float pointsPerPixel = REFERENCE_WIDTH / (float) getWidth();
        mTile.onZoom(iPhoneScaleFromAndroid(androidScale),
                Math.round(Math.max(0, -r.left) * pointsPerPixel), Math.round(Math.max(0, -r.top) * pointsPerPixel));
    }
}
