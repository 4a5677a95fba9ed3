/*
 * Photo viewer item whose pixels come from a file on the device. That file is either the stored
 * local path, when the item sits on SD card storage, or the download path of its WdActivity for a
 * cloud file. isLocaled reports whether the file is there. requestImage builds an ImageRequest
 * with the right path, and its onDecodeOriginal decodes that file, trying the embedded EXIF
 * thumbnail first for micro thumbnails.
 */
package com.selrovik.wd2go.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.selrovik.wd2go.photoviewer.app.GalleryApp;
import com.selrovik.wd2go.photoviewer.data.DecodeUtils;
import com.selrovik.wd2go.photoviewer.data.ImageCacheRequest;
import com.selrovik.wd2go.photoviewer.data.MediaItem;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class CloudMediaData extends MediaData {
	
	private static final String TAG = Log.getTag(CloudMediaData.class);
	
	public CloudMediaData(String path, String localFilePath, GalleryApp galleryApp, boolean issdCardFS) {
		super(path, localFilePath, galleryApp, issdCardFS);
	}

	public CloudMediaData(WdActivity wdAct, String path, GalleryApp galleryApp) {
		super(wdAct, path, galleryApp);
	}

	public CloudMediaData(WdActivity wdAct, String path) {
		super(wdAct, path);
	}

	@Override
	public boolean isLocaled() {
		// For non-SD items the result is the activity's downloaded flag. SD items check that the
		// file exists. A non-SD item with no activity, or an SD item with an empty path, gives
		// false.
		if (!issdCardFS()) {
			if (mWdActivity != null) {
				return mWdActivity.isFileDownloaded();
			} 
		} else if (!StringUtils.isEmpty(localFilePath)){
			return FileUtils.isExisted(localFilePath);
		}
		
		return Boolean.FALSE;
	}

	@Override
	public Bitmap requestImage(ThreadPool.JobContext job, int type) throws Throwable {
		if (issdCardFS()) {
			//local
			ImageRequest request = new ImageRequest(mApplication, mPath, type, getLocalFilePath());
			return request.getBitmap(job);
		} else {
			// Assumes an activity is set, and that its downloadPath names the downloaded copy,
			// because decoding reads that file directly.
			ImageRequest request = new ImageRequest(mApplication, mPath, type, getWdActivity().downloadPath);
			return request.getBitmap(job);
		}
	}
	
	public class ImageRequest extends ImageCacheRequest {
		private String mLocalFilePath;
		
		public ImageRequest(GalleryApp application, String path, int type, String localFilePath) {
			super(application, path, type, getTargetSize(type));
			mLocalFilePath = localFilePath;
		}

		@Override
		public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// ARGB_8888 keeps full colour and alpha at 4 bytes per pixel.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Log.d(TAG,"onDecodeOriginal()  mLocalFilePath = " + mLocalFilePath );
            // micro thumbnail: try the embedded EXIF thumbnail first
            if (type == MediaItem.TYPE_MICROTHUMBNAIL) {
			    byte[] thumbData = null;
			    try {
                    ExifInterface exif = new ExifInterface(mLocalFilePath);
                    thumbData = exif.getThumbnail();
                } catch (Throwable t) {
                    Log.w(TAG, "fail to get exif thumb", t);
                    thumbData = null;
                }
                if (thumbData != null) {
                    Bitmap bitmap = DecodeUtils.requestDecodeIfBigEnough(
                            jc, thumbData, options, getTargetSize(type));
                    // If the thumbnail decode gives null, the full file is decoded below instead.
                    if (bitmap != null) return bitmap;
                }
            }
	    
			// Used for every type other than a micro thumbnail, and whenever the EXIF thumbnail
			// route gives no bitmap.
			return DecodeUtils.requestDecode(
			        jc, mLocalFilePath, options, getTargetSize(type));
		}
	}
}
