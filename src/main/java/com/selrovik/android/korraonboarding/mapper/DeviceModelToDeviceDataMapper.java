/*
 * Converts between the domain Device and the onboarding DeviceModel in both directions, either
 * into a fresh object or merged onto an existing Device. Most string and flag fields go through
 * BaseDataMapper.getNewValueToSet, which gets the incoming value first and the target's current
 * value second and returns what is stored. The identifier is handled on its own: it is wrapped in
 * a UUID on the way to the model and unwrapped with getId on the way back. A narrower conversion
 * copies only three settings flags, for showing imported configuration.
 */
package com.selrovik.android.korraonboarding.mapper;

import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.UUID;
import com.selrovik.android.domain.util.BaseDataMapper;
import com.selrovik.android.korraonboarding.model.DeviceModel;

public class DeviceModelToDeviceDataMapper extends BaseDataMapper {
    private boolean mZeroNumberAllowed = false;

    public DeviceModel transform(Device device) {
        DeviceModel deviceModel = new DeviceModel();
        return map(device, deviceModel);
    }

    /**
     * Copies only the SD card, USB and auto-update flags. Every other field of the returned model
     * keeps its default, null for strings and false for flags, so callers must not read network
     * settings or the UUID from it.
     */
    public DeviceModel transformSettingConfig(Device device) {
        DeviceModel deviceModel = new DeviceModel();
        deviceModel.setSDCardSlurpEnabled(device.mSdcardSlurpEnabled);
        deviceModel.setAutoUpdate(device.mAutoUpdateEnabled);
        deviceModel.setUsbSlurpEnabled(device.mUsbSlurpEnabled);
        return deviceModel;
    }

    public Device transform(DeviceModel deviceModel) {
        Device device = new Device();
        return map(deviceModel, device);
    }

    /**
     * Merges onto a Device the caller supplies instead of a new one, so each field that goes
     * through getNewValueToSet is offered the device's existing value as the second argument. The
     * presenter uses this to lay a few edited fields over a stored device.
     */
    public Device transform(DeviceModel deviceModel, Device device) {
        return map(deviceModel, device);
    }

    private DeviceModel map(Device device, DeviceModel deviceModel) {
        // A null id leaves the model's UUID unset rather than wrapping null.
        if (device.id != null) {
            deviceModel.setUuid(new UUID(device.id));
        }
        // The model is freshly built when reached from transform(Device), so every fallback
        // offered in these calls is null.
        deviceModel.setSsidFreq24((String) getNewValueToSet(device.ssidFreq24, deviceModel.getSsidFreq24()));
        deviceModel.setPasswordFreq24((String) getNewValueToSet(device.passwordFreq24, deviceModel.getPasswordFreq24()));
        deviceModel.setSsidFreq5((String) getNewValueToSet(device.ssidFreq5, deviceModel.getSsidFreq5()));
        deviceModel.setPasswordFreq5((String) getNewValueToSet(device.passwordFreq5, deviceModel.getPasswordFreq5()));
        deviceModel.setHomeNetworkSsid((String) getNewValueToSet(device.mHomeSsid, deviceModel.getHomeNetworkSsid()));
        deviceModel.setHomeNetworkPassword((String) getNewValueToSet(device.mHomePassword, deviceModel.getHomeNetworkPassword()));
        deviceModel.setLocalDeviceUrl((String) getNewValueToSet(device.localAddress, deviceModel.getLocalDeviceUrl()));
        // These four flags are copied directly, not through getNewValueToSet, so the Device value
        // always replaces the model's.
        deviceModel.setSDCardSlurpEnabled(device.mSdcardSlurpEnabled);
        deviceModel.setUsbSlurpEnabled(device.mUsbSlurpEnabled);
        deviceModel.setAutoUpdate(device.mAutoUpdateEnabled);
        deviceModel.setEulaAccepted(device.mEulaAccepted);

        return deviceModel;
    }

    private Device map(DeviceModel deviceModel, Device device) {
        // A missing UUID leaves device.id as it was, which keeps the stored id when merging onto
        // an existing device.
        if (deviceModel.getUuid() != null) {
            device.id = deviceModel.getUuid().getId();
        }
        device.ssidFreq24 = (String) getNewValueToSet(deviceModel.getSsidFreq24(), device.ssidFreq24);
        device.passwordFreq24 = (String) getNewValueToSet(deviceModel.getPasswordFreq24(), device.passwordFreq24);
        device.ssidFreq5 = (String) getNewValueToSet(deviceModel.getSsidFreq5(), device.ssidFreq5);
        device.passwordFreq5 = (String) getNewValueToSet(deviceModel.getPasswordFreq5(), device.passwordFreq5);
        device.mHomeSsid = (String) getNewValueToSet(deviceModel.getHomeNetworkSsid(), device.mHomeSsid);
        device.mHomePassword = (String) getNewValueToSet(deviceModel.getHomeNetworkPassword(), device.mHomePassword);
        device.localAddress = (String) getNewValueToSet(deviceModel.getLocalDeviceUrl(), device.localAddress);
        device.mSdcardSlurpEnabled = (Boolean) getNewValueToSet(deviceModel.isSDCardSlurpEnabled(), device.mSdcardSlurpEnabled);
        device.mUsbSlurpEnabled = (Boolean) getNewValueToSet(deviceModel.isUsbSlurpEnabled(), device.mUsbSlurpEnabled);
        device.mAutoUpdateEnabled = (Boolean) getNewValueToSet(deviceModel.getAutoUpdate(), device.mAutoUpdateEnabled);
        // Unlike the three flags above, the EULA state is assigned directly, so the model's value
        // always overwrites the device's, including false.
        device.mEulaAccepted = deviceModel.isEulaAccepted();

        return device;
    }

    /**
     * Answers false to the null-policy hook that BaseDataMapper consults.
     */
    @Override
    protected boolean isNullAllowed() {
        return false;
    }
}
