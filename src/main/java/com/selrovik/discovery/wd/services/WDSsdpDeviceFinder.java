/*
 * Wraps an SSDP search, keeps only replies whose manufacturer contains "western digital", tags
 * each as NAS and/or media renderer, and raises it at most once per IP address. Start builds the
 * underlying finder, subscribes to its found and finished events, then starts it.
 * ProcessFoundDevice sorts each reply, and RaiseDeviceFound records the address and raises
 * DeviceFoundEvent. A media server reply and a media renderer reply from one address are merged in
 * _partialFoundDeviceList. Entries still unpaired are raised when the search finishes, just before
 * FinishedEvent.
 */
package com.selrovik.discovery.wd.services;

import com.selrovik.discovery.protocols.ssdp.SSDPDeviceFinder;
import com.selrovik.discovery.protocols.ssdp.SSDPDeviceItem;
import com.selrovik.discovery.protocols.ssdp.SSDPItem;
import com.selrovik.discovery.threading.events.EventBase;
import com.selrovik.discovery.threading.events.EventTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class WDSsdpDeviceFinder
{	
	//Events
	public EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<DeviceFoundEventArgs>();
	public EventBase<FinishedEventArgs> FinishedEvent = new EventBase<FinishedEventArgs>();	
	
	/**
	 * Created by Start; while it is null, Cancel does nothing.
	 */
	SSDPDeviceFinder _finder;
	/**
	 * IP addresses already raised; ProcessFoundDevice drops any later reply from one of these.
	 */
	ArrayList<String> _foundDeviceList = new ArrayList<String>();
	/**
	 * Keyed by IP address; holds a media server or renderer result waiting for the other half from
	 * the same address.
	 */
	HashMap<String, DeviceFoundEventArgs> _partialFoundDeviceList = new HashMap<String, DeviceFoundEventArgs>();
	/**
	 * Set before the try, so every later Start returns true at once, whatever the first call
	 * returned.
	 */
	boolean _started = false;
	
	public synchronized boolean Start()
	{
		if (_started)
			return true;
		
		_started = true;
		
		try
		{
			_finder = new SSDPDeviceFinder();
			
			_finder.DeviceFoundEvent.AddListener(new EventTask<SSDPDeviceFinder.DeviceFoundEventArgs>() {
				@Override
				public void run(SSDPDeviceFinder.DeviceFoundEventArgs e)
				{
					ProcessFoundDevice(e);					
				}			
			});
			
			_finder.FinishedEvent.AddListener(new EventTask<SSDPDeviceFinder.FinishedEventArgs>() {
				@Override
				public void run(SSDPDeviceFinder.FinishedEventArgs e)
				{
					try
					{
						// Each unpaired entry is raised with only the flag its own reply set,
						// before listeners hear the search has finished.
						for(DeviceFoundEventArgs item : _partialFoundDeviceList.values())
							RaiseDeviceFound(item);
						
						FinishedEvent.RaiseEvent(new FinishedEventArgs(e.Success, e.Cancelled));
					}
					catch(Exception ex)
					{
						//Consume
					}
				}			
			});
			
			// Returns the underlying start result; found and finished callbacks can arrive after
			// this returns.
			return _finder.Start();
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	public synchronized void Cancel()
	{
		try
		{
			if (!_started)
				return;
			
			if (_finder != null)
				_finder.Cancel();
		}
		catch(Exception ex)
		{
			//Consume
		}
	}
	
	private void ProcessFoundDevice(SSDPDeviceFinder.DeviceFoundEventArgs e)
	{
		try
		{
			// Checked first, so an address already raised is skipped whichever branch below it
			// would hit.
			if (_foundDeviceList.contains(e.DeviceItem.GetIPAddress()))
				return;
			
			//Trap only Western Digital devices
			if (!(e.DeviceItem.deviceInfo.manufacturer.toLowerCase(Locale.US).contains("western digital")))
				return;
			
			DeviceFoundEventArgs deviceArgsWithFlags;
			
			WDKnownDevices.KnownDeviceType knownDeviceItem;
			
			// Checks run in order: a "wdnas" device type, then a known model, then "mediaserver",
			// then "mediarenderer". The first match wins, and a matching reply that fits none is
			// dropped. For example, a media server whose model WDKnownDevices knows is raised at
			// once with the known flags and never waits for pairing.
			if (e.DeviceItem.deviceInfo.deviceType.toLowerCase(Locale.US).contains("wdnas"))
			{
				//NAS
				if (!WDKnownDevices.CheckIfNotSupportedDeviceType(e.DeviceItem.deviceInfo.modelName))
                    RaiseDeviceFound(new DeviceFoundEventArgs(e.Item, e.DeviceItem, true, false));
			}
			else if ((knownDeviceItem = WDKnownDevices.GetKnowDeviceType(e.DeviceItem.deviceInfo.modelName)) != null)
			{
				//Known device
				RaiseDeviceFound(new DeviceFoundEventArgs(e.Item, e.DeviceItem, knownDeviceItem.IsNAS, knownDeviceItem.IsDMR));
			}
			else if (e.DeviceItem.deviceInfo.deviceType.toLowerCase(Locale.US).contains("mediaserver"))
			{
				//DMS device
				if (_partialFoundDeviceList.containsKey(e.DeviceItem.GetIPAddress()))
				{
					//Read out processed DMR item and add flag
					deviceArgsWithFlags = _partialFoundDeviceList.remove(e.DeviceItem.GetIPAddress());
					// The stored entry came from a renderer reply, so IsDMR is already true and
					// this raise carries both flags; Item and DeviceItem stay those of the first
					// reply.
					deviceArgsWithFlags.IsNAS = true;
					RaiseDeviceFound(deviceArgsWithFlags);
				}
				else
				{
					//Create DMS NAS item and add to the list
					deviceArgsWithFlags = new DeviceFoundEventArgs(e.Item, e.DeviceItem, true, false);
					_partialFoundDeviceList.put(e.DeviceItem.GetIPAddress(), deviceArgsWithFlags);
				}
			}
			else if (e.DeviceItem.deviceInfo.deviceType.toLowerCase(Locale.US).contains("mediarenderer"))
			{
				//DMR device
				if (_partialFoundDeviceList.containsKey(e.DeviceItem.GetIPAddress()))
				{
					//Read out processed DMS item and add flag
					deviceArgsWithFlags = _partialFoundDeviceList.remove(e.DeviceItem.GetIPAddress());
					// Mirror of the server case: the stored entry already has IsNAS true.
					deviceArgsWithFlags.IsDMR = true;
					RaiseDeviceFound(deviceArgsWithFlags);
				}
				else
				{
					//Create DMR item and add to the list
					deviceArgsWithFlags = new DeviceFoundEventArgs(e.Item, e.DeviceItem, false, true);
					_partialFoundDeviceList.put(e.DeviceItem.GetIPAddress(), deviceArgsWithFlags);
				}
			}					
		}
		catch(Exception ex)
		{}
	}
	
	void RaiseDeviceFound(DeviceFoundEventArgs e)
	{
		// Recording the address here makes the first check in ProcessFoundDevice reject every
		// later reply from it.
		_foundDeviceList.add(e.DeviceItem.GetIPAddress());
		DeviceFoundEvent.RaiseEvent(e);
	}
	
	//EventArgs
	public class DeviceFoundEventArgs
	{
		public SSDPItem Item;
		public SSDPDeviceItem DeviceItem;
		public boolean IsNAS;
		public boolean IsDMR;
		
		public DeviceFoundEventArgs(SSDPItem Item, SSDPDeviceItem deviceItem, boolean isNAS, boolean isDMR)
		{
			this.Item = Item;
			this.DeviceItem = deviceItem;
			this.IsNAS = isNAS;
			this.IsDMR = isDMR;
		}
	}
	
	public class FinishedEventArgs
	{
		public boolean Success;
		public boolean Cancelled;
		
		public FinishedEventArgs(boolean Success, boolean Cancelled)
		{
			this.Success = Success;
			this.Cancelled = Cancelled;
		}
	}
}
