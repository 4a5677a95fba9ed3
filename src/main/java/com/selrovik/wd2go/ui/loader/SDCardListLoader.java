/*
 * Lists local storage folders for the move-file window. With no folder given, it asks FileUtils
 * for storage roots. A single root is listed directly. Otherwise, two unselectable entries are
 * returned for the first two roots, under a current folder built from the parent of the first
 * root. With a folder given, loadSdCard lists its non-hidden entries, folders first, as upload
 * activities on the "Local" device. onPostExecute passes the list, the folder and the position to
 * the window set through setMoveFileWindow, or to the activity's own window when none was set.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.MoveFileWindow;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SDCardListLoader extends AsyncLoader<WdActivity, Integer, List<WdActivity>> {

	private static final String tag = Log.getTag(SDCardListLoader.class);

	private MyDeviceActivity mActivity;

	private WdActivity mWdActivity;

	/**
	 * Passed to showSDCardList unchanged; the one-argument constructor leaves it at 0.
	 */
	private int mPosition = 0;

	private MoveFileWindow mMoveFileWindow = null;

	public SDCardListLoader(MyDeviceActivity activity) {
		super(activity, true);
		mActivity = activity;
		mPosition = 0;
	}

	public SDCardListLoader(MyDeviceActivity activity, int position) {
		this(activity);
		mPosition = position;
	}

	@Override
	protected void onCancelled() {
		// isContinue is inherited from the base loader and is cleared before the base cancel
		// handling runs.
		isContinue.set(false);
		super.onCancelled();
	}

	@Override
	protected List<WdActivity> doInBackground(WdActivity... params) {
		try {

			if (params == null || params.length == 0) {
				mWdActivity = null;
			} else {
				mWdActivity = params[0];
			}

			if (mWdActivity == null) {
				// Whether the current move type is an SD-card upload is passed on to getSdcards.
				boolean isUpload = mWdFileManager.getMoveType().get() == GlobalConstant.MoveType.UPLOAD_SDCARD;
				String[] paths = FileUtils.getSdcards(false, isUpload);
				// With exactly one root, that card's content is listed through
				// getSDCardFolder(null); otherwise only paths[0] and paths[1] are used.
				if (paths.length == 1) {
					mWdActivity = mActivity.getSDCardFolder(null);
					return loadSdCard(mWdActivity);
				} else {
					String internalPath = paths[0];
					String externalPath = paths[1];
					WdActivity internal = mActivity.getSDCardFolder(internalPath);
					internal.name = GlobalConstant.SDCARD_INTERNAL;
					internal.selectable = false;
					WdActivity external = mActivity.getSDCardFolder(externalPath);
					external.name = GlobalConstant.SDCARD_EXTERNAL;
					external.selectable = false;
					List<WdActivity> activities = new ArrayList<WdActivity>();
					activities.add(internal);
					activities.add(external);

					// The parent of the internal root becomes the current folder, labeled with the
					// upload_sdcard string.
					File file = new File(internalPath).getParentFile();
					mWdActivity = mActivity.getSDCardFolder(file.getAbsolutePath());
					mWdActivity.name = mActivity.getString(R.string.upload_sdcard);
					return activities;
				}
			} 
			return loadSdCard(mWdActivity);
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage(), ex);
		}
		// Reached only after an exception; onPostExecute then passes a null list to the window.
		return null;
	}

	public void setMoveFileWindow(MoveFileWindow moveFileWindow) {
		this.mMoveFileWindow = moveFileWindow;
	}

	@Override
	protected void onPostExecute(List<WdActivity> result) {
		try {
			if (mMoveFileWindow == null) {
				mActivity.getMoveFileWindow().showSDCardList(result, mWdActivity, mPosition);
			} else {
				mMoveFileWindow.showSDCardList(result, mWdActivity, mPosition);
			}
			super.onPostExecute(result);
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage(), ex);
		}
	}

	protected List<WdActivity> loadSdCard(WdActivity wdActivity) {
		List<WdActivity> results = new ArrayList<WdActivity>();
		// listFiles gives null when the path is not a readable directory, and that case produces
		// an empty list.
		File parent = new File(wdActivity.fullPath);
		//skip hidden entries
		File[] files = parent.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return !filename.startsWith(".");
			}
		});
		List<File> serache = new ArrayList<File>();
		if (files != null && files.length>0) {
			for (int i = 0; i < files.length; i++) {
				serache.add(files[i]);
			}
		}

		//folders first, then by name ignoring case
		Collections.sort(serache, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				if(object1.isDirectory() == object2.isDirectory()){
					return object1.getName().compareToIgnoreCase(object2.getName());
				}
				if(object1.isDirectory()){
					return -1;
				}
				return 1;
			}
		});


		// Every entry is bound to the device stored under the id "Local".
		Device localDevice = mWdFileManager.getDatabaseAgent().getDeviceById("Local");
		for (File object : serache) {
			WdActivity subDir = new WdActivity(object.getAbsolutePath(), object, "Upload", 0);
			subDir.isFolder = object.isDirectory();
			// Folder sizes are set to zero.
			if(subDir.isFolder){
				subDir.downloadSize = 0;
				subDir.size = 0;
			}
			subDir.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
			subDir.setDevice(localDevice);
			results.add(subDir);
		}
		return results;
	}

}
