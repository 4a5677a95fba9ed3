/*
 * Talks to a storage device's REST API under /api/1.0/rest to list folders and shares, read metadb
 * info and summaries, build a tree of Clipped records for a folder, and build streaming URLs.
 * Every request method first checks for a current device and connectivity. It then runs a
 * RetryTask whose doExecute builds the URL with the device user's auth, checks the status, parses
 * the body and releases the response in a finally block. The Clipped parsers keep folders in a
 * path-keyed map and add each file's size to every ancestor up to the requested root. They write
 * folders to the database only after the stream ends. Large XML folder listings go through
 * WdFileXmlPageListProxy, which parses on a background thread, writes fixed-size pages to text
 * files and lets getList block on the proxy's monitor until a page is ready.
 */
package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import android.util.Xml;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.model.Clipped;
import com.selrovik.wd2go.model.ClippedResultSet;
import com.selrovik.wd2go.model.DatabaseBean;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.pagelist.PageListProxy;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Relies on inherited members (mNetworkManager, mDatabaseAgent, mCacheManager, RetryTask,
 * getCurrentDevice, checkAndAddTask, resetHttpConnector), since it declares no fields of its own
 * besides the log tag.
 */
public class Orion35GAgentImpl extends AbstractOrionDeviceAgent {
	private static final String tag = Log.getTag(Orion35GAgentImpl.class);

	/**
	 * Returns null without a device, connectivity or file. Makes at most two attempts: a null
	 * response or a socket timeout on the first attempt leads to a second one, while on the second
	 * attempt a null response ends the loop with null and a timeout is thrown as
	 * ResponseException. The first non-null response ends the method, with a parsed Clipped or
	 * null if the call did not succeed.
	 */
	@Override
	public Clipped parseAndGenerateClipped(final WdFile wdFile, final Map<String, String> params,
			AtomicBoolean isContinue) throws ResponseException {
		Device currentDevice = getCurrentDevice();
		if (null == currentDevice
				|| !mNetworkManager.hasConnectivity() || null == wdFile) {
			return null;
		} else {
			Clipped clipped = null;
			String path = wdFile.fullPath;
			// A final copy of the path, so the anonymous RetryTask can capture it.
			final String fullPath = path;
			WdHttpResponse response = null;
			ClippedParser parser = null;
			for (int i = 0; i < 2; i++) {
				try {
					RetryTask task = new RetryTask(currentDevice) {
						@Override
						public WdHttpResponse doExecute(WdHttpClient client,
								Device currentDevice, String baseUrl) throws IOException {
							String path = UrlConstant
									.encodePath(fullPath);
							String url = UrlConstant.orionDeviceXmlFormat(
									"%s/api/1.0/rest/metadb_info%s?format=${FORMAT}", baseUrl,
									path);
							url = UrlConstant.appendAuth(url, currentDevice.deviceUserId,
									currentDevice.deviceUserAuth);
							WdHttpResponse response = client.executeGet(url, params);
							return response;
						}						
					};
					// The response is kept outside the task so the finally block can release it on
					// every path, including the early return below.
					response = task.execute();
					if (null != response) {
						response.getAndCheckStatusCode(2);
						if (response.isSuccess()) {
							Log.d(tag, "getFileListWithPageXml >> " + fullPath);
							InputStream inputStream = response.getInputStream();
							// Parsing reads straight from the response stream, so it must finish
							// inside the try, before finally releases the response.
							parser = new ClippedParser(inputStream, currentDevice, wdFile, isContinue);
							clipped = parser.parse();
						}
						// Any non-null response returns here, even an unsuccessful one, and no
						// second attempt is made.
						return clipped;
					} else if (0 != i) {
						break;
					} else {
						continue;
					}

				} catch (SocketTimeoutException e) {
					// Only the first timeout is retried; the second is rethrown.
					if (0 != i) {
						throw new ResponseException(e);
					}
					// Resets the connector before the loop makes its second and final attempt.
					resetHttpConnector(0);
				} catch (IOException e) {
					throw new ResponseException(e);
				} catch (ResponseException e) {
					throw e;
				} catch (Exception e) {
					throw new ResponseException(e);
				} finally {
					if (null != response) {
						response.release();
					}
				}
			}
			return clipped;
		}
	}

