package com.selrovik.wd2go.ui.loader;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Loads the devices shared with the signed-in email account, either from the local device database
 * or from the cloud. The database copy is used when the last cloud fetch is recent enough.
 */
public class SharedWithMeLoader extends AsyncLoader<String, Integer, List<Device>> {
    private static final String tag = Log.getTag(EmailLoginLoader.class);

	private boolean mSaveInDB = false;
	private String mPassword = null;
	private String mEmail = null;

	/**
	 * If an attempt was made to access a Device resulted in a 401 Exception indicating an invalid
	 * credential error.
	 */
	protected boolean mHas401Exception = false;

	/**
	 * If an attempt was made to access a Device resulted in an exception indicating an error.
	 */
	protected boolean mResponseException;

	List<String> deviceNotAccessError = new ArrayList<String>();
	private AbstractActivity mActivity;
    /**
     * Is fetching shared with me devices from cache enabled?
     */
    private boolean mCheckCache;
    /**
     * The timeout interval in seconds after which the local cache of shared with me devices is
     * considered invalid, and devices are re-fetched from cloud storage.
     */
    private static final byte DEVICES_UPDATE_INTERVAL_SECONDS = 60;
     /**
     * If shared with me devices would be fetched from device database cache.
     */
    private boolean mInternalFetchFromCache;

	public SharedWithMeLoader(AbstractActivity activity, String email,
							  String password, boolean saveInDB, boolean checkCache) {
	    super(activity, false);
		mActivity = activity;
		mEmail = email;
		mPassword = password;
		mSaveInDB = saveInDB;
        mCheckCache = checkCache;
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mCheckCache) {
            // The time when shared with me devices were last updated, in nanoseconds.
            long prevUpdateTime = PreferenceManager.getDefaultSharedPreferences(mActivity)
                    .getLong("sharedwithme.devices.last.updated.nano", -1);
            long updateIntervalNanos = TimeUnit.NANOSECONDS
                    .convert(DEVICES_UPDATE_INTERVAL_SECONDS, TimeUnit.SECONDS);

            // 60 seconds converts to 60,000,000,000 ns. The cache is used only when less than that
            // has passed since the stored nanoTime. Subtracting before comparing keeps the check
            // correct even if nanoTime wraps.
            long elapsedNanos = System.nanoTime() - prevUpdateTime;
            mInternalFetchFromCache = elapsedNanos >= 0 && elapsedNanos < updateIntervalNanos;
            if (mInternalFetchFromCache) {
                // Reading the cache is quick, so the progress indicator is turned off. This has to
                // happen before the background work starts.
                setShowProgress(false);
            }
        }
    }

	@Override
	protected List<Device> doInBackground(String... ps) {
		List<Device> devices = null;

		try {
			// If the email, the password or the file manager is missing, nothing is fetched and
			// null is returned.
			if (!TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(mPassword) && mWdFileManager != null) {
                DatabaseAgent dbAgent = mWdFileManager.getDatabaseAgent();
				if (mInternalFetchFromCache) {
                    devices = new ArrayList<Device>();
                    // Only devices with isRegularUser set are returned. Other rows in the database
                    // are skipped.
                    for (Device device : dbAgent.getAllDevices(true)) {
                        if (device.isRegularUser) {
                            devices.add(device);
                        }
                    }
                } else {
                    devices = mWdFileManager.getEmailDevices(mEmail, mPassword, mSaveInDB, true);
                    // The timestamp is written only after getEmailDevices returns. A failed fetch
                    // throws before this point and keeps the previous time.
                    PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                            .putLong("sharedwithme.devices.last.updated.nano", System.nanoTime())
                            .apply();
                }
			}
		} catch (ResponseException e) {
		    Log.e(tag, e.getMessage(), e);
            // A 401 is recorded separately, but every ResponseException also sets
            // mResponseException.
            mHas401Exception = e.getStatusCode() == 401;
            mResponseException = true;
		} catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

		return devices;
	}

	@Override
	protected void onPostExecute(List<Device> devices) {
		super.onPostExecute(devices);

        // All collected per-device errors are shown in one dialog. The list is then cleared so
        // they are shown only once.
        if (!deviceNotAccessError.isEmpty()) {
            String[] exceptions = new String[deviceNotAccessError.size()];
            for (int i = 0; i < deviceNotAccessError.size(); i++) {
                exceptions[i] = deviceNotAccessError.get(i);
            }
            String title = mActivity.getString(R.string.new_app_name);
            DialogUtils.makeExceptionsDialog(mActivity, title, exceptions, null).show();
            deviceNotAccessError.clear();
        }
    }
}
