package com.selrovik.wd2go.core;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

import java.io.File;
import java.util.List;

/**
 * The verify methods return nothing, so a space shortfall can only surface as a ResponseException.
 * The clip, move and saveAs generators take a priority and may throw, while cancelClip declares
 * nothing. generateCacheFile has two overloads, one taking a WdActivity and one taking a WdFile.
 * getCacheDir creates the directory only when createIfNeeded is true.
 */
public interface WdActivityManager {

	/**
	 * Whether it is available in external storage 
	 */
	public boolean isExternalStorageAvailable();

	/**
	 * Whether it is writeable in external storage 
	 */
	public boolean isExternalStorageWriteable();

	/**
	 * Set whether is available in external storage
	 */
	public void setExternalStorageAvailable(boolean status);

	/**
	 * Set whether is writeable in external storage
	 */
	public void setExternalStorageWriteable(boolean status);

	/**
	 * Get Download
	 */
	public File getDownloadDir();

	/**
	 * Get icon
	 */
	public File getIconDir();

	/**
	 * Get remote file cache directory
	 */
	public File getCacheDir(final String baseUrl, boolean createIfNeeded);

	/**
	 * Get remote file cache move directory
	 */
	public File getCacheMoveDir(final String baseUrl, final String fullpath);

	/**
	 * get the device thumb Cache dir
	 */
	public File getBaseThumbCacheDir();
	
	/**
	 * Get specific folder's thumbnail cache directory
	 */
	public File getThumbnailCacheDir(final String baseUrl, final String fullpath);
	
	/**
	 * reset new device meta data
	 */
	public void resetDevice(Device instance);
	
	/**
	 * config files cache size of ORION SD card
	 */
	public long getConfigCacheSize();

	/**
	 * files cache size real of ORION SD card
	 */
	public long getRealCacheSize();

	/**
	 * The sum cache size of activated accounts
	 */
	public long getRealActiveCacheSize();

	/**
	 * Generate download file path to cache directory.
	 */
	public File generateDownloadPathToCacheDir(WdActivity request);

	/**
	 * get SD card free space size
	 */
	public long getSdcardFreeSize();

	/**
	 * get SD card total space size
	 */
	public long getSdcardSize();

	/**
	 * Support the public url clip action for file only, clip the media file to local cache.
	 */
	public WdActivity generateClip(WdActivity action, int downloadStatus) throws ResponseException;
	

	/**
	 * cancel the clipping task
	 */
	public void cancelClip(WdActivity request);

	/**
	 * Support the public url move action, move the non-media file to self drive and local cache.
	 */
	public WdActivity generateMove(WdActivity request, int downloadStatus) throws ResponseException;

	/**
	 * Support the public url saveAs action, move the non-media file to a folder and SD card.
	 */
	public WdActivity generateSaveAs(WdActivity request, int downloadStatus) throws ResponseException;
	
	
	/**
	 * Use to generate file, then return the file handle to UI thread to hand.
	 */
	public File generateCacheFile(WdActivity action);

	/**
	 * Use to generate file, then return the file handle to UI thread to hand.
	 */
	public File generateCacheFile(WdFile file);
	
	/**
	 * Verify free size in external storage for File Clip
	 * @throws ResponseException 
	 */
	public void verifyAvailableSizeForFileClip(long reservedSize, boolean checkRemoteFile) throws ResponseException;

	/**
	 * Verify free size in external storage for Folder Clip
	 * @throws ResponseException 
	 */
	public void verifyAvailableSizeForFolderClip(long reservedSize, boolean checkRemoteFile) throws ResponseException;
	
	/**
	 * Verify free size in cache(external) storage for File Clip
	 * @throws ResponseException 
	 */
	public void verifyAvailableCacheSizeForFileClip(long requestedSize) throws ResponseException;

	/**
	 * Generate file being saved in the local device for saveAs
	 */
	public File generateSaveAsFile(WdActivity request);

	/**
	 * Get sum cache size of director xml
	 */
	public long getSumCacheSize();
	
	/**
	 * Get sum cache size which will not delete
	 */
	public long getEffectiveSumCacheSize();

	/**
	 * Takes the device key as a String; the parameter name differs from the method name.
	 */
	public void deleteCacheByDeviceId(String deviceMac);

	/**
	 * Takes the whole list of devices in one call.
	 */
	public void clearCache(List<Device> removedDevices);

	public void clearAndroidCache();

	public int checkSDCardSpace();

}
