package com.selrovik.wd2go.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils
{
    private static final String TAG = Log.getTag(BitmapUtils.class);

    /**
     * Decodes a resource's raw bytes, unscaled, and closes the stream it opens.
     */
    public static Bitmap decodeRawResource(Context context, int id, BitmapFactory.Options options)
    {
        InputStream in = context.getResources().openRawResource(id);
        try
        {
            return BitmapFactory.decodeStream(in, null, options);
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * The method to change bitmap to transparent bitmap
     * 
     * @param sourceBitmap
     *            The original bitmap
     * @param alphaPercent
     *            alpha value to be set
     * @return The transparent bitmap
     */
    public static Bitmap toTransparentBitmap(Bitmap sourceBitmap,
            int alphaPercent)
    {

        // Reads every pixel into one array of width * height entries, with the row stride equal to
        // the width.
        int width = sourceBitmap.getWidth(), height = sourceBitmap.getHeight(), length = width
                * height;
        int[] pixels = new int[length];
        sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        alphaPercent = Math.min(alphaPercent, 100);
        float alphaFactor = (alphaPercent + 0.0f) / 100.0f;
        for (int i = 0; i < pixels.length; i++)
        {
            // >> is arithmetic, so the mask is needed to get alpha as 0..255 for opaque pixels.
            int srcAlpha = (pixels[i] >> 24) & 0xff;
            // Scales the existing alpha rather than replacing it. At 50 percent, 255 becomes
            // round(127.5) = 128 and 64 becomes 32.
            srcAlpha = Math.round(srcAlpha * alphaFactor) << 24;
            pixels[i] = (pixels[i] & 0x00ffffff) | srcAlpha;
        }
        // getConfig can return null, so ARGB_8888 is the fallback, which keeps the new alpha
        // channel.
        Bitmap.Config config = sourceBitmap.getConfig();
        if (config == null)
        {
            config = Bitmap.Config.ARGB_8888;
        }
        return Bitmap.createBitmap(pixels, width, height, config);
    }

    /**
     * The method to fix the bitmap after decode it to fit the ImageView with the width and height
     * 
     * @param bitmap
     *            The to be scaled bitmap
     * @param reqWidth
     *            The request width
     * @param reqHeight
     *            The request height
     * @return The scaled bitmap
     */
    public static Bitmap fixBitmap(Bitmap bitmap, int reqWidth, int reqHeight)
    {
        if (null == bitmap || bitmap.isRecycled())
        {
            return null;
        }
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // Shrinks when either side is too large and enlarges only when both sides are smaller.
        // Taking the smaller ratio keeps the aspect ratio: 400x300 into 200x200 gives scale 0.5
        // and 200x150.
        if (width > reqWidth || height > reqHeight || width < reqWidth
                && height < reqHeight)
        {
            float scale = Math.min((reqWidth + 0.0f) / width, (reqHeight + 0.0f)
                    / height);
            int w = Math.round(scale * width);
            int h = Math.round(scale * height);

            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
        }
        Log.i(TAG, "scaleBitmap scaleBitmap.getWidth() after.... "
                + bitmap.getWidth());
        // The same instance comes back when no scaling was needed.
        return bitmap;
    }

    /**
     * Where a bitmap lands when scaled to fit inside width x height with its aspect ratio kept and
     * centered, e.g. 400x200 in 800x800 gives (0, 200, 800, 600).
     */
    public static Rect getDrawableBounds(Bitmap bitmap, int width, int height)
    {
        float scale = Math.min((width + 0.0f) / bitmap.getWidth(), (height + 0.0f) / bitmap.getHeight());
        int w = Math.round(bitmap.getWidth() * scale);
        int h = Math.round(bitmap.getHeight() * scale);
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /**
     * Draws the drawable into a new size x size bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int size)
    {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
