/*
 * Clipped is a database row for a file or folder on a device that is being downloaded or cached
 * locally, with its download progress as byte and child counts. It can be filled from a cursor
 * row, from a remote WdFile, or from a "Download" WdActivity. It goes back out through
 * toContentValues or toWdActivity. The id is derived lazily from deviceId and the path, the local
 * copy is found through cachePath, and isFileCached checks that copy and may correct downloadSize
 * in memory. Equality and hashing use only the path and the folder flag.
 */
package com.selrovik.wd2go.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;

public class Clipped extends DatabaseBean {
	private static final String tag = Log.getTag(Clipped.class);
	private static final String TABLE_NAME = "Clipped";
	
	public Clipped parent;
	/**
	 * Defaults to "root", so a clip built from a WdFile counts as root until a parent id is set;
	 * the cursor constructor always overwrites it.
	 */
	public String parentId = "root";
	public boolean deleted = false;
	public String deviceId;
	public String fullPath;
	public String name;
	public boolean isFolder;	
	public long createdDate;
	public long modifiedDate;		
	public String cachePath;
	public long cachedDate;
	public long size;
	public long downloadSize;
	public int folderCount;
	public int downloadFolderCount;
	public int fileCount;
	public int downloadFileCount;
	public int hitCount;
	public int status;
	public long startTime;
	
	Device mDevice;
	/**
	 * Lazily built from cachePath by getCachedFile, or set directly by setCachedFile.
	 */
	private File mFile;
	WdFile mWdFile;
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	public Clipped(){
		
	}
	
	public Clipped(Cursor cursor){
		CursorWrap cursorWrap = new CursorWrap(cursor);
		
		this.id = cursorWrap.getString("id");
		this.deviceId = cursorWrap.getString("deviceId");
		this.fullPath = cursorWrap.getString("fullPath");
		this.name = cursorWrap.getString("name");
		// isFolder is stored as text; parseBoolean gives true only for "true" in any case, so a
		// null or other value reads as false.
		this.isFolder = Boolean.parseBoolean(cursorWrap.getString("isFolder"));
		this.createdDate = cursorWrap.getLong("createdDate");
		this.modifiedDate = cursorWrap.getLong("modifiedDate");
		this.cachePath = cursorWrap.getString("cachePath");
		this.cachedDate = cursorWrap.getLong("cachedDate");
		this.size = cursorWrap.getLong("size");
		this.downloadSize = cursorWrap.getLong("downloadSize");
		this.folderCount = cursorWrap.getInt("folderCount");
		this.downloadFolderCount = cursorWrap.getInt("downloadFolderCount");
		this.fileCount = cursorWrap.getInt("fileCount");
		this.downloadFileCount = cursorWrap.getInt("downloadFileCount");
		this.hitCount = cursorWrap.getInt("hitCount");
		this.status = cursorWrap.getInt("status");
		this.parentId = cursorWrap.getString("parentId");
		// startTime may be NULL in the row; mapping null to 0 avoids a NullPointerException when
		// the Long is unboxed.
		this.startTime = cursorWrap.getLongObject("startTime") == null? 0: cursorWrap.getLongObject("startTime");
	}
	
	public Clipped(WdFile wdFile) {
		// Only path, name, folder flag, date, size and, if present, device are taken; id stays
		// null until getId derives it.
		setWdFile(wdFile);
	}

	/**
	 * The clip a download activity holds: the Clipped table became ActivityTable's 'Download'
	 * rows. The cache file is the activity's downloadPath. Null gives null.
	 */
	public static Clipped valueOf(WdActivity activity) {
		if (activity == null) {
			return null;
		}
		Clipped clipped = new Clipped();
		clipped.id = activity.id;
		// The database agent and device are carried over so that toWdActivity can hand them back
		// unchanged.
		clipped.mDatabaseAgent = activity.mDatabaseAgent;
		clipped.mDevice = activity.getDevice();
		clipped.deviceId = activity.deviceId;
		clipped.fullPath = activity.fullPath;
		clipped.name = activity.name;
		clipped.isFolder = activity.isFolder;
		clipped.createdDate = activity.createdDate;
		clipped.modifiedDate = activity.modifiedDate;
		clipped.cachePath = activity.downloadPath;
		clipped.size = activity.size;
		clipped.downloadSize = activity.downloadSize;
		clipped.folderCount = activity.folderCount;
		clipped.downloadFolderCount = activity.downloadFolderCount;
		clipped.fileCount = activity.fileCount;
		clipped.downloadFileCount = activity.downloadFileCount;
		clipped.hitCount = activity.hitCount;
		clipped.status = activity.status;
		clipped.parentId = activity.parentId;
		clipped.startTime = activity.startTime;
		return clipped;
	}

