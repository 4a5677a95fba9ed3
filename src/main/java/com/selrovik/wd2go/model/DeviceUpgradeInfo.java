package com.selrovik.wd2go.model;

import android.content.ContentValues;
import android.database.Cursor;

public class DeviceUpgradeInfo extends DatabaseBean{
	private static final String TABLE_NAME = "DeviceUpgradeInfo";
	public String mName;
	public long mLastCheckTime;
	/**
	 * Kept as text for the "declineCheck" column. Boolean.valueOf reads only "true" (any case) as
	 * true, so null or other text means false.
	 */
	public String mDeclineCheck = false + "";
	public String mFirmwareVersion;
	

	public DeviceUpgradeInfo() {
		super();
	}

	public DeviceUpgradeInfo(String id, String name, long lastCheckTime,
			String firmwareVersion) {
		super();
		this.id = id;
		this.mName = name;
		this.mLastCheckTime = lastCheckTime;
		this.mFirmwareVersion = firmwareVersion;
		
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public long getLastCheckTime() {
		return mLastCheckTime;
	}

	public void setLastCheckTime(long mLastCheckTime) {
		this.mLastCheckTime = mLastCheckTime;
	}
	public boolean getDeclineCheck() {
		return Boolean.valueOf(mDeclineCheck);
	}

	public void setDeclineCheck(boolean declineCheck) {
		this.mDeclineCheck = Boolean.toString(declineCheck);
	}
	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.mFirmwareVersion = firmwareVersion;
	}



	public DeviceUpgradeInfo(Cursor cursor) {
		CursorWrap cursorWrap = new CursorWrap(cursor);
		id = cursorWrap.getString("id");
		mName = cursorWrap.getString("name");
		// This key and "firwmareVersion" below must match the keys in toContentValues; renaming
		// only one side loses the value on reload.
		mLastCheckTime = cursorWrap.getInt("lastCheckTime");
		mDeclineCheck = cursorWrap.getString("declineCheck");
		mFirmwareVersion = cursorWrap.getString("firwmareVersion");
	}

	@Override
	public String toString() {
		return "DeviceUpgradeInfo [mName=" + mName + ", lastCheckTime="
				+ mLastCheckTime + ",mDeclineCheck= "+mDeclineCheck + ", firwmareVersion= "+mFirmwareVersion +"]";
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("name", mName);
		cv.put("lastCheckTime", mLastCheckTime);
		cv.put("declineCheck", mDeclineCheck);
		cv.put("firwmareVersion", mFirmwareVersion);
		return cv;
	}

	



}
