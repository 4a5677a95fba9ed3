/*
 * Holds an ordered, mutable list of media items with a cursor for the current item. Each item
 * leads through its attached activity to a remote file record, which is used for cached paths,
 * stream URLs and downloads. initMediaData fills the list from the image files in one folder and
 * moves the cursor to the chosen file; setList and appendList are the other ways to fill it.
 * Navigation helpers compare the cursor with the list size. The download methods pass a file to
 * the file manager with a progress listener that reports completion to the caller's playlist
 * listener. Selection, play state and paging go to an optional load-more listener, and a
 * synchronized counter keeps a running skip total.
 */
package com.selrovik.wd2go.model;

import android.content.Context;
import android.net.Uri;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.media.listener.MediaLoadMoreDataListener;
import com.selrovik.wd2go.photoviewer.app.GalleryApp;
import com.selrovik.wd2go.photoviewer.data.MediaObject;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class MediaList extends MediaObject {
	private static final String tag = Log.getTag(MediaList.class);
	public static final int TAB_INDEX_MY_DEVICE = 0;
	public static final int TAB_INDEX_CLIPPED = 1;
	public static final int TAB_INDEX_RECENT = 2;
	protected WdFileManager manager;
	/**
	 * Volatile only makes a newly set list reference visible across threads. Accessors such as
	 * getSize and addLastList use it without a null check, so a list must be set before they are
	 * called.
	 */
	protected volatile List<MediaData> list;
	
	protected LoadMoreDataListener moreDataListener = null;
	/**
	 * Running total, changed only through the synchronized appendSkipNum and read through
	 * getSkipNum.
	 */
	private int mSkipNum = 0;
	private int mCurrentMediaType;

	private String mListPath;
	/**
	 * Cursor used by isFirst, isLast and the next and previous image lookups. It is not
	 * range-checked when it is set.
	 */
	private int mCurrentIndex;
	/**
	 * Wall-clock milliseconds taken at construction and returned by getCurrentMediaListCreateTime.
	 */
	private Long createMediaListTime;
	private int mTabIndex = MediaList.TAB_INDEX_MY_DEVICE;

	public MediaList(WdFileManager manager, int mediaType, Context context, LoadMoreDataListener listener) {
		super(null, nextVersionNumber());
		this.manager = manager;
		this.createMediaListTime = System.currentTimeMillis();
		mCurrentMediaType = mediaType;
		this.moreDataListener = listener;
	}
	
	public MediaList(WdFileManager manager, int mediaType, Context context) {
		this(manager, mediaType, context, null);
	}
	
	/**
	 * This constructor leaves the load-more listener null, so fetchMoreData returns null and
	 * setSelection and updateMusicPlayState do nothing.
	 */
	public MediaList(WdFileManager manager, File file, int mediaType, Context context) {
		super(null, nextVersionNumber());
		this.manager = manager;
		this.createMediaListTime = System.currentTimeMillis();
		mCurrentMediaType = mediaType;
	}

	/**
	 * Collects the files beside the given file that MimeTypeUtils counts as images. Each becomes a
	 * cloud media item with a local "View" activity and a local path, and together they replace
	 * the list. The cursor moves to the item whose absolute path equals the given file; if none
	 * matches, mCurrentIndex keeps its old value. Example: a listing of a.jpg, b.png and c.jpg,
	 * all counted as images, with file b.png gives three items and index 1.
	 */
	public void initMediaData(File file, GalleryApp app){
		FileFilter filter = new FileFilter() {
        	@Override
            public boolean accept(File f) {
        		// Only image files are accepted
                if(MimeTypeUtils.isImage(f)) {
                	return true;
                }
                return false;
            }
            
        };
		
		// listFiles returns null when the parent cannot be listed. That null becomes an empty
		// array, so the loop runs zero times and an empty list is set.
		File[] files = file.getParentFile().listFiles(filter);
		if (files == null) {
			files = new File[0];
		}
		Log.d(tag, "init DediaData media list size == " + files.length);
		List<MediaData> PicList = new ArrayList<MediaData>(files.length);
		for(int i = 0; i < files.length; i++){			
			MediaData data = new CloudMediaData(files[i].getAbsolutePath(), MimeTypeUtils.getMimeType(files[i]), app, true);
			WdActivity wdActivity = new WdActivity(files[i].getAbsolutePath(), files[i], "View", 0);
			data.setWdActivity(wdActivity);
			data.setLocalFilePath(files[i].getAbsolutePath());
			PicList.add(data);
			if (StringUtils.isEquals(files[i].getAbsolutePath(), file.getAbsolutePath())) {
				mCurrentIndex = i;
			}
		}
		setList(PicList);
	}
	
	/**
	 * Reloads nothing; it only reports the data version inherited from the base class.
	 */
	public long reload() {
		return mDataVersion;
	}

	
	public List<MediaData> getList(){
		return this.list;
	}
	
	/**
	 * subList returns a view backed by the list, not a copy. It throws unless 0 <= start <= end <=
	 * size. A null or empty list returns a new empty list whatever the bounds are.
	 */
	public List<MediaData> getMediaItem(int start, int end){
		if(list != null && list.size() > 0){
			return list.subList(start, end);
		}
		return new ArrayList<MediaData>();
	}
	
	public int getTabIndex() {
		return mTabIndex;
	}

	public void setTabIndex(int tabIndex) {
		this.mTabIndex = tabIndex;
	}
	
	public void setList(List<MediaData> list){
		this.list = list;
	}
	
	/**
	 * With no current list, the given list object itself is adopted, so later appends go into the
	 * caller's list. Otherwise its items are added to the current list.
	 */
	public void appendList(List<MediaData> list) {
		if (this.list == null) {
			this.list = list;
		} else {
			this.list.addAll(list);
		}
	}
	
	public WdFileManager getManager(){
		return this.manager;
	}
	
	public void setListPath(String path){
		this.mListPath = path;
	}
	
	public String getListPath(){
		return this.mListPath;
	}
	
	/**
	 * Add the file to the last one in the list
	 * 
	 * 
	 * @param mediaDate
	 *            the added file
	 */
	public void addLastList(MediaData mediaDate) {
		list.add(mediaDate);	
		Log.d(tag, "Add to List---------And list size chenge to :>>>" + getSize());
	}
	
	/**
	 * Get the size of the list
	 * @return the number of items in the list
	 */
	public int getSize(){
		return list.size();
	}
	
	/**
	 * Get the index of current file
	 * 
	 * @return The Index of the current file
	 */
	public int getCurrentIndex() {
		return this.mCurrentIndex;
	}
	
	public int getCurrentMediaType(){
		return mCurrentMediaType;
	}

	/**
	 * @param currentIndex
	 *            the index of media data set;
	 */
	public void setCurrentIndex(int currentIndex) {
		this.mCurrentIndex = currentIndex;
	}

	/**
	 * Set the current index according to the MediaData
	 * 
	 * @param data
	 *            the current MediaData
	 */
	public void setCurrentIndex(MediaData data) {
		// indexOf relies on MediaData equality. An absent item sets the cursor to -1, which makes
		// both isFirst and isLast false for a non-empty list.
		this.mCurrentIndex = list.indexOf(data);
	}

	/**
	 * Check whether the current index is last one
	 * 
	 * @return Success: TRUE <br>
	 *         Fail: FALSE <br>
	 */
	public boolean isLast() {
		// For an empty list size - 1 is -1, so this is true there only when the cursor is -1.
		return getCurrentIndex() == getSize() - 1;
	}
	
	/**
	 * Check whether the current index is first one
	 * 
	 * @return Success: TRUE <br>
	 *         Fail: FALSE <br>
	 */
	public boolean isFirst() {
		return getCurrentIndex() == 0;
	}
	/**
	 * Returns the cached local path of the item after the cursor. It returns null at the end of
	 * the list or when that item is not downloaded. The cursor is not moved.
	 */
	public String getNextImage() throws ResponseException {
		if (isLast()) {
			Log.d(tag, "Last of the PlayList------->>>>>Can not click next");
			return null;
		}
		String nextImage = getCachedPath(getCurrentIndex() + 1);
		return nextImage;
	}

	/**
	 * Same as getNextImage but for the item before the cursor; "last" here means previous.
	 */
	public String getLastImage() throws ResponseException {
		if (isFirst()) {
			Log.d(tag, "First of the PlayList------->>>>>Can not click last");
			return null;
		}
		String lastImage = getCachedPath(getCurrentIndex() -1);
		return lastImage;
	}
	
	/**
	 * Looks up the activity's file on its device again. A file that can no longer be found counts
	 * as changed; otherwise the file checks itself against the activity. A ResponseException is
	 * logged and reported as unchanged.
	 */
	public boolean checkeClippedChanged(WdActivity wdActivity){
		try{
			WdFile file = manager.getWdFileSystem(wdActivity.getDevice()).getWdFileFromDevice(wdActivity.getWdFile());
			if(file == null){
				return true;
			}
			return file.verifyAndChangeClipped(wdActivity);
		}catch(ResponseException ex){
			Log.d(tag, "checkeClippedChanged Exception:  "+ex.getMessage(),ex);
		}
		
		return false;
	}
	
	public String getObjectId(int index){
		WdFile file = getWdFile(index);
		if(file != null){
			return file.objectId;
		}
		return null;
	}
	
	public String getFullpath(int index){
		if(index >=0 && index < getSize()){
			return getData(index).getFullPath();
		}
		return null;
	}
	
	/**
	 * The list null check comes first, so getSize is never reached on a null list. Any index
	 * outside 0..size-1 gives null, so callers can probe any index.
	 */
	public MediaData getData(int index){
		if(list != null && index >= 0 && index < getSize()){
			return list.get(index);
		}
		return null;
	}
	
	/**
	 * Download the media file at the given index, or return its cached path if already downloaded
	 */
	public String downLoadMedia(int index, final PlaylistDownloadListener listener) throws ResponseException{
		// An index outside the list returns null without calling the listener.
		if(index >=0 && index < getSize()){
			String fullPath = null;
			try{
				// Interruption is checked between steps, so a cancelled worker thread returns null
				// instead of starting a download.
				if(Thread.currentThread().isInterrupted()){
					return null;
				}
				fullPath = getFullpath(index);
				if(Thread.currentThread().isInterrupted()){
					return null;
				}
				WdFile file = getWdFile(index);
				if(Thread.currentThread().isInterrupted()){
					return null;
				}
				if(file == null){
					// An item with no remote file becomes a ResponseException, so the catch below
					// reports it through popUpError before rethrowing.
					throw new ResponseException(900);
				}
				WdActivity activity = file.getWdActivityDownload();
				// An already downloaded copy is reported as finished at once and its local path is
				// returned, with no call to directlyDownload.
				if(activity != null && activity.isFileDownloaded()){
					Log.d(tag, "The file has been cached >> "+ fullPath);
					listener.onDownloadFinished(file.fullPath);
					return activity.downloadPath;
				}
				// The result is the downloadPath of the activity returned by directlyDownload.
				return manager.directlyDownload(file, new WdProgressBarListener(){

					@Override
					public boolean onCompleted(WdActivity activity) {
						return true;
					}

					@Override
					public boolean onFailed(WdActivity activity) {
						return false;
					}

					@Override
					public boolean onPrepare(WdActivity activity) {
						return true;
					}

					@Override
					public boolean onProgress(WdActivity activity,
							long downloadedSize) {
						//persentage number
						int progress = Math.round(FileUtils.toProgress(downloadedSize,activity.size));
						if(Thread.currentThread().isInterrupted()){
							return false;
						}
						if(progress == 100){
							Log.d(tag,"~~~~~~~~~~>>>DownLoad Completely ^_^");
							listener.onDownloadFinished(activity.fullPath);
						}
						return true;
					}

					@Override
					public boolean onWarning(WdActivity activity) {
						return false;
					}
					@Override
					public void onTaskCountUpdate(int taskCount, WdActivity activity) {
						// Do nothing
						
					}
				}).downloadPath;
		
			}catch(ResponseException ex){
				// The error shown always uses the description of the same fixed error code, not
				// the caught exception's. Without a path the failure is only logged. The caught
				// exception is rethrown in both cases.
				if(fullPath != null){
					listener.popUpError(fullPath,new ResponseException(900).getDescription());
				}else{
					Log.e(tag, "can't get full path", ex);
				}
				throw ex;
			}
		}
		return null;
	}

	
	/**
	 * Counts the image as fully downloaded when the local file exists and is at least the size
	 * recorded in the activity. For example, a recorded size of 2,000,000 with a 1,500,000-byte
	 * file gives false. Any exception, including one from a null activity, is logged and yields
	 * false.
	 */
	public boolean isHDImageDownload(WdActivity activity){
		boolean result = false;
		try {
			File highDefinitionImage = activity.getDownloadedFile();
			if( highDefinitionImage != null && highDefinitionImage.exists()){
				long originalSize = activity.size;
				long downloadFileSize = highDefinitionImage.length();
				if(downloadFileSize >= originalSize){
					result =true;	
				}
			}
		} catch (Exception e) {
			Log.e(tag,"isHDImageDownload exception ", e);
		}
		return result;
		
	}
	
	/**
	 * result[0]:blowup menu result[1]:HD download menu
	 */
	public boolean[] getHDMenuStatus(WdActivity activity){
		boolean[] result = new boolean[2];
		boolean isSupport = true;
		
		/**
		 * Only support jpg and jpeg file type
		 */
		String type = null;
		// Only a non-empty extension other than jpg or jpeg turns support off; a path with no
		// extension stays supported. The extension is assigned inside the condition.
		if(activity!= null && activity.fullPath != null && !StringUtils.isEmpty(type = FileUtils.getExtName(activity.fullPath))
				&& !(type.equalsIgnoreCase("jpg")||type.equalsIgnoreCase("jpeg"))){
			isSupport = false;
		}
		// A null activity, a local file or an unsupported type shows neither menu.
		if(activity == null || activity.isLocalFile() || !isSupport){	
			result[1] = false;
			result[0] = false;	
			return result;
		}
	
		// Images that are not cover-art photos offer blowup only once downloaded, and never offer
		// HD download.
		if(!MimeTypeUtils.isCoverArtPhotoImage(activity.getDevice(),activity.fullPath)){
			if(activity.isFileDownloaded()){
				result[0] =true;
			}else{
				result[0] =false;
			}
			
			result[1] =false;
		}		
		else{
			// Cover-art photos always allow blowup. HD download is offered unless the downloaded
			// file already reaches the full size.
			if(activity.isFileDownloaded()){
				if(isHDImageDownload(activity)){
					result[1]=false;
				}else{
					result[1]=true;
				}
				result[0] =true;
			}else{	
				result[0] =true;
				result[1] =true;
			}
		} 
		return result;
		
	}
	/**
	 * download HD of Cover Art Photo file and update database
	 */
	public String downLoadMediaHDImage(int index, final PlaylistHDDownloadListener listener) throws ResponseException{
		if(index >=0 && index < getSize()){
			// Copied into a final local so the progress callback can look up the same item when
			// the download completes.
			final int offset = index;
			String fullPath = null;
			try{
				if(Thread.currentThread().isInterrupted()){
					return null;
				}
				fullPath = getFullpath(index);
				if(Thread.currentThread().isInterrupted()){
					return null;
				}
				WdFile file = getWdFile(index);
				if(Thread.currentThread().isInterrupted()){
					return null;
				}
				if(file == null){
					throw new ResponseException(900);
				}
				WdActivity activity = file.getWdActivityDownload();
				// With no download activity, a "View" copy of the item's activity is used instead.
				if(activity == null){
					activity = getCurrentWdActivity(index);//only for donwloaded HD set activity
				}
				// The cache file is set before the HD check, so isHDImageDownload measures the
				// file at the generated cache location. The file record is pointed at the same
				// path.
				activity.setDownloadedFile(WdActivityManagerImpl.getInstance().generateCacheFile(activity));
				file.downloadPath = activity.downloadPath;
				if(activity != null && isHDImageDownload(activity)){
					Log.d(tag, "The HDImagefile has been cached >> "+ activity.downloadPath);
					return activity.downloadPath;
				}
				/*Download left file*/				
				File hdHalfImage = new File(activity.getDownloadedFile().getParent(), "." + activity.name);
				if(!hdHalfImage.exists()){
					activity.downloadSize = 0L;
				}else{
					long downloadFileSize = hdHalfImage.length();
					activity.downloadSize = downloadFileSize < activity.size? downloadFileSize : activity.size;
					activity.activityType = "Download";
                    manager.getDatabaseAgent().update(activity);
				}
								
			/*Download HD file*/
				WdFile cloneFile = new WdFile();
				file.copyTo(cloneFile);
				cloneFile.isHDimage = true;
				return manager.directlyDownload(cloneFile, new WdProgressBarListener(){

					@Override
					public boolean onCompleted(WdActivity activity) {
						return true;
					}

					@Override
					public boolean onFailed(WdActivity activity) {
						return false;
					}

					@Override
					public boolean onPrepare(WdActivity activity) {
						return true;
					}

					@Override
					public boolean onProgress(WdActivity activity,
							long downloadedSize) {
						//persentage number
						int progress = Math.round(FileUtils.toProgress(downloadedSize,activity.size));
						if(Thread.currentThread().isInterrupted()){
							return false;
						}
						if(progress == 100){
							Log.d(tag,"~~~~~~~~~~>>>DownLoad HDImage Completely ^_^");
							// At completion the item is looked up again by index and its
							// orientation-retrieval flag is cleared. The listener then gets the
							// item's data version and path.
							MediaData mediaData = getData(offset);
							mediaData.setRetrievalOrientation(false);
							listener.onHDDownloadFinished(mediaData.getDataVersion(),activity.fullPath);
						}
						return true;
					}

					@Override
					public boolean onWarning(WdActivity activity) {
						return false;
					}
					@Override
					public void onTaskCountUpdate(int taskCount, WdActivity activity) {
						// Do nothing
						
					}
				}).downloadPath;
		
			}catch(ResponseException ex){
				if(fullPath != null){
					listener.popUpError(fullPath,new ResponseException(900).getDescription());
				}else{
					Log.e(tag, "can't get full path", ex);
				}
				throw ex;
			}
		
		}
		return null;
	}

	public boolean hasConnectivity(){
		return manager.getNetworkManager().hasConnectivity();
	}
	/**
	 * Unlike getCachedPath, this asks the manager for the clipped activity matching the file's
	 * activity. It returns a file URI only when that activity is downloaded.
	 */
	public Uri getCachedUri(int index){
		if(index >=0 && index < getSize()){
			WdFile wdFile = getWdFile(index);
			if (wdFile == null){
				return null;
			}
			WdActivity activity = manager.getClippedByPath(wdFile.getWdActivity());
			if(isCached(activity)){
				return Uri.fromFile(activity.getDownloadedFile());
			} else {
				Log.d(tag, "WdFile ---->>> Not cached");
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Returns null when the index is out of range, when the item has no remote file, or when its
	 * download activity is missing or not downloaded.
	 */
	public String getCachedPath(int index) {
		if(index >=0 && index < getSize()){
			WdFile wdFile = getWdFile(index);
			if (wdFile == null){
				return null;
			}
			WdActivity activity = wdFile.getWdActivityDownload();
			if(isCached(activity)){
				return activity.downloadPath;
			} else {
				Log.d(tag, "WdFile ---->>> Not cached");
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Any exception while resolving is logged and turned into null, so callers treat a failure as
	 * having no remote file.
	 */
	public WdFile getWdFile(int index){
		if(index >=0 && index < getSize()){
			try{
				MediaData data = getData(index);
				if (data != null && data.getWdActivity() != null) {
					return data.getWdActivity().getWdFile();
				}
			} catch (Exception e) {
				Log.d(tag, "getWdFile", e);
			}
			return null;
		}
		return null;
	}
	
	public Uri getStreamUri(int index) throws ResponseException{
		String url = getSteamUrl(index);
		if (url == null) {
			return null;
		}
		return Uri.parse(url);
	}
	
	/**
	 * A stream URL already stored on the file is returned as it is. Only otherwise is the manager
	 * asked for one, which may throw ResponseException.
	 */
	public String getSteamUrl(int index) throws ResponseException{
		if(index >= 0 && index < getSize()){
			WdFile file = getWdFile(index);
			if(file == null){
				return null;
			}
			if(file.streamUrl!=null){
				return file.streamUrl;
			} else {
				return manager.getStreamingUrl(file);
			}
		}
		return null;
	}
	
	/**
	 * Debug dump of the cursor and of each item's MIME type and path; it needs a non-null list.
	 */
	public void showList(){
		Log.d(tag,"***********Generate Play List Information****************");
		Log.d(tag, "Current Index: " + mCurrentIndex);
		int index = 0;
		for(MediaData data : list){
			Log.d(tag,"Index = " + index + "==>>MimeType:  "+data.getMimeType() +"===>>>"+ getFullpath(index));
			index++;
		}
	}
	/**
	 * Falls back to an empty string, not null, when the index has no item.
	 */
	public String getFileName(int index){
		MediaData data = getData(index);
		if(data != null){
			return data.getName();
		}
		Log.d(tag, "getFileName --> " + index + " : " +  getSize());
				
		return "";
	}
	
	public boolean isCached(WdActivity activity){
		if(activity != null && activity.isFileDownloaded()){
			return true;
		}
		return false;
	}
	
	public WdActivity getCurrentWdActivity() {
		int index = getCurrentIndex();
		return getCurrentWdActivity(index);
	}
	
	/**
	 * Build a "View" activity copied from the activity of the item at the given index
	 * @param index
	 * @return WdActivity
	 */
	public WdActivity getCurrentWdActivity(int index) {
		// getData returns null for an index out of range, and the next line uses the result
		// directly, so the index must be valid.
		MediaData currentData = getData(index);
		WdActivity tmpActivity = currentData.getWdActivity();
		if (tmpActivity != null) {
			WdActivity activity = new WdActivity();
			activity.deviceId = tmpActivity.deviceId;
			activity.fullPath = tmpActivity.fullPath;
			activity.downloadPath = tmpActivity.downloadPath;
			activity.name = tmpActivity.name;
			activity.size = tmpActivity.size;
			// downloadSize is set to the full size and both statuses to completed, so the copy
			// describes a finished view.
			activity.downloadSize = tmpActivity.size;
			activity.createdDate = tmpActivity.createdDate;
			activity.modifiedDate = tmpActivity.modifiedDate;
			activity.isFolder = tmpActivity.isFolder;
			activity.status = GlobalConstant.WdActivityStatus.COMPLETED;			
			activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
			activity.setDevice(tmpActivity.getDevice());
			activity.mDatabaseAgent = tmpActivity.mDatabaseAgent;
			activity.activityType = ("View");
			activity.parentId = ("root");
			activity.id = (activity.getId());
			// Applies to a remote item whose download path is empty or the literal "virtual". A
			// cache-directory path is generated and stored on both the item's own activity and the
			// copy, so later lookups reuse it.
			if(!StringUtils.isEquals("Local",tmpActivity.deviceId)
					&&!(tmpActivity.getDevice()!=null && tmpActivity.getDevice().isLocalDevice())
					&& (StringUtils.isEmpty(tmpActivity.downloadPath)||"virtual".equals(tmpActivity.downloadPath))){
				tmpActivity.downloadPath = WdActivityManagerImpl.getInstance().generateDownloadPathToCacheDir(tmpActivity).getAbsolutePath();
				activity.downloadPath = tmpActivity.downloadPath;
			}
			return activity;
		}
		return null;
	}
	
	/**
	 * Adds the view activity for the item under the cursor. Unlike the indexed overload, it lets
	 * exceptions propagate.
	 */
	public void addToActivityTab() {
		int index = getCurrentIndex();
		WdActivity activity = getCurrentWdActivity(index);
		manager.getWdFileSystem(null).addToWdActivity(activity);
	}
	
	public void addToActivityTab(int index) {
		try {
			WdActivity activity = getCurrentWdActivity(index);
			manager.getWdFileSystem(null).addToWdActivity(activity);
		}catch (Exception e) {
		    Log.e(tag, "addToActivityTab index " + index + " exception ", e);
		}
	}
	
	/**
	 * Checks only the given position, not the whole list. It returns currentIndex when that item's
	 * path equals path, otherwise -1; an empty or null list gives -1.
	 */
	public int getIndexOfItem(String path, int currentIndex) {
		if (null == list || list.size() == 0) {
			return -1;
		}
		MediaData item = list.get(currentIndex);
		int result = -1;
		if(item != null && item.getPath().equals(path)){
			result = currentIndex;
		}
		return result;
	}
	
    /**
     * Throws for every index, in line with getSubMediaSetCount reporting zero sub-sets.
     */
    public MediaList getSubMediaSet(int index) {
		throw new IndexOutOfBoundsException();
	}

    /**
     * Used by the download methods: onDownloadFinished receives the remote full path when a file
     * is ready, and popUpError is called when a lookup fails.
     */
    public interface PlaylistDownloadListener{
    	
    	public void onCached(int index);
    	
    	public void onDownloadFinished(String path);
    	
    	public void popUpError(String fullpath, String errorInfo);
    }
    
    /**
     * Adds a completion callback for HD downloads that carries the item's data version.
     */
    public interface PlaylistHDDownloadListener extends PlaylistDownloadListener{
    	
    	public void onHDDownloadFinished(long dataVersion, String path);
    	
    }
    
    /**
     * @return the time of created Gallery List
     */
    public long getCurrentMediaListCreateTime(){
    	return this.createMediaListTime;
    }

	/**
	 * A MediaLoadMoreDataListener receives the selected item's activity, which is null when the
	 * index has no item. Any other listener gets the raw index.
	 */
	public void setSelection(int selection) {
		if (this.moreDataListener != null) {
			if (this.moreDataListener instanceof MediaLoadMoreDataListener) {
				MediaData mediaData = getData(selection);
				WdActivity activity = null;
				if(mediaData != null){
					activity = mediaData.getWdActivity();
				} 
				((MediaLoadMoreDataListener) this.moreDataListener).setSelection(activity);
			} else  {
				this.moreDataListener.setSelection(selection);
			}
		}
	}

	public void updateMusicPlayState(LoadMoreDataListener.PlayState state) {
		if (this.moreDataListener != null) {
			this.moreDataListener.updateMusicPlayState(state);
		}
	}
    public int getSubMediaSetCount() {
		return 0;
	}
	/**
	 * Paging is handed entirely to the listener; without one, null is returned.
	 */
	public MediaList fetchMoreData(int startIndex){
		if (this.moreDataListener != null) {
			return this.moreDataListener.fetchMoreData(startIndex);
		}
		return null;
	}
	
	public LoadMoreDataListener getLoadMoreDataListener() {
		return moreDataListener;
	}

	/**
	 * Synchronized together with getSkipNum, so additions from several threads are not lost.
	 */
	public synchronized void  appendSkipNum(int num){
	    mSkipNum += num;
	}
	

	public synchronized int  getSkipNum(){
	    return mSkipNum;
	}
}
