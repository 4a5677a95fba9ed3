package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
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
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device agent that reads file metadata from Google Drive through the Drive v2 REST API, sending
 * the device's deviceUserId as the Bearer token.
 */
public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {
	private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);

	private WdFilesApplication mWdFilesApplication;

	private GoogleDriveHttpClient httpClient;
	/**
	 * Folder ids found while walking a path, keyed by the path built with
	 * FileUtils.buildGoogleDriveFullPath; concurrent because lookups may run on several threads.
	 */
	private ConcurrentMap<String, String> folder_IdMap = new ConcurrentHashMap<String, String>();


	@Override
	public WdFile getFile(WdFile wdFile) throws ResponseException {
		WdFile retWdFile = null;
		Device chDevice = wdFile.mDevice;
		if (doLogin(chDevice)) {
			WdHttpResponse res = null;
			int retry_times = 0;
			String fullPath = wdFile.fullPath;
			String objectId = wdFile.objectId;
			String parentObjectId = wdFile.parentObjectId;
			String googleLenght = "";
			if (!StringUtils.isEmpty(wdFile.googleNameLength)) {
				// Keeps the part before the last "-", e.g. "120-7" gives "120"; no "-", or one at
				// position 0, gives "".
				int index = wdFile.googleNameLength.lastIndexOf("-");
				if (index <= 0) {
					googleLenght = "";
				} else {
					googleLenght = wdFile.googleNameLength.substring(0, index);
				}
			} else {
				googleLenght = "";
			}
			boolean isRename = StringUtils.isEmpty(wdFile.name);
			String parentPath = null;
			if (!isRename) {
				// Strips the name to get the parent folder, e.g. "/a/b.txt" with name "b.txt"
				// gives "/a/".
				parentPath = fullPath.substring(0, fullPath.length() - wdFile.name.length());
			}
			while (retry_times < 3) {

				try {
					if (StringUtils.isEmpty(objectId)) {
						//根据上级floderID来判断文件是否存在
						if (!StringUtils.isEmpty(fullPath) && !StringUtils.isEmpty(parentObjectId)) {
							String name = FileUtils.getName(fullPath);
							name = escapeSingleQuotes(name);
							StringBuilder sb = new StringBuilder();
							sb.append("?").append("maxResults=");
							sb.append(1);
							sb.append("&").append("q=");
							// The name sits inside single quotes in the query, so its own quotes
							// must be escaped; only the first match is read.
							sb.append(URLEncoder.encode("'" + parentObjectId + "' in parents and title='" + name + "'", "UTF-8"));
							HttpGet httppost = new HttpGet("https://www.googleapis.com/drive/v2/files/" + sb.toString());
							Map<String, String> headers = new HashMap<String, String>();
							headers.put("Authorization", "Bearer " + chDevice.deviceUserId);
							res = httpClient.execute(httppost, headers);
							// A null response ends the lookup with null and is not retried.
							if (res == null) {
								retWdFile = null;
								break;
							}
							int code = res.getStatusCode();
							String result = res.getSimpleString();
							if (res.isSuccess()) {
								if (!StringUtils.isEmpty(result)) {
									JSONObject json = new JSONObject(result);
									JSONArray items = json.optJSONArray("items");
									if (items != null && items.length() >= 1) {
										JSONObject item = items.getJSONObject(0);
										retWdFile = parseFile(item, chDevice, parentPath, false, googleLenght);
										if (retWdFile != null) {
											retWdFile.parentObjectId = parentObjectId;
											retWdFile.streamUrl = null;
										}
									}
								} else {
									retWdFile = null;
								}
								break;
							} else {
								Log.e(TAG, "get wdFile failed result: " + result);
								if (code == 404) {
									throw new ResponseException(code);
								} else if (code == 401) {
									throw new ResponseException(code, mWdFilesApplication.getString(R.string.access_denied));
								} else {
									if (retry_times >= 3) {
										throw new ResponseException(code);
									}
									Log.e(TAG, "get wdFile failed response error code= " + code + " retry times: " + retry_times);
									// Goes through finally, so the attempt is counted and the
									// response released before the next try.
									continue;
								}
							}
						} else if (!StringUtils.isEmpty(fullPath)) {
							retWdFile = getWdFileFromFullPath(chDevice, fullPath);
							break;
						} else {
							Log.e(TAG, "get wdFile fullpath is null or parentObjecId is null");
							throw new ResponseException(908, "get wdFile fullpath is null or parentObjecId is null");
						}
					} else {
						HttpGet httppost = new HttpGet("https://www.googleapis.com/drive/v2/files/" + objectId);
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Authorization", "Bearer " + chDevice.deviceUserId);
						res = httpClient.execute(httppost, headers);
						int code = res.getStatusCode();
						String result = res.getSimpleString();
						if (res.isSuccess()) {
							if (!StringUtils.isEmpty(result)) {
								JSONObject json = new JSONObject(result);
								retWdFile = parseFile(json, chDevice, parentPath, true,
										googleLenght);
								if (retWdFile != null && isRename) {
									// With no name, fullPath is taken to end in one extra
									// character; it is dropped and the path is rebuilt around the
									// returned object id.
									retWdFile.fullPath = fullPath.substring(0, fullPath.length() - 1);
									retWdFile.fullPath = FileUtils.removeObjectId(retWdFile.fullPath);
									retWdFile.fullPath = FileUtils.buildGoogleDriveFullPath(retWdFile.objectId, retWdFile.fullPath);
								} else if (retWdFile == null || !StringUtils.isEquals(FileUtils.removeObjectId(retWdFile.fullPath), FileUtils.removeObjectId(wdFile.fullPath))) {
									throw new ResponseException(404);
								}
							} else {
								retWdFile = null;
							}
							break;
						} else {
							Log.e(TAG, "get wdFile failed result: " + result);
							if (code == 404) {
								throw new ResponseException(404);
							} else if (code == 401) {
								throw new ResponseException(401, mWdFilesApplication.getString(R.string.access_denied));
							} else {
								if (retry_times >= 3) {
									throw new ResponseException(code);
								}
								Log.e(TAG, "get wdFile failed response error code= " + code + " retry times: " + retry_times);
								continue;
							}
						}
					}

				} catch (SocketTimeoutException ste) {
					Log.e(TAG, "get wdFile SocketTimeoutException retry time " + retry_times);
					if (retry_times >= 3) {
						throw new ResponseException(ste);
					}
				} catch (SocketException se) {
					Log.e(TAG, "get wdFile SocketException retry time " + retry_times);
					if (retry_times >= 3) {
						throw new ResponseException(se);
					}
				} catch (SSLException sslE) {
					Log.e(TAG, "get wdFile SSLException retry time " + retry_times);
					if (retry_times >= 3) {
						throw new ResponseException(sslE);
					}
				} catch (ResponseException reE) {
					Log.e(TAG, "get wdFile responseException ", reE);
					throw reE;
				} catch (Exception e) {
					if (retry_times >= 3) {
						throw new ResponseException(e);
					}
					Log.e(TAG, "get file exception  retry time :" + retry_times);
				} finally {
					// Runs on break, continue and throw alike, so every attempt is counted and its
					// response released.
					retry_times++;
					if (res != null) {
						try {
							res.release();
						} catch (Exception e) {
							Log.e(TAG, "release response exception " + e.getMessage());
						}
					}
				}
			}
		}
		return retWdFile;
	}

	/**
	 * Resolves a path one segment at a time from "root", each segment looked up by name under the
	 * previous folder's id, e.g. "/a/b" finds "a" in root, then "b" inside "a". Returns null for
	 * "/", on interrupt, or when any segment cannot be resolved.
	 */
	private WdFile getWdFileFromFullPath(Device device, String fullPath) {
		if (StringUtils.isEquals("/", fullPath)) {
			return null;
		}
		// a path without any name segment yields an empty file object
		WdFile retWdFile = new WdFile();
		//逐级查询路径下的所有文件
		StringTokenizer tokens = new StringTokenizer(fullPath, "/");
		//云getfiles/获取回来的文件路径都是/代表根目录
		String parentPath = "/";
		String tempParentObjectId = "root";
		if (tokens.countTokens() <= 0) {
			return retWdFile;
		}

		do {
			String name = tokens.nextToken();
			// An interrupted thread abandons the walk and gets null rather than a partial result.
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}

			if (!StringUtils.isEmpty(name)) {
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				String tempFullPath = parentPath + name;
				try {
					WdFile wdFile = new WdFile();
					wdFile.setDevice(device);
					wdFile.fullPath = tempFullPath;
					wdFile.parentObjectId = tempParentObjectId;
					wdFile.name = name;
					retWdFile = getFile(wdFile);
					if (retWdFile == null) {
						retWdFile = null;
						break;
					}
				} catch (ResponseException re) {
					Log.e(TAG, "get folder exception :" + re.getMessage(), re);
					retWdFile = null;
					break;
				}
				tempParentObjectId = retWdFile.objectId;
				// Without an id the next segment cannot be queried, so the walk stops.
				if (StringUtils.isEmpty(tempParentObjectId)) {
					retWdFile = null;
					break;
				}
				if (retWdFile.isFolder) {
					folder_IdMap.put(FileUtils.buildGoogleDriveFullPath(tempParentObjectId, tempFullPath), tempParentObjectId);
				}

				// Grows the prefix for the next segment, e.g. "/" then "/a/" then "/a/b/".
				if (parentPath.endsWith("/")) {
					parentPath = parentPath + name
							+ "/";
				} else {
					parentPath = parentPath
							+ "/"
							+ name
							+ "/";
				}

			}
		} while (tokens.hasMoreTokens());
		return retWdFile;
	}

}
