/*
 * Backs the options menu of the single-photo screen: onCreateOptionsMenu inflates the menu, and
 * onOptionsItemSelected sends each choice to saving, sharing, "set as" or the slideshow settings
 * screen. Saving copies the photo to the root of external storage and, when a WdActivity is given,
 * records a completed "Save as" entry through the app's file manager. Sharing copies the photo in
 * the background, then opens ShareDialog for the WdActivity's remote file. shareIntent is a
 * separate public path that builds a system chooser of ACTION_SEND apps, leaving out this app's
 * own entries. onActivityResult only reacts to the SEND_MAIL request code.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.SlideshowSettingActivity;
import com.selrovik.wd2go.ui.widget.ShareDialog;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppSinglePhotoMenuHelper {
	@SuppressWarnings("unused")
	private static final String TAG = Log.getTag(AppSinglePhotoMenuHelper.class);
	private Activity activity;
	/**
	 * Request codes; onActivityResult in this class only checks SEND_MAIL.
	 */
	public final static int SEND_MAIL = 100;
	public final static int SET_AS = 101;
	public static final int SAVE_TO_GALLERY = 102;
	/**
	 * Set once by the constructor and read by onCreateOptionsMenu to show or hide the
	 * slideshow-settings group.
	 */
	private boolean isShow = false;

	public AppSinglePhotoMenuHelper(Activity activity,boolean isShow) {
		this.activity = activity;
		this.isShow = isShow;
	}

	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.app_single_photo_menu, menu);
		// The slideshow-settings group stays hidden unless the constructor got isShow = true.
		menu.setGroupVisible(R.id.group_slidesetting, isShow);
		return true;
	}

	/**
	 * Only the slideshow-settings item leaves a non-null intent to start; the other items do their
	 * work directly. The method returns true even for ids it does not handle, so every selection
	 * counts as consumed.
	 */
	public boolean onOptionsItemSelected(MenuItem item, File photoFile, WdActivity wdActivity) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.single_menu_sub_email:
			shareTo(photoFile, wdActivity);
			intent = null;
			break;
		case R.id.single_menu_sub_contact: 
			setAs(photoFile);
			intent = null;
			break;
		case R.id.single_menu_sub_savetosdcard:
			saveToSDCard(photoFile, wdActivity);
			intent = null;
			break;
		case R.id.single_menu_slidesetting:
			intent = new Intent(activity, SlideshowSettingActivity.class);
			
			break;
		default:
			break;
		}
		if(intent != null){
			activity.startActivity(intent);
		}
		return true;
	}


	/**
	 * Copies the file to the root of external storage under the same name, using FileUtils.getName
	 * on its path. It never overwrites: an existing target only produces a toast. A missing source
	 * does nothing and shows no message, and any exception is logged and swallowed.
	 */
	private void saveToSDCard(File sourceFile, WdActivity wdActivity){
		try {
			if(sourceFile.exists()){
				String name = FileUtils.getName(sourceFile.getAbsolutePath());
				File destFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+ name);
				if(destFile.exists()){
					Toast.makeText(activity, activity.getString(R.string.dest_file_exist, name), Toast.LENGTH_LONG).show();
				} else if (FileUtils.copyTo(sourceFile, destFile, new AtomicBoolean(true))){
					Toast.makeText(activity, activity.getString(R.string.Save_to_SDCard_completion), Toast.LENGTH_SHORT).show();
					if(wdActivity != null){ 
						WdFilesApplication app = (WdFilesApplication) activity.getApplication();
						WdActivity wdActivity2 = new WdActivity();
						wdActivity2.deviceId = wdActivity.deviceId;
						wdActivity2.fullPath = wdActivity.fullPath;
						wdActivity2.downloadPath = wdActivity.downloadPath;
						wdActivity2.name = wdActivity.name;
						wdActivity2.size = wdActivity.size;
						// downloadSize is set to the full size because the copy has already
						// finished.
						wdActivity2.downloadSize = wdActivity.size;
						wdActivity2.createdDate = wdActivity.createdDate;
						wdActivity2.modifiedDate = wdActivity.modifiedDate;
						wdActivity2.isFolder = wdActivity.isFolder;
						// All three status fields are marked COMPLETED so the record shows up as a
						// finished transfer.
						wdActivity2.status = GlobalConstant.WdActivityStatus.COMPLETED;
						wdActivity2.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
						wdActivity2.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
						wdActivity2.setDevice(wdActivity.getDevice());
						wdActivity2.mDatabaseAgent = app.getWdFileManager().getDatabaseAgent();
						wdActivity2.activityType = "Save as";
						wdActivity2.id = wdActivity2.getId();
						app.getWdFileManager().getWdFileSystem(wdActivity.getDevice()).addToWdActivity(wdActivity2);
					}
				}
			}
			
		} catch (Exception e) {
			Log.w(TAG, "saveToSDCard", e);
		}
	}
	
	/**
	 * Runs the copy as an AsyncLoader background step. When it finishes, onPostExecute opens the
	 * share dialog.
	 */
	private void shareTo(final File photoFile, final WdActivity wdActivity) {
		new AsyncLoader<File, Integer, Boolean>(activity, true) {
				File _destFile = null;
				
				@Override
				protected Boolean doInBackground(File ...files) {
					try {
						if (photoFile.exists()) {
							String filePath = photoFile.getAbsolutePath();
							// The first candidate is the photo's own name in the external storage
							// root.
							String destSDPath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+ photoFile.getName();
							File destFile = new File(destSDPath);
							int num = 1;
							// If that name is taken, a counter is put directly in front of the
							// name with no separator. For example, with photo.jpg taken, the loop
							// tries 1photo.jpg, then 2photo.jpg, and so on, until it finds a free
							// name.
							while (destFile.exists()) {
								destSDPath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+ num +photoFile.getName();
								destFile = new File(destSDPath);
								num++;
							}
							
							if (FileUtils.copyTo(filePath, destSDPath)) {
								// _destFile is set only after a successful copy; otherwise it
								// stays null.
								_destFile = new File(destSDPath);
								 
							}
						}
					} catch (Exception e) {
						Log.w(TAG, "shareToOthers", e);
					}
					// Every path returns false, and onPostExecute opens the dialog whatever this
					// result is.
					return false;
				};
				
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);
					newShareIntent(_destFile, wdActivity);
				}
			}.execute();
	}
	
	
	/**
	 * Does nothing when wdActivity is null. Otherwise it stores the activity's WdFile as the file
	 * manager's share photo and shows ShareDialog for that single file. Exceptions are logged, not
	 * rethrown.
	 */
	public void newShareIntent(File photoFile, WdActivity wdActivity){
		if(wdActivity != null){ 
			try {
				WdFilesApplication app = (WdFilesApplication) activity.getApplication();
				app.getWdFileManager().setSharePhotoFile(wdActivity.getWdFile());
				new ShareDialog(activity, app.getMyDeviceActivity(), Arrays.asList(wdActivity.getWdFile()), false, true).showDialog();
			} catch (Exception e) {
				Log.w(TAG, "share", e);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public boolean shareIntent(File photoFile, WdActivity wdActivity){
		if(wdActivity != null){ 
			try {
				WdFilesApplication app = (WdFilesApplication) activity.getApplication();
				WdActivity saveActivity = new WdActivity();
				saveActivity.deviceId = wdActivity.deviceId;
				saveActivity.fullPath = wdActivity.fullPath;
				saveActivity.downloadPath = wdActivity.downloadPath;
				saveActivity.name = wdActivity.name;
				saveActivity.size = wdActivity.size;
				saveActivity.downloadSize = wdActivity.size;
				saveActivity.createdDate = wdActivity.createdDate;
				saveActivity.modifiedDate = wdActivity.modifiedDate;
				saveActivity.isFolder = wdActivity.isFolder;
				saveActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;
				saveActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
				saveActivity.setDevice(wdActivity.getDevice());
				saveActivity.mDatabaseAgent = app.getWdFileManager().getDatabaseAgent();
				saveActivity.activityType = "Share";
				saveActivity.id = saveActivity.getId();
				app.getWdFileManager().getWdFileSystem(wdActivity.getDevice()).addToWdActivity(saveActivity);
			} catch (Exception e) {
				Log.w(TAG, "share", e);
			}
		}
		
		String mimeType = MimeTypeUtils.getMimeType(photoFile.getAbsoluteFile());
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A type of "unknown" is replaced with text/plain, so the activity query and the intents
		// below get a concrete MIME type.
		if (StringUtils.isEquals(mimeType, "unknown")) {
			mimeType = "text/plain";
		}
		intent.setType(mimeType);
		PackageManager manager = activity.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        if (infos.isEmpty()) {
            return false;
        }
    	List<Intent> emailIntentList = new ArrayList<Intent>();
        // Media files are registered in the MediaStore before sharing. The Video.Media column
        // names are the shared MediaColumns names, so they work for any media type. DATE_ADDED is
        // stored in seconds, which is why the milliseconds are divided by 1000.
        if (MimeTypeUtils.canScanBySystemFile(photoFile)) {
            // register the media file in the media store, once per share
        	ContentValues values = new ContentValues(3);
    		values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000L);
    		values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        	values.put(MediaStore.Video.Media.DATA, photoFile.getPath());
            activity.getBaseContext().getContentResolver().insert(MimeTypeUtils.getMediaStoreUri(mimeType), values);
        }
        for (ResolveInfo info : infos) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
            emailIntent.setType(mimeType);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, photoFile.getName());
            emailIntent.putExtra(Intent.EXTRA_TEXT, photoFile.getName());
            
            if(!StringUtils.isEquals(mimeType, "unknown")){
            	MimeTypeUtils.isMediaType(mimeType);
            }
            
            
            ActivityInfo activityInfo = info.activityInfo;
            
            // skip this app's own share targets
            if (activityInfo.packageName.contains("wd2go")
            		|| activityInfo.name.contains("wd2go")) {
         	   continue;
            }
            
            if (activityInfo.packageName.contains("com.google.android.gm")
         		   || activityInfo.name.contains("mail")) {
            }
            
            if (activityInfo.packageName.contains("wd2go")) {
            }
            // Each intent is pinned to one package, so each one becomes a separate entry in the
            // chooser.
            emailIntent.setPackage(activityInfo.packageName);
            emailIntentList.add(emailIntent);
        }
		
		if (emailIntentList.isEmpty()) {
			return false;
		}
		try {
			// The first intent becomes the chooser's target, and the rest go in as
			// EXTRA_INITIAL_INTENTS. For example, three intents give one target plus two extra
			// entries.
			Intent intentchooser = Intent.createChooser(
					emailIntentList.remove(0),
					activity.getResources().getString(R.string.share));
			if(intentchooser == null){
				return false;
			}
			intentchooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailIntentList.toArray(new Parcelable[] {}));
			// The result comes back through the Activity's onActivityResult with REQUEST_SHARE.
			activity.startActivityForResult(intentchooser, GlobalConstant.MDActivity.REQUEST_SHARE);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "ActivityNotFoundException and try with */* mine type for file:" + photoFile);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
            if (MimeTypeUtils.canScanBySystemFile(photoFile)) {
                // register the media file in the media store and share its content uri
            	ContentValues values = new ContentValues(3);
        		values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000L);
        		values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            	values.put(MediaStore.Video.Media.DATA, photoFile.getPath());
            	Uri uri = activity.getBaseContext().getContentResolver().insert(MimeTypeUtils.getMediaStoreUri(mimeType), values);
            	sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
            	sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
            }
            
            sendIntent.setType("*/*");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, photoFile.getName());
            sendIntent.putExtra(Intent.EXTRA_TEXT, photoFile.getName());
            activity.startActivityForResult(sendIntent, GlobalConstant.MDActivity.REQUEST_SHARE);
		}
		return true;
	}
	
	public static void print(Activity activity, File file){
		try {
			if(file.exists()){
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.fromFile(file), "image/*");
		        activity.startActivity(intent);
			}
		} catch (Exception e) {
			Log.w(TAG, "print", e);
		}
	}
	
	/**
	 * Exposes the file through FileProvider with this app's authority and grants read access, so
	 * the receiving app can open the content URI. The type is always "image/jpg", whatever the
	 * real file type is.
	 */
	private void setAs(File photoFile){
		try {
			
			if(photoFile.exists()){
				Uri uri = FileProvider.getUriForFile(activity, "com.selrovik.wd2go.provider", photoFile.getAbsoluteFile());
				Intent intent = createSetAsIntent(uri, "image/jpg");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Intent c = Intent.createChooser(intent, activity.getString(R.string.Set_As));
				activity.startActivity(c);
			}
		} catch (Exception e) {
			Log.w(TAG, "setAs", e);
		}
	}

	/**
	 * Builds an ACTION_ATTACH_DATA intent and also repeats the MIME type in a "mimeType" extra,
	 * next to the intent's own type.
	 */
	public static Intent createSetAsIntent(Uri uri, String mimeType){
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		intent.setDataAndType(uri, mimeType);
		intent.putExtra("mimeType", mimeType);
		return intent;
	}

	/**
	 * For SEND_MAIL, a cancel or OK result picks the message. Any other result code leaves the
	 * message empty, but the dialog is still shown.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String message = "";
		if(requestCode == SEND_MAIL){
			if (resultCode == Activity.RESULT_CANCELED) {
				message = activity.getString(R.string.EmailErrorCancelled);
			} else if (resultCode == Activity.RESULT_OK) {
				message = activity.getString(R.string.EmailErrorSent);
			}
			
			DialogUtils.info(activity, activity.getString(R.string.error), message, null);
		}
		
		
	}

	
}
