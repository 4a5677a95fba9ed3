/*
 * Holds the description of a device found on the network as public string fields, each returned
 * unchanged by the getter of the same name. Subclasses decide through the three abstract checks
 * which roles the device plays.
 */
package com.selrovik.discovery;

/** Device found by discovery: the description fields every finder fills, and the roles it plays */
public abstract class DeviceItem
{
    public String IPAddress;
    public String Name;
    public String modelURL;
    public String manufacturer;
    public String modelDescription;
    public String modelName;
    public String modelNumber;
    public String serialNumber;
    public String UDN;

    /**
     * The fields are public, so a value can also be set or replaced directly, and the getters
     * return whatever was set last, null if nothing was.
     */
    public String getIPAddress() { return IPAddress; }
    public String getName() { return Name; }
    public String getmodelURL() { return modelURL; }
    public String getmanufacturer() { return manufacturer; }
    public String getmodelDescription() { return modelDescription; }
    public String getmodelName() { return modelName; }
    public String getmodelNumber() { return modelNumber; }
    public String getserialNumber() { return serialNumber; }
    public String getUDN() { return UDN; }

    public abstract boolean IsNAS();

    public abstract boolean IsDMR();

    public abstract boolean IsWDDevice();
}
