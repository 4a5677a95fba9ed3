/*
 * Loads the catalog of device types in the background and publishes it through mFinishedEvent. The
 * last list is cached in a static weak reference shared by all instances. A fetch happens only
 * when more than five minutes have passed since the last load, the cached list has been collected,
 * or the catalog keycode in shared preferences differs from the last one used. Otherwise
 * doInBackground returns null and onPostExecute republishes the cached list.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import com.selrovik.discovery.threading.events.EventBase;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GetDeviceTypeLoader extends AsyncLoader<Integer, Integer, List<DeviceType>> {

    
    private static final String TAG  = Log.getTag(GetDeviceTypeLoader.class);
    /**
     * 5 × 60 × 1000 = 300000 ms, which is five minutes.
     */
    private static final int CACHE_INVALIDATE_PERIOD_MILLIS = 5 * 60 * 1000;    
    public class DeviceTypeLoadFinishedArgs {
        public boolean success;
        public List<DeviceType> deviceTypes;
        
        public DeviceTypeLoadFinishedArgs(boolean success){
            this.success = success;
        }
    }

    private static WeakReference<List<DeviceType>> sDeviceListReference = new WeakReference<List<DeviceType>>(new ArrayList<DeviceType>() );
    /**
     * This starts at zero, so the first call in a process always finds the cache stale.
     */
    private static long sLastLoadTime = 0;
    /**
     * Holds the catalog keycode used by the last successful fetch; a different stored preference
     * forces a reload.
     */
    private static String mLastUsedCatalogServerKeycode;
    private ResponseException re;
    public EventBase<DeviceTypeLoadFinishedArgs> mFinishedEvent = new EventBase<DeviceTypeLoadFinishedArgs>();

    public GetDeviceTypeLoader(Activity activity) {

        super(activity,false);
        setShowProgress(false);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    @Override
    protected List<DeviceType> doInBackground(Integer... params) {

        boolean doLoad = false;
        Time currentTime = new Time();
        currentTime.setToNow();

        SharedPreferences sp = mWdFileManager.getConfiguration().getDefaultSharedPreferences();
        // The keycode defaults to "0" when the preference is missing, and a null last keycode
        // never equals it, so the first run reloads.
        String catalogServerKeyCode = sp.getString("catalog_keycode", "0");

        List<DeviceType> deviceTypeList = null;
        // reload when the cache is stale, gone, or the catalog server changed
        if(currentTime.toMillis(true) - sLastLoadTime > CACHE_INVALIDATE_PERIOD_MILLIS || sDeviceListReference.get() == null
                || !TextUtils.equals(mLastUsedCatalogServerKeycode, catalogServerKeyCode)){
            doLoad = true;
        }
        try {
            if (doLoad) {
                deviceTypeList = mWdFileManager.getDeviceTypes();
                // Time and keycode are updated only after getDeviceTypes returns, so a failed
                // fetch leaves the cache stale and the next call retries.
                sLastLoadTime = currentTime.toMillis(true);
                mLastUsedCatalogServerKeycode = catalogServerKeyCode;
            }
        } catch (ResponseException e) {
            Log.e(TAG, e.getMessage(), e);
            re = e;
        }

        return deviceTypeList;
    }

    @Override
    protected void onPostExecute(List<DeviceType> result) {
        try {
            // Only a non-empty result replaces the cache; null (no load or a failure) or an empty
            // list keeps the previous list.
            if(result != null && result.size() > 0){
                sDeviceListReference = new WeakReference<List<DeviceType>>(result);
            }
            DeviceTypeLoadFinishedArgs e = new DeviceTypeLoadFinishedArgs(sDeviceListReference.get() != null);
            e.deviceTypes = sDeviceListReference.get();
            // success is overwritten here to mean only that no fetch threw, so a cache hit whose
            // list was collected still reports success with null deviceTypes.
            e.success = (re == null);
            mFinishedEvent.RaiseEvent(e);
            
            
        } catch (Exception e) {
            Log.e(TAG, "onPostExecute", e);
        }

    }

    public EventBase<DeviceTypeLoadFinishedArgs> getFinishedEvent() {
        return mFinishedEvent;
    }

    public void setFinishedEvent(EventBase<DeviceTypeLoadFinishedArgs> finishedEvent) {
        this.mFinishedEvent = finishedEvent;
    }

}
