/*
 * Declares the media operations a device agent offers on top of OrionDeviceAgent: fetching a
 * thumbnail as a stream, decoding an original image into a Bitmap under a job context and a memory
 * limit in KB, and paged listing of media files, folders and artist folders. Each listing returns
 * WdFileMedia items in a ReleasableList, paged by start and limit. The constants supply the type,
 * filter and order values these calls take. Artist-folder listing also has a "from count" getter
 * and setter and a freeze flag with a reset.
 */
package com.selrovik.wd2go.core;

import android.graphics.Bitmap;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;

import java.io.InputStream;

/**
 * Extends OrionDeviceAgent, so every implementation must also supply the general device, login and
 * file operations.
 */
public interface MediaAgent extends OrionDeviceAgent {
	/**
	 * Integer media type codes run from 0 to 3, with MEDIA_TYPE_ALL as the highest.
	 */
	public static final int MEDIA_TYPE_VIDEO = 0;
	public static final int MEDIA_TYPE_MUSIC = 1;
	public static final int MEDIA_TYPE_PHOTO = 2;
	public static final int MEDIA_TYPE_ALL = 3;
	/**
	 * Filter values are plain lowercase strings, and a constant's name does not always match its
	 * value: MEDIA_FILTER_FOLDERS is "folder", in the singular.
	 */
	public static final String MEDIA_FILTER_ALL = "all";
	public static final String MEDIA_FILTER_ALBUM = "album";
	public static final String MEDIA_FILTER_ARTIST = "artist";
	public static final String MEDIA_FILTER_DATE_MONTH = "date_month";
	public static final String MEDIA_FILTER_DATE_YEAR = "date_year";
	public static final String MEDIA_FILTER_GENRE = "genre";
	public static final String MEDIA_FILTER_FOLDERS = "folder";
	public static final String MEDIA_FILTER_YEAR = "year";
	public static final String MEDIA_FILTER_MONTH = "month";
	/**
	 * The recursive flag is kept as the text "true" or "false", like the other filter values,
	 * rather than as a boolean.
	 */
	public static final String MEDIA_FILTER_RECURSIVE_TRUE = "true";
	public static final String MEDIA_FILTER_RECURSIVE_FALSE = "false";
	/**
	 * Sort field and direction are separate values, matching the separate orderBy and orderDir
	 * String parameters of the listing methods.
	 */
	public static final String MEDIA_ORDER_NAME = "name";
	public static final String MEDIA_ORDER_DATE = "date";
	public static final String MEDIA_ORDER_ASC = "asc";
	public static final String MEDIA_ORDER_DESC = "desc";
	/**
	 * String forms that pair with the integer codes above, but the words differ: music (1) becomes
	 * "audio" and photo (2) becomes "image".
	 */
	public static final String MEDIA_TYPE_VIDEO_STR = "video";
	public static final String MEDIA_TYPE_MUSIC_STR = "audio";
	public static final String MEDIA_TYPE_PHOTO_STR = "image";
	public static final String MEDIA_TYPE_ALL_STR = "";
	/**
	 * These two codes, 10 and 11, do not overlap the media type codes 0 to 3.
	 */
	public static final int DB_INFO_ALL_FILES = 10;
	public static final int DB_INFO_GROUP_FILES = 11;
	
	
	/**
	 * Download media's thumbnail
	 * @throws ResponseException 
	 */
	public InputStream downloadMediaThumbnail(WdFileMedia file, String size) throws ResponseException;
	
	/**
	 * Get media's files
	 * @throws ResponseException 
	 */
	public ReleasableList<WdFileMedia> getFiles(String path, boolean isPublicUrl, Device device, String type, 
			String metaName, String name, String orderBy, String orderDir, String sizeFilter, String createdFilter, String modifiedFilter,
			int start, int limit) throws ResponseException;
	
	/**
	 * Get bitmap from server
	 */
	public Bitmap downloadOriginalImage(WdActivity activity, ThreadPool.JobContext jc, int memKB) throws Throwable;

	/**
	 * Get media's folders
	 * @throws ResponseException 
	 */
	public ReleasableList<WdFileMedia> getFolders(String path, boolean isPublicUrl, Device device, String type, 
			String metaName, String name, String orderBy, String orderDir, String keyword, int start, int limit) throws ResponseException;
	
	/**
	 * Get media's folders by artists, set metaName=metaKey, name=value
	 * @throws ResponseException 
	 */
	public ReleasableList<WdFileMedia> getArtistFolders(String path, boolean isPublicUrl, Device device, String type, 
			String metaName, String name, String orderBy, String orderDir, int start, int limit) throws ResponseException;

	/**
	 * Get artist folder from count
	 */
	public int getArtistFolderFromCount();
	
	/**
	 * Set artist folder from count
	 */
	public void setArtistFolderFromCount(int from);
	
	/**
	 * Artist folders is canceled
	 */
	public boolean isArtistFolderFreeze();

	/**
	 * Reset artist folders cancel 
	 */
	public void resetArtistFolderFreeze();
}
