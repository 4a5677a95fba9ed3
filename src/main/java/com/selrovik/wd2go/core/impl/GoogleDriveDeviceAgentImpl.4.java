package com.selrovik.wd2go.core.impl;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drive-backed agent that opens resumable upload sessions on the Drive v2 upload endpoint and asks
 * them how much they already hold.
 */
public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {

	private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);
	private GoogleDriveHttpClient httpClient;

	/**
	 * Requests a resumable upload session URL, retrying on socket errors and server errors.
	 */
	private String getUploadUrl(WdActivity uploadActivity, boolean update) throws ResponseException {
		WdHttpResponse response = null;
		String upload_url = null;
		String mimeType = null;
		int retry_times = 0;
		// Read once before the loop, so every attempt declares the same total length in
		// X-Upload-Content-Length.
		long fileSize = uploadActivity.getDownloadedFile().length();
		final int MAX_RETRY_TIMES = 3;
		while(retry_times < MAX_RETRY_TIMES){
			try{
				//init upload url
				mimeType = MimeTypeUtils.getMimeType(uploadActivity.fullPath);
				// An empty or "unknown" type falls back to the generic binary type, so the session
				// never carries an unusable content type.
				if(StringUtils.isEmpty(mimeType) || StringUtils.isEquals("unknown", mimeType)){
					mimeType = "application/octet-stream";
				}
				if (Log.DEBUG.get()) {	           	 		 
		        	 Log.d(TAG, "upload file "+uploadActivity.name+",mimeType: "+mimeType);
		         }
				JSONObject driveM = new JSONObject();
			    driveM.put("id", uploadActivity.uploadPathObjectId);
			    // The new file gets exactly one parent, the folder whose id is uploadPathObjectId.
			    JSONArray parentsArray = new JSONArray();
			    parentsArray.put(driveM);			    
			    JSONObject contentM = new JSONObject();
			    // With update set, the metadata names the existing file and is sent by PUT;
			    // otherwise a POST creates a new file.
			    if(update){			    	
			    	contentM.put("id", uploadActivity.objectId);
			    }
			    contentM.put("title", uploadActivity.name);
			    contentM.put("mimeType", mimeType);
			    contentM.put("parents", parentsArray);
			    
			    HttpEntityEnclosingRequestBase request = null;
			    if(update){
			    	request = new HttpPut("https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable");
			    }else{
			    	request = new HttpPost("https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable");
			    }			    
			    
			    HttpEntity entity = new StringEntity(contentM.toString(), "UTF-8");
			    request.setEntity(entity);
			    
			    Map<String, String> headers = new HashMap<String, String>();
				// The upload device's deviceUserId goes out as the bearer token.
				headers.put("Authorization", "Bearer " + uploadActivity.getUploadDevice().deviceUserId);
				headers.put("Content-Type", "application/json; charset=UTF-8");
				headers.put("X-Upload-Content-Type", mimeType);
				headers.put("X-Upload-Content-Length", fileSize+"");
				response = httpClient.execute(request, headers);
				if(response.isSuccess()){
					if (Log.DEBUG.get()) {
			            Log.d(TAG, "init upload url result: "+response.getResponse().getStatusLine().toString());
		            }
					// The session URL comes only from the Location header; a missing or empty
					// header is turned into ResponseException(908) rather than returned.
					Header locationHeader = response.getResponse().getFirstHeader("Location");
					if(locationHeader != null){
						if (Log.DEBUG.get()){
							Log.d(TAG, "Location: "+locationHeader.getName()+",,"+locationHeader.getValue());
						}
						upload_url = locationHeader.getValue();
						if(StringUtils.isEmpty(upload_url)){
							throw new ResponseException(908);
						}						
					}else{
						throw new ResponseException(908);
					}
					return upload_url;
				}else{
					int statusCode = response.getStatusCode();
					Log.e(TAG, "get upload_url with wrong statusCode: "+statusCode);
					// Client errors below 500 are thrown at once; only server errors are retried.
					if(statusCode<500){
						throw new ResponseException(statusCode);
					}else{
						Log.e(TAG, "get upload_url got server internale error retrytimes: "+retry_times);
						if(retry_times < MAX_RETRY_TIMES){
							retry_times++;
							//retry
						}else{
							throw new ResponseException(statusCode);
						}
					}
				}
			}catch(SocketTimeoutException e){
				Log.e(TAG, "get upload_url SocketTimeoutException retry time "+retry_times);
				if(retry_times < MAX_RETRY_TIMES){
					//retry
					retry_times++;
				}else{
					throw new ResponseException(e);
				}
			}catch(SocketException e){
				Log.e(TAG, "get upload_url SocketException retry time "+retry_times );
				if(retry_times < MAX_RETRY_TIMES){
					//retry
					retry_times++;
				}else{
					throw new ResponseException(e);
				}
			} catch (IOException e) {
				Log.e(TAG, "get upload_url excetpion: ", e);
				throw new ResponseException(e);
			} catch (Exception e) {
				Log.e(TAG, "get upload_url excetpion: ", e);
				throw new ResponseException(e);
			}finally{
				// response is still null if the failure came before execute; the catch here
				// absorbs that as well as release errors.
				try {
					response.release();
				} catch (Exception e) {
					Log.e(TAG, "release response exception "+e.getMessage());
				}
			}
		}
		return upload_url;
	}
	
	/**
	 * Asks the upload session how many bytes it already holds, so an upload can resume from there.
	 */
	private long getUploadedRange(String upload_url, WdActivity uploadActivity) throws ResponseException {
		WdHttpResponse response = null;
		int retry_times = 0;
		long fileSize = uploadActivity.getDownloadedFile().length();
		long uploadSize = 0;
		final int MAX_RETRY_TIMES = 3;
		while(retry_times < MAX_RETRY_TIMES){
			try{
				//query uploaded range
				HttpPut request = new HttpPut(upload_url);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + uploadActivity.getUploadDevice().deviceUserId);
				String content_range = "bytes */"+fileSize;
				headers.put("Content-Range", content_range);
				response = httpClient.execute(request, headers);
				if (Log.DEBUG.get()) {
		            Log.d(TAG, "query uploaded byte  result: "+response.getResponse().getStatusLine().toString());
	            }
				int statusCode =  response.getStatusCode();
				// 308: upload incomplete, the Range header tells the last stored byte
				if(statusCode == 308){					
					Header rangeHeader = response.getResponse().getFirstHeader("Range");
					if(rangeHeader != null){						
						if (Log.DEBUG.get()){
							Log.d(TAG, "uploaded range: "+rangeHeader.getName()+",,"+rangeHeader.getValue());
						}
						String range = rangeHeader.getValue();
						if(!StringUtils.isEmpty(range)){
							// Takes the text after the last dash as the last stored byte index;
							// "bytes=0-1023" gives 1023, and adding 1 yields 1024 bytes stored,
							// the offset to resume from.
							String uploadSizeV = range.substring(range.lastIndexOf("-")+1);
							if(!StringUtils.isEmpty(uploadSizeV)){
								try {
									uploadSize = Long.parseLong(uploadSizeV);
									if(uploadSize > 0){
										uploadSize += 1;
									}
								} catch (Exception e) {
									// A malformed Range falls back to 0, so the upload restarts
									// from the first byte instead of failing.
									Log.e(TAG, "parser Range: "+range+" exception: so upload from begin ", e);
									uploadSize = 0;
								}
							}else{							
								uploadSize = 0;
							}
						}else{
							uploadSize = 0;
						}
					}else{
						Log.e(TAG, "query uploaded range header is null then upload from begin");
						uploadSize = 0;
					}
					
					return uploadSize;
				}else{
					if(statusCode>=500){
						Log.e(TAG, "query uploaded size server internal error retry time "+retry_times );
						if(retry_times < MAX_RETRY_TIMES){
							//retry
							retry_times++;
						}else{
							throw new ResponseException(statusCode);
						}
					}else if(statusCode==404){
						Log.e(TAG, "query uploaded size upload_url session is expired ");
						throw new ResponseException(statusCode);
					}else if(response.isSuccess()){
						if (Log.DEBUG.get()){
							Log.d(TAG, "query uploaded size "+uploadActivity.size+" is completed");
						}
						uploadSize = uploadActivity.size;
						return uploadSize;
					}else{
						throw new ResponseException(statusCode);
					}
				}
			}catch(SocketTimeoutException e){
				Log.e(TAG, "query uploaded size SocketTimeoutException retry time "+retry_times );
				if(retry_times < MAX_RETRY_TIMES){
					//retry
					retry_times++;
				}else{
					throw new ResponseException(e);
				}
			}catch(SocketException e){
				Log.e(TAG, "query uploaded size SocketException retry time "+retry_times );
				if(retry_times < MAX_RETRY_TIMES){
					//retry
					retry_times++;
				}else{
					throw new ResponseException(e);
				}
			} catch (IOException e) {
				Log.e(TAG, "query uploaded size excetpion: ", e);
				throw new ResponseException(e);
			} catch (Exception e) {
				Log.e(TAG, "query uploaded size excetpion: ", e);
				throw new ResponseException(e);
			}finally{
				try {
					response.release();
				} catch (Exception e) {
					Log.e(TAG, "release response exception "+e.getMessage());
				}
			}
		}
		return uploadSize;
	}
}
