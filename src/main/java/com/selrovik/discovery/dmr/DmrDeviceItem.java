/*
 * A DeviceItem for a media renderer, built from an SSDP answer by copying its address and device
 * description fields and keeping a reference to the SSDP item.
 */
package com.selrovik.discovery.dmr;

import com.selrovik.discovery.DeviceItem;
import com.selrovik.discovery.protocols.ssdp.SSDPDeviceItem;

import java.util.Locale;

public class DmrDeviceItem extends DeviceItem
{
    public SSDPDeviceItem SSDPDevice;

    @Override
    public boolean IsWDDevice()
    {
        // Lowercases with a fixed locale, so the match does not depend on the device's language
        // setting.
        return manufacturer.toLowerCase(Locale.US).contains("western digital");
    }

    public static DmrDeviceItem Create(SSDPDeviceItem ssdpDeviceItem)
    {
        // Any exception while reading the SSDP item, such as a missing deviceInfo, yields null
        // instead of a partly filled item.
        try
        {
            DmrDeviceItem item = new DmrDeviceItem();
            item.IPAddress = ssdpDeviceItem.GetIPAddress();
            item.Name = ssdpDeviceItem.deviceInfo.friendlyName;
            item.modelURL = ssdpDeviceItem.deviceInfo.modelURL;
            item.manufacturer = ssdpDeviceItem.deviceInfo.manufacturer;
            item.modelDescription = ssdpDeviceItem.deviceInfo.modelDescription;
            item.modelName = ssdpDeviceItem.deviceInfo.modelName;
            item.modelNumber = ssdpDeviceItem.deviceInfo.modelNumber;
            item.serialNumber =ssdpDeviceItem.deviceInfo.serialNumber;
            item.UDN = ssdpDeviceItem.deviceInfo.UDN;
            // Keeps the source item so callers can reach SSDP details that are not copied above.
            item.SSDPDevice = ssdpDeviceItem;

            return item;
        }
        catch(Exception e)
        {}
        return null;
    }

    @Override
    public boolean IsDMR(){ return true;}
    
    @Override
    public boolean IsNAS(){ return false;}
}
