/*
 * Holds three public on/off flags for USB transfer, SD card transfer and automatic updating, with
 * no logic.
 */
package com.selrovik.android.service.dto;

public class DeviceModelDTO {

    public boolean usbTransferIsOn;
    public boolean sdcardTransferIsOn;
    public boolean autoUpdate;

}
