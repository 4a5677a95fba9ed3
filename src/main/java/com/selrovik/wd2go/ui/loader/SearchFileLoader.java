/*
 * Opens a file the user picked from search results. In the background it fetches the file's
 * current state from its device, unless the file is local, has a local download record, or the
 * activity works offline. For images and audio it builds a playlist from the search adapter's
 * files, and for remote audio or video it gets a stream URL. On the UI thread, onPostExecute then
 * shows an error, opens a downloaded copy, warns about being offline, starts DirectDownloadLoader,
 * or registers a view record and plays or streams the file. The fields wdFile, clipped, mimeType,
 * isStreamingMedia, mStreamUrl and re carry state from doInBackground to onPostExecute.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.model.CloudMediaData;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.adapter.SearchListAdapter;
import com.selrovik.wd2go.ui.widget.ProgressDialog;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Takes the selected WdFile as its first parameter and returns the copy resolved on the device, or
 * null when stopped early, given no parameter, or failing before resolution.
 */
public class SearchFileLoader extends AsyncLoader<WdFile,Integer,WdFile> {
	private static final String tag = Log.getTag(SearchFileLoader.class);
	
	private MyDeviceActivity activity; 
	private boolean isStreamingMedia;
	private String mStreamUrl;
	private String mimeType;
	/**
	 * Starts as the parameter and, for remote files, is replaced by the device copy, so later
	 * steps read that copy's path, stream URL and local flag.
	 */
	private WdFile wdFile;
	private LoadMoreDataListener mListener;
	/**
	 * Download record read before the device lookup; onPostExecute opens it when already
	 * downloaded and lets a network error pass when it exists.
	 */
	private WdActivity clipped;
	/**
	 * Error from the last background run; null means that run did not fail.
	 */
	private ResponseException re;
	
