package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {
	
	private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);
	
	/**
	 * Every scope but the last ends in a space, so concatenating their encoded forms yields a
	 * space-separated scope list.
	 */
	private static final List<String> SCOPES = Arrays
			.asList(new String[] {
					"https://www.googleapis.com/auth/drive.file ",
					"https://www.googleapis.com/auth/drive ",
					"https://www.googleapis.com/auth/userinfo.email ",
					"https://www.googleapis.com/auth/userinfo.profile" });
	
	private DatabaseAgent mDatabaseAgent;
	private WdFilesApplication mWdFilesApplication;
	
    private GoogleDriveHttpClient httpClient;
    
    /**
     * Creates a Drive file entry holding only metadata with size 0, placed in the folder given by
     * uploadPathObjectId. Returns true whatever the outcome; a failed request is logged by the
     * catch below.
     */
    private boolean uploadEmptyFile(WdActivity activity, long offSet, WdProgressBarListener wdProgressBarListener)
            throws ResponseException
    {
    	WdHttpResponse response = null;
    	try {
    		WdActivityTaskManagerImpl mTaskManager = null;
    		if (wdProgressBarListener instanceof WdActivityTaskManagerImpl) {
    			mTaskManager = (WdActivityTaskManagerImpl) wdProgressBarListener;
    		}
    		Device deviceObject = activity.getUploadDevice();
    		String uploadPathObjectId = activity.uploadPathObjectId;
    		String name = activity.name;
    		String mimeType = MimeTypeUtils.getMimeType(activity.fullPath);
    		// Files with no known type are sent as a generic binary stream.
    		if(StringUtils.isEmpty(mimeType) || StringUtils.isEquals("unknown", mimeType)) {
    			mimeType = "application/octet-stream";
    		}
    		
    		JSONObject parent = new JSONObject();
    		parent.put("id", uploadPathObjectId);
    		JSONArray parentFolders = new JSONArray();
    		parentFolders.put(parent);
    		JSONObject params = new JSONObject();
            params.put("title", name);
            params.put("fileSize", 0);
    		params.put("mimeType", mimeType);
    		params.put("parents", parentFolders);
    		
    		HttpPost http = new HttpPost("https://www.googleapis.com/drive/v2/files/");
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Bearer " + deviceObject.deviceUserId);
			headers.put("Content-Type", "application/json; charset=UTF-8");
			HttpEntity entity = new StringEntity(params.toString(), "UTF-8");
			http.setEntity(entity);
			response = httpClient.execute(http, headers);
			int statusCode = response.getStatusCode();
            String result = response.getSimpleString();
            if (!response.isSuccess()) {
                Log.e(TAG, "upload empty file at: " + activity.uploadPath + " failed: result: " + result);
                throw new ResponseException(statusCode);
            } else {
                Log.d(TAG, "upload empty file at " + activity.uploadPath + " successful");
                if (mTaskManager != null) {
                    // Progress is reported with 0 bytes because no content is sent.
                    boolean taskCancelled =  mTaskManager.fireProgress(activity, 0L, "Upload");
                    if (!taskCancelled) {
                        Log.e(TAG, "cancel upload file: " + activity.name);
                    } else if (Log.DEBUG.get()) {
                        Log.d(TAG, "uploading: " + activity.uploadSize);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "upload empty file exception ", e);
        } finally {
            if (response != null) {
                try {
                    response.release();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return true;
	}
	
	/**
	 * Sends the cached file in 512 KiB chunks to the resumable upload URL, starting at offset.
	 * Returns false on early end of file or on cancellation after a 308; network failures and
	 * server errors share one counter of three retries for the whole file.
	 */
	private boolean uploadFile(WdActivity activity, long offset, WdProgressBarListener wdProgressBarListener)
			throws ResponseException
	{
		boolean result = true;
		String uploadURL = activity.upload_url;
		long seek = offset;
		// Measured once; every Content-Range header reports this length even if the file changes
		// later.
		long totalSize = activity.getDownloadedFile().length();
		WdHttpResponse response = null;
		WdActivityTaskManagerImpl mTaskManager = null;
		if (wdProgressBarListener instanceof WdActivityTaskManagerImpl) {
			mTaskManager = (WdActivityTaskManagerImpl) wdProgressBarListener;
		}
		int retry_times = 0;
		
		byte[] buff = new byte[524288];
		int count = -1;
		byte[] tmp = buff;
		String mimeType = MimeTypeUtils.getMimeType(activity.fullPath);
		if(StringUtils.isEmpty(mimeType) || StringUtils.isEquals("unknown", mimeType)) {
			mimeType = "application/octet-stream";
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(activity.getDownloadedFile(), "r");
		} catch (Exception e0) {
			throw new ResponseException(e0);
		}
		while (true) {
			// The loop normally ends when a read at seek == totalSize returns -1; an empty file
			// ends on the first read with result still true.
			if(seek > totalSize) {
				break;
			}
			if(retry_times >= 3) {
	            break;
			}
			// a chunk that was read is uploaded below, which releases the response afterwards
			boolean releaseAfterRead = true;
			try {
			    //read block from local cache file
				raf.seek(seek);
				count = raf.read(buff);
				releaseAfterRead = (count == -1);
			} catch (SocketTimeoutException e0) {
                Log.e(TAG, "upload SocketTimeoutException retry time " + retry_times);
                if (retry_times < 3) {
                    retry_times++;
                    continue;
                } else {
                    throw new ResponseException(e0);
                }
            } catch (SocketException e0) {
			    Log.e(TAG, "upload SocketException retry time " + retry_times);
			    if (retry_times < 3) {
			        retry_times++;
			        continue;
                } else {
                    throw new ResponseException(e0);
                }
            } catch (IOException e0) {
                Log.e(TAG, "upload file excetpion: ", e0);
			    throw new ResponseException(e0);
			} catch (Exception e0) {
                Log.e(TAG, "upload file excetpion: ", e0);
                throw new ResponseException(e0);
            } finally {
			    if (releaseAfterRead) {
			        try {
			            response.release();
			        } catch (Exception e1) {
			            Log.e(TAG, "release response exception " + e1.getMessage());
			        }
			    }
			}
			
			// A read returning -1 before totalSize means the file is now shorter than when the
			// upload started.
			if(count == -1) {
			    if(seek < totalSize) {
	                //early EOF
	                result = false;
			    }
				break;
			}
			
			// The last chunk is usually shorter than the buffer, so it is copied to an exact-size
			// array; sending the whole buffer would append stale bytes from the previous chunk.
			if(count < 524288) {
				tmp = new byte[count];
				System.arraycopy(buff, 0, tmp, 0, count);
			} else {
				tmp = buff;
			}
			try {
				HttpPut http = new HttpPut(uploadURL);
				Map<String, String> headers = new HashMap<String, String>();
				Device deviceToken = activity.getUploadDevice();
				headers.put("Authorization", "Bearer " + deviceToken.deviceUserId);
				headers.put("Content-Type", mimeType);
				// Each chunk states its byte span inclusively against the size taken at the start,
				// e.g. seek 0, count 524288, totalSize 1000000 gives "bytes 0-524287/1000000"; the
				// next pass sends "bytes 524288-999999/1000000".
				String content_range = "bytes " + seek + "-"
						+ (count + seek - 1) + "/" + totalSize;
				headers.put("Content-Range", content_range);
				
				HttpEntity entity = new ByteArrayEntity(tmp);
				http.setEntity(entity);
				response = httpClient.execute(http, headers);
				
				if (Log.DEBUG.get()) {
                    String httpStatusLine = response.getResponse().getStatusLine().toString();
                    Log.d(TAG, "chunk upload  result: " + httpStatusLine);
                }
                int statusCode = response.getStatusCode();
				// A 308 means the chunk was accepted and more bytes are expected; seek advances
				// only when a Range header is present, otherwise the same chunk is read and sent
				// again on the next pass.
				if(statusCode == 308) {
			        Header range = response.getResponse().getFirstHeader("Range");
			        if (range != null) {
			            String upload_range = range.getValue();
	                    if (Log.DEBUG.get()) {
	                        Log.d(TAG, "chunk upload range: " + upload_range);
	                    }
			            seek = seek + count;
			            activity.uploadSize += count;
			            if (mTaskManager != null) {
		                    // fireProgress returning false is treated as cancellation and stops
		                    // the upload with a false result.
		                    boolean taskCancelled =  mTaskManager.fireProgress(activity, count, "Upload");
		                    if (!taskCancelled) {
		                        Log.e(TAG, "cancel upload file: " + activity.name);
		                        result = false;
		                        break;
		                    }
		                    if (Log.DEBUG.get()) Log.d(TAG, "uploading: " + activity.uploadSize);
			            }
			        } else {
			            Log.e(TAG, "upload header is null this should't be happened");
			        }
				}else {
		            Log.e(TAG, "chunk upload statusCode: " + statusCode);
		            // A 200 or 201 marks the final chunk as stored, so progress is counted the
		            // same way as for a 308.
		            if(statusCode == 200 || statusCode == 201) {
                        seek = seek + count;
                        activity.uploadSize += count;
                        if (mTaskManager != null) {
                            boolean taskCancelled =  mTaskManager.fireProgress(activity, count, "Upload");
                            if (!taskCancelled) {
                                Log.e(TAG, "cancel upload file: " + activity.name);
                                break;
                            }
                            if (Log.DEBUG.get()) Log.d(TAG, "uploading: " + activity.uploadSize);
                        }
                    } else if (statusCode >= 500) {
                        Log.e(TAG, "chunk upload server internal error retry times : " + retry_times);
                        if (retry_times < 3) {
                            retry_times++;
                        } else {
                            throw new ResponseException(statusCode);
                        }
                    } else {
                        throw new ResponseException(statusCode);
                    }
		        }
			} catch (SocketTimeoutException e0) {
                Log.e(TAG, "upload SocketTimeoutException retry time " + retry_times);
                if (retry_times < 3) {
                    retry_times++;
                } else {
                    throw new ResponseException(e0);
                }
            } catch (SocketException e0) {
                Log.e(TAG, "upload SocketException retry time " + retry_times);
                if (retry_times < 3) {
                    retry_times++;
                } else {
                    throw new ResponseException(e0);
                }
            } catch (IOException e0) {
                Log.e(TAG, "upload file excetpion: ", e0);
                throw new ResponseException(e0);
            } catch (Exception e0) {
                Log.e(TAG, "upload file excetpion: ", e0);
                throw new ResponseException(e0);
            } finally {
                try {
                    response.release();
                } catch (Exception e1) {
                    Log.e(TAG, "release response exception " + e1.getMessage());
                }
            }
		}
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				Log.e(TAG, "upload file excetpion: ", e);
			}
		}
		return result;
	}
	
	
	@Override
	public long getUnusedSpace(Device deviceToken) throws ResponseException {
		// A failed login reports 0 free bytes without making a request.
		boolean loginSuccess = doLogin(deviceToken);
		if(!loginSuccess) {
			return 0L;
		}
		WdHttpResponse response = null;
		long unusedSpace = 0L;
		try {
			HttpGet http = new HttpGet("https://www.googleapis.com/drive/v2/about");
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Bearer " + deviceToken.deviceUserId);
			response = httpClient.execute(http, headers);
			
			int statusCode = response.getStatusCode();
			if(!response.isSuccess()) {
				throw new ResponseException(statusCode);
			}
            String result = response.getSimpleString();
			if (StringUtils.isEmpty(result)) {
	            throw new ResponseException(908, "get about info is empty");
	        }
            JSONObject jsonObject = new JSONObject(result);
            long totlaSize = jsonObject.optLong("quotaBytesTotal");
            long usedSize = jsonObject.optLong("quotaBytesUsed");
            long usedSizeTrash = jsonObject.optLong("quotaBytesUsedInTrash");
            // Free space is the total quota minus used bytes minus trash bytes, e.g. 15000000000 -
            // 5000000000 - 1000000000 = 9000000000. A field missing from the reply counts as 0.
            unusedSpace = totlaSize - usedSize - usedSizeTrash;
            if (Log.DEBUG.get()) Log.d(TAG, "total size: " + totlaSize + "," +
            		"usedSize: " + usedSize + "," +
            		",usedSizeTrash: " +usedSizeTrash);
        } catch (Exception e) {
        	// Every failure, including the status and empty-body cases above, reaches the caller
        	// wrapped in a ResponseException.
        	throw new ResponseException(e);
        } finally {
            if (response != null) {
                try {
                    response.release();
                } catch (Exception e) {
                    Log.e(TAG, "release response exception " + e.getMessage());
                }
            }
        }
        
		return unusedSpace;
	}
	
	@Override
	public Device generateCloudDevice() {
		// Only one Google Drive device is created; null tells the caller one is already stored
		// under the fixed id.
		Device device = mDatabaseAgent.getDeviceById("GoogleDrive");
		if (device != null) {
			return null;
		}
		DeviceType deviceType = DeviceType.generateDeviceType("GoogleDrive");
		device = new Device();
		device.id = "GoogleDrive";
		device.deviceType = deviceType;
		device.deviceTypeId = deviceType.id;
		device.orionDeviceId = "GoogleDrive";
		device.deviceName = "Google Drive";
		device.deviceUserId = "GoogleDrive";
		device.deviceUserAuth = "GoogleDrive";
		// Stored in seconds, not milliseconds.
		device.createdDate = new Date().getTime() / 1000;
		return device;
	}

	@Override
	public String getFirmwareVersion(Device device) {
		return null;
	}
	
	@Override
	public void enableRemoteAccess(Device deviceObject) {
	}
	
	@Override
	public String getAuthUrl() throws ResponseException {
		String oauth_url = null;
		try {
			StringBuilder urlParam = new StringBuilder();
			urlParam.append("?");
    		urlParam.append("scope=");
    		for (String scope : SCOPES) {
    			urlParam.append(URLEncoder.encode(scope, "UTF-8"));
    		}
    		urlParam.append("&");
    		// The same redirect URI must be used when the returned code is exchanged.
    		urlParam.append("redirect_uri=").append(URLEncoder.encode("http://localhost", "UTF-8"));
    		urlParam.append("&");
    		urlParam.append("response_type=code");
    		urlParam.append("&");
    		// Offline access together with a forced approval prompt makes the consent screen
    		// appear on every authorization.
    		urlParam.append("access_type=offline");
    		urlParam.append("&");
    		urlParam.append("approval_prompt=force");
    		urlParam.append("&");
    		urlParam.append("state=state");
    		urlParam.append("&");
    		urlParam.append("client_id=").append(URLEncoder.encode(mWdFilesApplication.getString(R.string.googledrive_app_key), "UTF-8"));
    		Locale current_locale = Locale.getDefault();
    		// The hl parameter uses the Locale string form, e.g. "de_DE", and is left out for US
    		// English.
    		if(!current_locale.equals(Locale.US)) {
    			urlParam.append("&");
        		urlParam.append("hl=").append(current_locale);
    		}
    		String param  = urlParam.toString();
			oauth_url = "https://accounts.google.com/o/oauth2/auth" + param;
			if (Log.DEBUG.get()) Log.d(TAG, "oauth_url: " + oauth_url);
		} catch (Exception e) {
			throw new ResponseException(e);
		} 
		return oauth_url;
	}

}
