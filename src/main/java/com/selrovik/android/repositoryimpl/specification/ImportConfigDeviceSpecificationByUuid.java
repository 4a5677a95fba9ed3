/*
 * Device specification that selects a device by its identifier and can also carry a local device
 * URL. The UUID is set by either constructor, and the URL only by the two-argument one or by
 * setLocalDeviceUrl.
 */
package com.selrovik.android.repositoryimpl.specification;

import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.UUID;

public class ImportConfigDeviceSpecificationByUuid implements DeviceSpecification<Device> {

    private UUID mUuid;
    private String mLocalDeviceUrl;

    /**
     * Chains to the one-argument constructor so the UUID is stored first; without this constructor
     * the URL stays null.
     */
    public ImportConfigDeviceSpecificationByUuid(UUID uuid, String localDeviceUrl) {
        this(uuid);
        this.mLocalDeviceUrl = localDeviceUrl;
    }

    public ImportConfigDeviceSpecificationByUuid(UUID uuid) {
        this.mUuid = uuid;
    }

    @Override
    public boolean isSatisfiedBy(Device device) {
        // Matches only when the device id equals the UUID's id; a null device or a null id on
        // either side gives false, but mUuid itself must be non-null.
        return device != null && device.id != null && this.mUuid.getId() != null
                && device.id.equals(this.mUuid.getId());
    }

    public UUID getUuid() {
        return mUuid;
    }

    public void setUuid(UUID uuid) {
        this.mUuid = uuid;
    }

    public String getLocalDeviceUrl() {
        return mLocalDeviceUrl;
    }

    public void setLocalDeviceUrl(String localDeviceUrl) {
        this.mLocalDeviceUrl = localDeviceUrl;
    }
}
