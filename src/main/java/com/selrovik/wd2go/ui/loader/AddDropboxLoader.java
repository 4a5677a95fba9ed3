/*
 * Fetches an authorization URL for the given device in the background and, back on the UI thread,
 * either opens AddDropboxActivity with that URL or reports why it could not. doInBackground
 * records failures in mResponseException or mErrorMessage, and onPostExecute reads them to choose
 * its reaction. A certificate-invalid response leads to a login error dialog only if the local
 * clock is at least a day away from the server's date. If the clock is fine, nothing is shown. Any
 * other exception is shown as a toast with its message.
 */
package com.selrovik.wd2go.ui.loader;

import android.content.Intent;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.AddDeviceActivity;
import com.selrovik.wd2go.ui.activity.AddDropboxActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class AddDropboxLoader extends AsyncLoader<Device, Integer, String> {
	private final static String tag = Log.getTag(AddDropboxLoader.class);

	private Device mDevice;
	private AddDeviceActivity mActivity;
	private String mErrorMessage = null;
	private ResponseException mResponseException = null;

	public AddDropboxLoader(AddDeviceActivity activity) {
		super(activity, true);
		mActivity = activity;
	}

	@Override
	protected void onCancelled() {
		isContinue.set(false);
		super.onCancelled();
	}

	@Override
	protected String doInBackground(Device... params) {
		try {
			String authUrl = null;
			// With no usable device, authUrl stays null and no error is recorded, so onPostExecute
			// shows nothing at all.
			if (params != null && params.length > 0 && params[0] != null) {
				mDevice = params[0];
				if (mDevice != null) {
					if (Log.DEBUG.get()) {
						Log.d(tag, "mDevice = " + mDevice);
					}
					authUrl = mWdFileManager.getAuthUrl(mDevice);
				}
			}
			isContinue.set(true);
			return authUrl;
		} catch (Exception e) {
			if(e instanceof ResponseException){
				ResponseException ex = (ResponseException)e;
				if(ex.getStatusCode() == GlobalConstant.StatusCodeConstant.CERTIFICATE_INVALID){
					Log.e(tag, "validateCertificate exception " + e.getMessage());
					// A certificate-invalid response leaves mErrorMessage unset, so if the clock
					// check returns false the user sees neither dialog nor toast.
					if(outofDate()){
						mResponseException = ex;
					}
					return null;
				}
			}
			mErrorMessage = e.getMessage();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String authUrl) {
		super.onPostExecute(authUrl);
		if (authUrl == null) {
			if(mResponseException != null && mResponseException.getStatusCode() == GlobalConstant.StatusCodeConstant.CERTIFICATE_INVALID){
				String title = mActivity.getString(R.string.cloud_drive_login_error_title, "Dropbox");
				String message = mActivity.getString(R.string.cloud_drive_login_error_detail, "www.dropbox.com");
				DialogUtils.error(mActivity, title, message, null);
			}else if (mErrorMessage != null) {
				Toast.makeText(mActivity, mErrorMessage, Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(mActivity, AddDropboxActivity.class);
			// Any activity reading the URL must use this exact extra key.
			intent.putExtra("add dropbox url", authUrl);
			mActivity.startActivity(intent);
			// Finishing here means Back from the Dropbox screen does not return to the add-device
			// screen.
			mActivity.finish();
		}
	}
	
	// Compares the server date with the local clock; a gap of a day or more means the local date is wrong.
	private boolean outofDate() {
		boolean result = false;
		URLConnection connection = null;

		try {
			URL url = new URL("https://www.dropbox.com/oauth2/authorize");
			connection = url.openConnection();
			connection.setConnectTimeout(15000);

			// Integer division truncates, so a 23 h 59 min gap gives 23 and counts as in date,
			// while a 30 h gap gives 30 and counts as out of date. URLConnection.getDate returns 0
			// when the server sends no date, which makes the gap huge and the result true.
			long diffInHours = Math.abs(connection.getDate() - new Date().getTime()) / (1000 * 60 * 60);
			if(diffInHours >= 24) result = true;
		} catch (Exception e) {
			Log.d(tag,e.getMessage(),e);
			return false;
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}

		return result;
	}
}
