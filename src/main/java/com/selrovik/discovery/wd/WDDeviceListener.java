/*
 * Keeps a running set of network devices by running one WDDeviceFinder pass after another, with
 * IntervalSeconds of sleep between passes. During a pass, each device is recorded in
 * _currentDeviceList by IP address, and DeviceFoundEvent is raised only for addresses not already
 * in _masterDeviceList. When the pass finishes, FinishedHandler raises DeviceRemovedEvent for
 * master entries the pass did not see and drops them. It then schedules the next pass on a new
 * thread. Start may succeed only once, and Stop only sets a flag, so the pass in progress still
 * runs to its end.
 */
package com.selrovik.discovery.wd;

import com.selrovik.discovery.DeviceItem;
import com.selrovik.discovery.threading.events.EventBase;
import com.selrovik.discovery.threading.events.EventTask;

import java.util.ArrayList;
import java.util.HashMap;

public class WDDeviceListener
{

	/**
	 * Read again before each sleep and multiplied by 1000, so the default of 2 gives a 2000 ms
	 * pause between passes.
	 */
	public int IntervalSeconds = 2; //default 2 seconds

	WDDeviceFinder _finder;
	boolean _started = false, _stop = false;
	
	/**
	 * Devices already reported through DeviceFoundEvent and not yet reported as removed, keyed by
	 * IP address.
	 */
	HashMap<String, DeviceItem> _masterDeviceList = new HashMap<String, DeviceItem>();
	/**
	 * Addresses seen in the current pass; StartFinder clears it, so each pass starts empty.
	 */
	HashMap<String, DeviceItem> _currentDeviceList = new HashMap<String, DeviceItem>();
	
	public EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<DeviceFoundEventArgs>();
	public EventBase<DeviceRemovedEventArgs> DeviceRemovedEvent = new EventBase<DeviceRemovedEventArgs>();	
	
	public WDDeviceListener()
	{
	}
	
	/**
	 * Throws only after a successful start, because an exception or a false result from the finder
	 * leaves _started false, and Start can then be called again.
	 */
	public synchronized boolean Start()
	{
		if(_started)
		{
			throw new IllegalStateException("Can only be started once.");
		}
		
		boolean success = false;
		try
		{
			success = StartFinder();
		}
		catch(Exception ex){}
			
		_started = success;
		return success;
	}

	public synchronized void Stop()
	{
		if(_started == false)
			return;
		
		// Checked by FinishedHandler and by the delay thread, so no new pass begins; _started
		// stays true, so this listener cannot be started again.
		_stop = true;
	}
	
	/**
	 * Builds a new finder for every pass and routes its callbacks into this listener. It is called
	 * from Start under the lock and from the delay thread in FinishedHandler.
	 */
	boolean StartFinder()
	{
		_finder = new WDDeviceFinder();
		_currentDeviceList.clear();
		_finder.FinishedEvent.AddListener(new EventTask<WDDeviceFinder.FinishedEventArgs>() 
		{
			@Override
			public void run(WDDeviceFinder.FinishedEventArgs args) 
			{
				FinishedHandler();
			}
		});
		
		_finder.DeviceFoundEvent.AddListener(new EventTask<WDDeviceFinder.DeviceFoundEventArgs>() 
		{
			@Override
			public void run(WDDeviceFinder.DeviceFoundEventArgs args) 
			{
				ProcessFoundDevice(args.Device);
			}			
		});
		
		return _finder.Start();		
	}
	
	synchronized void ProcessFoundDevice(DeviceItem device)
	{
		if(_currentDeviceList.containsKey(device.getIPAddress()))
			return;	
		
		_currentDeviceList.put(device.getIPAddress(), device);
				
		if(_masterDeviceList.containsKey(device.getIPAddress()))
			return;
		
		_masterDeviceList.put(device.getIPAddress(), device);
		
		DeviceFoundEvent.RaiseEvent(new WDDeviceListener.DeviceFoundEventArgs(device));
	}

	void CheckForRemovedDevices()
	{
		synchronized(this)
		{
			// Keys are collected first because removing from the map while iterating its keySet
			// would throw ConcurrentModificationException.
			ArrayList<String> removeList = new ArrayList<String>();
			
			for(String key : _masterDeviceList.keySet())
			{
				if(_currentDeviceList.containsKey(key) == false)
				{
					DeviceItem device = _masterDeviceList.get(key);
					removeList.add(key);
					
					DeviceRemovedEvent.RaiseEvent(new WDDeviceListener.DeviceRemovedEventArgs(device));
				}
			}
			
			for(String key : removeList)
			{
				_masterDeviceList.remove(key);
			}		
		}
	}

	synchronized void FinishedHandler()
	{
		// Runs before the finder is discarded, while _currentDeviceList still holds exactly what
		// this pass found.
		CheckForRemovedDevices();
		
		// Detaching stops the finished finder from calling into this listener after it has been
		// replaced.
		_finder.DeviceFoundEvent.RemoveAllListeners();
		_finder.FinishedEvent.RemoveAllListeners();
		_finder = null;
	
		if(_stop)
			return;
		
		new Thread()
		{	
			public void run() 
			{				
				try 
				{
					// An interrupt is swallowed, so the next pass simply starts early.
					Thread.sleep(IntervalSeconds * 1000); //wait for specified interval.
				} 
				catch (InterruptedException e) {}

				if(_stop)
				{
					return;
				}
				StartFinder();
			}
		}.start();
	}	

	public class DeviceRemovedEventArgs
	{
		public DeviceItem Device;
		public DeviceRemovedEventArgs(DeviceItem device)
		{
			this.Device = device;
		}
	}

	public class DeviceFoundEventArgs
	{
		public DeviceItem Device;
		public DeviceFoundEventArgs(DeviceItem device)
		{
			this.Device = device;
		}
	}
	
}
