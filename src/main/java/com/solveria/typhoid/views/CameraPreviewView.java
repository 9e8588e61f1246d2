/*
 * Shows a camera preview on a texture and lays it out larger than its own bounds, so the preview
 * fills them without distortion and the overflow is cropped. The caller passes the preview size as
 * it looks after rotation through setPreviewSizePostRotate, which requests a new layout. onLayout
 * then compares aspect ratios and picks which axis to stretch. getBitmap returns a square cut from
 * the top-left of the frame.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;

import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Util;

/**
 * Camera preview view that scales the preview to fill its bounds and returns square bitmaps.
 */
public class CameraPreviewView extends TextureView {

    private final String TAG = Util.getLogTag(CameraPreviewView.class);

    private int mPreviewWidth;
    private int mPreviewHeight;

    public CameraPreviewView(Context context, SurfaceTextureListener listener) {
        super(context);

        setSurfaceTextureListener(listener);

        setScaleX(1.00001f);
        setScaleY(1.00001f);
    }

    /**
     * Both values must be non-zero before a changed layout, because onLayout divides by them.
     */
    public void setPreviewSizePostRotate(int previewWidth, int previewHeight) {
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        OKLog.i(TAG, "ONMEASURE Width MS "+widthMeasureSpec+" height MS "+heightMeasureSpec);

        final int preferredWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int preferredHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width;
        int height;
        
        width = preferredWidth;
        height = preferredHeight;

        setMeasuredDimension(width, height);
        OKLog.i(TAG, "ONMEASURE, setting measured dims to "+width+"x"+height);
    }

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(changed) {
            int width = right - left;
            int height = bottom - top;

            // This is an aspect comparison done by cross-multiplying. For a 480x640 preview in a
            // 1080x1080 view, 640*1080 > 480*1080, so scaledHeight is 1440 and the view spans -360
            // to 1080: the bottom is kept and 360 px are cut off the top. Otherwise the width is
            // stretched and centered, with half the excess lost on each side.
            if(mPreviewHeight * width > mPreviewWidth * height) {
            	// previewHeight/previewWidth > height/width
                int scaledHeight = mPreviewHeight * width / mPreviewWidth;
                layout(0, -(scaledHeight-height), width, height);
            } else {
                int scaledWidth = mPreviewWidth * height / mPreviewHeight;
                layout(-(scaledWidth-width)/2, 0, (scaledWidth-width)/2 + width, height);
            }
        }
    }

    @Override
    public Bitmap getBitmap() {
        Bitmap camPreviewBmp = super.getBitmap();
        // The square uses the shorter side and starts at the top-left corner. A 1080x1440 frame
        // gives a 1080x1080 bitmap that drops the bottom 360 rows.
        int dim = Math.min(camPreviewBmp.getHeight(), camPreviewBmp.getWidth());
        Bitmap squareBmp = Bitmap.createBitmap(camPreviewBmp, 0, 0, dim, dim);

        return squareBmp;
    }
}
