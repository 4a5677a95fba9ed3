/*
 * Device specification that selects a device by UUID and can carry a Wi-Fi client access point and
 * a local device URL. Four constructors fill different subsets of these fields, and any field left
 * out stays null until its setter is called. Matching in isSatisfiedBy depends only on the UUID.
 */
package com.selrovik.android.repositoryimpl.specification;

import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.UUID;
import com.selrovik.android.domain.model.WiFiClientAccessPoint;

public class WifiConfigDeviceSpecificationByUuid implements DeviceSpecification<Device> {

    private UUID mUuid;
    private WiFiClientAccessPoint mWifiClientAcessPoint;
    private String mLocalDeviceUrl;

    /**
     * Leaves every field null, so setUuid must be called before isSatisfiedBy.
     */
    public WifiConfigDeviceSpecificationByUuid() {}

    public WifiConfigDeviceSpecificationByUuid(UUID uuid) {
        this.mUuid = uuid;
    }

    public WifiConfigDeviceSpecificationByUuid(UUID uuid, WiFiClientAccessPoint accessPoint) {
        this.setUuid(uuid);
        this.setWifiClientAcessPoint(accessPoint);
    }

    /**
     * Sets only the access point and URL and leaves mUuid null, so setUuid is required before
     * isSatisfiedBy.
     */
    public WifiConfigDeviceSpecificationByUuid(WiFiClientAccessPoint accessPoint, String localDeviceUrl) {
        this.setWifiClientAcessPoint(accessPoint);
        this.setLocalDeviceUrl(localDeviceUrl);
    }

    @Override
    public boolean isSatisfiedBy(Device device) {
        // True only when the device id equals the UUID's id; a null device or a null id on either
        // side gives false.
        return device != null && device.id != null && this.mUuid.getId() != null
                && device.id.equals(this.mUuid.getId());
    }

    public UUID getUuid() {
        return mUuid;
    }

    public void setUuid(UUID uuid) {
        this.mUuid = uuid;
    }

    public WiFiClientAccessPoint getWifiClientAcessPoint() {
        return mWifiClientAcessPoint;
    }

    public void setWifiClientAcessPoint(WiFiClientAccessPoint wifiClientAccessPoint) {
        this.mWifiClientAcessPoint = wifiClientAccessPoint;
    }

    public String getLocalDeviceUrl() {
        return mLocalDeviceUrl;
    }

    public void setLocalDeviceUrl(String localDeviceUrl) {
        this.mLocalDeviceUrl = localDeviceUrl;
    }
}