	public SearchFileLoader(MyDeviceActivity a,LoadMoreDataListener listener) {
		super(a,R.string.opening,true);
		this.activity = a;
		// doInBackground casts this listener to SearchListAdapter to read the search results, so
		// for images and audio it must be that adapter.
		this.mListener = listener;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	public void setTitle(String title) {
		// Replaces the message the base loader got from the constructor.
		this.mMessage = title;
	}
	
	@Override
	protected WdFile doInBackground(WdFile... params) {
		// Cleared first so an error from an earlier run cannot reach onPostExecute.
		re = null;
		if(params == null || params.length == 0) { 
			Log.w(tag, "params == null || params.length == 0");
			return null;
		}
		// This check and the ones after remote calls let a cancelled run stop before more network
		// work, returning null.
		if(Thread.currentThread().isInterrupted()) return null;
		if(mWdFileManager == null) {
			Log.w(tag, "manager == null");
			return null;
		}
		
		WdFile fileOnDevice = null;
		
		wdFile = params[0];
		clipped = wdFile.getWdActivityDownload();
		try {
			// Local files, files whose download record is local, and offline mode skip the device
			// lookup and use the file as given.
			if(wdFile.isLocalFile || (clipped != null && clipped.isLocalFile()) || activity.isAccessLocalResource()) {
				fileOnDevice = wdFile;
			} else {
				fileOnDevice = mWdFileManager.getWdFileSystem(wdFile.getDevice()).getWdFileFromDevice(wdFile);
				wdFile = fileOnDevice;
				if(Thread.currentThread().isInterrupted())  return null;
			}
			String fullPath = wdFile.fullPath;
			mimeType = MimeTypeUtils.getMimeType(fullPath);
			// Only images and audio get a playlist: for example an mp3 result builds an audio list
			// from every playable audio file in the search results, positioned at the chosen one.
			if(MimeTypeUtils.isMediaType(mimeType) && !MimeTypeUtils.isVideo(mimeType)) {
				MediaList list = generatePlayList(null,MimeTypeUtils.getOpenType(mimeType), (List<WdFile>)((SearchListAdapter)mListener).getWdFiles(), fullPath, mListener);
				if (MimeTypeUtils.getOpenType(mimeType) == MimeTypeUtils.OPEN_AUDIO) {
					list.setTabIndex(7);
				}
				((WdFilesApplication)mActivity.getApplication()).setMediaList(list, MimeTypeUtils.getOpenType(mimeType)==MimeTypeUtils.OPEN_IMAGE);
			}
			
			if(Thread.currentThread().isInterrupted()) return null;
			// Audio and video are streamed rather than fully downloaded when they are remote.
			isStreamingMedia = MimeTypeUtils.isAudio(mimeType) || MimeTypeUtils.isVideo(mimeType);
			if(!wdFile.isLocalFile && isStreamingMedia) {
				// A stream URL already on the file is reused; otherwise the manager builds one,
				// which can throw ResponseException.
				if (wdFile.streamUrl != null){ // simple case
					mStreamUrl = wdFile.streamUrl;
				} else { // generate stream url
					mStreamUrl = mWdFileManager.getStreamingUrl(wdFile);
				}
			}
			if(Thread.currentThread().isInterrupted()) return null;
		} catch(ResponseException e) {
			Log.e(tag,e.getMessage(),e);
			re = e;
		} catch(Exception e) {
			Log.e(tag,e.getMessage(),e);
			re = new ResponseException(e);
		}
		
		return fileOnDevice;
	}
	
	
	
	/**
	 * Appends to mediaList (created when null) a CloudMediaData for each file whose open type
	 * matches openType and whose format passes the checks below, then makes the entry whose path
	 * equals selectedFullPath current; if that file was filtered out the current index is left as
	 * it was.
	 */
	private MediaList generatePlayList(MediaList mediaList, int openType , List<WdFile>files,
			String selectedFullPath,LoadMoreDataListener listener){
		synchronized (this) {
		if (mediaList == null){
		  mediaList = new MediaList(mWdFileManager,openType,mActivity.getApplicationContext(),listener);
		}
		List<MediaData> mediaDataList = new java.util.ArrayList<MediaData>();
		MediaData mediaData = null;
		CloudMediaData cloudMediaData;
		WdActivity wdActivity;
		String mimeTypeFromList;
		WdFilesApplication app =(WdFilesApplication) mActivity.getApplication();
		for(WdFile wdFile : files){
			mimeTypeFromList= MimeTypeUtils.getMimeType(wdFile.fullPath);
			if (openType == MimeTypeUtils.getOpenType(mimeTypeFromList)){
				boolean isSupportedMediaType = false;
				// Images pass when the platform decodes them or they are a supported raw type;
				// audio passes when it is mp3, or a Jelly Bean audio type on a device running
				// Jelly Bean or above. Anything else is skipped.
				if (MimeTypeUtils.isImage(mimeTypeFromList) && ((MimeTypeUtils.isAndroidBuildInImageType(wdFile.fullPath)) || (MimeTypeUtils.isMediaCrawlerSupportedRawImageType(wdFile.fullPath)))){
					isSupportedMediaType = true;
				} else  if (MimeTypeUtils.isAudio(mimeTypeFromList) && ((activity.isJellyBeanOrAbove() && (MimeTypeUtils.isJellyBeanOrAboveSupportAudioType(wdFile.fullPath))) ||(StringUtils.isEquals(FileUtils.getExtName(wdFile.fullPath).toLowerCase(Locale.getDefault()), "mp3") ) ) ){
					isSupportedMediaType = true;
				}
		
				if (!isSupportedMediaType){
					continue;
				}
				wdActivity = wdFile.getWdActivityDownload();
				// Files without a finished download get a new record whose downloaded file is a
				// cache path; downloaded files reuse their own record.
				if(wdActivity==null || !wdActivity.isFileDownloaded()) {
					wdActivity = new WdActivity(wdFile);
					wdActivity.setDownloadedFile(WdActivityManagerImpl.getInstance()
							.generateDownloadPathToCacheDir(wdActivity));
				}
				cloudMediaData = new CloudMediaData(wdActivity,mimeTypeFromList,app);
				// If several files share the selected path, the last one becomes current.
				if (wdFile.fullPath.equals(selectedFullPath)){
					mediaData = cloudMediaData;
				}
				mediaDataList.add(cloudMediaData);
			}
		}
		mediaList.appendList(mediaDataList);
		if (mediaData!= null){
		  mediaList.setCurrentIndex(mediaData);
		}
		}
		return mediaList;
	}
	
	/**
	 * Downloads a non-streaming file in full while showing percentage progress, then opens it;
	 * dismissing the dialog cancels the download.
	 */
	private class DirectDownloadLoader extends AsyncLoader<WdFile,Integer,WdActivity> implements WdProgressBarListener {
		/**
		 * This loader's own error, separate from the outer loader's re.
		 */
		ResponseException re;
		public DirectDownloadLoader() {
			super(activity,R.string.opening);
		}
		
		@Override
		public ProgressDialog getProgressDialog() {
			// The dialog is built once per loader; later calls only reset its title and message.
			if(mDialog == null) {
				mDialog = new ProgressDialog(mActivity);
				mDialog.setTitle(R.string.opening);
				mDialog.setMessage(activity.getString(R.string.opening));
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL_PERCENT);
		        mDialog.setMax(100);
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!activity.isPhone()) {
						  Log.i(tag,"************ DirectlyDownload END *****************");
						}
						// Cancelling makes the progress callbacks return false, which tells the
						// download to stop.
						DirectDownloadLoader.this.cancel(true);
					}
				});
				mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Back closes the dialog, which cancels the download through the dismiss
						// listener; other keys get default handling.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							return true;
						}
						return false;
					}
	  		});
			} else {
				mDialog.setTitle(R.string.opening);
				mDialog.setMessage(activity.getString(R.string.opening));
			}
			return mDialog;
		}

		@Override
		protected WdActivity doInBackground(WdFile... params) {
			WdActivity clipped = null;
			try{
				WdFile file = (params!=null && params.length!=0 && params[0]!=null) ?
						params[0] : null;
				if(file == null)  return null;
				
				// Relies on onPreExecute having created mDialog through getProgressDialog.
				mDialog.setTag(file);
				
				clipped = file.getWdActivityDownload();
				
				Log.format(tag, "clipped.isFileCached(): %b, isCancelled(): %b, clipped: %s",
						clipped==null ? false : clipped.isFileDownloaded(),
						isCancelled(), clipped);
				
				// Downloads when there is no record or the record is neither downloaded nor local;
				// a local record that is not downloaded passes through and is rejected by the
				// final check.
				if(clipped == null || (!clipped.isFileDownloaded() && !clipped.isLocalFile())) {
					clipped = mWdFileManager.directlyDownload(file, this);
				}
	
				if(clipped == null)  return null;
					
				// An unfinished download or a cancelled run yields null so nothing is opened.
				return (!clipped.isFileDownloaded() || isCancelled()) ? null : clipped;
			}catch(ResponseException e) {
				Log.e(tag,e.getMessage(),e);
				re = e;
			}
			// Reached only after a ResponseException; returns the record known before the failure,
			// which onPostExecute opens only if it is downloaded and the task was not cancelled.
			return clipped;
		}
		@Override
		protected void onPreExecute() {
			getProgressDialog().setProgress(0);
		}
		
		@Override
		protected void onPostExecute(WdActivity clipped) {
			if(clipped != null && clipped.isFileDownloaded() && !isCancelled()) {
				SearchFileLoader.this.activity.doOpenFile(clipped);
			} else if (re != null) {
				SearchFileLoader.this.activity.showResponseError(re);
			}
		}

		@Override
		public boolean onPrepare(WdActivity clipped) {
			// Progress is published as a share of the file size; returning false, when cancelled
			// or the network is down, stops the download.
			publishProgress(FileUtils.toProgress(clipped.downloadSize, clipped.size));
			return !isCancelled() && SearchFileLoader.this.activity.mNetworkConnected.get();
		}
		@Override
		public boolean onProgress(WdActivity clipped, long completed) {
			publishProgress(FileUtils.toProgress(completed, clipped.size));
			return !isCancelled() && SearchFileLoader.this.activity.mNetworkConnected.get();
		}
		@Override
		public boolean onCompleted(WdActivity clipped) {
			publishProgress(FileUtils.toProgress(clipped.size, clipped.size));
			// Unlike the callbacks above, completion does not check the network.
			return !isCancelled();
		}
		@Override
		public boolean onFailed(WdActivity clipped) {
			// Failures and warnings both return false to end the download.
			return false;
		}
		@Override
		public boolean onWarning(WdActivity clipped) {
			return false;
		}

		@Override
		public void onTaskCountUpdate(int taskCount, WdActivity clipped) {
		}
	}

	
	@Override
	protected void onPostExecute(WdFile file) {
		super.onPostExecute(file);
		try{
			ResponseException ex = re;
			// A network error is ignored when a download record exists, so a cached copy can still
			// open; any other error, or no record, is shown and ends the open.
			if(ex != null && (clipped == null || !ex.isNetworkError())) {
				activity.showResponseError(ex);
				return;
			}
			if(mWdFileManager == null) {
				Log.w(tag, "manager == null");
				return;
			}
			Log.d(tag, "fileOnDevice: " + file);
				// A local file that is not downloaded is not opened; for a remote result the
				// returned size and date are copied into wdFile.
				if(wdFile.isLocalFile && !wdFile.isFileDownLoaded()) {
					return;
				} else if (file != null && !file.isLocalFile && !file.getDevice().isLocalDevice()) {
					wdFile.size = file.size;
					wdFile.modifiedDate = file.modifiedDate;
				}
				if(wdFile.getDevice()==null) return; 
				
				if(clipped != null && clipped.isFileDownloaded()) {
					// A downloaded record opens at once if it is local or if
					// verifyAndChangeClipped returns false; when that returns true the code goes
					// on to fetch the file again.
					if(clipped.isLocalFile() || !wdFile.verifyAndChangeClipped(clipped)) {
						activity.doOpenFile(clipped);
						return;
					}
				}
				// Offline with no usable copy: warn and stop.
				if(activity.isAccessLocalResource()) {
					DialogUtils.warn(mActivity,null,mActivity.getString(R.string.alert_no_network_msg),null);
					Log.d(tag,  "-------OPEN FILE-------OFFLINE!---------------");
					return;
				}
				if(!isStreamingMedia) {
					new DirectDownloadLoader().execute(wdFile);
				} else {
					// Streaming still needs an activity record: a View record marked completed,
					// with downloadSize equal to size, is added to the device's activities before
					// playback.
					WdActivity tempDownload = new WdActivity();
					tempDownload.deviceId = wdFile.getDevice().id;
					tempDownload.fullPath = wdFile.fullPath;
					tempDownload.downloadPath = wdFile.downloadPath;
					tempDownload.name = wdFile.name;
					tempDownload.size = wdFile.size;
					tempDownload.downloadSize = wdFile.size;
					tempDownload.modifiedDate = wdFile.modifiedDate;
					tempDownload.isFolder = wdFile.isFolder;
					tempDownload.googleNameLength = wdFile.googleNameLength;
					tempDownload.status = GlobalConstant.WdActivityStatus.COMPLETED;
					tempDownload.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
					tempDownload.setDevice(wdFile.getDevice());
					tempDownload.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
					tempDownload.activityType = "View";
					tempDownload.id = tempDownload.getId();
					tempDownload.objectId = wdFile.objectId;
					tempDownload.parentObjectId = wdFile.parentObjectId;
					
					mWdFileManager.getWdFileSystem(wdFile.getDevice()).addToWdActivity(tempDownload);
					try {
						
						final String srcFullPath = wdFile.fullPath;
						
						if("video/m4v".equals(mimeType)) {
							mimeType = "video/mp4";
						}
						
						// Playable audio, under the same format rule as generatePlayList, opens in
						// the music view: landscape pads and smaller portrait pads show it in the
						// right pane, large portrait pads first return to the default layout,
						// other devices open the music activity.
						if(MimeTypeUtils.isAudio(mimeType)&&
								((activity.isJellyBeanOrAbove() && MimeTypeUtils.isJellyBeanOrAboveSupportAudioType(srcFullPath)) || StringUtils.isEquals(FileUtils.getExtName(srcFullPath).toLowerCase(Locale.getDefault()), "mp3"))){
							if( activity.isLandscapePad() || (activity.isPortraitPad() && !activity.isLargePad()) ) {
		    			  		activity.getMediaFragmentManager().showRightMusic(activity,activity.getFolderListFragment().getKeyForSelectionVerify(GlobalConstant.MDActivity.TAB_INDEX_MUSIC));
					    	  } else {
								if ( activity.isPortraitPad() && activity.isLargePad() ) {
									activity.back2Default();
								}
								activity.getMediaFragmentManager().showMusicActivity(activity,activity.getFolderListFragment().getKeyForSelectionVerify(GlobalConstant.MDActivity.TAB_INDEX_MUSIC));
							}
						} else { 
							// Other media, such as video or audio that fails the format rule, go
							// to an external app with the URL from doInBackground.
							tempDownload.streamUrl = mStreamUrl;
							activity.openWithIntent(tempDownload);
						}
	
					} catch (ActivityNotFoundException e) {
						Log.w(tag,"startActivity",e);
					    activity.openWithMarketApp(wdFile.fullPath);
	
					}
				
			}
		} catch(Exception e) {
			Log.i(tag, e.getMessage(),e);
		}
	}
}
