/*
 * Discovers network storage devices on the local network and keeps a list of the ones the app can
 * use. openDmc starts a WDNasDeviceFinder on a background thread. Each device it reports goes
 * through DeviceFound, which copies its fields into an nflcDevice and keeps it only if
 * ValidateOrionVersion accepts it. setList then deduplicates it by UUID and SSID, matches it
 * against saved devices in detectDeviceActived, and adds it to mAllDevicesList and the
 * application. closeDmc detaches the listeners and stops the finder, and the _discoveryRunning
 * flag, used only inside the synchronized workers, blocks a second start.
 */
package com.selrovik.wd2go.service;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.selrovik.discovery.threading.events.EventBase;
import com.selrovik.discovery.threading.events.EventTask;
import com.selrovik.discovery.wd.WDDeviceFinder;
import com.selrovik.discovery.wd.WDNasDeviceFinder;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.network.NoAuthenticationOpenHttpClient;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanDeviceService_multiScan {
	private final static String tag = Log.getTag(ScanDeviceService_multiScan.class);
	/**
	 * Static, so DeviceFound callbacks from every instance run one at a time on this single
	 * monitor.
	 */
	static Object _deviceFoundLock = new Object();

	
	/**
	 * Created by openDmcWorker and released by closeDmcWorker.
	 */
	private WDDeviceFinder _finder = null;

	/**
	 * Payload of FinishedEvent; Success is copied from the finder's own finished arguments.
	 */
	public class DiscoveryFinishedArgs
	{
		public DiscoveryFinishedArgs(boolean success)
		{
			Success = success;
		}

		public boolean Success;
	}

	/**
	 * Raised when the finder reports completion; listeners receive the finder's success flag.
	 */
	public EventBase<DiscoveryFinishedArgs> FinishedEvent = new EventBase<DiscoveryFinishedArgs>();

	/**
	 * Runs openDmcWorker on a new thread so the caller does not block while the finder starts.
	 */
	public void openDmc(final WdFilesApplication app) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				openDmcWorker(app);
			}
		};

		thread.start();
	}

	/**
	 * Read and written only inside the synchronized worker methods, so a second open is ignored
	 * until a close has run.
	 */
	boolean _discoveryRunning = false;

	/**
	 * Synchronized on the instance, so it cannot interleave with closeDmcWorker. It empties the
	 * previous scan's results before creating a new finder.
	 */
	public synchronized void openDmcWorker(WdFilesApplication mWdFileApplication) { 

		Log.d(tag, "openDmc");

		if (mWdFileApplication == null) {
			Log.d(tag, "openDmc - null app parameter passed in, exiting");
			return;
		}

		try {
			if (_discoveryRunning) {
				Log.d(tag, "openDmc - already running, return");
				return;
			}
			// Set before the finder is built; only closeDmcWorker clears it.
			_discoveryRunning = true;

			this.mWdFileApplication = mWdFileApplication;
			if (mAllDevicesList == null) {
				mAllDevicesList = new ArrayList<LocalDevice>();
			}
			// The same list object is reused across scans and emptied so that results from an
			// earlier scan do not survive.
			mAllDevicesList.clear();

			_finder = new WDNasDeviceFinder(true, true, true, true);

			// DeviceFound runs on whatever thread the finder raises this event on, and it takes
			// its own lock.
			_finder.DeviceFoundEvent.AddListener(new EventTask<WDDeviceFinder.DeviceFoundEventArgs>()
			{
				public void run(WDDeviceFinder.DeviceFoundEventArgs tArg)
				{
					DeviceFound(tArg);
				}
			});

			// Re-raises the finder's completion as this service's FinishedEvent.
			_finder.FinishedEvent.AddListener(new EventTask<WDDeviceFinder.FinishedEventArgs>()
			{
				public void run(WDDeviceFinder.FinishedEventArgs tArg)
				{
					FinishedEvent.RaiseEvent(new DiscoveryFinishedArgs(tArg.Success));
				}

			});

			// Both listeners are attached before Start, so results reported as soon as it begins
			// are not missed.
			_finder.Start(mWdFileApplication);

		} catch (Exception e) {

		}

	}

	/**
	 * Like openDmc, this runs its worker on a separate thread.
	 */
	public void closeDmc() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				closeDmcWorker();
			}
		};

		thread.start();
	}

	/**
	 * Does nothing unless a discovery was started. The finally block clears the finder and the
	 * running flag even if Stop throws.
	 */
	public synchronized void closeDmcWorker() {

		Log.d(tag, "closeDmc");

		if (!_discoveryRunning) {
			Log.d(tag, "closeDmc - not running, return");
			return;
		}

		try {
			if (_finder != null) {
				// The listeners are detached before Stop, so this object is no longer wired to the
				// finder's events.
				_finder.DeviceFoundEvent.RemoveAllListeners();
				_finder.FinishedEvent.RemoveAllListeners();

				_finder.Stop();
				_finder = null;
			}

			// Drops the pending array from DeviceFound. mAllDevicesList is kept, so
			// getAvatarNewIPAddress still answers after closing.
			if (mAllDevicesArray != null) {
				mAllDevicesArray = null;
			}

		} catch (Exception e) {
			Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
		} finally {
			_finder = null;
			_discoveryRunning = false;
			Log.d(tag, "closeDmc - FINISHED");
		}
	}

	private WdFilesApplication mWdFileApplication;
	/**
	 * Holds only the device most recently accepted by DeviceFound; setList reads it.
	 */
	private nflcDevice[] mAllDevicesArray;
	/**
	 * Devices accepted in the current scan. The list is created lazily in openDmcWorker and
	 * deduplicated by UUID in add and contain.
	 */
	private List<LocalDevice> mAllDevicesList;

	/**
	 * Converts one finder result into an nflcDevice, validates it and merges it into the list. The
	 * whole step runs under the static _deviceFoundLock, so concurrent callbacks are handled one
	 * at a time. Any exception is logged and that device is dropped.
	 */
	private void DeviceFound(WDDeviceFinder.DeviceFoundEventArgs deviceArgs) {
		synchronized (_deviceFoundLock) {
			try {
				Log.d(tag, "DeviceFound - " + deviceArgs.Device.getIPAddress() + ","
						+ deviceArgs.Device.getmodelName() + ","
						+ deviceArgs.Device.getserialNumber() + ","
						+ deviceArgs.Device.getUDN());

				nflcDevice _device = new nflcDevice();
				_device._propModelName = deviceArgs.Device.getmodelName();
				// strip any slashes from the reported address
				_device._deviceIconURL = "http://"
						+ deviceArgs.Device.getIPAddress().replace("/", "") + ":";

				_device._propManufacturerName = deviceArgs.Device.getmanufacturer();

				// A serial number longer than five characters becomes the UUID; otherwise the UDN
				// is used. For example, the four-character serial "AB12" falls back to the UDN.
				// isCorrectDevice applies the same length rule later.
				if (deviceArgs.Device.getserialNumber() != null
						&& deviceArgs.Device.getserialNumber().length() > 5)
					_device._deviceUUID = deviceArgs.Device.getserialNumber();
				else
					_device._deviceUUID = deviceArgs.Device.getUDN();

				_device._deviceName = deviceArgs.Device.getName();
				_device._propManufacturerURL = deviceArgs.Device.getmodelURL();
				_device._propModelURL = deviceArgs.Device.getmodelURL();
				_device._propModelDecsription = deviceArgs.Device.getmodelDescription();
				_device._propModelNumber = deviceArgs.Device.getmodelNumber();
				_device._propSerialNumber = deviceArgs.Device.getserialNumber();

				// Only accepted devices replace mAllDevicesArray, so setList sees a one-element
				// array holding the current device.
				if (ValidateOrionVersion(_device)) {
					mAllDevicesArray = new nflcDevice[1];
					mAllDevicesArray[0] = _device;
					setList();
				}
			} catch (Exception e) {
				Log.d(tag, e.getMessage(), e);
			}
		}
	}

	/**
	 * Decides by model name first: names in the first list are accepted and the single name in the
	 * second list is rejected, both without any network call. Any other model is probed over HTTP
	 * through checkOrionVersion.
	 */
	private boolean ValidateOrionVersion(nflcDevice nflcDev) {

		List<String> defaultXOrionVersion1Devices = new ArrayList<String>();
		defaultXOrionVersion1Devices.add("MyBookLive");
		defaultXOrionVersion1Devices.add("MyBookLiveDuo");
		defaultXOrionVersion1Devices.add("wdvenue");
		defaultXOrionVersion1Devices.add("WDMyCloud");
		defaultXOrionVersion1Devices.add("WDMyCloudWiFi");
		defaultXOrionVersion1Devices.add("MyNetN900C");
		defaultXOrionVersion1Devices.add("WDMyCloudEX4");
		defaultXOrionVersion1Devices.add("WDMyCloudEX2");
		defaultXOrionVersion1Devices.add("WDMyCloudMirror");
		defaultXOrionVersion1Devices.add("WDMyCloudDL2100");
		defaultXOrionVersion1Devices.add("My Passport Wireless");
		defaultXOrionVersion1Devices.add("My Passport Wireless Pro");
		defaultXOrionVersion1Devices.add("My Passport Wireless SSD");

		List<String> defaultXOrionVersion2Devices = new ArrayList<String>();
		defaultXOrionVersion2Devices.add("WD TV Live Hub");

		if (defaultXOrionVersion1Devices.contains(nflcDev.propModelName())) {
			return true;
		}

		if (defaultXOrionVersion2Devices.contains(nflcDev.propModelName())) {
			return false;
		}

		// The host is derived from the base URL built in DeviceFound.
		String hostIpAddr = LocalDevice.getDeviceHost(nflcDev.deviceIconURL());

		String deviceUuid = nflcDev.deviceUUID();

		return checkOrionVersion(hostIpAddr, deviceUuid);
	}

	/**
	 * Returns true only when the device answers with an X-Orion-Version header whose value is not
	 * "1.0". A missing header, the value "1.0" or an I/O failure all give false.
	 */
	private boolean checkOrionVersion(String hostIpAddr, String deviceUuid) {
		boolean result = false;

		if (null != hostIpAddr) {
			String ipaddress = hostIpAddr.substring(7);

			String orionVersion = null;
			String url = null;
			if (null != ipaddress) {
				url = UrlConstant.format("http://%s/api/1.0/rest/port_test?format=xml", ipaddress);
			}

			WdHttpResponse response = null;

			try {
				if (null != url) {
					NoAuthenticationOpenHttpClient client = new NoAuthenticationOpenHttpClient(3000, 3000);
					response = client.executeGet(url);
					if (null != response) {
						Header[] headers = response.getHeaders("X-Orion-Version");
						if (null != headers && headers.length > 0) {
							// Only the first header with this name is examined.
							Header header = headers[0];
							if (null != header) {
								if (StringUtils.isEquals(header.getName(), "X-Orion-Version")) {
									orionVersion = header.getValue();
								}
							}
						}
					}
				}

				if (null != orionVersion) {
					if (Log.DEBUG.get()) {
						Log.i(tag, "X-Orion-Version = " + orionVersion);
					}
					// A header value of "2.0" yields true and "1.0" yields false.
					result = !(StringUtils.isEquals(orionVersion, "1.0"));
				} else {
					result = false;
				}
			} catch (MalformedURLException e) {
				Log.d(tag, e.getMessage(), e);
			} catch (IOException e) {
				Log.d(tag, e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Takes the pending device from mAllDevicesArray. If it passes isCorrectDevice and contain
	 * does not find it, setList wraps it as a LocalDevice tagged with the current SSID. The device
	 * is kept only when its model number is known in the database or isAvatarDevice or
	 * isKorraDevice holds. Kept devices are pushed to the application and then added through add.
	 */
	private void setList() {

		try {
			// _setListLock is static, so list updates from all instances are serialized.
			synchronized (_setListLock) {
				if (mAllDevicesArray == null) {
					return;
				}

				for (int i = 0; i < mAllDevicesArray.length; i++) {
					nflcDevice nflc = mAllDevicesArray[i];
					// contain may itself remove a stale entry whose name or host changed,
					// returning false so the device is re-added here with fresh data.
					if (nflc != null && this.isCorrectDevice(nflc) && !contain(mAllDevicesList, nflc)) {
						Log.d(tag, String.format("nflcDevice -->> \n\t[deviceIconURL : %s]\n\t[deviceName : %s]\n\t[propModelName : %s]",
								nflc.deviceIconURL(), nflc.deviceName(), nflc.propModelName()));
						LocalDevice localDevice = new LocalDevice(nflc, mWdFileApplication.getCurrentSsid());

						// Runs before the device is handed to refreshDevice, so isActivedDevice
						// and orionDeviceId are already set by then.
						detectDeviceActived(localDevice);
						boolean isInDb = false;

						DeviceType type = null;

						WdFileManager mgr = mWdFileApplication.getWdFileManager();
						if (mgr != null) {
							DatabaseAgent dbAgent = mgr.getDatabaseAgent();
							if (dbAgent != null) {
								type = dbAgent.getDeviceTypeByModelNumber(localDevice.getModelNumber());
							}
						}

						if (type != null) {
							isInDb = true;
						}

						if (isInDb || localDevice.isAvatarDevice() || localDevice.isKorraDevice()) {
							mWdFileApplication.refreshDevice(localDevice);
							this.add(mAllDevicesList, localDevice);
						}
					}
				}
				Log.d(tag, "ALL length: ----------->>>>>>" + mAllDevicesList.size());
			}
		} catch (Exception e) {
			Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Accepts a device only if its base URL starts with "http:" in any letter case and its UUID is
	 * longer than five characters. For example, the UUID "12345" is rejected.
	 */
	@SuppressLint("DefaultLocale")
	private boolean isCorrectDevice(nflcDevice nflc) {
		if (nflc.deviceIconURL() == null || !nflc.deviceIconURL().toLowerCase().startsWith("http:")) {
			return false;
		} else if (nflc.deviceUUID() == null || nflc.deviceUUID().length() <= 5) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Shared by all instances, like _deviceFoundLock.
	 */
	private static final Object _setListLock = new Object();

	/**
	 * While scanning for a duplicate, removes entries recorded under a different SSID than the
	 * current one. If an entry with the same UUID is met, nothing is added and the scan stops
	 * there, so entries after it are not checked.
	 */
	private void add(List<LocalDevice> list, LocalDevice localDevice) {
		if (localDevice == null) return;
		try {

			if (list == null) {
				list = new ArrayList<LocalDevice>();
			} else if (!list.isEmpty()) {
				Iterator<LocalDevice> iterator = list.iterator();
				while (iterator.hasNext()) {
					LocalDevice localDevice2 = iterator.next();
					// check ssid
					if (!localDevice2.getSsid().equals(mWdFileApplication.getCurrentSsid())) {
						iterator.remove();
					} else {
						// contain uuid
						boolean isSameDevice = localDevice2.getUuid().equals(localDevice.getUuid());
						if (isSameDevice) {
							return;
						}
					}
				}
			}
			list.add(localDevice);
		} catch (Exception e) {
			Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Looks the device up by the UUID that LocalDevice.getDeviceUuid derives from its raw UUID. A
	 * match with an unchanged name and host counts as present. A match whose name or host changed
	 * is removed from the list and from the application, so the caller re-adds it. Returning right
	 * after the removal keeps the for-each loop from continuing over the modified list.
	 */
	private boolean contain(List<LocalDevice> list, nflcDevice device) {
		if (list == null || list.isEmpty()) return false;

		boolean result = false;
		try {
			for (LocalDevice localDevice2 : list) {
				if (localDevice2.getUuid().equals(
						LocalDevice.getDeviceUuid(device.deviceUUID()))) {
					// Device has changed its name.
					if (!localDevice2.getName().equals(device.deviceName())) {
						list.remove(localDevice2);
						mWdFileApplication.removeDeviceFromLocalDeviceList(localDevice2);
						return false;
					}
					// Device has changed a new host.
					if (!localDevice2.getHost().equals(
							LocalDevice.getDeviceHost(device.deviceIconURL()))) {
						list.remove(localDevice2);
						mWdFileApplication.removeDeviceFromLocalDeviceList(localDevice2);
						return false;
					}

					return true;
				}
			}
		} catch (Exception e) {
			Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
		}

		return result;
	}

	/**
	 * Marks the device active if it matches a saved device that is not an SD card, first by stored
	 * local UUID and then by asking the device whether it carries the saved device ID. The first
	 * match stops the loop; with no match isActivedDevice stays false.
	 */
	public void detectDeviceActived(LocalDevice localDevice) {
		List<Device> devices = null;
		try {
			devices = mWdFileApplication.getWdFileManager().getDevices();

			localDevice.isActivedDevice = false;

			for (Device savedSevice : devices) {
				if (savedSevice.isSDCard()) {
					continue;
				}

				boolean isOriginalDevice = false;

				// The original device.
				if (localDevice.getUuid() != null && savedSevice.localUUID != null) {
					isOriginalDevice = StringUtils.isEquals(localDevice.getUuid(),
							savedSevice.localUUID);
					if (isOriginalDevice) {
						localDevice.isActivedDevice = true;
						localDevice.orionDeviceId = savedSevice.orionDeviceId;
						// When the UUID matches but the name differs, the new name is copied into
						// the saved record, the application is notified and the record is
						// persisted.
						if (!StringUtils.isEquals(localDevice.getName(), savedSevice.deviceName)) {
							savedSevice.deviceName = localDevice.getName();
							mWdFileApplication.localDeviceHasChanged();
							mWdFileApplication.getWdFileManager().getDatabaseAgent().update(savedSevice);
						}
						Log.d(tag, "the local device has been actived --> " + localDevice);
						return;
					}
				}

				// The device may have a new IP address or new UUID.
				try {
					String host = localDevice.getHost();
					if (host != null) {
						isOriginalDevice = isLocalDeviceHasActivated(host.substring("http://"
								.length()), savedSevice);
					}

					if (isOriginalDevice) {
						localDevice.isActivedDevice = isOriginalDevice;
						// The device was recognised by host rather than UUID, so the saved record
						// adopts the current UUID and the next scan matches it in the UUID branch
						// above.
						savedSevice.localUUID = localDevice.getUuid();
						mWdFileApplication.getWdFileManager().getDatabaseAgent().update(savedSevice);
						return;
					}
				} catch (Exception e) {
					Log.d(tag, e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}

	/**
	 * Looks up the current scan's list by UUID, ignoring case, and returns that device's host, or
	 * null when it is absent. openDmcWorker must have created the list first.
	 */
	public String getAvatarNewIPAddress(String uuid) {
		String result = null;
		Iterator<LocalDevice> iterator = mAllDevicesList.iterator();
		while (iterator.hasNext()) {
			LocalDevice localDevice = iterator.next();
			if (localDevice.getUuid().equalsIgnoreCase(uuid)) {
				result = localDevice.getHost();
				break;
			}
		}
		return result;
	}

	/**
	 * Calls the device's REST device endpoint with the saved user ID and auth code. It reports
	 * whether the returned device.device_id equals the saved orionDeviceId, ignoring case. Any
	 * I/O, response or JSON failure yields false.
	 */
	private boolean isLocalDeviceHasActivated(String ipaddress, Device savedSevice) {
		String url = null;
		// Local device is a Central
		if (savedSevice.deviceTypeId != null
				&& savedSevice.deviceTypeId.equalsIgnoreCase("my_net_n900_central")) {
			ipaddress += ":1280";
		}

		url = UrlConstant.format(
				"http://%s/api/1.0/rest/device?device_user_id=%s&device_user_auth_code=%s&format=json",
				ipaddress, savedSevice.deviceUserId, savedSevice.deviceUserAuth);

		NoAuthenticationOpenHttpClient client = new NoAuthenticationOpenHttpClient(3000, 3000);

		WdHttpResponse response = null;
		boolean hasActivated = false;
		try {
			response = client.executeGet(url);

			response.getAndCheckStatusCode(GlobalConstant.CONNECTION_TYPE_DEVICE, savedSevice.deviceType);

			if (response.isSuccess()) {
				String jsonString = response.getSimpleString();
				if (TextUtils.isEmpty(jsonString)) {
					Log.w(tag, "JSON string is null!");
					// An empty body is treated as the device being offline. The exception is
					// caught below, so the method returns false.
					throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
				} else {
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + jsonString);
					}

					if (TextUtils.isEmpty(jsonString)) {
						Log.e(tag, "json string is NULL!", new Exception());
					} else {
						JSONObject jsonObject = new JSONObject(jsonString);
						JSONObject deviceObject = jsonObject.getJSONObject("device");
						String deviceId = deviceObject.getString("device_id");
						if (deviceId != null && savedSevice.orionDeviceId != null
								&& savedSevice.orionDeviceId.equalsIgnoreCase(deviceId)) {
							hasActivated = true;
						}

					}

				}
			}
		} catch (IOException e) {
		} catch (ResponseException e) {
		} catch (JSONException e) {
		}
		return hasActivated;
	}

}
