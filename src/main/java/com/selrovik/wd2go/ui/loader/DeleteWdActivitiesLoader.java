/*
 * Shared entries are removed from the database outright. Finished downloads, uploads and cuts are
 * deleted through the file system. Every other entry has its task removed, with extra handling for
 * root group entries and Save as targets. When the activity reports that everything is selected,
 * the whole activity table is cleared afterwards. The UI step shows a toast only on true, then
 * leaves edit mode and reloads.
 */
package com.selrovik.wd2go.ui.loader;

import android.text.TextUtils;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteWdActivitiesLoader extends AsyncLoader<String, Integer, Boolean> {
	protected static final String tag = Log.getTag(DeleteWdActivitiesLoader.class);
	
	protected MyDeviceActivity mActivity;
	protected List<WdActivity> mSelectedWdActivities = new ArrayList<WdActivity>();

	public DeleteWdActivitiesLoader(MyDeviceActivity activity, List<WdActivity> wdActivities) {
		super(activity, false);
		mActivity = activity;
		if (mSelectedWdActivities == null) {
			mSelectedWdActivities = new ArrayList<WdActivity>();
		} else if (!mSelectedWdActivities.isEmpty() || mSelectedWdActivities.size() > 0) {
			mSelectedWdActivities.clear();
		}
		mSelectedWdActivities.addAll(wdActivities);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			for (WdActivity wdActivity : mSelectedWdActivities) {
				if(wdActivity.isShare())
				{
					mWdFileManager.getDatabaseAgent().delete(wdActivity);
					continue;
				}
				boolean ablefordownload = StringUtils.isEquals("Download", wdActivity.activityType)
						|| StringUtils.isEquals("Save as", wdActivity.activityType);
				// A Download or Save as counts as finished by its download status, an Upload by
				// its upload status, and a Cut only when both statuses are COMPLETED.
				boolean isNotOperable = ablefordownload && wdActivity.downloadStatus == GlobalConstant.WdActivityStatus.COMPLETED;
				boolean isNotOperable2 = StringUtils.isEquals("Upload", wdActivity.activityType)
						&& wdActivity.uploadStatus == GlobalConstant.WdActivityStatus.COMPLETED;
				boolean isNotOperable3 = StringUtils.isEquals("Cut", wdActivity.activityType)
						&& wdActivity.downloadStatus == GlobalConstant.WdActivityStatus.COMPLETED
						&& wdActivity.uploadStatus == GlobalConstant.WdActivityStatus.COMPLETED;

				// Completed entries are deleted through the file system with 6; all others have their
				// task removed instead.
				if (isNotOperable || isNotOperable2 || isNotOperable3) {
					mWdFileManager.getWdFileSystem(null).deleteWdActivity(wdActivity, 6);
				} else {
					mWdFileManager.removeTask(wdActivity);
					if (StringUtils.isEquals("root",wdActivity.groupId)) {
						// For a root group entry, the entries whose group id equals its id are
						// treated as its children.
						List<WdActivity> subWdActivities = mWdFileManager
								.getWdActivityListByGroupId(wdActivity.id);
						if ((subWdActivities == null) || subWdActivities.isEmpty()) {
							// no child activity: count an upload failure for the device
							if(!TextUtils.isEmpty(wdActivity.uploadDeviceId)){
								// With no children, the device's count in deviceUploadFailCountMap
								// rises by one, starting from 0 when absent: absent becomes 1, 2
								// becomes 3.
								Integer count = AutoBackupManager.deviceUploadFailCountMap.get(wdActivity.uploadDeviceId);
								if(count == null){
									count = 0;
								}
								AutoBackupManager.deviceUploadFailCountMap.put(wdActivity.uploadDeviceId, ++count);
							}
						}else{
							// With children, each child's task is removed as well and the device
							// is passed to clearBackupDevice.
							for (WdActivity subWdActivitiy : subWdActivities) {
								mWdFileManager.removeTask(subWdActivitiy);
							}
							//clear failed count
							if(!TextUtils.isEmpty(wdActivity.uploadDeviceId)){
								AutoBackupManager.clearBackupDevice(wdActivity.uploadDeviceId);
							}
						}
					}
					if(StringUtils.isEquals("Save as", wdActivity.activityType))
					{
						// For an unfinished Save as, the download path is passed to
						// FileUtils.deleteAll.
						FileUtils.deleteAll(new File(wdActivity.downloadPath));
					}
				}
			}
			//delete table.
			if(mActivity.isAllSelect()){
				// Runs after the per-entry loop, and only when every entry was selected.
				mWdFileManager.getWdFileSystem(null).deleteAllWdActivities(false);
			}
		} catch (Exception ex) {
			// A failure ends the loop early and is logged; the result is false.
			Log.i(tag, ex.getMessage(), ex);
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			super.onPostExecute(result);
			
			// Boolean.TRUE.equals treats a null result as failure.
			if (Boolean.TRUE.equals(result)) Toast.makeText(
					mActivity,
					R.string.delete_successfully,
					Toast.LENGTH_SHORT)
					.show();
			
			mActivity.setEditEnable(false);
			mActivity.reload();
		} catch (Exception ex) {
			Log.i(tag, ex.getMessage(), ex);
		}
	}
}
