/*
 * Fetches a text description of a device plus its firmware version in the background and passes
 * it, with the device type, to MyDeviceActivity. It reports a recorded error through the activity
 * when no text could be built.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

public class GetDeviceInfoLoader extends AsyncLoader<Device, Integer, String> {

    private MyDeviceActivity mActivity;
    private Device           mDevice;
    private ResponseException ex;

    public GetDeviceInfoLoader(MyDeviceActivity activity) {

        super(activity, true);
        this.mActivity = activity;
        setShowProgress(true);

    }

    @Override
    protected String doInBackground(Device... params) {

        String info = null;
        try {
            // A missing device records an error only when debug logging is on; otherwise
            // onPostExecute gets null and shows nothing.
            if (params == null || params.length == 0 || params[0] == null){
                if (Log.DEBUG.get())
                   ex=  new ResponseException(0);
                return info;
            }

            mDevice = params[0];

            // In demo mode info stays null with no error, so onPostExecute does nothing.
            if (!mApplication.mIsDemo.get()) {
                info = mDevice.toString();
                String firmwareVersion = mWdFileManager.getFirmwareVersion(mDevice);
                if (firmwareVersion != null) {
                    // For example, a device string "X" with firmware "1.0" yields "X Firmware
                    // 1.0".
                    info += " Firmware " + firmwareVersion;
                }
            }

        } catch (Exception e) {
            ex=  new ResponseException(0);
        }

        return info;
    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);
        if (result != null) {
            // mDevice is always set when result is non-null, because info is only assigned after
            // mDevice.
            mActivity.onGetDeviceInfo(result + "\n\n", mDevice.deviceType.toString());
        } else if (ex != null){
            mActivity.showResponseError(ex);
        }

    }
}
