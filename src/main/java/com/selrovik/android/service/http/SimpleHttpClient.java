/*
 * Opens a single GET connection through HttpURLConnection and wraps it in a SimpleHttpResponse,
 * leaving status checks and body reading to the caller. For https URLs the connection gets a TLS
 * socket factory built from the nested trust manager, plus the nested hostname verifier. Any
 * exception, including a malformed URL or a failed connect, is logged and turns into a null return
 * instead of reaching the caller.
 */
package com.selrovik.android.service.http;

import com.selrovik.android.domain.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SimpleHttpClient {


	private static final String TAG = Log.getTag(SimpleHttpClient.class);

	public SimpleHttpClient() {
	}

	public SimpleHttpResponse executeGet(String urlString) throws IOException {

		try {
			URL url = new URL(urlString);

			HttpURLConnection conn;

			if (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new X509TrustManager[]{new SimpleTrustManager()}, null);
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();

				SSLSocketFactory SocketFactory = null;
				if (sslContext != null) {
					SocketFactory = sslContext.getSocketFactory();
					httpsConn.setSSLSocketFactory(SocketFactory);
				}

				httpsConn.setHostnameVerifier(new SimpleVerifier());

				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// connect() runs here, so the returned response already holds a live connection that
			// the caller must release().
			conn.connect();

			return new SimpleHttpResponse(conn);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}

	class SimpleVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String arg0, SSLSession arg1) {
			return true;
		}
	}

	class SimpleTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

	}
}
