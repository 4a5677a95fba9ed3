package com.selrovik.wd2go.core;

import android.graphics.Bitmap;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.model.ClippedResultSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * Base contract for MediaAgent, SearchAgent, ShareLinkingAgent, SystemFirmwareAgent and
 * SystemReportingAgent, so every method added here must be implemented by each of them.
 */
public interface OrionDeviceAgent {
	/**
	 * Set device service instance of WdFilesApplication
	 */
	public void setWdFilesApplication(WdFilesApplication application);

	/**
	 * Set file cache manager instance
	 */
	public void setCacheManager(WdActivityManager fileCacheManager);
	
	/**
	 * Set file download manager instance
	 */
	public void setDownloadManager(WdActivityTaskManager DownloadManager);
	

	/**
	 * Set network manager instance
	 */
	public void setNetworkManager(NetworkManager networkManager);

	/**
	 * Set database agent instance
	 */
	public void setDatabaseAgent(DatabaseAgent databaseAgent);

	/**
	 * Get connection mode of the device
	 */
	public String getConnectionMode(Device device);

	/**
	 * Verify network connection for both Local and Cloud
	 */
	public void verifyConnection();

	/**
	 * Get URL to login on Cloud
	 */
	public String getAuthUrl() throws ResponseException;
	
	/**
	 * Get account list for Cloud or Local login
	 */
	public List<LocalUser> getDeviceUsers(Device device) throws ResponseException;

	/**
	 * Authenticate with Local Account or Cloud
	 */
	public boolean login(Device device) throws ResponseException;
	
	/**
	 * Whether login successfully
	 */
	public boolean startAuthentication(Device device, WdFilesApplication application) throws ResponseException;

	/**
	 * Logout
	 */
	public boolean logout(Device device) throws ResponseException;
	
	/**
	 * Create a user account
	 */	
	public boolean addUser(Device device, String user, String password, String email) throws ResponseException;
	
	/**
	 * delete a user account
	 */
	public boolean deleteUser(Device device, String user) throws ResponseException;
	
	/**
	 * Register device with Cloud account
	 */	
	public boolean registDevice(Device device, Map<String, String> headParams) throws ResponseException;
	
	
	/**
	 * Enable remote access on Device
	 */
	public void enableRemoteAccess(Device device) throws ResponseException;
	

	/**
	 * Generate Cloud Device instance. though this device may not exists actually.
	 */	
	public Device generateCloudDevice();


	/**
	 * Delete a registered device on Cloud
	 */
	public boolean deleteDevice(Device device) throws ResponseException;
	
	/**
	 * Whether device is in local area network
	 */
	public boolean isInLan(Device device);
	
	/**
	 * release meaning everything related with Web, including set up flag.
	 * this method equals or similar to logout.
	 */
	public void release();
	
	/**
	 * Get device's file list
	 * @throws ResponseException 
	 */
	public ReleasableList<WdFile> getFileList(WdFile wdFile) throws ResponseException;

	/**
	 * Get media count of a folder for all types with filters
	 */
	public int getMediaCount(WdFile wdFile, Map<String, String> filters) throws ResponseException;
	
	/**
	 * Get media's db info list
	 * @throws ResponseException 
	 */
	public ClippedResultSet getMetaDBInfoList(WdFile wdFile, Map<String, String> filters) throws ResponseException;

	/**
	 * Get media Summary by album, artist, genre
	 */
	public WdActivity getMetaDBSummary(WdFile wdFile) throws ResponseException;

	/**
	 * Get file read only attribute
	 */
	public ReleasableList<WdFile> getReadOnlys(WdFile wdFile) throws ResponseException;

	/**
	 * Get file share information in host
	 */
	public ReleasableList<WdFile> getShares(WdFile wdFile) throws ResponseException;

	/**
	 * Get file by the full path
	 * @param WdFile wdFile - the local file path
	 * @throws ResponseException 
	 */
	public WdFile getFile(WdFile wdFile) throws ResponseException;
	
	/**
	 * Get the unused space by device
	 */
	public long getUnusedSpace(Device device) throws ResponseException;

