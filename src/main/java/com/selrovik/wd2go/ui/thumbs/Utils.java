package com.selrovik.wd2go.ui.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;

/**
 * Helpers of the thumbnail caches and of device icon views.
 */
public class Utils {

    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * The app's cache folder on external storage, under Android/data when the system gives none.
     */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/" + context.getPackageName() + "/cache/");
        }
        return dir;
    }

    /**
     * Icons of the catalog server are pictures of any size and are fitted into the view; the
     * app's own icons are shown at their size.
     */
    public static void setupDeviceIconImageViewForCatalogServer(ImageView imageView, boolean isCatalogServerIcon) {
        imageView.setScaleType(isCatalogServerIcon ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER);
        imageView.setAdjustViewBounds(isCatalogServerIcon);
    }
}
