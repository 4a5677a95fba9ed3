package com.selrovik.discovery.wd.services;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Maps device names to NAS and DMR roles, and device ids to the unsupported list.
 */
class WDKnownDevices
{

	public static class KnownDeviceType
	{
		public String Name;
		public boolean IsNAS;
		public boolean IsDMR;
		
		public KnownDeviceType(String name, boolean isNAS, boolean isDmr)
		{
			Name = name;
			IsNAS = isNAS;
			IsDMR = isDmr;
		}
	}
	
	
	/**
	 * This is the list of known devices, along the roles they'll play (whether NAS or DMR or both).  
	 * If the device is not present in this list, its role is guessed from whether its name contains "WD TV".
	 */
	private static final List<KnownDeviceType> _knownDeviceTypes =  Arrays.asList(
			new KnownDeviceType("MyBookLive", true, false),
			new KnownDeviceType("MyBookLiveDuo", true, false),
			new KnownDeviceType("WDMyCloud", true, false),
			new KnownDeviceType("WDMyCloudWiFi", true, false),
			new KnownDeviceType("MyNetN900C", true, false),
			new KnownDeviceType("WDMyCloudEX4", true, false),
			new KnownDeviceType("WDMyCloudEX2", true, false),
			new KnownDeviceType("WDMyCloudMirror", true, false),
			new KnownDeviceType("My Passport Wireless", true, false),
			new KnownDeviceType("WD TV", false, true),
			new KnownDeviceType("WD TV Live", false, true),
			new KnownDeviceType("WD TV Play", false, true),
			new KnownDeviceType("WD TV HD Live", false, true),
			new KnownDeviceType("WD TV Live Plus", false, true),
			new KnownDeviceType("WD TV LIve Hub", true, true)
		);
	
	/**
	 * This list contains the ids of known device types that are not supported
	 */
	private static final List<String> _notSupportedDeviceTypes = Arrays.asList(
			"wdbavf",
			"wdblgt", 
			"wdbnsw"
	);
	
	/// <summary>
	/// Check if the device is a NAS
	/// </summary>
	public static boolean CheckIfDeviceIsNAS(String deviceName)
	{
		// Listed names win, matched ignoring case. Unknown names fall back to a case-sensitive "WD
		// TV" test: "WD TV Mini" is not NAS, while "wdtv mini" is.
		for (KnownDeviceType knownType : _knownDeviceTypes)
		{
			if (knownType.Name.equalsIgnoreCase(deviceName))
				return knownType.IsNAS;
		}
		
		//NOTE: Assume all unknown devices are nas, except WD TV devices
		return !deviceName.contains("WD TV");		
	}

	/// <summary>
	/// Check if the device is a DMR
	/// </summary>
	public static boolean CheckIfDeviceIsDMR(String deviceName)
	{
		// Same lookup as CheckIfDeviceIsNAS; the listed hub entry is both roles. Unknown "WD TV
		// Mini" counts as DMR, "wdtv mini" does not.
		for (KnownDeviceType knownType : _knownDeviceTypes)
		{
			if (knownType.Name.equalsIgnoreCase(deviceName))
				return knownType.IsDMR;
		}

		//NOTE: Assume all unknown devices are WD TV, if the name contains wd tv in it.
		return deviceName.contains("WD TV");
		
	}
	
	public static boolean CheckIfKnowDeviceType(String deviceName)
	{

		for (KnownDeviceType knownType : _knownDeviceTypes)
		{
			if (knownType.Name.equalsIgnoreCase(deviceName))
				return true;
		}
		return false;
	}
	
	public static boolean CheckIfNotSupportedDeviceType(String deviceId)
	{

		for (String deviceName : _notSupportedDeviceTypes)
		{
			// True when a listed id starts with the lowercased argument, so "WDBAVF" and the
			// shorter "wdb" both match "wdbavf".
			if (deviceName.startsWith(deviceId.toLowerCase(Locale.US)))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null when the name is not listed.
	 */
	public static KnownDeviceType GetKnowDeviceType(String deviceName)
	{
		for (KnownDeviceType knownType : _knownDeviceTypes)
		{
			if (knownType.Name.equalsIgnoreCase(deviceName))
				return knownType;
		}
		return null;		
	}
	
}
