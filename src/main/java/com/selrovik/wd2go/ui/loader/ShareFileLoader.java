/*
 * Shares a file the user has already downloaded from a device with other apps. doInBackground
 * copies the downloaded file into the app's external download folder. When the copy succeeds it
 * calls shareIntent, which builds a chooser of ACTION_SEND targets for that copy. onPostExecute
 * then records a completed Share entry in the file system's activity list. sendFilterIntent is a
 * separate static helper that opens a chooser of ACTION_VIEW handlers for a given URI and type;
 * both choosers leave out handlers whose package or activity name contains "wd2go".
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareFileLoader extends AsyncLoader<WdActivity, Integer, Boolean> {

    private static final String tag = Log.getTag(ShareFileLoader.class);
    /**
     * Substring matched against package and activity names to keep this app's own handlers out of
     * the choosers.
     */
    public static final String WD2GO = "wd2go";

    private WdActivity mWdActivity;
    private MyDeviceActivity mActivity;
    /**
     * The source, destination and type are set in doInBackground and read later by shareIntent,
     * which may replace the type.
     */
    private File src;
    private File dest;
    private String mimeType;

    public ShareFileLoader(MyDeviceActivity activity) {
        super(activity, R.string.sharing,true);
        mActivity = activity;
    }

    @Override
    protected void onCancelled() {
        // Clearing the flag lets a running copy see the cancellation, because the same flag is
        // passed to FileUtils.copyTo.
        isContinue.set(false);
        super.onCancelled();
    }

    @Override
    protected Boolean doInBackground(WdActivity... args) {

        try {
            mWdActivity = args[0];
            mimeType = MimeTypeUtils.getMimeType(mWdActivity.fullPath);

            src = mWdActivity.getDownloadedFile();

            // Copies go to the app-specific external "download" folder, which is created if
            // missing.
            File sdcard = mActivity.getExternalFilesDir("download");
            if (!sdcard.exists()) {
                sdcard.mkdirs();
            }

            String destPath = null;

            // For types MimeTypeUtils treats as Google app files, both the MIME type and the
            // destination name come from the downloaded file instead of the activity's path and
            // name.
            if (MimeTypeUtils.isGoogleAppType(mimeType)) {
                mimeType = MimeTypeUtils.getMimeType(src.getPath());
                destPath = FileUtils.concat(new String[] { sdcard + "/", src.getName() });
            } else {
                destPath = FileUtils.concat(new String[] { sdcard + "/", mWdActivity.getName() });
            }

            dest = new File(destPath);

            // Set to true right before the copy, so an earlier cancellation does not stop this
            // one.
            isContinue.set(true);
            if (FileUtils.copyTo(src, dest,isContinue)) {

                // The share chooser is started from here, and only after the copy reports success;
                // a failed copy returns false.
                return shareIntent();

            }
        } catch (Exception e) {
            // Any exception, such as a missing argument, is logged and ends the task with false.
            Log.i(tag, e.getMessage(), e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Nothing is recorded when copying or sharing failed.
        if (!result) {
            return;
        }

        // Builds a new record from the shared item's fields, marking both status and download
        // status COMPLETED and setting the download size to the full size.
        WdActivity activity = new WdActivity();
        activity.deviceId = this.mWdActivity.deviceId;
        activity.fullPath = this.mWdActivity.fullPath;
        activity.downloadPath = this.mWdActivity.downloadPath;
        activity.name = this.mWdActivity.name;
        activity.size = this.mWdActivity.size;
        activity.downloadSize = this.mWdActivity.size;
        activity.createdDate = this.mWdActivity.createdDate;
        activity.modifiedDate = this.mWdActivity.modifiedDate;
        activity.isFolder = this.mWdActivity.isFolder;
        activity.status = GlobalConstant.WdActivityStatus.COMPLETED;
        activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
        activity.setDevice(this.mWdActivity.getDevice());
        activity.mDatabaseAgent = this.mActivity.getWdFileManager().getDatabaseAgent();
        activity.activityType = "Share";
        activity.id = activity.getId();

        this.mActivity.getWdFileSystem().addToWdActivity(activity);

    }

    public boolean shareIntent() {

        Intent sharedIntent = new Intent(Intent.ACTION_SEND);

        sharedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // A type of "unknown" is shared as text/plain.
        if (StringUtils.isEquals(mimeType, "unknown")) {
            mimeType = "text/plain";
        }

        sharedIntent.setType(mimeType);

        // Asks the package manager which activities accept a send of this type; with none, the
        // method returns false without starting anything.
        final List<ResolveInfo> activityList = mActivity.getPackageManager().queryIntentActivities(sharedIntent, 0);
        if (!activityList.isEmpty()) {
            List allIntents = new ArrayList();
            // When the system can scan the copy, a MediaStore row is inserted with the add time in
            // seconds (milliseconds divided by 1000), the MIME type and the path.
            if (MimeTypeUtils.canScanBySystemFile(dest)) {
                ContentValues values = new ContentValues(3);
                values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.Video.Media.DATA, dest.getPath());
                mActivity.getBaseContext().getContentResolver().insert(MimeTypeUtils.getMediaStoreUri(mimeType), values);
            }
            // One intent per resolved activity, each pinned to that package and carrying the
            // copy's file URI plus the item name as subject and text.
            for (final ResolveInfo info : activityList) {

                final Intent intent = new Intent(Intent.ACTION_SEND);

                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dest));
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_SUBJECT, mWdActivity.getName());
                intent.putExtra(Intent.EXTRA_TEXT, mWdActivity.getName());

                if (!StringUtils.isEquals(mimeType, "unknown")) {
                    MimeTypeUtils.isMediaType(mimeType);
                }

                final ActivityInfo activity = info.activityInfo;
                // Handlers whose package or class name contains "wd2go" get no intent.
                if (!activity.packageName.contains(WD2GO) && !activity.name.contains(WD2GO)) {

                    if (activity.packageName.contains("com.google.android.gm") || activity.name.contains("mail")) {
                        // gmail
                    } else if (activity.packageName.contains("wd2go") || activity.name.contains("wd2go")) {
                        continue;
                    }
                    intent.setPackage(activity.packageName);

                    allIntents.add(intent);
                }

            }

            
            try {
                // The first collected intent becomes the chooser's main target, and the rest are
                // offered as initial intents; with resolvers A, B and C, the chooser targets A and
                // lists B and C.
                Intent openInChooser = Intent.createChooser((Intent) allIntents.remove(0), mActivity.getResources()
                        .getString(R.string.share));

                if (openInChooser == null) {
                    return false;
                }
                Intent[] extraIntents = (Intent[]) allIntents.toArray(new Intent[allIntents.size()]);
                // Add additional activity to the chooser

                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

                mActivity.startActivityForResult(openInChooser, GlobalConstant.MDActivity.REQUEST_SHARE);

                
            } catch (ActivityNotFoundException e) {
                Log.d(tag, "ActivityNotFoundException and try with */* mine type for file:" + dest);

                String type = "*/*";

                Intent defaultIntent = new Intent(Intent.ACTION_SEND);
                if (MimeTypeUtils.canScanBySystemFile(dest)) {
                    ContentValues values = new ContentValues(3);
                    values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Video.Media.DATA, dest.getPath());
                    Uri uri = mActivity.getBaseContext().getContentResolver().insert(MimeTypeUtils.getMediaStoreUri(mimeType), values);
                    defaultIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    defaultIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dest));
                }

                defaultIntent.setType(type);
                defaultIntent.putExtra(Intent.EXTRA_SUBJECT, mWdActivity.getName());
                defaultIntent.putExtra(Intent.EXTRA_TEXT, mWdActivity.getName());
                mActivity.startActivityForResult(defaultIntent, GlobalConstant.MDActivity.REQUEST_SHARE);
            }
            // Returns true once either the chooser or the fallback intent has been started.
            return true;
        }
        return false;
    }

    /**
     * Static so that it works with any caller's activity; it returns true only when the chooser
     * was started.
     */
    public static boolean sendFilterIntent(Activity activity,Uri orgUri, String type, WdActivity activeFile) {

        Intent sharedIntent = new Intent(Intent.ACTION_VIEW);

        sharedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        sharedIntent.setDataAndType(orgUri, type);

        final PackageManager mPackageManager = activity.getPackageManager();

        final List<ResolveInfo> activityList = mPackageManager.queryIntentActivities(sharedIntent, 0);
        if (!activityList.isEmpty()) {
            List allIntents = new ArrayList();
            for (final ResolveInfo info : activityList) {

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(orgUri, type);

                final ActivityInfo activityInfo = info.activityInfo;
                // Handlers belonging to this app are left out, and if none remain the method
                // returns false.
                if (activityInfo.packageName.contains(WD2GO) || activityInfo.name.contains(WD2GO)) {

                } else {
                    intent.setPackage(activityInfo.packageName);
                    allIntents.add(intent);
                }
            }

            if (allIntents.isEmpty()) {
                return false;
            }
            try {
                Intent openInChooser = Intent.createChooser((Intent) allIntents.remove(0), activity.getResources()
                        .getString(R.string.share));

                if (openInChooser == null) {
                    return false;
                }
                Intent[] extraIntents = (Intent[]) allIntents.toArray(new Intent[allIntents.size()]);
                // Add additional activity to the chooser

                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

                // Started with REQUEST_OPENING, whereas the share path uses REQUEST_SHARE.
                activity.startActivityForResult(openInChooser, GlobalConstant.MDActivity.REQUEST_OPENING);

                return true;
            } catch (ActivityNotFoundException e) {
                // A missing activity is only logged here, with no fallback, and the method returns
                // false.
                Log.d(tag, "ActivityNotFoundException and try with */* mine type for file:" + activeFile);

            }
        }

        return false;
    }
}
