package com.selrovik.wd2go.core.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Google Drive agent. Every request sends device.deviceUserId as an OAuth bearer token, and each
 * public call first checks doLogin for the file's device.
 */
public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {

	private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);

	private GoogleDriveHttpClient httpClient;
	private GoogleDriveHttpClient thumbnailClient;

	@Override
	public long downloadStream(WdActivity wdActivity, final OutputStream outputStream, long startIndex, long endIndex,
			WdProgressBarListener progressBarListener) throws ResponseException {
		Device device = wdActivity.getDevice();
		// Returns -1 when login fails and 0 after a completed transfer. The return value does not
		// report how many bytes were written.
		if (doLogin(device)){
			final String objectId = wdActivity.objectId;
			String downloadUrl = null;
			WdHttpResponse response = null;
			HttpGet get = null;
			InputStream is = null;
			try {
				if (Log.DEBUG.get()){
					Log.d(TAG, "start download GoogleDrive file "+wdActivity);
				}
				Map<String, String> headers = new HashMap<String, String>();
				if (StringUtils.isEmpty(downloadUrl)){
					if (Log.DEBUG.get()){
						Log.d(TAG, "get download url for " + wdActivity);
					}

					get = new HttpGet("https://www.googleapis.com/drive/v2/files/"+objectId);
					headers.put("Authorization", "Bearer " + device.deviceUserId);
					response = httpClient.execute(get, headers);
					// The body is read before the status check so that a failed metadata call can
					// log the server's reply.
					String result = response.getSimpleString();
					if(!response.isSuccess()){
						Log.e(TAG, "get download file "+wdActivity.fullPath+","+wdActivity.objectId + " downloadurl failed :"+result);
						throw new ResponseException(response.getStatusCode());
					}
					try{
						// The metadata response is released before parsing, so the same variable
						// can hold the download response and the finally block releases only that
						// one.
						response.release();
					}catch(Exception e){
						Log.e(TAG, "release response exception");
					}
					
					if (StringUtils.isEmpty(result)){
						Log.e(TAG, "get download file "+wdActivity.fullPath+","+wdActivity.objectId + " get download file info empty ");
						throw new ResponseException(404);
					}
					JSONObject fileMetaData = new JSONObject(result);

					downloadUrl = fileMetaData.optString("downloadUrl");
					if (StringUtils.isEmpty(downloadUrl)){
						Log.e(TAG, "get download file "+wdActivity.fullPath+","+wdActivity.objectId + " downloadurl empty ");
						throw new ResponseException(908, "donwload url is empty");
					}

				}
				get = new HttpGet(downloadUrl); 

				// HTTP byte ranges include both ends, so startIndex 0 and endIndex 1023 request
				// "bytes=0-1023", which is 1024 bytes.
				String range = "bytes=" + startIndex + "-" + endIndex;
				if(Log.DEBUG.get()){
					Log.d(TAG, "download file url= " + downloadUrl + "+download Range: " + range);
				}
				// The map still holds the metadata request's headers. Clearing it ensures only
				// Authorization and Range go with the content request.
				headers.clear();
				headers.put("Authorization", "Bearer " + device.deviceUserId);
				headers.put("Range", range);
				response = httpClient.execute(get, headers);
				if(!response.isSuccess()){
					Log.e(TAG, "download file failed, result"+response.getSimpleString());
					throw new ResponseException(response.getStatusCode());
				}
				is = response.getInputStream();


				byte[] buff = new byte[4096];
				int count;
				while ((count = is.read(buff)) != -1) {
					outputStream.write(buff, 0, count);
					// Flushing after every chunk passes bytes on to the caller's stream as they
					// arrive instead of holding them in a buffer.
					outputStream.flush();
				}

			} catch (FileNotFoundException e) {
				Log.e(TAG, "download file " + wdActivity.name + " exception ", e);
				throw new ResponseException(e);
			} catch (SocketTimeoutException e) {
				Log.e(TAG, "download file " + wdActivity.name + " exception ", e);
				throw new ResponseException(e);
			} catch (SocketException e) {
				Log.e(TAG, "download file " + wdActivity.name + " exception ", e);
				throw new ResponseException(e);
			} catch (Exception e) {
				Log.e(TAG, "download file " + wdActivity.name + " exception ", e);
				throw new ResponseException(e);
			}finally{
				try{
					if(response != null){
						response.release();
					}
				}catch(Exception e){
					Log.e(TAG, "release response exception " + e.getMessage());
				}

				// the stream is closed on its own thread so the caller is not held up
				if (is != null){
					// The anonymous Runnable can capture only a final or effectively final local,
					// hence this copy.
					final InputStream in = is;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								in.close();
								if(Log.DEBUG.get()){
									Log.d(TAG, "close download stream");
								}
							}catch(IOException e){
							}
						}
					}).start();
				}
			}
			return 0;
		}else {
			return -1;
		}
	}


	@Override
	public File downloadThumbnail(WdFile wdFile, File cacheFile) {

		boolean success = false;
		WdHttpResponse response =null;
		FileOutputStream fos = null;
		try{

			if(cacheFile == null){
				return null;
			}

			if ( wdFile != null ){
				if (wdFile.isFolder){
					return null;
				}
				Device device = wdFile.getDevice();
				if (!doLogin(device)){
					return null;
				}
				String fullpath = wdFile.fullPath;
				String mimeType = MimeTypeUtils.getMimeType(fullpath);
				if (!StringUtils.isEmpty(mimeType)  && (MimeTypeUtils.isImage(mimeType) || MimeTypeUtils.isVideo(mimeType) || MimeTypeUtils.isMP3(fullpath))){

					String objectId = wdFile.objectId;
					if (StringUtils.isEmpty(objectId)){
						return null;
					}
					String thumbnailUrl = wdFile.thumbnailUrl;
					if (StringUtils.isEmpty(thumbnailUrl)){
						// With no stored URL, the URL comes from a fresh getFile lookup and is
						// used as returned. Only a stored URL passes through reSizeThumbnailUrl.
						thumbnailUrl = getFile(wdFile).thumbnailUrl;
						if (StringUtils.isEmpty(thumbnailUrl)){
							return null;
						}
					}else{
						thumbnailUrl = reSizeThumbnailUrl(thumbnailUrl);
					}
					HttpGet get = new HttpGet(thumbnailUrl);
					// Thumbnail requests go through the separate client with no extra headers, so
					// no Authorization header is added here.
					response = thumbnailClient.execute(get, null);
					int code = response.getStatusCode();
					if (!response.isSuccess()){
						Log.e(TAG, "get photo " + fullpath + " response error " + code);
						success = false;
					}else{
						// 50 * 512 gives a 25600-byte read buffer.
						byte[] buff = new byte[50*512];  
						InputStream in = response.getInputStream();
						fos = new FileOutputStream(cacheFile);

						int count = 0;
						while ((count = in.read(buff)) != -1) {
							fos.write(buff, 0, count);
						}
						fos.flush();
						success = true;
						Log.i(TAG, "get photo " + fullpath + " thumbnail successful cache path " + cacheFile.getAbsolutePath());
					}                  
				}
			}
		}catch(Exception e){
			Log.e(TAG, "get phote " + wdFile.fullPath + " thumbnail exception " + e.getMessage());
		}finally{
			try{
				if (response != null){
					response.release();
				}
			}catch(Exception e){}
			try{
				if (fos != null){
					fos.close();
				}
			}catch(Exception e){}
			// A non-success status or an exception leaves success false, so a partly written cache
			// file is deleted.
			if (!success && cacheFile != null){
				try{
					Log.e(TAG, "get thumnailFile failed delete local cach file ");
					cacheFile.delete();
				}catch(Exception e){}
			}
		}
		return success ? cacheFile : null;
	}


	@Override
	public Bitmap downloadThumbnail(WdFile wdFile) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try{
			inputStream = downloadThumbnailStream(wdFile);
			bitmap = BitmapFactory.decodeStream(inputStream);
		}catch(Exception e){
			Log.e(TAG, "get photo " + wdFile.fullPath + " thumbnail exception " + e.getMessage());
		}finally{
			try{
				if(inputStream != null){
					inputStream.close();
				}
			}catch(Exception e){
				Log.d(TAG, e.getMessage(), e);
			}
		}
		return bitmap;
	}

	@Override
	public InputStream downloadThumbnailStream(WdFile wdFile) {
		InputStream inputStream = null;
		try {
			if (wdFile != null && !wdFile.isFolder){
				Device device = wdFile.getDevice();
				if (!doLogin(device)){
					return null;
				}

				String fullpath = wdFile.fullPath;
				String mimeType = MimeTypeUtils.getMimeType(fullpath);
				if (StringUtils.isEmpty(mimeType)  || (!MimeTypeUtils.isImage(mimeType) && !MimeTypeUtils.isVideo(mimeType) && !MimeTypeUtils.isMP3(fullpath))){
					return null;
				}

				String objectId = wdFile.objectId;
				if (StringUtils.isEmpty(objectId)){
					return null;
				}
				String thumbnailUrl = wdFile.thumbnailUrl;
				if (StringUtils.isEmpty(thumbnailUrl)){
					thumbnailUrl = getFile(wdFile).thumbnailUrl;
					if (StringUtils.isEmpty(thumbnailUrl)){
						return null;
					}
				}else{
					thumbnailUrl = reSizeThumbnailUrl(thumbnailUrl);
				}
				HttpGet get = new HttpGet(thumbnailUrl);
				WdHttpResponse response = thumbnailClient.execute(get, null);
				if (response.isSuccess()){
					inputStream = response.getInputStream();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "get phote " + wdFile.fullPath + " thumbnail exception " + e.getMessage());
		}
		return inputStream;
	}

	@Override
	public List<LocalUser> getDeviceUsers(Device device) {
		return null;
	}

	@Override
	public String getConnectionMode(Device device) {
		return null;
	}


}
