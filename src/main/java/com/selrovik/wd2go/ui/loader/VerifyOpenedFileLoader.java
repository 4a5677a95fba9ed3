/*
 * Checks whether a file the user opened and edited locally has changed on its device since the
 * local activity date. Then it either asks whether to overwrite, rename or cancel, or overwrites
 * directly. Overwriting runs an UploadFilesLoader to the file's parent folder with this device as
 * guest device. A 404 from the device shows a "file not exists" dialog; its callback removes the
 * clipped entry in a second background loader and refreshes the current tab.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.DialogInterface;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class VerifyOpenedFileLoader extends AsyncLoader<WdActivity, Integer, Boolean> {
    private static final String tag = Log.getTag(VerifyOpenedFileLoader.class);

	private WdActivity mFileOpened;
	private MyDeviceActivity mActivity;
	private Device device;
	private ResponseException re;

	public VerifyOpenedFileLoader(MyDeviceActivity activity) {
	    super(activity, false);
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(WdActivity... activities) {
        boolean result = false;
		try {
			// Only the first argument is used; an empty array throws inside the try, is caught
			// below, and yields false.
			mFileOpened = activities[0];
			if (mFileOpened != null) {
				device = mFileOpened.getDevice();
				// A missing device is only logged; the lookup below still runs with it.
				if(device == null) {
					Log.e(tag, "No device in Opened File", new Exception());
				}
				// True when the device copy was modified at or after the local activity date;
				// equal times also count as changed.
				result = (mWdFileManager.getWdFileSystem(device).getWdFileFromDevice(mFileOpened.getWdFile()).modifiedDate
						>= mFileOpened.activityDate);
				Log.e(tag, "Nas changed after local changed?--->>" + result);
				return result;
			}
			return false;
		} catch (ResponseException e) {
			Log.e(tag, e.getMessage(), e);
			re = e;
		} catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// Network errors on an existing file skip this branch. With result false they reach the
		// final else, so the file is overwritten without a prompt.
		if (re != null && (mFileOpened == null || !re.isNetworkError())) {
			if (re.getStatusCode() == 404) {

				Runnable callback = new Runnable() {

					@Override
					public void run() {

						// Removes the clipped entry first, then decides whether to refresh. On the
						// cloud tab it refreshes only if a verified current folder exists; any
						// other tab always refreshes.
						new AsyncLoader<Boolean, Integer, Boolean>(mActivity) {
                            @Override
                            protected Boolean doInBackground(Boolean... booleans) {
                                boolean result = false;
                                try {
                                    mWdFileManager.getWdFileSystem(mFileOpened.getDevice()).removeClipped(mFileOpened);
                                    switch (VerifyOpenedFileLoader.this.mActivity.getTabIndex()) {
                                        case GlobalConstant.MDActivity.TAB_INDEX_CLOUD: {
                                            if (VerifyOpenedFileLoader.this.mActivity.getWdFileSystem() != null) {
                                                result = (VerifyOpenedFileLoader.this.mActivity.getWdFileSystem().getVerifiedCurrentFolder() == null) ? false : true;
                                            }
                                            break;
                                        }
                                        case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                                        case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                                        default: {
                                            result = true;
                                            break;
                                        }
                                    }
                                } catch (Exception err) {
                                    Log.i(VerifyOpenedFileLoader.tag, err.getMessage(), err);
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Reloads the view that matches the tab chosen in the background
                                // step.
                                if (result) {
                                    switch (VerifyOpenedFileLoader.this.mActivity.getTabIndex()) {
                                        case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                                            VerifyOpenedFileLoader.this.mActivity.reload();
                                            break;
                                        case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                                            VerifyOpenedFileLoader.this.mActivity.loadLocalFileSystem();
                                            break;
                                        case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                                            VerifyOpenedFileLoader.this.mActivity.loadWdActivity();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }.execute();
					}
				};

				// The removal and refresh run through the callback passed to the error dialog, not
				// right away.
				DialogUtils.error(mActivity, null, mActivity.getString(R.string.given_file_not_exists, mFileOpened.fullPath), callback);
			} else {// other response errors
				mActivity.showResponseError(re);
			}
			// Both error branches clear the pending action before returning, so no overwrite or
			// rename follows.
			mActivity.clearCurrentAction();
			return;
		} else if (result && !mActivity.isDemo()) {
			// Item positions 0, 1 and 2 match the cases in itemClick. In demo mode the prompt is
			// skipped and the file is overwritten.
			final String[] items = {"Overwrite file", "Rename file", "Cancel"};
			DialogUtils.makeContentMenuDialog(mActivity, "Action Sheet", items, itemClick).show();
		} else {
			overWriteFile();
		}
	}

	private DialogInterface.OnClickListener itemClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int position) {
			switch (position) {
			case 0:
				overWriteFile();
				break;
			case 1:
				renameFile();
				break;
			case 2:
				dialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Needs both the file and its device. Setting the guest device makes UploadFilesLoader's
	 * non-phone branch upload to this device.
	 */
	private void overWriteFile() {

        if (mFileOpened!= null && device != null) {
			UploadFilesLoader uploadLoader = mActivity.getUploadFilesLoader(-1);
			List<WdActivity> list = new ArrayList<WdActivity>();
			DeviceManager.getInstance().setGuestDevice(device);
			list.add(mFileOpened);
			uploadLoader.setList(list); // set selected items
			String parent = FileUtils.getParent(mFileOpened.fullPath);
			String parentUploadPathLength = null;
			if (device.isGoogleDrive()) {
				// Drive parent path is found by cutting off the name and one separator. For
				// example, "/A/b.txt" with name "b.txt" gives length 8 - 5 - 1 = 2 and parent
				// "/A". Negative lengths are clamped to 0.
				int length = mFileOpened.fullPath.length() - mFileOpened.name.length() - 1;
				if (length < 0) {
					length = 0;
				}
				parent = mFileOpened.fullPath.substring(0, length);
				if (!StringUtils.isEmpty(mFileOpened.googleNameLength)) {
					// Drops the last chain segment: "5-8-5" gives "5-8"; no dash, or a dash at
					// index 0, gives "".
					int index = mFileOpened.googleNameLength.lastIndexOf("-");
					if (index > 0) {
						parentUploadPathLength = mFileOpened.googleNameLength.substring(0, index);
					} else {
						parentUploadPathLength = "";
					}
				} else {
					parentUploadPathLength = "";
				}
			}
			// For devices other than Google Drive, the third parameter stays null.
			uploadLoader.execute(parent, mFileOpened.parentObjectId, parentUploadPathLength);
		}
	}

	/**
	 * Hands the file to the activity's rename flow, only when both the file and its device are
	 * known.
	 */
	private void renameFile() {
		if (mFileOpened != null && device != null) {
			mActivity.doRename(mFileOpened, null);
		}
	}
}
