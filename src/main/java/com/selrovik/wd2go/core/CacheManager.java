package com.selrovik.wd2go.core;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Clipped;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;

import java.io.File;

public interface CacheManager {
	
	void cancelClip(Clipped clipped);
	
	void checkSDCardSpace();
	
	/**
	 * clear all caches
	 */
	void clearCache();
	
	File createDownloadFile(WdFile wdFile) throws ResponseException;
	
	/**
	 * delete the caches belongs to target device
	 * @param deviceId
	 */
	void deleteCacheByDeviceId(String deviceId);
	
	/**
	 * Create a cache file
	 * @param name
	 * @return
	 */
	File generateCacheFile(String name);
	
	/**
	 * generate a clip for target wdFile.
	 * @param wdFile target.
	 * @return
	 */
	Clipped generateClip(WdFile wdFile) throws ResponseException;
	
	/**
	 * create a clip for a wd file.
	 * @param wdFile 
	 * @param requester
	 * @return
	 */
	Clipped generateFileClip(WdFile wdFile , int requester) throws ResponseException;
	
	File getCacheDir();
	
	long getConfigCacheSize();
	
	File getDownloadDir();
	
	File getIconDir();

	/**
	 * get the total size of clips
	 * @return
	 */
	long getRealCacheSize();
	
	long getSdcardFreeSize();

	long getSumCacheSize();

	boolean isExternalStorageAvailable();
	
	boolean isExternalStorageWriteable();
	
	void removeClip(Clipped clipped);
	
	void setDevice(Device device);
	
	void setExternalStorageWriteable(boolean writeable);
	
	/**
	 * verify the available space of sdcard for target clip exceed the threshold
	 * @param contentLength the length of file to be cached.
	 * @exception ResponseException
	 */
	void verifyAvailableSizeForFileClip(long contentLength) throws ResponseException;
	
	/**
	 * verify the available space of sdcard for target clip exceed the threshold
	 * @param contentLength the length of file to be cached.
	 * @exception ResponseException
	 */
	void verifyAvailableSizeForFolderClip(long contentLength) throws ResponseException;
	
}
