package com.selrovik.wd2go.core.impl;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.ui.thumbs.DiskLruCache;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {
    private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);
    private GoogleDriveHttpClient httpClient;
    private WdFilesApplication mWdFilesApplication;

    @Override
    public long downloadFile(WdActivity download, WdProgressBarListener listener) throws ResponseException {
      try {
        Device device = download.getDevice();

        // A failed login returns -1 instead of throwing.
        if ( !doLogin(device) ) {
            return -1;
        }

        File target = download.getDownloadedFile();
        
        try {
        	// exists is ok.
            if(!target.getParentFile().exists() ){
            	target.getParentFile().mkdirs();
            }
        } catch (Exception e) {
        	Log.e(TAG, "createParentDir exception ", e);
        }
        
        // Data goes to a hidden file beside the target. updateDownloadFile receives it only after
        // a complete download.
        File tempDownloadFile = new File(target.getParentFile(), "." + target.getName());

        // Google Doc types get no temp file; they are saved through downloadGoogleFile instead.
        if ( !FileUtils.isGoogleDocType(download.fullPath) ) {
        	try {
        		if(!tempDownloadFile.exists()){
        			tempDownloadFile.createNewFile();
        		}
			} catch (IOException e) {
				Log.e(TAG,"create TempFile exception ", e);
				throw new ResponseException(e);
			}
        }
        
        String objectId = download.objectId;
        WdActivityTaskManagerImpl downloadManager = null;
        if ( listener instanceof WdActivityTaskManagerImpl ) {
        	downloadManager = (WdActivityTaskManagerImpl)listener;
        }
        // A complete earlier download returns without any request. Google Doc types still go on,
        // because they are fetched through downloadGoogleFile.
        if ( download.size == download.downloadSize 
        		&& tempDownloadFile.exists() 
        		&& tempDownloadFile.length() == download.size ) { // already downloaded
            if ( !FileUtils.isGoogleDocType(download.fullPath) ) {
                return download.size;
            }
        } else if( download.downloadSize > download.size){
        	// More than the file size was recorded: keep it only if the temp file matches, otherwise start over
        	if(tempDownloadFile.exists()){
        		if(tempDownloadFile.length() == download.size){
        			download.downloadSize = download.size;
        			return download.size;
        		}else{
        			download.downloadSize = 0;
        		}
        	}else{
        		download.downloadSize = 0;
        	}
        }

        WdHttpResponse response = null;
        long size = download.size;
        long byteread = download.downloadSize;
        boolean isSuccess = true;
        RandomAccessFile raf = null;

        InputStream is = null;
        // This is a 16384-byte read buffer.
        int bufferSize = 16 << 10;
        byte[] buff = new byte[bufferSize];
        String downloadUrl = "";
        if(Log.DEBUG.get()){
        	Log.d(TAG, "start download GoogleDrive file " + download);
        }
        try {
        	Map<String,String> header = new HashMap<String, String>();
        	
        	if ( objectId == null ) {
            	WdFile file = getFile(download.getWdFile());
            	objectId = file.objectId;
        	}
            // downloadUrl starts empty, so the metadata request always runs and supplies both the
            // URL and the current fileSize.
            if ( StringUtils.isEmpty(downloadUrl) ) {
            	if(Log.DEBUG.get()){
            		Log.d(TAG, "get download url for " + download);
            	}

            	HttpGet method = new HttpGet("https://www.googleapis.com/drive/v2/files/" + objectId);
                header.put("Authorization", "Bearer " + device.deviceUserId);
                response = httpClient.execute(method,header);
                String result = response.getSimpleString();
                if( !response.isSuccess() ){
                	Log.e(TAG,"get download file "+download.fullPath + ","+download.objectId+" downloadurl failed :" + result);
                	throw new ResponseException(response.getStatusCode());
                }
                try {
                	// The body has already been read into result, so the response is released
                	// before parsing. A release failure is only logged.
                	response.release();
                }catch (Exception e) {
                	Log.e(TAG,"release response exception");
                }
                if (StringUtils.isEmpty(result) ){
                	Log.e(TAG,"get download file "+download.fullPath + ","+download.objectId+" get download file info empty ");
                	throw new ResponseException(HttpStatus.SC_NOT_FOUND);
                }
                JSONObject obj = new JSONObject(result);
                // The server's fileSize replaces the stored size for the range below. org.json's
                // optLong gives 0 when the field is absent.
                size = obj.optLong("fileSize");
                downloadUrl = obj.optString("downloadUrl");
                
                if( FileUtils.isGoogleDocType(download.fullPath) ) {
                	return downloadGoogleFile(download, listener, downloadManager, obj);
                }else{
                	
                	if(StringUtils.isEmpty(downloadUrl)){
                		Log.e(TAG,"get download file "+download.fullPath + ","+download.objectId+" downloadurl empty ");
                		throw new ResponseException(908, "donwload url is empty");
                	}
                }
            }
            
            HttpGet method = new HttpGet(downloadUrl);
            // The Range header resumes from the recorded offset. For example, 1000 bytes already
            // stored of 5000 gives "bytes=1000-4999".
            String range = "bytes=" + byteread + "-" + (size - 1);
            if(Log.DEBUG.get()){
            	Log.d(TAG, "download file url= " + downloadUrl + "+download Range: " + range);
            }
            header.clear();
            header.put("Authorization", "Bearer " + device.deviceUserId);
            header.put("Range", range);
            response = httpClient.execute(method,header);
            
            if( !response.isSuccess() ){
            	Log.e(TAG,"download file failed, result " + response.getSimpleString());
            	throw new ResponseException(response.getStatusCode());
            }

            raf = new RandomAccessFile(tempDownloadFile, "rw");
            is = response.getInputStream();
                
            int read = 0;
            // Seeking to the resume offset puts the new bytes after the part kept from an earlier
            // attempt.
            raf.seek(byteread);
            while (byteread <= size && (read = is.read(buff)) != -1) {
	            raf.write(buff, 0, read);
	            download.downloadSize += read;
	            byteread += read;
	            if (downloadManager != null) {
	            	// The task manager is given the bytes of this chunk, while a plain listener
	            	// gets the running total. When the listener is the task manager, it also gets
	            	// the final onProgress call below.
	            	boolean continueDownload = downloadManager.fireProgress(download, read, "Download");
	            	if(Log.DEBUG.get()){
	            		Log.d(TAG, "progress downloading file " + download.name + " downloaded percent : "+computePrecentCompleted( download.size,download.downloadSize) + "%");
	            	}
	            	// Cancelling leaves isSuccess false, so the completion steps and
	            	// updateDownloadFile are skipped.
	            	if (!continueDownload) {
	            		isSuccess = false;
						Log.format(TAG, ">> Cancelled[%s] downloading! <<",
								download);
						break;
	            	}
	            }else if(listener != null){
	            		boolean continueDownload = listener.onProgress(download, download.downloadSize);
	            		if(Log.DEBUG.get()){
	            			Log.d(TAG, "downloading file " + download.name + " downloaded percent : "+computePrecentCompleted( download.size,download.downloadSize) + "%");
	            		}
	            		if(!continueDownload){
	            			Log.format(TAG, ">> Cancelled[%s] downloading! <<", read);
		            		isSuccess = false;
		            		break;
	            		}
	            }
            }            
            
            if (isSuccess) {
            	// A size of 0 means none was known, so the byte count received becomes the size.
            	if (download.size == 0) {
            		download.size = download.downloadSize;
            	}
            	// Report the remaining bytes so the progress reaches the full size
            	long remaining = download.size - download.downloadSize;
            	if (remaining < 0) {
            		remaining = 0;
            	}
            	download.downloadSize = download.size;
            	if (downloadManager != null) {
            		downloadManager.fireProgress(download, remaining, "Download");
            	}
            	if (listener != null) {
            		listener.onProgress(download, download.downloadSize);
            	}
            }
            
        } catch (FileNotFoundException ex) {
        	Log.e(TAG, "download file " + download.name + " exception ", ex);
        	throw new ResponseException(ex);
        }catch (SocketTimeoutException e) {
        	Log.e(TAG, "download file " + download.name + " exception ", e);
        	throw new ResponseException(e);
        }catch (SocketException e) {
        	Log.e(TAG, "download file " + download.name + " exception ", e);
        	throw new ResponseException(e);
        } catch (Exception e) {
            Log.e(TAG, "download file " + download.name + " exception ", e);
            throw new ResponseException(e);
        }finally {
        	if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
        	
            if (response != null) {
				try {
					response.release();
				} catch (Exception e) {
					Log.e(TAG,"release response exception "+e.getMessage());
				}
            }
            
			if (is != null) {
				final InputStream in = is;
				// The stream is closed on its own thread so this method does not wait on the
				// close. Close errors are ignored.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							in.close();
							if(Log.DEBUG.get()){
							       Log.d(TAG, "close download stream");
							}
						} catch (IOException e) {
						}

					}
				}).start();
			}
			
			// This finally block runs on every exit from the try, including the Google Doc return
			// and thrown exceptions, so the thumbnail fetch and the file update depend on
			// isSuccess and on the recorded size matching the full size.
			if(isSuccess && download.downloadSize == download.size && download.deviceId != null && download.fullPath != null ) {
				// This strips the file name to get its folder. For example, "/a/b/c.jpg" with name
				// "c.jpg" gives "/a/b/", and its md5 names the thumbnail cache folder.
				String cacheFolder = download.fullPath.substring(0, download.fullPath.length() - download.name.length());
        	    File thumbFolder = DiskLruCache.getDiskCacheDir(mWdFilesApplication, download.deviceId, StringUtils.md5(cacheFolder));
        	    if(!thumbFolder.exists()){
        	    	thumbFolder.mkdirs();
        	    }
        	    if(thumbFolder.isDirectory() && thumbFolder.canWrite() && thumbFolder != null) {
        	    File thumb = new File(thumbFolder,download.name);
        	    
        	    if(!thumb.exists() || !thumb.isFile()) {
        	    	WdFile wdFile = download.getWdFile();
        		    downloadThumbnail(wdFile, thumb);
        	    }
            }
        	
              // Google Doc types wrote no temp file, so there is nothing to hand over.
              if(!FileUtils.isGoogleDocType(download.fullPath)) {
                updateDownloadFile(download, tempDownloadFile);
              }
        	}
        }
        return download.downloadSize;
      } catch (Throwable undeclared) {
        throw rethrow$(undeclared);
      }
    }

}
