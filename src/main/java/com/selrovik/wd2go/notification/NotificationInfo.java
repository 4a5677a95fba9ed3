package com.selrovik.wd2go.notification;

import java.util.List;

/**
 * One in-app notification group of the fetched JSON: its id, the model numbers of the devices it
 * applies to, and its badge id.
 */
public class NotificationInfo {
    private String mId;
    private List<String> mDeviceList;
    private String mBadgeId;

    public NotificationInfo() {
    }

    public NotificationInfo(String id, List<String> deviceList, String badgeId) {
        mId = id;
        mDeviceList = deviceList;
        mBadgeId = badgeId;
    }

    public List<String> getDeviceList() {
        return mDeviceList;
    }

    public void setDeviceList(List<String> deviceList) {
        mDeviceList = deviceList;
    }
}
