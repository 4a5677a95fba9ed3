package com.selrovik.android.dao;

import android.content.Context;
import android.text.TextUtils;

import com.selrovik.android.dao.dataobject.DeviceDO;
import com.selrovik.android.domain.model.UUID;

public class DeviceDAO extends BaseDAO<DeviceDO> {

	public DeviceDAO(Context context) {
		super(context);
	}

	/**
	 * Returns the stored device for the given id, or null if the id is missing or empty.
	 */
	public DeviceDO getDevice(UUID uuid) {
		// A null uuid or empty id returns null without querying. A missing row also yields null.
		if (uuid != null && !TextUtils.isEmpty(uuid.getId())) {
			return mDatabaseAgent.getDeviceById(uuid.getId());
		} else {
			return null;
		}
	}

}