	/**
	 * Get device internal name
	 */	
	public String getDeviceName(Device device) throws ResponseException;
	
	/**
	 * Get device upgrade status	 
	 */	
	public FirmwareUpdate getFirmwareUpdateStatus(Device device) throws ResponseException ;
	
	/**
	 * Get device current firmware version
	 */
	public String getFirmwareVersion(Device device);
	
	/**
	 * Get device firmware new version
	 */
	public String getNewFirmwareVersion(Device device);
	
	/**
	 * Get device status of updating firmware,
	 */	
	public boolean isDeviceUpgradeFinished(Device device) throws ResponseException;
	
	/**
	 * upgrade new firmware
	 */
	public boolean upgradeNewFirmware(Device device, long time, WdProgressBarListener listener) throws ResponseException;
	
	/**
	 * Get the music info, such as the album cover, music title and so on
	 */	
	public MusicInfo getMusicInfo(WdActivity request, int memKB);
	
	/**
	 * Get downloadable music streaming url
	 * @throws ResponseException 
	 * @throws UnsupportedEncodingException 
	 */
	public String getStreamingUrl(WdFile wdFile) throws UnsupportedEncodingException, ResponseException;
	
	/**
	 * Delete a file
	 */
	public void deleteFile(WdActivity request) throws ResponseException;
	
	/**
	 * Copy a file
	 */
	public boolean copyFile(WdActivity object) throws ResponseException;
	
	/**
	 * Check if copy a file exceeds the thread work queue size
	 */	
	public boolean checkCopyFileLimitation(WdActivity request) throws ResponseException;
	
	/**
	 * download function with both Local File and Inputstream
	 */
	public long downloadFile(WdActivity request, WdProgressBarListener listener) throws ResponseException;
	/**
	 * The caller owns output and must close it. Offset and streamSize are long, so positions
	 * beyond Integer.MAX_VALUE are representable.
	 */
	public long downloadStream(WdActivity request, OutputStream output, long offset, long streamSize, 
			WdProgressBarListener listener) throws ResponseException;
	
	/**
	 * Generate download URL with proper fields for download processing
	 */
	public WdActivity parseAndGenerateClipped(WdFile wdFile, Map<String, String> filters, AtomicBoolean isShareUrl, 
			boolean clippedCache) throws ResponseException;

	/**
	 * Generate public Move file URL
	 */
	public WdActivity parseAndGenerateMove(WdActivity request, Map<String, String> filters, AtomicBoolean isShareUrl, 
			boolean clippedCache) throws ResponseException;

	/**
	 * Generate public saveAs file URL
	 */
	public WdActivity parseAndGenerateSaveAs(WdFile wdFile, Map<String, String> filters, String folder, AtomicBoolean isShareUrl) 
			throws ResponseException;
	
	/**
	 * function to rename a file
	 */
	public void renameFile(WdActivity request) throws ResponseException;
	
	/**
	 * function to get email link
	 */
	public String getEmailLink(WdActivity request) throws ResponseException;
	
	/**
	 * function to create a new folder
	 */
	public String newFolder(WdActivity request) throws ResponseException;
	
	/**
	 * function to move file
	 */
	public boolean moveFile(WdActivity action) throws ResponseException;
	
	/**
	 * function AutoSync Clipped Tree between server and client
	 */
	public AutoSyncResultSet syncClippedTree(long ajaxKey, WdActivity wdFile, Map<String, String> params) throws ResponseException;
	
	/**
	 * function to upload file
	 */	
	public boolean uploadFile(WdActivity request, WdProgressBarListener listener) throws ResponseException;
	
	/**
	 * function to search files
	 */
	public ReleasableList<WdFile> getSearchResultList(WdFile wdFile, String keyword) throws ResponseException;
	
	/**
	 * function to get thumbnail as Stream
	 */	
	public InputStream downloadThumbnailStream(WdFile request);
	
	/**
	 * function to get thumbnail as Bitmap
	 */	
	public Bitmap downloadThumbnail(WdFile request);
	
	/**
	 * function to get thumbnail as File
	 */	
	public File downloadThumbnail(WdFile request, File dest);
	
