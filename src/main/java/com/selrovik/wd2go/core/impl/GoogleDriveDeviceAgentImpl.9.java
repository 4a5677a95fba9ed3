package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.net.ssl.SSLException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent that carries out file operations through the Google Drive v2 REST API. Every request sends
 * device.deviceUserId as the bearer token. Each operation first calls doLogin; when that returns
 * false it gives up quietly, returning false, null or nothing, and throws no exception.
 */
public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {
    
    private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);
     
    /**
     * Maps a folder path to its Drive object id. It is filled whenever a folder is found or
     * created while a path is being resolved.
     */
    private ConcurrentMap<String, String> folder_IdMap = new ConcurrentHashMap<String, String>();
    private WdFilesApplication mWdFilesApplication;
 
    private GoogleDriveHttpClient httpClient;

    @Override
    public void deleteFile(WdActivity wdActivity) throws ResponseException {

        Device device = wdActivity.getDevice();
        if (false == doLogin(device)) {
            return;
        }

        WdHttpResponse response = null;
        String objectId = wdActivity.objectId;
        String fullPath = wdActivity.fullPath;

        /*
         * DELETE https://www.googleapis.com/drive/v2/files/fileId
         * Authorization: Bearer B_USER_TOKEN
         */
        final int MAX_RETRY = 3;

        // At most three DELETE attempts are made. Only a 5xx status on the first two attempts
        // leads to another try. Success and 404 end the loop, and any other status or a third 5xx
        // throws, so the loop never falls through.
        for (int i = 0; i < MAX_RETRY; i++) {

            try {

                String url = "https://www.googleapis.com/drive/v2/files/" + objectId;
                HttpDelete httpDelete = new HttpDelete(url);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + device.deviceUserId);
                response = this.httpClient.execute(httpDelete, headers);
                if (response.isSuccess()) {
                    if (Log.DEBUG.get()) {
                        Log.d(TAG, "delete file: " + fullPath + ",objectId: " + objectId + "successful ");
                    }
                    break;
                } else {
                    int statusCode = response.getStatusCode();
                    // A 404 means the file is already gone, so it counts as a successful delete.
                    if (404 == statusCode) {
                        if (Log.DEBUG.get()) {
                            Log.e(TAG, "delete file: " + fullPath + ",objectId: " + objectId
                                    + "successful and file is not found at server side ");
                        }
                        break;
                    } else {

                        Log.e(TAG, "delete file: " + fullPath + ",objectId: " + objectId + "failed statusCode: "
                                + statusCode);

                        if (statusCode >= 500 && i < (MAX_RETRY - 1)) {
                            continue;
                        }

                        throw new ResponseException(response.getStatusCode());
                    }
                }

            } catch (Exception e) {
                // Every exception here, including the ResponseException thrown just above, is
                // wrapped in a new ResponseException and ends the loop. Network errors are
                // therefore not retried.
                Log.e(TAG, "delete file: " + fullPath + ",objectId: " + objectId + "exception " + e.getMessage());
                throw new ResponseException(e);
            } finally {
                // For folders, cleanCachedObjectId(fullPath) runs after every attempt, whether the
                // delete succeeded, failed or threw.
                if (wdActivity.isFolder) {
                    cleanCachedObjectId(fullPath);
                }

                // Each attempt's response is released before the next request is made.
                if (response != null) {
                    try {
                        response.release();
                    } catch (Exception e1) {

                    }
                }

            }

        }

    }

    @Override
    public boolean copyFile(WdActivity wdActivity) throws ResponseException {

        Device device = wdActivity.getDevice();
        if (false == doLogin(device)) {
            return false;
        }

        /*
         * post https://www.googleapis.com/drive/v2/files/fileId/copy
         * Authorization: Bearer DEVICE_USER_TOKEN
         * 
         * Create a copy of the input file named: copy_of_input Content-Type:
         * application/json; charset=UTF-8 Content-Length: number { "title" :
         * "copy_of_input" }
         */
    	
    	
        if (wdActivity.isFolder) {
            // Folders are rejected before any request is sent; only single files can be copied.
            throw new ResponseException(new IllegalStateException("GoogleDrive only support copy/move file"));
        }
    	
        try {
        	
    		wdActivity.mWdFile = null;
    		WdFile originWdFile = getFile(wdActivity.getWdFile());
        	
        	// A null from getFile means the source does not exist, which is reported as 404.
        	if(null == originWdFile) {
        	    Log.e(TAG, "copy file target file not exist");
                throw new ResponseException(404);        		
        	} 
        	
            JSONObject jsonBody = new JSONObject();
            // The copy first gets a temporary title and is then moved and renamed below. For
            // example, a source named "song.mp3" gives "copy_of_song.mp3" until renameFile runs.
            jsonBody.put("title", "copy_of_" + originWdFile.name);
            String url = "https://www.googleapis.com/drive/v2/files/$fileId/copy".replace("$fileId", wdActivity.objectId);
            HttpPost httpPost = new HttpPost(url);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + device.deviceUserId);
            headers.put("Content-Type", "application/json; charset=UTF-8");
            StringEntity strEntity = new StringEntity(jsonBody.toString(), "utf-8");
            
            httpPost.setEntity(strEntity);
            
            WdHttpResponse response = this.httpClient.execute(httpPost, headers);
            String responseContent = response.getSimpleString();
            
            if (false == response.isSuccess()) {
                Log.e(TAG, "copy file failed result: " + responseContent);
                int statusCode = response.getStatusCode();
                throw new ResponseException(statusCode);
            }
            
            // A successful reply with no body carries no new id, so it is treated as 404.
            if(StringUtils.isEmpty(responseContent)) {
                throw new ResponseException(404);                       
            }
            
            JSONObject jsonResponse = new JSONObject(responseContent);
            String newObjectId = jsonResponse.getString("id");
            
            // move the copy into the target folder, then rename it
            WdActivity mWdActivity = new WdActivity();
            // This activity points at the new copy's id, the destination folder
            // uploadPathObjectId, and the name and path of the original activity.
            mWdActivity.setDevice(device);
            mWdActivity.objectId = newObjectId;
            mWdActivity.name = wdActivity.name;
            mWdActivity.fullPath = wdActivity.fullPath;
            mWdActivity.uploadPathObjectId = wdActivity.uploadPathObjectId;
            
            
            // moveFile returns false only when doLogin fails. A failed move throws instead, which
            // reaches the catch below without deleteFile being called.
            boolean movSuccess = moveFile(mWdActivity);
            if(movSuccess) {
                
                renameFile(mWdActivity);
                if(Log.DEBUG.get()) {
                    Log.d(TAG, "copy file " + wdActivity + " successfule");
                }
                
                return true;
            } else {
                // Removes the copy when the move did not happen, so no copy_of_ file is left
                // behind.
                deleteFile(mWdActivity);
                return false;
            }
            
        } catch (Exception e) {
            // Every failure, including the ResponseExceptions thrown above, is wrapped again here.
            Log.e(TAG, "copy file exception ", e);
            throw new ResponseException(e);
        }

        
    }
    
    /**
     * removeParent folder and addParent folder in this function
     */
    @Override
    public boolean moveFile(WdActivity wdActivity) throws ResponseException {
        
        Device device = wdActivity.getDevice();
        if (false == doLogin(device)) {
            return false;
        }
        
        String objectId = wdActivity.objectId;
        String newParentObjectId = wdActivity.uploadPathObjectId;
        
        WdHttpResponse response = null;
        
        /*
         * put https://www.googleapis.com/drive/v2/files/fileId
         * Authorization: Bearer B_USER_TOKEN
         * 
         * Content-Type: application/json; charset=UTF-8
         * Content-Length: number
         * 
         * {
         *   "parents": [
         *     {
         *       "id": "PARENT_ID"
         *     }
         *   ]
         * }
         */
        
        try {
            
            
            // The parents array holds only the new folder, so this one PUT both drops the old
            // parent and adds the new one.
            JSONObject jsonParent = new JSONObject();
            jsonParent.put("id", newParentObjectId);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonParent);
            
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("parents", jsonArray);
            
            String url = "https://www.googleapis.com/drive/v2/files/" + objectId;
            HttpPut httpPut = new HttpPut(url);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + device.deviceUserId);
            headers.put("Content-Type", "application/json; charset=UTF-8");
            StringEntity strEntity = new StringEntity(jsonBody.toString(), "UTF-8");
            
            httpPut.setEntity(strEntity);
            
            // Only one attempt is made, with no retry. A non-success status throws, and the catch
            // below wraps it again.
            response = this.httpClient.execute(httpPut, headers);
            
            String responeContent = response.getSimpleString();
            
            if (false == response.isSuccess()) {
                Log.e(TAG, "move file failed result: " + responeContent);
                throw new ResponseException(response.getStatusCode());
            } else {
                
                if (Log.DEBUG.get()) {
                    Log.d(TAG, "move file successufl result: " + responeContent);
                }
                
                return true;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "move file  exception: " + e.getMessage());
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                try {
                    response.release();
                } catch (Exception exception) {
                    
                }
            }
            
        }
        
    }
    

    private String createNewFolderForUpload(WdActivity wdActivity) throws ResponseException {
        
        String uploadFullPath = wdActivity.uploadPath;
        String uploadRootParentFullPath = wdActivity.uploadRootParentFullpath;
        String uploadRootParentObjectId = wdActivity.uploadRootParentObjectId;
        
        /**
         * uploadFullPath: {$root_parent_full_path}/Music/ 
         * uploadRootFullPath: {$root_parent_full_path}
         */
        String parentInwdFile = null;
        // This is the part of the upload path below the root parent, so uploadPath must start with
        // uploadRootParentFullpath. For example, root "/r" and upload "/r/Music/a.mp3" give
        // "/Music/a.mp3". For a file only its parent path is walked; for a folder the whole
        // relative path is.
        String filePath = uploadFullPath.substring(uploadRootParentFullPath.length());
        if(wdActivity.isFolder) {
            parentInwdFile = filePath;
        } else {
            parentInwdFile = FileUtils.getParent(filePath);
        }
        
        // There is nothing below the root parent to create, so null is returned instead of an
        // object id.
        if (StringUtils.isEmpty(parentInwdFile)) {
            return null;
        }
               
        StringTokenizer stringTokenizer = new StringTokenizer(parentInwdFile, "/");
        
        Device device = wdActivity.getUploadDevice();
        
        // fullPath and objectId track the deepest folder resolved so far. Each segment is looked
        // up, and created if needed, under the id left by the previous one.
        String fullPath = uploadRootParentFullPath;
        String objectId = uploadRootParentObjectId;
        
        if (stringTokenizer.countTokens() > 0) {
            if (Log.DEBUG.get()) {
                Log.d(TAG, "recursively created folder at: " + fullPath);
            }
        
            do {
                String needCreadFolderName = stringTokenizer.nextToken();
                if (StringUtils.isEmpty(needCreadFolderName)) {
                    continue;
                }
                
                WdFile newFolder = null;                
                String newFullPath = fullPath + "/" + needCreadFolderName;
                
                try {
                    WdFile folderWdFile = new WdFile();
                    folderWdFile.setDevice(device);
                    folderWdFile.fullPath = fullPath + "/";
                    folderWdFile.objectId = objectId;
                    folderWdFile.name = needCreadFolderName;
                    newFolder = getFolder(folderWdFile);
                } catch (ResponseException e) {
                    // Only a 404 leads on to creating the folder; any other lookup error stops the
                    // walk. getFolder can also return null without throwing, and that likewise
                    // leads to creating the folder.
                    if (e.getStatusCode() != 404) {
                        Log.e(TAG, "get folder exception :" + e.getMessage(), e);
                        throw e;
                    } else {
                        Log.e(TAG, "not found folder then create folder " + newFullPath);
                    }
                    
                }
                
                // create folder
                if (null == newFolder) {
                    objectId = createFolder(device, newFullPath, objectId, needCreadFolderName);
                    // The path for the next level is rebuilt with the new object id embedded.
                    fullPath = FileUtils.buildGoogleDriveFullPath(objectId, FileUtils.removeObjectId(newFullPath));
                    folder_IdMap.put(newFullPath, objectId);
                } else {
                    objectId = newFolder.objectId;
                    fullPath = FileUtils.buildGoogleDriveFullPath(objectId, FileUtils.removeObjectId(newFolder.fullPath));
                    folder_IdMap.put(fullPath, objectId);
                } 
                
            } while (stringTokenizer.hasMoreTokens());
        }
        
        // This is the id of the deepest folder, or uploadRootParentObjectId when the relative path
        // has no segments.
        return objectId;
    }

    
    private WdFile getFolder(WdFile wdFile) throws ResponseException {
        
        WdFile wdFiles = null;
        Device device = wdFile.mDevice;
        if (false == doLogin(device)) {
            return wdFiles;
        }
        
        WdHttpResponse response = null;
        // Statuses other than 404 and 401, and network errors, are retried. Once three attempts
        // have failed that way, the loop ends and null is returned instead of an exception.
        int retry_times = 3;
        String fullPath = wdFile.fullPath;
        String parentObjectId = wdFile.objectId;
        String folderName = wdFile.name;
        
        for (int i = 0; i < retry_times; i++) {
            
            try {
                
                folderName = escapeSingleQuotes(folderName);
                
                StringBuilder params = new StringBuilder();
                params.append("?");
                // Only one match is requested. Drive can hold several folders with the same title
                // under one parent, and the first one returned is used.
                params.append("maxResults=").append(1);
                params.append("&");
                // The query matches by parent id, exact title and folder MIME type. Single quotes
                // in the name are escaped above so they cannot close the quoted title early.
                params.append("q=").append(URLEncoder.encode("'" + parentObjectId + "'" + " in parents and title='"
                        + folderName + "' and mimeType = 'application/vnd.google-apps.folder'", "UTF-8"));
                String url = "https://www.googleapis.com/drive/v2/files/" + params.toString();
                
                HttpGet httpGet = new HttpGet(url);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + device.deviceUserId);
                response = this.httpClient.execute(httpGet, headers);
                
                if (response == null) {
                    throw new ResponseException(404);
                }
                
                int statusCode = response.getStatusCode();
                String responseString = response.getSimpleString();
                if (response.isSuccess()) {
                    if(StringUtils.isEmpty(responseString)) {
                        throw new ResponseException(404);                         
                    }
                    JSONObject jsonObject = new JSONObject(responseString);
                    
                    // No items means there is no such folder under that parent, which is reported
                    // as 404 like the other not-found cases.
                    JSONArray jsonArray = jsonObject.optJSONArray("items");
                    if (null == jsonArray || jsonArray.length() < 1) {
                        throw new ResponseException(404);  
                    }
                    
                    // false: does not need parse parentObjectId
                    wdFiles = parseFile(jsonArray.getJSONObject(0), device, fullPath, false, null);
                    if(null == wdFiles) {
                        throw new ResponseException(404);  
                    }
                    
                    // parseFile is told not to parse parents, so the parent id is taken from the
                    // query instead. A folder has no stream URL.
                    wdFiles.parentObjectId = parentObjectId;
                    wdFiles.streamUrl = null;
                    
                    break;
                } else {
                    Log.e(TAG, "get wdFile failed result: " + responseString);
                    if (404 == statusCode) {
                        throw new ResponseException(statusCode);
                    } else if (401 == statusCode) {
                        throw new ResponseException(401, mWdFilesApplication.getString(R.string.access_denied));
                    }
                    
                    if (i >= retry_times) {
                        throw new ResponseException(statusCode);
                    } else {
                        Log.e(TAG, "get wdFile failed response error code= " + statusCode + " retry times: " + i);
                    }
                    
                }
            } catch (SocketTimeoutException socketTimeout) {
                Log.e(TAG, "get folder SocketTimeoutException retry time " + i);
                if (i >= retry_times) {
                    throw new ResponseException(socketTimeout);
                }
               
            } catch (SocketException socketException) {
                Log.e(TAG, "get folder SocketException retry time " + i);
                if (i >= retry_times) {
                    throw new ResponseException(socketException);
                } 

            } catch (SSLException sslException) {
                Log.e(TAG, "get folder SSLException retry time " + i);
                if (i >= retry_times) {
                    throw new ResponseException(sslException);
                } 
            } catch (ResponseException responseException) {
                Log.e(TAG, "get folder responseException ");
                throw responseException;
            } catch (Exception e) {
                
                if (i >= retry_times) {
                    throw new ResponseException(e);
                } else {
                    Log.e(TAG, "get folder exception  retry time :" + i);
                }
                // retry
            } finally {
                if (response != null) {
                    try {
                        response.release();
                    } catch (Exception e) {
                    }
                }
            }   
        }
        
        return wdFiles;
    }
    


    @Override
    public String newFolder(WdActivity wdActivity) throws ResponseException {

        Device device = wdActivity.getDevice();
        if (false == doLogin(device)) {
            return null;
        }

        String newObjectId = null;
        
        /**
         * new folder operator at upload.
         */
        if (!StringUtils.isEquals("New folder", wdActivity.activityType)) {
            
            newObjectId = createNewFolderForUpload(wdActivity);
            
        } else {
            
            String parentObjectId = wdActivity.parentObjectId;
            String folderName = wdActivity.name;
            String fullPath = wdActivity.fullPath;
            fullPath = FileUtils.removeObjectId(fullPath);
            
            // When both the parent id and the name are known, a single create is enough. Otherwise
            // the whole path, with object ids removed, is walked from the Drive root, and each
            // segment is found or created.
            if (StringUtils.isEmpty(parentObjectId) || StringUtils.isEmpty(folderName)) {
                
                StringTokenizer stringTokenizer = new StringTokenizer(fullPath, "/");
                
                String newFullPath = "/";
                
                // id of the root folder, parent of the first path segment
                String objectId = getRootFolderId(device);
                
                if (stringTokenizer.countTokens() > 0) {
                    if (Log.DEBUG.get()) {
                        Log.d(TAG, "recursively created folder " + fullPath);
                    }
                
                    boolean isFirst = true;
                    do {
                        String needCreadFolderName = stringTokenizer.nextToken();
                        if (!StringUtils.isEmpty(needCreadFolderName)) {
                        
                            WdFile newFolder = null;
                            
                            String path;
                            // The first segment joins "/" without another slash. For example,
                            // "/A/B" gives "/A" and then "/A/B".
                            if (isFirst) {
                                path = newFullPath + needCreadFolderName;
                            } else {
                                path = newFullPath + "/" + needCreadFolderName;
                            }
                            
                            try {
                                
                                WdFile folderWdFile = new WdFile();
                                folderWdFile.setDevice(device);
                                folderWdFile.fullPath = path;
                                // The first segment's parent is the root folder; later segments
                                // use the id resolved for the previous segment.
                                folderWdFile.parentObjectId = isFirst ? objectId : newObjectId;
                                newFolder = getFile(folderWdFile);                        
                            } catch (ResponseException e) {                        
                                // A lookup error other than 404 stops the walk. It returns the id
                                // of the last resolved ancestor, or null at the first level.
                                if (e.getStatusCode() != 404) {
                                    Log.e(TAG, "get folder exception :" + e.getMessage(), e);
                                    return newObjectId;
                                } else {
                                    Log.e(TAG, "not found folder then create folder " + path);
                                }
                                
                            }
                            
                            // create folder
                            if (null != newFolder) {
                                newObjectId = newFolder.objectId;
                                folder_IdMap.put(path, newObjectId);
                            } else {
                                
                                try {
                                    // newFullPath is still the parent's path at this point; it is
                                    // extended after this block.
                                    newObjectId = createFolder(device, newFullPath, isFirst ? objectId : newObjectId,
                                            needCreadFolderName);
                                    
                                    // A create that returns no id stops the walk and returns null.
                                    if(null == newObjectId) {                        
                                        Log.e(TAG, "create folder " + folderName + " at " + fullPath + " objectId: " + (isFirst ? objectId : newObjectId) + " successful but newFolder id is null");
                                        return newObjectId;
                                    }
                                    
                                    folder_IdMap.put(path, newObjectId);
                                    
                                } catch (ResponseException e) {
                                    Log.e(TAG, "create folder exception :" + e.getMessage(), e);
                                    throw new ResponseException(e);
                                } catch (Exception e) {
                                    throw new ResponseException(e);
                                }
                                
                            }
                        }
                        
                        if (isFirst) {
                            newFullPath = newFullPath + needCreadFolderName;
                        } else {
                            newFullPath = newFullPath + "/" + needCreadFolderName;
                        }
                        
                        isFirst = false;
                        
                    } while (stringTokenizer.hasMoreTokens());
                } else if (StringUtils.isEquals(fullPath, "/")) {
                    // A path of just "/" has no segments and resolves to the root id. Any other
                    // path without segments returns null.
                    newObjectId = objectId;
                }
                
            } else {
                
                newObjectId = createFolder(device, fullPath, parentObjectId, folderName);
                
            }
        }
        
        return newObjectId;
    }

}
