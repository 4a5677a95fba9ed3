/*
 * Implements the device repository on top of two sources: a local store (DeviceDAO mapped through
 * DeviceDOMapper) and calls to the device itself through KorraService. Most operations load the
 * stored DeviceDO by UUID, map it to a Device, and build a DeviceConfig from a URL and credentials
 * before calling the service. query and save then write the merged result back through the DAO.
 * query and findAll choose their behaviour by the concrete Specification type. save compares the
 * incoming Device with the stored one field by field, pushes only changed settings, and keeps only
 * those the device accepted.
 */
package com.selrovik.android.repositoryimpl;

import android.content.Context;
import android.text.TextUtils;

import com.selrovik.android.dao.DeviceDAO;
import com.selrovik.android.dao.dataobject.DeviceDO;
import com.selrovik.android.dao.mapper.DeviceDOMapper;
import com.selrovik.android.domain.exception.RepositoryException;
import com.selrovik.android.domain.exception.TimeoutRepositoryException;
import com.selrovik.android.domain.interactor.Specification;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.UUID;
import com.selrovik.android.domain.model.WiFiClientAccessPoint;
import com.selrovik.android.domain.repository.DeviceRepository;
import com.selrovik.android.domain.util.CompareUtils;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.repositoryimpl.specification.ImportConfigDeviceSpecificationByUuid;
import com.selrovik.android.repositoryimpl.specification.InternetAccessSpecificationByUuid;
import com.selrovik.android.repositoryimpl.specification.IsEulaAcceptedSpecification;
import com.selrovik.android.repositoryimpl.specification.WifiConfigDeviceSpecificationByUuid;
import com.selrovik.android.service.KorraService;
import com.selrovik.android.service.config.DeviceConfig;
import com.selrovik.android.service.core.ResponseException;
import com.selrovik.android.service.core.WiFiAP;
import com.selrovik.android.service.dto.DeviceModelDTO;
import com.selrovik.android.service.dto.WiFiApDTO;
import com.selrovik.android.service.mapper.DeviceDTOMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Repository implementation side for Devices repository
 */
public class DeviceRepositoryImpl implements DeviceRepository {

    /**
     * Log tag shared by every warning and error written from this repository.
     */
    private String TAG = Log.getTag(DeviceRepositoryImpl.class);

    private Context mContext;

    /**
     * One service instance is shared by all methods for every call to the device.
     */
    private KorraService korraService = new KorraService();
    /**
     * Built from the context in the constructor; it is the only local source of stored devices and
     * credentials.
     */
    private DeviceDAO mDeviceDAO;
    private DeviceDTOMapper mDeviceDtoMapper = new DeviceDTOMapper();
    private DeviceDOMapper mDeviceDoMapper = new DeviceDOMapper();

    public DeviceRepositoryImpl(Context context) {
        this.mDeviceDAO = new com.selrovik.android.dao.DeviceDAO(context);
        this.mContext = context;
    }

