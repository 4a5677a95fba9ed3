/*
 * An ImageView that shows either a shared placeholder or its own bitmap, and recycles its own
 * bitmap once it is replaced. bitmapStatus records which kind is on screen, so the shared
 * placeholders are never recycled and a repeated request for the same placeholder is skipped.
 * oldBitmap holds the last bitmap passed in, and recycleBitmap() frees it.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.BitmapUtils;

public class RecycledBitmapImageView extends ImageView {

    private static final int BITMAP_STATUS_NONE = -1;

    private static final int BITMAP_STATUS_ONLINE_DEFAULT = 0;

    private static final int BITMAP_STATUS_OFFLINE_DEFAULT = 1;

    private static final int BITMAP_STATUS_NORMAL = 2;

    /**
     * NONE until the first image is set; the two default-image statuses mark the shared
     * placeholders.
     */
    private int bitmapStatus = BITMAP_STATUS_NONE;

    private Bitmap oldBitmap;

    /**
     * Static, so all instances share it; each one-argument constructor decodes both placeholders
     * again and overwrites them, while the other constructors leave them as they are.
     */
    private static Bitmap bitmapOffline;

    private static Bitmap bitmapOnline;

    public RecycledBitmapImageView(Context context) {
        super(context);
        try {
            bitmapOffline = BitmapUtils.decodeRawResource(context, R.drawable.thumb_rnd_offline, null);
            bitmapOnline = BitmapUtils.decodeRawResource(context, R.drawable.thumb_rnd_dufault, null);
        } catch (OutOfMemoryError e) {
            // After running out of memory, both are decoded again with inSampleSize 2, which gives
            // half the width and height and a quarter of the pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            bitmapOffline = BitmapUtils.decodeRawResource(context, R.drawable.thumb_rnd_offline, options);
            bitmapOnline = BitmapUtils.decodeRawResource(context, R.drawable.thumb_rnd_dufault, options);
        }
    }

    public RecycledBitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycledBitmapImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Recycles the previous own bitmap after the view has switched to the new one;
        // placeholders and the first image are never recycled here.
        if (bitmapStatus == BITMAP_STATUS_NORMAL) {
            recycleBitmap();
        } else {
            bitmapStatus = BITMAP_STATUS_NORMAL;
        }
        // Remembered so the next image or recycleBitmap() can free it.
        this.oldBitmap = bitmap;
    }

    public void setDefaultImage(boolean isDir, boolean isOnline) {
        // Folders and offline items share the offline placeholder; only online items that are not
        // folders get the online one.
        if (isDir || !isOnline) {
            if (bitmapStatus == BITMAP_STATUS_OFFLINE_DEFAULT)
                return;
            // The own bitmap is recycled here, and the isRecycled() check turns the second recycle
            // inside setImageBitmap() into a no-op.
            if (bitmapStatus == BITMAP_STATUS_NORMAL)
                recycleBitmap();
            setImageBitmap(bitmapOffline);
            // setImageBitmap() has just set the status to NORMAL and remembered the placeholder,
            // so the status is overwritten here; otherwise the next image would recycle the shared
            // placeholder.
            bitmapStatus = BITMAP_STATUS_OFFLINE_DEFAULT;
        } else {
            if (bitmapStatus == BITMAP_STATUS_ONLINE_DEFAULT)
                return;
            if (bitmapStatus == BITMAP_STATUS_NORMAL)
                recycleBitmap();
            setImageBitmap(bitmapOnline);
            bitmapStatus = BITMAP_STATUS_ONLINE_DEFAULT;
        }
    }

    public void recycleBitmap() {
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
    }
}
