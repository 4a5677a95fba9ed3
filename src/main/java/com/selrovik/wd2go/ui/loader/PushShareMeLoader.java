/*
 * Finds a device by serial number and then a named share on it in the background, and passes the
 * result to a subclass hook on the UI thread. doInBackground first scans the devices stored in the
 * local database. If none matches and the stored credentials decrypt to non-empty values, it scans
 * the account's device list instead. The matched device is kept in shareDevice for onPostExecute.
 * When connected, the share comes from the share-link agent; when offline, it is looked up by name
 * in the device's cached shared list. Errors are logged, but only a ResponseException is stored
 * and later shown.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.List;

public abstract class PushShareMeLoader extends AsyncLoader<String, Integer, WdFile> {

    private static final String tag = Log.getTag(EmailLoginLoader.class);

    /**
     * Set by doInBackground when a device matches and read again in onPostExecute, so it is always
     * non-null whenever a file is returned.
     */
    private Device shareDevice;

    private AbstractActivity mActivity;

    private String mDeviceSerial = null;

    private String shareName = null;

    /**
     * Holds the ResponseException from the background work; onPostExecute shows it only when no
     * file was found.
     */
    protected ResponseException mResponseException;

    /**
     * Runs on the UI thread only when a share file was resolved, and receives the device that
     * matched.
     */
    public abstract void showShareContentWindow(Device device, WdFile file);

    public PushShareMeLoader(AbstractActivity activity, String _deviceSerial, String _shareName) {
        super(activity, false);
        mActivity = activity;
        mDeviceSerial = _deviceSerial;
        shareName = _shareName;
        Log.d(tag, "Opening Share for " + shareName + " And Serial Number " + mDeviceSerial);
    }

    @Override
    protected WdFile doInBackground(String... params) {
        WdFile file = null;
        try {
            DatabaseAgent dbAgent = mWdFileManager.getDatabaseAgent();
            //First see if we have a device with the device serial number
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // The username is read here but only the account fallback below uses it.
            String username = AesCryptoUtils.decrypt(settings.getString("wdmycloud.input1", ""));

            List<Device> devices = dbAgent.getAllDevices();
            if (null != devices && !devices.isEmpty()) {
                for (Device dev : devices) {
                    if (null != dev.serial_no && null != dev.domainAddress) {
                        // A device matches when its serial equals the requested value or its
                        // domain address starts with it, so the caller may pass either a serial or
                        // a domain prefix; the first match wins.
                        if ((StringUtils.isEquals(dev.serial_no, mDeviceSerial)) || (dev.domainAddress.startsWith(mDeviceSerial))) {
                            shareDevice = dev;
                            Log.d(tag, "Sharing device Found with URL " + shareDevice.getWanUrl());
                            break;
                        }
                    }
                }
            }

            if (shareDevice == null) {
                //otherwise look among the devices of the stored account
                String password = AesCryptoUtils.decrypt(settings.getString("wdmycloud.input2", ""));

                // The account lookup runs only when both decrypted credentials are non-empty;
                // otherwise shareDevice stays null and the loader returns null.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && null != mWdFileManager) {
                	 List<Device> mailDevices = mWdFileManager.getEmailDevices(username, password, false, true);
                	 for (Device dev : mailDevices) {
                         if (null != dev.serial_no && null != dev.domainAddress) {
                             if ((StringUtils.isEquals(dev.serial_no, mDeviceSerial)) || (dev.domainAddress.startsWith(mDeviceSerial))) {
                                 shareDevice = dev;
                                 Log.d(tag, "Sharing device Found with URL " + shareDevice.getWanUrl());
                                 break;
                             }
                         }
                     }
                }
            }

            if (shareDevice != null) {
                // When connected, the first share returned for the name is used and any further
                // entries are ignored.
                if (mApplication.getWdFileManager().getNetworkManager().hasConnectivity()) {
                    List<WdFile> shares = mWdFileManager.getShareLinkAgent().getShares(shareDevice, shareName);
                    if (shares != null && !shares.isEmpty()) {
                        file = shares.get(0);
                        Log.d(tag, "Share Found for " + shareName);
                    } else {
                        Log.d(tag, "No Share Found for " + shareName);
                    }
                } else {
                    // Offline fallback: searches the cached list under "root" for an entry whose
                    // name equals shareName exactly.
                    List<WdActivity> shared_list = mWdFileManager.getSharedList("root", shareDevice.getId());
                    if (null != shared_list && !shared_list.isEmpty()) {
                        for (WdActivity wdActivity : shared_list) {
                            if (StringUtils.isEquals(wdActivity.name, shareName)) {
                                file = wdActivity.getWdFile();
                                break;
                            }
                        }
                    }
                }
            }
        } catch(ResponseException e){
            // Any failure leaves file null; only a ResponseException is kept so it can be shown to
            // the user.
            Log.e(tag, e.getMessage(),e);
            mResponseException = e;
        }catch(Exception e){
            Log.e(tag, e.getMessage(),e);
        }
        return file;
    }

    @Override
    protected void onPostExecute(WdFile file) {
        super.onPostExecute( file );
        // A null result with no stored exception (no device, no share, or some other error) ends
        // without any message.
        if(file != null) {
            showShareContentWindow(shareDevice, file);
        } else if ( mResponseException != null) {
            mActivity.showResponseError(mResponseException);
        }
    }
}