	/**
	 * Sends the same metadb_info request as parseAndGenerateClipped, but only once, and feeds the
	 * result to SyncClippedTreeParser. A startTime of 0 means a full sync, and any other value an
	 * incremental sync since that time. Returns null without a device, connectivity or root, and
	 * returns a null result when the response is null or unsuccessful.
	 */
	@Override
	public AutoSyncResultSet syncClippedTree(final long startTime, Clipped root,
			final Map<String, String> params) throws ResponseException {
		Device currentDevice = getCurrentDevice();
		if (null != currentDevice && mNetworkManager.hasConnectivity() && null != root) {
			WdHttpResponse response = null;
			AutoSyncResultSet result = null;
			final String fullPath = root.fullPath;
			try {
				RetryTask task = new RetryTask(currentDevice) {					
					@Override
					public WdHttpResponse doExecute(WdHttpClient client,
							Device currentDevice, String baseUrl) throws IOException {
						String path = UrlConstant
								.encodePath(fullPath);
						String url = UrlConstant.orionDeviceXmlFormat(
								"%s/api/1.0/rest/metadb_info%s?format=${FORMAT}", baseUrl,
								path);
						url = UrlConstant.appendAuth(url, currentDevice.deviceUserId,
								currentDevice.deviceUserAuth);
						WdHttpResponse response = client.executeGet(url, params);
						return response;
					}
				};
				response = task.execute();
				if (null != response) {
					response.getAndCheckStatusCode(2);
					if (response.isSuccess()) {
						Log.d(tag, "getFileListWithPageXml >> " + fullPath);
						// On a full sync the root record is stored first, with parentId "root", so
						// it exists before the children that point at it are written.
						if (0 == startTime) {
							root.parentId = "root";
							mDatabaseAgent.insert(root);
						}
						InputStream inputStream = response.getInputStream();
						SyncClippedTreeParser parser = new SyncClippedTreeParser(startTime, inputStream, currentDevice, root);
						result = parser.parse();
					}
				}
			} catch (IOException e) {
				throw new ResponseException(e);
			} catch (ResponseException e) {
				throw e;
			} catch (Exception e) {
				throw new ResponseException(e);
			} finally {
				if (null != response) {
					response.release();
				}
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Writable external storage allows the paged XML listing, which keeps pages as files in the
	 * download folder. Otherwise the whole listing is parsed from JSON into memory.
	 */
	@Override
	public ReleasableList<WdFile> getFileList(WdFileSystem fileSystem, String fullPath)
			throws ResponseException {
		if (mCacheManager.isExternalStorageWriteable()) {
			return getFileListWithPageXml(fileSystem, fullPath);
		} else {
			return getFileListWithJSon(fileSystem, fullPath);
		}
	}

	/**
	 * Lists the shares under fullPath as folder entries. A null response throws
	 * ResponseException(900), an empty body throws ResponseException(668), and a missing "shares"
	 * or "share" key surfaces as JSONException wrapped in ResponseException.
	 */
	@Override
	public ReleasableList<WdFile> getShares(WdFileSystem fileSystem, String fullPath)
			throws ResponseException {
		Device currentDevice = getCurrentDevice();
		if (currentDevice == null || !mNetworkManager.hasConnectivity() || TextUtils.isEmpty(fullPath)) {
			return null;
		}

		WdHttpResponse response = null;
		ReleasableList<WdFile> list = null;
		try {
			RetryTask task = new RetryTask(currentDevice) {
				@Override
				public WdHttpResponse doExecute(WdHttpClient client, Device currentDevice, String baseUrl)
						throws IOException {
					String path = UrlConstant.encodePath(fullPath);
					String url = UrlConstant.format(
							"%s/api/1.0/rest/shares%s?format=${FORMAT}&show_all=false", baseUrl, path);
					url = UrlConstant.appendAuth(url, currentDevice.deviceUserId,
							currentDevice.deviceUserAuth);
					return client.executeGet(url);
				}
			};
			response = task.execute();
			if (response == null) {
				throw new ResponseException(900);
			}
			response.getAndCheckStatusCode(2);
			if (response.isSuccess()) {
				String string = response.getSimpleString();
				if (TextUtils.isEmpty(string)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(668);
				}
				JSONObject obj = new JSONObject(string);
				JSONObject shares = obj.getJSONObject("shares");
				JSONArray array = shares.getJSONArray("share");

				list = fileSystem.generateReleasableList(fullPath);
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					WdFile wdFile = new WdFile();
					wdFile.name = json.getString("share_name");
					// Share entries carry only a name, so the path is built from the requested
					// folder plus the share name.
					wdFile.fullPath = FileUtils.packageWdFilePath(fullPath, wdFile.name);
					wdFile.isFolder = true;
					wdFile.setDevice(getCurrentDevice());
					wdFile.mDatabaseAgent = mDatabaseAgent;
					// Each entry goes through checkAndAddTask before it is added, just as in the
					// other listing paths.
					checkAndAddTask(wdFile);
					list.add(wdFile);
				}
			}
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (JSONException e) {
			throw new ResponseException(e);
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}

		return list;
	}

	/**
	 * Parses the whole folder listing from JSON into one in-memory list. It uses the same
	 * null-response and empty-body error codes as getShares.
	 */
	private ReleasableList<WdFile> getFileListWithJSon(WdFileSystem fileSystem, String fullPath)
			throws ResponseException {
		Device currentDevice = getCurrentDevice();
		if (currentDevice == null || !mNetworkManager.hasConnectivity() ||
				TextUtils.isEmpty(fullPath)) {
			return null;
		}

		WdHttpResponse response = null;
		ReleasableList<WdFile> list = null;
		try {
			RetryTask task = new RetryTask(currentDevice) {
				@Override
				public WdHttpResponse doExecute(WdHttpClient client, Device currentDevice, String baseUrl)
						throws IOException {
					String path = UrlConstant.encodePath(fullPath);
					String url = UrlConstant.format(
							"%s/api/1.0/rest/dir%s?format=${FORMAT}", baseUrl, path);
					url = UrlConstant.appendAuth(url, currentDevice.deviceUserId,
							currentDevice.deviceUserAuth);

					return client.executeGet(url);
				}
			};
			response = task.execute();
			if (response == null) {
				throw new ResponseException(900);
			}
			response.getAndCheckStatusCode(2);
			if (response.isSuccess()) {
				String string = response.getSimpleString();
				if (TextUtils.isEmpty(string)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(668);
				}
				JSONObject obj = new JSONObject(string);
				JSONObject dir = obj.getJSONObject("dir");
				JSONArray entry = dir.getJSONArray("entry");

				list = fileSystem.generateReleasableList(fullPath);
				for (int i = 0; i < entry.length(); i++) {
					JSONObject json = entry.getJSONObject(i);
					String path = json.getString("path");
					String name = json.getString("name");
					boolean isDir = json.getBoolean("is_dir");
					WdFile wdFile = new WdFile();
					wdFile.isFolder = isDir;
					// The path comes from the entry's own "path" field, not from the requested
					// fullPath, and is then joined with the name.
					wdFile.fullPath = FileUtils.packageWdFilePath(path, name);
					wdFile.name = name;
					// Only files carry "size"; folders keep the default size.
					if (!isDir) {
						wdFile.size = json.getLong("size");
					}

					wdFile.modifiedDate = json.getLong("mtime");
					wdFile.setDevice(getCurrentDevice());
					wdFile.mDatabaseAgent = mDatabaseAgent;
					checkAndAddTask(wdFile);
					list.add(wdFile);
				}
			}
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (JSONException e) {
			throw new ResponseException(e);
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}

		return list;
	}

	/**
	 * Starts a background parse of the XML listing through WdFileXmlPageListProxy and returns
	 * either a plain list or a PageList. Returns null without a device, connectivity or path, and
	 * also when the response is null or unsuccessful.
	 */
	private ReleasableList<WdFile> getFileListWithPageXml(final WdFileSystem fileSystem,
			final String fullPath) throws ResponseException {
		Device currentDevice = getCurrentDevice();
		if (currentDevice == null || !mNetworkManager.hasConnectivity() ||
				TextUtils.isEmpty(fullPath)) {
			return null;
		}

		WdHttpResponse response = null;
		ReleasableList<WdFile> list = null;
		try {
			RetryTask task = new RetryTask(currentDevice) {
				@Override
				public WdHttpResponse doExecute(WdHttpClient client, Device currentDevice, String baseUrl)
						throws IOException {
					String path = UrlConstant.encodePath(fullPath);
					String url = UrlConstant.orionDeviceXmlFormat(
							"%s/api/1.0/rest/dir%s?format=${FORMAT}", baseUrl, path);
					url = UrlConstant.appendAuth(url, currentDevice.deviceUserId,
							currentDevice.deviceUserAuth);
					return client.executeGet(url);
				}
			};
			response = task.execute();
			if (null != response) {
				response.getAndCheckStatusCode(2);
				if (response.isSuccess()) {
					Log.d(tag, "getFileListWithPageXml >> " + fullPath);
					// The MD5 of the folder path is the base name of this folder's page files, so
					// different folders do not share pages, and the proxy can delete an older
					// listing of the same folder by name.
					String name = StringUtils.md5(fullPath);
					File dir = mCacheManager.getDownloadDir();
					if (!dir.exists()) {
						dir.mkdirs();
					}

					// the proxy takes over the response and releases it when parsing ends
					WdFileXmlPageListProxy proxy = new WdFileXmlPageListProxy(fileSystem, fullPath,
							dir, name, response);
					// Clearing the local reference stops finally from releasing a response that
					// the background parser is still reading.
					response = null;
					// Blocks until page 0 is written or the parse ends. With a page size of 256, a
					// folder of 100 entries comes back as the live in-memory list of 100. A folder
					// of 300 fills page 0 with 256, which is not below the page size, so a
					// PageList is returned.
					ReleasableList<WdFile> cached = proxy.getList(0);
					if (null != cached && cached.size() < proxy.getPageSize()) {
						list = cached;
					} else {
						list = new PageList<WdFile>(proxy);
					}
				}
			}
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}
		return list;
	}

	/**
	 * Applies a metadb_info XML stream to the stored Clipped tree of one sync root. It adds size
	 * and count changes to the folders and deletes, inserts or updates records. Files are written
	 * as they are parsed; folders are collected in folderFiles and written once at the end.
	 */
	protected class SyncClippedTreeParser {
		private InputStream in;
		private Device device;
		private Map<String, Clipped> folderFiles;
		private Clipped root;
		/**
		 * Zero means a full sync. A non-zero value turns on the database lookups used for deltas
		 * and the purge-time reset check.
		 */
		private long lastStartTime;

		public SyncClippedTreeParser(long lastStart, InputStream in, Device device, Clipped root) {
			this.in = in;
			this.device = device;
			this.root = root;
			this.lastStartTime = lastStart;
		}

		/**
		 * For folders, it merges into the map entry for that path and keeps the existing object,
		 * which may be a placeholder that earlier files already added sizes to. It then adjusts
		 * the parent's folderCount by one, down if the folder is deleted. For files, it works out
		 * a change and adds it up the ancestor chain. A deleted 10-byte file gives -10 and -1. An
		 * existing record that grows from 40 to 50 gives +10 and a count of 0. A new file gives
		 * its size and +1.
		 */
		private void addClipped(String parentPath, Clipped clipped) {
			if (clipped.isFolder) {
				String folderPath = clipped.fullPath;
				Clipped folder = this.folderFiles.get(folderPath);
				if (null == folder) {
					folder = clipped;
					folderFiles.put(folderPath, folder);
				} else {
					folder.name = clipped.name;
					folder.modifiedDate = clipped.modifiedDate;
					folder.startTime = clipped.startTime;
					folder.parentId = clipped.parentId;
					folder.deleted = clipped.deleted;
				}

				// The sync root itself has parentId "root" and is not counted in any parent.
				if (!"root".equals(folder.parentId)) {
					Clipped parentClipped = this.folderFiles.get(parentPath);
					if (null == parentClipped) {
						// A parent not yet in the map is loaded from the database and kept in the
						// map, so later siblings change the same object.
						parentClipped = mDatabaseAgent.findClippedByPath(parentPath);
						folderFiles.put(parentPath, parentClipped);
					}
					if (folder.deleted) {
						parentClipped.folderCount--;
					} else {
						parentClipped.folderCount++;
					}
				}
			} else {
				String rootPath = this.root.fullPath;
				Clipped folder;
				//Deleted
				long size = 0;
				int fileCount = 0;
				if (clipped.deleted) {
					size = -1 * clipped.size;
					fileCount = -1;
				} else {
					Clipped curClipped = null;
					// On a full sync nothing is looked up, so every file counts as new.
					if (lastStartTime != 0) {
						curClipped = mDatabaseAgent.findClippedByPath(clipped.fullPath);
					}
					if (null != curClipped) {
						//Incremental Update and the local record is in db.
						size = clipped.size - curClipped.size;
					} else {
						size = clipped.size;
						fileCount = 1;
					}
				}							
				// Walks up the ancestors, adding the size delta to each. Only the direct parent
				// gets the file count, because after the first pass clipped is a folder. The walk
				// stops once the next parent is shorter than the sync root. With root /a and file
				// /a/b/c/d.txt, /a/b/c, /a/b and /a are updated.
				do {
					folder = null;
					if (this.folderFiles.containsKey(parentPath)) {
						folder = this.folderFiles.get(parentPath);
					} else {
						if (lastStartTime != 0) {
							folder = mDatabaseAgent.findClippedByPath(parentPath);
						}
						if (null == folder) {
							folder = new Clipped();
							folder.deviceId = device.id;
							folder.fullPath = parentPath;
							folder.isFolder = true;							
						}
						// New or loaded folders are cached, so each path is read from the database
						// at most once per parse and written once at the end.
						folderFiles.put(parentPath, folder);
					}
					// Each step links the current node to the next folder up, so the walk also
					// sets parentId on every intermediate folder.
					clipped.parentId = folder.getId();
					folder.size += size;
					if (!clipped.isFolder) {
						folder.fileCount += fileCount;
					}

					clipped = folder;
					parentPath = FileUtils.getParent(parentPath);
				} while (parentPath.length() >= rootPath.length());
			}
		}

		/**
		 * Walks the pull events. Child elements of a "files" or "dirs" element fill one Clipped,
		 * whose closing tag files it through addClipped. The result set holds the generated time
		 * and the file entries, or only a reset flag when the device purged after the last sync.
		 */
		public AutoSyncResultSet parse() throws XmlPullParserException, NumberFormatException, IOException {
			final String fullPath = root.fullPath;
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(in, "UTF-8");
			int eventType = xmlPullParser.getEventType();

			long startTime = 0;
			this.folderFiles = new HashMap<String, Clipped>();
			Clipped child = null;
			AutoSyncResultSet autoSync = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xmlPullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: {
					Log.d(tag, "parseAndGenerateClipped > START_DOCUMENT >");
					break;
				}

				case XmlPullParser.START_TAG: {
					// The result set is created only here, so this element must come before
					// last_purge_time and before any file entry.
					if ("generated_time".equals(name)) {
						startTime = Long.parseLong(xmlPullParser.nextText());
						autoSync = new AutoSyncResultSet();
						autoSync.setStartTime(startTime);						
					} else if ("last_purge_time".equals(name)) {
						
						long lastPurge = 0;
						try {
							// An unreadable purge time stays 0, which turns the reset check off.
							lastPurge = Long.parseLong(xmlPullParser.nextText());
						} catch (Exception e) {
							Log.w(tag, e.toString());
						}
						Log.i(tag, String.format("Last starttime:%d, last Purge Time:%d", lastStartTime, lastPurge));
						// With lastStartTime 1000 and lastPurge 1500, the stored deltas can't be
						// trusted, so the method returns at once with reset set and skips the rest
						// of the document and the folder flush. A lastPurge of 800 lets parsing go
						// on.
						if (0 != lastPurge && 0 != lastStartTime && lastPurge > lastStartTime) {
							autoSync.setReset(true);
							Log.i(tag, "reset sync for path:" + root.fullPath);
							return autoSync;
						}
					} 
					
					// A "files" or "dirs" element starts a new entry; the text of the elements
					// that follow fills its fields until the closing tag.
					if ("files".equals(name)) {
						child = new Clipped();
						child.isFolder = false;
					} else if ("dirs".equals(name)) {
						child = new Clipped();
						child.isFolder = true;
					}

					if (null != child) {
						String value = xmlPullParser.nextText();
						if (null == value) {
							break;
						}

						if ("name".equals(name)) {
							child.name = value;
						} else if ("path".equals(name)) {
							child.fullPath = value;
						} else if ("modified".equals(name)) {
							child.modifiedDate = Long.parseLong(value);
						} else if ("deleted".equals(name)) {
							child.deleted = Boolean.parseBoolean(value.toLowerCase());
						} else if ("size".equals(name)) {
							child.size = Long.parseLong(value);
						} else if ("last_updated_time".equals(name)) {							
						}
					}
					break;
				}

				case XmlPullParser.END_TAG: {
					boolean isFile = "files".equals(name);
					boolean isFolder = "dirs".equals(name);
					if (isFile || isFolder) {
						// At this point fullPath still holds the "path" element, which is the
						// parent folder, so it is saved as parentPath before the name is joined
						// on.
						String parentPath = child.fullPath;
						String childFullpath = FileUtils.packageWdFilePath(parentPath, child.name);
						child.fullPath = childFullpath;
						child.setDevice(device);
						if (isFile) {
							File cache = mCacheManager.generateCacheFile(childFullpath);
							child.setCachedFile(cache);
							// Gives a first parentId from the device id and parent path; the walk
							// in addClipped then sets it from the folder object.
							child.parentId = Clipped.generateClipppedId(device.id, parentPath);
							addClipped(parentPath, child);
							// Files are written at once and reported in the result; folders wait
							// until every child has added to their totals.
							updateDabase(child);
							autoSync.getClippedFiles().add(child);							
						} else if (isFolder) {
							// The dirs entry for the sync root gets the generated time and the
							// "root" parent marker, which keeps addClipped from counting it in a
							// parent.
							if (child.fullPath.equals(fullPath)) {
								child.startTime = startTime;
								child.parentId = "root";								
							} else {
								child.parentId = Clipped.generateClipppedId(device.id, parentPath);
							}
							addClipped(parentPath, child);
						}

						child = null;
					}
					break;
				}
				default:
					break;
				}
				
				eventType = xmlPullParser.next();
			}
			
			// Writes every folder touched, including placeholder ancestors created during the
			// walks.
			for (Clipped folder : this.folderFiles.values()) {
				updateDabase(folder);
			}
			
			return autoSync;
		}
				
		/**
		 * Deleted folders are removed by path and deleted files by record. A live entry is
		 * inserted with its cache file when it is not stored yet, and updated otherwise.
		 */
		private void updateDabase(Clipped clipped) {
			if (clipped.deleted) {
				if (clipped.isFolder) {
					mDatabaseAgent.removeClipped(clipped.fullPath);
				} else {
					mDatabaseAgent.delete(clipped);
				}
			} else {
				Clipped clippedInDB = mDatabaseAgent.findClippedByPath(clipped.fullPath);
				if (null == clippedInDB) {
					File cache = mCacheManager.generateCacheFile(clipped.fullPath);
					clipped.setCachedFile(cache);
					mDatabaseAgent.insert((DatabaseBean) clipped);
				} else {
					// When size and modified time match the stored record, the stored status is
					// kept, so an unchanged file keeps the status it had. Any change to either
					// value lets the parsed status replace it.
					if (clippedInDB.size == clipped.size 
							&& clippedInDB.modifiedDate == clipped.modifiedDate) {
						clipped.status = clippedInDB.status;
					}
					
					mDatabaseAgent.update(clipped);
				}
			}
		}
	}
	
	/**
	 * Builds the full Clipped tree under wdFile from metadb_info XML. It can be cancelled through
	 * isContinue, and on cancel the partly stored subtree is removed. Unlike SyncClippedTreeParser
	 * it does no database lookups while adding, resets every entry's status to 0, and also adds up
	 * downloadSize.
	 */
	protected class ClippedParser {

		private InputStream in;
		private Device device;
		private Map<String, Clipped> folders;
		private WdFile wdFile;
		private AtomicBoolean isContinue;

		public ClippedParser(InputStream in, Device device, WdFile wdFile,
				AtomicBoolean isContinue) {
			this.in = in;
			this.device = device;
			this.wdFile = wdFile;
			this.isContinue = isContinue;
		}

		/**
		 * Folders merge into the map entry for their path and add one to the parent's folderCount;
		 * the parent must already be in the map. Files that are not deleted add their size,
		 * downloadSize and a count of one up the chain of ancestors. With root /a and file
		 * /a/b/c.txt, /a/b and /a both grow.
		 */
		private void addClipped(String parentPath, Clipped clipped) {
			if (clipped.isFolder) {
				String folderPath = clipped.fullPath;
				Clipped folder = this.folders.get(folderPath);
				if (null == folder) {
					folder = clipped;
					folders.put(folderPath, folder);
				} else {
					folder.name = clipped.name;
					folder.modifiedDate = clipped.modifiedDate;
					folder.startTime = clipped.startTime;
					folder.parentId = clipped.parentId;
					folder.deleted = clipped.deleted;
				}

				if (!"root".equals(folder.parentId)) {
					Clipped parentClipped = this.folders.get(parentPath);
					parentClipped.folderCount++;
				}
			} else {
				String rootPath = this.wdFile.fullPath;
				// Deleted files add nothing to the totals; updateDabase still removes their
				// records.
				if (!clipped.deleted) {
					Clipped folder;
					long size = clipped.size;
					long downloadSize = clipped.downloadSize;
					// The walk stops once the next parent is shorter than the root path. Missing
					// ancestors are created as folder placeholders, and only the direct parent
					// gets the file count.
					do {
						if (this.folders.containsKey(parentPath)) {
							folder = this.folders.get(parentPath);
						} else {
							folder = new Clipped();
							folder.deviceId = device.id;
							folder.fullPath = parentPath;
							folder.isFolder = true;
							folders.put(parentPath, folder);
						}
						clipped.parentId = folder.getId();
						folder.size += size;
						folder.downloadSize += downloadSize;
						if (!clipped.isFolder) {
							folder.fileCount++;
						}

						clipped = folder;
						parentPath = FileUtils.getParent(parentPath);
					} while (parentPath.length() >= rootPath.length());
				}
			}
		}

		/**
		 * Returns the root folder from the map when parsing completes. The root is present if a
		 * dirs entry matched the path or a file was found under it. When isContinue is cleared,
		 * parsing and the folder writes stop, the stored subtree under the path is removed and
		 * null is returned.
		 */
		public Clipped parse() throws XmlPullParserException,
				NumberFormatException, IOException {
			final String fullPath = wdFile.fullPath;
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(in, "UTF-8");
			int eventType = xmlPullParser.getEventType();

			long startTime = 0;
			this.folders = new HashMap<String, Clipped>();
			Clipped child = null;
			int count = 0;
			while (eventType != XmlPullParser.END_DOCUMENT && isContinue.get()) {
				String name = xmlPullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: {
					Log.d(tag, "parseAndGenerateClipped > START_DOCUMENT >");
					break;
				}

				case XmlPullParser.START_TAG: {
					if ("generated_time".equals(name)) {
						startTime = Long.parseLong(xmlPullParser.nextText());
					}

					if ("files".equals(name)) {
						child = new Clipped();
						child.isFolder = false;
					} else if ("dirs".equals(name)) {
						child = new Clipped();
						child.isFolder = true;
					}

					if (null != child) {
						String value = xmlPullParser.nextText();
						if (null == value) {
							break;
						}

						if ("name".equals(name)) {
							child.name = value;
						} else if ("path".equals(name)) {
							child.fullPath = value;
						} else if ("modified".equals(name)) {
							child.modifiedDate = Long.parseLong(value);
						} else if ("deleted".equals(name)) {
							child.deleted = Boolean.parseBoolean(value.toLowerCase());
						} else if ("size".equals(name)) {
							child.size = Long.parseLong(value);
						} else if ("last_updated_time".equals(name)) {
						}
					}
					break;
				}

				case XmlPullParser.END_TAG: {
					boolean isFile = "files".equals(name);
					boolean isFolder = "dirs".equals(name);
					if (isFile || isFolder) {
						String parentPath = child.fullPath;
						String childFullpath = FileUtils.packageWdFilePath(parentPath,
								child.name);
						child.fullPath = childFullpath;
						child.setDevice(device);
						// Every entry parsed here starts with status 0, whatever was stored
						// before.
						child.status = 0;
						if (isFile) {
							File cache = mCacheManager.generateCacheFile(childFullpath);
							child.setCachedFile(cache);
							child.parentId = Clipped.generateClipppedId(device.id, parentPath);
							addClipped(parentPath, child);
							updateDabase(child);
						} else if (isFolder) {
							if (child.fullPath.equals(fullPath)) {
								child.startTime = startTime;
								child.parentId = "root";
							} else {
								child.parentId = Clipped.generateClipppedId(device.id, parentPath);
							}
							addClipped(parentPath, child);
						}
						count++;
						// Logs progress once every 500 entries.
						if (count % 500 == 0) {
							Log.format(tag, "<count=%d> parsed child %s", count, child.toString());
						}
						child = null;
					}
					break;
				}
				default:
					break;
				}

				eventType = xmlPullParser.next();
			}
			Log.format(tag, "<count=%d> Loaded child %s", count, child);
			// Checks for cancellation before each folder write, so a cancel leaves no more writes
			// after the current one.
			for (Clipped folder : this.folders.values()) {
				if (!isContinue.get()) {

					break;
				}

				updateDabase(folder);
			}

			Clipped clipped = null;
			if (!isContinue.get()) {
				mDatabaseAgent.removeClipped(fullPath);
			} else {
				clipped = this.folders.get(fullPath);
			}
			return clipped;
		}

		/**
		 * Deleted folders are removed by path and deleted files by record; live entries are
		 * inserted when new and updated otherwise, with no status carried over.
		 */
		private void updateDabase(Clipped clipped) {
			if (clipped.deleted) {
				if (clipped.isFolder) {
					mDatabaseAgent.removeClipped(clipped.fullPath);
				} else {
					mDatabaseAgent.delete(clipped);
				}
			} else {
				Clipped clippedInDB = mDatabaseAgent.findClippedByPath(clipped.fullPath);
				if (null == clippedInDB) {
					mDatabaseAgent.insert((DatabaseBean) clipped);
				} else {
					mDatabaseAgent.update(clipped);
				}
			}
		}


	}

	/**
	 * Parses an XML folder listing on a background thread and splits it into pages of mPageSize
	 * entries. Each page is written as the text file name-page.txt in mDir, and getList reads
	 * pages back from those files. mCount, the page indexes, loaded and running are shared with
	 * callers under this object's monitor, and each page write and the end of parsing call
	 * notifyAll.
	 */
	private class WdFileXmlPageListProxy implements PageListProxy<WdFile> {
		/**
		 * The Java literal is a single backslash. It separates the five fields of each page-file
		 * line: path, name, folder flag, modified time and size.
		 */
		private final static String SPLITER = "\\";
		private final WdFileSystem mFileSystem;
		private final String mFullPath;
		private final int mPageSize;
		private Runnable mTask;
		private volatile PageList<?> mPageList;
		private WdHttpResponse mResponse;
		private File mDir;
		private String mName;
		private volatile boolean loaded = false;
		private volatile boolean running = true;
		/**
		 * Holds the entries of the page being filled. After parsing, it stays as page 0 only when
		 * the folder has fewer entries than one page.
		 */
		private ReleasableList<WdFile> mWdFiles;
		/**
		 * The next page number to write.
		 */
		private volatile int mCurrentPageIndex = 0;
		/**
		 * The last fully written page, or -1 before any page is written; getList waits on it.
		 */
		private volatile int mOverPageIndex = -1;
		/**
		 * Total entries parsed so far; size() reports it.
		 */
		private volatile int mCount = 0;

		public WdFileXmlPageListProxy(WdFileSystem fileSystem, String fullPath, File dir,
				String name, WdHttpResponse response) {
			// Runs on a pool thread and only reads the fields below, which the constructor sets
			// before it starts the task.
			this.mTask = new Runnable() {				
				@Override
				public void run() {					
					mWdFiles = mFileSystem.generateReleasableList(mFullPath);
					try {
						InputStream inputStream = mResponse.getInputStream();
						XmlPullParser xmlPullParser = Xml.newPullParser();
						xmlPullParser.setInput(inputStream, "UTF-8");
						WdFile wdFile = null;
						int eventType = xmlPullParser.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT && continueParse()) {
							String name = xmlPullParser.getName();						

							switch (eventType) {
							case XmlPullParser.START_DOCUMENT: {
								Log.d(tag, mName +  " > START_DOCUMENT >");
								break;
							}

							case XmlPullParser.START_TAG: {
								if ("entry".equals(name)) {
									wdFile = new WdFile();
									wdFile.mDatabaseAgent = mDatabaseAgent;
									wdFile.mDatabaseAgent = mDatabaseAgent;
									wdFile.setDevice(getCurrentDevice());

								}
								if (null != wdFile) {
									if ("name".equals(name)) {
										wdFile.name = xmlPullParser.nextText();
										// The name is joined onto fullPath, which at this point
										// must hold the "path" value, so the path element has to
										// come before the name.
										wdFile.fullPath = FileUtils.packageWdFilePath(wdFile.fullPath, wdFile.name);									
									} else if ("is_dir".equals(name)) {
										wdFile.isFolder = Boolean.parseBoolean(xmlPullParser
												.nextText());
									} else if ("path".equals(name)) {
										wdFile.fullPath = xmlPullParser.nextText();
									} else if ("mtime".equals(name)) {
										wdFile.modifiedDate = Long.parseLong(xmlPullParser
												.nextText());
									} else if ("size".equals(name)) {
										wdFile.size = Long.parseLong(xmlPullParser.nextText());
									}
								}
								break;
							}
							case XmlPullParser.END_TAG: {
								if ("entry".equals(name) && null != wdFile) {
									mWdFiles.add(wdFile);
									int count;
									// The count is updated under the monitor because size() reads
									// it from other threads.
									synchronized (WdFileXmlPageListProxy.this) {
										count = ++mCount;
									}
									// Each full page is flushed. With a page size of 256, the
									// 512th entry writes page 1, which sets mOverPageIndex to 1
									// and reports a size of 512.
									if (count % mPageSize == 0) {
										writeToFile(mWdFiles);
										fireSizeChanged((mOverPageIndex + 1)
												* mPageSize);
										mWdFiles.clear();
									}
									
									wdFile = null;
								} else if ("dir".equals(name)) {
									Log.d(tag, mName + " < END dir < mCount=" + mCount);
									if (mCount > mPageSize && mWdFiles.size() >= 0) {
										writeToFile(mWdFiles);
										mWdFiles.clear();
										mWdFiles = null;
										fireSizeChanged(mCount);
									} else if (mCount == mPageSize) {
										mWdFiles = null;
									} else {
										fireSizeChanged(mCount);
									}
								}
								break;
							}
							default:
								break;
							}
							eventType = xmlPullParser.next();
						}

						// Set when the loop ends, either at the end of the document or because the
						// PageList was closed; an exception skips it.
						synchronized (WdFileXmlPageListProxy.this) {
							loaded = true;
						}
					} catch (NumberFormatException e) {
						Log.e(tag, e.getMessage(), e);
					} catch (Exception e) {
						Log.e(tag, e.getMessage(), e);
					} finally {
						// The proxy owns the response from the constructor on and releases it once
						// here, whatever the outcome.
						if (null != mResponse) {
							mResponse.release();
						}
						
						// Wakes callers waiting in getList so they stop waiting for pages that
						// will never be written.
						synchronized (WdFileXmlPageListProxy.this) {
							running = false;
							WdFileXmlPageListProxy.this.notifyAll();
						}
					}
				}
			};

			this.mFileSystem = fileSystem;
			this.mFullPath = fullPath;
			this.mDir = dir;
			this.mName = name;
			this.mResponse = response;
			// Hosts given as an IP address get pages of 512 entries, and any other host gets pages
			// of 256.
			String host = ((HttpRequestBase) response.getRequest()).getURI().getHost();
			if (StringUtils.isIp(host)) {
				this.mPageSize = 512;
			} else {
				this.mPageSize = 256;
			}

			// Deletes earlier page files for the same base name before parsing starts, so getList
			// can't read pages from an older listing.
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return TextUtils.isEmpty(filename) ? false : filename.contains(mName);
				}
			};
			File[] files = mDir.listFiles(filter);
			if (null != files) {
				for (File file : files) {
					boolean result = file.delete();
					if (Log.DEBUG.get() && !result) {
						Log.w(tag, file.getAbsolutePath() + " is deleted failed!!!");
					}
				}
			}

