/*
 * Copies a subset of fields between the stored DeviceDO and the Device model, in either direction.
 * Most reference fields pass through the inherited getNewValueToSet, with the source value first
 * and the target's current value second. Flags and a few other fields are assigned directly.
 * Fields outside the subset, such as the ports and the device name, are left as they are on the
 * target.
 */
package com.selrovik.android.dao.mapper;

import com.selrovik.android.dao.dataobject.DeviceDO;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.util.BaseDataMapper;

public class DeviceDOMapper extends BaseDataMapper {

    /**
     * Returns false, declaring to the inherited mapping helpers that null values are not allowed
     * for this mapper.
     */
    @Override
    protected boolean isNullAllowed() {
        return false;
    }

    /**
     * Updates the DeviceDO that is passed in and returns that same object rather than a copy. Pass
     * an object loaded from the table so that its unmapped columns keep their stored values.
     */
    public DeviceDO transform(Device appData, DeviceDO dataObject){
        return map(appData, dataObject);
    }

    /**
     * Starts from a new Device, so every field this mapper does not copy keeps Device's own
     * initial value.
     */
    public Device transform(DeviceDO dataObject){
        Device appItem =  new Device();
        return map(dataObject, appItem );
    }

    private Device map(DeviceDO dataObject, Device appData) {
        appData.id = (String) getNewValueToSet(dataObject.getId(), appData.id);
        appData.deviceUserId = (String) getNewValueToSet(dataObject.deviceUserId, appData.deviceUserId);
        appData.deviceUserAuth = (String) getNewValueToSet(dataObject.deviceUserAuth, appData.deviceUserAuth);
        // createdDate is autoboxed to pass through getNewValueToSet, then cast back to Long and
        // unboxed into the long field.
        appData.createdDate = (Long) getNewValueToSet(dataObject.createdDate, appData.createdDate);
        appData.localAddress = (String) getNewValueToSet(dataObject.localAddress, appData.localAddress);
        appData.domainAddress = (String) getNewValueToSet(dataObject.domainAddress, appData.domainAddress);

        appData.ssidFreq24 = (String) getNewValueToSet(dataObject.ssidFreq24, appData.ssidFreq24);
        appData.ssidFreq5 = (String) getNewValueToSet(dataObject.ssidFreq5, appData.ssidFreq5);
        // These passwords were already decrypted by the DeviceDO cursor constructor, so Device
        // receives plain text.
        appData.passwordFreq24 = (String) getNewValueToSet(dataObject.passwordFreq24, appData.passwordFreq24);
        appData.passwordFreq5 = (String) getNewValueToSet(dataObject.passwordFreq5, appData.passwordFreq5);

        // Flags and the home Wi-Fi values are assigned directly, without getNewValueToSet, so the
        // Device always takes the DeviceDO's values for these fields.
        appData.mSdcardSlurpEnabled = dataObject.mSdcardSlurpEnabled;
        appData.mUsbSlurpEnabled = dataObject.mUsbSlurpEnabled;
        appData.mAutoUpdateEnabled = dataObject.mAutoUpdateEnabled;
        appData.mEulaAccepted = dataObject.mEulaAccepted;

        appData.mHomeSsid = dataObject.mHomeSsid;
        appData.mHomePassword = dataObject.mHomePassword;

        return appData;
    }

    private DeviceDO map(Device appData, DeviceDO dataObject) {
        dataObject.setId((String) getNewValueToSet(appData.id, dataObject.getId()));
        dataObject.deviceUserId = (String) getNewValueToSet(appData.deviceUserId, dataObject.deviceUserId);
        dataObject.deviceUserAuth = (String) getNewValueToSet(appData.deviceUserAuth, dataObject.deviceUserAuth);
        // In this direction createdDate is copied as is, not through getNewValueToSet.
        dataObject.createdDate = appData.createdDate;
        dataObject.localAddress = (String) getNewValueToSet(appData.localAddress, dataObject.localAddress);
        dataObject.domainAddress = (String) getNewValueToSet(appData.domainAddress, dataObject.domainAddress);

        dataObject.ssidFreq24 = (String) getNewValueToSet(appData.ssidFreq24, dataObject.ssidFreq24);
        dataObject.ssidFreq5 = (String) getNewValueToSet(appData.ssidFreq5, dataObject.ssidFreq5);
        dataObject.passwordFreq24 = (String) getNewValueToSet(appData.passwordFreq24, dataObject.passwordFreq24);
        dataObject.passwordFreq5 = (String) getNewValueToSet(appData.passwordFreq5, dataObject.passwordFreq5);

        dataObject.mSdcardSlurpEnabled = appData.mSdcardSlurpEnabled;
        dataObject.mUsbSlurpEnabled = appData.mUsbSlurpEnabled;
        dataObject.mAutoUpdateEnabled = appData.mAutoUpdateEnabled;
        dataObject.mEulaAccepted = appData.mEulaAccepted;

        // Unlike the DeviceDO-to-Device direction, the home SSID and password go through
        // getNewValueToSet here.
        dataObject.mHomeSsid = (String) getNewValueToSet(appData.mHomeSsid, dataObject.mHomeSsid);
        dataObject.mHomePassword = (String) getNewValueToSet(appData.mHomePassword, dataObject.mHomePassword);

        return dataObject;
    }
}
