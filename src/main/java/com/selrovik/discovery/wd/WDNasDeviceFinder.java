/*
 * Finder that accepts a device only when the base validation passes and the device also reports
 * IsNAS.
 */
package com.selrovik.discovery.wd;

public class WDNasDeviceFinder extends WDDeviceFinder
{

	public WDNasDeviceFinder()
	{
		super();
	}
	
	public WDNasDeviceFinder(boolean findBonjour, boolean findUPnP, boolean findDLNA, boolean findSSDP)
	{
		super(findBonjour, findUPnP, findDLNA, findSSDP);		
	}
	
	protected boolean ValidateDevice(WDDeviceItem device)
	{
		if(super.ValidateDevice(device))
		{
			return device.IsNAS();
		}
		return false;
	}
}
