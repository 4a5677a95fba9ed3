/*
 * Deletes one device in the background and notes whether it was the activity's current device.
 * Whether or not the delete throws, it then clears that device's saved firmware state and rereads
 * the device list. On the UI side a stored exception is rethrown so it reaches the error display.
 * Otherwise the activity is told of the deletion, and an empty remaining list opens the add-device
 * screen and closes this one.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.Intent;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class DeleteDeviceLoader extends AsyncLoader<Device, Integer, Boolean> {
    private static final String tag = Log.getTag(DeleteDeviceLoader.class);

    protected MyDeviceActivity mActivity;
    protected boolean isLoginDevice = false;
    protected List<Device> mDevices;
    protected Device mDeleteDevice;
    protected Exception ex;
    
    public DeleteDeviceLoader(MyDeviceActivity activity) {
        super(activity, false);

        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Device... params) {
        boolean isDeviceDeleted = false;

        mDeleteDevice = params[0];

        try {
            Device curDevice = mActivity.getCurrentDevice();
            if (curDevice != null && curDevice.equals(mDeleteDevice)) {
                isLoginDevice = true;
            }

            isDeviceDeleted = mWdFileManager.deleteDevice(mDeleteDevice);
        } catch (Exception ex) {
            // Kept so onPostExecute can report it; the returned result stays false.
            this.ex = ex; 
            Log.e(tag, ex.getMessage(), ex);
        }finally{
            mWdFileManager.removeFirmwareSaveState(mDeleteDevice);//clear delete device's firmware data
            mDevices = mWdFileManager.getDevices();
        }

        return isDeviceDeleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            super.onPostExecute(result);

            Log.d(tag, "deleted result: " + result);

            if (this.ex != null) {
                // Rethrowing jumps to the catch below, which shows it as a ResponseException and
                // skips the success callback and the navigation.
                throw this.ex;
            }

            mActivity.onDeleteDeviceSuccessful(mDevices, mDeleteDevice, isLoginDevice);
            if (mDevices == null || mDevices.size() <= 0) {
                Intent intent = new Intent(mActivity, AddDeviceActivity.class);
                // Clears activities above the add-device screen if it is already in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
                mActivity.finish();
            }
        } catch (Exception e) {
            mActivity.showResponseError(new ResponseException(e));
        }
    }

}
