/*
 * Describes an image either by file path and pixel size, as stored in an OnDiskImage proto, or by
 * a loaded Bitmap.
 */
package com.solveria.typhoid.model;

import android.graphics.Bitmap;

import com.solveria.typhoid.Pickleback;

public class RawImage {
    public String path = new String();  // never null
    public int width;  // in pixels
    public int height;

    // if non-null, loaded image data
    public Bitmap bm;

    public static RawImage fromProto(Pickleback.OnDiskImage p) {
        RawImage r = new RawImage();
        r.path = p.getPath();
        r.width = p.getWidth();
        r.height = p.getHeight();
        return r;
    }

    /**
     * The path stays empty here, and the size is copied from the bitmap.
     */
    public static RawImage fromBitmap(Bitmap bmp) {
        RawImage r = new RawImage();
        r.bm = bmp;
        r.width = bmp.getWidth();
        r.height = bmp.getHeight();
        return r;
    }

    /**
     * Only the path, width and height are written; bm is left out.
     */
    public Pickleback.OnDiskImage toProto() {
        Pickleback.OnDiskImage.Builder b = Pickleback.OnDiskImage.newBuilder()
                .setPath(path)
                .setWidth(width)
                .setHeight(height);
        return b.build();
    }
}
