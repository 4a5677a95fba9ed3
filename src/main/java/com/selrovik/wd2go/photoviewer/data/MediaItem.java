package com.selrovik.wd2go.photoviewer.data;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;

import com.selrovik.wd2go.photoviewer.util.ThreadPool;

// MediaItem represents an item in a media set.
abstract public class MediaItem extends MediaObject {
    /**
     * Type values passed to requestImage. ImageCacheRequest crops TYPE_MICROTHUMBNAIL and resizes
     * every other type.
     */
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_MICROTHUMBNAIL = 2;
    /**
     * Target sizes used with the matching type constants above.
     */
    public static final  int THUMBNAIL_TARGET_SIZE = 640;
    public static final  int MICROTHUMBNAIL_TARGET_SIZE = 200;

    public final static int IMAGE_WAIT = 1;
    public final static int IMAGE_READY = 0;
    public final static int IMAGE_ERROR = -1;
    public final static String MIME_TYPE_JPEG = "image/jpeg";
    public final static int CACHED_IMAGE_QUALITY = 95;
    public final static double INVALID_LATLNG = 0f;
    
    protected boolean  sdCardFS =false;
    public boolean  issdCardFS(){return sdCardFS;}
    
    
    public MediaItem(String path, long version,boolean isSDCardFS) {
        super(path, version);
        this.sdCardFS  = isSDCardFS;
    }

    // Sets latLng[] to INVALID_LATLNG; subclasses with location data override this.
    public void getLatLong(double[] latLng) {
    	latLng[0] = INVALID_LATLNG;
    	latLng[1] = INVALID_LATLNG;
    }

    // Get the degrees the image is rotated
    abstract public int getRotation();

    // Returns the filePath.
    abstract public String getLocalFilePath();

    // Returns the mime type.
    abstract public String getMimeType();

    // Returns the name of this MediaItem.
    abstract public String getName();

    /**
     * Get the rotation used for the full image; defaults to getRotation().
     */
    public int getFullImageRotation() {
        return getRotation();
    }

    /**
     * Get the time in ms when the photo or video was taken.
     */
    public long getDateInMs() {
    	return 0;
    }

    public long getSize() {
        return 0;
    }

    public String[] getTags() {
    	return null;
    }

    public abstract int getWidth();
    public abstract int getHeight();
    
    
    public abstract Bitmap requestImage(ThreadPool.JobContext jc, int type) throws Throwable;
    public abstract BitmapRegionDecoder requestLargeImage(ThreadPool.JobContext jc) throws Throwable;
    /**
     * When true, SlideshowDataAdapter requests the thumbnail directly instead of checking for a
     * downloaded cached file.
     */
    public abstract boolean isLocaled();
}