	/**
	 * The download activity this clip stands for, the reverse of valueOf.
	 */
	public WdActivity toWdActivity() {
		WdActivity activity = new WdActivity(deviceId);
		activity.id = id;
		activity.mDatabaseAgent = mDatabaseAgent;
		activity.setDevice(mDevice);
		// The type is always "Download", whatever produced this clip.
		activity.activityType = "Download";
		activity.fullPath = fullPath;
		activity.name = name;
		activity.isFolder = isFolder;
		activity.createdDate = createdDate;
		activity.modifiedDate = modifiedDate;
		activity.downloadPath = cachePath;
		activity.size = size;
		activity.downloadSize = downloadSize;
		activity.folderCount = folderCount;
		activity.downloadFolderCount = downloadFolderCount;
		activity.fileCount = fileCount;
		activity.downloadFileCount = downloadFileCount;
		activity.hitCount = hitCount;
		activity.status = status;
		activity.parentId = parentId;
		activity.startTime = startTime;
		return activity;
	}

	@Override
	public String getId(){
		// The id is derived once and cached, so later changes to deviceId or fullPath do not
		// change an id that is already set.
		if (id == null && deviceId != null && fullPath != null) {
			id = generateClipppedId(deviceId, fullPath);
		}
		return id;
	}
	
    public static String generateClipppedId(String deviceId, String path){
        // For example, device "d1" and path "/a/b" give "d1-" followed by the MD5 of "/a/b"; the
        // same path on two devices gets two different ids.
        return deviceId + "-"+ StringUtils.md5(path);
    }
	
	@Override
	public ContentValues toContentValues(){
		ContentValues v = new ContentValues();
		// getId rather than the field, so a clip made from a WdFile is written with its derived
		// id.
		v.put("id", getId());
		v.put("deviceId", deviceId);
		v.put("fullPath", fullPath);
		v.put("name", name);
		v.put("isFolder", Boolean.toString(isFolder));
		v.put("createdDate", createdDate);
		v.put("modifiedDate", modifiedDate);
		v.put("cachePath", cachePath);
		v.put("cachedDate", cachedDate);
		v.put("size", size);
		v.put("downloadSize", downloadSize);
		v.put("folderCount", folderCount);
		v.put("downloadFolderCount", downloadFolderCount);
		v.put("fileCount", fileCount);
		v.put("downloadFileCount", downloadFileCount);
		v.put("hitCount", hitCount);
		v.put("status", status);
		v.put("parentId", parentId);
		v.put("startTime", startTime);
		return v;
	}

	/**
	 * Base file name
	 */
	public String getName() {
		// Derived from fullPath each time, not from the name field.
		return FileUtils.getName(fullPath);
	}
	
	public synchronized void setWdFile(WdFile wdFile){
		mWdFile = wdFile;
		// Without a device on the WdFile, the current mDevice and deviceId are kept.
		if(mWdFile.mDevice != null) {
			this.mDevice = mWdFile.mDevice;
			this.deviceId = mDevice.id;
		}
		this.fullPath = mWdFile.fullPath;
		this.name = FileUtils.getName(mWdFile.fullPath);
		this.isFolder = mWdFile.isFolder;
		this.modifiedDate = mWdFile.modifiedDate;
		this.size = mWdFile.size;
	}
	
	public boolean isRootClipped(){
		return "root".equals(parentId);
	}
	
