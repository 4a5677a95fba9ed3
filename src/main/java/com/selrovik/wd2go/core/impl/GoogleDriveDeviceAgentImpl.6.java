package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdActivityManager;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {
	private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);
	
	private WdFilesApplication  mWdFilesApplication;

	private DatabaseAgent  mDatabaseAgent;

	private NetworkManager mNetworkManager;
	
	private GoogleDriveHttpClient httpClient;
	
	private WdActivityManager mCacheManager;
	
	/**
	 * Returns null for null input, for a trashed item, or when a required field (id, title,
	 * mimeType, modifiedDate) is missing. A missing labels object counts as not trashed.
	 */
	private WdFile parseFile(JSONObject file,Device device,String parentPath,boolean needParseParentId,String parentPathLeng)  {
		WdFile wdFile = null;
		if (file != null ) {
			try {
				JSONObject labels = file.optJSONObject("labels");
				if (labels == null  || !labels.getBoolean("trashed")) {
					wdFile = new WdFile();
					wdFile.setDevice(device);
					String objectId = file.getString("id");
					wdFile.objectId = objectId;
					String fileName = file.getString("title");
					String mimieType = file.getString("mimeType");
					
					try {
						String shareUrl = file.optString("webViewLink");
						if (Log.DEBUG.get()) {
							Log.d(TAG,"webViewLink for "+wdFile.fullPath+" is: "+shareUrl);
						}
					} catch (Exception e) {
						Log.e(TAG, "get stream url exception: ",e);
					}
					
					// Native Docs types get a suffix so their names show their kind, so "Plan" as
					// a document becomes "Plan.gdoc". Other files keep their title as is.
					if (StringUtils.isEquals(mimieType, "application/vnd.google-apps.folder")) {
						wdFile.isFolder = true;
					}else {
						wdFile.isFolder = false;
						if (StringUtils.isEquals(mimieType, "application/vnd.google-apps.document")) {
							fileName += ".gdoc";
						}else if (StringUtils.isEquals(mimieType, "application/vnd.google-apps.presentation")) {
							fileName += ".gslide";
						}else if (StringUtils.isEquals(mimieType, "application/vnd.google-apps.spreadsheet")) {
							fileName += ".gsheet";
						}else if (StringUtils.isEquals(mimieType, "application/vnd.google-apps.drawing")) {
							fileName += ".gdraw";
						}
					}
					wdFile.name = fileName;
					// Each level's title length is appended with a dash, so a parent "6" and the
					// child "notes.txt" give "6-9", while a child of the root gets plain "9".
					if(parentPathLeng!=null){
						if(parentPathLeng.equals("")){
							wdFile.googleNameLength = "" + wdFile.name.length();
						}else
							wdFile.googleNameLength = parentPathLeng+"-"+wdFile.name.length();
					}
					// Yields 0 when the item has no fileSize field.
					long fileSize = file.optLong("fileSize");
					wdFile.size = fileSize;
					long modifiedDate = StringUtils.getDateLongForSkyDriver(file
							.getString("modifiedDate"));
					wdFile.modifiedDate = modifiedDate;
					if (needParseParentId) {
						JSONArray parents = file.getJSONArray("parents");
						if(parents!=null && parents.length()>0){
							// Only the first parent is kept, even when the item has several.
							JSONObject parent = parents.getJSONObject(0);
							if(parent!=null){
								wdFile.parentObjectId = parent.getString("id");
							}
						}
					}
					
					wdFile.mDatabaseAgent = mDatabaseAgent;
	
					wdFile.fullPath = parentPath + fileName;
					wdFile.thumbnailUrl = file.optString("thumbnailLink");
					wdFile.fullPath = FileUtils.buildGoogleDriveFullPath(wdFile.objectId, wdFile.fullPath);
					//generate a cache path for files that do not have a download path yet
					
					if (!wdFile.isFolder && wdFile.downloadPath == null)
						wdFile.downloadPath = mCacheManager.generateCacheFile(wdFile).getAbsolutePath();
				}
				
			}catch (Exception e) {
				Log.e(TAG,"parser GoogleDrive file exception: " + e);
				wdFile = null;
			}
		}
		return wdFile;
	}
	
	@Override
	public ReleasableList<WdFile> getFileList(WdFile parentFile) throws ResponseException {
		Device device = parentFile.mDevice;
		if (!doLogin(device)) {
			return null;
		}
		
		ReleasableList<WdFile> fileList = null;
		
		String objectId = parentFile.objectId;
		String fullPath = parentFile.fullPath;
		WdHttpResponse response = null;
		
		if(device == null
				|| !mNetworkManager.hasConnectivity()
				|| StringUtils.isEmpty(fullPath)) {
			return fileList;
		}
		
		if (Log.DEBUG.get()) {
			Log.d(TAG, "load File list fullPath: " + fullPath + ",,ObjectId: " + objectId);
		}
		
		// The root path is used as is, and other folders get a slash so child names can be
		// appended.
		String parentPath = parentFile.isRoot() ? fullPath : (fullPath + "/");
		String parentPathLenth = parentFile.isRoot()?"":parentFile.googleNameLength;
		fileList = new ArrayReleasableList<WdFile>(fullPath);
		// Up to three attempts. 404 and 401 are thrown at once, through the ResponseException
		// handler.
		for (int i = 0; i < 3; ++i) {
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			
			// Each attempt starts empty so items from a failed attempt are not kept twice.
			fileList.clear();
			try {
				// With no object id, the folder is looked up by its full path first.
				if (StringUtils.isEmpty(objectId) && !StringUtils.isEmpty(fullPath)) {
					WdFile wdFile = getWdFileFromFullPath(device, fullPath);
					if (wdFile != null)
						objectId = wdFile.objectId;
				}
				if (!StringUtils.isEmpty(objectId)) {
					// list the children of the folder
					StringBuilder url = new StringBuilder();
					url.append("?").append("maxResults=").append(2000);
					// The query is URL-encoded and matches direct children of the folder. Only
					// this one response's items are read.
					url.append("&").append("q=").append(URLEncoder.encode("'" + objectId + "' in parents",
																	"UTF-8"));
					HttpGet httpGet = new HttpGet("https://www.googleapis.com/drive/v2/files/"
							+ url.toString());
					
					Map<String, String> header = new HashMap<String, String>();
					// The device's user id is sent as the OAuth bearer token.
					header.put("Authorization", "Bearer " + device.deviceUserId);
					
					response = httpClient.execute(httpGet, header);
					int code = response.getStatusCode();
					String result = response.getSimpleString();
					if (!response.isSuccess()) {
						Log.e(TAG, "query " + fullPath + ",objectId " 
								+ objectId + " failed result: " + result + " response code :" + response.getStatusCode());
						if(code==404){
							throw new ResponseException(404);
						}
						if(code==401){
							throw new ResponseException(401,mWdFilesApplication.getString(R.string.access_denied));
						}
						if (i >= 3) 
							throw new ResponseException(code);
						Log.e(TAG, "get fileList error statusCode : " + code + " retry_time: " + i);
						continue;
					}
					
					if (!StringUtils.isEmpty(result)) {
						JSONObject jSONObject = new JSONObject(result);
						JSONArray items = jSONObject.getJSONArray("items");
						if (items != null) {
							int length = items.length();
							for (int j = 0; j < length; j++) {
								if (Thread.currentThread().isInterrupted()) {
									return null;
								}
								JSONObject fileJson = items.getJSONObject(j);
								WdFile wdFile = parseFile(fileJson, device, parentPath, false,parentPathLenth);
								if (wdFile != null) {
									// Set from the queried folder, since parseFile was told not to
									// read parents here.
									wdFile.parentObjectId = objectId;
									wdFile.buildWdFileItemProp(mWdFilesApplication);
									fileList.add(wdFile);
								}
							}
							return fileList;
						}
					}
					
				}
				return fileList;
			}catch (SSLException e) {
				Throwable t = e.getCause();
				if (t != null && t instanceof CertificateException) {
					String s = t.getMessage();
					// A certificate rejected over the current time is reported as code 909 instead
					// of being retried.
					if (!StringUtils.isEmpty(s) && s.toLowerCase(Locale.getDefault()).contains("current time")) {
						throw new ResponseException(909);
					}
				}
				if (i >= 3) {
					throw new ResponseException(e);
				} else {
					Log.e(TAG, "get file list SSLException retry time :" + i);
				}
			}catch (ResponseException e) {
				Log.e(TAG, "get fileList responseException ",e);
				throw e;
			}catch (Exception e) {
				if (i >= 3) {
					Log.e(TAG, "get file list exception: " + e.getMessage());
					throw new ResponseException(e);
				} else {
					Log.e(TAG, "get file list exception retry time " + i);
				}
			}finally {
				// Released on every attempt, whether it succeeded or not.
				if (response != null) {
					try {
						response.release();
					} catch (Exception e) {
						Log.e(TAG, "release response exception " + e.getMessage());
					}
				}
			}
			
			
		}
		
		return fileList;
	}

}
