package com.selrovik.wd2go.photoviewer.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import com.selrovik.wd2go.photoviewer.util.BitmapUtils;
import com.selrovik.wd2go.photoviewer.util.Log;
import com.selrovik.wd2go.photoviewer.util.ThreadPool.JobContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes photos no larger than needed: the image size is read first, then the image is decoded
 * with the sample size that keeps its longer side at targetSize or more. Each returns null when
 * the job was cancelled or the data is no image.
 */
public class DecodeUtils {
    private static final String TAG = Log.getTag(DecodeUtils.class);

    private DecodeUtils() {
    }

    public static Bitmap requestDecode(JobContext jc, String filePath, BitmapFactory.Options options,
            int targetSize) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (jc.isCancelled() || options.outWidth <= 0) {
            return null;
        }
        options.inSampleSize = BitmapUtils.computeSampleSize(options.outWidth, options.outHeight, targetSize);
        options.inJustDecodeBounds = false;
        Bitmap result = BitmapFactory.decodeFile(filePath, options);
        return jc.isCancelled() ? null : result;
    }

    /**
     * Reads the whole stream before decoding; the caller closes it.
     */
    public static Bitmap requestDecode(JobContext jc, InputStream is, BitmapFactory.Options options,
            int targetSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            if (jc.isCancelled()) {
                return null;
            }
            out.write(buffer, 0, n);
        }
        return requestDecode(jc, out.toByteArray(), options, targetSize);
    }

    public static Bitmap requestDecode(JobContext jc, byte[] data, BitmapFactory.Options options,
            int targetSize) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (jc.isCancelled() || options.outWidth <= 0) {
            return null;
        }
        options.inSampleSize = BitmapUtils.computeSampleSize(options.outWidth, options.outHeight, targetSize);
        options.inJustDecodeBounds = false;
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return jc.isCancelled() ? null : result;
    }

    /**
     * Null as well when the image's shorter side is below targetSize, e.g. a small embedded
     * thumbnail.
     */
    public static Bitmap requestDecodeIfBigEnough(JobContext jc, byte[] data, BitmapFactory.Options options,
            int targetSize) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (jc.isCancelled() || Math.min(options.outWidth, options.outHeight) < targetSize) {
            return null;
        }
        return requestDecode(jc, data, options, targetSize);
    }

    public static BitmapRegionDecoder requestCreateBitmapRegionDecoder(JobContext jc, String filePath,
            boolean shareable) {
        if (jc.isCancelled()) {
            return null;
        }
        try {
            return BitmapRegionDecoder.newInstance(filePath, shareable);
        } catch (Throwable t) {
            Log.w(TAG, "cannot open a region decoder for " + filePath, t);
            return null;
        }
    }
}
