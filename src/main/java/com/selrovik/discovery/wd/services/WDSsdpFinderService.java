package com.selrovik.discovery.wd.services;

import com.selrovik.discovery.threading.events.EventTask;
import com.selrovik.discovery.wd.WDDeviceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that turns WDSsdpDeviceFinder results into WDDeviceItem lists and proxies
 * them to every caller of Start.
 */
public class WDSsdpFinderService extends WDFinderServiceBase
{
	private static volatile WDSsdpFinderService _instance = null;
	private WDSsdpDeviceFinder _finder = null;
	
	private WDSsdpFinderService() { }
	
	public static WDSsdpFinderService GetInstance()
	{
		// The lock is taken only while no instance exists yet.
		if (_instance == null)
			synchronized (WDSsdpFinderService.class)
			{
				if (_instance == null)
					_instance = new WDSsdpFinderService();
			}
		
		return _instance;
	}
	
	/**
	 * Listeners are added on every call. While a search runs, no second finder is started; this
	 * caller alone gets the devices found so far.
	 */
	public synchronized boolean Start(EventTask<DeviceFoundEventArgs> handler, EventTask<FinishedEventArgs> finishHandler)
	{
		//Proxies the events
		this.DeviceFoundEvent.AddListener(handler);
		this.FinishedEvent.AddListener(finishHandler);
		
		if (this._finder != null)
		{
			if (this._foundDeviceList.size() > 0)
			{
				//Already got devices, just send them already
				final List<WDDeviceItem> itemList = new ArrayList<WDDeviceItem>();
				itemList.addAll(_foundDeviceList);
				
				//Do this in the background, to make sure no locking occurs
				new Thread()
				{
					public void run()
					{
						// A null item with a full list marks a replay of earlier results.
						handler.run(new DeviceFoundEventArgs(null, itemList));
					}
				}.start();
			}
			
			return true;
		}
		else
		{
			// Results from a previous search are discarded only when a new search begins.
			this._foundDeviceList = new ArrayList<WDDeviceItem>();			
		}
		
		//Trap the events
		this._finder = new WDSsdpDeviceFinder();
		this._finder.DeviceFoundEvent.AddListener(new EventTask<WDSsdpDeviceFinder.DeviceFoundEventArgs>() {
			@Override
			public void run(WDSsdpDeviceFinder.DeviceFoundEventArgs e)
			{
				DeviceFoundHandler(e);				
			}
		});
		
		this._finder.FinishedEvent.AddListener(new EventTask<WDSsdpDeviceFinder.FinishedEventArgs>() {
			@Override
			public void run(WDSsdpDeviceFinder.FinishedEventArgs e)
			{
				DeviceFinderFinishedHandler(e);
			}
		});
		
		WDSsdpDeviceFinder finder = this._finder;
		boolean started = finder.Start();
		if (!started && this._finder == finder)
		{
			//Search did not start, so detach this finder and let the next Start try again
			finder.DeviceFoundEvent.RemoveAllListeners();
			finder.FinishedEvent.RemoveAllListeners();
			this._finder = null;
		}
		return started;
	}
	
	private synchronized void DeviceFoundHandler(WDSsdpDeviceFinder.DeviceFoundEventArgs e)
	{
		WDDeviceItem item = WDDeviceItem.Create(e);
		_foundDeviceList.add(item);
		
		// Each event carries a copy of the list, so listeners never see later additions.
		this.DeviceFoundEvent.RaiseEvent(new DeviceFoundEventArgs(item, CloneList(_foundDeviceList)));
	}
	
	/**
	 * Order: detach the finder first so the next Start begins a new search. Then raise Finished.
	 * Only then clear the listeners, so each current listener receives it once.
	 */
	private synchronized void DeviceFinderFinishedHandler(WDSsdpDeviceFinder.FinishedEventArgs e)
	{
		//Remove this finder and all the trapped events
		this._finder.DeviceFoundEvent.RemoveAllListeners();
		this._finder.FinishedEvent.RemoveAllListeners();
		this._finder = null;
		
		//Raise the finished event for WDSSDPFinderService
		this.FinishedEvent.RaiseEvent(new FinishedEventArgs(e.Success, this.CloneList(_foundDeviceList)));
		
		//Remove all listeners once all events have been processed
		this.DeviceFoundEvent.RemoveAllListeners();
		this.FinishedEvent.RemoveAllListeners();		
	}
}
