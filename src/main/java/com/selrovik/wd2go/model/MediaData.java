/*
 * Wraps a media file as a gallery MediaItem, keeping its path, MIME type and a local file path
 * used for decoding. A local item takes that path from the constructor. A remote one takes the
 * attached WdActivity's download path, filled in lazily by setWdActivity, getLocalFilePath or
 * getRotation. Large-image requests open a region decoder on that local path. getRotation reads
 * the EXIF orientation once and caches it in rotation.
 */
package com.selrovik.wd2go.model;

import android.graphics.BitmapRegionDecoder;

import com.selrovik.wd2go.photoviewer.app.GalleryApp;
import com.selrovik.wd2go.photoviewer.data.DecodeUtils;
import com.selrovik.wd2go.photoviewer.data.Exif;
import com.selrovik.wd2go.photoviewer.data.MediaItem;
import com.selrovik.wd2go.photoviewer.util.BitmapUtils;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public abstract class MediaData extends MediaItem {
	private static final String TAG = Log.getTag(MediaData.class);
	protected String fullPath = null;
	protected String mimeType = null;
	public int rotation = 0;
	public String musicTitle;
	public String musicAlbum;
	public String musicArtist;
	public GalleryApp mApplication;
	protected WdActivity mWdActivity;
	/**
	 * Once true, getRotation returns the cached rotation without opening the file. It becomes true
	 * even when the read fails or the file is absent, so a later download is only read after
	 * setRetrievalOrientation(false).
	 */
	private boolean retrievalOrientation = false;
	protected String localFilePath;
	
	public MediaData(String path, String mimeType, GalleryApp app,boolean local) {
		super(path, nextVersionNumber(),local);
		fullPath = path;
		this.mimeType = mimeType;
		mApplication = app;
		if(local) {
			localFilePath = path;
		}
	}
	
	@Override
	public String getLocalFilePath() {
		if (StringUtils.isEmpty(localFilePath)) {
			// Requires mWdActivity to be set when no local path was given. The fallback is stored,
			// so later calls reuse it.
			localFilePath = mWdActivity.downloadPath;
		}
		return localFilePath;
	}
	
	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}
	
	public MediaData(WdActivity wdActivity, String mimeType) {
		// wdActivity must be non-null because its fullPath is read first. With local false,
		// localFilePath stays null until setWdActivity copies the download path.
		this(wdActivity.fullPath, mimeType, null, false);
		setWdActivity(wdActivity);
	}
	
	public MediaData(WdActivity wdActivity, String mimeType, GalleryApp app) {
		this(wdActivity.fullPath, mimeType, app, false);
		setWdActivity(wdActivity);
	}
	
	@Override
	public String getName() {
		return FileUtils.getName(fullPath);
	}
	
	public void setFullPath(String path) {
		fullPath = path;
	}
	
	@Override
	public String getMimeType() {
		return mimeType;
	}
	
	public String getFullPath() {
		return fullPath;
	}
	
	public WdActivity getWdActivity() {
		return mWdActivity;
	}
	
	public void setWdActivity(WdActivity wdActivity) {
		mWdActivity = wdActivity;
		// Fills the path only when none is set, so a path from the constructor or setLocalFilePath
		// is kept.
		if (this.localFilePath == null && mWdActivity != null && mWdActivity.downloadPath != null) {
			setLocalFilePath(mWdActivity.downloadPath);
		}
	}
	
	/**
	 * Close errors are logged rather than thrown, so a failed close cannot replace the result or
	 * exception of the read that used the stream.
	 */
	private static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
        		Log.w(TAG, "close fail", t);
        }
    }
	
	// Target size for a cached thumbnail (1) or microthumbnail (2)
	static int getTargetSize(int type) {
        // Only the two cached thumbnail types are valid; any other type throws a RuntimeException.
        switch (type) {
            case MediaItem.TYPE_THUMBNAIL: return MediaItem.THUMBNAIL_TARGET_SIZE;
            case MediaItem.TYPE_MICROTHUMBNAIL: return MediaItem.MICROTHUMBNAIL_TARGET_SIZE;
            default: throw new RuntimeException(
                    "should only request thumb/microthumb from cache");
        }
    }
	
	public static class LocalLargeImageRequest {
		String mLocalFilePath;
        public LocalLargeImageRequest(String filePath) {
            mLocalFilePath = filePath;
        }

        public BitmapRegionDecoder getBitmapRegionDecoder(ThreadPool.JobContext jc) throws Throwable {
        	// A null path or a .bmp extension yields null instead of a decoder. The check ignores
        	// case, so "IMG.BMP" lowercases to "img.bmp" and is rejected.
        	if (mLocalFilePath == null || mLocalFilePath.toLowerCase(Locale.getDefault()).endsWith(".bmp")) {
        		return null;
        	} else {
		        return DecodeUtils.requestCreateBitmapRegionDecoder(
		                jc, mLocalFilePath, false);
        	}
        }
    }
	
	@Override
	public BitmapRegionDecoder requestLargeImage(ThreadPool.JobContext context) throws Throwable {
		// Resolving the path here may first adopt the activity's download path.
		LocalLargeImageRequest lir = new LocalLargeImageRequest(getLocalFilePath());
		return lir.getBitmapRegionDecoder(context);
	}

	public void setRetrievalOrientation(boolean retrievalOrientation) {
		this.retrievalOrientation = retrievalOrientation;
	}

	@Override
	public int getRotation() {
		if (getLocalFilePath() == null && mWdActivity != null && mWdActivity.downloadPath != null) {
			setLocalFilePath(mWdActivity.downloadPath);
		}
		if (!this.retrievalOrientation) {
			try {
				if (this.localFilePath != null) {
					// A missing file leaves rotation at its previous value, 0 initially, and the
					// finally block still marks it as retrieved.
					if (new File(localFilePath).exists()) {
						FileInputStream is = new FileInputStream(this.localFilePath);
						try {
							rotation = Exif.getOrientation(is);
							Log.i(TAG, this.localFilePath + " Exif.getOrientation:"+rotation);
						} finally {
							closeSilently(is);
						}
					}
				}
			} catch (Exception e) {
				Log.i(TAG, e.getMessage(), e);
			} finally {
				this.retrievalOrientation = true;
			}
		}
		return rotation;
	}

	@Override
	public int getSupportedOperations() {
		int supported = 1060;
		// Full-image flag only when the region decoder handles this type
		if (BitmapUtils.isSupportedByRegionDecoder(mimeType)) {
            supported |= 64;
        }
		return supported;
	}
	
	@Override
	public int getHeight() {
		// Dimensions are not read from the file; both getters return 0 whatever the image is.
		return 0;
	}
	
	@Override
	public int getWidth() {
		return 0;
	}
}
