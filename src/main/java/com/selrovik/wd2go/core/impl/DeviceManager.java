/*
 * Keeps one cached file system for the host device and one for the guest device behind a single
 * shared instance, building each on first request and replacing it when a different device is
 * asked for. The host and guest getters close and drop a cached instance whose device no longer
 * matches. They then build a new WdFileSystemImpl from the manager's network, database, task and
 * cache collaborators, using the "orion" agent when no agent is found for the device.
 * getAssociatedWdFileSystem builds a fresh, uncached instance on every call. close releases both
 * cached instances, while the host and guest Device fields are set separately and are not touched
 * by it.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;

/**
 * Keeps the file system instances - one for host device, another for guest device.
 * Each file system instance is created on first use.
 *    
 */
public class DeviceManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static DeviceManager instance = new DeviceManager();

    private WdFileSystem mHostFileSystem = null;

    private WdFileSystem mGuestFileSystem = null;

    private Device mHostDevice;

    private Device mGuestDevice;

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return instance;
    }

    synchronized WdFileSystem getHostWdFileSystem(WdFileManagerImpl wdFileManagerImpl, Device device) {
    	// The cached host instance is dropped when exactly one of its device and the requested
    	// device is null, or when both are non-null and not equal; for example, an instance cached
    	// for device A and a call with null leads to a close and a rebuild, while null against a
    	// null-device instance keeps the cached one.
    	if(mHostFileSystem != null && 
    			(mHostFileSystem.getDevice() != null && device == null ||
    			(mHostFileSystem.getDevice() == null && device != null) ||
    			(mHostFileSystem.getDevice() != null && device != null && !device.equals(mHostFileSystem.getDevice())))){
    		mHostFileSystem.close();
    		mHostFileSystem = null;
    	}
        if (mHostFileSystem == null) {
        	// When no agent is found for this device, the "orion" agent is used instead, but the
        	// requested device is still the one handed to the new file system.
        	OrionDeviceAgent agent = wdFileManagerImpl.getDeviceAgent(device);
            if (agent != null){
	            mHostFileSystem = new WdFileSystemImpl(
	            		agent, 
	            		wdFileManagerImpl.mNetworkManager, 
	                    wdFileManagerImpl.mDatabaseAgent, 
	                    wdFileManagerImpl.mTaskManager, 
	                    wdFileManagerImpl.mCacheManager, 
	                    device);
            }else{
                mHostFileSystem = new WdFileSystemImpl(
                	wdFileManagerImpl.getDeviceAgent("orion"), 
                    wdFileManagerImpl.mNetworkManager, 
                    wdFileManagerImpl.mDatabaseAgent, 
                    wdFileManagerImpl.mTaskManager, 
                    wdFileManagerImpl.mCacheManager, 
                    device);
            }
        }
        return mHostFileSystem;
    }
    
    /**
     * Unlike the host and guest getters, this caches nothing and returns a new instance each call,
     * and it finds the manager through the application context instead of taking it as a
     * parameter.
     */
    public synchronized WdFileSystem getAssociatedWdFileSystem(Device device) {

    	WdFileManagerImpl wdFileManagerImpl = (WdFileManagerImpl)((WdFilesApplication)WdFilesApplication.getAppContext()).getWdFileManager();
    	
        OrionDeviceAgent agent = wdFileManagerImpl.getDeviceAgent(device);
        if(agent != null){
	        return new WdFileSystemImpl(
	        		agent, 
	        		wdFileManagerImpl.mNetworkManager, 
	                wdFileManagerImpl.mDatabaseAgent, 
	                wdFileManagerImpl.mTaskManager, 
	                wdFileManagerImpl.mCacheManager, 
	                device);
        }else{
	        return new WdFileSystemImpl(
	        		wdFileManagerImpl.getDeviceAgent("orion"), 
	        		wdFileManagerImpl.mNetworkManager, 
	                wdFileManagerImpl.mDatabaseAgent, 
	                wdFileManagerImpl.mTaskManager, 
	                wdFileManagerImpl.mCacheManager, 
	                device);
        }
    }
    
    synchronized WdFileSystem getGuestWdFileSystem(WdFileManagerImpl wdFileManagerImpl, Device device) {
    	// Calls equals on device, so device must be non-null whenever a guest instance is already
    	// cached.
    	if(mGuestFileSystem != null && !device.equals(mGuestFileSystem.getDevice())){
    		mGuestFileSystem.close();
    		mGuestFileSystem = null;
    	}
        if (mGuestFileSystem == null) {
        	OrionDeviceAgent agent = wdFileManagerImpl.getDeviceAgent(device);
            if (agent != null){
	            mGuestFileSystem = new WdFileSystemImpl(
	            		agent, 
	            		wdFileManagerImpl.mNetworkManager, 
	                    wdFileManagerImpl.mDatabaseAgent, 
	                    wdFileManagerImpl.mTaskManager, 
	                    wdFileManagerImpl.mCacheManager, 
	                    device);
            }else{
                mGuestFileSystem = new WdFileSystemImpl(
                		wdFileManagerImpl.getDeviceAgent("orion"), 
                    wdFileManagerImpl.mNetworkManager, 
                    wdFileManagerImpl.mDatabaseAgent, 
                    wdFileManagerImpl.mTaskManager, 
                    wdFileManagerImpl.mCacheManager, 
                    device);
            }
        }
        return mGuestFileSystem;
    }

    public Device getHostDevice() {
        return this.mHostDevice;
    }
    
    /**
     * Changes the flag on the stored host Device object itself and does nothing when no host
     * device is set.
     */
    public void setAutoUploadStatus(boolean isAutoupload){
    	if(this.mHostDevice != null)
    		this.mHostDevice.autoUpload = isAutoupload;
    }

    public synchronized void setHostDevice(Device device) {
        this.mHostDevice = device;
    }
    
    public Device getGuestDevice() {
    	return this.mGuestDevice;
    }
    
    /** 
     * Need to pass the guest device info after select the device in finders screen.
     * 
     * @param device
     */
    public synchronized void setGuestDevice(Device device) {
    	this.mGuestDevice = device;
    }

    public void initialize() {
    }

    /**
     * Nulls both references after closing, so the next host or guest request builds a new
     * instance.
     */
    public synchronized void close() {
        if (mHostFileSystem != null) {
            mHostFileSystem.close();
            mHostFileSystem = null;
        }
        if (mGuestFileSystem != null) {
            mGuestFileSystem.close();
            mGuestFileSystem = null;
        }
    }
}