	/**
	 * A helper class override AbstractContentBody, and send raw bytes as an entity or a boundary.
	 */	
	public static class ByteArrayBody extends AbstractContentBody {
	    /**
	     * The array is stored as passed, not copied. Changing it after construction changes what
	     * writeTo sends and what getContentLength reports.
	     */
	    private final byte[] data;
	    private final String filename;

	    /**
	     * @param data the raw file contents.
	     */
	    public ByteArrayBody(final byte[] data, final String mimeType, final String filename) {
	        // Java requires the super call first, so the MIME type reaches the superclass before
	        // data is checked.
	        super(mimeType);
	        // Rejected here because writeTo and getContentLength dereference data without a check.
	        if (data == null) {
	            throw new IllegalArgumentException("byte[] may not be null");
	        }
	        this.data = data;
	        this.filename = filename;
	    }

	    public ByteArrayBody(final byte[] data, final String filename) {
	        // Without a MIME type the body defaults to application/octet-stream.
	        this(data, "application/octet-stream", filename);
	    }

	    public String getFilename() {
	        return filename;
	    }

	    /**
	     * Writes the whole array in one call and neither flushes nor closes out, which stays with
	     * the caller.
	     */
	    public void writeTo(final OutputStream out) throws IOException {
	        out.write(this.data);
	    }

	    /**
	     * Raw bytes carry no text charset, so none is reported.
	     */
	    public String getCharset() {
	        return null;
	    }

	    /**
	     * The length is known before writing, for example 1024 for a 1024-byte array.
	     */
	    public long getContentLength() {
	        return this.data.length;
	    }

	    /**
	     * Bytes go out unencoded.
	     */
	    public String getTransferEncoding() {
	        return "binary";
	    }
	}
	
	/**
	 * A Semaphore ArrayList, recycle the buffer manually
	 */
	public static class ArrayReleasableList<E> extends ArrayList<E> implements ReleasableList<E> {
		private static final long serialVersionUID = 1L;
		/**
		 * Atomic, so acquire and release from different threads do not lose updates. Nothing
		 * blocks, and nothing stops the count from going below zero, so pair every acquire with
		 * exactly one release.
		 */
		private final AtomicInteger count = new AtomicInteger(0);
		private final String fullpath;
		/**
		 * Set once at construction and never reset. Clearing the dirty flag does not make an old
		 * list fresh again.
		 */
		private long mCreatedTime = System.currentTimeMillis();
		private AtomicBoolean mDirty = new AtomicBoolean(false);

		public ArrayReleasableList(String fullpath) {
			super();
			this.fullpath = fullpath;
		}

		public ArrayReleasableList(String fullpath, int capacity) {
			super(capacity);
			this.fullpath = fullpath;
		}

		/**
		 * ArrayList copies the elements of the collection, so later changes to that collection do
		 * not show up here.
		 */
		public ArrayReleasableList(String fullpath, Collection<? extends E> collection) {
			super(collection);
			this.fullpath = fullpath;
		}

		public void acquire() {
			count.incrementAndGet();
		}

		public void release() {
			count.decrementAndGet();
		}

		public int getSemaphore() {
			return count.get();
		}

		public String getFullpath() {
			return fullpath;
		}

		/**
		 * Expired one day after creation, or when marked dirty
		 */
		public boolean isExpired() {
			// 86400000 ms = 24 × 60 × 60 × 1000, which is one day. This uses the wall clock, so
			// changing the device time shifts expiry.
			return System.currentTimeMillis() - mCreatedTime > 86400000L
					|| isDirty();
		}

		public boolean isDirty() {
			return mDirty.get();
		}

		/**
		 * Only affects the dirty half of isExpired; age still counts.
		 */
		public void setDirty(boolean dirty) {
			this.mDirty.set(dirty);
		}
	}

	public static class CancelledException extends Exception {
		private static final long serialVersionUID = 1L;

			/**
			 * Records the amount downloaded at the point of cancellation. The field is public and
			 * can be changed after the exception is thrown.
			 */
			public CancelledException(long downloaded) {
			super();
			this.mDownloaded = downloaded;
		}

		public long mDownloaded;
	}

}
