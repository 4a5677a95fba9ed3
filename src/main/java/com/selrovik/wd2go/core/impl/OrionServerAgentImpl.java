/*
 * Talks to a central server over HTTPS to turn an activation key into a Device, refresh a device's
 * address, port and type details, and check whether a device user's credentials are still
 * accepted. Each request gets a fresh client from getHttpConnector, issues a GET against the host
 * stored by setOrionServer, parses the JSON reply, and releases the response in a finally block.
 * setOrionServer has to run before any request, since the URLs and base domain come from it.
 * getAddressInfo also needs setCacheDbAgent first, because it looks up names and types in that
 * database. Failures reach callers as ResponseException.
 */
package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionServerAgent;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.network.OrionCentralServerHttpClient;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrionServerAgentImpl implements OrionServerAgent {

	private static final String tag = Log.getTag(OrionServerAgentImpl.class);

	/**
	 * Connection type given to the status check in activate, where no device type is known yet;
	 * the other calls pass GlobalConstant.CONNECTION_TYPE_DEVICE with the device's type.
	 */
	private static final int CONNECTION_TYPE = 1;

	protected NetworkManager mNetworkManager;
	/**
	 * Host of the server minus its first label, e.g. "a.b.c" gives "b.c"; activate appends it to
	 * the returned subdomain.
	 */
	private String baseDomain;
	private String mOrionServer;

	private final WdFilesApplication mContext;

	/**
	 * Null until setCacheDbAgent is called; getAddressInfo dereferences it outside demo mode and
	 * for the type lookup.
	 */
	private DatabaseAgent mCacheDbAgent;

	public OrionServerAgentImpl(final WdFilesApplication context) {
		this.mContext = context;
	}

	@Override
	public Device activate(final String activationKey) throws ResponseException {
		final OrionCentralServerHttpClient httpClient = getHttpConnector();
		if (httpClient == null) {
			return null;
		}

		WdHttpResponse response = null;
		Device device = null;
		try{
			final String url = UrlConstant.format("https://%s/api/1.0/rest/device_user_activation/%s?format=${FORMAT}", mOrionServer, activationKey);

			response = httpClient.executeGet(url);
			// A ResponseException thrown here reaches the catch below, which rewrites its
			// description for 401 and 403.
			response.getAndCheckStatusCode(CONNECTION_TYPE, null);
			if(response.isSuccess()) {
				final String jsonStr = response.getSimpleString();
				final JSONObject jsonWholeObj = new JSONObject(jsonStr);
				final JSONObject deviceUserActivation = jsonWholeObj.getJSONObject("device_user_activation");
				final String status = deviceUserActivation.getString("status");

				// Any other status leaves device null, so the caller gets null rather than an
				// exception.
				if ("success".equalsIgnoreCase(status)) {
					final String domainAddress = deviceUserActivation.getString("device_subdomain");
					// Name is the text before the first dot, e.g. "box.u1" gives "box" and an
					// address of "box.u1.b.c"; with no dot, indexOf is -1, substring throws, and
					// the generic catch wraps it.
					final String deviceName = domainAddress.substring(0, domainAddress.indexOf('.'));
					device = new Device();
					device.orionDeviceId = deviceUserActivation.getString("device_id");
					device.deviceUserId = deviceUserActivation.getString("device_user_id");
					device.deviceUserAuth = deviceUserActivation.getString("device_user_auth");
					device.domainAddress = domainAddress + "." + baseDomain;
					device.deviceName = deviceName;
					device.createdDate = new Date().getTime();
				}
			}

		}catch(ResponseException e){
			// Only 401 and 403 get a localized description that includes the key; other codes are
			// rethrown unchanged.
			if(e.getStatusCode() == 401){
				e.setDescription(mContext.getResources().getString(R.string.orion_server_status_code_401, activationKey));
			}else if(e.getStatusCode() == 403){
				e.setDescription(mContext.getResources().getString(R.string.orion_server_status_code_403, activationKey));
			}
			throw e;
		}catch(IOException e){
			throw new ResponseException(e);
		}catch(JSONException e){
			throw new ResponseException(e);
		}catch(Exception e){
			throw new ResponseException(e);
		}finally{
			if (response != null) {
				response.release();
			}
		}

		return device;
	}

	@Override
	public Device getAddressInfo(Device device) throws ResponseException {
		OrionCentralServerHttpClient httpClient = getHttpConnector();
		if (httpClient == null) {
			return null;
		}
		if (device == null) {
			return null;
		}

		/*
		 * JSON sample of success
		 * 
		 * { "device_user": { "status": "success",
		 * "device": { "name": "[name]", "user_sub_domain": "[subdomain]",
		 * "server_domain": "[server]", "local_ip": "[local ip]", "http_port":
		 * "[http port number]", "https_port": "[https port number]", "type": "[type ID]",
		 * "type_name": "[device type name]", "connection": "[connection type]"}}}
		 */
		String subdomain = UrlConstant.format("https://%s/api/1.0/rest/device_user/%s?format=${FORMAT}&device_user_auth=%s", mOrionServer, device.deviceUserId, device.deviceUserAuth);

		WdHttpResponse response = null;
		try {
			response = httpClient.executeGet(subdomain);

			// The device's current type is passed along so the status check can interpret errors
			// for it.
			response.getAndCheckStatusCode(GlobalConstant.CONNECTION_TYPE_DEVICE, device.deviceType);

			if (response.isSuccess()) {
				String jsonStr = response.getSimpleString();
				if (Log.DEBUG.get()) {
					Log.d(tag, jsonStr);
				}
				String name = "";
				String domainAddress = "";
				String localAddress = "";
				String serverDomain = "";
				String localDns = null;
				int httpPort = -1;
				int httpsPort = -1;
				int type = -1;
				int connectionType = -1;
				String typeName = "";

				JSONObject jsonWholeObj = new JSONObject(jsonStr);
				JSONObject deviceUser = jsonWholeObj.getJSONObject("device_user");
				String status = deviceUser.getString("status");

				if ("success".equalsIgnoreCase(status)) {
					JSONObject deviceJSON = deviceUser.getJSONObject("device");
					name = deviceJSON.getString("name");
					String userSubDomain = deviceJSON.getString("user_sub_domain");
					serverDomain = deviceJSON.getString("server_domain");

					// A non-empty dns_name from the server wins. Otherwise the address is composed
					// from the unsuffixed name, e.g. "box", "u1", "s.d" gives "box.u1.s.d".
					if (deviceJSON.has("dns_name") && !TextUtils.isEmpty(deviceJSON.getString("dns_name"))) {
						// Orion supports DNS Name
						domainAddress = deviceJSON.getString("dns_name");
					} else {
						domainAddress = name + "." + userSubDomain + "." + serverDomain;
					}
					if (deviceJSON.has("local_dns_name") && !TextUtils.isEmpty(deviceJSON.getString("local_dns_name"))) {
						localDns = deviceJSON.getString("local_dns_name");
					}

					localAddress = deviceJSON.getString("local_ip");					
					httpPort = deviceJSON.getInt("http_port");
					httpsPort = deviceJSON.getInt("https_port");
					type = deviceJSON.getInt("type");
					// get WDC device type name
					typeName = deviceJSON.getString("type_name");
					connectionType = deviceJSON.getInt("connection");

					// Demo mode skips the uniqueness check, so the server name is used as is.
					if (!mContext.mIsDemo.get()) {
						// while the name is already taken, append a numeric suffix
						int i = 0;
						String finalDeviceName = name;
						// Tries name, then name-1, name-2 and so on until the database reports it
						// free for this device id and type id; deviceTypeId here is still the
						// value from before this call.
						while (mCacheDbAgent.existDeviceName(
								device.orionDeviceId, device.deviceTypeId,
								finalDeviceName)) {
							i++;
							finalDeviceName = name + "-" + i;
						}

						name = finalDeviceName;
					}

					// Check the type of Device
					DeviceType deviceType = null;

					// Priority 1: string type name
					if (!StringUtils.isEmpty(typeName)) {
						// The lowercased type name is the lookup key; the integer code below is
						// used only if this finds nothing.
						typeName = typeName.toLowerCase(Locale.getDefault());
						deviceType = mCacheDbAgent.getDeviceTypeById(typeName);					
					}

					// Priority 2: integer type code
					if (deviceType == null) {
						deviceType = mCacheDbAgent
								.getDeviceTypeByTypeId(type);
					}
					
					device.orionDeviceTypeId = type;
					// If neither lookup finds a type, this dereference fails and the generic catch
					// turns it into a ResponseException.
					device.deviceTypeId = deviceType.id;
					device.deviceType = deviceType;

					// set new address info
					device.deviceName = name;
					device.domainAddress = domainAddress;
					device.localDns = localDns;

					// Local address and ports overwrite existing values only when non-empty or
					// positive, so a zero port from the server keeps the stored one.
					if (!TextUtils.isEmpty(localAddress)) {
						device.localAddress = localAddress;
					}
					if (httpPort > 0) {
						device.httpPort = httpPort;
					}
					if (httpsPort > 0) {
						device.httpsPort = httpsPort;
					}
					device.connectionType = connectionType;

					if (Log.DEBUG.get()) {
						Log.d(tag, String.format(">>> subdomain=%s, localIp=%s", domainAddress, localAddress));
						Log.d(tag, String.format(">>> httpPort=%d, httpsPort=%d, type=%d", httpPort, httpsPort, type));
					}
				} else {
					// A reply whose status is not "success" yields null.
					return null;
				}
			} else {
				// A non-success HTTP response yields null instead of an exception.
				return null;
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
			if (response != null) {
				response.release();
			}
		}

		return device;
	}

	@Override
	public void checkDeviceDeleted(final Device device) throws ResponseException {
		final OrionCentralServerHttpClient httpClient = getHttpConnector();
		if (httpClient == null) {
			return;
		}
		if (device == null) {
			return;
		}

		WdHttpResponse response = null;
		try {
			// This endpoint is not under the /api/1.0/rest path used by the other two calls.
			final String url = UrlConstant.format("https://%s/device?device_user_id=%s&device_user_auth=%s", mOrionServer, device.deviceUserId, device.deviceUserAuth);

			response = httpClient.executeGet(url);

			int statusCode = response.getStatusCode();

			// Only a 401 goes through the status check, so it alone can throw; every other status
			// is ignored.
			if (statusCode  == 401) {
				response.getAndCheckStatusCode(GlobalConstant.CONNECTION_TYPE_DEVICE, device.deviceType);
			}

		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			// Network and parsing failures are only logged, so the caller sees no error for them.
			Log.i(tag, "checkDeviceDeleted", e);
		} finally {
			
			if (response != null) {
				response.release();
			}
		}

	}

	@Override
	public synchronized String getOrionServer() {

		return mOrionServer;
	}

	@Override
	public synchronized void setOrionServer(String orionServer) {
		mOrionServer = orionServer;
		// With no dot, pos is -1 and baseDomain becomes the whole host; a null argument throws
		// here.
		int pos = mOrionServer.indexOf('.');
		baseDomain = mOrionServer.substring(pos + 1);
	}
	
	/**
	 * Builds a new client on every call, passing 60000 for both constructor arguments; no
	 * connection is reused between requests.
	 */
	public OrionCentralServerHttpClient getHttpConnector() {
		return new OrionCentralServerHttpClient(60000, 60000);
	}

	/**
	 * Must be called before getAddressInfo, which uses this agent for name and type lookups.
	 */
	public synchronized void setCacheDbAgent(DatabaseAgent cacheDbAgent) {
		this.mCacheDbAgent = cacheDbAgent;
	}

}
