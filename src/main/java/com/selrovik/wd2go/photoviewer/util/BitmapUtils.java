package com.selrovik.wd2go.photoviewer.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.Locale;

/**
 * Sizing of decoded photos: sample sizes for decoding, and scaling down to thumbnails.
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * The largest power of two that still leaves the longer side of a w x h image at targetSize or
     * more once decoded: 4000 x 3000 with 640 gives 4 (1000 x 750).
     */
    public static int computeSampleSize(int w, int h, int targetSize) {
        int longer = Math.max(w, h);
        int sample = 1;
        while (targetSize > 0 && longer / (sample * 2) >= targetSize) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Scales the bitmap down so its longer side is maxLength; a smaller bitmap is returned as it
     * is. With recycle set, the source is recycled once a new bitmap was made.
     */
    public static Bitmap resizeDownBySideLength(Bitmap bitmap, int maxLength, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = Math.min((float) maxLength / w, (float) maxLength / h);
        if (scale >= 1.0f) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        Bitmap target = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
        if (recycle && target != bitmap) {
            bitmap.recycle();
        }
        return target;
    }

    /**
     * Cuts the centre square out of the bitmap and scales it down to size x size; a square smaller
     * than size keeps its own side.
     */
    public static Bitmap resizeDownAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int side = Math.min(w, h);
        float scale = Math.min(1.0f, (float) size / side);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        Bitmap target = Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side, m, true);
        if (recycle && target != bitmap) {
            bitmap.recycle();
        }
        return target;
    }

    /**
     * The types BitmapRegionDecoder reads: JPEG, PNG, WebP and HEIF.
     */
    public static boolean isSupportedByRegionDecoder(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        mimeType = mimeType.toLowerCase(Locale.US);
        return mimeType.equals("image/jpeg") || mimeType.equals("image/jpg") || mimeType.equals("image/png")
                || mimeType.equals("image/webp") || mimeType.equals("image/heif") || mimeType.equals("image/heic");
    }
}
