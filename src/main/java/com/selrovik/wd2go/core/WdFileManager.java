/*
 * Declares one contract that gathers device handling, login and user management, transfer tasks,
 * caches, listeners and shared selection state behind a single object. It hands out the
 * specialised agents (device, media, search, share link, database, push server, firmware,
 * reporting) and per-device WdFileSystem instances, so callers reach most operations from here.
 * Many getter and setter pairs hold state that callers share, such as the opened file, the current
 * action, list positions and the current share folder. Methods that talk to a device or server
 * declare the checked ResponseException, while the plain state accessors do not.
 */
package com.selrovik.wd2go.core;

import android.accounts.Account;
import android.app.Activity;
import android.graphics.Bitmap;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.KorraUtilAgent;
import com.selrovik.wd2go.core.impl.SystemFirmwareAgentImpl;
import com.selrovik.wd2go.core.impl.SystemReportingAgentImpl;
import com.selrovik.wd2go.http.WdHttpConnectionListener;
import com.selrovik.wd2go.model.ActionDoingSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.model.camera.Camera;
import com.selrovik.wd2go.ui.activity.AbstractActivity;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public interface WdFileManager {
	public void importDeviceAccount(Device d);
	public int getAddFileType();
	public void checkNeekLoadLocalData();
	public long getSdcardSize();
	public long getSdcardFreeSize();
	public boolean isOpenedFileChanged();
	public long getRealCacheSize();
	public long getGlobalCacheSize();
	public long getGlobalEffectiveCacheSize();
	public long getRealActiveCacheSize();
	public void reset();
	public int getLoginStatus();
	public String getOrionServerUrl();
	public Map<String, String> generateProperties(Device d);
	public void clearProxyClient();
	public File getThumbnailCacheDir(String did, String pid);
	public int getWdActivityCountInProgress();
	public boolean isInLan();
	public void updateServerAddressInfo(Device d);
	public void clearTaskQueue();
	public void abortAllRequest();
	public void pauseDownLoad();
	public void removeFirmwareSaveState(Device d);
	public void resumeDownLoad();
	public boolean hasCheckedDeviceUpgrade();
	public void setCheckedDeviceUpgrad(boolean b);
	public String getClientConnectionMode(Device d);
	public String getConnectionMode(Device d);
	public boolean isDownLoadPause();
	public boolean isDownLoading();
	/**
	 * The error map is keyed by Integer with String values and is read back through
	 * getResponseErrorInfo.
	 */
	public void setResponseErrorInfo(Map<Integer, String> errorInfo);
	public Map<Integer, String> getResponseErrorInfo();
	/**
	 * From here the getter and setter pairs hold shared selection and navigation state; no setter
	 * in this group declares an exception.
	 */
	public WdActivity getFileOpening();
	public void setFileOpening(WdActivity file);
	public List<WdActivity> getSelectedSDCardFiles();
	public List<WdActivity> getSelectedLocals();
	public List<Camera> getSelectedPhotos();
	public ActionDoingSet getCurrentAction();
	public void setCurrentAction(ActionDoingSet currentAction);
	public String getCurrentSDCardFullPath();
	public void setCurrentSDCardFullPath(String currentSDCardFullPath);
	public boolean deleteDevice(Device d);
	public String getAuthUrl(Device d) throws ResponseException;
	public Device getAvatarDevice();
	public List<Device> getDevices();
	public boolean isDeviceUpgradeFinished(Device d);
	public List<Device> getSelectedDevices();
	public List<Device> getUpgradeDevices();
	public boolean removeLocalDevice(Device d);
	/**
	 * Returns a boolean yet can also throw ResponseException, so callers must handle both a false
	 * result and the exception; updateUser, deleteUser, logout and acceptEula follow the same
	 * pattern.
	 */
	public boolean localLogin(LocalDevice ld, String username, String password) throws ResponseException;
	public boolean updateUser(Device d, String username, String password, String firstname, boolean onboard) throws ResponseException;
	public boolean deleteUser(Device d, String username) throws ResponseException;
	public boolean updateDevice(Device dd);
	public boolean logout() throws ResponseException;
	public List<LocalDevice> getLocalDevices();
	public Device getDemoDevice();
	public LocalDevice getKorraDevice();
	public void setKorraDevice(LocalDevice korraDevice);
	public KorraUtilAgent getKorraDeviceAgent();
	public Device getRestoreDevice();
	public void setRestoreDevice(Device restoreDevice);
	public boolean acceptEula(Device d) throws ResponseException;
	public boolean isEulaAccepted(LocalDevice testLocalDevice, DeviceType deviceType) throws ResponseException;
	/**
	 * The return type is a boxed Boolean, so null is a possible result, unlike the primitive
	 * boolean used by isEulaAccepted.
	 */
	public Boolean isDeviceOnboarded(LocalDevice localDevice)throws ResponseException;
	public void onAppPause(AbstractActivity ca);
	public boolean isMobileNetwork();
	public void initDemoDevice();
	public void setEmailDevices(List<Device> emailDevices);
	public List<Device> getEmailDevices();
	/**
	 * Unlike the no-argument overload, this one takes a token, a subscribe id and two flags, and
	 * it can throw ResponseException.
	 */
	public List<Device> getEmailDevices(String token, String subscribeid, boolean enable, boolean isCache) throws ResponseException;
	public List<LocalUser> getLocalUsers(LocalDevice d) throws ResponseException;
	public void setLoginSuccessForSharedDevice();
	public SystemFirmwareAgentImpl getSystemFirmwareAgent();
    public boolean isExternalStorageWriteable();
    public boolean isExternalStorageAvailable();
    public long getLatestAddDate();
    /**
     * The setter also takes a login status, which the no-argument getter does not return.
     */
    public void setLatestAddDate(long latestAddDate,int loginStatus);
    public Device getDeviceById(String id);
	public List<DeviceType> getDeviceTypes() throws ResponseException;
	public DeviceType getDeviceType(int modelId) throws ResponseException;
	public List<LocalUser> getDeviceUsers(Device dd) throws ResponseException;
	public InputStream downloadThumbnailStream(WdFile wd);
	/**
	 * Returns a mutable AtomicInteger with no matching setter, so callers read and change the
	 * value in place; getMoveType works the same way.
	 */
	public AtomicInteger getCurrentList();
	public AvatarDeviceAgent getAvatarDeviceAgent();
	public int getParentSDCardPosition();
	public void setParentSDCardPosition(int position);
	public int getMoveListParentPosition();
	public void setMoveListParentPosition(int position);
	public int getMoveListCurrentPosition();
	public void setMoveListCurrentPosition(int position);
	public boolean canBackupInCurrentNetwork();
	public AtomicInteger getMoveType();
	public boolean isWdActivityExist(String userid,String type, String tagStart, String tagEnd);
	
    public void verifyConnection(); 
    public Device getCurrentDevice();
    /**
     * Activates from a LocalDevice together with an Android Activity, while the overload below
     * takes only a device id string; both return a Device and may throw ResponseException.
     */
    public Device active(LocalDevice d, Activity ctx) throws ResponseException;
    public Account[] getAccounts();
    public Device active(String deviceid) throws ResponseException;
    /**
     * The isMultiActivity flag is passed on every read and write of this value, and likewise for
     * the local folder id below.
     */
    public String getCurrentActivityId(boolean isMultiActivity) ;
    public void setCurrentActivityId(String currentActivityId,boolean isMultiActivity);
    
    public String getLocalFolderId(boolean isMultiActivity);
    public void setLocalFolderId(String localFolderId,boolean isMultiActivity);
    
    public Device getDeviceByOrionDeviceId(String orionDeviceId);
    /**
     * Declares plain Exception rather than ResponseException, so callers need a broader catch
     * here.
     */
    public void updatePushToken(String mPushToken,int loginState) throws Exception;
    public boolean clearClippedByDeviceId(Device d);
    public void clearRecent();
    public WdActivity getCastVideoActivity();
    public void setCastVideoActivity(WdActivity cavo);
    /**
     * Looks an agent up by device id string; the overload further down takes a Device instead.
     */
    public OrionDeviceAgent getDeviceAgent(String deviceid);
    public WdActivity getLocalFolder(boolean isUpload);
    public boolean isWdActivityCanUpload(Device d, WdActivity dad);
    
    public List<Device> getSelectedUpgradeDevices();
    public void clearAndroidCache();
    /**
     * Both this and getMoveFileSystem return a WdFileSystem for a given device.
     */
    public WdFileSystem getWdFileSystem(Device localDevice);
    public OrionDeviceAgent getDeviceAgent(Device device);
    public DeviceType getDeviceType(LocalDevice d)throws ResponseException;
    public int login(Device d)throws ResponseException;
    public void relogin(Device d)throws ResponseException;
    public void registDevice(Device d)throws ResponseException;
    public boolean addUser(Device d, String username, String password,
            String firstname) throws ResponseException;
    public List<WdActivity> getFailedWdActivities();
    public void addTotalSizeList(String listPath, List<WdFile> fileList);
    public void removeTotalSizeList(String listPath);
    public List<WdFile> getTotalSizeList(String listPath);
    public void updateWdActivity(WdActivity dad);
    public String getEmailLink(WdActivity fd)throws ResponseException;
    public boolean startAuthentication(Device d)throws ResponseException;
    public void showBadge(boolean showBadge);
    /**
     * Each listener kind has a matching add and remove method, for connection, cache and HTTP
     * connection listeners.
     */
    public void addConnectionListener(ConnectionListener l);
    public void removeConnectionListener(ConnectionListener l);
    public void addCacheListener(WdProgressBarListener l);
    public void removeCacheListener(WdProgressBarListener l);
    public void addHttpConnectionListener(WdHttpConnectionListener l);
    public void removeHttpConnectionListener(WdHttpConnectionListener l);
    public void clearCache(List<Device> devices);
    public WdFileSystem getMoveFileSystem(Device device);
    public long getUnusedSpace(Device device)throws ResponseException;
    public MediaAgent getMediaAgent();
	/**
	 * addTask declares ResponseException, while addMoveTask and addDeleteTask declare no checked
	 * exception.
	 */
	public void addMoveTask(WdActivity d);

	public void addTask(WdActivity task)throws ResponseException;

	public void getMusicInfo(List<MediaData> list);

	public void addDeleteTask(WdActivity deleteWdActivity);

	public List<WdActivity> getAssignTaskList();
	
	public List<WdActivity> getDownloadsList(String clientid);

	public List<WdActivity> getSelectedWdActivities();

	public List<WdActivity> getWdActivityList(String clientid);
	
	public List<WdActivity> getWdActivityListByGroupId(String groupid);

	public boolean checkDestFileExist(WdFile addFile)throws ResponseException;

	/**
	 * Takes a list of devices plus a mandatory flag and returns a list of Device.
	 */
	public List<Device> showDialogForUpgradeDevices(List<Device> beanList,boolean isMandatory);
	
	public void saveIcon(DeviceType dt);

	public void initTestDb();

	public String getNewFirmwareVersion(Device dd);
	public String getFirmwareVersion(Device dd);
	public void setSharePhotoFile(WdFile sharePhotoFile);
    public WdFile getSharePhotoFile();
    
    public ShareLinkingAgent getShareLinkAgent();
    public void setShowWarningActivity(WdActivity w);
	public WdActivity getShowWarningActivity();
	public WdActivity getCurrentShareFolder();
	
	public DatabaseAgent getDatabaseAgent();
	public Configuration getConfiguration();
	public NetworkManager getNetworkManager();
	public void continueWdActivityTask(boolean b);
	public SystemReportingAgentImpl getSystemReportingAgent();
	public void clearSystemRotateCache();

    public IPushServerAgent getPushServerAgent();
    public void initialize();
    
    public void setScreenRefreshListener(ScreenRefreshListener listener);
    public void clearDb();
    public List<WdActivity> getSharedList(String userid,String type);
    public WdActivity unlinkCloudWdActivity(WdActivity dac);
    public WdActivity unlinkDownloadedWdActivity(WdActivity dac);
    public void cleanOtherRelevantWdActivityWhenUnlinkWdActivity(WdActivity dac);
    
    /**
     * Progress is reported through the WdProgressBarListener passed in, and the call can throw
     * ResponseException.
     */
    public void upgradeFirmware(Device dd, boolean isMandatory,WdProgressBarListener l) throws ResponseException;
	public boolean deleteSharedList(String clientid, String shareid);
	public void setCurrentShareFolder(WdActivity currentShareFolder);
	/**
	 * Returns the WdActivity for the download and reports through the listener given.
	 */
	public WdActivity directlyDownload(WdFile wf,WdProgressBarListener l)throws ResponseException;
	
	/**
	 * Neither thumbnail overload declares ResponseException; one returns a Bitmap, the other a
	 * File placed under the cache directory passed in.
	 */
	public Bitmap downloadThumbnail(WdFile wd);
	public File downloadThumbnail(WdFile wd, File cachedThumbnailDir);
	/**
	 * Each verifyAndGenerate method takes a shared AtomicBoolean that another thread can change
	 * while the call runs, returns a WdActivity, and may throw ResponseException.
	 */
	public WdActivity verifyAndGenerateClip(WdFile toAdd,AtomicBoolean cancel,boolean checkExist)throws ResponseException;
	public WdActivity verifyAndGenerateMove(WdActivity toAdd, AtomicBoolean canceled,boolean isChecked)throws ResponseException;
	public WdActivity verifyAndGenerateFolderUpload(WdActivity source,String newPath,AtomicBoolean cancel)throws ResponseException;
	public WdActivity verifyAndGenerateSaveAs(WdFile wf,String newPath,AtomicBoolean cancel)throws ResponseException;
	public Device generateCloudDevice(String deviceid);
	/**
	 * Clipped entries can be found either from a WdActivity's path or from an id string.
	 */
	public WdActivity getClippedByPath(WdActivity fda);
	public SearchAgent getSearchAgent();
	public WdActivity getClippedById(String did);

	public void removeTask(WdActivity removeWdActivity);

	public List<WdFile> getSelectedWdFiles();

	/**
	 * Starting and closing the stream proxy declare no exceptions, while getStreamingUrl may throw
	 * ResponseException.
	 */
	public void startStreamProxyServer();
	public void closeStreamProxyServer();
	public String getStreamingUrl(WdFile wdfile) throws ResponseException;
}
