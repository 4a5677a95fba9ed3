package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.AvatarDeviceAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.AvatarDateTime;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.util.Log;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the device over its local address through the wireless connector. Every call except the
 * access point scan first passes localLogin and throws ResponseException(714) if that fails. Other
 * failures end in false or null instead of an exception.
 */
public class AvatarDeviceAgentImpl extends Orion35GDeviceAgentImpl implements
		AvatarDeviceAgent {

	static final private String tag = Log.getTag(AvatarDeviceAgentImpl.class);

	@Override
	public boolean isAvatarEulaAccepted(final Device avatar) throws ResponseException {
		if (avatar == null) {
			return false;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return false;
		}

		// Sits outside the try, so the 714 exception reaches the caller instead of being logged
		// and turned into false.
		if (! localLogin(avatar))
			throw new ResponseException(714);
		
		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			final String url = UrlConstant.format("%s/api/2.1/rest/eula_acceptance" + "?format=${FORMAT}", getLocalAddress(avatar));
			resp = httpClient.executeGet(url, true);
			if(null == resp){
				return false;
			}
			resp.getAndCheckStatusCode(2, avatar.deviceType);
			if (resp.isSuccess()) {
				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return false;
				}
				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				// With org.json a missing "eula_acceptance" key throws rather than returning null.
				// The catch below then turns it into false.
				final JSONObject eulaAcceptance = new JSONObject(strJSON)
						.getJSONObject("eula_acceptance");
				if (null == eulaAcceptance) {
					return false;
				}
				// Only a case-insensitive "yes" counts as accepted; any other value or a missing
				// key gives false.
				final String strAccepted = eulaAcceptance.getString("accepted");
				return "yes".equalsIgnoreCase(strAccepted);
			}
		} catch (Exception e) {
			Log.d(tag, "isAvatarEulaAccepted" + e.getMessage());
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return false;
	}

	@Override
	public boolean acceptEula(final Device avatar) throws ResponseException {
		if (avatar == null) {
			return false;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return false;
		}

		if (! localLogin(avatar))
			throw new ResponseException(714);
		
		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			final String url = UrlConstant.format("%s/api/2.1/rest/eula_acceptance" + "?accepted=yes"
					+ "&rest_method=POST"
					+ "&format=${FORMAT}", getLocalAddress(avatar));
			resp = httpClient.executePost(url, true);
			if(null == resp){
				return false;
			}
			resp.getAndCheckStatusCode(2, avatar.deviceType);
			if (resp.isSuccess()) {
				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return false;
				}
				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				final JSONObject eulaAcceptance = new JSONObject(strJSON)
						.getJSONObject("eula_acceptance");
				if (null == eulaAcceptance) {
					return false;
				}
				// The POST reply reports its outcome in "status", not "accepted".
				final String strAccepted = eulaAcceptance.getString("status");
				return "success".equalsIgnoreCase(strAccepted);
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return false;
	}
	
	boolean localLogin(final Device device) {
		WdHttpResponse resp = null;

		try {
			// Reuses a login for under an hour. The ms difference is integer-divided by 3,600,000,
			// so 3,540,000 ms (59 min) gives 0 and skips the request, while 3,600,000 gives 1 and
			// logs in again. Math.abs makes a createdDate in the future count the same way.
			if (Math.abs(new Date().getTime() - device.createdDate)/(1000*60*60) < 1) // within 1 hour
				return true;

			WdHttpClient client = getWirelessHttpConnector();
			if (client == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			final String url = UrlConstant.format("%s/api/1.0/rest/local_login" + "?format=${FORMAT}&username=admin&password=", getLocalAddress(device));
			resp = client.executeGet(url, true);
			if (null == resp) {
				return false;
			}
			resp.getAndCheckStatusCode(2, device.deviceType);
			if (resp.isSuccess()) {
				// The timestamp is stamped before the body is checked. An empty body still returns
				// false here, but calls within the next hour take the shortcut above.
				device.createdDate = new Date().getTime();

				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return false;
				}

				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				return true;
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return false;
	}
	
	
	@Override
	public AvatarDateTime getAvatarDateTime(final Device avatar) throws ResponseException {
		AvatarDateTime result = null;
		if (avatar == null) {
			return result;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return result;
		}
		
		if (! localLogin(avatar))
			throw new ResponseException(714);

		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return result;
			}

			final String url = UrlConstant.format("%s/api/2.1/rest/date_time_configuration" + "?format=${FORMAT}", getLocalAddress(avatar));
			resp = httpClient.executeGet(url, true);
			if (null == resp) {
				return result;
			}
			resp.getAndCheckStatusCode(2, avatar.deviceType);
			if (resp.isSuccess()) {
				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return result;
				}
				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				final JSONObject jobj = new JSONObject(strJSON).getJSONObject("date_time_configuration");
				if (jobj != null) {
					result = new AvatarDateTime();
					// "datetime" and "time_zone_name" are required. If either is missing, the
					// catch below discards the partly filled result and returns null.
					long value = jobj.getLong("datetime");
					result.setDatetime(value);
					try {
						// These four setters stop at the first missing field, so the fields after
						// it keep their defaults.
						result.setNtpsrv0(jobj.getString("ntpsrv0"));
						result.setNtpsrv1(jobj.getString("ntpsrv1"));
						result.setNtpsrvUser(jobj.getString("ntpsrv_user"));
						result.setNtpservice(jobj.getBoolean("ntpservice"));
					} catch (Exception e) {
						// NTP fields are optional
					}
					result.setTimeZoneName(jobj.getString("time_zone_name"));
				} 
			}

		} catch (Exception e) {
			Log.d(tag, "Failed to getAvatarTime" + e.getMessage());
			result = null;
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return result;
	}

	@Override
	public boolean setAvatarDateTime(final Device avatar, final AvatarDateTime inDateTime, final boolean ntpservice) throws ResponseException {
		if (avatar == null) {
			return false;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return false;
		}
		
		if (! localLogin(avatar))
			throw new ResponseException(714);

		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}
			
			// inDateTime must not be null. A null throws inside the try and the method returns
			// false.
			String url = null;

			// Korra devices take the same PUT with an extra time_zone_offset parameter. When
			// ntpservice is false, "none" is sent as datetime instead of the given value.
			if (avatar.isKorraDevice()) {
				if (ntpservice) {
					url = UrlConstant.format("%s/api/2.6/rest/date_time_configuration"
							+ "?rest_method=PUT"
							+ "&device_user_id=%s&device_user_auth_code=%s"
							+ "&datetime=%s"
							+ "&ntpservice=%s"
							+ "&ntpsrv0=%s"
							+ "&ntpsrv1=%s"
							+ "&ntpsrv_user=%s"
							+ "&time_zone_name=%s&time_zone_offset=%s"
							+ "&format=${FORMAT}", getLocalAddress(avatar),
							avatar.deviceUserId, avatar.deviceUserAuth,
							inDateTime.getDatetime(),
							inDateTime.getNtpservice(),
							inDateTime.getNtpsrv0(), inDateTime.getNtpsrv1(),
							inDateTime.getNtpsrvUser(),
							URLEncoder.encode("US/Pacific", "UTF-8"),
							inDateTime.getTimeZoneOffset());
				} else {
					url = UrlConstant.format("%s/api/2.6/rest/date_time_configuration"
							+ "?rest_method=PUT"
							+ "&device_user_id=%s&device_user_auth_code=%s"
							+ "&datetime=%s"
							+ "&ntpservice=%s"
							+ "&ntpsrv0=%s"
							+ "&ntpsrv1=%s"
							+ "&ntpsrv_user=%s"
							+ "&time_zone_name=%s&time_zone_offset=%s"
							+ "&format=${FORMAT}", getLocalAddress(avatar),
							avatar.deviceUserId, avatar.deviceUserAuth, "none",
							inDateTime.getNtpservice(),
							inDateTime.getNtpsrv0(), inDateTime.getNtpsrv1(),
							inDateTime.getNtpsrvUser(),
							URLEncoder.encode("US/Pacific", "UTF-8"),
							inDateTime.getTimeZoneOffset());
				}
			} else {
				url = UrlConstant.format("%s/api/2.6/rest/date_time_configuration"
						+ "?rest_method=PUT"
						+ "&device_user_id=%s&device_user_auth_code=%s"
						+ "&datetime=%s"
						+ "&ntpservice=%s"
						+ "&ntpsrv0=%s"
						+ "&ntpsrv1=%s"
						+ "&ntpsrv_user=%s"
						+ "&time_zone_name=%s"
						+ "&format=${FORMAT}", getLocalAddress(avatar),
						avatar.deviceUserId, avatar.deviceUserAuth,
						inDateTime.getDatetime(), inDateTime.getNtpservice(),
						inDateTime.getNtpsrv0(), inDateTime.getNtpsrv1(),
						inDateTime.getNtpsrvUser(),
						URLEncoder.encode("US/Pacific", "UTF-8"));
			}

			resp = httpClient.executePut(url, true);
			if (null == resp) {
				return false;
			}
			resp.getAndCheckStatusCode(2, avatar.deviceType);

			return resp.isSuccess();
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return false;
	}

	@Override
	public boolean setAvatarLanguage(final Device avatar, final String language)
			throws ResponseException {
		if (avatar == null) {
			return false;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return false;
		}

		if (! localLogin(avatar))
			throw new ResponseException(714);
		
		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			// language goes into the query unencoded, so it must already be URL-safe.
			final String url = UrlConstant.format("%s/api/2.1/rest/language_configuration" + "?language=%s" + "&format=${FORMAT}", getLocalAddress(avatar), language);
			resp = httpClient.executePut(url, true);
			if (null == resp) {
				return false;
			}
			resp.getAndCheckStatusCode(2, avatar.deviceType);
			if (resp.isSuccess()) {
				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return false;
				}
				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				final JSONObject languageConfiguration = new JSONObject(strJSON)
						.getJSONObject("language_configuration");
				if (null == languageConfiguration) {
					return false;
				}
				final String strStatus = languageConfiguration.getString("status");
				return "success".equalsIgnoreCase(strStatus);
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to setLanguage" + e.getMessage());
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return false;
	}

	@Override
	public List<WiFiClientAccessPoint> getWiFiClientList(final Device avatar)
			throws ResponseException {
		List<WiFiClientAccessPoint> resultList = null;
		if (avatar == null) {
			return resultList;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return resultList;
		}
		
		// scanning for access points takes longer than a normal read
		updateTimeout(15000, 60000);
		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return resultList;
			}

			String url = null;
			// Credentials are appended only when both are present; otherwise the request goes out
			// without them.
			if (avatar.deviceUserId != null && avatar.deviceUserAuth != null) {
				url = UrlConstant
						.format("%s/api/2.1/rest/wifi_client_access_points" + "?device_user_id=%s" + "&device_user_auth_code=%s"
								+ "&format=${FORMAT}",
								getLocalAddress(avatar),
								avatar.deviceUserId, avatar.deviceUserAuth);
			} else {
				url = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points" + "?format=${FORMAT}", getLocalAddress(avatar));
			}

			resp = httpClient.executeGet(url, true);
			if (null == resp) {
				return resultList;
			}

			resp.getAndCheckStatusCode(2, avatar.deviceType);
			if (resp.isSuccess()) {
				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return resultList;
				}
				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				final JSONArray jAPs = new JSONObject(strJSON)
						.getJSONObject("wifi_client_access_points")
						.getJSONArray("wifi_ap_client_access_point");
				if (null == jAPs) {
					return resultList;
				}
				// From here an empty or fully filtered array gives an empty list. Null is reserved
				// for no response, no client, an empty body or a parse error.
				resultList = new ArrayList<WiFiClientAccessPoint>();
				for (int i = 0; i < jAPs.length(); i++) {
					JSONObject jobj = jAPs.getJSONObject(i);
					if (null != jobj) {
						final String ssid = jobj.getString("ssid");
						final String mac = jobj.getString("mac");
						final String remembered = jobj.getString("remembered");
						// optLong yields 0 when the field is absent, and the filter below then
						// drops that entry.
						final long signalStrength = jobj
								.optLong("signal_strength");
						final String securityMode = jobj
								.getString("security_mode");
						final WiFiClientAccessPoint ap = new WiFiClientAccessPoint(
								ssid, mac, signalStrength, securityMode,
								remembered);
						// Only positive signal strengths are kept, so entries with 0, negative or
						// missing strength never reach the caller.
						if(signalStrength > 0){
							resultList.add(ap);
						}
					}
				}

				return resultList;
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to get WiFiClientList" + ", Reason: "
					+ e.getMessage());
			// Entries collected before a malformed one are thrown away; a parse error returns
			// null, not a partial list.
			resultList = null;
		} finally {
			if (null != resp) {
				resp.release();
			}
			
			updateTimeout(15000, 15000);
		}

		return resultList;
	}
	
}
