/*
 * Runs the REST calls this agent makes to a local storage device over HTTP: local login, reading
 * device details and local users, creating and updating a device-user registration, reading and
 * accepting the EULA, and updating a user. Each call takes its host from getHostString and its
 * client from getHttpConnector, then builds a URL from a template with UrlConstant.format. It
 * sends the request, checks the status with getAndCheckStatusCode, parses the JSON body and
 * releases the response in a finally block. Failures reach callers as ResponseException.
 * createDeviceUserAccount fills in the device-user id and auth code on the Device, and
 * updateDeviceUser and the legacy updateUser URL then send those values.
 */
package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.http.ThreadSafeClientHttpClient;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Orion36GAgentImpl extends Orion35GDeviceAgentImpl {

	private static final String tag = Log.getTag(Orion36GAgentImpl.class);

	/**
	 * The %s slots take the host, the user name and the password, in that order; ${FORMAT} is not
	 * a %s slot and takes no argument.
	 */
	static String LOCAL_LOGIN = "%s/api/1.0/rest/local_login?format=${FORMAT}&username=%s&password=%s";
	static String DEVICE = "%s/api/1.0/rest/device?format=${FORMAT}";
	static String USERS = "%s/api/1.0/rest/users?format=${FORMAT}";
	/**
	 * Seven %s slots take the host, the device id in the path, the user name, the password, type,
	 * name and application; the request method is also named in the query string.
	 */
	static String DEVICE_USER_CREATE = "%s/api/1.0/rest/device_user/%s?format=${FORMAT}&auth_username=%s&auth_password=%s"
			+ "&type=%s&name=%s&application=%s&rest_method=POST";
	/**
	 * Has the same slots as DEVICE_USER_CREATE but names the credentials owner and pw;
	 * createDeviceUserAccount posts it only after the newer form fails.
	 */
	static String DEVICE_USER_CREATE_LEGACY = "%s/api/1.0/rest/device_user/%s?format=${FORMAT}&owner=%s&pw=%s"
			+ "&type=%s&name=%s&application=%s&rest_method=POST";
	/**
	 * The slots are host, device id, auth_username, user_id and auth_password;
	 * createDeviceUserAccount passes the user name for both auth_username and user_id.
	 */
	static String DEVICE_USER_CREATE_AVATAR = "%s/api/1.0/rest/device_user/%s?format=${FORMAT}&auth_username=%s&user_id=%s&auth_password=%s";

	static String OBTAIN_DEVICE_USER = "%s/api/1.0/rest/device_user/%s?format=${FORMAT}&dac=0";
	/**
	 * The device-user id fills both the path slot and the device_user_id parameter, followed by
	 * auth code, name, application and type.
	 */
	static String UPDATE_DEVICE_USER = "%s/api/1.0/rest/device_user/%s?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s&name=%s&application=%s&type=%s&rest_method=PUT";
	static String LOCAL_REGEIST = "%s/api/1.0/rest/device_user/%s?format=${FORMAT}&device_user_auth_code=%s";
	/**
	 * Fixes the format to json instead of taking the ${FORMAT} token.
	 */
	static String MIOCRAWLER_STATUS = "%s/api/1.0/rest/miocrawler_status?format=json";

	/**
	 * Holds the exception caught inside local_login until it is rethrown; cleared at the start of
	 * each call to local_login.
	 */
	private ResponseException ex = null;

	public Orion36GAgentImpl(WdFilesApplication wdFilesApplication) {
		super(wdFilesApplication);
	}

	public Orion36GAgentImpl() {
	}

	/**
	 * Logs in with the credentials stored on the device and returns true on success. When there is
	 * no connectivity it throws DEVICE_OFFLINE. It also throws DEVICE_OFFLINE when none of Wi-Fi,
	 * mIsAVD or isKorraDevice applies. For example, a phone on mobile data only, logging in to a
	 * device that is not a Korra device, gets DEVICE_OFFLINE and sends no request.
	 */
	public boolean local_login(LocalDevice device, DeviceType deviceType) throws ResponseException {
		ex = null;
		if (device == null) {
			Log.e(tag, "device is NULL!");
			return false;
		}
		boolean rtn;
		boolean hasNetwork = false;
		boolean hasConnectivity = mNetworkManager.hasConnectivity();
		boolean hasWifi = mNetworkManager.hasWifi();
		boolean remoteDevice = device.isKorraDevice();
		// Connectivity alone is not enough: a network path needs Wi-Fi, the mIsAVD flag, or a
		// device reported as remote by isKorraDevice.
		if (hasWifi || mIsAVD || remoteDevice)
			hasNetwork = true;

		if (!hasConnectivity || !hasNetwork)
			throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);

		// The cast on the success path requires getHttpConnector to return a
		// ThreadSafeClientHttpClient. If it returns null, localLogin returns false and no
		// exception is thrown.
		WdHttpClient httpClient = getHttpConnector(device);
		try {
			rtn = localLogin(httpClient, getHostString(device), device.userName, device.password, deviceType);
		} catch (ResponseException e) {
			rtn = false;
			ex = e;
		}
		// Cookies are saved only after a confirmed login, so a failed attempt cannot replace the
		// stored session.
		if (rtn) {
			((ThreadSafeClientHttpClient) httpClient).saveCurrentCookies();
		} else {
			// A false result with no exception means the device answered but did not report
			// success, and the caller just gets false.
			if (ex != null)
				throw ex;
		}
		return rtn;
	}

	/**
	 * Static, so it can be called with any client and host without an agent instance. It returns
	 * true only when local_login.status equals "success", ignoring case. Empty or null credentials
	 * skip encoding and go into the URL as they are.
	 */
	public static boolean localLogin(WdHttpClient httpClient, String host, String userName, String password, DeviceType deviceType) throws ResponseException {

		WdHttpResponse response = null;
        boolean rtn = false;
		try {
			// UTF-8 URL encoding keeps reserved characters from breaking the query string; for
			// example "a b&c" becomes "a+b%26c".
			if (!StringUtils.isEmpty(password)) {
				password = java.net.URLEncoder.encode(password, "UTF-8");
			}
			if (!StringUtils.isEmpty(userName)) {
				userName = java.net.URLEncoder.encode(userName, "UTF-8");
			}

			String url = UrlConstant.format(LOCAL_LOGIN, host, userName, password);

			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return rtn;
			}
			response = httpClient.executeGet(url, true);
			response.getAndCheckStatusCode(CONNECTION_TYPE, deviceType);

			if (response.isSuccess()) {
				String jsonString = response.getSimpleString();
				// An empty success body is treated as the device being offline and thrown, not
				// returned as false.
				if (TextUtils.isEmpty(jsonString)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				}
				// Log the response only in debug mode
				if (Log.DEBUG.get()) {
					Log.d(tag, "JSON: " + jsonString);
				}
				if (TextUtils.isEmpty(jsonString)) {
					Log.e(tag, "json string is NULL!", new Exception());
					return rtn;
				}
				// getJSONObject and getString throw JSONException when a key is missing; the catch
				// below wraps it as a ResponseException.
				JSONObject rootJsonObject = new JSONObject(jsonString);
				JSONObject jsonObject = rootJsonObject.getJSONObject("local_login");

				// Default: Failed
				String status = jsonObject.getString("status");
				if ("success".equalsIgnoreCase(status)) {
					rtn = true;
				}
			}
		} catch (ResponseException e) {
			throw e;
		}  catch (IOException e) {
			throw new ResponseException(e);
		}  catch (JSONException e) {
			throw new ResponseException(e);
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			// Runs on every exit, including early returns and rethrows, so each response obtained
			// here is released once.
			if (null != response) {
				response.release();
			}
		}
        return rtn;
	}

    /**
     * Fills the fields of the given device in place and returns the same object. It returns null
     * only when there is no HTTP client. If the status check passes but the response is not a
     * success, the device comes back unchanged.
     */
    public LocalDevice getDeviceInfo(LocalDevice device) throws ResponseException {
        WdHttpResponse response = null;
        try {
            WdHttpClient httpClient = getHttpConnector(device);
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }
            String host = getHostString(device);
            String url = UrlConstant.format(DEVICE, host);
            response = httpClient.executeGet(url, true);
            response.getAndCheckStatusCode(CONNECTION_TYPE, null);

            if (response.isSuccess()) {
                String jsonString = response.getSimpleString();
                if (TextUtils.isEmpty(jsonString)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }
                // Log the response only in debug mode
                if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + jsonString);
                }
                if (TextUtils.isEmpty(jsonString)) {
                    Log.e(tag, "json string is NULL!", new Exception());
                    return device;
                }
                JSONObject rootJsonObject = new JSONObject(jsonString);
                JSONObject jsonObject = rootJsonObject.getJSONObject("device");

                // remote_access defaults to true when the key is absent. When the key is present
                // but getBoolean fails, the value stays false.
                boolean rs = true;
                if (jsonObject.has("remote_access")) {
                    rs = false;
                    try {
                        rs = jsonObject.getBoolean("remote_access");
                    } catch (JSONException e) {
                    }
                }

                // Assigned one at a time, so a missing later key such as local_ip throws after the
                // earlier fields have already been overwritten.
                device.orionDeviceId = jsonObject.getString("device_id");
                device.remoteAccess = rs;
                device.deviceType = jsonObject.getInt("device_type") ;
                device.communication_status = jsonObject.getString("communication_status");
                device.local_ip = jsonObject.getString("local_ip");
            }
            return device;
        } catch (ResponseException e) {
            throw e;
        }  catch (IOException e) {
            throw new ResponseException(e);
        }  catch (JSONException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (null != response) {
                response.release();
            }
        }
    }

    /**
     * Appends port 1280 to the host when the model name matches one specific value, ignoring case;
     * for example host "h" becomes "h:1280". Every other model keeps the host as is.
     * miocrawlerStatus skips this step and uses getHost directly.
     */
    private String getHostString(LocalDevice device) {
        String host = device.getHost();
        String modelName = device.getModelName();
        if ("MyNetN900C".equalsIgnoreCase(modelName)) {
            host = host + ":1280";
        }
        return host;
    }

	/**
	 * Sends a PUT with the name, application and type that generateProperties derives from dev.
	 * The host comes from device, but the client comes from dev. The body is only logged, and dev
	 * is returned unchanged. A missing name is sent as an empty string. Application and type are
	 * encoded without a default, so both must be present in the properties.
	 */
	public Device updateDeviceUser(LocalDevice device, Device dev) throws ResponseException {
		WdHttpResponse response = null;
		try {
			Map<String, String> props = mWdFilesApplication.getWdFileManager().generateProperties(dev);
			String host = getHostString(device);
			// dev.deviceUserId is passed twice: once for the path and once for the device_user_id
			// parameter.
			String url = UrlConstant.format(UPDATE_DEVICE_USER, host, dev.deviceUserId, dev.deviceUserId, dev.deviceUserAuth,
					java.net.URLEncoder.encode(StringUtils.coalesce(props.get("name"), ""), "UTF-8"), java.net.URLEncoder.encode(props.get("application"),
							"UTF-8"), java.net.URLEncoder.encode(props.get("type"), "UTF-8"));

			WdHttpClient httpClient = getHttpConnector(dev);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return null;
			}
			response = httpClient.executePut(url, true);
			response.getAndCheckStatusCode(CONNECTION_TYPE, dev.deviceType);

			if (response.isSuccess()) {
				String jsonString = response.getSimpleString();
				if (TextUtils.isEmpty(jsonString)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				}
				// Log the response only in debug mode
				if (Log.DEBUG.get()) {
					Log.d(tag, "JSON: " + jsonString);
				}
			}
			return dev;
		} catch (ResponseException e) {
			// A forbidden response is tolerated
			if (response.getStatusCode() != 403) {
				throw e;
			}
			return dev;
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}
	}

	/**
	 * Requests the crawler status and only logs the body in debug mode; nothing is parsed or
	 * returned. An empty success body still throws DEVICE_OFFLINE.
	 */
	public void miocrawlerStatus(LocalDevice device) throws ResponseException {
		WdHttpResponse response = null;
		try {
			String url = UrlConstant.format(MIOCRAWLER_STATUS, device.getHost());

			WdHttpClient httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return;
			}
			response = httpClient.executeGet(url, true);
			response.getAndCheckStatusCode(CONNECTION_TYPE, null);

			if (response.isSuccess()) {
				String jsonString = response.getSimpleString();
				if (TextUtils.isEmpty(jsonString)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				}
				// Log the response only in debug mode
				if (Log.DEBUG.get()) {
					Log.d(tag, "JSON: " + jsonString);
				}
			}
		} catch (ResponseException e) {
			throw e;
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}
	}

    /**
     * Registers a device user and copies the result into dev. Avatar and Korra devices use a
     * single POST. Other devices first try the current parameter names and, on any exception,
     * retry once with the legacy names; an error from that retry propagates. On success the method
     * sets the device-user id, auth code, dac, device id and name, creation time and the version
     * header on dev.
     */
    public Device createDeviceUserAccount(LocalDevice device, Device dev) throws ResponseException {
        WdHttpResponse response = null;
        try {
            Map<String, String> props = mWdFilesApplication.getWdFileManager().generateProperties(dev);

            String userPass = device.password;
            if (!StringUtils.isEmpty(userPass)) {
                userPass = java.net.URLEncoder.encode(userPass, "UTF-8");
            }
            String userName = device.userName;
            if (!StringUtils.isEmpty(userName)) {
                userName = java.net.URLEncoder.encode(userName, "UTF-8");
            }
            WdHttpClient httpClient = getHttpConnector(dev);
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }
            if (dev.isAvatarDevice() || dev.isKorraDevice()) {
                // The user name goes into both the auth_username and user_id slots.
                String dacUrl = UrlConstant.format(DEVICE_USER_CREATE_AVATAR, getHostString(device), device.orionDeviceId, userName, userName, userPass);
                response = httpClient.executePost(dacUrl, true);
                response.getAndCheckStatusCode(CONNECTION_TYPE, dev.deviceType);
            } else {
                String url = UrlConstant.format(DEVICE_USER_CREATE, getHostString(device), device.orionDeviceId, userName, userPass,
                        props.get("type"), java.net.URLEncoder.encode(StringUtils.coalesce(props.get("name"), ""), "UTF-8"), java.net.URLEncoder.encode(
                                StringUtils.coalesce(props.get("application"), ""), "UTF-8"), "POST");
                try {
                    response = httpClient.executePost(url, true);
                    response.getAndCheckStatusCode(CONNECTION_TYPE, dev.deviceType);
                } catch (Exception e) {
                    // The first response is released before it is replaced, because the finally
                    // block only releases whatever response holds last.
                    if (response != null) {
                        response.release();
                    }
                    // fall back to the legacy request parameters
                    String url2 = UrlConstant.format(DEVICE_USER_CREATE_LEGACY, getHostString(device), device.orionDeviceId, userName, userPass, props.get("type"),
                            java.net.URLEncoder.encode(StringUtils.coalesce(props.get("name"), ""), "UTF-8"), java.net.URLEncoder.encode(StringUtils.coalesce(props.get("application"), ""),
                                    "UTF-8"), "POST");
                    response = httpClient.executePost(url2, true);
                    response.getAndCheckStatusCode(CONNECTION_TYPE, dev.deviceType);
                }
            }

            if (response.isSuccess()) {
                String jsonString = response.getSimpleString();
                if (TextUtils.isEmpty(jsonString)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }
                // Log the response only in debug mode
                if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + jsonString);
                }
                if (TextUtils.isEmpty(jsonString)) {
                    Log.e(tag, "json string is NULL!", new Exception());
                    return dev;
                }
                JSONObject rootJsonObject = new JSONObject(jsonString);
                JSONObject jsonObject = rootJsonObject.getJSONObject("device_user");

                if (dev != null) {
                    dev.orionDeviceId = device.orionDeviceId;
                    dev.deviceUserId = jsonObject.getString("device_user_id");
                    dev.deviceUserAuth = jsonObject.getString("device_user_auth");
                    // optString returns an empty string when dac is absent. device_user_id and
                    // device_user_auth use getString and are required.
                    dev.dac = jsonObject.optString("dac");
                    // Log the response only in debug mode
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "device.dac : " + dev.dac);
                    }
                    // Stores the four-character text "null", not a null reference.
                    dev.domainAddress = "null";
                    dev.deviceName = device.getName();
                    // Creation time in milliseconds since the epoch.
                    dev.createdDate = new Date().getTime();
                    // getLastHeader picks the last occurrence if the header repeats. The version
                    // is only set when the header and its value are both present.
                    Header orionVersion = response.getResponse().getLastHeader("X-Orion-Version");
                    if (orionVersion != null) {
                            String headerValue = orionVersion.getValue();
                            if(headerValue != null) {
                                dev.deviceOrionVersion = headerValue;
                            }
                            Log.d(tag, "Orion Version is +++" + headerValue);
                    }
                }
            }
            return dev;
		} catch (ResponseException e) {
			throw e;
		} catch (IOException e) {
			throw new ResponseException(e);
		} catch (JSONException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}
	}

	/**
	 * Returns null when there is no client or the response is not a success, and an empty list
	 * when no user passes the filter. If any listed user is an admin it sets device.isAdmin to
	 * true, and it never sets it back to false.
	 */
	public List<LocalUser> getLocalUsers(LocalDevice device, DeviceType deviceType) throws ResponseException {
		ArrayList<LocalUser> rtn = null;
		WdHttpResponse response = null;
		try {
			WdHttpClient httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return rtn;
			}
			String host = getHostString(device);
			String url = UrlConstant.format(USERS, host);
			response = httpClient.executeGet(url, true);
			response.getAndCheckStatusCode(CONNECTION_TYPE, deviceType);

			if (response.isSuccess()) {
				String jsonString = response.getSimpleString();
				if (TextUtils.isEmpty(jsonString)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				}
				// Log the response only in debug mode
				if (Log.DEBUG.get()) {
					Log.d(tag, "JSON: " + jsonString);
				}
				if (TextUtils.isEmpty(jsonString)) {
					Log.e(tag, "json string is NULL!", new Exception());
					return rtn;
				}
				JSONObject rootJsonObject = new JSONObject(jsonString);
				JSONObject jsonObject = rootJsonObject.getJSONObject("users");

                JSONArray userArray = jsonObject.getJSONArray("user");
                rtn = new ArrayList<LocalUser>();
                for(int i = 0;i<userArray.length();i++){

                    JSONObject user = userArray.getJSONObject(i);

                    // users with group names are only listed when in the cloudholders group
                    JSONObject groups = user.optJSONObject("group_names");
                    if(groups!= null) {
                        JSONArray array = groups.getJSONArray("group_name");
                        if (array != null) {
                            if(!array.toString().contains("cloudholders")){
                                continue;
                            }
                        }
                    }

                    LocalUser lu = new LocalUser();
                    lu.user_id = user.getString("user_id");
                    lu.username = user.getString("username");
                    lu.fullname = user.getString("fullname");
                    // Read as a string and compared ignoring case, so "TRUE" also marks the user
                    // as admin.
                    String is_admin = user.getString("is_admin");
                    if (is_admin != null && is_admin.equalsIgnoreCase("true")) {
                        lu.is_admin = true;
                        device.isAdmin = true;
                    } else {
                        lu.is_admin = false;
                    }

                    // getBoolean throws when is_password is missing or not a boolean, which fails
                    // the whole list instead of skipping that user.
                    lu.is_password = user.getBoolean("is_password");
                    rtn.add(lu);
                }
            }

    } catch (ResponseException e) {
        throw e;
    } catch (IOException e) {
        throw new ResponseException(e);
    } catch (JSONException e) {
        throw new ResponseException(e);
    } catch (Exception e) {
        throw new ResponseException(e);
    } finally {
        if (null != response) {
            response.release();
        }
    }
    return rtn;
}

	/**
	 * Stores the current time in milliseconds as the device's last access in its network state
	 * from mDeviceStatusMap.
	 */
	public void setLoginTime(Device device) {
		mDeviceStatusMap.getNetworkState(device).mLastAccessDevice.set(System.currentTimeMillis());
	}

	/**
	 * Returns false without any request when device is null, there is no connectivity or there is
	 * no client. Also returns false on a null response, a 404, or a non-success status. The 2.1
	 * endpoint is the default. Three specific model names use the 1.0 endpoint instead, and their
	 * reply may be XML.
	 */
	@Override
	public boolean isEulaAccepted(LocalDevice device, DeviceType deviceType) throws ResponseException {
		if (device == null || !mNetworkManager.hasConnectivity()) {
			return false;
		}
		WdHttpResponse response = null;
		try {
			WdHttpClient httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}
			String url = UrlConstant.format("%s/api/2.1/rest/eula_acceptance?format=${FORMAT}", getHostString(device));
			String modelName = device.getModelName();

			// This flag only enables XML parsing of the body for the three models; the status is
			// still checked below.
			boolean ignoreStatusCode = false;
			if (modelName != null
					&& (modelName.equalsIgnoreCase("TwonkyMedia Server") || modelName.equalsIgnoreCase("MyBookLive") || modelName.equalsIgnoreCase("MyBookLiveDuo"))) {
				url = UrlConstant.format("%s/api/1.0/rest/eula_acceptance?format=${FORMAT}", getHostString(device));
				ignoreStatusCode = true;
			}

			response = httpClient.executeGet(url, true);
			// The 404 is handled before getAndCheckStatusCode, so an endpoint the device does not
			// have gives false rather than an exception.
			if (response == null)
				return false;
			else if (response.getStatusCode() == 404)
				return false;

			response.getAndCheckStatusCode(CONNECTION_TYPE, deviceType);
			if (response.isSuccess()) {
				String jsonString = response.getSimpleString();
				if (TextUtils.isEmpty(jsonString)) {
					Log.w(tag, "JSON string is null!");
					return false;
				} else {
					// Takes the text between the accepted tags. For example
					// "...<accepted>yes</accepted>" gives "yes", so the result is true. A missing
					// opening tag, a missing closing tag, or a closing tag before the opening one
					// leaves the result false.
					if (ignoreStatusCode && jsonString.contains("?xml version")) {
						// mybooklive workaround
						boolean accepted = false;
						int start = jsonString.indexOf("<accepted>");
						if (start > 0) {
							int end = jsonString.indexOf("</accepted>");
							if (end > 0 && end > start) {
								String acceptedStatus = jsonString.substring(start + "<accepted>".length(), end);
								accepted = "yes".equalsIgnoreCase(acceptedStatus);
							}
						}
						return accepted;
					}
					// Log the response only in debug mode
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + jsonString);
					}
				}
				// A JSON body without an eula_acceptance object throws, and the throw is wrapped
				// as a ResponseException. accepted is compared to "yes" ignoring case.
				JSONObject rootJsonObject = new JSONObject(jsonString);
				JSONObject eula_acceptance = rootJsonObject.getJSONObject("eula_acceptance");
				if (eula_acceptance == null)
					return false;
				else
					return "yes".equalsIgnoreCase(eula_acceptance.getString("accepted"));
			}
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (response != null)
				response.release();
		}
		return false;
	}

	/**
	 * Renames a user and sets the admin flag through a RetryTask, whose execute runs doExecute
	 * with a client and host. Legacy devices use the 1.0 endpoint and also send the device-user id
	 * and auth code; other devices use 2.1. It returns true only when users.status is exactly
	 * "success", which is case-sensitive, unlike localLogin.
	 */
	@Override
	public boolean updateUser(Device device, String existingUserName, String newFullName, String newUserName, boolean isAdmin) throws ResponseException {
		if (device == null || StringUtils.isEmpty(existingUserName) || !mNetworkManager.hasConnectivity()) {
			return false;
		}
		WdHttpResponse response = null;
		try {
			AbstractOrionDeviceAgent.RetryTask updateUserRetryTask = new AbstractOrionDeviceAgent.RetryTask(device) {

				@Override
				public WdHttpResponse doExecute(WdHttpClient httpClient, Device device, String host, boolean ignoredCode) throws IOException {

					String apicall;

					if (device.isLegacyDevice()) {
						apicall = "%s/api/1.0/rest/users/%s?fullname=%s&username=%s&is_admin=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}";
					} else {
						apicall = "%s/api/2.1/rest/users/%s?fullname=%s&username=%s&is_admin=%s&format=${FORMAT}";
					}

					// All three names are URL-encoded in UTF-8, so newFullName and newUserName
					// must not be null. isAdmin is formatted as the text true or false.
					String url = UrlConstant.format(apicall, host, URLEncoder.encode(existingUserName, "UTF-8"), URLEncoder.encode(newFullName, "UTF-8"), URLEncoder.encode(newUserName, "UTF-8"),
							isAdmin, device.deviceUserId, device.deviceUserAuth);

					return httpClient.executePut(url, true);
				}
			};

			response = updateUserRetryTask.execute();
			if (response == null)
				return false;

			response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);

			if (response.isSuccess()) {
				String jsonString = response.getSimpleString();
				if (TextUtils.isEmpty(jsonString)) {
					Log.w(tag, "JSON string is null!");
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				}
				// Log the response only in debug mode
				if (Log.DEBUG.get()) {
					Log.d(tag, "JSON: " + jsonString);
				}

				if (TextUtils.isEmpty(jsonString)) {
					Log.e(tag, "json string is NULL!", new Exception());
					return false;
				}

				JSONObject json = new JSONObject(jsonString);
				JSONObject user = json.getJSONObject("users");
				String status = user.getString("status");
				return TextUtils.equals(status, "success");
			}
		} catch (Exception e) {
			Log.d(tag, "updateUser", e);
			throw new ResponseException(e);
		} finally {
			if (response != null)
				response.release();
		}
		return false;
	}

	/**
	 * Legacy devices send accepted=yes as a POST form argument to the 1.0 endpoint; other devices
	 * put it in the 2.1 query string. The two branches also judge success differently: non-legacy
	 * devices need status "success" in the JSON, while legacy devices need HTTP 201.
	 */
	@Override
	public boolean acceptEula(Device device) throws ResponseException {
		if (device == null || !mNetworkManager.hasConnectivity())
			return false;
		WdHttpResponse response = null;
		try {
			AbstractOrionDeviceAgent.RetryTask acceptEulaRetryTask = new AbstractOrionDeviceAgent.RetryTask(device) {

				@Override
				public WdHttpResponse doExecute(WdHttpClient httpClient, Device device, String host, boolean ignoredCode) throws IOException {

					WdHttpResponse response = null;
					if (device.isLegacyDevice()) {
						String postUrl = UrlConstant.format("%s/api/1.0/rest/eula_acceptance?format=${FORMAT}", host);
						Map<String, String> args = new HashMap<String, String>(3);
						args.put("accepted", "yes");
						response = httpClient.executePost(postUrl, args, true);
					} else {
						String postUrl = UrlConstant.format("%s/api/2.1/rest/eula_acceptance?accepted=yes&format=${FORMAT}", host);
						response = httpClient.executePost(postUrl, true);
					}

					return response;

				}
			};

			response = acceptEulaRetryTask.execute();

			if (response == null)
				return false;

			// Only non-legacy responses go through getAndCheckStatusCode; the legacy branch reads
			// the status code directly.
			if (!device.isLegacyDevice()) {
				response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);

				if (response.isSuccess()) {
					String jsonString = response.getSimpleString();
					if (TextUtils.isEmpty(jsonString)) {
						Log.w(tag, "JSON string is null!");
						throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
					}
					// Log the response only in debug mode
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + jsonString);
					}

					if (TextUtils.isEmpty(jsonString)) {
						Log.e(tag, "json string is NULL!", new Exception());
						return false;
					}

					JSONObject json = new JSONObject(jsonString);
					JSONObject eula_acceptance = json.getJSONObject("eula_acceptance");
					String status = eula_acceptance.getString("status");
					return TextUtils.equals(status, "success");
				}
			} else {
				// Legacy devices return no JSON; 201 means success.
				int statusCode = response.getStatusCode();
				return statusCode == 201;
			}
			// Reached when a non-legacy response passes the status check but is not a success.
			return false;
		} catch (Exception e) {
			Log.d(tag, "acceptEula", e);
			throw new ResponseException(e);
		} finally {
			if (response != null)
				response.release();
		}
	}

}
