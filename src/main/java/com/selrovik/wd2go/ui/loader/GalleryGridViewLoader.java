/*
 * Builds the photo list for the gallery grid on a background thread. It gathers the entries of
 * every camera folder returned by CameraRecord, flags those whose full path matches an already
 * selected photo, and hands the list to the activity's move-file window. The inherited isContinue
 * flag is set true after a successful build and cleared on cancel.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.Context;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.camera.Camera;
import com.selrovik.wd2go.model.camera.CameraFolders;
import com.selrovik.wd2go.model.camera.CameraRecord;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GalleryGridViewLoader extends AsyncLoader<Device, Integer, List<Camera>> {

    private final static String     tag    = Log.getTag(GalleryGridViewLoader.class);

    private MyDeviceActivity        mActivity;

    private Context                 mContext;
    public GalleryGridViewLoader(MyDeviceActivity activity) {

        super(activity, true);
        mActivity = activity;
        mContext = mActivity.getBaseContext();

    }

    @Override
    protected void onCancelled() {
        isContinue.set(false);
        super.onCancelled();
    }

    @Override
    protected List<Camera> doInBackground(Device... params) {

        List<Camera> mCameraList = new ArrayList<Camera>();
        // The selection is read before the folder scan, and only grid entries whose fullPath
        // equals one of these paths are marked.
        List<Camera> checkedFiles = mWdFileManager.getSelectedPhotos();
        try {

            List<CameraFolders> cameraDirs = CameraRecord.getCameraFolders(mContext);
            if (cameraDirs != null && !cameraDirs.isEmpty() && cameraDirs.size() > 0) {

                for (CameraFolders dir : cameraDirs) {
                    mCameraList.addAll(CameraRecord.getCameraGridData(mContext, dir));
                }

                // mark the photos that are already selected
                if (checkedFiles != null && !checkedFiles.isEmpty() && checkedFiles.size() > 0) {
                    for (Camera f : checkedFiles) {
                        // The nested loop compares every selected photo with every grid entry, so
                        // it costs selected × entries checks; for example 3 selected and 200
                        // entries make 600 path comparisons, and a duplicate just sets the flag
                        // again.
                        for (Camera l : mCameraList) {
                            if (StringUtils.isEquals(f.fullPath, l.fullPath)) {
                                l.seleted = true;
                            }
                        }
                    }
                }
                isContinue.set(true);
            } else {
                // When no camera folders exist, the result is null rather than an empty list, and
                // isContinue is left unchanged.
                mCameraList.clear();
                return null;
            }

        } catch (Exception e) {
            // An exception during the scan is logged, and whatever part of the list was already
            // filled is still returned.
            Log.e(tag, e.getMessage(),e);
        }

        return mCameraList;
    }

    @Override
    protected void onPostExecute(List<Camera> mCameraList) {
        super.onPostExecute(mCameraList);
        try {
            // This receives null when no folders were found, and any exception raised by the
            // window is logged instead of propagating.
            mActivity.getMoveFileWindow().showGalleryGridView(mCameraList);
        } catch (Exception e) {
            Log.e(tag, "getCameraFolders", e);
        }
    }
}
