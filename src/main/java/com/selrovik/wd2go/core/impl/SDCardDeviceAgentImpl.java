/*
 * Presents the phone's own storage as a device named "SDCard". It records that device and its type
 * in the database, lists card folders as WdFile entries, and runs rename, copy, move, delete and
 * new-folder operations directly on java.io.File. The database agent and cache manager arrive
 * through setters, and the application object arrives through startAuthentication or
 * setWdFilesApplication. getFileList, getSDCardFolder and loadSdCard read the "SDCard" device row
 * that generateCloudDevice writes. Listing flows from getFileList, which picks the root entries,
 * into loadSdCard, which wraps each child file in a completed WdActivity and takes its WdFile.
 * Many interface members that a local card has no use for return fixed null, false or zero values,
 * or do nothing.
 */
package com.selrovik.wd2go.core.impl;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdActivityManager;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.model.ClippedResultSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MP3InfoParserTools;
import com.selrovik.wd2go.util.MimeTypeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SDCardDeviceAgentImpl implements OrionDeviceAgent {

	private static final String tag = Log.getTag(SDCardDeviceAgentImpl.class);
	
	private DatabaseAgent mDatabaseAgent;
	/**
	 * Set only through startAuthentication or setWdFilesApplication. Listing the root and
	 * renameFile read it, so one of those must run first.
	 */
	private WdFilesApplication mWdFilesApplication;
	/**
	 * Supplies the free-space figure and the download directory that getMusicInfo writes into.
	 */
	private WdActivityManager mCacheManager;

	public SDCardDeviceAgentImpl() {
	}

	@Override
	public void setDatabaseAgent(DatabaseAgent databaseAgent) {
		this.mDatabaseAgent = databaseAgent;
	}

	@Override
	public void setCacheManager(WdActivityManager cacheManager) {
		this.mCacheManager = cacheManager;
	}
	
	@Override
	public void setDownloadManager(WdActivityTaskManager downloadManager) {
	}

	@Override
	public void setNetworkManager(NetworkManager networkManager) {
	}

	/**
	 * Upserts the "SDCard" device type and device rows and returns the device object. Repeated
	 * calls update the same rows instead of adding new ones.
	 */
	@Override
	public Device generateCloudDevice() {

		String deviceTypeDetail = "SDCard";
		mDatabaseAgent.getDeviceById(deviceTypeDetail);
		String deviceTypeID = "SDCard";
		DeviceType dt = DeviceType.generateDeviceType(deviceTypeID);
		// deviceType table.
		if (mDatabaseAgent.getDeviceTypeById(dt.id) == null)
			mDatabaseAgent.insert(dt);
		else
			mDatabaseAgent.update(dt);
		Device d = new Device();
		// Device table
		d.id = "SDCard";
		d.deviceType = dt;
		d.deviceTypeId = dt.id;
		d.orionDeviceId = "SDCard";
		d.deviceName = GlobalConstant.SDCARD_DEVICE_NAME;
		d.deviceUserId = "SDCard";
		d.deviceUserAuth = "SDCard";
		Date date = new Date();
		long time = date.getTime();
		// Converts milliseconds to whole seconds by integer division, so 12 345 ms becomes 12.
		time = time / 1000;
		d.createdDate = time;

		// Insert when the row is absent, otherwise update; the same id therefore always maps to a
		// single row.
		if (mDatabaseAgent.getDeviceById(d.id) == null)
			mDatabaseAgent.insert(d);
		else
			mDatabaseAgent.update(d);

		return d;
	}

	/**
	 * Any failure from the cache manager is logged and rethrown wrapped in ResponseException.
	 */
	@Override
	public long getUnusedSpace(Device device) throws ResponseException {
		long unused = 0;
		try {
			unused = mCacheManager.getSdcardFreeSize();
		} catch (IllegalStateException e) {
			Log.i(tag, "Couldn't get unused Space from  Dropbox:" + e.getLocalizedMessage());
			throw new ResponseException(e);
		} catch (Exception e) {
			Log.i(tag, "getUnusedSpace", e);
			throw new ResponseException(e);
		}
		return unused;
	}
	
	/**
	 * A non-root folder is listed directly. The root is resolved to the card paths reported by
	 * FileUtils.getSdcards, and the first path is treated as internal storage.
	 */
	@Override
	public ReleasableList<WdFile> getFileList(WdFile folder) throws ResponseException {
		try{
			if (!folder.isRoot()) {
				return loadSdCard(folder);
			}
			
			String[] sdcard = FileUtils.getSdcards(!FileUtils.isSamsungDevice(), FileUtils.isSamsungDevice());
			// With a single card, the root shows that card's contents directly instead of one
			// extra folder level.
			if(sdcard.length == 1) {
				/**
				 * There is only one internal SDCard.
				 */
				WdFile wdfile = getSDCardFolder(sdcard[0]);
				wdfile.name = mWdFilesApplication.getString(R.string.upload_sdcard);
				wdfile.size = 0;
				return loadSdCard(wdfile);
			}
			
			// Only the first two paths become entries; any further ones are not shown. An empty
			// array fails at index 0, and the catch below turns that into ResponseException.
			String internalPath = sdcard[0];
			String externalPath = sdcard[1];
			
			WdFile internalSDCard = getSDCardFolder(internalPath);
			internalSDCard.name = GlobalConstant.SDCARD_INTERNAL;
			internalSDCard.size = 0;
			WdFile externalSDCard = getSDCardFolder(externalPath);
			externalSDCard.name = GlobalConstant.SDCARD_EXTERNAL;
			externalSDCard.size = 0;
			
			ArrayReleasableList<WdFile> files = new ArrayReleasableList<WdFile>("/");
			files.add(internalSDCard);
			files.add(externalSDCard);
			File parentfile = new File(externalPath);
			WdFile parentFolder = getSDCardFolder(parentfile.getParentFile().getAbsolutePath());
			parentFolder.name = mWdFilesApplication.getString(R.string.upload_sdcard);
			
            return files;
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			throw new ResponseException(e);
		}
    }
	

	@Override
	public ReleasableList<WdFile> getShares( WdFile prefixFile) throws ResponseException {
		return getFileList(prefixFile);
	}

	/**
	 * If the old file is missing or renameTo fails, nothing happens and no exception is raised.
	 * uploadPath serves as the full new path.
	 */
	@Override
	public void renameFile(WdActivity file) throws ResponseException {
		final String oldPath = file.fullPath;
		final File oldFile = new File(oldPath);
		if (oldFile.exists()) {
			File newFile = null;
			boolean renamed = false;
			String newPath = null;
			newPath = file.uploadPath;
			newFile = new File(newPath);
			renamed = oldFile.renameTo(newFile);
			if (renamed) {
					try {
						// The image row for the old path is removed first; a failure here is only
						// logged, so the rename still stands.
						mWdFilesApplication.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								MediaStore.MediaColumns.DATA + "=?", new String[] { oldPath });
					} catch (Exception e) {
						Log.e(tag, e.getMessage());
					}
					String[] files = { newPath };
					String[] mimeType = { MimeTypeUtils.getMimeType(newPath) };
					// Both paths are scanned so the media store indexes the new file and notices
					// that the old one is gone.
					MediaScannerConnection.scanFile(mWdFilesApplication, files, mimeType, null);
					String[] oldfiles = { oldPath };
					String[] oldmimeType = { MimeTypeUtils.getMimeType(oldPath) };
					MediaScannerConnection.scanFile(mWdFilesApplication, oldfiles, oldmimeType, null);
			}
		}
	}

	@Override
	public void deleteFile(WdActivity file) throws ResponseException {
		try {

			FileUtils.deleteAll(new File(file.fullPath));

		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			throw new ResponseException(e);
		}

	}

	/**
	 * Copies a file or a whole tree, creating destination folders first. It returns false at the
	 * first child that fails, and anything already copied stays in place.
	 */
	private boolean copy(File src, File dest) {
		if (src.isDirectory()) {
			if (!dest.exists() && !dest.mkdirs()) {
				return false;
			}
			File[] files = src.listFiles();
			for (File srcFile : files) {
				File destFile = new File(dest, srcFile.getName());
				if (!copy(srcFile, destFile)) {
					return false;
				}
			}
			if (!dest.exists()) {
				return dest.mkdirs();
			} else {
				return true;
			}
		} else {
			return FileUtils.copyTo(src, dest, new AtomicBoolean(true));
		}
	}

	/**
	 * Copies fullPath to uploadPath, which names the destination itself rather than its parent
	 * folder.
	 */
	@Override
	public boolean copyFile(WdActivity file) throws ResponseException {
		try {
			boolean success = true;
				File srcFile = new File(file.fullPath);
				File destFile = new File(file.uploadPath);
				success = copy(srcFile, destFile);
			return success;
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			throw new ResponseException(e);
		}
	}

	@Override
	public boolean checkCopyFileLimitation(WdActivity aFile)
			throws ResponseException {
		return false;
	}

	/**
	 * The source is deleted only after the copy succeeds, so a failed copy leaves it intact. true
	 * means both the copy and the delete succeeded.
	 */
	@Override
	public boolean moveFile(WdActivity file) throws ResponseException {
		boolean success = false;
		try {

				success = copyFile(file);
				if (success) {
						success = FileUtils.deleteAll(new File(file.fullPath));
				}

		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			throw new ResponseException(e);
		}
		return success;
	}

	/**
	 * Returns "" when the folder exists or was created. It returns null when the parent is missing
	 * or not writable, or when mkdirs fails.
	 */
	@Override
	public String newFolder(WdActivity file) throws ResponseException {
		try {
			File parentFile = new File(FileUtils.getParent(file.fullPath));
			if (parentFile.exists() && parentFile.canWrite()) {
				String strFolderName = FileUtils.getName(file.fullPath);
				File newFolder = new File(parentFile, strFolderName);
				if (newFolder.exists() || newFolder.mkdirs()) {
					return "";
				}
			}
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			throw new ResponseException(e);
		}
		return null;
	}

	@Override
	public String getEmailLink(WdActivity file) throws ResponseException {
		return getEmailLink(file.getDevice(), file.fullPath);
	}

	/**
	 * Prepares a local copy of the file in the download directory and parses its music metadata.
	 * It returns null when no such copy exists.
	 */
	@Override
	public MusicInfo getMusicInfo(WdActivity file, int notification) {
		File tempFile = new File(mCacheManager.getDownloadDir(), file.name);
		try {
			// Comparing canonical paths keeps a file that already sits at the temp location from
			// being opened for writing, which would truncate it before it is read.
			if (!tempFile.getCanonicalFile().equals(new File(file.fullPath).getCanonicalFile())) {
				FileOutputStream fos = new FileOutputStream(tempFile);
				// Requests a total of 81 920 bytes (80 KiB) into the temp file, enough for leading
				// tags.
				downloadStream(file, fos, 0, 81920L, null);
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
		}

		return tempFile.exists() ? MP3InfoParserTools.pareseMusicInfo(tempFile, mCacheManager.getDownloadDir(), notification) : null;
	}
	@Override
	public WdActivity parseAndGenerateClipped(WdFile parent,
			Map<String, String> result, AtomicBoolean isCanceled,
			boolean isNeedInputName) throws ResponseException {
		
		return null;
	}

	@Override
	public boolean registDevice(Device device, Map<String, String> params)
			throws ResponseException {
		return false;
	}

	/**
	 * Only records the application object that later listing and renaming need; it always reports
	 * success.
	 */
	@Override
	public boolean startAuthentication(Device device, WdFilesApplication application) throws ResponseException {
		setWdFilesApplication(application);
		return true;
	}
	
	/**
	 * Fails only for a null device. There is no credential to check for local storage.
	 */
	@Override
	public boolean login(Device device) throws ResponseException {
		if (device == null) {
			Log.e(tag, "device is NULL!");
			return false;
		}
		return true;
	}
	

	/**
	 * Delegates to logout, which always returns true.
	 */
	@Override
	public boolean deleteDevice(Device device) throws ResponseException {
		return logout(device);
	}


	@Override
	public InputStream downloadThumbnailStream( WdFile file) {
		return null;
	}

	@Override
	public WdActivity getMetaDBSummary( WdFile file) throws ResponseException {
		return file.getWdActivity();
	}
	
	@Override
	public WdFile getFile(WdFile file) throws ResponseException {
		return file;
	}

	@Override
	public boolean uploadFile(WdActivity file, WdProgressBarListener progressListener) throws ResponseException {
		return true;
	}

	@Override
	public void verifyConnection() {
	}

	@Override
	public Bitmap downloadThumbnail(final WdFile wdFile) {
		return null;
	}

	@Override
	public File downloadThumbnail(final WdFile wdFile, final File thumbnailDir) {
		return null;
	}

	@Override
	public String getConnectionMode(Device device) {
		return null;
	}

	@Override
	public String getDeviceName(Device device) throws ResponseException {
		return null;
	}

	@Override
	public void enableRemoteAccess(Device deviceifo) {
	}

    @Override
    public String getStreamingUrl(WdFile file) throws UnsupportedEncodingException, ResponseException {
        return null;
    }

    @Override
    public ClippedResultSet getMetaDBInfoList(WdFile root, Map<String, String> params) throws ResponseException {
        return null;
    }

    @Override
    public int getMediaCount(WdFile root, Map<String, String> params) throws ResponseException {
		return 0;
	}

	@Override
	public AutoSyncResultSet syncClippedTree(long current, WdActivity clipped, Map<String, String> params) throws ResponseException {
		return null;
	}
	
    @Override
    public WdActivity parseAndGenerateMove(WdActivity parent,
            Map<String, String> result, AtomicBoolean isCanceled,
            boolean isNeedInputName) throws ResponseException {
        return null;
    }


	@Override
	public long downloadStream(WdActivity file, OutputStream os, long who,
			long total, WdProgressBarListener progress)
			throws ResponseException {
		return 0;
	}


	@Override
	public boolean addUser(Device device, String userName, String pwd, String userType) {
		return false;
	}


	@Override
	public boolean deleteUser(Device device, String userName) {
		return false;
	}


	@Override
	public List<LocalUser> getDeviceUsers(Device device) {
		return null;
	}
	@Override
    public String getAuthUrl() throws ResponseException {
        return null;
    }

	@Override
	public boolean logout(Device device) throws ResponseException {
		return true;
	}

	@Override
	public ReleasableList<WdFile> getReadOnlys(WdFile root) throws ResponseException{
		return null;

	}

	@Override
	public ReleasableList<WdFile> getSearchResultList(WdFile root, String key) throws ResponseException {
		return null;
	}

	@Override
	public FirmwareUpdate getFirmwareUpdateStatus(Device device) throws ResponseException {
		return null;
	}
	
	@Override
    public WdActivity parseAndGenerateSaveAs(WdFile parent, Map<String, String> args,
            String type, AtomicBoolean isCanceled) throws ResponseException {
        return null;
    }

	public boolean upgradeNewFirmware( Device deviceinfo, long size, WdProgressBarListener progress)
			throws ResponseException {
		return false;
	}

	@Override
	public String getNewFirmwareVersion( Device device ) {
		return null;
	}

	@Override
	public String getFirmwareVersion(Device device) {
		return null;
	}

	/**
	 * A file on the card is already local: its downloadPath is its fullPath, unless the caller
	 * named another place, where it is copied.
	 */
	@Override
	public long downloadFile(WdActivity file, WdProgressBarListener progressListener) throws ResponseException {
		File src = new File(file.fullPath);
		File dest = file.getDownloadedFile();
		// Returns -1 only when a copy was needed and failed. When dest is null or equals src, no
		// copy is made.
		if (dest != null && !dest.equals(src) && !FileUtils.copyTo(src, dest, new AtomicBoolean(true))) {
			return -1;
		}
		// The size reported is the source length, whether or not a copy was made.
		file.downloadSize = src.length();
		return file.downloadSize;
	}

	public boolean isDeviceUpgradeFinished( Device deviceinfo ) throws ResponseException {
		return false;
	}
	
	@Override
	public void release() {
		
	}

	@Override
	public boolean isInLan(Device deviceinfo)  {
		return false;
	}

	public void setWdFilesApplication( WdFilesApplication application ) {
		mWdFilesApplication = application;
	}
	

	private String getEmailLink(Device device, String path) throws ResponseException {
		return null;
	}


	/**
	 * Wraps a path in a completed "Upload" activity marked as a folder and attached to the stored
	 * "SDCard" device. It then returns that activity's WdFile view.
	 */
	public WdFile getSDCardFolder(final String path) {
        
		WdFile folder;
		File file = new File(path);
		WdActivity activity = new WdActivity(path, file, "Upload", GlobalConstant.WdActivityStatus.COMPLETED);
		activity.isFolder = true;
		activity.mDatabaseAgent = mDatabaseAgent;
        Device device = mDatabaseAgent.getDeviceById("SDCard");
		activity.setDevice(device); 
		folder = activity.getWdFile();
		return folder;
	}


	/**
	 * Lists one folder's visible children as WdFile entries, folders first. It returns null if the
	 * thread is interrupted along the way, so callers must handle a null list.
	 */
	public ArrayReleasableList<WdFile> loadSdCard(final WdFile folder) {
		String path = (folder != null &&  folder.fullPath != null) ? folder.fullPath : "/";
		ArrayReleasableList<WdFile> list = new ArrayReleasableList<WdFile>(path);
		File sdf = new File(folder.fullPath);
		File[] files = sdf.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Names starting with "." are hidden and never listed.
				return !filename.startsWith(".");
			}
		});
		List<File> fileArrary = new ArrayList<File>();
		// listFiles gives null for a path that is not a readable directory; that case yields an
		// empty list.
		if (files != null && files.length > 0) {
			for (File file : files) {
				fileArrary.add(file);
			}
		}
		if(Thread.currentThread().isInterrupted()){
			return null;
		}
		Collections.sort(fileArrary, new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
                // Entries of the same kind are compared by name ignoring case, and folders sort
                // before files. For example, file "b.txt", folder "Z", file "a.txt" and folder "A"
                // order as A, Z, a.txt, b.txt.
                if(lhs.isDirectory() == rhs.isDirectory()){
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
                return  lhs.isDirectory() ? -1 : 1;
			}
		});
		if(Thread.currentThread().isInterrupted()){
			return null;
		}

		if(Thread.currentThread().isInterrupted()){
			return null;
		}
		WdFile wdFile;
        // The device row is read once and shared by every entry in this listing.
        Device d = mDatabaseAgent.getDeviceById("SDCard");
		for (File file : fileArrary) {
			WdActivity activity = new WdActivity(file.getAbsolutePath(), file, "Upload", GlobalConstant.WdActivityStatus.COMPLETED);
			activity.isFolder = file.isDirectory();
			// Folder sizes are zeroed so that only files carry a size.
			if (activity.isFolder) {
                activity.downloadSize = 0;
                activity.size = 0;
            }
            activity.mDatabaseAgent = mDatabaseAgent ;
            activity.setDevice(d);
			wdFile = activity.getWdFile();
			list.add(wdFile);
		}
		return list;
	}
}
