/*
 * Builds and handles the options menu for a single photo: share, save to external storage, set as,
 * and slideshow settings. onCreateOptionsMenu inflates the menu, and onOptionsItemSelected passes
 * the chosen item, the current image file and an optional WdActivity record to a private action.
 * Saving and sharing first copy the image to the root of external storage. When a record is given,
 * they also log a new completed record through the application's file manager. Sharing copies
 * inside an AsyncLoader and then offers a chooser of per-app send intents; onActivityResult
 * reports mail results in a dialog.
 */
package com.selrovik.wd2go.ui.widget.phototouchbrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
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
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppSinglePhotoMenuHelper {
    /**
     * Host activity, used for the menu inflater, strings, toasts, starting intents and reaching
     * WdFilesApplication.
     */
    private Activity activity;

    /**
     * Controls whether the slideshow-settings menu group is visible; it is set only by the
     * constructor.
     */
    private boolean isShow = false;

    private  static final String tag = "AppSinglePhotoMenuHelper";

    /** constant value for option menu. */
    public static final int SEND_MAIL = 100;
    public static final int SET_AS = 101;
    public static final int SAVE_TO_GALLERY = 102;


    public AppSinglePhotoMenuHelper(Activity activity, boolean isShow) {
        this.activity = activity;
        this.isShow = isShow;
    }

    /**
     * Inflates the menu and then shows or hides the slideshow-settings group from isShow, so a
     * helper built with false never offers that entry.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.app_single_photo_menu, menu);
        menu.setGroupVisible(R.id.group_slidesetting, isShow);
        return true;
    }
    /**
     *
     * @param item the menu item
     * @param imageFile the image file
     * @param wdActivity the related activity record, may be null
     * @return always true
     */
    public boolean onOptionsItemSelected(final MenuItem item, final File imageFile, WdActivity wdActivity) {
        // Stays null for every item except slideshow settings, which is the only one the default
        // branch starts.
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.single_menu_sub_email: {
                shareTo(imageFile, wdActivity);
            }
                break;
            case R.id.single_menu_sub_savetosdcard: {
                saveToSDCard(imageFile, wdActivity);
            }
                break;
            case R.id.single_menu_sub_contact: {
                setAs(imageFile);
            }
                break;
            // This case has no break, so it falls into default and starts the settings screen; an
            // unrecognised item id reaches default with a null intent and does nothing.
            case R.id.single_menu_slidesetting: {
                intent = new Intent(activity, SlideshowSettingActivity.class);
            }
            default: {
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }
        }
        return true;
    }

    /**
     * Copies the image to the root of external storage under its own name and never overwrites: an
     * existing target only raises a toast. A missing source does nothing, and any exception is
     * logged, not rethrown.
     */
    private void saveToSDCard(final File imageFile, WdActivity wdActivity){
        try {
            if (imageFile.exists()){
                String filePath = imageFile.getAbsolutePath();
                String newFile = FileUtils.getName(filePath);
                File dest = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + newFile);
                if (dest.exists()) {
                    Toast.makeText(activity, activity.getString(R.string.dest_file_exist, newFile), Toast.LENGTH_LONG).show();
                }else{
                    String destFile = dest.getAbsolutePath();
                    // The toast and the record follow only a true return; a false return shows
                    // nothing and records nothing.
                    if (FileUtils.copyTo(imageFile, dest, new AtomicBoolean(true))) {
                        Toast.makeText(activity, activity.getString(R.string.Save_to_SDCard_completion), Toast.LENGTH_SHORT).show();

                        if (wdActivity != null) {
                            WdFilesApplication app = (WdFilesApplication)activity.getApplication();

                            // The new record copies the source's identity fields and sets
                            // downloadSize to the full size with all three statuses COMPLETED; its
                            // id is taken from getId only after those fields are filled.
                            WdActivity current = new WdActivity();
                            current.deviceId = wdActivity.deviceId;
                            current.fullPath = wdActivity.fullPath;
                            current.downloadPath = wdActivity.downloadPath;
                            current.name = wdActivity.name;
                            current.size = wdActivity.size;
                            current.downloadSize = wdActivity.size;
                            current.createdDate = wdActivity.createdDate;
                            current.modifiedDate = wdActivity.modifiedDate;
                            current.isFolder = wdActivity.isFolder;
                            current.status = GlobalConstant.WdActivityStatus.COMPLETED;
                            current.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                            current.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                            current.setDevice(wdActivity.getDevice());
                            current.mDatabaseAgent = app.getWdFileManager().getDatabaseAgent();
                            current.activityType = "Save as";
                            current.id = current.getId();
                            // The record goes to the file system of the source record's device.
                            app.getWdFileManager().getWdFileSystem(wdActivity.getDevice()).addToWdActivity(current);
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.w(tag, "saveToSDCard", e);
        }
    }

    /**
     * Share to others options.
     * @param imageFile need share File
     * @param wdActivity the related activity record, may be null
     */
    private void shareTo(final File imageFile, final WdActivity wdActivity) {

        // execute passes no parameters; doInBackground ignores params and works on the captured
        // imageFile.
        new AsyncLoader<File, Integer, Boolean>(activity, true) {
            @Override
            protected Boolean doInBackground(File... params) {
                try{
                    if (imageFile.exists()){
                        String filePath = imageFile.getAbsolutePath();
                        String dest = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + imageFile.getName();
                        // Picks a free name by prefixing a counter, for example photo.jpg, then
                        // 1photo.jpg, then 2photo.jpg, until no file exists at that path.
                        int index = 1;
                        while (new File(dest).exists()){
                            dest = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + index + imageFile.getName();
                            index++;
                        }
                        // Only a successful copy is shared, so the receiving app gets the copy in
                        // external storage, not the original file.
                        if (FileUtils.copyTo(filePath, dest)) {
                            shareIntent(new File(dest), wdActivity);
                        }
                    }
                }catch (Exception e){
                    Log.w(tag, "shareToOthers", e);
                }
                // Returns false on every path, and the result of shareIntent is discarded.
                return false;
            }
        }.execute();
    }

    //send video/audio/photo/doc/txt to other app
    public boolean shareIntent(File dest, WdActivity wdActivity) {

        // save to wd activity
        if (wdActivity != null) {
            // Logs a "Share" record like the save path, but sets only status and downloadStatus; a
            // failure here is logged and sharing still goes on.
            try {
                WdFilesApplication app = (WdFilesApplication)activity.getApplication();

                WdActivity current = new WdActivity();
                current.deviceId = wdActivity.deviceId;
                current.fullPath = wdActivity.fullPath;
                current.downloadPath = wdActivity.downloadPath;
                current.name = wdActivity.name;
                current.size = wdActivity.size;
                current.downloadSize = wdActivity.size;
                current.createdDate = wdActivity.createdDate;
                current.modifiedDate = wdActivity.modifiedDate;
                current.isFolder = wdActivity.isFolder;
                current.status = GlobalConstant.WdActivityStatus.COMPLETED;
                current.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                current.setDevice(wdActivity.getDevice());
                current.mDatabaseAgent = app.getWdFileManager().getDatabaseAgent();
                current.activityType = "Share";
                current.id = current.getId();
                app.getWdFileManager().getWdFileSystem(wdActivity.getDevice()).addToWdActivity(current);
            } catch (Exception e) {
                Log.w(tag, "share", e);
            }
        }

        // A type of "unknown" becomes text/plain, so the intents below never carry "unknown".
        String mimeType = MimeTypeUtils.getMimeType(dest.getAbsoluteFile());
        boolean result = false;
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (StringUtils.isEquals(mimeType, "unknown")) {
            mimeType = "text/plain";
        }

        shareIntent.setType(mimeType);
        // This generic query decides everything: with no matching activity the method returns
        // false without starting anything.
        final List<ResolveInfo> shareIntentList = activity.getPackageManager()
                .queryIntentActivities(shareIntent, 0);
        if (!shareIntentList.isEmpty()) { 
            final List<Intent> targetIntents = new ArrayList<Intent>();
            // The path is inserted into the media store once, before the targets are built.
            if (MimeTypeUtils.canScanBySystemFile(dest)) {
                ContentValues values = new ContentValues(3);
                values.put("date_added", System.currentTimeMillis() / 1000);
                values.put("mime_type", mimeType);
                values.put("_data", dest.getPath());
                ContentResolver contentResolver = activity.getBaseContext()
                        .getContentResolver();
                contentResolver.insert(MimeTypeUtils.getMediaStoreUri(mimeType), values);
            }
            // Builds one intent per resolved activity and pins each one with setPackage, so the
            // chooser lists every app as an explicit target.
            for (ResolveInfo share : shareIntentList) {
                Intent targetIntent = new Intent(Intent.ACTION_SEND);
                Uri file= Uri.fromFile(dest);
                // share to system default components need set stream uri
                targetIntent.putExtra(Intent.EXTRA_STREAM, file);
                targetIntent.setType(mimeType);
                targetIntent.putExtra(Intent.EXTRA_SUBJECT, dest.getName());
                String infoMsg = dest.getName();

                targetIntent.putExtra(Intent.EXTRA_TEXT,infoMsg );
                if (!StringUtils.isEquals(mimeType, "unknown") && !MimeTypeUtils.isMediaType(mimeType)) {

                }

                ActivityInfo info = share.activityInfo;
                // Drops any target whose package or class name contains "wd2go", so this app does
                // not appear in its own share list.
                if (info.packageName.contains("wd2go")
                        || info.name.contains("wd2go")) {
                    continue;
                }

                if (info.packageName.contains("com.google.android.gm")
                        || info.name.contains("mail")) {
                }
                if (info.packageName.contains("wd2go")){
                }

                targetIntent.setPackage(info.packageName);

                targetIntents.add(targetIntent);
            }
            try {
                // The first intent becomes the chooser's base and the rest go in
                // EXTRA_INITIAL_INTENTS. If every match was filtered out, the list is empty and
                // no chooser starts.
                Intent chooserIntent = targetIntents.isEmpty() ? null : Intent.createChooser(targetIntents
                        .remove(0), activity.getResources().getString(R.string.share));
                // Null only when every match was filtered out, which leaves result false.
                if (chooserIntent == null) {
                    result = false;
                } else {
                    // After remove(0), the list holds only the other targets, which the chooser
                    // adds beside its base intent.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetIntents.toArray(new Parcelable[] {}));
                    activity.startActivityForResult(chooserIntent, GlobalConstant.MDActivity.REQUEST_SHARE);
                    result = true;
                }
            } catch (ActivityNotFoundException ex) {
                Log.d(tag,
                        "ActivityNotFoundException and try with */* mine type for file:"
                                + dest);
                Intent targetIntent = new Intent(Intent.ACTION_SEND);
                if (MimeTypeUtils.canScanBySystemFile(dest)) {
                    ContentValues values = new ContentValues(3);
                    values.put("date_added", System.currentTimeMillis() / 1000);
                    values.put("mime_type", mimeType);
                    values.put("_data", dest.getPath());
                    ContentResolver contentResolver = activity.getBaseContext()
                            .getContentResolver();
                    Uri uri = contentResolver.insert(MimeTypeUtils.getMediaStoreUri(mimeType), values);
                    targetIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }else{
                    Uri file= Uri.fromFile(dest);
                    targetIntent.putExtra(Intent.EXTRA_STREAM, file);
                }
                targetIntent.setType("*/*");
                targetIntent.putExtra(Intent.EXTRA_SUBJECT, dest.getName());
                targetIntent.putExtra(Intent.EXTRA_TEXT,
                        dest.getName());
                activity.startActivityForResult(targetIntent, GlobalConstant.MDActivity.REQUEST_SHARE);
                result = true;
            }
        }

        // True only when the chooser or the fallback intent was started.
        return result;
    }

    public static void print(Activity activity, File imageFile) {
        try {
            if (imageFile.exists()){
                Intent theIntent=new Intent(Intent.ACTION_VIEW);
                theIntent.setDataAndType(Uri.fromFile(imageFile), "image/*");
                activity.startActivity(theIntent);
            }
        }catch (Exception e){
            Log.w(tag, "print", e);
        }

    }


    //set as for photo
    private void setAs(final File imageFile) {
        try {
            if (imageFile.exists()){
                Intent intent = createSetAsIntent(Uri.parse("file://" + imageFile.getAbsolutePath()), "image/jpg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooseIntent = Intent.createChooser(intent,
                        activity.getString(R.string.Set_As));
                activity.startActivity(chooseIntent);
            }

        }catch (Exception e){
            Log.w(tag, "setAs", e);
        }
    }
    /**
     * Builds an ACTION_ATTACH_DATA intent that carries the type both as the intent type and as a
     * "mimeType" extra.
     */
    public static Intent createSetAsIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("mimeType", mimeType);
        return intent;
    }

    //intent callback
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Handles only the SEND_MAIL request code and ignores all others. Both cancel and OK show
        // a dialog under the error title, and any other result code shows it with an empty
        // message.
        String infoString = "";
        if (requestCode == SEND_MAIL) {
            if (resultCode == Activity.RESULT_CANCELED) {
                infoString = activity.getString(R.string.EmailErrorCancelled);
            } else if (resultCode == Activity.RESULT_OK) {
                infoString = activity.getString(R.string.EmailErrorSent);
            } 
            DialogUtils.info(activity, activity.getString(R.string.error), infoString, null);
        }
    }
 }
