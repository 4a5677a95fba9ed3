/*
 * Shows a popup that browses folders of the activity's move file system, where the user can step
 * into folders, go back with the back key, or open a file. show picks the navigation root and
 * starts a FileListLoader, which lists a folder off the UI thread and then fills the shared
 * adapter or reports the error by status code. Scroll positions for the current level and its
 * parent live in WdFileManager, so item clicks, back navigation, dismissal and rotation must
 * update them in step. getOpenUriList turns the adapter's current files into a MediaList for the
 * opened file's type.
 */
package com.selrovik.wd2go.ui.widget;

import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.model.CloudMediaData;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.adapter.MoveFileListAdapter;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves as key listener for the layout, item-click listener for the list and dismiss
 * listener for the popup, all wired in initWindow.
 */
public class ShareContentWindow implements View.OnKeyListener,
		AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	private static final String tag = Log.getTag(ShareContentWindow.class);

	private LinearLayout mShareLayout;
	private ListView mListView;
	private PopupWindow mPopupWindow;
	private MyDeviceActivity mMyDeviceActivity;
	private MoveFileListAdapter mFileListAdapter;
	private WdFileManager mWdFileManager;
	private View mNoContentView;

	/**
	 * Top of navigation, set by show and compared by full path in checkFolderRoot; back presses at
	 * this folder dismiss instead of climbing further.
	 */
	private WdFile rootFolder;
	
	/**
	 * On phones only the width is used as given, because initWindow computes the popup height from
	 * the screen.
	 */
	public ShareContentWindow(MyDeviceActivity activity) {
		this(activity, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public ShareContentWindow(MyDeviceActivity activity,
			int width, int height) {
		this.initWindow(activity, width, height);
	}

	/**
	 * Any exception while building the views is logged and swallowed, so a failed call can leave
	 * the remaining fields unset.
	 */
	public void initWindow(MyDeviceActivity activity,
			int pixelsWidth, int pixelsHeight) {
		try {

			mMyDeviceActivity = activity;
			mWdFileManager = mMyDeviceActivity.getWdFileManager();
			LayoutInflater inflater = LayoutInflater.from(mMyDeviceActivity);
			mShareLayout = (LinearLayout) inflater.inflate(R.layout.share_content, null);
			mShareLayout.setOnKeyListener(this);
			mListView = (ListView) mShareLayout.findViewById(R.id.share_window_list);
			mNoContentView = mShareLayout.findViewById(R.id.no_content_view);

			mFileListAdapter = new MoveFileListAdapter(mMyDeviceActivity);
			mListView.setAdapter(mFileListAdapter);

			mListView.setOnItemClickListener(this);
			// The popup is built only once; calling initWindow again rewires views and listeners
			// but keeps the existing popup and its size.
			if (mPopupWindow == null) {
				int height = mMyDeviceActivity.getWdApplication()
					.getHeight();
				int width = mMyDeviceActivity.getWdApplication()
					.getWidth();
				if(!mMyDeviceActivity.isPhone()){
					// Non-phones pad the layout so a centred square of side val stays visible. For
					// example, width 1280 and height 800 give val 640, horizontal padding 320 and
					// vertical padding 80. Width 1200 and height 1920 give val 960, padding 120
					// and 480.
					int val = width / 2;
					if(height > width) val = height / 2;
					mShareLayout.setPadding((width - val) / 2, (height - val) / 2 , (width - val) / 2, (height - val) / 2);
					mPopupWindow = new PopupWindow(mShareLayout, pixelsWidth,
						pixelsHeight, true);
				} else {
					// The height on phones is the screen height minus the status bar height. It is
					// minus three times that height when the manufacturer string matches the
					// checked name. For example, height 1920 with a status bar of 75 gives 1845,
					// or 1695 in the matched case.
					boolean isMeiZu = (Build.MANUFACTURER != null) && Build.MANUFACTURER.equalsIgnoreCase("Meizu");
					mPopupWindow = new PopupWindow(mShareLayout, pixelsWidth,
						height - ((isMeiZu) ? this.getStatusBarHeight() * 3 : this.getStatusBarHeight()) , true);
				}
			}
			// SOFT_INPUT_ADJUST_PAN
			mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			// The popup works with the soft keyboard. Combined with ADJUST_PAN, the window pans
			// rather than resizing when the keyboard opens.
			mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			mPopupWindow.setOnDismissListener(this);
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * Recomputes the centring padding from the current screen size, with the same arithmetic as
	 * initWindow. Phones are left unchanged and keep the height set at creation.
	 */
	public void updateWindow(){
		if(mPopupWindow != null){
			int height = mMyDeviceActivity.getWdApplication()
				.getHeight();
			int width = mMyDeviceActivity.getWdApplication()
				.getWidth();
			if(!mMyDeviceActivity.isPhone()){
				int val = width / 2;
				if(height > width) val = height / 2;
				mShareLayout.setPadding((width - val) / 2, (height - val) / 2 , (width - val) / 2, (height - val) / 2);
				mPopupWindow.update();
			}
		}
	}
	
	/**
	 * The view is only checked for presence; an empty list shows a toast, and the view's
	 * visibility is not touched.
	 */
	private void showNoContent(boolean needToShow){
		if(mNoContentView != null){
			if(needToShow){
				Toast.makeText(mMyDeviceActivity, R.string.no_file_found, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Looks up the platform's internal status_bar_height resource id by reflection and resolves it
	 * to a pixel size through the activity's resources. On any failure it logs and returns the
	 * fixed fallback 38.
	 */
	public int getStatusBarHeight() { 
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen"); 
			Object obj = c.newInstance(); 
			Field field = c.getField("status_bar_height"); 
			int x = Integer.parseInt(field.get(obj).toString()); 
			int statusBarHeight = mMyDeviceActivity.getResources().getDimensionPixelSize(x);
			return statusBarHeight;
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			return 38;
		} 
	} 

	/**
	 * A null or non-folder argument makes the file system's current folder the root and passes
	 * null to the loader. The loader then opens that folder's parent, or the root path if it is
	 * the root. ILLEGAL_STATE is thrown when there is no current folder. Loading is asynchronous,
	 * so the popup appears before the list fills.
	 */
	public void show(View parent, WdFile wdFolder,
			boolean isFile) throws ResponseException {
		WdFileSystem fileSystem = null;
		if(wdFolder == null || !wdFolder.isFolder){
			fileSystem = this.mMyDeviceActivity.getMoveFileSystem();
			if(fileSystem.getCurrentFolder() == null){
				throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE);
			}
			
			wdFolder = null;
			this.rootFolder = fileSystem.getCurrentFolder();
		} else {
			this.rootFolder = wdFolder;
		}
		loadFileList(false, this.mWdFileManager.getMoveListCurrentPosition(), false, wdFolder);
		// Fallback for when initWindow did not get as far as creating the popup.
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mShareLayout,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		}
		if(isFile){
			mPopupWindow.setAnimationStyle(R.style.MoveFileAnimation);
		} else {
			mPopupWindow.setAnimationStyle(R.style.MoveFolderAnimation);
		}
		mPopupWindow.update();
		// Non-phones show the popup centred; phones anchor it at the top, offset below the status
		// bar.
		if(!mMyDeviceActivity.isPhone()){
			mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		} else {
			mPopupWindow.showAtLocation(parent, Gravity.TOP, 0, this.getStatusBarHeight());
		}
	}

	/**
	 * Marks the current folder dirty, clears and closes the move file system, and resets the saved
	 * position even if the popup is not showing. The popup is hidden last.
	 */
	public void dismiss() {
		WdFileSystem fileSystem = this.mMyDeviceActivity.getMoveFileSystem();
		if(fileSystem != null){
			WdFile currentFolder = fileSystem.getCurrentFolder();
			if(currentFolder != null){
				fileSystem.setDirty(currentFolder);
			}
		    fileSystem.clearCurrentData();
		    fileSystem.close();
		}
		
		// With the position back at 0, the next show starts at the top unless dismissWhenRotate
		// writes a position afterwards.
		this.mWdFileManager.setMoveListCurrentPosition(0);
		if(mPopupWindow == null) return;
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
	
	public PopupWindow getPopupWindow(){
		return this.mPopupWindow;
	}

	/**
	 * A folder tap saves the first visible row as the parent position so going back can restore
	 * it, then loads the folder with wholeTimeConsuming set. A file tap marks the shared-device
	 * login as successful and opens the file.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View convertView,
			int position, long rowId) {
		try{
			WdFile wdFile = mFileListAdapter.getItem(position);
			if (wdFile.isFolder) {
				mWdFileManager.setMoveListParentPosition(mListView != null?mListView.getFirstVisiblePosition():0);
				mWdFileManager.setMoveListCurrentPosition(0);
				loadFileList(false, 0, true, wdFile);
			} else {
				mWdFileManager.setLoginSuccessForSharedDevice();
				openWdFile(wdFile);
			}
		}catch(Exception e){
			Log.i(tag, e.getMessage(), e);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		try{
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				WdFileSystem fileSystem = this.mMyDeviceActivity.getMoveFileSystem();
				if(fileSystem != null){
				    WdFile currentFolder =  fileSystem.getCurrentFolder();
				    if(currentFolder == null || !this.checkFolderRoot(currentFolder)){
					    goPreviousLevel(false);
				    } else {
				    	dismiss();
				    }
				}
			}
		}catch(Exception e){
			Log.i(tag, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Requires show to have set rootFolder; the comparison is by fullPath string only.
	 */
	public boolean checkFolderRoot(WdFile wdFolder){
		return (wdFolder.fullPath.equals(this.rootFolder.fullPath));	
	}
	
	/**
	 * Records the EDIT_OPEN action before handing the file to the activity. The popup stays open
	 * unless the file's MIME type is audio, in which case it is dismissed.
	 */
	private void openWdFile(WdFile wdFile) {
		Log.e(tag, "###### wdFile = " + wdFile);
        if (wdFile == null)
            return;

        try {
            mMyDeviceActivity.setCurrentAction(wdFile, GlobalConstant.MDActivity.EDIT_OPEN);
            mMyDeviceActivity.openWdFile(wdFile);

            String mimeType = MimeTypeUtils.getMimeType(wdFile.fullPath);
            if (MimeTypeUtils.isAudio(mimeType)) {
                dismiss();
            }
        } catch (Exception e) {
            Log.e(tag, "openWdFile exception ", e);
        }
	}
	
	/**
	 * At the root it does nothing unless forceExit is set; then it clears and closes the file
	 * system and dismisses. Elsewhere it loads the parent, selects the saved parent row and resets
	 * both saved positions.
	 */
	private void goPreviousLevel(boolean forceExit) {
		WdFile wdFolder = null;
		WdFileSystem fileSystem = this.mMyDeviceActivity.getMoveFileSystem();
		if(fileSystem != null){
			wdFolder = fileSystem.getCurrentFolder();
		}
		if (wdFolder == null) {
			return;
		}
		Log.i(tag, "wdFolder = " + wdFolder.toString());
		Log.i(tag, "mFolder.isRoot() = " + wdFolder.isRoot()
                + "mFolder.isShare() = " + wdFolder.isShare(mMyDeviceActivity.getWdApplication())
                + "mFolder.getParent() = " + wdFolder.getParent());
		if (this.checkFolderRoot(wdFolder)) {
			if(forceExit){
				fileSystem.clearCurrentData();
				fileSystem.close();
				dismiss();
			}
			else 
				return;
		} else {
			if(wdFolder.getParent().name.equals("")){ // parent has an empty name: load without a target folder
				// The parent position is read before it is reset, so the level being returned to
				// gets its own scroll. For example, a folder entered while row 12 was first
				// visible returns with row 12 selected if the parent has at least 13 items.
				int position = mWdFileManager.getMoveListParentPosition();
				mWdFileManager.setMoveListParentPosition(0);
				mWdFileManager.setMoveListCurrentPosition(0);
				loadFileList(false, position, false);
			} else {
				mWdFileManager.setMoveListCurrentPosition(0);
				int position = mWdFileManager.getMoveListParentPosition();
				mWdFileManager.setMoveListParentPosition(0);
				// for Google Drive, ask the file system for the parent
				WdFile parentFolder = null;
				if((wdFolder.getDevice() != null) && wdFolder.getDevice().isGoogleDrive()){
					parentFolder = fileSystem.getParent(wdFolder);
				} else {
					parentFolder = wdFolder.getParent();
				}
				loadFileList(false, position, false, parentFolder);
			}
		}
	}

	/**
	 * Same parent lookup as goPreviousLevel, but it dismisses at the root and leaves the current
	 * position untouched; it is used by the 404 retry.
	 */
	private void goToParent() {
	    WdFile wdFolder = null;
        WdFileSystem fileSystem = this.mMyDeviceActivity.getMoveFileSystem();
        if(fileSystem != null){
            wdFolder = fileSystem.getCurrentFolder();
        }
        
        if(wdFolder == null){
            return;
        }
        
        if(this.checkFolderRoot(wdFolder)){
			dismiss();
		} else {
			int position = mWdFileManager.getMoveListParentPosition();
			mWdFileManager.setMoveListParentPosition(0);
			// for Google Drive, ask the file system for the parent
			WdFile parentFolder = null;
			if((wdFolder.getDevice() != null) && wdFolder.getDevice().isGoogleDrive()){
				parentFolder = fileSystem.getParent(wdFolder);
			} else {
				parentFolder = wdFolder.getParent();
			}
			loadFileList(false, position, false, parentFolder);
		}
	}

	/**
	 * Each call starts a separate loader. The optional folder becomes params[0]; when it is
	 * omitted, the loader picks a folder itself.
	 */
	public void loadFileList(boolean reload, int position,
			boolean wholeTimeConsuming, WdFile... wdFiles) {
		new FileListLoader(reload, position, wholeTimeConsuming)
				.execute(wdFiles);
	}
	
	/**
	 * Lists one folder off the UI thread. Failures are kept in re so onPostExecute can report them
	 * on the UI thread.
	 */
	public class FileListLoader extends
	AsyncLoader<WdFile, Integer, ReleasableList<WdFile>> {

		private boolean mReload;
		private WdFile mFolder;
		private WdFile mOldFolder;
		private ResponseException re;
		/**
		 * The row to select after loading; onPostExecute uses 0 when it is out of range.
		 */
		private int mPosition = 0;
		private WdFileSystem wdFileSystem;

		public FileListLoader(boolean reload, boolean wholeTimeConsuming) {
			super(ShareContentWindow.this.mMyDeviceActivity, wholeTimeConsuming);
			this.mReload = reload;
		}
		
		public FileListLoader(boolean reload, int position, boolean wholeTimeConsuming) {
			this(reload, wholeTimeConsuming);
			this.mPosition = position;
		}

		@Override
		protected ReleasableList<WdFile> doInBackground(WdFile... params) {
			ReleasableList<WdFile> result = null;
			Device device = null;
			try {
				wdFileSystem = mMyDeviceActivity.getMoveFileSystem();
				if(wdFileSystem == null){
					Log.i(tag, "FileListLoader mWdFileSystem is NULL!!!");
					return null;
				}
				mOldFolder = wdFileSystem.getCurrentFolder();
				if (mReload) {
					mFolder = mOldFolder;
					result = wdFileSystem.reload(mFolder);
				} else {
					boolean goToRootPath = false;
					// With no folder given, the root is opened through the root-path flag; any
					// other current folder is replaced by its parent.
					if(params == null || params.length == 0 || params[0] == null){
						mFolder = this.wdFileSystem.getCurrentFolder();
						if(mFolder.isRoot()){
							goToRootPath = true;
						} else {
							mFolder = mFolder.getParent();
						}
					} else {
						mFolder = params[0];
					}
					
					device = mFolder.getDevice();
					// The 404 thrown below, when the device has no copy of the folder, leads to
					// the "file not exists" dialog in onPostExecute.
					if(device != null && device.isGoogleDrive()){
						if(StringUtils.isEmpty(mFolder.parentObjectId) && !mFolder.isRoot()){ // no parent information and not the root: look the file up on the device
							WdFile tryFindForModifiedFile = wdFileSystem.getWdFileFromDevice(mFolder);
							if(tryFindForModifiedFile != null){
								mFolder = tryFindForModifiedFile;
							} else {
								throw new ResponseException(404);
							}
						}
					}
					Log.d(tag, "mFolder = " + mFolder);
					result = wdFileSystem.openFolder(mFolder,
							goToRootPath, true);
				}
				// PageList results keep their order; other lists are sorted with the current cloud
				// comparator.
				if(!(result instanceof PageList)){
					CompareUtils.sort(result, CompareUtils.currentCloudComparator);
				}
				if (result != null && (!result.isEmpty())) {
					for (WdFile wdFile : result) {
						wdFileSystem.isReadOnly(wdFile.fullPath);
					}
				}
			} catch (ResponseException e) {
			    Log.e(tag, e.getMessage(), e);
				// A 401 from a device that reports media support is turned into AVATAR_EXCEPTION;
				// every other ResponseException is kept as is.
				if(device != null && device.isMediaSupported() && e.getStatusCode() == 401){
					re = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
				} else {
					re = e;
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				// Other exceptions are wrapped so onPostExecute only deals with ResponseException.
				re = new ResponseException(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ReleasableList<WdFile> result) {
			try {
				if (result != null) {
					mFileListAdapter.setWdFiles(result);
					showListViewHelper(mFileListAdapter);
					mListView.setSelection((mPosition > 0 && mPosition < result
							.size()) ? mPosition : 0);
					showNoContent(result.isEmpty());
				} else if (re != null) {
					// A 404 shows the missing folder's path. Retrying reloads the current folder.
					// If this loader was itself a reload, the retry also goes to the parent and
					// fetches the verified current folder in a background task.
					if (re.getStatusCode() == 404) {
						Runnable retryRunnable = new Runnable() {
							public void run() {
								try {
									loadFileList(true, 0, false);
									if(mReload){
										goToParent();
										new AsyncLoader<Boolean, Integer, WdFile>(mMyDeviceActivity){

											@Override
											protected WdFile doInBackground(
													Boolean... params) {
												try {
													WdFileSystem wdFileSystem = mMyDeviceActivity.getMoveFileSystem();
													if(wdFileSystem != null){
														return wdFileSystem.getVerifiedCurrentFolder();
													} else return null;
												} catch (Exception e) {
													Log.i(tag, e.getMessage(), e);
												}
												return null;
											}
										}.execute();
									}
								} catch (Exception e) {
									Log.i(tag, e.getMessage(), e);
								}
							}
						};
						DialogUtils.error(
								mMyDeviceActivity,
								null,
								mMyDeviceActivity.getString(
										R.string.given_file_not_exists,
										mFolder.fullPath),
								retryRunnable);
					} else if(re.getStatusCode() == 401){
						mMyDeviceActivity.showResponseError(re);
					} else {
						ShareContentWindow.this.dismiss();
						DialogUtils.error(mActivity,
								null, ResponseException.getDescription(re.getStatusCode()),
								null);
					}
				}
				super.onPostExecute(result);
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Clears the adapter whenever the popup closes, so a later show starts empty until its loader
	 * finishes.
	 */
	@Override
	public void onDismiss() {
		mFileListAdapter.clear();
	}

	private void showListViewHelper(Adapter adapter) {
		int remaining = GlobalConstant.LIST_MIN_COUNT - adapter.getCount();
	}

	private AtomicInteger getCurrentList() {
		return mMyDeviceActivity.getWdFileManager().getCurrentList();
	}
	
	private void setVisible(View view, int visibility) {
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * Captures the first visible row before dismiss resets the position to 0, then stores it again
	 * so the next show restores the scroll. Reversing these steps would lose the row.
	 */
	public void dismissWhenRotate() {
		int position = mListView != null?mListView.getFirstVisiblePosition():0;
		this.dismiss();
		this.mWdFileManager.setMoveListCurrentPosition(position);
	}
	
	/* Builds the media list of the listed files matching the open type */
	public MediaList getOpenUriList(int openType, final String wdFileFullPath) {
		// Returns null when the adapter has no files. Otherwise the list is built while holding
		// this object's lock.
		MediaList openUriList = null;
		synchronized (this) {
			List<WdFile> originFileList = mFileListAdapter.getWdFiles();
			if (originFileList == null || originFileList.size() == 0 || originFileList.isEmpty()) {
				return null;
			}

			openUriList = new MediaList(this.mWdFileManager, openType, mMyDeviceActivity);

			List<MediaData> temp = new ArrayList<MediaData>();
			MediaData selectedItem = null;

			for (WdFile file : originFileList) {
			    // Every listed file is tagged, including files later filtered out by type.
			    file.activityType = "Share";
				final String mimeType = MimeTypeUtils.getMimeType(file.fullPath);
				if (openType == MimeTypeUtils.getOpenType(mimeType)) {
					boolean isImage = MimeTypeUtils.isImage(mimeType);
					boolean isBuildinImageSupport = MimeTypeUtils.isAndroidBuildInImageType(file.fullPath);
					boolean isMediaCrawlerSupportedImageSupport = MimeTypeUtils.isMediaCrawlerSupportedRawImageType(file.fullPath);
					// Non-image files always pass. Images pass only if they are a built-in Android
					// type or a raw type the media crawler supports. Audio passes only if it is a
					// type supported on Jelly Bean and above, or only MP3 on older versions.
					boolean imageSupport = !isImage || isBuildinImageSupport || isMediaCrawlerSupportedImageSupport;
					boolean isAudio = MimeTypeUtils.isAudio(mimeType);
					boolean isAndroidBuildInSupport = (mMyDeviceActivity.isJellyBeanOrAbove()) ? MimeTypeUtils
							.isJellyBeanOrAboveSupportAudioType(file.fullPath) : MimeTypeUtils.isMP3(file.fullPath);
					boolean audioSupport = !isAudio || isAndroidBuildInSupport;
					if (imageSupport && audioSupport) {
						final WdActivity wdActivity = file.getWdActivity();
						// For a remote file without a downloaded copy, a generated cache file is
						// tried first. If that still does not count as downloaded, a download path
						// in the cache directory is set instead.
						if (!wdActivity.isLocalFile() && !StringUtils.isEquals("Download", file.activityType) && !wdActivity.isFileDownloaded()) {
                            File tmp = WdActivityManagerImpl.getInstance().generateCacheFile(wdActivity.getWdFile());
                            wdActivity.setDownloadedFile(tmp);
                            if(!wdActivity.isFileDownloaded()){
                            	wdActivity.setDownloadedFile(WdActivityManagerImpl.getInstance().generateDownloadPathToCacheDir(wdActivity));
                            }
                        }
						MediaData data = new CloudMediaData(wdActivity, mimeType);
						// Entries are de-duplicated by full path, and the first one wins. For
						// example, two files with the same path yield one entry, and the selected
						// item can only be that kept entry.
						boolean included = false;
						for(MediaData tmpData : temp){
							if(StringUtils.isEquals(tmpData.getFullPath(), data.getFullPath())){
								included = true;
								break;
							}
						}
						if(!included){
							if (file.fullPath.equals(wdFileFullPath)) {
								selectedItem = data;
							}
							temp.add(data);
						}
					}
				}
			}
			openUriList.setList(temp);
			// When no kept entry matches wdFileFullPath, the MediaList keeps its own default
			// index.
			if (null != selectedItem) {
				openUriList.setCurrentIndex(selectedItem);
			}
		}
		return openUriList;
	}
}
