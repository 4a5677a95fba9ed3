/*
 * Holds one device-status event's communication status, event title, media type, device type id
 * and file size, besides the inherited network fields.
 */
package com.selrovik.wd2go.analytics.performance;

public class DeviceStatusMetric extends NetworkAwareMetric {
	protected String mLocalDeviceCommunicationStatus;
	protected String mEventTitle;
	protected String mMediaType;
	protected String mDeviceTypeId;
	protected long fileSizeBytes;

	public DeviceStatusMetric(String id){
		super(id);
	}
	
	public String getLocalDeviceCommunicationStatus(){
		return mLocalDeviceCommunicationStatus;
	}
	
	public String getEventTitle(){
		return mEventTitle;
	}
	
	public String getMediaType(){
		return mMediaType;
	}
}
