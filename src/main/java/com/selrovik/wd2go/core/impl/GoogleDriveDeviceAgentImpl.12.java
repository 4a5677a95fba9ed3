package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdActivityManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {

	private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);
	
	private DatabaseAgent mDatabaseAgent;
	private NetworkManager mNetworkManager;
	private WdActivityManager mCacheManager;
	
	private GoogleDriveHttpClient httpClient;

	@Override
	public String getDeviceName(Device device) throws ResponseException {
		return null;
	}

	@Override
	public boolean deleteUser(Device device, String userName) {
		return false;
	}

	@Override
	public boolean addUser(Device device, String userName, String email, String firstName) {
		return false;
	}
	
	/**
	 * Caps a thumbnail URL ending in "=s<n>" at size 95, e.g. "...=s220" becomes "...=s95" while
	 * "...=s64" is kept. An '=' at the first or last position, a non-"s" suffix or a non-numeric
	 * size leaves the URL unchanged. Parse errors are logged and the input is returned.
	 */
	private String reSizeThumbnailUrl(String url){
		String result = url;
		try {
	    	int index = url.lastIndexOf("=");
	    	if (index > 0 && index < url.length()-1) {
	    		String str1 = url.substring(0, index);
	    		String str2 = url.substring(index + 1);
	    		if (!StringUtils.isEmpty(str2) && str2.startsWith("s")) {
	    			String sizeStr = str2.substring(1);
	    			if (!StringUtils.isEmpty(sizeStr)) {
	    				int size = Integer.parseInt(sizeStr);
	    				// cap the thumbnail size at 95
	    				if (size > 95) {
	    					result = str1 + "=s95";
	    				}
	    			}
	    		}
	    	}
		} catch (Exception e) {
			Log.e(TAG, "reSizeThumbnailUrl" + e.getMessage());
		}
		return result;
	}
	
	// prefix every single quote with a backslash
	private String escapeSingleQuotes(String originString) {
		// Null or empty input, or input without quotes, is returned as is, e.g. "it's" becomes
		// "it\'s".
		String result = originString;
		if (!StringUtils.isEmpty(originString) && originString.contains("'")) {
			StringBuilder sbBuilder = new StringBuilder();
			char[] cArray = originString.toCharArray();
			for (int i = 0; i < cArray.length; i++) {
				if (cArray[i] == '\'') {
					sbBuilder.append("\\");
				}
				sbBuilder.append(cArray[i]);
			}
			result = sbBuilder.toString();
		}
		return result;
	}
	
	@Override
	public String getNewFirmwareVersion(Device device) {
		return null;
	}
	
	@Override
	public boolean upgradeNewFirmware(Device device, long size, WdProgressBarListener progressBarListener) throws ResponseException {
		return false;
	}
	
	@Override
	public FirmwareUpdate getFirmwareUpdateStatus(Device device) throws ResponseException {
		return null;
	}
	
	@Override
	public boolean isDeviceUpgradeFinished(Device device) throws ResponseException {
		return false;
	}

	@Override
	public ReleasableList<WdFile> getReadOnlys(WdFile wdListFile) throws ResponseException {
		return null;
	}
	
	/**
	 * uses google drive metadata to prepare a save as download
	 */
	private class GoogleDriverParserSaveAs {
		private String fullPath;
		private Device device;
		/**
		 * current folder(save as) file
		 */
		private WdFile wdFile;
		private AtomicBoolean isCancelled;
		public GoogleDriverParserSaveAs(WdFile file, AtomicBoolean cancelableTask){
			device = file.getDevice();
			wdFile = file;
			isCancelled = cancelableTask;
		}
		
		public WdActivity parser() throws ResponseException{
			fullPath = wdFile.fullPath;
			WdActivity activity = new WdActivity(wdFile);
			activity.parentId = "root";
			activity.deviceId = device.id;  
			activity.activityType = wdFile.activityType;
			activity.id = WdActivity.generateSaveAsWdActivityId(device.id, fullPath, wdFile.downloadPath, wdFile.activityType);
			activity.startTime = wdFile.modifiedDate;
			
			// walk the folder tree and cache its metadata
			parserSubMetadata(activity);
			
			// check is cancel
			if (isCancelled.get()) {
				activity = null;
				// drop the save as records
				mDatabaseAgent.removeSaveAs(null, fullPath, wdFile.downloadPath);
			} else {
				// reset all save as records
				mDatabaseAgent.resetAllSaveAs(device, wdFile.activityType, wdFile.fullPath, wdFile.downloadPath);
			}
			return activity;
		}

		/**
		 * Recursively fetches the metadata of all children of the folder
		 * and caches it in the database.
		 * @param parent cached parent folder
		 */
		private void parserSubMetadata(WdActivity parent)throws ResponseException {
			String googleId = parent.objectId;
			String googlePath = parent.fullPath;
			// Returns without caching anything when there is no device, no connectivity or no
			// path.
			if (device == null || !mNetworkManager.hasConnectivity() || StringUtils.isEmpty(googlePath)) {
				return;
			}
			String parentPath = googlePath + "/";
			try {
				StringBuilder param = new StringBuilder();
				// One request is made per folder, asking for up to 2000 children.
				param.append("?").append("maxResults=").append(2000);
				// The query "'<id>' in parents" selects only the direct children of this folder.
				param.append("&").append("q=").append(URLEncoder.encode("'" + googleId + "' in parents","UTF-8"));
				HttpGet httpGet = new HttpGet("https://www.googleapis.com/drive/v2/files/" + param.toString());
				
				Map<String, String> headers = new HashMap<String, String>();
				// The device's deviceUserId is sent as the bearer token.
				headers.put("Authorization", "Bearer " + device.deviceUserId);
				WdHttpResponse wdResponse = httpClient.execute(httpGet, headers);
				// check is success
				String resultString = wdResponse.getSimpleString();
				// The ResponseException thrown here is caught by the handler at the end of this
				// method and only logged, so the walk of the other folders carries on.
				if (!wdResponse.isSuccess()) {
					Log.e(TAG, "query " + googlePath + ",objectId " + googleId + " failed result: " + resultString);
					throw new ResponseException(wdResponse.getStatusCode());
				}

				// An empty body leaves this folder without counts or a database write.
				if (!StringUtils.isEmpty(resultString)) {
					JSONObject json = new JSONObject(resultString);
					JSONArray subFilesArray = json.getJSONArray("items");
					// An empty folder is written directly with zero counts and size, and with its
					// dates set to now.
					if (subFilesArray == null || subFilesArray.length() == 0) {
						Log.i(TAG, "current folder is empty directory");
						// cache the empty folder's metadata
						mCacheManager.generateSaveAsFile(parent);
						parent.folderCount = 0;
						parent.fileCount = 0;
						parent.activityDate = System.currentTimeMillis();
						parent.modifiedDate = parent.activityDate;
						parent.size = 0;
						mDatabaseAgent.insertOrUpdateWdActivity(parent);
					} else {
						List<WdActivity> subFolderActivity = new ArrayList<WdActivity>();
						WdActivity subFileActivity = null;
						WdFile file = null;
						int size = subFilesArray.length();
						int currentFileCount = 0;
						for (int i = 0; i < size; i++) {
							// On interrupt this returns before the counts and size are set and
							// before the parent is written.
							if(Thread.currentThread().isInterrupted()){
								return;
							}
							JSONObject subFileJsonObejct = subFilesArray.getJSONObject(i);
							file = parseFile(subFileJsonObejct, device, parentPath, false, parent.googleNameLength);
							if (file != null) {
								String fileName = StringUtils.replaceInvalidCharacter(file.name);
								// set the parent
								file.parentObjectId = googleId;
								subFileActivity = new WdActivity(file);
								// googlePath now holds the child's path, which feeds the child's
								// id.
								googlePath = subFileActivity.fullPath;
								subFileActivity.parentId = parent.id;
	                            subFileActivity.downloadPath = FileUtils.buildFilePath(parent.downloadPath, fileName);
								
	                            subFileActivity.id = WdActivity.generateSaveAsWdActivityId(device.id, googlePath, subFileActivity.downloadPath, parent.activityType);
								subFileActivity.activityType = parent.activityType;
								// local file for the saved item
								File currentFile = mCacheManager.generateSaveAsFile(subFileActivity);
								// Folders are queued for recursion. Files are counted now and
								// their sizes added to the parent.
								if (subFileActivity.isFolder) {
									subFolderActivity.add(subFileActivity);
								} else {
									// set file path
									subFileActivity.setDownloadedFile(currentFile);
									
									currentFileCount++;
									// add up the folder size
									parent.size += subFileActivity.size;
								}
								updateDabase(subFileActivity);
								Log.i(TAG, "add file: " + subFileActivity);
							}
						}
						parent.folderCount = subFolderActivity.size();
						parent.fileCount = currentFileCount;
						
						// recurse into the subfolders
						for (WdActivity folder : subFolderActivity) {
							parserSubMetadata(folder);
						}
						
						// add the subfolder sizes
						for (WdActivity folder : subFolderActivity) {
							parent.size += folder.size;
						}
						// The parent is stored only after its own files and all subfolder sizes
						// have been added.
						updateDabase(parent);
						return;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "parser download skydriver exception: " + e.getMessage(), e);
			}
		}

		/**
		 * insert or update the activity in the db
		 */
		private void updateDabase(WdActivity activity){
			// Deleted activities are never written.
			if (activity.isDeleted()) {
				return;
			}
			
			WdActivity queryActivity = mDatabaseAgent
					.getWdActivitySaveAs(device.id, activity.fullPath, activity.downloadPath);
			
			activity.activityDate = new Date().getTime();
			activity.setDevice(device);
			activity.downloadStatus = -2;  

			// set file path
			if (activity.downloadPath == null) {
				File cacheFile = mCacheManager.generateSaveAsFile(activity);
				activity.downloadPath = cacheFile.getAbsolutePath();
			}
			
			// An existing row for the same device, path and download path keeps its id, so it is
			// updated rather than duplicated.
			if (queryActivity == null) {
				mDatabaseAgent.insert(activity);
			} else {
				activity.id = queryActivity.id;
				mDatabaseAgent.update(activity);
			}
		}
	}
}
