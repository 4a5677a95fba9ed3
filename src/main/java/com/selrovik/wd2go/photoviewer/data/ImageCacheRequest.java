/*
 * A subclass decodes the source image in onDecodeOriginal, and getBitmap then shrinks it to
 * mTargetSize, checking for cancellation between the steps. Micro thumbnails go through
 * resizeDownAndCropCenter, and every other type goes through resizeDownBySideLength. A null from
 * getBitmap can mean cancellation or a failed decode.
 */
package com.selrovik.wd2go.photoviewer.data;

import android.graphics.Bitmap;

import com.selrovik.wd2go.photoviewer.app.GalleryApp;
import com.selrovik.wd2go.photoviewer.util.BitmapUtils;
import com.selrovik.wd2go.photoviewer.util.Log;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;

public abstract class ImageCacheRequest {
	
	private static final String TAG = Log.getTag(ImageCacheRequest.class);
    protected GalleryApp mApplication;
    private String mPath;
    private int mType;
    private int mTargetSize;

    public ImageCacheRequest(GalleryApp application, String path, int type, int targetSize) {
        mApplication = application;
        mPath = path;
        mType = type;
        mTargetSize = targetSize;
    }
    
    public Bitmap getBitmap(ThreadPool.JobContext jc) throws Throwable{
    	// The key is used only in the failure log line; any type other than the two thumbnail
    	// kinds is shown as "?".
    	String key = mPath +","+(mType == MediaItem.TYPE_THUMBNAIL?"THUMB":(mType==MediaItem.TYPE_MICROTHUMBNAIL? "MICROTHUMB":"?"));

        if (jc.isCancelled()) return null;
        Bitmap bitmap = onDecodeOriginal(jc, mType) ;
        
        if (jc.isCancelled()) return null;

        if (bitmap == null) {
        	Log.w(TAG, "decode orig failed " + key);
        	return null;
        }

        // The type chosen here must match the constants in MediaItem, because any unrecognised
        // type takes the side-length path.
        Bitmap target = mType==MediaItem.TYPE_MICROTHUMBNAIL?BitmapUtils.resizeDownAndCropCenter(bitmap, mTargetSize, true):BitmapUtils.resizeDownBySideLength(bitmap, mTargetSize, true);

        if (jc.isCancelled())
            return null;
        
        return target;
    }

    public abstract Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type) throws Throwable;
}
