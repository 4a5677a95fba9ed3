/*
 * Database row describing one file for chunked handling: the device user's id and auth value,
 * local and upload paths, a hash, modification time, size, and chunk size and offset fields. Rows
 * are read through the Cursor constructor and written through toContentValues with the same ten
 * column names into WdChunkTable. Two further constructors build entries from typed or string
 * values. Equality needs a shared non-null id plus matching descriptive fields.
 */
package com.selrovik.wd2go.model;

import android.content.ContentValues;
import android.database.Cursor;

public class WdChunk extends DatabaseBean {

	public String deviceUserId;
	public String deviceUserAuth;
	public String fullPath;
	public String uploadPath;
	public String md5;

	/**
	 * Numeric fields default to zero, so constructors that skip them leave zero rather than an
	 * unset marker.
	 */
	public long modifiedDate = 0;
	public long size = 0;
	public long chunkSize = 0;
	public long offSet = 0;

	private static final String TABLE_NAME = "WdChunkTable";
	
	public WdChunk() {

	}
	
	public WdChunk(Cursor cursor) {
		CursorWrap cursorWrap = new CursorWrap(cursor);
		id = cursorWrap.getString("id");
		deviceUserId = cursorWrap.getString("deviceUserId");
		deviceUserAuth = cursorWrap.getString("deviceUserAuth");
		fullPath = cursorWrap.getString("fullPath");
		uploadPath = cursorWrap.getString("uploadPath");
		md5 = cursorWrap.getString("md5");
		modifiedDate = cursorWrap.getLong("modifiedDate");
		size = cursorWrap.getLong("size");
		chunkSize = cursorWrap.getLong("chunkSize");
		offSet = cursorWrap.getLong("offSet");

	}

	/**
	 * Leaves md5 null, chunkSize and offSet at zero, and the id unset, so equals fails against any
	 * other instance until an id is assigned.
	 */
	public WdChunk(String deviceUserId, String deviceUserAuth, String fullPath, String uploadPath, long modifiedDate,
			long size) {
		this.deviceUserId = deviceUserId;
		this.deviceUserAuth = deviceUserAuth;
		this.fullPath = fullPath;
		this.uploadPath = uploadPath;
		this.modifiedDate = modifiedDate;
		this.size = size;
	}
	
	public WdChunk(String deviceUserId, String deviceUserAuth, String fullPath, String uploadPath, String md5,
			String modifiedDate, String size, String chunkSize, String offSet) {
		this.deviceUserId = deviceUserId;
		this.deviceUserAuth = deviceUserAuth;
		this.fullPath = fullPath;
		this.uploadPath = uploadPath;
		this.md5 = md5;
		// Long.parseLong throws NumberFormatException for null or non-numeric text such as "12a",
		// so one bad value aborts the whole construction.
		this.modifiedDate = Long.parseLong(modifiedDate);
		this.size = Long.parseLong(size);
		this.chunkSize = Long.parseLong(chunkSize);
		this.offSet = Long.parseLong(offSet);
	}
	

	@Override
	public ContentValues toContentValues() {
		ContentValues dbMap = new ContentValues();
		dbMap.put("id", id);
		dbMap.put("deviceUserId", deviceUserId);
		dbMap.put("deviceUserAuth", deviceUserAuth);
		dbMap.put("fullPath", fullPath);
		dbMap.put("uploadPath", uploadPath);
		dbMap.put("md5", md5);
		dbMap.put("modifiedDate", modifiedDate);
		dbMap.put("size", size);
		dbMap.put("chunkSize", chunkSize);
		dbMap.put("offSet", offSet);
		return dbMap;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((deviceUserId == null) ? 0 : deviceUserId.hashCode());
		result = prime * result + ((deviceUserAuth == null) ? 0 : deviceUserAuth.hashCode());
		result = prime * result + ((fullPath == null) ? 0 : fullPath.hashCode());
		result = prime * result + ((uploadPath == null) ? 0 : uploadPath.hashCode());
		result = prime * result + ((md5 == null) ? 0 : md5.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WdChunk other = (WdChunk) obj;
		// Distinct instances without an id on both sides are never equal; only the same reference
		// short-circuits above.
		if (id == null || other.id == null) {
			return false;
		} else if (!id.equals(other.id))
			return false;
		if (deviceUserId == null) {
			if (other.deviceUserId != null)
				return false;
		} else if (!deviceUserId.equals(other.deviceUserId))
			return false;

		if (deviceUserAuth == null) {
			if (other.deviceUserAuth != null)
				return false;
		} else if (!deviceUserAuth.equals(other.deviceUserAuth))
			return false;

		if (fullPath == null) {
			if (other.fullPath != null)
				return false;
		} else if (!fullPath.equals(other.fullPath))
			return false;
		if (uploadPath == null) {
			if (other.uploadPath != null)
				return false;
		} else if (!uploadPath.equals(other.uploadPath))
			return false;
		if (md5 == null) {
			if (other.md5 != null)
				return false;
		} else if (!md5.equals(other.md5))
			return false;
		// chunkSize and offSet are not compared, so rows differing only in those two values are
		// equal.
		if (modifiedDate != other.modifiedDate)
			return false;
		if (size != other.size) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		// Omits uploadPath, modifiedDate and size.
		return "Device [" + "deviceUserId=" + deviceUserId + ", deviceUserAuth=" + deviceUserAuth + ", fullPath=" + fullPath + ", md5="
				+ md5 + ", chunkSize=" + chunkSize + ", offSet=" + offSet + "]";
	}
}
