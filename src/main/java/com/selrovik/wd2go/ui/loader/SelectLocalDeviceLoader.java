/*
 * Connects the app to a device found on the local network and then routes the user. doInBackground
 * first probes the device with an HTTP port test. If the probe fails for a type that is not
 * exempt, it shows an alert on a helper thread and stops. Otherwise it fetches the device's users,
 * logs in as admin and activates the device, storing the users in the shared application field
 * mLocalUsers over at most two attempts. onPostExecute combines that list, the login flag and any
 * saved error to show an error, start upload activation for a single user, or open
 * DeviceFirstSetupActivity.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.http.WiFiThreadSafeHttpClient;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.network.NoAuthenticationOpenHttpClient;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class SelectLocalDeviceLoader extends AsyncLoader<Integer, Integer, Device> {
    private static final String tag = Log.getTag(SelectLocalDeviceLoader.class);

    private Activity mActivity;
    private LocalDevice mLocalDevice;
    private SelectLocalDeviceLoaderListener mListener;
    /**
     * Error kept for onPostExecute to show; it is set only when a retry fails with a status other
     * than 401.
     */
    private ResponseException responseException;
    /**
     * Outcome of the latest admin login; when no device comes back, it decides between opening
     * first setup and showing nothing.
     */
    private boolean login_successful;
    /**
     * Set when the port test failed, so onPostExecute skips its own dialogs because an alert was
     * already raised.
     */
    private boolean oldOrionDevice = false;

    public SelectLocalDeviceLoader(final Activity activity, final LocalDevice localDevice) {
        this(activity, localDevice, null);
    }

    public SelectLocalDeviceLoader(final Activity activity, final LocalDevice localDevice, final SelectLocalDeviceLoaderListener listener) {
        super(activity);

        mActivity = activity;
        mLocalDevice = localDevice;
        // Drops the users of any earlier device, so onPostExecute only sees the list this run
        // stores.
        if (mApplication.mLocalUsers != null) {
            mApplication.mLocalUsers.clear();
        }
        mApplication.mLocalUsers=null;
        setMessage(R.string.ActivateInfo);
        mListener = listener;
        // A progress indicator is shown only when no listener was given.
        setShowProgress(mListener == null);
    }

    public void setMessage(int resId) {
        super.setMessage(resId);
    }

    @Override
    protected Device doInBackground(final Integer... params) {
        // Device types 10, 19 and 25 skip the Orion version check
    	 if(!checkOrionVersion(mLocalDevice.getHost()) && (mLocalDevice.getDeviceType()!=LocalDevice.DEVICE_TYPE_AVATAR && mLocalDevice.getDeviceType()!=LocalDevice.DEVICE_TYPE_KORRA && mLocalDevice.getDeviceType()!=LocalDevice.DEVICE_TYPE_KORRA_PLUS))
         {
        	 oldOrionDevice = true;
        	 showAlertDialog(mLocalDevice);
        	 return null;
         }
        Device device = null;
        // Up to two passes: a pass ends the loop once a non-null user list is obtained, while a
        // null list or an unexpected exception lets the next pass retry.
        for (int i = 0; i < 2; i++) {
            try {
                //获取本地设备的用户
                List<LocalUser> localUsers = mWdFileManager.getLocalUsers(mLocalDevice);
                if (localUsers != null) {
                    mApplication.mLocalUsers=localUsers;
                    // One-user devices are logged into directly; Avatar, Korra and Korra Plus
                    // devices log in and are activated whatever the user count.
                    if (localUsers.size() == 1 ||(mLocalDevice.getDeviceType()==LocalDevice.DEVICE_TYPE_AVATAR||mLocalDevice.getDeviceType()==LocalDevice.DEVICE_TYPE_KORRA||mLocalDevice.getDeviceType()==LocalDevice.DEVICE_TYPE_KORRA_PLUS)) {
                        login_successful = mWdFileManager.localLogin(mLocalDevice, "admin", "");
                        device = mWdFileManager.active(mLocalDevice,mActivity);

                        // After a successful login and activation on those types, non-admin users
                        // are removed; three users with one admin leave a list of size 1, which
                        // onPostExecute treats as the single-user path.
                        if((mLocalDevice.getDeviceType()==LocalDevice.DEVICE_TYPE_AVATAR||mLocalDevice.getDeviceType()==LocalDevice.DEVICE_TYPE_KORRA||mLocalDevice.getDeviceType()==LocalDevice.DEVICE_TYPE_KORRA_PLUS)&&login_successful&&device!=null){
                        	// Walk backwards: mApplication.mLocalUsers is the same list as localUsers
                        	for(int j=localUsers.size()-1;j>=0;j--){
                        		LocalUser localUser=localUsers.get(j);
                        		if(!localUser.is_admin){
                        			mApplication.mLocalUsers.remove(localUser);
                        		}
                        	}
                        }
                    }
                    break;
                }
            } catch (ResponseException e) {
                // On a failure the retry logs in first and then fetches the users again; on this
                // path only a one-user device is activated.
                try {
                    login_successful = mWdFileManager.localLogin(mLocalDevice, "admin", "");

                    List<LocalUser> localUsers = mWdFileManager.getLocalUsers(mLocalDevice);
                    if (localUsers != null) {
                        mApplication.mLocalUsers=localUsers;
                        if (localUsers.size() == 1) {
                            login_successful = mWdFileManager.localLogin(mLocalDevice, "admin", "");
                            device = mWdFileManager.active(mLocalDevice,mActivity);
                        }
                        break;
                    }
                } catch (ResponseException e1) {
                	// A 401 is only logged, leaving responseException null so onPostExecute falls
                	// through to the login-state checks; other statuses are saved, and Avatar
                	// devices get the fixed AVATAR_EXCEPTION status instead of the device's error.
                	if(e1.getStatusCode() != 401) {
                		if (mLocalDevice.isAvatarDevice()) {
                			responseException = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
                		} else {
                			responseException = e1;
                		}
                	}
                    Log.e(tag, "login error: " + e1.getMessage(), e1);
                }

                Log.e(tag, "login error: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
        return device;
    }

    private boolean checkOrionVersion(String host){
        try{
            // A null host, or any exception during the probe, counts as a failed test.
            if(host == null){
                return false;
            }

            String ip = host.substring(7);
            String url = null;
            if(ip != null){
                url = UrlConstant.format("http://%s/api/1.0/rest/port_test?format=xml",
                        ip);
            }
            boolean isKorra = mLocalDevice.isKorraDevice()
                    || mLocalDevice.isAvatarDevice();
            // Korra and Avatar devices are probed with WiFiThreadSafeHttpClient and others with
            // NoAuthenticationOpenHttpClient, both built with 15000 and 60000; the same flag is
            // passed to executeGet.
            WdHttpResponse response = (isKorra ? new WiFiThreadSafeHttpClient(
                    15000, 60000) : new NoAuthenticationOpenHttpClient(
                    15000, 60000))
                    .executeGet(url, isKorra);
            response.getAndCheckStatusCode(null);
            // Device answered the port test
            if (response.isSuccess()) {
                return true;
            }
        }catch(Exception e){
            Log.d(tag, e.getMessage(),e);
            return false;
        }
        return false;
   }

    private void showAlertDialog(final LocalDevice device){
    	// The alert is raised on a new thread that prepares its own Looper first; Looper.loop then
    	// keeps that thread processing messages.
    	new Thread() {
			public void run() {
				Looper.prepare();
			String tempTitle = mActivity.getString(R.string.new_app_name);
			String content = mActivity.getString(R.string.AutoConnectFailureMBL, device.getName());
	        DialogUtils.alert(mActivity, tempTitle,content,
	                null);

				Looper.loop();
			}
		}.start();
    }

    @Override
    protected void onPostExecute(final Device device) {
        try {
            super.onPostExecute(device);
            if (device == null) {
                // A return inside the try still runs the finally block but skips the listener call
                // after it, so the DeviceFirstSetupActivity branches call onLoadFinished
                // themselves before returning.
                if(oldOrionDevice){
                	return;
                }
                String title = mActivity.getString(R.string.new_app_name);

                if (responseException != null) {
                    DialogUtils.alert(mActivity, title,responseException.getMessage(), null);
                } else {
                    // Without a login the user is sent to first setup, unless already in it; in
                    // that case the listener is notified and the activity stays.
                    if (!login_successful) {
                    	if(mActivity instanceof DeviceFirstSetupActivity){
                    		if(mListener != null) {
                				mListener.onLoadFinished();
                			}
                			return;
                    	}
                        gotoFirstSetupActivity(mLocalDevice.getUuid());
                    } else {
                        // Logged in but no device: first setup is opened only when more than one
                        // user exists, and with zero or one user no screen change follows.
                        if (mApplication.mLocalUsers!= null && mApplication.mLocalUsers.size() > 1) {
                            if(mActivity instanceof DeviceFirstSetupActivity){
                        		if(mListener != null) {
                    				mListener.onLoadFinished();
                    			}
                    			return;
                        	}
                            gotoFirstSetupActivity(mLocalDevice.getUuid());
                        }
                    }
                }
            } else {
                // With a device and exactly one user, the device id is saved when the activity
                // supports it and upload activation starts; with more users the user goes to first
                // setup.
                if (mApplication.mLocalUsers.size() == 1) {
                	if(mActivity instanceof AbstractFragmentActivity){
        				((AbstractFragmentActivity)mActivity).saveLoginDeviceId(device.getId());
        			}
                    activateDeviceUpload(device);
                } else {
                	if(mActivity instanceof DeviceFirstSetupActivity){
                		if(mListener!=null){
                			mListener.onLoadFinished();
                		}
                		return;
                	}
                    gotoFirstSetupActivity(mLocalDevice.getUuid());
                }

            }
        } catch (Exception e) {
            Log.e(tag, "onPostExecute", e);
        } finally {
            // Cleared on every path, including early returns and caught exceptions.
            mWdFileManager.setRestoreDevice(null);
        }
        if(mListener != null) {
            mListener.onLoadFinished();
        }
    }

    private void gotoFirstSetupActivity(String uid) {
        // Replaces the file manager's local device list with the application's list before leaving
        // this screen.
        mWdFileManager.getLocalDevices().clear();
        mWdFileManager.getLocalDevices().addAll(mApplication.mLocalDevices);
        Intent intent = new Intent(mActivity, DeviceFirstSetupActivity.class);
        // The extras ask DeviceFirstSetupActivity to show its add-device login page for the given
        // device UUID; the current activity is then finished.
        intent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_PAGE",
                "com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_SHOW_LOGIN_FOR_ADD_DEVICE");
        intent.putExtra("com.selrovik.wd2go.ui.activity.DeviceFirstSetupActivity.EXT_LOGIN_DEVICE_UUID", uid);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    public interface SelectLocalDeviceLoaderListener {

        public void onLoadFinished();
    }
}
