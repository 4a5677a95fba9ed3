/*
 * Facade over a device agent that each instance creates in its own constructor. It reads and
 * writes a device's EULA state, Wi-Fi access points, storage auto-transfer, firmware auto-update,
 * login, registration and internet access. Some methods pass ResponseException on to the caller.
 * Others catch failures, log them and return false, null or an empty DTO. saveKorraConfig chains
 * three agent writes in a fixed order, and the single setters run those same writes one at a time.
 */
package com.selrovik.android.service;

import android.text.TextUtils;

import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.User;
import com.selrovik.android.domain.model.WiFiClientAccessPoint;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.service.config.DeviceConfig;
import com.selrovik.android.service.core.ResponseException;
import com.selrovik.android.service.core.StorageTransfer;
import com.selrovik.android.service.core.WiFiAP;
import com.selrovik.android.service.core.impl.KorraDeviceAgentImpl;
import com.selrovik.android.service.dto.DeviceModelDTO;
import com.selrovik.android.service.dto.WiFiApDTO;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class KorraService {
    private final String TAG = KorraService.class.getSimpleName();

    /**
     * Created once per service in the constructor and shared by every method, so all calls on one
     * instance go through the same agent.
     */
    KorraDeviceAgentImpl mKorraDeviceAgent;

    public KorraService() {
        mKorraDeviceAgent = new KorraDeviceAgentImpl();
    }

    public boolean acceptEula(DeviceConfig configDevice)
            throws ResponseException {
        return mKorraDeviceAgent.acceptEula(configDevice);
    }

    public boolean isEulaAccepted(DeviceConfig configDevice)
            throws ResponseException {
        return mKorraDeviceAgent.isAvatarEulaAccepted(configDevice);
    }

    public WiFiApDTO getWifiConfig(DeviceConfig configDevice)
            throws ResponseException {
        try {
            // The login flag is taken from the config itself.
            List<WiFiAP> wifiAPs = mKorraDeviceAgent.getKorraWiFiInfo(configDevice, configDevice.mNeedLogin);
            WiFiApDTO config = new WiFiApDTO();
            // The first list entry is read as the 2.4 GHz SSID and the second as the 5 GHz SSID. A
            // list with fewer than two entries, a null list or any other exception returns an
            // empty WiFiApDTO instead of throwing.
            config.mSsidFreq24 = wifiAPs.get(0).getSsid();
            config.mSsidFreq5 = wifiAPs.get(1).getSsid();
            return config;
        } catch (Exception e) {
            return new WiFiApDTO();
        }
    }

    public List<WiFiClientAccessPoint> getWifiNetworks(DeviceConfig configDevice)
            throws ResponseException {
        // Sets the uplink status to "true" before listing client networks; if that call throws, no
        // listing is attempted.
        mKorraDeviceAgent.setWiFiUpLinkStatus(configDevice, "true");
        return mKorraDeviceAgent.getWiFiClientList(configDevice);
    }

    public WiFiClientAccessPoint getWifiNetwork(DeviceConfig configDevice, String ssid) {
        // A null or empty SSID returns null without contacting the device.
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        List<WiFiClientAccessPoint> accessPoints = null;
        try {
            accessPoints = mKorraDeviceAgent.getWiFiClientList(configDevice);
        } catch (ResponseException e) {
            // A failed listing is logged and handled like an empty list, so the method returns
            // null.
            Log.e(TAG, e.getMessage());
        }
        if (accessPoints != null && !accessPoints.isEmpty()) {
            for (WiFiClientAccessPoint accessPoint : accessPoints) {
                // Returns the first access point whose SSID matches exactly, compared null-safely
                // and with case; when nothing matches the result is null.
                if (TextUtils.equals(accessPoint.getSSID(), ssid)) {
                    return accessPoint;
                }
            }
        }
        return null;
    }

    public void skipConnectToInternet(DeviceConfig configDevice) {
        try {
            // Sets the uplink status to "false"; a ResponseException is only logged at debug
            // level, so callers cannot tell whether it succeeded.
            mKorraDeviceAgent.setWiFiUpLinkStatus(configDevice, "false");
        } catch (ResponseException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    public boolean connectNetwork(Device device, WiFiClientAccessPoint accessPoint)
            throws ResponseException {
        String securityKey = accessPoint.getSecurityKey();
        String securityMode = accessPoint.getSecurityMode();
        String mac = accessPoint.getMAC();
        // The key, mode and MAC come straight from the access point; a fresh AtomicBoolean is
        // created for each call, so no flag state carries over between connections.
        return mKorraDeviceAgent.connectWiFiAccessPoint(device,
                securityKey, securityMode, mac, true, new AtomicBoolean(true));
    }

    public DeviceModelDTO getImportConfig(DeviceConfig configDevice) throws ResponseException {
        // Exceptions from either agent read propagate to the caller.
        List<StorageTransfer> storageTransfers = mKorraDeviceAgent.getStorageTransfer(configDevice, configDevice.mNeedLogin);
        boolean sdcardTransferIsOn = false;
        boolean usbTransferIsOn = false;
        // Later entries of the same storage type overwrite earlier ones, and an entry with a null
        // auto-transfer keeps the previous value. Boolean.valueOf is true only for "true" in any
        // case: entries sdcard "TRUE" and usb "yes" give sdcard on and usb off.
        for (StorageTransfer storage : storageTransfers) {
            if ("sdcard".equals(storage.getStorageType()) && storage.getAutoTransfer() != null) {
                sdcardTransferIsOn = Boolean.valueOf(storage.getAutoTransfer());
            }
            if ("usb".equals(storage.getStorageType()) && storage.getAutoTransfer() != null) {
                usbTransferIsOn = Boolean.valueOf(storage.getAutoTransfer());
            }
        }
        boolean autoUpdate = mKorraDeviceAgent.getFirmwareUpdate(configDevice, configDevice.mNeedLogin);

        DeviceModelDTO deviceModelDTO = new DeviceModelDTO();
        deviceModelDTO.sdcardTransferIsOn = sdcardTransferIsOn;
        deviceModelDTO.usbTransferIsOn = usbTransferIsOn;
        deviceModelDTO.autoUpdate = autoUpdate;

        return deviceModelDTO;
    }

    public boolean saveKorraConfigForOnboarding(DeviceConfig configDevice, boolean sdcardTransferAutomatically,
                                                boolean isAutoFirmwareUpdate, List<WiFiAP> wifiAPList) {

        // Onboarding always writes the sdcard storage type in copy mode; the boolean becomes
        // "true" or "false".
        String storageType = "sdcard";
        String autoTransfer = String.valueOf(sdcardTransferAutomatically);
        String transferMode = "copy";

        return saveKorraConfig(configDevice, storageType, autoTransfer, transferMode, isAutoFirmwareUpdate, wifiAPList);
    }

    public boolean saveKorraConfig(DeviceConfig configDevice, String storageType, String autoTransfer, String transferMode,
                                   Boolean isAutoInstall, List<WiFiAP> wifiAPList) {
        // Steps run in order and stop at the first exception or false result, with no rollback, so a
        // false result may leave storage or firmware settings already changed. True is returned only
        // when every step succeeds.
        try {
            if (!mKorraDeviceAgent.setStorageTransfer(configDevice, storageType, autoTransfer, transferMode)) {
                return false;
            }
            if (!mKorraDeviceAgent.setFirmwareUpdate(configDevice, isAutoInstall)) {
                return false;
            }
            return mKorraDeviceAgent.setKorraWiFiInfo(configDevice, wifiAPList);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Wraps one storage write; any exception is logged at debug level and turned into false.
     */
    public boolean setStorageTransfer(DeviceConfig device, String storageType, String transferAutomatically, String filesTransferMode) {
        try {
            return mKorraDeviceAgent.setStorageTransfer(device, storageType, transferAutomatically, filesTransferMode);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Wraps one firmware auto-update write; any exception is logged and turned into false.
     */
    public boolean setFirmwareUpdate(DeviceConfig configDevice, Boolean mIsAutomatically) {
        try {
            return mKorraDeviceAgent.setFirmwareUpdate(configDevice, mIsAutomatically);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Wraps one Wi-Fi access-point write; any exception is logged and turned into false.
     */
    public boolean setWifiAPs(DeviceConfig configDevice, List<WiFiAP> wifiAPs) {
        try {
            return mKorraDeviceAgent.setKorraWiFiInfo(configDevice, wifiAPs);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return false;
        }
    }

    public boolean localLogin(DeviceConfig configDevice) {
        // Passes the agent's result straight through, with no exception handling here.
        return mKorraDeviceAgent.localLogin(configDevice);
    }

    public boolean registerDevice(DeviceConfig configDevice, User user)
            throws ResponseException {
        // Delegates directly, and any ResponseException reaches the caller.
        return mKorraDeviceAgent.registerDevice(configDevice, user);
    }

    public boolean haveInternetAccess(DeviceConfig configDevice)
            throws ResponseException {
        // Delegates directly, and any ResponseException reaches the caller.
        return mKorraDeviceAgent.haveInternetAccess(configDevice);
    }
}
