/*
 * Creates a user account on a locally found device, then stores the device, fills in its address
 * info and registers it when it is not yet registered. It stops early when an already known device
 * with the same orion id has a domain address, or when account creation returns null. Failures are
 * logged, and the shared static listener is told to refresh devices in the finally block on every
 * path, including the early returns.
 */
package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ScreenRefreshListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class LocalCreateDeviceUserAccountRunnable implements Runnable {

	private static final String TAG = Log.getTag(LocalCreateDeviceUserAccountRunnable.class);
	
	private LocalDevice localDevice;
	
	private Device mDevice = null;

	private WdFileManagerImpl wdFileManagerImpl;
	
	public static ScreenRefreshListener scRefreshListener;
	
	public LocalCreateDeviceUserAccountRunnable(LocalDevice localDevice, Device device, WdFileManagerImpl wdFileManagerImpl){
		this.localDevice = localDevice;
		this.mDevice = device;
		this.wdFileManagerImpl = wdFileManagerImpl;
	}
	
	@Override
	public void run() {
    	try {	
			// skip if the device is already known with a domain address
			for(Device d : wdFileManagerImpl.getDevices()){
				// A matching id alone does not stop the run; only a match that also has a
				// non-empty domain address does.
				if(StringUtils.isEquals(localDevice.orionDeviceId, d.orionDeviceId)){
					if(!TextUtils.isEmpty(d.domainAddress)){
						return;
					}
				}
			}
			
			mDevice = wdFileManagerImpl.orion36Agent.createDeviceUserAccount(localDevice, mDevice);
    		if (mDevice == null) {
    			Log.d(TAG, "local create device user account fail!");
				return;
    		}
    		// Any stored record with the same orion id is deleted first, so the insert below
    		// leaves a single record for that id.
    		Device dev = wdFileManagerImpl.getDatabaseAgent().getDeviceByOrionDeviceId(mDevice.orionDeviceId);
    		if (dev != null){	
    			wdFileManagerImpl.deleteDevice(dev);
    			Log.d(TAG, "We have a same device in database. device.id = " + dev.id);
    		}
    		// Inserted before the address lookup and updated after it, so the record stays stored
    		// even if getAddressInfo throws and the outer catch logs the error.
    		wdFileManagerImpl.getDatabaseAgent().insert(mDevice);
    		// Online stuff done, update the database 
    		wdFileManagerImpl.getOrionServerAgent().getAddressInfo(mDevice);
    		wdFileManagerImpl.getDatabaseAgent().update(mDevice);
    		if (!mDevice.registed){
    			// A failed registration is only logged; the listener is still notified.
    			try {
    				wdFileManagerImpl.registDevice(mDevice);
				} catch (ResponseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
    		}
		} catch (ResponseException e) {
			Log.w(TAG, e.getMessage(), e);
		}  catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
    	} finally{
    		if(scRefreshListener != null){
    			scRefreshListener.onRefreshDevices();
    		}
    	}
	}
}
