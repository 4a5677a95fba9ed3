/*
 * Media item whose images come through a MediaAgent rather than a direct file read; isLocaled
 * reports it as local in every case. requestImage picks a path by storage kind and hands the work
 * to the inner ImageRequest, whose onDecodeOriginal override fetches the full image through the
 * agent.
 */
package com.selrovik.wd2go.model;

import android.graphics.Bitmap;

import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.MediaAgent;
import com.selrovik.wd2go.photoviewer.app.GalleryApp;
import com.selrovik.wd2go.photoviewer.data.ImageCacheRequest;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;
import com.selrovik.wd2go.util.Log;

public class VirtualMediaData extends MediaData {
	private static final String TAG = Log.getTag(VirtualMediaData.class);

	/**
	 * Set only by the constructor that receives a MediaAgent; the other two leave it null.
	 */
	private MediaAgent mediaAgent;

	public VirtualMediaData(String filePath, String fileName, GalleryApp application, boolean isBucket) {
		super(filePath, fileName, application, isBucket);
	}
	
	public VirtualMediaData(WdActivity wdActivity, String filePath, GalleryApp application, MediaAgent mediaAgent) {
		super(wdActivity, filePath, application);
		this.mediaAgent = mediaAgent;
	}
	
	public VirtualMediaData(WdActivity wdActivity, String fileName) {
		super(wdActivity, fileName);
	}

	@Override
	public Bitmap requestImage(final ThreadPool.JobContext jc, int type) throws Throwable {
		ImageRequest imageRequest = null;
		// On SD-card storage the item's own local file path is used; otherwise the activity's
		// download path is passed. Both branches end in getBitmap with the same job context.
		if(issdCardFS()){
			imageRequest = new ImageRequest(mApplication, mPath, type, getLocalFilePath());
			return imageRequest.getBitmap(jc);
		}else{
		    imageRequest = new ImageRequest(mApplication, mPath, type, getWdActivity().downloadPath);
		}
		return imageRequest.getBitmap(jc);
	}
	
	
	@Override
	public boolean isLocaled() {
	    return true;
	}

	/**
	 * Non-static inner class, so it reads the outer item's mediaAgent when decoding.
	 */
	public class ImageRequest extends ImageCacheRequest {

		private String mLocalFilePath;

		public ImageRequest(GalleryApp application, String filePath, int type,
				String localFilePath) {
			// The target size is derived from the type before the object exists, through
			// MediaData's static helper.
			super(application, filePath, type, getTargetSize(type));
			mLocalFilePath = localFilePath;
		}

		/**
		 * The original image is fetched through mediaAgent at the target size for the type;
		 * mLocalFilePath is only logged. Items built without a MediaAgent use the application's.
		 */
		@Override
		public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type) throws Throwable {
			Log.d(TAG, "onDecodeOriginal()  mLocalFilePath = " + mLocalFilePath);
			MediaAgent agent = mediaAgent != null ? mediaAgent
					: ((WdFilesApplication) WdFilesApplication.getAppContext()).getWdFileManager().getMediaAgent();

			return agent.downloadOriginalImage(mWdActivity, jc, MediaData.getTargetSize(type));
		}
	}
}
