/*
 * Finds camera photos and videos that the media store lists as taken after a given time, and turns
 * each one that still exists on disk into an upload activity aimed at one target device. The
 * constructor builds SQL LIKE filters over the DCIM folder under every known storage root once.
 * scanning then appends a date clause to those filters and runs an image query followed by a video
 * query. Both queries add to one list held by the instance, which scanning returns. All three
 * scanning methods lock the same monitor, so concurrent calls run one after another.
 */
package com.selrovik.wd2go.autobackup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.PhoneInfoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoBackupScanner {
    private static final String TAG = Log.getTag(AutoBackupScanner.class);
    /**
     * Path pieces for vendor-specific SD card mount points; the S4 value is a full path used as
     * is, while the others are joined to the parent of the primary storage root or to the root
     * itself.
     */
    private static final String suffixExtSdCardPathSamsungS3 = "extSdCard/";
    private static final String suffixExtSdCardPathSamsungS4 = "/storage/extSdCard";
    private static final String suffixExtSdCardPathHTC = "emmc/";
    private static final String suffixExtSdCardPathMOTO = "-ext/";
    private static final String suffixExtSdCardPathOTHER = "external_sd/";
    private Context mContext;
    /**
     * Null until rebuildMediaPathFilterString gets past the root check; after a full build it is
     * either empty or of the form (DATA LIKE ... OR ...) AND, ready for a clause to be appended.
     */
    private String mCameraImagePathFilter = null;
    private String mCameraVideoPathFilter = null;
    /**
     * Never cleared, so every call to scanning appends to this same list and returns it, including
     * entries found by earlier calls.
     */
    private List<WdActivity> mAutoBackupFiles = new ArrayList<>();
    private Device mDevice;
    /**
     * Projection used by both the image query and the video query; the video scan reads only DATA
     * and DATE_TAKEN from it.
     */
    private String[] mImageColumns = new String[]{MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.DATE_TAKEN};

    public AutoBackupScanner(Context context, Device device) {
        mContext = context;
        mDevice = device;

        // Filters are computed once here, so storage mounted later is not seen by this instance.
        rebuildMediaPathFilterString();
    }

    public synchronized List<WdActivity> scanning(long previousTimeUtc) {

        // A null or empty filter, for example when the primary storage directory was null, leaves
        // only the date clause, so the query then covers the whole media table.
        String mImageWhere = mCameraImagePathFilter == null || TextUtils.isEmpty(mCameraImagePathFilter)?"":mCameraImagePathFilter;
        String mVideoWhere = mCameraVideoPathFilter == null || TextUtils.isEmpty(mCameraVideoPathFilter)?"":mCameraVideoPathFilter;

        // previousTimeUtc is bound to the ? placeholder as a string and compared with DATE_TAKEN,
        // which the media store keeps in milliseconds since the epoch; only strictly newer items
        // match.
        mImageWhere += MediaStore.Images.ImageColumns.DATE_TAKEN + " > ? ";
        mVideoWhere += MediaStore.Images.ImageColumns.DATE_TAKEN + " > ? ";
        // An interrupted thread gets the current list back without any query being run.
        if (Thread.currentThread().isInterrupted())
            return mAutoBackupFiles;

        // Images are queried before videos, so in the returned list all new images come before new
        // videos, each group newest first.
        scanningMediaStoreImages(mImageWhere, new String[]{String.valueOf(previousTimeUtc)});
        scanningMediaStoreVideos(mVideoWhere, new String[]{String.valueOf(previousTimeUtc)});

        return mAutoBackupFiles;
    }

    @SuppressLint("NewApi")
    private void rebuildMediaPathFilterString() {
        try {
            File sRootPath_sdcard = Environment.getExternalStorageDirectory();

            if (sRootPath_sdcard == null) {
                return;
            }

            ArrayList<String> mediaRoots = new ArrayList<>();
            // Example with a primary root of /storage/emulated/0: its parent /storage/emulated/
            // gives /storage/emulated/extSdCard/ and /storage/emulated/emmc/, the Moto form is
            // /storage/emulated/0-ext/, the root gains a trailing slash, and the last form is
            // /storage/emulated/0/external_sd/.
            String mainMediaRoot = sRootPath_sdcard.getAbsolutePath().trim();
            String slashsOtherOfSamsungS3_SD = new String();
            String emmcOtherOfHTC_SD = new String();
            // A root without any slash leaves the S3 and HTC entries empty, and the loop below
            // skips empty entries.
            if (mainMediaRoot.lastIndexOf('/') > -1) {
                String commonMediaRoot = mainMediaRoot.substring(0, mainMediaRoot.lastIndexOf('/') + 1);
                slashsOtherOfSamsungS3_SD = commonMediaRoot + suffixExtSdCardPathSamsungS3;
                emmcOtherOfHTC_SD = commonMediaRoot + suffixExtSdCardPathHTC;
            }
            String slashsOtherOfMOTO_SD;

            if (!mainMediaRoot.endsWith("/")) {
                slashsOtherOfMOTO_SD = mainMediaRoot + suffixExtSdCardPathMOTO;
                mainMediaRoot += "/";
            } else {
                slashsOtherOfMOTO_SD = mainMediaRoot.substring(0, mainMediaRoot.length() - 1) + suffixExtSdCardPathMOTO;
            }

            String slashsOtherOfOther_SD = mainMediaRoot + suffixExtSdCardPathOTHER;

            mediaRoots.add(mainMediaRoot);
            mediaRoots.add(slashsOtherOfSamsungS3_SD);
            mediaRoots.add(suffixExtSdCardPathSamsungS4);
            mediaRoots.add(emmcOtherOfHTC_SD);
            mediaRoots.add(slashsOtherOfMOTO_SD);
            mediaRoots.add(slashsOtherOfOther_SD);

            // Mount points found at runtime get a trailing slash so the contains check can match
            // roots already listed; the six fixed entries above are added without such a check.
            List<String> externalStorageList = ExternalStorageStateUtil.getAllExternalStorages(false);
            if (externalStorageList != null) {
                for (String ex : externalStorageList) {
                    if (!ex.endsWith("/")) {
                        ex += "/";
                    }
                    if (!mediaRoots.contains(ex)) {
                        mediaRoots.add(ex);
                    }
                }
            }

            String cameraPath = Environment.DIRECTORY_DCIM;
            // DIRECTORY_DCIM is a platform constant; the DCIM literal only covers an empty value.
            if (TextUtils.isEmpty(cameraPath)) {
                cameraPath = "DCIM";
            }
            mCameraImagePathFilter = "";
            mCameraVideoPathFilter = "";
            for (String mainPath : mediaRoots) {
                if (TextUtils.isEmpty(mainPath)) {
                    continue;
                }
                if (!mainPath.endsWith("/")) {
                    mainPath += "/";
                }
                // Each root yields a clause such as DATA LIKE '/storage/emulated/0/DCIM/%', which
                // matches files at any depth under that DCIM folder.
                mainPath += cameraPath;

                if (!TextUtils.isEmpty(mCameraImagePathFilter)) {
                    mCameraImagePathFilter += " OR ";
                }
                mCameraImagePathFilter += MediaStore.Images.Media.DATA + " LIKE '" + mainPath + "/%'";

                if (!TextUtils.isEmpty(mCameraVideoPathFilter)) {
                    mCameraVideoPathFilter += " OR ";
                }
                mCameraVideoPathFilter += MediaStore.Video.Media.DATA + " LIKE '" + mainPath + "/%'";

            }

            // The parentheses keep the date clause appended in scanning bound to the whole OR
            // chain rather than to its last term; the trailing AND joins that clause on.
            if (!TextUtils.isEmpty(mCameraImagePathFilter)) {
                mCameraImagePathFilter = "(" + mCameraImagePathFilter + ") AND ";
            }

            if (!TextUtils.isEmpty(mCameraVideoPathFilter)) {
                mCameraVideoPathFilter = "(" + mCameraVideoPathFilter + ") AND ";
            }

            Log.d(TAG, ">> mCameraImagePathFilter >> " + mCameraImagePathFilter);
            Log.d(TAG, ">> mCameraVideoPathFilter >> " + mCameraVideoPathFilter);
        } catch (Exception e) {
            // Any failure is only logged, and the filters keep whatever value they had reached.
            Log.w(TAG, "get cameraPathFilter error: " + e.getMessage());
        }

    }

    private int scanningMediaStoreImages(String mWhere, String[] selectionArgs) {
        int fileCount = 0;
        synchronized (this) {
            Cursor cursor = null;
            WdActivity al = null;
            try {

                // Rows come back newest first by DATE_TAKEN; selectionArgs carries the single
                // cutoff time.
                cursor = mContext.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        mImageColumns, mWhere, selectionArgs,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC");
                while (cursor != null && cursor.moveToNext()) {

                    String filePath = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    File rootsFolder = new File(filePath);
                    // Rows whose file no longer exists are skipped and are not counted.
                    if (rootsFolder.exists()) {
                        fileCount++;
                        // The activity is built with COMPLETED, but its uploadStatus is set to
                        // IN_PROGRESS below; createdDate takes the capture time from the media
                        // store.
                        al = new WdActivity(rootsFolder.getAbsolutePath(), rootsFolder, "Upload", GlobalConstant.WdActivityStatus.COMPLETED);
                        al.setUploadDevice(mDevice);
                        al.createdDate = cursor.getLong(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));

                        al.uploadPath = getUploadPathForDevice(al);
                        al.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        // The cast requires the application context to be a WdFilesApplication; if
                        // it throws, the catch ends the scan with only the entries added so far.
                        al.mDatabaseAgent = ((WdFilesApplication) mContext.getApplicationContext()).getWdFileManager().getDatabaseAgent();
                        al.autoUpload = true;
                        mAutoBackupFiles.add(al);
                    }
                }
                Log.d(TAG, " realCount =" + fileCount);
            } catch (Exception ex) {
                // Only the last activity built before the failure has autoUpload cleared; earlier
                // entries already in the list keep true.
                if (al != null)
                    al.autoUpload = false;
                Log.e(TAG, "insertMediaStoreImages error >>", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return fileCount;
    }

    /**
     * Same steps as the image scan but against the video table; here a failure leaves every entry
     * already built with autoUpload set.
     */
    private synchronized int scanningMediaStoreVideos(String mWhere, String[] selectionArgs) {
        Cursor cursor = null;
        WdActivity al = null;
        int fileCount = 0;
        try {
            cursor = mContext.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    mImageColumns, mWhere, selectionArgs,
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    File rootsFolder = new File(filePath);
                    if (rootsFolder.exists()) {
                        fileCount++;
                        al = new WdActivity(rootsFolder.getAbsolutePath(), rootsFolder, "Upload", GlobalConstant.WdActivityStatus.COMPLETED);
                        al.setUploadDevice(mDevice);
                        al.createdDate = cursor.getLong(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));

                        al.uploadPath = getUploadPathForDevice(al);
                        al.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        al.mDatabaseAgent = ((WdFilesApplication) mContext.getApplicationContext()).getWdFileManager().getDatabaseAgent();
                        al.autoUpload = true;
                        mAutoBackupFiles.add(al);
                    }
                }
            }
            Log.d(TAG, " realCount =" + fileCount);
        } catch (Exception ex) {
            Log.e(TAG, "insertMediaStoreImages error >>", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fileCount;
    }

    private String getUploadPathForDevice(WdActivity wdActivity) {
        WdFilesApplication application = ((WdFilesApplication) mContext.getApplicationContext());
        String mDevicePath;
        // Example: with no autoUploadPath, an upload root of /Backups and a device name of Phone1,
        // an activity named IMG_1.jpg maps to /Backups/Phone1/IMG_1.jpg; a non-empty
        // autoUploadPath replaces the /Backups/Phone1 part.
        if (TextUtils.isEmpty(mDevice.autoUploadPath)) {
            String autoUploadFolderName = PhoneInfoUtils.getDeviceName(application.getWdFileManager());
            mDevicePath = mDevice.deviceType.getUploadRootPath() + "/" + autoUploadFolderName;
        } else {
            mDevicePath = mDevice.autoUploadPath;
        }

        return mDevicePath + "/" + wdActivity.name;
    }

}
