package com.selrovik.wd2go.core.impl;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {
	
	private final static String	TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);

	private void updateDownloadFile(WdActivity activity, File data)	{
		if (activity != null && data != null && data.exists()) {
			File downlodFile = activity.getDownloadedFile();
			if (downlodFile != null && !downlodFile.exists()) {
				if (data.renameTo(downlodFile)) {
					if (Log.DEBUG.get())
						Log.d(TAG, "download file successful rename "
								+ data.getName() + " to " + downlodFile.getName());
				} else {
					if (Log.DEBUG.get())
						Log.d(TAG, "download file successful rename "
								+ data.getName() + " failed");
					// If the rename fails, the data is copied instead, and the source is deleted
					// afterwards in both cases.
					FileUtils.copyTo(data, downlodFile, new AtomicBoolean(true));
				}
				data.delete();
			} else { // the usage handle cover art for thumbnail/preview
				try {
					if (StringUtils.isEquals("Download", activity.activityType)) {
						if (MimeTypeUtils.isCoverArtPhotoImage(activity.getDevice(), activity.fullPath) && !activity.istranscodeImage) {
							// For a full-size cover-art image the existing file is replaced
							// outright rather than compared or kept beside the new one.
							downlodFile.delete();

							if (data.renameTo(downlodFile)) {
								if (Log.DEBUG.get())
									Log.d(TAG, "download HDImage file successful rename " + 
												data.getName() + " to " + downlodFile.getName());
							} 
							else {
								if (Log.DEBUG.get())
									Log.w(TAG, "download HDImage file successful rename " + data.getName() + " failed");
								FileUtils.copyTo(data, downlodFile, new AtomicBoolean(true));
							}
							data.delete();
						}

						// Every "Download" activity returns here, so only other activity types
						// reach the compare-and-keep-both logic below.
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "download HDImage finished exception ", e);
				}

				RandomAccessFile downRaf = null;
				RandomAccessFile rawDownLoadRaf = null;
				try {
					// same size: compare the last bytes to tell whether the files are identical
					if (downlodFile.length() == data.length()) {
						downRaf = new RandomAccessFile(data, "r");
						rawDownLoadRaf = new RandomAccessFile(downlodFile, "r");
						int compareBtetsLength = 512;
						long postion = 0l;
						byte[] datas1 = null;
						byte[] datas2 = null;
						// Files shorter than 512 bytes are compared whole: a 300-byte file reads
						// 300 bytes from offset 0, while a 2000-byte file reads 512 bytes from
						// offset 1488.
						if (downlodFile.length() < 512) {
							postion = 0;
							datas1 = new byte[(int) downlodFile.length()];
							datas2 = new byte[(int) downlodFile.length()];
							compareBtetsLength = datas1.length;
						} else {
							postion = downlodFile.length() - 512;
							datas1 = new byte[512];
							datas2 = new byte[512];
						}
						downRaf.seek(postion);
						downRaf.read(datas1, 0, compareBtetsLength);

						rawDownLoadRaf.seek(postion);
						rawDownLoadRaf.read(datas2, 0, compareBtetsLength);
						if (FileUtils.compareByteArray(datas1, datas2)) {
							data.delete();
							return;
						}
					}

					if (Log.DEBUG.get())
						Log.d(TAG, "downloadFile exist then rename it ");
					File directory = downlodFile.getParentFile();
					File reNameFile = new File(directory,
							System.currentTimeMillis() + "_"
									+ downlodFile.getName());
					// The existing file is moved aside under a timestamp prefix, such as
					// "1700000000000_a.jpg", before the new data takes its name. If that rename
					// fails, the downloaded data stays where it is.
					if (downlodFile.renameTo(reNameFile)) {
						if (data.renameTo(downlodFile)) {
							if (Log.DEBUG.get())
								Log.d(TAG, "download file successful rename "
										+ data.getName() + " to "
										+ downlodFile.getName());
						} else {
							if (Log.DEBUG.get())
								Log.d(TAG, "download file successful rename "
										+ data.getName() + " failed");
							FileUtils.copyTo(data, downlodFile,
									new AtomicBoolean(true));
						}
						data.delete();
					}
				} catch (Exception e) {
					Log.e(TAG, "download file successful rename exception ", e);
				} finally {
					if (downRaf != null) {
						try {
							downRaf.close();
						} catch (IOException e) {
						}
					}
					if (rawDownLoadRaf != null) {
						try {
							rawDownLoadRaf.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}

	private long downloadGoogleFile(WdActivity activity,
			WdProgressBarListener progressListener,
			WdActivityTaskManagerImpl activitTaskManager, JSONObject fileObj)
			throws ResponseException {
		long downloadSize = 0;
		try {

			String exportLinks = fileObj.optString("exportLinks");
			JSONObject jsonExportLinks = new JSONObject(exportLinks);

			File dlFile = activity.getDownloadedFile();

			String name = dlFile.getPath();
			String newPath = name;

			String extension = FileUtils.getExtName(
					activity.getDownloadedFile().getPath()).toLowerCase(
					Locale.getDefault());

			String docsExtensionType = "application/pdf";

			// Each native Google format is exported to an Office or image type, and anything else
			// falls back to PDF. For example, "report.gsheet" becomes "report.xlsx".
			if ("gdoc".equalsIgnoreCase(extension)) {
				docsExtensionType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				newPath = name.replaceAll(".gdoc",
						".docx");
			} else if ("gsheet"
					.equalsIgnoreCase(extension)) {
				docsExtensionType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				newPath = name.replaceAll(".gsheet",
						".xlsx");
			} else if ("gslide"
					.equalsIgnoreCase(extension)) {
				docsExtensionType = "application/pdf";
				newPath = name.replaceAll(".gslide",
						".pdf");
			} else if ("gdraw"
					.equalsIgnoreCase(extension)) {
				docsExtensionType = "image/jpeg";
				newPath = name.replaceAll(".gdraw",
						".jpeg");
			}

			Iterator<String> nameItr = jsonExportLinks.keys();
			String URL = null;
			// Keys are matched case-insensitively, but the link is then read with the exact MIME
			// string. URL stays null if no key matches.
			while (nameItr.hasNext()) {
				if (nameItr.next().equalsIgnoreCase(docsExtensionType)) {
					URL = jsonExportLinks.getString(docsExtensionType);
					break;
				}
			}

		    Map<String, String> reqHeaders = new HashMap<String, String>();
			final Device device = activity.getDevice();
			final HttpGet get = new HttpGet(URL);
														
			if (Log.DEBUG.get()) Log.d(TAG, "download google gdoc file url= " + URL);
			// The device user id is sent as the OAuth bearer token.
			reqHeaders.put("Authorization", "Bearer " + device.deviceUserId);
			final WdHttpResponse response = httpClient.execute(get, reqHeaders);
			if (response.isSuccess() == false) {
				Log.e(TAG, "download google gdoc file failed, result "
						+ response.getSimpleString());
				throw new ResponseException(response.getStatusCode());
			}
			File newFile = new File(newPath);
			RandomAccessFile tmpFile = new RandomAccessFile(newFile, "rw");
			final InputStream is = response.getInputStream();
			try {
				byte[] bytes = new byte[16 * 1024];
				int got = 0;
				while ((got = is.read(bytes)) != -1) {
					tmpFile.write(bytes, 0, got);
				}

				// The activity is pointed at the converted file, and its sizes are replaced with
				// the exported length.
				activity.setDownloadedFile(newFile);

				activity.size = newFile.length();
				activity.downloadSize = newFile.length();

			} finally {
				if (tmpFile != null) {
					try {
						tmpFile.close();
					} catch (IOException e) {}
				}
				if (response != null) {
					try {
						response.release();
					} catch (Exception ex) {
						Log.e(TAG, "release response exception "
								+ ex.getMessage());
					}
				}
				if (is != null) {
					final InputStream inputStrem = is;

					// The stream is closed on a separate thread, so this method does not wait for
					// the close to finish.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								inputStrem.close();
								if (Log.DEBUG.get()) Log.d(TAG, "close download stream");
							} catch (IOException e) {
							}
						}
					}).start();
				}
			}

			if (activitTaskManager != null) {
				// A delta of 0 is fired, so this call does not add to the activity manager's byte
				// count.
				activitTaskManager.fireProgress(activity, 0L, "Download");
			}
			if (progressListener != null) {
				progressListener.onProgress(activity, activity.downloadSize);
			}
			downloadSize = newFile.length();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return downloadSize;
	}

	private GoogleDriveHttpClient httpClient;

	@Override
	public boolean uploadFile(WdActivity activity, WdProgressBarListener progressListener)
			throws ResponseException {
		 
		boolean determined = false;
		final Device device = activity.getUploadDevice();
		if (doLogin(device) == false) {
			determined = false;			
		} 
		else {
		  // This strips the file name from the upload path: "/Photos/a.jpg" with name "a.jpg"
		  // gives "/Photos/".
		  String uploadSubPath = activity.uploadPath.substring(0, activity.uploadPath.length() - activity.name.length());
		  String uploadPathId = activity.uploadPathObjectId;

		  if (Log.DEBUG.get()) 
		    Log.d(TAG, "start upload file: " + activity + ",,uploadPathId: "+ activity.uploadPathObjectId + ",upload to :" + uploadSubPath);

		  // The folder id is looked up again when it is missing, or whenever the parent is not
		  // "root" and the target path is not "/".
		  if (StringUtils.isEmpty(uploadPathId)
		  			|| (
		  				   !StringUtils.isEquals(activity.parentId, "root") 
		  				&& !uploadSubPath.equals("/")
		  			   )
		     ) 
		  {
		     uploadPathId = findCachedObjectId(uploadSubPath);
		     if (StringUtils.isEmpty(uploadPathId)) {
			        uploadPathId = this.createNewFolderForUpload(activity);
			        if (!StringUtils.isEmpty(uploadPathId))
			        	activity.uploadPathObjectId = uploadPathId;
			 } 
			 else 
			        activity.uploadPathObjectId = uploadPathId;
		  }

		  if (StringUtils.isEmpty(activity.uploadPathObjectId)) {
		   	   determined = false;
		  } 
		  else {
		  	    File downFile = activity.getDownloadedFile();
		   		Long downFileLength = downFile.length();
		   		if (downFile != null	 && downFile.exists()) {

		     		WdActivityTaskManagerImpl activitTaskManager = null;
			 		if (progressListener instanceof WdActivityTaskManagerImpl) 
			       		activitTaskManager = (WdActivityTaskManagerImpl) progressListener;
			
			 		// A non-empty file whose uploaded size already equals its size needs no
			 		// transfer.
			 		if (activity.uploadSize == activity.size && activity.size != 0) {
			    		determined = true;
			 		} 
			 		else if (activity.size == activity.downloadSize && activity.size == 0) {
			   			determined = uploadEmptyFile(activity, 0, progressListener);
			 		} 
			 		else {
			  			long offSet = 0l;
			  			String upload_url = activity.upload_url;
			 			if (activity.uploadSize != 0) {
			     		  if (!StringUtils.isEmpty(upload_url)) {
					       try {     
					            offSet = this.getUploadedRange(upload_url, activity);
					            // The server already holds every byte of the local file, so the
					            // upload is marked complete without sending anything.
					            if (offSet == downFileLength) {
					            	activity.uploadSize = activity.size;
					            	determined = true;
					            	return determined;
					            }
					            else
					            	activity.uploadSize = offSet;
					       } 
					       catch (ResponseException e) {
							   // the uploaded range could not be queried: restart the upload from the beginning
							   upload_url = getUploadUrl(activity, false);
							   activity.upload_url = upload_url;

							   // Progress already reported is taken back by firing its negative,
							   // so the total restarts from zero together with the upload.
							   long reductUpload = activity.uploadSize;
							   activity.uploadSize = 0;
									
							   if (reductUpload != 0 && activitTaskManager != null) {
								  activitTaskManager.fireProgress(activity, -reductUpload, "Upload");
								  Log.e(TAG, "reset clipped upload " + reductUpload);
							   }
					        }
					     } 
					     else {
						   Log.d(TAG, "resumable session URI is null  just upload file from begin");
						   upload_url = getUploadUrl(activity, false);
						   activity.upload_url = upload_url;
						   long reductUpload = activity.uploadSize;
						   activity.uploadSize = 0;

						   if (reductUpload != 0 && activitTaskManager != null) {
							activitTaskManager.fireProgress(activity, -reductUpload, "Upload");
							Log.e(TAG, "reset clipped upload " + reductUpload);
						  }
					      }
					} 
					else {
				      upload_url = getUploadUrl(activity, false);
				      activity.upload_url = upload_url;
					}
											
					// The offset is 0 for new or restarted sessions and the server-reported range
					// for a resumed one.
					determined = uploadFile(activity, offSet, progressListener);
		      	  }
		   	  } 
		  	  else 
			   determined = false; 
		  }
		}
		return determined;
	}

}