	/**
	 * Files count as cached when the local file exists and downloadSize equals size; folders count
	 * as cached when both downloaded counts reach their totals. When the file check fails, the
	 * file's real length is measured and downloadSize is overwritten in memory only. For example,
	 * with size 1000: a file of length 1000 makes this true; a file of length 1200 resets
	 * downloadSize to 0; a missing file sets it to 0.
	 */
	public boolean isFileCached(){
		boolean itemIsCached = false;
		if(!isFolder){
			File destFile = getCachedFile();
			if(destFile != null && destFile.exists() && downloadSize == size){
				itemIsCached = true;
			}
		}else{
			if(downloadFileCount >= fileCount && downloadFolderCount >= folderCount){
				itemIsCached = true;
			}
		}
		// The second pass runs only for files; a folder that fails the count check is not
		// re-examined.
		if(!itemIsCached) {
			if(!isFolder){
				// cachePath might be null
				File destFile = getCachedFile();
				if(destFile != null && destFile.exists()){
					downloadSize = destFile.length();
					if(downloadSize == size) {
						itemIsCached = true;
					}
				} else {
					downloadSize = 0;
				}
				// A local copy longer than the expected size does not match the remote file, so
				// progress is reset.
				if(downloadSize > size) {
					downloadSize = 0;
					itemIsCached = false;
				}
			}
		}
		return itemIsCached;
	}
	
	public synchronized WdFile getWdFile(){
		// Built once from the current fields and then reused, so later field changes are not
		// reflected in the returned WdFile.
		if(mWdFile == null) {
			mWdFile = new WdFile();
			mWdFile.fullPath = this.fullPath;
			mWdFile.name = getName();
			mWdFile.isFolder = this.isFolder;
			mWdFile.modifiedDate = this.modifiedDate;
			mWdFile.size = this.size;
			mWdFile.mDevice = mDevice;
			mWdFile.mDatabaseAgent = mDatabaseAgent;
		}
		return mWdFile;
	}
	
	/**
	 * consider only the path and folder flag
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fullPath == null) ? 0 : fullPath.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false, which keeps this
		// consistent with equals.
		result = prime * result + (isFolder ? 1231 : 1237);
		return result;
	}


	/**
	 * consider only the path and folder flag
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a Clipped.
		if (getClass() != obj.getClass())
			return false;
		Clipped other = (Clipped) obj;
		// deviceId is not compared, so the same path on two devices counts as equal.
		if (fullPath == null) {
			if (other.fullPath != null)
				return false;
		} else if (!fullPath.equals(other.fullPath))
			return false;
		if (isFolder != other.isFolder)
			return false;
		return true;
	}

	public void setCachedFile(File destFile){
		// destFile must not be null. Setting both fields keeps getCachedFile and the persisted
		// cachePath in step.
		mFile = destFile;
		cachePath = destFile.getAbsolutePath();
	}
	
	public File getCachedFile(){
		// Returns null when no file was set and cachePath is null, which callers must check.
		if(mFile == null && cachePath != null) {
			mFile = new File(cachePath);
		}
		return mFile;
	}
	
    public Device getDevice() {
        return mDevice;
    }
    
    public void setDevice(Device mDevice) {
        this.mDevice = mDevice;
    	// deviceId is filled in only when it is empty; an existing deviceId is kept even if the
    	// device's id differs.
    	if(this.mDevice != null && !TextUtils.isEmpty(this.mDevice.id)) {
    		if(TextUtils.isEmpty(this.deviceId)) {
    			this.deviceId = this.mDevice.id;
    		}
    	}
    }
    
    @Override
    public String toString(){
    	StringBuilder sb = new StringBuilder();
		sb.append(tag).append(" ");
		if(this.isFolder){
			sb.append("Folder[");
		}else{
			sb.append("File[");
		}
		sb.append("fullPath=").append(this.fullPath);
		sb.append(",status=").append(this.status);
		// Progress is shown as downloaded/total, for example size=500/1000.
		sb.append(",size=").append(this.downloadSize).append("/").append(this.size);
		if(this.isFolder){
			sb.append(",fileCount=").append(this.downloadFileCount).append("/").append(this.fileCount);
			sb.append(",folderCount=").append(this.downloadFolderCount).append("/").append(this.folderCount);
		}
		sb.append(",parentId=").append(this.parentId);
		sb.append("]");
		
		return sb.toString();
    }
    
    public static boolean hasChanged(WdFile wdFile, Clipped clippedFile) {
		boolean changed = false;
		// A null on either side reports no change.
		if(wdFile != null && clippedFile != null) {
			if(clippedFile.isFolder) {
				// Folders compare only modifiedDate, because their size is not checked here.
				if (wdFile.modifiedDate != clippedFile.modifiedDate) {
					changed = true;
				}
			} else {
				// for file, we can rely on size and modifiedDate
				if(wdFile.size != clippedFile.size 
						|| wdFile.modifiedDate != clippedFile.modifiedDate) {
					changed = true;
				}
			}
		}
		return changed;
	}
}
