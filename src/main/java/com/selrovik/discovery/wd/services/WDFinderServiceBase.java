/*
 * Shared state for the finder services: the device list of the current search, the two events they
 * raise, and a helper that copies the list so handlers get a snapshot that later additions do not
 * change.
 */
package com.selrovik.discovery.wd.services;

import com.selrovik.discovery.threading.events.EventBase;
import com.selrovik.discovery.wd.WDDeviceItem;

import java.util.ArrayList;
import java.util.List;

public class WDFinderServiceBase
{
	protected List<WDDeviceItem> _foundDeviceList;

	protected EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<DeviceFoundEventArgs>();
	protected EventBase<FinishedEventArgs> FinishedEvent = new EventBase<FinishedEventArgs>();

	/**
	 * Shallow copy: a new list holding the same item objects. A null list throws
	 * NullPointerException in the loop.
	 */
	protected List<WDDeviceItem> CloneList(List<WDDeviceItem> list)
	{
		List<WDDeviceItem> newList = new ArrayList<WDDeviceItem>();
		for(WDDeviceItem item : list)
		{
			newList.add(item);
		}
		
		return newList;
	}
	
	public class FinishedEventArgs
	{
		public boolean Success;
		public List<WDDeviceItem> FoundDeviceList;
		
		public FinishedEventArgs(boolean success, List<WDDeviceItem> foundDeviceList)
		{
			this.Success = success;
			this.FoundDeviceList = foundDeviceList;
		}
	}

	/**
	 * In the services, FoundDevice is null when the args replay an earlier batch rather than
	 * announce one new device.
	 */
	public class DeviceFoundEventArgs
	{
		public WDDeviceItem FoundDevice;
		public List<WDDeviceItem> FoundDeviceList;
		
		public DeviceFoundEventArgs(WDDeviceItem foundDevice, List<WDDeviceItem> foundDeviceList)
		{
			this.FoundDevice = foundDevice;
			this.FoundDeviceList = foundDeviceList;
		}		
	}
	
}
