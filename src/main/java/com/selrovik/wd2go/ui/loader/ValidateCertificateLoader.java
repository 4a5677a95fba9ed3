/*
 * Probes a server over HTTPS before moving on: for Box it posts to a fixed Box endpoint, otherwise
 * it sends a GET to the URL given as the first parameter. Only certificate failures count as
 * invalid; any other error, such as a timeout, still sets the result true. Whatever the result,
 * onPostExecute starts the stored intent and finishes the calling activity.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;
import android.content.Intent;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.http.ThreadSafeClientHttpClient;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

import java.net.URI;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ValidateCertificateLoader extends AsyncLoader<String, Integer, Boolean> {
    private static final String TAG = Log.getTag(ValidateCertificateLoader.class);

	private String host;
	private ResponseException re;
    /**
     * One minute in milliseconds, passed as both timeout arguments of the non-Box client.
     */
    private int CONNECTION_TIME = 1000 * 60;
    private Device cloudDevice;
    private Intent intent;

	public ValidateCertificateLoader(Activity activity, Device device, Intent intent) {
        super(activity);
        cloudDevice = device;
        this.intent = intent;
	}

	@Override
	protected Boolean doInBackground(String... strings) {
        boolean isValid = false;
		try {
            String serverUrl = strings[0];
            URI uri = URI.create(serverUrl);
            host = uri.getHost();
            Log.e(TAG, "start validate");
            // Box ignores serverUrl apart from parsing the host. Only SSLPeerUnverifiedException
            // is treated as a certificate failure there.
            if (cloudDevice.isBox()) {
                HttpPost httppost = new HttpPost("https://api.box.com/oauth2/");
                DefaultHttpClient httpclient = new DefaultHttpClient();
                httpclient.execute(httppost);
            } else {
                ThreadSafeClientHttpClient httpclient = new ThreadSafeClientHttpClient(CONNECTION_TIME, CONNECTION_TIME);
                httpclient.executeGet(serverUrl, false);
            }
            isValid = true;
		} catch (Exception e) {
            if (cloudDevice.isBox()) {
                if (e instanceof SSLPeerUnverifiedException) {
                    re = new ResponseException(GlobalConstant.StatusCodeConstant.CERTIFICATE_INVALID);
                } else {
                    isValid = true;
                }
            } else {
                // For other servers, a certificate failure is recognised only when the exception's
                // direct cause is a CertificateException.
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof CertificateException) {
                    Log.e(TAG, "validateCertificate exception " + e.getMessage());
                    re = new ResponseException(GlobalConstant.StatusCodeConstant.CERTIFICATE_INVALID);
                } else {
                    isValid = true;
                }
            }
		}
        return isValid;
	}

	@Override
	protected void onPostExecute(Boolean result) {
        try {
            super.onPostExecute(result);
            // Runs regardless of the validation result.
            mActivity.startActivity(intent);
			mActivity.finish();
        } catch (Exception e) {
            Log.e(TAG, "ValidateCertificateLoader exception", e);
        }
    }

	@Override
	protected void onCancelled() {
        try {
            super.onCancelled();
        } catch (Exception e) {
        }
	}
}
