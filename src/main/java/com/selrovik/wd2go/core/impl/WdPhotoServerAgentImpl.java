/*
 * Downloads the device type catalog from the catalog server and keeps the local DeviceType table
 * in step with it. Each entry of technology type "orion" at version 1.1 or later is matched to a
 * stored type, first by its generated id and then by its type name. A matched type is refreshed
 * when its modified date differs, and an unmatched one is built from scratch; either way it is
 * saved and added to the returned list. The server address must be set before getDeviceTypeList,
 * because the request URL and icon links are built from it.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.WdPhotoServerAgent;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.network.OrionCatalogServerHttpClient;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WdPhotoServerAgentImpl implements WdPhotoServerAgent {
	private static final String TAG = Log.getTag(WdPhotoServerAgentImpl.class);
	private static final String HELP_LINK_PRE = "https://%s/";
	private static final String FILTER_TECHNOLOGY_TYPE = "orion";
	private static final String FILTER_TECHNOLOGY_VERSION = "1.1";
	/**
	 * Created on the first getDeviceTypeList call and reused after that.
	 */
	private OrionCatalogServerHttpClient mHttpConnector;
	private DatabaseAgentImpl dbManager;
	private String mServerAddress;
	
	public WdPhotoServerAgentImpl(DatabaseAgentImpl dbManager) {
		this.dbManager = dbManager;
	}

	@Override
	public List<DeviceType> getDeviceTypeList() throws ResponseException{
		String url = UrlConstant
				.format("https://%s/deviceList?format=${FORMAT}&local=en&"
							+UrlConstant.fixedKeyCode+ UrlConstant.JpUrl.BRAND_PARAMETER_FOR_CATALOG_WITH_AMP,
						mServerAddress);
		Log.i(TAG, "Device tyepe URL:~~~~~~~~~~~~~>>>>>" + url + "Address:"
				+ mServerAddress);
		WdHttpResponse response = null;

		try {
			if (mHttpConnector == null) {
				mHttpConnector = new OrionCatalogServerHttpClient(
						60000,
						60000);
			}
			response = mHttpConnector.executeGet(url);
			response.getAndCheckStatusCode(null);
			// A reply that is not a success falls through to the final return null, not to an
			// empty list.
			if (response.isSuccess()) {
				String string = response.getSimpleString();
				if (Log.DEBUG.get()) {
					Log.d(TAG, "string: " + string);
				}

				List<DeviceType> deviceTypeList = new ArrayList<DeviceType>();
				JSONArray jsonArray = new JSONArray(string);

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject deviceObject = jsonArray.getJSONObject(i);
					String type = deviceObject.getString("technology_type");
					String version = deviceObject
							.getString("technology_version");
					Log.d(TAG, type + "< -- >" + version);
					// Entries of any other technology type or of an older version are skipped and
					// do not appear in the list.
					if (FILTER_TECHNOLOGY_TYPE.equals(type)) {
						if (StringUtils.versionCompare(version,
								FILTER_TECHNOLOGY_VERSION) >= 0) {
							DeviceType deviceType = null;
							String devicename = deviceObject
									.getString("device_name");
							// The id comes from the device name, lowercased in the default locale
							// with spaces turned into underscores, plus the version. For example,
							// "Media Hub" at version "1.2" passes "media_hub" and "1.2".
							String id = DeviceType.generateDeviceTypeId(
									devicename.toLowerCase(Locale.getDefault())
											.replace(' ', '_'), version);
							deviceType = dbManager.getDeviceTypeById(id);
							// A row found only by type name has the generated id written into it,
							// so later lookups find it by id.
							if (deviceType == null) {
								// fall back to looking up the deviceType
								// by its type name
								deviceType = dbManager
										.getDeviceTypeByTypeName(devicename);

								if (deviceType != null) {
									// store the generated ID
									// (see DeviceType#generateDeviceTypeId())
									// in DeviceType#id
									deviceType.id = id;
									dbManager.update(deviceType);
								}
							}

							if (deviceType != null) {
								long modifiedDate = deviceObject
										.getLong("modified_date");
								// An unchanged modified date leaves these stored fields as they
								// are, but the fields set after this branch are still overwritten.
								if (modifiedDate != deviceType.modifiedDate) {
									deviceType.typeName = devicename;
									deviceType.type = deviceObject
											.getString("technology_type");
									deviceType.version = deviceObject
											.getString("technology_version");
									deviceType.helpLink = HELP_LINK_PRE
											+ deviceObject
													.getString("help_link");
									deviceType.tips = deviceObject
											.getString("tip");
									deviceType.modifiedDate = deviceObject
											.getLong("modified_date");
									String tipsIconNme = deviceObject
											.getJSONObject("icon_link")
											.getString("tn128s4");
									deviceType.iconLink = UrlConstant
											.format("https://%s/%s?"+UrlConstant.fixedKeyCode + UrlConstant.JpUrl.BRAND_PARAMETER_FOR_CATALOG_WITH_AMP,
													mServerAddress, tipsIconNme);
									// Clears any stored iconPath now that the iconLink has been
									// rebuilt.
									deviceType.iconPath = null;
									deviceType.modelNumber = deviceObject
											.getString("model_number");
									dbManager.update(deviceType);
								}
							} else {
								deviceType = new DeviceType();
								deviceType.id = id;
								deviceType.typeName = devicename;
								deviceType.type = deviceObject
										.getString("technology_type");
								deviceType.version = deviceObject
										.getString("technology_version");
								deviceType.helpLink = HELP_LINK_PRE
										+ deviceObject.getString("help_link");
								deviceType.tips = deviceObject
										.getString("tip");
								deviceType.modifiedDate = deviceObject
										.getLong("modified_date");
								// New types get a bundled icon file name for six known type names,
								// and id plus ".png" for all others.
								if("My Book Live".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_mybook_live.png";
								}else if("WD TV Live Hub".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_wd_tv_live_hub.png";
								}else if("My Book World Edition".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_mybook_world.png";
								}else if("WD ShareSpace".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_share_space.png";
								}else if("My Book Live with wd2go".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_mybook_35g.png";
								}else if("My Book Live Duo".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_mybook_live_duo.png";
								}else{
									deviceType.fileName = id+".png";
								}
							}

							// These fields are reset on every kept entry, whether or not its
							// modified date changed.
							String tipsIconNme = deviceObject.getJSONObject(
									"icon_link").getString("tn128s4");

							deviceType.iconLink =  UrlConstant.format("https://%s/%s?"+UrlConstant.fixedKeyCode + UrlConstant.JpUrl.BRAND_PARAMETER_FOR_CATALOG_WITH_AMP,
											mServerAddress, tipsIconNme);
							deviceType.modelName = deviceObject.getString("orion_dlna_name");
							deviceType.typeId = deviceObject.getLong("orion_device_type_id");
							
							deviceType.modelNumber = deviceObject.getString("model_number");
							dbManager.insertOrUpdate(deviceType);
							
							// Covers stored types that had no file name. The name is set on the
							// returned object after insertOrUpdate, so this call does not save it.
							if (StringUtils.isEmpty(deviceType.fileName)) {
								if("My Book Live".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_mybook_live.png";
								}else if("WD TV Live Hub".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_wd_tv_live_hub.png";
								}else if("My Book World Edition".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_mybook_world.png";
								}else if("WD ShareSpace".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_share_space.png";
								}else if("My Book Live with wd2go".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_mybook_35g.png";
								}else if("My Book Live Duo".equals(deviceType.typeName)){
									deviceType.fileName = "ic_type_mybook_live_duo.png";
								}else{
									deviceType.fileName = id+".png";
								}
							}
							deviceTypeList.add(deviceType);
						}
					}
				}
				return deviceTypeList;
			} 
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			throw new ResponseException(e);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw new ResponseException(e);
		} finally {
			if (response != null) {
				response.release();
			}

		}
		return null;
	}

	@Override
	public String getServerAddress() {
		return mServerAddress;
	}

	@Override
	public void setServerAddress(String mServerAddress) {
		this.mServerAddress = mServerAddress;
	}
}
