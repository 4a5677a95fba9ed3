package com.selrovik.android.service.mapper;

import com.selrovik.android.domain.model.Device;
import com.selrovik.android.service.dto.DeviceModelDTO;
import com.selrovik.android.service.dto.WiFiApDTO;

/**
 * Device DTO Mapper
 *
 * This mapper doesn't implement the DTOMapper interface.
 */
public class DeviceDTOMapper {

    /**
     * Creates a new, empty {@link com.selrovik.android.domain.model.Device}
     *
     * @param dto the device dto
     * @return a new device
     */
    public Device transform(WiFiApDTO dto) {
        // dto is not read; the result holds only Device's defaults.
        Device device = new Device();
        return device;
    }

    /**
     * Transforms an object dto into a domain object
     *
     * @param dto the device dto
     * @param obj the object
     * @return
     */
    public Device transform(WiFiApDTO dto, Device obj) {
        // Mutates and returns obj itself. Only the two SSID fields are copied.
        obj.ssidFreq24 = dto.mSsidFreq24;
        obj.ssidFreq5 = dto.mSsidFreq5;
        return obj;
    }

    public Device transform(DeviceModelDTO dto, Device device) {
        // Copies only these three flags onto device; other fields keep their values.
        device.mSdcardSlurpEnabled = dto.sdcardTransferIsOn;
        device.mUsbSlurpEnabled = dto.usbTransferIsOn;
        device.mAutoUpdateEnabled = dto.autoUpdate;

        return device;
    }
}
