/*
 * Builds and shows a read-only property dialog for one WdFile. As soon as it is constructed, it
 * fills in the name, type, device, parent path, size and modified date from the cached object. For
 * remote files it then runs mTextViewLoader, which reloads the file from the device's WdFileSystem
 * in the background. When the reload returns, the loader replaces the spinner with the fresh size
 * and date and reports any change to the activity, or it reacts to a 404 or 401 error. dismiss()
 * closes the dialog, cancels the loader and clears the activity's current action, and the OK
 * button, the back key and the loader's error paths all go through it.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.thumbs.ThumbnailWorker;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FilePropertyDialog {
	
	private final static String tag = Log.getTag(FilePropertyDialog.class);
	
	private AlertDialog mDialog;
	private TextView path;
	private TextView nameText;
	private TextView deviceName;
	private TextView mimeTypeText;
	private TextView fileSize;
    private TextView modifiedDate;
	private TextView fileSizeLabel;
    private TableRow modifiedDateRow;
	private SimpleDraweeView icon;
    private ProgressBar progressBar;
	/**
	 * The file being shown. The loader compares its cached size and date with the reloaded copy,
	 * and for folders it may write a computed size straight into this object.
	 */
	private WdFile mWdFile;
	private MyDeviceActivity activity;
	private WdFileSystem mWdFileSystem;
	private WdFileManager mWdFileManager;
	
	/**
	 * The file manager and the device's file system are resolved before init(), because init()
	 * shows the dialog and may start the loader, which calls into both.
	 */
	public FilePropertyDialog(MyDeviceActivity activity, WdFile _wdFile) {
		this.activity = activity;
		this.mWdFile = _wdFile;
		mWdFileManager = activity.getWdFileManager();
		mWdFileSystem = mWdFileManager.getWdFileSystem(_wdFile.getDevice());
		init();
	}

	/**
	 * Any exception raised while closing or cancelling is only logged, so callers never see one.
	 */
	public void dismiss() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
			}
            // Cancelling with interruption means the background result is not delivered to
            // onPostExecute, so views of the closed dialog are not updated.
            mTextViewLoader.cancel(true);
			if (activity instanceof MyDeviceActivity) {
				activity.clearCurrentAction();
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	
	private void init() {
		try {
			View v = activity.getLayoutInflater().inflate(R.layout.property_dialog, null);
			deviceName = v.findViewById(R.id.device_name);
			nameText = v.findViewById(R.id.text);
			icon = v.findViewById(R.id.image);
			mimeTypeText = (TextView) v.findViewById(R.id.mime_type_text);
			path = (TextView) v.findViewById(R.id.path);
			fileSize = v.findViewById(R.id.file_size_text);
			fileSizeLabel = v.findViewById(R.id.file_size);
			modifiedDateRow =  v.findViewById(R.id.modified_date_row);
			modifiedDate = v.findViewById(R.id.modified_date_text);
            progressBar =  v.findViewById(R.id.circleProgressBar);
			String mimeType;
			if (mWdFile.isFolder) {
				mimeType = activity.getString(R.string.folder);
				icon.setImageResource(R.drawable.ic_mm_folder_selector);
				// For folders, demo mode, Orion devices and local devices keep the spinner and
				// size row visible so that a folder size can be filled in later. Every other
				// device hides them.
				if (activity.isDemo() || mWdFile.getDevice().isOrionDevice() ||  mWdFile.getDevice().isLocalDevice()) {
					// do nothing just used when local folder file size
				} else {
					if (null != progressBar) {
						progressBar.setVisibility(View.GONE);
					}
					if (null != fileSize) {
						fileSize.setVisibility(View.GONE);
					}
					if (null != fileSizeLabel) {
						fileSizeLabel.setVisibility(View.GONE);
					}
				}

			} else {
				int resID = MimeTypeUtils.getMimeResourceId(activity,
						mWdFile.fullPath);
				// Only an extension with no built-in icon falls back to the icon another installed
				// app provides for that file.
				if (resID != R.drawable.ic_mm_unknown_selector) {
					icon.setImageResource(resID);
				} else {
					Drawable iconFromThirdApplication = MimeTypeUtils.getIconFromThirdApplication(activity, new File(mWdFile.fullPath));
					icon.setImageDrawable(iconFromThirdApplication);
				}
				String _mimetype = MimeTypeUtils.getMimeType(new File(mWdFile.fullPath));
				// Image, audio and video files also get a thumbnail loaded into the same view,
				// with resID handed to the worker.
				if(MimeTypeUtils.isImage(_mimetype)|| MimeTypeUtils.isAudio(_mimetype)|| MimeTypeUtils.isVideo(_mimetype)){
					ThumbnailWorker wdThumbnailItemWorker = new ThumbnailWorker(activity.getWdApplication());
					wdThumbnailItemWorker.loadImage(mWdFile, icon, resID);
				}
				mimeType = MimeTypeUtils.getMimeType(mWdFile.fullPath);
                progressBar.setVisibility(View.GONE);
                // Files show the cached size at once; a successful reload may overwrite it later.
                fileSize.setText(StringUtils.toFileSize(mWdFile.size));
			}
			
			// A file without a device is labelled with the SD card device name.
			if (null != mWdFile.getDevice()) {
				deviceName.setText(mWdFile.getDevice().getDeviceName(activity));
			} else {
				deviceName.setText(GlobalConstant.SDCARD_DEVICE_NAME);
			}
			
			// A non-folder on a Google Drive device whose size is 0 gets no size row at all,
			// rather than showing zero.
			if (!mWdFile.isFolder && null != mWdFile.mDevice && mWdFile.mDevice.isGoogleDrive() && mWdFile.size == 0) {
				fileSize.setVisibility(View.GONE);
				fileSizeLabel.setVisibility(View.GONE);
			}
			
			Log.d(tag, "mime type: " + mimeType);
			nameText.setText(mWdFile.name);
			mimeTypeText.setText(mimeType);
			
			// modifiedDate holds seconds, and zero or less hides the row. For example, 1500
			// becomes a Date of 1,500,000 milliseconds.
			if (mWdFile.modifiedDate <= 0) {
				modifiedDateRow.setVisibility(View.GONE);
			} else {
				modifiedDate.setText(SimpleDateFormat.getDateTimeInstance().format(new Date(mWdFile.modifiedDate*1000l)));
			}
			
			if ("/".equals(path.getText())) {
				path.setText(path.getText() + "Shares");
			} else {
				String pathStr = FileUtils.getParent(mWdFile.fullPath);
				// A parent of exactly "/" is displayed as "/Shares"; any other parent is shown
				// unchanged.
				if ("/".equals(pathStr)) {
					pathStr = pathStr + "Shares";
				}
				path.setText(pathStr);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(R.string.property).setView(v);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			});
			mDialog = builder.create();
			// The back key goes through dismiss() so the loader is cancelled and the action is
			// cleared. Returning true consumes the key so the default handling does not also run.
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK ) {
						dismiss();
						return true;
					} else {
						return false;
					}
				}
			});

            activity.isPhone();
            // The dialog is shown before the loader starts, so the spinner is visible while the
            // reload runs.
            mDialog.show();
			// request size and Modified Date from cloud device
            if (activity instanceof MyDeviceActivity) {
                // Remote files that are not on an SD card device are reloaded in the background. A
                // local or SD-card folder instead gets its cached size right away, and a local or
                // SD-card file keeps what the file branch above set.
                if (!mWdFile.isLocalFile && (null == mWdFile.getDevice() || !mWdFile.getDevice().isSDCard())) {
                    mTextViewLoader.execute(new WdFile[]{mWdFile});
                } else if (mWdFile.isFolder) {
                    progressBar.setVisibility(View.GONE);
                    fileSize.setText(StringUtils.toFileSize(mWdFile.size));
                }
            }


		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	
	public AlertDialog getDialog() {
		return mDialog;
	}

	/**
	 * False both before the dialog is built and after it is closed.
	 */
	public boolean isShowing() {
		return mDialog != null && mDialog.isShowing();
	}

	/**
	 * A single anonymous AsyncTask is created with each dialog, so it can be executed only once.
	 * The wdFile and re fields carry the input and any error from doInBackground to onPostExecute
	 * on the UI thread.
	 */
	public AsyncTask<WdFile, Integer, WdFile> mTextViewLoader = new AsyncTask<WdFile, Integer, WdFile>() {
	
		private WdFile wdFile;
		// Stays null on success; when set, it decides which error branch onPostExecute takes.
		private ResponseException re;

		@Override
		protected WdFile doInBackground(WdFile... params) {
			WdFile result = null;
			try {
				wdFile = params[0];
				if (wdFile.isLocalFile) {
					// do nothing now
					return wdFile;
				}
				if (activity instanceof MyDeviceActivity) {
					// For a folder, a non-null reload only confirms that it still exists. The
					// dialog's own object is kept, and on Orion or demo devices its size is filled
					// in place by getFolderSize.
					result = mWdFileSystem.reloadWdFileFromDevice(wdFile);
					if ( wdFile.isFolder && null != result ) {
						result = wdFile; 
						if ( wdFile.getDevice().isOrionDevice()|| activity.isDemo() ) {
							result.size = mWdFileSystem.getFolderSize(wdFile);
						}
					}
				}
			} catch (ResponseException e) {
				Log.e(tag, e.getMessage(), e);
				// A 401 from a media-supporting device is rewrapped with the AVATAR_EXCEPTION
				// status code; other response errors are kept as they are.
				if (wdFile.getDevice().isMediaSupported() && e.getStatusCode() == 401) {
					re = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
				} else {
					re = e;
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				// Any other failure is wrapped, so re is set and the result stays null.
				re = new ResponseException(e);
			}
            return result;
		}

		@Override
		protected void onPostExecute(WdFile result) {
			super.onPostExecute(result);
			try {
                if (re == null) {
                    progressBar.setVisibility(View.GONE);
					// A reload that returned null falls back to the cached size.
					if (null == result) {
						fileSize.setText(StringUtils.toFileSize(wdFile.size));
					} else if (result.isFolder) {
						fileSize.setText(StringUtils.toFileSize(result.size));
					} else {
						fileSize.setText(StringUtils.toFileSize(result.size));
						modifiedDate.setText(SimpleDateFormat.getDateTimeInstance().format(new Date(result.modifiedDate*1000l)));
					}
                    // The activity is told only when size or date changed. For folders, result is
                    // the same object as wdFile, so this comparison is false and no update is
                    // sent.
                    if (null != result && (result.size != wdFile.size || result.modifiedDate != wdFile.modifiedDate)) {
                        if (activity instanceof MyDeviceActivity) {
                            activity.updateWdFile(result);
                        }
                    }
				} else if (re.getStatusCode() == 404) {
					Runnable action = new Runnable() {
						
						@Override
						public void run() {
                            new AsyncLoader<Boolean, Integer, Boolean>(activity) {

                                @Override
                                protected Boolean doInBackground(Boolean... params) {
                                    try {
										// If the file has a download activity, one whose parentId
										// is "root" is unlinked through the file manager; any
										// other removes the file from the file system.
										WdActivity wdActivity = wdFile.getWdActivityDownload();
										if (wdActivity != null) {
											if (StringUtils.isEquals(wdActivity.parentId, "root")) {
                                                // Cloud file
												mWdFileManager.unlinkCloudWdActivity(wdActivity);
											} else {
												// otherwise remove the file
												mWdFileSystem.removeWdFile(wdFile);
											}
										}
                                        // On the cloud tab, success is reported only when the
                                        // activity has a verified current folder to reload; every
                                        // other tab reports success once cleanup has run.
                                        switch (activity.getTabIndex()) {
                                            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                                                if (null != activity.getWdFileSystem() && activity.getWdFileSystem().getVerifiedCurrentFolder() != null) {
                                                    return true;
                                                }
												break;
											default:
												return true;
                                        }
                                    } catch (Exception e) {
                                        Log.e(tag, e.getMessage(), e);
                                    }
                                    return false;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // Each tab is refreshed with its own loader; any tab not
                                    // listed is left as it is.
                                    if (result) {
                                        switch (activity.getTabIndex()) {
                                            case GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS:
                                                activity.loadLocalFileSystem();
                                                break;
                                            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                                                activity.reload();
                                                break;
                                            case GlobalConstant.MDActivity.TAB_INDEX_ACTIVITY:
                                                activity.loadWdActivity();
                                                break;
                                            default:
                                                break;
                                        }
									}
                                }
                            }.execute();
						}
					};
					DialogUtils.error(activity, null, activity.getString(R.string.given_file_not_exists, wdFile.fullPath), action);
					dismiss();
				} else if (re.getStatusCode() == 401) {
					if (activity instanceof MyDeviceActivity) {
						activity.showResponseError(re);
					}
					dismiss();
				} else {
                    // For any other error, the spinner is hidden and folders show their cached
                    // size, while files keep the size init() already set.
                    progressBar.setVisibility(View.GONE);
					if (wdFile.isFolder) {
						fileSize.setText(StringUtils.toFileSize(wdFile.size));
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	};
}
