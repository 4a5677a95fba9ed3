/*
 * Finder that accepts a device only when the base validation passes and the device also reports
 * IsDMR.
 */
package com.selrovik.discovery.wd;

public class WDDmrDeviceFinder extends WDDeviceFinder
{

	public WDDmrDeviceFinder()
	{
		super();
	}
	
	public WDDmrDeviceFinder(boolean findBonjour, boolean findUPnP, boolean findDLNA, boolean findSSDP)
	{
		super(findBonjour, findUPnP, findDLNA, findSSDP);		
	}
	
	protected boolean ValidateDevice(WDDeviceItem device)
	{
		if(super.ValidateDevice(device))
		{
			return device.IsDMR();
		}
		return false;
	}
	
}
