/*
 * Collects the audio files that MediaStore lists on external storage and hands them, sorted, to
 * the activity's move-file window. doInBackground ignores its arguments. It keeps only paths that
 * currently exist as regular files and wraps each as an "Upload" WdActivity bound to the "Local"
 * device from the database agent. onPostExecute passes the list to showMusicList when the window
 * exists.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicListLoader extends AsyncLoader<WdActivity, Integer, List<WdActivity>> {
    private static final String tag = Log.getTag(MusicListLoader.class);
    private MyDeviceActivity mActivity;

    public MusicListLoader(MyDeviceActivity activity) {
        super(activity, true);
        mActivity = activity;
    }

    @Override
    protected void onCancelled() {
        isContinue.set(false);
        super.onCancelled();
    }

    @Override
    protected List<WdActivity> doInBackground(WdActivity... params) {
        List<WdActivity> list = loadMusicFile();

        // The list is sorted on the background thread with currentCloudComparator, before the UI
        // ever sees it.
        CompareUtils.sort(list, CompareUtils.currentCloudComparator);

        return list;
    }

    @Override
    protected void onPostExecute(List<WdActivity> result) {
        try {
            // With no move-file window the loaded list is dropped.
            if (mActivity.getMoveFileWindow() != null) {

                mActivity.getMoveFileWindow().showMusicList(result);
            }
            super.onPostExecute(result);

        } catch (Exception e) {
            Log
            .e(tag, e.getMessage(), e);
        }
    }

    private List<WdActivity> loadMusicFile() {
        List<WdActivity> list = new ArrayList<WdActivity>();
        try {
            ContentResolver cr = mActivity.getContentResolver();
            // A null projection returns every column, and only the DATA column is read by name on
            // each row.
            Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // getColumnIndexOrThrow throws if DATA is missing, which ends the scan through
                    // the catch below.
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                    if (!StringUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        // Entries whose file no longer exists, or that point to a directory, are
                        // skipped.
                        if (file.exists() && file.isFile()) {
                            WdActivity wdActivity = new WdActivity(filePath, file, "Upload", 0);
                            wdActivity.isFolder = false;
                            wdActivity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
                            // Every entry is tied to the stored device with id "Local".
                            wdActivity.setDevice(mWdFileManager.getDatabaseAgent().getDeviceById("Local"));
                            list.add(wdActivity);
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Any failure is logged and the files gathered so far are returned, so the result is
            // never null.
            Log.e(tag, "load musicFile exception: " + e.getMessage(), e);
        }
        return list;
    }
}
