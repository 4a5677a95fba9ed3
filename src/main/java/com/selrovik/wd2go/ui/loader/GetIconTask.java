/*
 * Resolves a device-type icon bitmap in the background and sets it as an ImageView background,
 * falling back to the unknown-device drawable. The type comes from the constructor or, when that
 * is null, is looked up from the local device. The bitmap is generated, the icon is saved if no
 * file exists at its path, and then the bitmap is read back from the type.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.util.Log;

import java.io.File;

public class GetIconTask extends  AsyncTask<DeviceType, Integer, Bitmap> {
        private static final String      TAG              = Log.getTag(GetIconTask.class) ;
        Activity mActivity = null;
        WdFileManager manager = null;
        BaseAdapter adapter = null;
        ImageView icon = null;
        DeviceType type = null;
        LocalDevice localDevice = null;

        public GetIconTask(Activity activity, BaseAdapter adapter, ImageView icon, DeviceType type, LocalDevice localDevice) {

            manager = (((WdFilesApplication) activity.getApplication()).getWdFileManager());
            mActivity = activity;
            this.adapter = adapter;
            this.icon = icon;
            this.type = type;
            this.localDevice = localDevice;
        }

        @Override
        protected Bitmap doInBackground(DeviceType... params) {

            Bitmap result = null;
            try {

                // If both type and localDevice are null there is nothing to look up, so the view
                // gets the fallback icon.
                if(type == null) {
                    if(localDevice == null) {
                        return null;
                    }
                    // The looked-up type replaces the field and is used for the rest of the task.
                    type = manager.getDeviceType(localDevice);
                }
                if(type == null) {
                    return null;
                }

                type.generateBitmap(manager.isExternalStorageAvailable());
                if(type.iconPath != null) {
                    File f = new File(type.iconPath);
                    // The icon is saved only when the path names no existing regular file; a null
                    // iconPath skips saving altogether.
                    if(!f.isFile() || !f.exists()) {
                        manager.saveIcon(type);
                    }
                }
                result = type.getBitmap();

            } catch (ResponseException e) {
                // Lookup failures become a null bitmap, while other exceptions are not caught
                // here.
                return null;
            }

            return result;

        }

        @Override
        protected void onPostExecute(Bitmap result) {

            super.onPostExecute(result);
            try {
                if (icon != null) {
                    // A null bitmap comes from every failure path in doInBackground, and each of
                    // those shows ic_unknown.
                    if (result != null) {
                        icon.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), result));
                    } else {
                        icon.setBackgroundResource(R.drawable.ic_unknown);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Get icon issues...");
            }

        }
    }
