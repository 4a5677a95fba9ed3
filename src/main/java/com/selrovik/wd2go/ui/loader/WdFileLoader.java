/*
 * Opens, opens with another app, streams or shares one file chosen on the device screen.
 * doInBackground fetches fresh metadata from the device unless the file, its download record or
 * the screen works from local resources. It also builds a playlist for non-video media and, for
 * remote audio or video being opened, works out a stream URL, sending some video through a local
 * proxy. onPostExecute then takes one of several paths: it reports errors, hands sharing to the
 * e-mail loader, opens an already downloaded copy, passes the file to the open-file loader, or
 * records a View activity and launches the stream. The fields wdFile, clipped, action, mimeType,
 * mStreamUrl and re are written in the background and read in the post step.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.NetworkUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WdFileLoader extends AsyncLoader<WdFile, Integer, WdFile> {    
    
    private static final String tag = Log.getTag(WdFileLoader.class);
    private boolean isStreamingMedia;
    private String mimeType;
    private String mStreamUrl;
    /**
     * Error caught in the background step. When it is non-null, the post step takes its error
     * branch unless a download record exists and the error is a network error.
     */
    private ResponseException re;
    private WdFile wdFile;
    private MyDeviceActivity mActivity;
    /**
     * Current action code, captured at the start of the background step. It selects between open,
     * open-with and share.
     */
    private int action;
    private int tabIndex;
    /**
     * Download activity attached to the chosen file. When non-null, it enables the cached-copy
     * path and lets network errors pass through.
     */
    private WdActivity clipped;

    @Override
    protected void onCancelled() {  
        // Clears the pending action so that a cancelled open does not leave it set on the screen.
        mActivity.clearCurrentAction();   
        super.onCancelled();
    }
    
    public WdFileLoader(MyDeviceActivity activity) {
        super(activity, R.string.opening, true);
        mActivity = activity;
    }
    
    public WdFileLoader(MyDeviceActivity activity, String message, int tabIndex) {
        this(activity);
        // Replaces the default message. It is later passed, together with tabIndex, to the
        // open-file loader.
        mMessage = message;
        this.tabIndex = tabIndex;
    }
    
    public void setTitle (String message) {
    	this.mMessage = message;
    }
    
    /**
     * Returns the file as the device reports it, or the input itself in the local cases. It
     * returns null without setting re when there are no params, the thread is interrupted or the
     * manager is missing. After a caught exception it returns whatever fileOnDevice held at that
     * point, which may be null.
     */
    protected WdFile doInBackground(WdFile... params) {        
        
        // Cleared because the same instance keeps its fields between steps and must not show a
        // stale error.
        re = null;
        if (params == null || params.length == 0) {
            Log.w(tag, "params == null || params.length == 0");
            return null;
        } else if (Thread.currentThread().isInterrupted()){
            return null;
        }
        else if (mWdFileManager == null) {
            Log.w(tag, "manager == null");
            return null;
        }
                
        WdFile fileOnDevice = null;
        wdFile = params[0];
        action = mWdFileManager.getCurrentAction().getAction();
        clipped = wdFile.getWdActivityDownload();
        
        try {
            // Local file, locally stored download, or a screen working from local resources: no
            // device round trip is made.
            if (wdFile.isLocalFile || (clipped != null && clipped.isLocalFile()) || mActivity.isAccessLocalResource()) {
                fileOnDevice = wdFile;
            } else {
                
                fileOnDevice = mWdFileManager.getWdFileSystem(wdFile.getDevice()).getWdFileFromDevice(wdFile);
                // From here on wdFile is the device's copy, so its path, objectId and any preset
                // streamUrl are used below.
                wdFile = fileOnDevice;
                
                if (Thread.currentThread().isInterrupted()){
                    return null;
                }
            } 
            
            mimeType = MimeTypeUtils.getMimeType(wdFile.fullPath);            
            Log.d(tag, "Video MIME Type: " + mimeType);
            
            // A playlist is generated for media types other than video, such as audio, using the
            // open type derived from the MIME type.
            if(MimeTypeUtils.isMediaType(mimeType) && !MimeTypeUtils.isVideo(mimeType)){
            	int openType = MimeTypeUtils.getOpenType(mimeType);
                mActivity.generatePlayList(wdFile.fullPath, wdFile.objectId, openType, tabIndex);
            }
            
            if (Thread.currentThread().isInterrupted()){
                return null;
            }
            
            
            isStreamingMedia = MimeTypeUtils.isAudio(mimeType)|| MimeTypeUtils.isVideo(mimeType);
            // 32 = open file, 33 = open file with
            if(!wdFile.isLocalFile && isStreamingMedia && (action == GlobalConstant.MDActivity.EDIT_OPEN || action == GlobalConstant.MDActivity.EDIT_OPEN_WITH)){
                if(MimeTypeUtils.isVideo(mimeType)){
                	Device device = wdFile.getDevice();
                	// On API 21+ for these device kinds, if the network helper asks for the proxy
                	// and the device has no internet access, the local proxy is started. The URL
                	// then points at loopback port 9999 with the encoded path plus deviceId and
                	// objectId query parameters.
                	if(device != null && (device.isKorraDevice() || device.isAvatarDevice()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        boolean isInternetAccessible = mWdFileManager.getKorraDeviceAgent().haveInternetAccess(device);
                        if(NetworkUtils.shouldUseStreamingProxyForVideo(mActivity, wdFile) && !isInternetAccessible){                        	
                        	mWdFileManager.startStreamProxyServer();
                            wdFile.streamUrl = "http://127.0.0.1:9999" + UrlConstant.encodePath(wdFile.fullPath) + "?deviceId="+ wdFile.getDevice().getId() + "&objectId=" +wdFile.objectId;
                        }
                			
                	}  		
                }
                
                // A preset stream URL, from the device copy or the proxy above, takes precedence
                // over asking the manager for one.
                if (wdFile.streamUrl != null) {
                    mStreamUrl = wdFile.streamUrl;
                } else {
                    mStreamUrl = mWdFileManager.getStreamingUrl(wdFile);
                }
            }
            
            if (Thread.currentThread().isInterrupted()){
                return null;
            }
            
        } catch (ResponseException e) {
            Log.e(tag, e.getMessage(), e);
            re = e;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            re = new ResponseException(e);
        } 
        
        return fileOnDevice;
    }

    @Override
    protected void onPostExecute(WdFile fileOnDevice) {            
        super.onPostExecute(fileOnDevice);
        
        try {
        // A network error is ignored when a download record exists. Flow then falls through to the
        // cached-copy path, so a downloaded file can still open offline.
        if (re != null && (clipped == null || !re.isNetworkError())) {
            // For 404 or 403, the local Runnable named action shadows the int field within this
            // block; it is what the dialogs receive and it runs the cleanup below.
            if (re.getStatusCode() == 404 || re.getStatusCode() == 403) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // Cleanup loader. A record whose parent is root is unlinked from the
                        // cloud. Otherwise the file is removed from the device file system, and
                        // then either the record is unlinked if its downloaded file still exists,
                        // or the record is given clipped's status and updated in the database.
                        new AsyncLoader<Boolean, Integer, Boolean>(mActivity) {

                            @Override
                            protected Boolean doInBackground(Boolean... params) {                            
                                
                                try {
                                    WdActivity clip = wdFile.getWdActivityDownload();
                                    if (clip != null) {
                                    	if (StringUtils.isEquals(clip.parentId, "root")) {
                                    		mWdFileManager.unlinkCloudWdActivity(clip);
                                    	} else {
                                    		mWdFileManager.getWdFileSystem(wdFile.getDevice()).removeWdFile(wdFile);
                        	                    if (clipped.getDownloadedFile() != null && clipped.getDownloadedFile().exists()) {
                        	                        mWdFileManager.getWdFileSystem(wdFile.getDevice()).unlinkActivity(clipped);
                        	                    } else {
                        	                        WdActivity cc = wdFile.getWdActivityDownload();
                        	                        cc.status = clipped.status;
                        	                        mWdFileManager.getDatabaseAgent().update(cc);
                        	                    }
                                    	}
                                    } 
                                    
                                    // Off the cloud tab the cleanup counts as done. On the cloud
                                    // tab it succeeds only if the current folder still verifies.
                                    // Exceptions and a missing file system yield false.
                                    int currentTab = WdFileLoader.this.mActivity.getTabIndex();
                                    if (currentTab != GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                                        return true;
                                    }
                                    if (WdFileLoader.this.mActivity.getWdFileSystem() != null) {
                                        return WdFileLoader.this.mActivity.getWdFileSystem().getVerifiedCurrentFolder() != null;
                                    }
                                    
                                } catch (Exception e) {
                                    Log.i(tag, e.getMessage(), e);
                                }
                                
                                return false;
                            }
                            @Override
                            protected void onPostExecute(Boolean isSuccess) {
                                
                                // On success the view for the current tab is refreshed: cloud
                                // reloads, activity reloads the activity list, downloads reloads
                                // the local file system. Other tabs do nothing.
                                if (isSuccess) {
                                    int currentTab = WdFileLoader.this.mActivity.getTabIndex();
                                    switch (currentTab) {
                                    case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                                        WdFileLoader.this.mActivity.reload();
                                        break;
                                    case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                                        WdFileLoader.this.mActivity.loadWdActivity();
                                        break;
                                    case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                                        WdFileLoader.this.mActivity.loadLocalFileSystem();
                                        break;
                                    }
                                }
                            }
                            
                        }.execute();
                    }
                };
                
                // 403 goes through the standard error display and 404 through a not-exists dialog
                // naming the path. Both run the cleanup afterwards.
                if (re.getStatusCode() == 403) {
                    mActivity.showResponseError(re, action);
                } else {
                    DialogUtils.error(mActivity, null, mActivity.getString(R.string.given_file_not_exists, wdFile.fullPath), action);
                }
            } else if (re.getStatusCode() == 401) {
                // After a 401 the screen goes to the device list if any devices remain. Otherwise
                // it starts AddDeviceActivity with CLEAR_TOP and finishes itself.
                Runnable allDeviceRemovedAction = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<Device> deviceList = mWdFileManager.getDevices();                        
                            if (deviceList != null && deviceList.size() > 0) {
                                mActivity.getDeviceListAdapter().setDeviceList(deviceList);
                                mActivity.getDeviceListAdapter().notifyDataSetChanged();
                                mActivity.gotoDeviceList();
                            } else {
                                Intent intent = new Intent(mActivity, AddDeviceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mActivity.startActivity(intent);
                                mActivity.finish();
                            }
                        } catch (Exception e1) {
                            Log.i(tag, "showResponseError", e1);
                        } 
                    }
                };
                
                // If the host device supports media, the error shown is swapped for the
                // AVATAR_EXCEPTION code. Otherwise the host device is removed locally before the
                // dialog appears.
                if (DeviceManager.getInstance().getHostDevice().isMediaSupported()) {
                	re = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
                } else {
                	mWdFileManager.removeLocalDevice(DeviceManager.getInstance().getHostDevice());    	
                }
                
                mActivity.showResponseError(re, allDeviceRemovedAction);  
            } else {
                mActivity.showResponseError(re);
            }
            
            // Each error path clears the pending action and stops here.
            mActivity.clearCurrentAction();
            return;
        }        
        
        // 30 = share file
        if (action == GlobalConstant.MDActivity.EDIT_SHARE){
        	List<WdFile> fileList = new ArrayList<WdFile>();
        	fileList.add(wdFile);
        	mActivity.getEMailFilesLoader(fileList).execute();
        	return;
        }
        
        if (mWdFileManager == null) {
            Log.w(tag, "manager == null");
            return;
        }
        
            Log.d(tag, "fileOnDevice: " + fileOnDevice);            
            
            // A local file whose download is missing triggers a warning. On the downloads tab,
            // dismissing the warning deletes its record and reloads the local list.
            if (wdFile.isLocalFile && !wdFile.isFileDownLoaded()) {
            	mActivity.clearCurrentAction();
                Runnable missingFileAction = new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                            WdActivity clip = wdFile.getWdActivityDownload();
                            if (clip != null) {
                            	 mWdFileManager.getDatabaseAgent().delete(clip);
                            }
                            
                            mActivity.loadLocalFileSystem();
                        }
                    }
                };
                DialogUtils.warn(mActivity, 
                                 null, 
                                 mActivity.getString(R.string.given_file_not_exists, wdFile.name),
                                 missingFileAction);

                return;
            }else{
            	// For a remote, non-local device, size and modifiedDate are taken from the fetched
            	// copy so the staleness check below compares current values.
            	if(fileOnDevice != null && !fileOnDevice.isLocalFile && !fileOnDevice.getDevice().isLocalDevice()){
            		wdFile.size = fileOnDevice.size;
            		wdFile.modifiedDate = fileOnDevice.modifiedDate;
            	}
            }
            
            if (wdFile.getDevice() == null) return;
            
            mActivity.mFileOpened = true;
            
            boolean sizeChanged = false;
            // Decides whether the cached copy is stale. Google Docs compare dates: for example, a
            // cached date of 100 against a device date of 150 gives true. Other files use
            // verifyAndChangeClipped.
            if (clipped != null) {            	
            	if(FileUtils.isGoogleDocType(clipped.fullPath)){
            		// Google Doc files are compared by modified date.
            		sizeChanged = clipped.modifiedDate < wdFile.modifiedDate;
            	}else{
            		sizeChanged = wdFile.verifyAndChangeClipped(clipped);
            	}
            }
            
            // The downloaded copy is opened directly when it sits on an SD card, is local, or is
            // unchanged, so no network access is needed.
            if (clipped != null 
                    && clipped.isFileDownloaded()
                    && (clipped.getDevice().isSDCard() || clipped.isLocalFile() || !sizeChanged)) {
                if (action == GlobalConstant.MDActivity.EDIT_OPEN) {                    
                    mActivity.doOpenFile(clipped);
                } else if (action == GlobalConstant.MDActivity.EDIT_OPEN_WITH) {
                    mActivity.doOpenWith(clipped);
                } else if (action == GlobalConstant.MDActivity.EDIT_SHARE) {
                    mActivity.doShareFile(clipped);
                }
                return;
            }
            
            // Working from local resources with no usable cached copy, the open cannot proceed: a
            // no-network warning is shown and the action is cleared.
            if(mActivity.isAccessLocalResource()){            	
            	if(action != GlobalConstant.MDActivity.EDIT_SHARE){
                    DialogUtils.warn(mActivity, null, mActivity.getString(R.string.alert_no_network_msg), null);
            	}
            	
            	mActivity.clearCurrentAction();                
            	Log.d(tag, "-------OPEN FILE-------OFFLINE!---------------");
                return;
            }
            
            // Anything that is not a streamable open, or that has no stream URL, goes to the
            // open-file loader with this loader's message and tab.
            if(StringUtils.isEmpty(mStreamUrl) || !isStreamingMedia || (action != GlobalConstant.MDActivity.EDIT_OPEN && action != GlobalConstant.MDActivity.EDIT_OPEN_WITH)){                
                if(action != GlobalConstant.MDActivity.EDIT_SHARE){
                    mActivity.getOpenFileLoader(mMessage, tabIndex).execute(wdFile);
        	    }
                return;
            }
            
            // Builds a completed View activity for the streamed file and stores it through the
            // device file system before anything is launched.
            WdActivity activity = new WdActivity();
            activity.deviceId = wdFile.getDevice().id;
            activity.fullPath = wdFile.fullPath;
            activity.downloadPath = wdFile.downloadPath;
            
            activity.name = wdFile.name;
            activity.size = wdFile.size;
            activity.downloadSize = wdFile.size;
            activity.modifiedDate = wdFile.modifiedDate;
            activity.isFolder = wdFile.isFolder;
            
            activity.googleNameLength = wdFile.googleNameLength;
            activity.status = GlobalConstant.WdActivityStatus.COMPLETED;
            activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
            activity.setDevice(wdFile.getDevice());
            activity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
            activity.activityType = "View";
            activity.id = activity.getId();
            activity.objectId = wdFile.objectId;
            activity.parentObjectId = wdFile.parentObjectId;
            mWdFileManager.getWdFileSystem(wdFile.getDevice()).addToWdActivity(activity);
        
        try {
        	// Treat m4v as mp4.
        	if("video/m4v".equals(mimeType)){
        		mimeType = "video/mp4";
        	}
            
            // Audio opened directly (not open-with) uses the built-in music player when it is mp3,
            // or a type supported on Jelly Bean and above. The layout decides between the
            // right-hand pane and the full music screen; a large portrait pad first returns to its
            // default layout.
            if(MimeTypeUtils.isAudio(mimeType) && action == GlobalConstant.MDActivity.EDIT_OPEN){                
                boolean isJellyBeanOrAbove = mActivity.isJellyBeanOrAbove();
                if ((isJellyBeanOrAbove && MimeTypeUtils.isJellyBeanOrAboveSupportAudioType(wdFile.fullPath)) || StringUtils.isEquals(FileUtils.getExtName(wdFile.fullPath).toLowerCase(Locale.getDefault()), "mp3")) {                    
                    if(mActivity.isLandscapePad() || (mActivity.isPortraitPad() && !mActivity.isLargePad())){
                        mActivity.getMediaFragmentManager().showRightMusic(mActivity, mActivity.getFolderListFragment().getCurrentKeyForSelectionVerfiy(GlobalConstant.MDActivity.TAB_INDEX_MUSIC));
                    }else{
                        if(mActivity.isPortraitPad() && mActivity.isLargePad()){
                            mActivity.back2Default();
                        }
                        mActivity.getMediaFragmentManager().showMusicActivity(mActivity, mActivity.getFolderListFragment().getCurrentKeyForSelectionVerfiy(GlobalConstant.MDActivity.TAB_INDEX_MUSIC));
                    }
                }else{
                    activity.streamUrl = mStreamUrl;
                    mActivity.openWithIntent(activity);
                }
        	}else{    		
        	    // Video and other streams go to an external app through an intent carrying the
        	    // stream URL. Video also sends an analytics event.
        	    activity.streamUrl = mStreamUrl;
        	    Log.d(tag, "Video Stream URL: " + mStreamUrl);
        	    mActivity.openWithIntent(activity);
        	    if (MimeTypeUtils.isVideo(mimeType)) {
        	        fireAnalyticsForVideo(wdFile);
        	    }
        	}
        	
        } catch (ActivityNotFoundException e) {
            Log.w(tag, "startActivity", e);
            mActivity.openWithMarketApp(wdFile.fullPath);
        } finally {
            mActivity.clearCurrentAction();
        }        
        
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }
    
    /**
     * Skipped for a null file, a file with no device, or a passport device. Otherwise it logs a
     * Streaming event with the connection mode, type Video, and the size in whole MiB passed
     * through groupUploadFile. For example, 5,767,168 bytes divided by 1,048,576 gives 5, since
     * integer division drops the fraction.
     */
    private void fireAnalyticsForVideo(WdFile wdFile) {
    	
    	if (wdFile !=null) {
    		Device device = wdFile.getDevice();
    		if (device != null && !device.isPassportDevice()) {
    			Map<String, String> params = new HashMap<String, String>();
	    		String clientConnectionMode = mWdFileManager.getClientConnectionMode(device);
	    		params.put("ClientConnectionMode", clientConnectionMode);
	    		
	    		params.put("Type", "Video");
	    		
	    		long fileSize = wdFile.size;
	    		fileSize /= (1024 * 1024);
	    		params.put("FileSize", StringUtils.groupUploadFile(fileSize));
	    		
	    		WDAnalytics.logEvent("Streaming", params);
    		}
    	}
    }
    
}