			// Started last, after every field is set and old pages are removed.
			ThreadPool.excuteLongTask(mTask);
		}

		/**
		 * Does nothing until a PageList has been attached through setPageList.
		 */
		private void fireSizeChanged(int size) {
			if (null != mPageList) {
				mPageList.notificationSizeChange(size);
			}
		}

		private String getFileName(int page) {
			return mName + "-" + page + ".txt";
		}

		/**
		 * Writes one line per entry to the current page file. In finally, the page counts as done
		 * even if the write failed: mOverPageIndex takes the page just written, mCurrentPageIndex
		 * moves on, and waiters are woken.
		 */
		private void writeToFile(List<WdFile> wdFiles) throws IOException {
			Writer writer = null;
			int pageNumber;
			synchronized (WdFileXmlPageListProxy.this) {
				pageNumber = mCurrentPageIndex;
			}
			try {
				File file = new File(mDir, getFileName(pageNumber));
				writer = new BufferedWriter(new FileWriter(file));
				for (WdFile wdFile : wdFiles) {
					writer.write(wdFile.fullPath);
					writer.write(SPLITER);
					writer.write(wdFile.name);
					writer.write(SPLITER);
					writer.write(wdFile.isFolder + "");
					writer.write(SPLITER);
					writer.write(wdFile.modifiedDate + "");
					writer.write(SPLITER);
					writer.write(wdFile.size + "");
					writer.write("\n");
				}
			} finally {
				if (null != writer) {
					writer.close();
				}
				synchronized (WdFileXmlPageListProxy.this) {
					this.mOverPageIndex = this.mCurrentPageIndex++;	
					notifyAll();
				}
			}
		}

		@Override
		public int getPageSize() {
			return mPageSize;
		}

		/**
		 * Blocks while the page is not written and the parser is running. Page 0 with fewer
		 * entries than a page comes from the live list; any other page is read back from its file,
		 * and a missing file gives an empty list.
		 */
		@Override
		public ReleasableList<WdFile> getList(int pageNumber)
				throws ResponseException {
			Device currentDevice = getCurrentDevice();
			DatabaseAgent databaseAgent = mDatabaseAgent;

			synchronized (this) {
				while (pageNumber > this.mOverPageIndex && running) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
				Log.format(tag, "<< pageNumber: %d;  mOverPageIndex: %d; running: %b", pageNumber, mOverPageIndex, running);
				// After parsing ends without reaching the page, page 0 is still allowed, because
				// short listings never write a page file.
				if (pageNumber > this.mOverPageIndex && pageNumber != 0) {
					throw new IllegalArgumentException("pageNumber[" + pageNumber + "] > mOverPageIndex[" + this.mOverPageIndex + "]");
				}
			}
			ReleasableList<WdFile> cache = null;
			// This list is shared with the parser, not copied.
			if (pageNumber == 0 && mCount < mPageSize && null != this.mWdFiles) {				
				cache = this.mWdFiles;
			} else {
				File file = new File(mDir, getFileName(pageNumber));
				if (!file.exists()) {
					Log.format(tag, ">> pageNumber: %d;  mOverPageIndex: %d; running: %b", pageNumber, mOverPageIndex, running);
					Log.d(tag, file.getAbsolutePath() + " is NOT EXIST!");
					return mFileSystem.generateReleasableList(mFullPath);
				}

				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(file));
					cache = mFileSystem.generateReleasableList(mFullPath);					
					String line;
					while ((line = reader.readLine()) != null) {
						if (TextUtils.isEmpty(line)) {
							continue;
						}

						// parsing the data
						String[] fileds = StringUtils.split(line, SPLITER);
						// A malformed line is only logged here.
						if (null == fileds || fileds.length < 5) {
							Log.w(tag, "ERROR data: " + line);
						}

						int i = 0;
						WdFile wdFile = new WdFile();
						wdFile.fullPath = fileds[i++];
						wdFile.name = fileds[i++];
						try {
							wdFile.isFolder = Boolean.parseBoolean(fileds[i++]);
							wdFile.modifiedDate = Long.parseLong(fileds[i++]);
							wdFile.size = Long.parseLong(fileds[i++]);
						} catch (NumberFormatException e) {
							Log.e(tag, line + "\n" + e.getMessage(), e);
						}

						wdFile.setDevice(currentDevice);
						wdFile.mDatabaseAgent = databaseAgent;
						// Entries read back from a page go through checkAndAddTask, the same as
						// the JSON and share listings.
						checkAndAddTask(wdFile);
						cache.add(wdFile);
					}
				} catch (IOException e) {
					throw new ResponseException(e);
				} finally {
					if (null != reader) {
						try {
							reader.close();
						} catch (IOException e) {
							Log.e(tag, e.getMessage(), e);
						}
					}
				}
			}

			return cache;
		}

		/**
		 * Parsing continues until a PageList is attached and then closed.
		 */
		private synchronized boolean continueParse() {
			return mPageList == null || !mPageList.isClosed();
		}

		@Override
		public synchronized void setPageList(PageList loader) {
			this.mPageList = loader;
		}

		@Override
		public synchronized int size() {
			return mCount;
		}

		@Override
		public synchronized boolean isLoaded() {
			return loaded;
		}		
	}

	/**
	 * Forwards the call to getFileInfoList unchanged.
	 */
	@Override
	public ClippedResultSet getMetaDBInfoList(String fullPath, Map<String, String> params)
			throws ResponseException {
		ClippedResultSet clippedResultSet = getFileInfoList(fullPath, params);
		return clippedResultSet;
	}

	/**
	 * Reads metadb_info as JSON into a flat list: folders first, then files, each with its deleted
	 * flag, plus the generated time as the start time. Paths are built as path + "/" + name, so
	 * path "/a" with name "b" gives "/a/b". An empty body throws ResponseException(668), and a
	 * null or unsuccessful response returns null.
	 */
	public ClippedResultSet getFileInfoList(String fullPath, Map<String, String> params)
			throws ResponseException {
		Device currentDevice = getCurrentDevice();
		if (null == currentDevice || !mNetworkManager.hasConnectivity() || TextUtils.isEmpty(fullPath)) {
			return null;
		}

		WdHttpResponse response = null;
		ClippedResultSet clippedResultSet = null;
		try {
			RetryTask task = new RetryTask(currentDevice) {
				@Override
				public WdHttpResponse doExecute(WdHttpClient client, Device currentDevice, String baseUrl)
						throws IOException {
					String path = UrlConstant.encodePath(fullPath);
					String url = UrlConstant.format(
							"%s/api/1.0/rest/metadb_info%s?format=${FORMAT}", baseUrl, path);
					url = UrlConstant.appendAuth(url, currentDevice.deviceUserId,
							currentDevice.deviceUserAuth);
					return client.executeGet(url, params);
				}
			};
			response = task.execute();
			if (null != response) {
				response.getAndCheckStatusCode(2);
				if (response.isSuccess()) {
					clippedResultSet = new ClippedResultSet();
					ArrayList<WdFile> list;
					String string = response.getSimpleString();
					if (TextUtils.isEmpty(string)) {
						Log.w(tag, "JSON string is null!");
						throw new ResponseException(668);
					}

					JSONObject obj = new JSONObject(string);
					JSONObject metadbInfo = obj.getJSONObject("metadb_info");
					list = new ArrayList<WdFile>();
					if (null != params) {
						String dirs = params.get("dirs");
					}
					long startTime = metadbInfo.getLong("generated_time");
					clippedResultSet.setStartTime(startTime);
					JSONArray dirsJSonArray = metadbInfo.getJSONArray("dirs");
					for (int i = 0; i < dirsJSonArray.length(); i++) {
						JSONObject json = dirsJSonArray.getJSONObject(i);
						String path = json.getString("path");
						String name = json.getString("name");
						WdFile wdFile = new WdFile();
						wdFile.isFolder = true;
						wdFile.fullPath = path + "/" + name;
						wdFile.name = name;
						wdFile.deleted = json.getBoolean("deleted");
						wdFile.setDevice(currentDevice);
						list.add(wdFile);
					}

					JSONArray filesJSonArray = metadbInfo.getJSONArray("files");
					for (int i = 0; i < filesJSonArray.length(); i++) {
						JSONObject json = filesJSonArray.getJSONObject(i);
						String path = json.getString("path");
						String name = json.getString("name");
						WdFile wdFile = new WdFile();
						wdFile.isFolder = false;
						wdFile.fullPath = path + "/" + name;
						wdFile.name = name;
						wdFile.size = json.getLong("size");
						wdFile.modifiedDate = json.getLong("modified");
						wdFile.deleted = json.getBoolean("deleted");
						wdFile.setDevice(currentDevice);
						list.add(wdFile);
					}
					clippedResultSet.setFileInfoList(list);
				}
			}
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (ResponseException e) {
			throw e;
		} catch (JSONException e) {
			throw new ResponseException(e);
		} catch (Exception e) {
			Log.e(tag, "getFileInfo", e);
			throw new ResponseException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}

		return clippedResultSet;
	}

	/**
	 * Only builds the URL and sends no request. On Wi-Fi or when mIsAVD is set, it uses the LAN
	 * address if the network state reports a LAN and the WAN address otherwise. Without Wi-Fi it
	 * always uses the WAN address. Throws IllegalArgumentException when there is no current
	 * device.
	 */
	@Override
	public String getStreamingUrl(String fullPath) throws UnsupportedEncodingException {
		Device currentDevice = getCurrentDevice();
		if (null == currentDevice) {
			throw new IllegalArgumentException("Device is NULL!");
		}
		String url = null; 
		if (mNetworkManager.hasWifi() || mIsAVD) {
			if (mNetworkState.isLan()) {				
				url = currentDevice.getLanUrl();
			} else {
				url = currentDevice.getWanUrl(true);
			}
		} else {
			url = currentDevice.getWanUrl(true);
		}

		String path = UrlConstant.encodePath(fullPath);
		String formatUrl = UrlConstant.format(
				"%s/api/1.0/rest/file_contents%s?format=${FORMAT}", url, path);
		return formatUrl;
	}

	/**
	 * Fetches the file count and total size for a folder into a Clipped made from wdFile. When the
	 * preconditions fail, that unfilled Clipped is returned instead of null. A null response
	 * returns null, and an empty body throws ResponseException(668).
	 */
	@Override
	public Clipped getMetaDBSummary(final WdFile wdFile, final Map<String, String> params)
			throws ResponseException {
		Device currentDevice = getCurrentDevice();
		final Clipped clipped = new Clipped(wdFile);
		if (null == currentDevice
				|| !mNetworkManager.hasConnectivity()|| wdFile == null || TextUtils.isEmpty(wdFile.fullPath)) {
			return clipped;
		}

		WdHttpResponse response = null;
		try {
			RetryTask task = new RetryTask(currentDevice) {
				@Override
				public WdHttpResponse doExecute(WdHttpClient client, Device currentDevice, String baseUrl)
						throws IOException {
					String path = UrlConstant.encodePath(wdFile.fullPath);
					String url = UrlConstant.format(
							"%s/api/1.0/rest/metadb_summary%s?format=${FORMAT}", baseUrl, path);
					url = UrlConstant.appendAuth(url, currentDevice.deviceUserId,
							currentDevice.deviceUserAuth);
					return client.executeGet(url, params);
				}
			};
			response = task.execute();
			if (null != response) {
				response.getAndCheckStatusCode(2);
				if (response.isSuccess()) {
					String string = response.getSimpleString();
					if (TextUtils.isEmpty(string)) {
						Log.w(tag, "JSON string is null!");
						throw new ResponseException(668);
					}
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + string);
					}
					JSONObject obj = new JSONObject(string);
					JSONObject dir = obj.getJSONObject("metadb_summary");
					// A missing or invalid file_count is stored as 0 and only logged, so a partial
					// summary still returns.
					try {						
						clipped.fileCount = dir.getInt("file_count");						
					} catch (Exception e) {
						clipped.fileCount = 0;
						Log.w(tag, "get metadb_summeary file_count exception --> " + e.getMessage());
					}
					
					// Size is handled the same way, with 0 standing in for a missing value.
					try {
						clipped.size = dir.getLong("size");
					} catch (Exception e) {
						clipped.size = 0;
						Log.w(tag, "get metadb_summeary size exception --> " + e.getMessage());
					}
				}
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
			throw new ResponseException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}

		return clipped;
	}
}