    /**
     * Only the entity's LAN URL, user id, auth and creation date are used, to ask the device to
     * accept its EULA; nothing is persisted. Any exception, including a malformed URL from
     * URI.create, is printed and yields false.
     */
    @Override
    public boolean update(Device entity) {
        boolean result = false;
        try {
            DeviceConfig deviceConfig = new DeviceConfig();
            deviceConfig.mUri = URI.create(entity.getLanUrl());
            deviceConfig.mUserId = entity.deviceUserId;
            deviceConfig.mUserAuth = entity.deviceUserAuth;
            deviceConfig.createdDate = entity.createdDate;
            result = korraService.acceptEula(deviceConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A null specification or an unrecognised type returns null. An exception inside a recognised
     * branch is printed and yields an empty new Device, so callers must tell these two outcomes
     * apart.
     */
    @Override
    public Device query(Specification specification) {
        if (specification != null) {

            try {
                if (specification instanceof WifiConfigDeviceSpecificationByUuid) {
                	WifiConfigDeviceSpecificationByUuid wifiConfigDeviceSpecificationByUuid = (WifiConfigDeviceSpecificationByUuid) specification;

                    DeviceDO deviceDo = mDeviceDAO.getDevice(wifiConfigDeviceSpecificationByUuid.getUuid());
                    Device entity = mDeviceDoMapper.transform(deviceDo);

                    DeviceConfig deviceConfig = new DeviceConfig();
                    String localDeviceUrl = wifiConfigDeviceSpecificationByUuid.getLocalDeviceUrl();

                    // Prefers the URL carried by the specification and falls back to the stored
                    // LAN URL when that is null.
                    if (localDeviceUrl == null) {
                        deviceConfig.mUri = URI.create(entity.getLanUrl());
                    } else {
                        deviceConfig.mUri = URI.create(localDeviceUrl);
                    }
                    deviceConfig.mUserId = entity.deviceUserId;
                    deviceConfig.mUserAuth = entity.deviceUserAuth;
                    deviceConfig.createdDate = entity.createdDate;

                    WiFiApDTO wiFiApDTO = korraService.getWifiConfig(deviceConfig);

                    // The fetched Wi-Fi settings are merged into the stored entity and then mapped
                    // back onto the same DeviceDO, so the local record is updated before the
                    // merged Device is returned.
                    Device domainEntity = mDeviceDtoMapper.transform(wiFiApDTO, entity);
                    DeviceDO ddo = mDeviceDoMapper.transform(domainEntity, deviceDo);

                    mDeviceDAO.update(ddo);

                    return domainEntity;
                }
                // This is a plain if rather than else-if, but the branch above always returns, so
                // at most one branch runs.
                if (specification instanceof ImportConfigDeviceSpecificationByUuid) {
                    ImportConfigDeviceSpecificationByUuid importConfigDeviceSpecificationByUuid = (ImportConfigDeviceSpecificationByUuid) specification;

                    DeviceDO deviceDo = mDeviceDAO.getDevice(importConfigDeviceSpecificationByUuid.getUuid());
                    Device entity = mDeviceDoMapper.transform(deviceDo);

                    DeviceConfig deviceConfig = new DeviceConfig();
                    deviceConfig.mUri = URI.create(importConfigDeviceSpecificationByUuid.getLocalDeviceUrl());
                    // This branch asks the service to log in instead of passing the stored user id
                    // and auth, and it always uses the specification's URL.
                    deviceConfig.mNeedLogin = true;
                   
                    DeviceModelDTO importConfigDTO = korraService.getImportConfig(deviceConfig);
                    Device domainEntityImportConfig = mDeviceDtoMapper.transform(importConfigDTO, entity);

                    DeviceDO ddo = mDeviceDoMapper.transform(domainEntityImportConfig, deviceDo);
                    mDeviceDAO.update(ddo);

                    return domainEntityImportConfig;
                } else if (specification instanceof IsEulaAcceptedSpecification) {
                    IsEulaAcceptedSpecification isEulaAcceptedSpecificationSpecification = (IsEulaAcceptedSpecification) specification;

                    DeviceConfig deviceConfig = new DeviceConfig();
                    deviceConfig.mUri = URI.create(isEulaAcceptedSpecificationSpecification.getLocalDeviceUrl());
                    deviceConfig.mNeedLogin = true;
                    boolean isEulaAccepted = korraService.isEulaAccepted(deviceConfig);

                    // A fresh Device is returned with only mEulaAccepted set from the device; the
                    // DAO is neither read nor written here.
                    Device device = new Device();
                    device.mEulaAccepted = isEulaAccepted;
                    return device;

                } else if (specification instanceof InternetAccessSpecificationByUuid) {
                	InternetAccessSpecificationByUuid internetAccessSpecificationByUuid = (InternetAccessSpecificationByUuid) specification;

                    DeviceDO deviceDo = mDeviceDAO.getDevice(internetAccessSpecificationByUuid.getUuid());
                    Device entity = mDeviceDoMapper.transform(deviceDo);

                    DeviceConfig deviceConfig = new DeviceConfig();
                    // Uses the specification's URL with the stored credentials. The answer goes
                    // into haveInternetAccess of a new Device, and nothing is persisted.
                    deviceConfig.mUri = URI.create(internetAccessSpecificationByUuid.getLocalDeviceUrl());
                    deviceConfig.mUserId = entity.deviceUserId;
                    deviceConfig.mUserAuth = entity.deviceUserAuth;
                  
                    boolean result = korraService.haveInternetAccess(deviceConfig);
                    Device device = new Device();
                    device.haveInternetAccess = result;
                    return device;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Device();
            }
        }

        return null;
    }

    /**
     * Loads the stored device and refreshes mEulaAccepted from the device over the LAN URL; the
     * refreshed value is not written back to the DAO. A missing record returns null, with a
     * warning only when the UUID itself is non-null.
     */
    @Override
    public Device findById(UUID uuid) {
        DeviceDO deviceDo = mDeviceDAO.getDevice(uuid);
        if (deviceDo != null) {
            Device entity = mDeviceDoMapper.transform(deviceDo);

            DeviceConfig deviceConfig = new DeviceConfig();
            deviceConfig.mUri = URI.create(entity.getLanUrl());
            deviceConfig.mUserId = entity.deviceUserId;
            deviceConfig.mUserAuth = entity.deviceUserAuth;

            populateIsEulaAccepted(entity, deviceConfig);
            return entity;
        }

        if (uuid != null) {
            Log.w(TAG, "Unable to find Device with UUID=" + uuid.toString());
        }

        return null;
    }

    /**
     * Handles only WifiConfigDeviceSpecificationByUuid, listing the Wi-Fi networks the device can
     * see. Every other specification, a null one, and any exception all return null.
     */
    @Override
    public List<WiFiClientAccessPoint> findAll(Specification specification) {
        if (specification != null) {
            try {
                if (specification instanceof WifiConfigDeviceSpecificationByUuid) {
                	WifiConfigDeviceSpecificationByUuid wifiConfigDeviceSpecificationByUuid = (WifiConfigDeviceSpecificationByUuid) specification;

                    DeviceDO deviceDO = mDeviceDAO.getDevice(wifiConfigDeviceSpecificationByUuid.getUuid());

                    DeviceConfig deviceConfig = new DeviceConfig();
                    deviceConfig.mUri = URI.create(wifiConfigDeviceSpecificationByUuid.getLocalDeviceUrl());
                    // Credentials are read straight from the DeviceDO. If no record exists, this
                    // dereference throws, and the catch turns that into a null result.
                    deviceConfig.mUserId = deviceDO.deviceUserId;
                    deviceConfig.mUserAuth = deviceDO.deviceUserAuth;
                  
                    List<WiFiClientAccessPoint> wiFiApsDTO = korraService.getWifiNetworks(deviceConfig);
                    if (wiFiApsDTO != null && !wiFiApsDTO.isEmpty()) {
                        // The sort is skipped for null or empty lists, so a null list from the
                        // service is returned as is.
                        CompareUtils.sort(wiFiApsDTO, CompareUtils.WIFI_CLIENT_ACCESS_POINT_COMPARATOR);
                    }
                    return wiFiApsDTO;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Applies each changed setting to the device, copies accepted values onto the stored copy, and
     * persists it. Returns true when the EULA or auto-update flag differed, or when a home Wi-Fi,
     * storage-transfer or access-point change succeeded.
     */
    @Override
    public boolean save(Device device) throws RepositoryException {
        boolean result = false;
        boolean needToShowError = false;
        RepositoryException repositoryException = null;

        String id = device.id;
        // TextUtils.isEmpty also covers null, so a device without an id skips all work and returns
        // false.
        if (!TextUtils.isEmpty(id)) {
            UUID uuid = new UUID(id);
            DeviceDO deviceFromDb = mDeviceDAO.getDevice(uuid);
            if (deviceFromDb != null) {
                Device oldDevice = mDeviceDoMapper.transform(deviceFromDb);

                DeviceConfig deviceConfig = new DeviceConfig();
                // The URL comes from the stored device, but the credentials and creation date come
                // from the incoming device, so new credentials are already used for this save.
                deviceConfig.mUri = URI.create(oldDevice.getLanUrl());
                deviceConfig.mNeedLogin = true;
                deviceConfig.mUserId = device.deviceUserId;
                deviceConfig.mUserAuth = device.deviceUserAuth;
                deviceConfig.createdDate = device.createdDate;

                boolean isEulaChanged = device.mEulaAccepted != oldDevice.mEulaAccepted;
                if (isEulaChanged) {
                    try {
                        // Logs in before accepting the EULA. A ResponseException from either call
                        // is logged and flags an error without stopping the remaining updates.
                        korraService.localLogin(deviceConfig);
                        
                        boolean isEulaAccepted = korraService.acceptEula(deviceConfig);
                        if (isEulaAccepted) {
                            oldDevice.mEulaAccepted = device.mEulaAccepted;
                        }
                    } catch (ResponseException e) {
                        needToShowError = true;
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                // The difference alone raises result: stored false and incoming true with
                // acceptEula returning false still gives true, while the stored flag stays false.
                result |= isEulaChanged;

                // TextUtils.equals treats two nulls as equal, so a null SSID and password on both
                // sides count as unchanged.
                boolean isWifiConfigChanged = !TextUtils.equals(device.mHomeSsid, oldDevice.mHomeSsid)
                        || !TextUtils.equals(device.mHomePassword, oldDevice.mHomePassword);
                if (isWifiConfigChanged) {
                    // Looks the chosen SSID up among the networks the device sees; null means it
                    // was not found, which is reported as a timeout.
                    WiFiClientAccessPoint wiFiClientAccessPoint = korraService.getWifiNetwork(deviceConfig, device.mHomeSsid);
                    if (wiFiClientAccessPoint != null) {
                    	wiFiClientAccessPoint.setSecurityKey(device.mHomePassword);

                        boolean isConnected = false;
                        try {
                            isConnected = korraService.connectNetwork(device, wiFiClientAccessPoint);
                            if (isConnected) {
                                oldDevice.mHomeSsid = device.mHomeSsid;
                                oldDevice.mHomePassword = device.mHomePassword;
                                // domainAddress is copied together with the home network, and only
                                // after a successful connection.
                                oldDevice.domainAddress = device.domainAddress;
                            }
                            result |= isConnected;

                        } catch (ResponseException e) {
                            // 2000 marks a timed out request
                            if (e.getStatusCode() == 2000) {
                                repositoryException = new TimeoutRepositoryException();
                            }
                            needToShowError = true;
                            Log.e(TAG, e.getMessage(), e);
                        }

                    } else {
                        Log.w(TAG, "Unable to discover selected network");
                        needToShowError = true;
                        repositoryException = new TimeoutRepositoryException();
                    }
                }

                // As with the EULA, the mere difference raises result below, whether or not
                // setFirmwareUpdate succeeded.
                boolean isAutoUpdateChanged = device.mAutoUpdateEnabled != oldDevice.mAutoUpdateEnabled;
                if (isAutoUpdateChanged) {
                    boolean isAutoUpdateEnabled = korraService.setFirmwareUpdate(deviceConfig, device.mAutoUpdateEnabled);
                    if (isAutoUpdateEnabled) {
                        oldDevice.mAutoUpdateEnabled = device.mAutoUpdateEnabled;
                    }
                }
                result |= isAutoUpdateChanged;

                boolean isSdCardSlurpChanged = device.mSdcardSlurpEnabled != oldDevice.mSdcardSlurpEnabled;
                if (isSdCardSlurpChanged) {
                    
                    // The flag is sent as the string "true" or "false"; here result is raised only
                    // when the device accepted the change.
                    boolean isSdCardSlurpEnabled = korraService.setStorageTransfer(deviceConfig, "sdcard", String.valueOf(device.mSdcardSlurpEnabled), "copy");
                    if (isSdCardSlurpEnabled) {
                        oldDevice.mSdcardSlurpEnabled = device.mSdcardSlurpEnabled;
                    }
                    result |= isSdCardSlurpEnabled;
                }

                boolean isUsbSlurpChanged = device.mUsbSlurpEnabled != oldDevice.mUsbSlurpEnabled;
                if (isUsbSlurpChanged) {
                    boolean isUsbSlurpEnabled = korraService.setStorageTransfer(deviceConfig, "usb", String.valueOf(device.mUsbSlurpEnabled), "copy");
                    if (isUsbSlurpEnabled) {
                        oldDevice.mUsbSlurpEnabled = device.mUsbSlurpEnabled;
                    }
                    result |= isUsbSlurpEnabled;
                }

                // A band counts as changed only when a new non-null SSID or password differs. For
                // example, stored SSID "A" with incoming null is not a change, so null incoming
                // values never clear stored ones.
                boolean isSsid24Changed = (!TextUtils.equals(device.ssidFreq24, oldDevice.ssidFreq24) && device.ssidFreq24 != null)
                        || (!TextUtils.equals(device.passwordFreq24, oldDevice.passwordFreq24) && device.passwordFreq24 != null);

                boolean isSsid5Changed = (!TextUtils.equals(device.ssidFreq5, oldDevice.ssidFreq5) && device.ssidFreq5 != null)
                        || (!TextUtils.equals(device.passwordFreq5, oldDevice.passwordFreq5) && device.passwordFreq5 != null);

                if (isSsid24Changed || isSsid5Changed) {
                    // Only the changed bands are sent in one setWifiAPs call, and its single
                    // result decides whether the values of both bands are copied.
                    List<WiFiAP> wiFiAPs = new ArrayList<>();
                    if (isSsid24Changed) {
                        wiFiAPs.add(new WiFiAP("2.4", device.ssidFreq24, device.passwordFreq24));
                    }
                    if (isSsid5Changed) {
                        wiFiAPs.add(new WiFiAP("5", device.ssidFreq5, device.passwordFreq5));
                    }

                    boolean isConnected = korraService.setWifiAPs(deviceConfig, wiFiAPs);
                    if (isConnected && isSsid24Changed) {
                        oldDevice.ssidFreq24 = device.ssidFreq24;
                        oldDevice.passwordFreq24 = device.passwordFreq24;
                    }
                    if (isConnected && isSsid5Changed) {
                        oldDevice.ssidFreq5 = device.ssidFreq5;
                        oldDevice.passwordFreq5 = device.passwordFreq5;
                    }
                    result |= isConnected;
                }

                // Writes the merged oldDevice onto the fetched DeviceDO. This happens before the
                // error check below, so accepted changes are kept even when save then throws.
                DeviceDO ddo = mDeviceDoMapper.transform(oldDevice, deviceFromDb);
                mDeviceDAO.update(ddo);

            } else {
                // Device not found
                Log.e(TAG, "Device from DB is empty. ID=" + id);
            }
        }

        if (needToShowError) {
            // The timeout exception is thrown when one was set; otherwise a plain
            // RepositoryException is thrown, and the boolean result is not returned.
            throw repositoryException != null ? repositoryException : new RepositoryException();
        }
        return result;
    }

    @Override
    public boolean localLogin(Specification specification) {
        // The cast is unchecked, so any other Specification type throws ClassCastException. The
        // login uses the stored LAN URL, not the specification's URL.
        WifiConfigDeviceSpecificationByUuid wifiConfigDeviceSpecificationByUuid = (WifiConfigDeviceSpecificationByUuid) specification;

        DeviceDO deviceFromDb = mDeviceDAO.getDevice(wifiConfigDeviceSpecificationByUuid.getUuid());
        Device device = mDeviceDoMapper.transform(deviceFromDb);
        DeviceConfig deviceConfig = new DeviceConfig();
        deviceConfig.mUri = URI.create(device.getLanUrl());
        deviceConfig.mUserId = device.deviceUserId;
        deviceConfig.mUserAuth = device.deviceUserAuth;
        deviceConfig.createdDate = device.createdDate;

        return korraService.localLogin(deviceConfig);
    }

    @Override
    public void skipConnectToInternet(UUID uuid) {
        // Tells the device to skip the internet-connection step using the stored LAN URL and
        // credentials; nothing is returned to the caller.
        DeviceDO deviceFromDb = mDeviceDAO.getDevice(uuid);
        Device device = mDeviceDoMapper.transform(deviceFromDb);
        DeviceConfig deviceConfig = new DeviceConfig();
        
        deviceConfig.mUri = URI.create(device.getLanUrl());
        deviceConfig.mUserId = device.deviceUserId;
        deviceConfig.mUserAuth = device.deviceUserAuth;
        deviceConfig.createdDate = device.createdDate;
        korraService.skipConnectToInternet(deviceConfig);

    }

    /**
     * Checks is's EULA accepted and update {@link Device#mEulaAccepted} value
     *
     * @param device - Device object for is eula accepted check
     * @param deviceConfig - Device config object contains all required information for LAN/WAN device connection
     */
    private void populateIsEulaAccepted(Device device, DeviceConfig deviceConfig) {
        if (device != null) {
            // Defaults to false, so a ResponseException, which is only debug-logged, makes an
            // unreachable device read as not having accepted the EULA.
            boolean isEulaAccepted = false;
            try {
                isEulaAccepted = korraService.isEulaAccepted(deviceConfig);
          
            } catch (ResponseException e) {
                Log.d(TAG, e.getMessage());
            }
            device.mEulaAccepted = isEulaAccepted;
        }
    }
}
