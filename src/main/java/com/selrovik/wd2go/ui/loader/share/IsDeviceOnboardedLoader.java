/*
 * Holds the local and remote device and a result callback, and makes the given device the
 * DeviceManager host device when built with them. On completion it hands the result to the
 * listener and then runs the base loader's own post-execution step.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.util.Log;

public class IsDeviceOnboardedLoader extends AsyncLoader<Integer, Integer, Boolean> {

    private static final String tag = Log.getTag(IsDeviceOnboardedLoader.class);

    LocalDevice mLocalDevice = null;
    Device mDevice = null;
    boolean force2Login = true;

    public IsDeviceOnboardedLoader(Activity activity) {
        super(activity);
    }

    /**
     * The same callback type is also used by IsEmailExistLoader.
     */
    public interface onPostListener {
        public void onPostExecute(boolean isDeviceOnboarded);
    }

    public IsDeviceOnboardedLoader(AddDeviceActivity activity, LocalDevice localDevice, Device device, onPostListener listener) {
        super(activity);

        mLocalDevice = localDevice;
        mDevice = device;

        DeviceManager.getInstance().setHostDevice(mDevice);
        setShowProgress(true);
        mListener = listener;
        // This later call decides: progress is shown only when no listener is given.
        setShowProgress(mListener == null);
    }

    private onPostListener mListener = null;

    public void setListener(onPostListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(final Integer... pathID) {
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // The listener runs before the base step, so it gets the result even if the base step
        // throws; any exception is only logged at info level.
        try {
            if (mListener != null) {
                mListener.onPostExecute(result);
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }
}
