/*
 * Recent is a database row for an item the user viewed recently: device, path, folder flag, view
 * time, dates, size and hit count. It is filled from a WdFile, which stamps the view time and
 * links that file's download clip, from a cursor row, or from a Clipped. It goes back out through
 * toContentValues. toWdFile lazily builds a WdFile from the stored fields for callers that need
 * the remote-file view.
 */
package com.selrovik.wd2go.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.selrovik.wd2go.util.Log;

import java.util.Date;

public class Recent  extends DatabaseBean  {
	
	private static final String tag = Log.getTag(Recent.class);

	private static final String TABLE_NAME = "Recent";	

	public String deviceId;
	public String pathName;
	public boolean isFolder;
	public long viewDate;
	public long createdDate;
	public long modifiedDate;
	public long size;
	public int hitCount;
	private Device mDevice;
	WdFile mWdFile;
	Clipped mClipped;

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}

	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	public Recent() {
	}
	
	public Recent(WdFile wd) {
		mWdFile = wd;
		// wd.mDevice must be non-null here.
		this.deviceId = wd.mDevice.id;
		this.pathName = wd.fullPath;
		this.isFolder = wd.isFolder;
		// viewDate is in seconds since the epoch, not milliseconds.
		this.viewDate = new Date().getTime()/1000;
		this.modifiedDate = wd.modifiedDate;
		this.size = wd.size;
		this.hitCount = 0;
		mDatabaseAgent = wd.mDatabaseAgent;
		// Links the file's download clip; when there is none, valueOf gives null and mClipped
		// stays null.
		mClipped = Clipped.valueOf(wd.getWdActivityDownload());
	}
	
	/**
	 * Only the persisted columns are read; the device, WdFile and clip links stay null.
	 */
	public Recent(Cursor cursor){
		id = cursor.getString(cursor.getColumnIndex("id"));
		deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
		pathName = cursor.getString(cursor.getColumnIndex("pathName"));
		isFolder = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isFolder")));
		viewDate = cursor.getLong(cursor.getColumnIndex("viewDate"));
		createdDate = cursor.getLong(cursor.getColumnIndex("createdDate"));
		modifiedDate = cursor.getLong(cursor.getColumnIndex("modifiedDate"));
		size = cursor.getLong(cursor.getColumnIndex("size"));
		hitCount = cursor.getInt(cursor.getColumnIndex("hitCount"));
	}
	
	public WdFile toWdFile(){
		// Built once and reused; no device is attached to the WdFile created here.
		if(mWdFile == null) {
			mWdFile = new WdFile();
			mWdFile.fullPath = this.pathName;
			mWdFile.name = getRecentName();
			mWdFile.isFolder = this.isFolder;
			mWdFile.modifiedDate = this.modifiedDate;
			mWdFile.size = this.size;
			mWdFile.mDatabaseAgent = this.mDatabaseAgent;
		}
		return mWdFile;
	}
	
	public String getRecentName(){
		// If there is no "/", lastIndexOf gives -1 and the whole path is returned; "/a/b.txt"
		// gives "b.txt".
		int s = pathName.lastIndexOf("/");
		return pathName.substring(s+1);
	}
	
	public Recent(Clipped clippedFile){
		setClipped(clippedFile);
	}
	
	public Clipped getClipped() {
		return mClipped;
	}
	
	/**
	 * Only stores the link, unlike setClipped, which also copies the clip's fields.
	 */
	public synchronized void addClipped(Clipped clipped){
		mClipped = clipped;
	}
	
	public synchronized void setClipped(Clipped clippedFile){
		mClipped = clippedFile;
		// The device and deviceId are taken only when the clip has a device.
		if(clippedFile.mDevice != null) {
			this.mDevice = clippedFile.mDevice;
			this.deviceId = mDevice.id;
		}
		this.isFolder = clippedFile.isFolder;
		this.pathName = clippedFile.fullPath;
		this.createdDate = clippedFile.createdDate;
		this.modifiedDate = clippedFile.modifiedDate;
		this.size = clippedFile.size;
		if(clippedFile != null) {
			this.hitCount = clippedFile.hitCount;
		} else {
			this.hitCount =1;
		}
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		// The id is written as stored; unlike Clipped, nothing is derived when it is null.
		v.put("id", id);
		v.put("deviceId", deviceId);
		v.put("pathName", pathName);
		v.put("isFolder", Boolean.toString(isFolder));
		v.put("viewDate", viewDate);
		v.put("createdDate", createdDate);
		v.put("modifiedDate", modifiedDate);
		v.put("size", size);
		v.put("hitCount", hitCount);
		return v;
	}
	
    public Device getDevice() {
        return mDevice;
    }
    
    public void setDevice(Device mDevice) {
        this.mDevice = mDevice;
    	if(this.mDevice != null && !TextUtils.isEmpty(this.mDevice.id)) {
    		// An existing deviceId is kept; only an empty one is filled from the device.
    		if(TextUtils.isEmpty(this.deviceId)) {
    			this.deviceId = this.mDevice.id;
    		}
    	}
    }

}
