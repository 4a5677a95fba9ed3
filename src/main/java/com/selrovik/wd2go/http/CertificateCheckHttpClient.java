/*
 * Performs HTTP GET requests with fixed 10-second connect and read timeouts. For HTTPS it installs
 * a TLS socket factory whose trust manager reports the server's certificate, together with the
 * device model name and firmware version, to log collection and analytics. executeGet wraps the
 * opened connection in a SimpleHttpResponse, or returns null when opening fails. The socket
 * factory is built on the first HTTPS request and reused afterwards.
 */
package com.selrovik.wd2go.http;

import android.annotation.SuppressLint;
import android.webkit.URLUtil;

import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.analytics.WDLogCollector;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateCheckHttpClient {

	private static final String TAG = Log.getTag(CertificateCheckHttpClient.class);

	private static final int DEFAULT_READ_TIMEOUT_MS = 10000;
	private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;

	private Device device;
	private String fwVersion;

	/**
	 * Set only after the socket factory is built, so a failed TLS setup leaves it false and the
	 * next HTTPS request tries again.
	 */
	private boolean mSslConfigInitialized;

	private SSLSocketFactory mSslSocketFactory;

	/**
	 * Non-static inner class, so each handshake reads the enclosing client's device and fwVersion
	 * as they are at that moment.
	 */
	class CertificateTrustManager implements  X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] certificates,
				String authType) throws CertificateException {
			// Client certificates are only counted in the debug log.
			Log.d(TAG, "###### checkClientTrusted certificates.size"
						+ certificates.length);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates,
				String authType) throws CertificateException {

			Log.d(TAG, "###### Certificates ###### authType:" + authType);

			// Filled before the thread starts, so the background reporter sees the complete map.
			final Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("device_type", device.deviceType.modelName);
			parameters.put("fw_version", fwVersion);

			if (certificates == null) {
				parameters.put("certificate", "No certificate from server");
				// Reporting runs on its own thread, so the TLS handshake does not wait on network
				// logging.
				new Thread(new Runnable() {
					@Override
					public void run() {
						WDLogCollector.sendLog(parameters);
						WDAnalytics.logEvent("CertificateInfo", parameters);
					}
				}).start();
			} else {
				// Only the first certificate is reported, as "issuer & subject" in the names'
				// X.500 string form.
				X509Certificate cert = certificates[0];
				parameters.put("certificate",
						cert.getIssuerX500Principal().getName()
								+ " & "
								+ cert.getSubjectX500Principal().getName());
				new Thread(new Runnable() {
					@Override
					public void run() {
						WDLogCollector.sendLog(parameters);
						WDAnalytics.logEvent("CertificateInfo", parameters);
					}
				}).start();
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Returns null instead of a list of accepted issuers.
			return null;
		}
	}

	public CertificateCheckHttpClient(Device device, String fw) {
		this.device = device;
		this.fwVersion = fw;
	}

	public SimpleHttpResponse executeGet(String uri) {
		Log.d(TAG, "###### executeGet ###### url:" + uri);

		SimpleHttpResponse response = null;
		// Null here means opening or connecting failed, and that null is passed on to the caller.
		HttpURLConnection urlConnection = internalExecuteGet(uri);

		if (urlConnection != null) {
			response = new SimpleHttpResponse(urlConnection);
		}

		return response;
	}

	@SuppressLint("NewApi")
	private HttpURLConnection internalExecuteGet(String uri) {
		HttpsURLConnection urlConnection = null;

		try {
			URL url = new URL(uri);

			if (URLUtil.isHttpsUrl(uri) && !mSslConfigInitialized) {
				initSslConfiguration();
			}

			urlConnection = (HttpsURLConnection) url.openConnection();

			// Stays null when TLS setup failed, in which case the connection keeps its default
			// factory.
			if (mSslSocketFactory != null) {
				urlConnection.setSSLSocketFactory(mSslSocketFactory);
			}

			urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
			urlConnection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
			// Connects eagerly, so failures such as timeouts surface here, are logged and turn
			// into a null result.
			urlConnection.connect();

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			urlConnection = null;
		}

		return urlConnection;
	}

	private void initSslConfiguration() {
		try {
			// configure the SSLContext with a TrustManager
			SSLContext sslContext = SSLContext.getInstance("TLS");

			if (sslContext != null) {
				sslContext.init(null,
						new X509TrustManager[] { new CertificateTrustManager() },
						null);

				mSslSocketFactory = sslContext.getSocketFactory();

				// Set last, only once the factory has been assigned.
				mSslConfigInitialized = true;
			}

		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
