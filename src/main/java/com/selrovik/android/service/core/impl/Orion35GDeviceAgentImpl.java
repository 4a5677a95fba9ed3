/*
 * Wraps a device's REST API for browsing, counting, sizing, creating and deleting folders and
 * files, reading firmware update progress and starting an upgrade. It also finishes local
 * downloads and checks whether a partial download can resume. Each request is built inside an
 * anonymous RetryTask whose doExecute receives the client, the device and a psk prefix that starts
 * every URL. Credentials are appended only when the device has a non-empty domainAddress, except
 * in the firmware calls, which always put them in the query. Every response obtained is released
 * in a finally block. The public overloads that take a WdFile or WdActivity only unpack the device
 * and fullPath before delegating to the private versions.
 */
package com.selrovik.android.service.core.impl;

import android.text.TextUtils;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.UrlConstant;
import com.selrovik.android.domain.model.ClippedResultSet;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.FirmwareUpdate;
import com.selrovik.android.domain.model.WdActivity;
import com.selrovik.android.domain.model.WdFile;
import com.selrovik.android.domain.util.FileUtils;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.MimeTypeUtils;
import com.selrovik.android.domain.util.StringUtils;
import com.selrovik.android.service.core.OrionDeviceResponseException;
import com.selrovik.android.service.core.ReleasableList;
import com.selrovik.android.service.core.ResponseException;
import com.selrovik.android.service.http.WdHttpClient;
import com.selrovik.android.service.http.WdHttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Orion35GDeviceAgentImpl extends AbstractOrionDeviceAgent {

    private static final int RETRY_COUNT = 3;
    private static final String tag = Log.getTag(Orion35GDeviceAgentImpl.class);
    public static final String transcodedType="&tn_type=i1024s1";

    private ReleasableList<WdFile> getShares(Device device, final String fullPath) throws ResponseException {
        // Returns null when there is no device or the path is empty.
        if (device == null || TextUtils.isEmpty(fullPath)) {
            return null;
        }

        try {
            if (!Thread.currentThread().isInterrupted()) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseException(e);
        }
        return null;
    }

    /**
     * Asks whether the path exists on the device by issuing a GET on its dir resource, and returns
     * true only when that request succeeds. Error statuses become false instead of being thrown.
     * Only IOExceptions and other unexpected exceptions escape, wrapped in a ResponseException.
     */
    private boolean isFolderExist(Device device, final String fullPath) throws ResponseException {
        if (device == null || TextUtils.isEmpty(fullPath)) {
            return false;
        }

        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {

                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    // The path is encoded before it is placed after the dir resource, so names
                    // with spaces or special characters form a valid URL.
                    final String url = UrlConstant.format("%s/api/1.0/rest/dir%s?format=${FORMAT}",
                            psk, UrlConstant.encodePath(fullPath));
                    return client.executeGet(TextUtils.isEmpty(device.domainAddress) ? url : UrlConstant.appendAuth(url,
                            device.deviceUserId, device.deviceUserAuth));
                }

            }.execute();

            // This ResponseException and the one for a non-success status are thrown inside the
            // try, so the ResponseException catch below turns them into a false result.
            if (null == response) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }

            if (!response.isSuccess()) {
                final int errorCode = response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                throw new ResponseException(errorCode);
            }
        } catch (IOException e) {
            // Thrown from a catch clause, so it is not caught by the sibling ResponseException
            // handler and leaves the method.
            throw new ResponseException(e);
        } catch (ResponseException e) {
            // A 404 and every other status code both yield false; the two branches differ only in
            // what they log.
            final int code = e.getStatusCode();
            // if target folder is not exist, server response code is 404
            if (code == 404) {
                Log.d(tag, "no such file on server side");
                return false;
            } else {
                Log.d(tag, "upload -> isFolderExist", e);
                return false;
            }
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
        // Reached only after a successful GET with a non-null response.
        return true;
    }

    /**
     * Lists the folders and files under a path from the metadb_info resource and returns them with
     * the server's generation time. Folders are added first, taken from "dir" or else "dirs", and
     * files follow from "files". Returns null when the device or path is missing, when no response
     * arrives or when the status is not a success.
     */
    private ClippedResultSet getMetaDBInfoList(Device device, final String fullPath, final Map<String, String> params)
            throws ResponseException {

        if (device == null || TextUtils.isEmpty(fullPath)) {
            return null;
        }

        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {

                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    String url = UrlConstant.format("%s/api/1.0/rest/metadb_info%s?format=${FORMAT}",
                            psk, UrlConstant.encodePath(fullPath));

                    // determine if domainAddress is available and append auth info
                    url = TextUtils.isEmpty(device.domainAddress) ? url
                            : UrlConstant.appendAuth(url, device.deviceUserId, device.deviceUserAuth);

                    // The caller's params go to executeGet along with the URL, so query options
                    // such as paging come from the caller.
                    return client.executeGet(url, params);
                }

            }.execute();

            if (null == response) {
                // Unlike isFolderExist, a missing response gives null here rather than an
                // exception.
                return null;
            }

            // The returned code is not used; the branch below decides only on isSuccess.
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (response.isSuccess()) {
                ClippedResultSet clippedResultSet = new ClippedResultSet();
                final String simpleString = response.getSimpleString();
                // An empty body is reported as DEVICE_OFFLINE, and the first catch rethrows it
                // unchanged.
                if (TextUtils.isEmpty(simpleString)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }
                JSONObject resultObj = new JSONObject(simpleString).getJSONObject("metadb_info");

                ArrayList<WdFile> fileInfo = new ArrayList<WdFile>();
                // generated_time is required, so getLong throws a JSONException when it is absent,
                // and that is rethrown as a ResponseException.
                clippedResultSet.setStartTime(resultObj.getLong("generated_time"));

                JSONArray dir = null;
                if (resultObj.has("dir") || resultObj.has("dirs")) {
                    // If both keys are present, "dir" wins and "dirs" is ignored.
                    final String key = (resultObj.has("dir") ? "dir" : "dirs");
                    dir = resultObj.getJSONArray(key);

                    for (int i = 0; i < dir.length(); i++) {
                        JSONObject obj = dir.getJSONObject(i);
                        final String path = obj.getString("path");
                        final String name = obj.getString("name");
                        WdFile file = new WdFile();
                        file.isFolder = true;
                        // The full path joins the entry's path and name with a slash, e.g. path
                        // "/Public" and name "a.jpg" give "/Public/a.jpg".
                        file.fullPath = path + "/" + name;
                        file.name = name;
                        file.deleted = obj.getBoolean("deleted");
                        // optBoolean yields false when show_is_linked is missing, whereas a
                        // missing "deleted" throws.
                        file.is_linked = obj.optBoolean("show_is_linked");
                        file.setDevice(device);
                        fileInfo.add(file);
                    }
                }

                // add files to file info list
                JSONArray fileArray = resultObj.getJSONArray("files");
                // "files" must be present even when there are no folders; without it getJSONArray
                // throws and the whole listing fails.
                for (int i = 0; i < fileArray.length(); i++) {
                    JSONObject fileObj = fileArray.getJSONObject(i);

                    final String path = fileObj.getString("path");
                    final String name = fileObj.getString("name");
                    WdFile file = new WdFile();
                    file.isFolder = false;
                    file.fullPath = path + "/" + name;
                    file.name = name;
                    // size and modified are read only for files, so folder entries keep WdFile's
                    // defaults for them.
                    file.size = fileObj.getLong("size");
                    file.modifiedDate = fileObj.getLong("modified");
                    file.deleted = fileObj.getBoolean("deleted");
                    file.is_linked = fileObj.optBoolean("show_is_linked");
                    file.setDevice(device);
                    fileInfo.add(file);
                }
                clippedResultSet.setFileInfoList(fileInfo);
                return clippedResultSet;
            } else {
                return null;
            }
        } catch (ResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.e(tag, "getFileInfo", e);
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
    }

    
    /**
     * Reads the file_count of a path from the metadb_summary resource, passing the caller's params
     * with the request. Zero is returned for no response, a non-success status or a missing count,
     * so zero cannot be told apart from an empty folder. The device is taken from the file without
     * a null check.
     */
    public int getMediaCount(final WdFile file, final Map<String, String> params) throws ResponseException {
    	Device device = file.getDevice();
    	final String fullPath = file.fullPath;
        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {

                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    String url = UrlConstant.format("%s/api/1.0/rest/metadb_summary%s?format=${FORMAT}",
                            psk, UrlConstant.encodePath(fullPath));

                    // determine if domainAddress is available and append auth info
                    url = TextUtils.isEmpty(device.domainAddress) ? url
                            : UrlConstant.appendAuth(url, device.deviceUserId, device.deviceUserAuth);

                    return client.executeGet(url, params);
                }

            }.execute();
            
            if (null == response) {
                // A missing response counts as zero media rather than an error.
                return 0;
            }    
            int sumFileCount=0;
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (response.isSuccess()) {
                final String simpleString = response.getSimpleString();
                if (TextUtils.isEmpty(simpleString)) {
                    Log.w(tag, "JSON string is null!");
                    // An empty body raises DEVICE_OFFLINE instead of returning zero.
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }
                if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + simpleString);
                }
                // The metadb_summary object itself is required; its absence throws a JSONException
                // that becomes a ResponseException.
                JSONObject resultObj = new JSONObject(simpleString).getJSONObject("metadb_summary");
                try {
                	// A missing or non-integer file_count is only logged, leaving the count at 0.
                	sumFileCount =resultObj.getInt("file_count");
                }catch(Exception e){
                	Log.w(tag, "get metadb_summeary file_count exception --> "+e.getMessage());
                }
                
                
                return sumFileCount;
            } else {
                return 0;
            }
        } catch (ResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }    	
    }
    

    /**
     * Returns true when the total size reported by metadb_summary for the path is over 1073741824
     * bytes (1024*1024*1024). It returns false for a null device, an empty path, no response, a
     * non-success status or a missing size. Transport and parse failures are thrown as
     * ResponseException.
     */
    public boolean CheckFileSizeExceededInFolder(Device device,final String fullPath) throws ResponseException {
        if (device == null || TextUtils.isEmpty(fullPath)) {
            return false;
        }

        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {

                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    String url = UrlConstant.format("%s/api/1.0/rest/metadb_summary%s?format=${FORMAT}",
                            psk, UrlConstant.encodePath(fullPath));

                    // determine if domainAddress is available and append auth info
                    url = TextUtils.isEmpty(device.domainAddress) ? url
                            : UrlConstant.appendAuth(url, device.deviceUserId, device.deviceUserAuth);

                    // No extra query parameters are sent.
                    return client.executeGet(url, null);
                }

            }.execute();
            
            if (null == response) {
                return false;
            }    
            long sumFolderSize=0;
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (response.isSuccess()) {
                final String simpleString = response.getSimpleString();
                if (TextUtils.isEmpty(simpleString)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }
                if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + simpleString);
                }
                JSONObject resultObj = new JSONObject(simpleString).getJSONObject("metadb_summary");
                try {
                	// When size is missing or not a number, the method answers false rather than
                	// throwing.
                	sumFolderSize =resultObj.getLong("size");
                }catch(Exception e){
                	Log.w(tag, "get metadb_summeary file_count exception --> "+e.getMessage());
                    return false;
                }
                
                // The product is 2^30, which fits in an int without overflow. The test is strict:
                // a size of exactly 1073741824 gives false and 1073741825 gives true.
                if(sumFolderSize>1024*1024*1024)
                    return true;
                
                return false;
            } else {
                return false;
            }
        } catch (ResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
           throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }  
    }

    /**
     * Creates a folder by POSTing to its dir resource unless isFolderExist already reports it. The
     * result is null on every path, so callers learn of failure only through a thrown
     * ResponseException.
     */
    private String newFolder(Device device, final String fullPath) throws ResponseException {
        // isFolderExist also returns false for a null device, an empty path or any error status.
        // The null check below therefore still applies, and a failed existence check leads to a
        // creation attempt.
        if (isFolderExist(device, fullPath)) {
            return null;
        }

        if (device == null || TextUtils.isEmpty(fullPath)) {
            return null;
        }

        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {

                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    final String url = UrlConstant.format("%s/api/1.0/rest/dir%s?format=${FORMAT}",
                            psk, UrlConstant.encodePath(fullPath));
                    // The POST carries no parameters; the path in the URL names the folder to
                    // create.
                    return client.executePost(TextUtils.isEmpty(device.domainAddress) ? url : UrlConstant.appendAuth(
                            url, device.deviceUserId, device.deviceUserAuth), null);
                }
            }.execute();
            if (null == response) {
                // A missing response ends the call silently, without creating anything or
                // throwing.
                return null;
            }

            if (!response.isSuccess()) {
                // A non-success status is mapped through getAndCheckStatusCode and thrown, and the
                // first catch passes it on unchanged.
                final int errorCode = response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                throw new ResponseException(errorCode);
            }
        } catch (ResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
        return null;
    }

    /**
     * Deletes a folder on the device by sending DELETE to its dir resource with recursive=true. A
     * null device, an empty path or a missing response returns without any error. A non-success
     * status is thrown as a ResponseException carrying the mapped code.
     */
    public void deleteFolder(Device device, final String fullPath, String parent) throws ResponseException {

        if (device == null || TextUtils.isEmpty(fullPath)) {
            return;
        }

        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {

                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    // recursive=true is part of the request, so the server is asked to remove the
                    // folder together with whatever it contains.
                    final String url = UrlConstant.format("%s/api/1.0/rest/dir%s?recursive=true&format=${FORMAT}",
                            psk, UrlConstant.encodePath(fullPath));
                    return client.executeDelete(TextUtils.isEmpty(device.domainAddress) ? url : UrlConstant.appendAuth(
                            url, device.deviceUserId, device.deviceUserAuth), null);
                }

            }.execute();
            if (null == response) {
                return;
            }

            if (!response.isSuccess()) {
                final int errorCode = response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                throw new ResponseException(errorCode);
            }
        } catch (ResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
    }

    /**
     * Deletes a single file by sending DELETE to its file resource. It has the same silent returns
     * for a null device, an empty path or a missing response as deleteFolder, and the same status
     * mapping on failure.
     */
    public void deleteFile(Device device, final String filePath, String fileSize) throws ResponseException {
        if (device == null || TextUtils.isEmpty(filePath)) {
            return;
        }

        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {

                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    final String url = UrlConstant.format("%s/api/1.0/rest/file%s?format=${FORMAT}",
                            psk, UrlConstant.encodePath(filePath));
                    return client.executeDelete(TextUtils.isEmpty(device.domainAddress) ? url : UrlConstant.appendAuth(
                            url, device.deviceUserId, device.deviceUserAuth), null);
                }

            }.execute();
            if (null == response) {
                return;
            }

            if (!response.isSuccess()) {
                final int errorCode = response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                throw new ResponseException(errorCode);
            }
        } catch (ResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
    }

    /**
     * Moves the finished temporary download to the activity's downloaded file. An existing
     * file that differs from the download is kept under a timestamped name.
     *
     * @param target
     */
    private void updateDownloadFile(WdActivity target,File tempFile) {
            if (target == null) {
                return;
            }
            
            if (tempFile == null || !tempFile.exists()) {
                return;
            }
            
            // When nothing exists at the destination yet, the temporary file is simply moved
            // there. copyTo is the fallback for when renameTo fails, which File.renameTo does, for
            // example, across filesystems.
            final File file= target.getDownloadedFile();
            if (file != null && !file.exists()) {
                if (tempFile.renameTo(file)) {
                    if(Log.DEBUG.get())Log.d(tag, "download file successful rename "+tempFile.getName()+" to "+file.getName());
                } else {
                    if(Log.DEBUG.get())Log.d(tag, "download file successful rename "+tempFile.getName()+" failed");
                    FileUtils.copyTo(tempFile, file,new AtomicBoolean(true));
                }
                // After a rename there is no temp file left to delete; after a copy, this removes
                // the leftover.
                tempFile.delete();
              return;
            }
   
            // for plain downloads, a non-transcoded cover art image replaces the existing file
            try{
            	// The method returns inside this branch for every "Download" activity, so the
            	// comparison below runs only for other activity types. For a Download, only a
            	// cover-art image that is not transcoded replaces the existing file; any other
            	// Download keeps the existing file and leaves the temp file in place.
            	if(StringUtils.isEquals("Download", target.activityType)){
                    if (MimeTypeUtils.isCoverArtPhotoImage(target.getDevice(), target.fullPath) &&	!target.istranscodeImage) {
                    	 // The existing file is removed first so that the new download takes its
                    	 // name.
                    	 file.delete();   //delete file
                    	 
                    	 if (tempFile.renameTo(file)) {
                             if(Log.DEBUG.get())Log.d(tag, "download HDImage file successful rename "+tempFile.getName()+" to "+file.getName());
                         } else {
                        	 if(Log.DEBUG.get())Log.w(tag, "download HDImage file successful rename "+tempFile.getName()+" failed");
                             FileUtils.copyTo(tempFile, file,new AtomicBoolean(true));
                         }
                     	 tempFile.delete(); 
                    }
                    return;
            	}	
            }catch(Exception e){
            	// An exception here is only logged, and execution continues into the comparison
            	// below.
            	Log.e(tag, "download HDImage finished exception ", e);
            }
            
            RandomAccessFile fileRAF = null;
            RandomAccessFile tempfileRAF = null;
            try {
                boolean isSame=false;
                // Only files of equal length are compared by content; a length mismatch goes
                // straight to keeping both files.
                if (file.length() == tempFile.length()) {
                    // fileRAF reads the temporary file and tempfileRAF reads the existing one. The
                    // byte comparison is symmetric, so this ordering does not affect the result.
                    fileRAF = new RandomAccessFile(tempFile, "r");
                    tempfileRAF = new RandomAccessFile(file, "r");

                    byte[] buffer;
                    byte[] tempBuffer;
                    
                    int readLength;
                    long startIndex;
                    // Files shorter than 512 bytes are compared in full from offset 0. Longer ones
                    // compare only their last 512 bytes, e.g. two 2000-byte files are both read
                    // from offset 1488.
                    if (file.length() < 512) {
                        buffer = new byte[(int) file.length()];
                        tempBuffer = new byte[(int) file.length()];
                        readLength = buffer.length;
                        startIndex=0;
                    } else {
                        buffer = new byte[512];
                        tempBuffer = new byte[512];
                        readLength = buffer.length;
                        startIndex=file.length() - 512;
                    }

                    fileRAF.seek(startIndex);
                    fileRAF.read(buffer, 0, readLength);
                    tempfileRAF.seek(startIndex);
                    tempfileRAF.read(tempBuffer, 0, readLength);

                    isSame = FileUtils.compareByteArray(buffer, tempBuffer);
                    // Matching tails are taken as the same file, so the new copy is discarded and
                    // the existing one kept.
                    if (isSame) {
                        tempFile.delete();
                    }
                }
                
               if(!isSame){// size or last bytes differ: keep the existing file under a new name
                    if(Log.DEBUG.get())Log.d(tag, "downloadFile exist then rename it ");
                    // The existing file is renamed to the current milliseconds, an underscore and
                    // its old name, in the same directory. If that rename fails, nothing else
                    // happens and the temp file stays where it is.
                    File dir = file.getParentFile();
                    if (file.renameTo(new File(dir, System.currentTimeMillis() + "_"
                            + file.getName()))) {
                        if (tempFile.renameTo(file)) {
                            if(Log.DEBUG.get())Log.d(tag, "download file successful rename "+tempFile.getName()+" to "+file.getName());
                        } else {
                            if(Log.DEBUG.get())Log.d(tag, "download file successful rename "+tempFile.getName()+" failed");
                            FileUtils.copyTo(tempFile, file,new AtomicBoolean(true));
                        }
                        tempFile.delete();
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "download file successful rename exception ", e);
            } finally {
                // Both readers are closed even after an exception, and any close failure is
                // ignored.
                if (fileRAF != null) {
                    try {
                        fileRAF.close();
                    } catch (IOException e) {
                    }
                }

                if (tempfileRAF != null) {
                    try {
                        tempfileRAF.close();
                    } catch (IOException e) {
                    }
                }
            }
    }
    
    

    /**
     * 
     * Compare Local File Last 512 Bytes data, to determine whether to continue
     * Breakpoint downloads.
     * 
     * @return boolean.
     * @throws OrionDeviceResponseException
     */
    public boolean compareLast512ByteData(Device device, final String filepath, final String localFileName,
            final long tempfileSize, final String name) throws OrionDeviceResponseException {
        WdHttpResponse response = null;
        InputStream in = null;
        RandomAccessFile localfile = null;
        try {
            // The remote name is filepath plus a dot plus either the given name or the last
            // segment of localFileName. For example, filepath "/Public/", an empty name and
            // localFileName "/sdcard/d/a.jpg" give "/Public/.a.jpg".
            String newName = filepath + (StringUtils.isEmpty(name) ? ("." +
            localFileName.substring(localFileName.lastIndexOf("/") + 1, localFileName.length()))
                    : ("." + name));
            
            // This is the offset of the final 512 bytes, clamped at zero: 2000 gives 1488, while
            // 300 gives 0, so small files are compared in full.
            final long last512Bytes= Math.max(0, tempfileSize-512);
            
            // Unlike the other requests, this task is built with an extra argument of 1.
            response = new RetryTask(device, 1) {
            	
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    String url = UrlConstant.format("%s/api/1.0/rest/file_contents%s?format=${FORMAT}",
                            psk, UrlConstant.encodePath(newName));

                    // determine if domainAddress is available and append auth info
                    url = TextUtils.isEmpty(device.domainAddress) ? url
                            : UrlConstant.appendAuth(url, device.deviceUserId, device.deviceUserAuth);

                    // A 2000-byte size produces the header "bytes=1488-2000", and a 300-byte size
                    // produces "bytes=0-300".
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("Accept-Ranges", "bytes");
                    // last 512 bytes of the file
                    header.put("Range", "bytes=" + last512Bytes + "-" + tempfileSize);

                    return client.executeGet(url, null, header);
                }
            }.execute();

            // Interruption is reported as a mismatch (false) instead of an error, and is checked
            // again after the status mapping.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            if (null == response) {
                // This ResponseException is caught by the generic handler and leaves the method
                // wrapped in an OrionDeviceResponseException.
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }

            final int errorCode = response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            if (!response.isSuccess()) {
                throw new OrionDeviceResponseException(errorCode);
            }

            localfile = new RandomAccessFile(localFileName, "r");
            
            // Both buffers hold tempfileSize minus the start offset: 512 bytes for sizes of 512 or
            // more, and the whole size below that. Because the length is at most 512, the int cast
            // cannot overflow.
            byte[] onlineBuffer = new byte[(int) (tempfileSize - last512Bytes)];
            byte[] localBuffer = new byte[(int) (tempfileSize - last512Bytes)];
            
			in = response.getInputStream();
			int total = 0;
			// A single read may return fewer bytes than requested, so this loop continues until
			// the buffer is full or the stream ends. Any bytes beyond the buffer length are never
			// read, and a short stream leaves zeros at the end of the buffer.
			while (total < onlineBuffer.length) {
				int n = in.read(onlineBuffer, total, onlineBuffer.length - total);
				if (n < 0) {
					break;
				}
				total += n;
			}
			
            // The local file is read from the same offset, so equal bytes mean the tails of the
            // remote and local files agree.
            localfile.seek(last512Bytes);
            localfile.read(localBuffer, 0, localBuffer.length);
            
            return FileUtils.compareByteArray(onlineBuffer, localBuffer);
        } catch (IOException e) {
            // Every exception, including the ResponseException thrown above, reaches the caller as
            // an OrionDeviceResponseException.
            throw new OrionDeviceResponseException(e);
        } catch (OrionDeviceResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new OrionDeviceResponseException(e);
        } finally {
            // The response is released before its input stream is closed, and the local file is
            // closed last.
            if (response != null) {
                response.release();
            }
            if (in != null) {
	              try {
					in.close();
				} catch (Exception e) {
					Log.e(tag, "compareLast512ByteData", e);
				}
              }

              if (localfile != null) {
                try {
    				localfile.close();
    			} catch (Exception e) {
    				Log.e(tag, "compareLast512ByteData", e);
    			}
              }
        }
    }
    
    private ReleasableList<WdFile> generateReleasableList(String key) {
        // Each call creates a new empty list tagged with the given key.
        return new ArrayReleasableList<WdFile>(key);
    }

    /**
     * Get shares folders
     */
    public ReleasableList<WdFile> getShares(WdFile activity) throws ResponseException {
        // Unpacks the device and path and passes them on unchanged.
        return this.getShares(activity.getDevice(), activity.fullPath);
    }

    public ClippedResultSet getMetaDBInfoList(WdFile activity, Map<String, String> params) throws ResponseException {
        return this.getMetaDBInfoList(activity.getDevice(), activity.fullPath, params);
    }

    /**
     * Picks the recursive folder DELETE or the single-file DELETE based on isFolder. The unused
     * extra arguments are passed as null.
     */
    public void deleteFile(WdActivity downloadedActivity) throws ResponseException {
        if (downloadedActivity.isFolder) {
            this.deleteFolder(downloadedActivity.getDevice(), downloadedActivity.fullPath, null);
        } else {
            this.deleteFile(downloadedActivity.getDevice(), downloadedActivity.fullPath, null);
        }
    }

    public String newFolder(WdActivity activity) throws ResponseException {
        // Because the private newFolder returns null on every path, this does too.
        return this.newFolder(activity.getDevice(), activity.fullPath);
    }

    /**
     * Reads firmware_info.upgrades.upgrade.image from the device and returns that string. Any
     * failure, including an empty or malformed body, is logged and gives null; it is never thrown.
     */
    private String getImagefileLocation(Device device) throws ResponseException {
        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    final String url;
                    // Without both credentials no request is sent, since they are required query
                    // parameters of this URL.
                    if (null == device.deviceUserId || null == device.deviceUserAuth) {
                        return null;
                    }
                    url = UrlConstant.format(
                            "%s/api/1.0/rest/firmware_info?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s",
                            psk, device.deviceUserId, device.deviceUserAuth);

                    return client.executeGet(url, null);
                }
            }.execute();

            if (null == response) {
                return null;
            }
            // There is no empty-body check here; an empty string makes the JSONObject constructor
            // throw, which the catch below turns into null.
            final String infoString = response.getSimpleString();
            JSONObject object = new JSONObject(infoString)
                    .getJSONObject("firmware_info");
            if (null == object) {
                return null;
            }
            object = object.getJSONObject("upgrades");
            if (null != object) {
                object = object.getJSONObject("upgrade");
                if (null != object) {
                    return object.getString("image");
                }
            }
        } catch (Exception e) {
            Log.e(tag, "getDeviceUpgradePer exception ", e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
        return null;

    }

    /**
     * Reports firmware update state by reading status and completion_percent from firmware_update.
     * FAILED means no response or an empty body. IDLE means completion_percent is empty.
     * DOWNLOADING applies when status is "downloading" in any letter case, and UPGRADING covers
     * any other status.
     */
    public FirmwareUpdate getFirmwareUpdateStatus(Device device) throws ResponseException {
        FirmwareUpdate firm = new FirmwareUpdate();

        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    final String url;
                    if (null == device.deviceUserId || null == device.deviceUserAuth) {
                        return null;
                    }
                    url = UrlConstant
                            .format(
                                    "%s/api/1.0/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s",
                                    psk, device.deviceUserId, device.deviceUserAuth);

                    return client.executeGet(url, null);
                }
            }.execute();

            if (null == response) {
                // A missing response is reported as FAILED rather than thrown.
                firm.setStatus(FirmwareUpdate.Status.FAILED);
                return firm;
            }
            final String infoString = response.getSimpleString();
            if (TextUtils.isEmpty(infoString)) {
                Log.w(tag, "JSON string is null!");
                firm.setStatus(FirmwareUpdate.Status.FAILED);
                return firm;
            }
            if (Log.DEBUG.get()) {
                Log.d(tag, "JSON: " + infoString);
            }
            JSONObject object = new JSONObject(infoString)
                    .getJSONObject("firmware_update");
            String completionPercent = object.getString("completion_percent");
            String state = object.getString("status");

            // An empty completion_percent means no update is running, regardless of status.
            if (StringUtils.isEmpty(completionPercent)) {
                firm.setStatus(FirmwareUpdate.Status.IDLE);
            } else {
                // The status is set before Byte.valueOf parses the percent, so a value outside
                // -128..127 or a non-number keeps the status but leaves the percent unset. Values
                // from 0 to 100 fit in a byte.
                try {
                    if ("downloading".equalsIgnoreCase(state)) {
                        firm.setStatus(FirmwareUpdate.Status.DOWNLOADING);
                        firm.setCompletionPercent(Byte.valueOf(completionPercent));
                    } else {
                        firm.setStatus(FirmwareUpdate.Status.UPGRADING);
                        firm.setCompletionPercent(Byte.valueOf(completionPercent));
                    }

                } catch (Exception e) {
                    Log.e(tag, "parser " + completionPercent + " exception ", e);
                }
            }

        } catch (Exception e) {
            // JSON errors, such as a missing status key, are logged, and firm is returned with
            // whatever status has been set so far.
            Log.e(tag, "getDeviceUpgradePer exception ", e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
        return firm;
    }

    /**
     * Combines download and install progress into one 0–100 figure. Downloading covers 0–50 and
     * anything else covers 50–100, while an empty completion_percent counts as finished (100).
     * Failures of any kind leave the value at 0, or at what it held when the failure happened.
     */
    private long getDeviceUpgradePercent(Device device) throws ResponseException {
        long upgradePercent = 0;
        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    final String url;
                    if (null == device.deviceUserId || null == device.deviceUserAuth) {
                        return null;
                    }
                    url = UrlConstant
                            .format(
                                    "%s/api/1.0/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s",
                                    psk, device.deviceUserId, device.deviceUserAuth);

                    return client.executeGet(url, null);
                }
            }.execute();

            // A missing response or an empty body yields 0.
            if (null == response) {
                return upgradePercent;
            }
            final String infoString = response.getSimpleString();
            if (TextUtils.isEmpty(infoString)) {
                Log.w(tag, "JSON string is null!");
                return upgradePercent;
            }
            if (Log.DEBUG.get()) {
                Log.d(tag, "JSON: " + infoString);
            }
            JSONObject object = new JSONObject(infoString).getJSONObject("firmware_update");
            String completionPercent = object.getString("completion_percent");
            String state = object.getString("status");

            if (StringUtils.isEmpty(completionPercent)) {
                upgradePercent = 100;
            } else {
                try {
                    // Integer halving: 60 while downloading gives 30, and 60 in any other state
                    // gives 80; 45 gives 22 or 72. A parse failure throws before the assignment,
                    // so the value stays 0.
                    upgradePercent = Long.parseLong(completionPercent);
                    if ("downloading".equalsIgnoreCase(state)) {
                        upgradePercent = upgradePercent / 2;
                    } else {
                        upgradePercent = upgradePercent / 2 + 50;
                    }

                } catch (Exception e) {
                    Log.e(tag, "parser " + completionPercent + " exception ", e);
                }
            }

        } catch (Exception e) {
            Log.e(tag, "getDeviceUpgradePer exception ", e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
        return upgradePercent;
    }

    /**
     * Starts a firmware update with a PUT to firmware_update and returns true once the device
     * accepts it. A null device or a missing response gives false. Every other failure is thrown
     * as a ResponseException.
     */
    private boolean doUpgradeFirmware(Device device, String imagePath) throws ResponseException {
        if (null == device) {
            Log.d(tag, "device, network is null.");
            return false;
        }

        WdHttpResponse response = null;
        boolean isSuccess = false;
        try {
            response = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk) throws IOException {
                    final String url;
                    if (null == device.deviceUserId || null == device.deviceUserAuth) {
                        return null;
                    }
                    // Without an image path, the 1.0 endpoint is called with credentials only.
                    // With one, the 2.1 endpoint also receives the path, URL-encoded as UTF-8.
                    if (null == imagePath) {
                        url = UrlConstant
                                .format(
                                        "%s/api/1.0/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s",
                                        psk, device.deviceUserId, device.deviceUserAuth);
                    } else {
                        url = UrlConstant
                                .format(
                                        "%s/api/2.1/rest/firmware_update?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s&image=%s",
                                        psk, device.deviceUserId, device.deviceUserAuth,
                                        URLEncoder.encode(imagePath, "UTF-8"));
                    }

                    // The PUT is sent with no body; everything the device needs is in the query
                    // string.
                    return client.executePut(url, null);
                }
            }.execute();

            if (null == response) {
                Log.d(tag, "response == null");
                // isSuccess is still false here, so a missing response reports that the upgrade
                // was not started.
                return isSuccess;
            }

            if (!response.isSuccess()) {
                final int errorCode = response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                // The generic catch below catches this exception and wraps it in a new
                // ResponseException, so the mapped code reaches callers only as the cause.
                throw new ResponseException(errorCode);
            }
            Log.d(tag, "response.isSuccess()");
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
        // Reached only after a successful PUT.
        return true;
    }

    public Device generateCloudDevice() {
        return null;
    }

    public String getEmailLink(WdActivity activity) throws ResponseException {
    	return null;
    }
}
