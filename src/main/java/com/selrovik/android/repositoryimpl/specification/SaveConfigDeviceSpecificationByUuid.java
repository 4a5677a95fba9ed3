/*
 * Device specification that selects a device by UUID and carries a full set of settings to write:
 * storage type, auto-transfer value and transfer mode as strings, an auto-install Boolean and a
 * list of WiFiAP entries. Every value comes from the single constructor and can later be replaced
 * through its setter. The UUID is used only for matching in isSatisfiedBy, while the other fields
 * are plain data for whoever applies the specification.
 */
package com.selrovik.android.repositoryimpl.specification;

import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.UUID;
import com.selrovik.android.service.core.WiFiAP;

import java.util.List;

public class SaveConfigDeviceSpecificationByUuid implements DeviceSpecification<Device> {

    private UUID mUuid;
    private List<WiFiAP> mList;
    private Boolean mAutoInstall;
    private String mAutotransfer;
    private String mTransferMode;
    private String mStorageType;

    /**
     * No argument is checked, so any of them may be null; the list reference is stored as given,
     * so later changes made through the caller's list are visible here.
     */
    public SaveConfigDeviceSpecificationByUuid(UUID uuid, String storageType, String autotransfer, String transferMode, Boolean autoInstall,
                                               List<WiFiAP> list) {
        this.mUuid = uuid;
        this.mStorageType = storageType;
        this.mAutotransfer = autotransfer;
        this.mTransferMode = transferMode;
        this.mAutoInstall = autoInstall;
        this.mList = list;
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

    public List<WiFiAP> getmList() {
        return mList;
    }

    public void setmList(List<WiFiAP> list) {
        this.mList = list;
    }

    public Boolean getmAutoInstall() {
        return mAutoInstall;
    }

    public void setmAutoInstall(Boolean autoInstall) {
        this.mAutoInstall = autoInstall;
    }

    public String getmTransferMode() {
        return mTransferMode;
    }

    public void setmTransferMode(String transferMode) {
        this.mTransferMode = transferMode;
    }

    public String getmAutotransfer() {
        return mAutotransfer;
    }

    public void setmAutotransfer(String autotransfer) {
        this.mAutotransfer = autotransfer;
    }

    public String getmStorageType() {
        return mStorageType;
    }

    public void setmStorageType(String storageType) {
        this.mStorageType = storageType;
    }
}
