/*
 * Process-wide singleton that runs one WDPortScanDeviceFinder at a time and relays its finds to
 * callers as WDDeviceItem objects. Start joins a scan that is running and not stopped by replaying
 * results so far. Otherwise it creates a new finder, wires its events, and detaches it again if it
 * fails to start. The finished callback checks that it comes from the current finder, so a stopped
 * scan that completes late cannot end a newer one. On finish, callers receive the full list and
 * their listeners are cleared, as in the DNS service.
 */
package com.selrovik.discovery.wd.services;

import android.content.Context;

import com.selrovik.discovery.threading.events.EventTask;
import com.selrovik.discovery.wd.WDDeviceItem;

import java.util.ArrayList;
import java.util.List;

public class WDPortScanFinderService extends WDFinderServiceBase
{
	private static volatile WDPortScanFinderService _instance;
	
	Context _context = null;
	
	private WDPortScanDeviceFinder _finder = null;
	
	private WDPortScanFinderService(Context context)
	{
		super();
		// _context is always null at this point, so the context from the first GetInstance call is
		// the one kept; contexts passed on later calls are ignored.
		if(_context == null)
		{
			_context = context;
		}
		
	}

	public static WDPortScanFinderService GetInstance(Context context)
	{
		if (_instance == null)
		{
			synchronized (WDPortScanFinderService.class)
			{
				if (_instance == null)
				{
					_instance = new WDPortScanFinderService(context);
				}
			}
		}
		return _instance;
	}

	public synchronized boolean Start(final EventTask<DeviceFoundEventArgs> handler, final EventTask<FinishedEventArgs> finishedHandler)
	{

		// Register the event handler to receive device found
		DeviceFoundEvent.AddListener(handler);
		FinishedEvent.AddListener(finishedHandler);

		// if already running, simply return (call handler with results so far);
		if (_finder != null && _finder.Stopped() == false)
		{
			// call event handler with list if any items so far.
			if (_foundDeviceList.size() > 0)
			{
				// new thread
				final List<WDDeviceItem> itemList = new ArrayList<WDDeviceItem>();
				itemList.addAll(_foundDeviceList);
				new Thread()
				{
					public void run()
					{
						handler.run(new DeviceFoundEventArgs(null, itemList));
					};
				}.start();
			}

			return true;
		}

		_foundDeviceList = new ArrayList<WDDeviceItem>();

		// Held in a final local so the finished listener can compare it with whatever _finder is
		// by the time it fires.
		final WDPortScanDeviceFinder finder = new WDPortScanDeviceFinder(_context);
		_finder = finder;

		_finder.DeviceFoundEvent.AddListener(new EventTask<WDPortScanDeviceFinder.DeviceFoundEventArgs>()
		{

			@Override
			public void run(WDPortScanDeviceFinder.DeviceFoundEventArgs args)
			{
				DeviceFoundHandler(args);
			}

		});

		_finder.FinishedEvent.AddListener(new EventTask<WDPortScanDeviceFinder.FinishedEventArgs>()
		{
			@Override
			public void run(WDPortScanDeviceFinder.FinishedEventArgs args)
			{
				// Taken before comparing because Stop then Start may have installed a newer
				// finder; a late finish from the old finder would otherwise detach the new one and
				// clear its callers' listeners.
				synchronized (WDPortScanFinderService.this)
				{
					if (_finder == finder)
					{
						DeviceFinderFinishedHandler(args);
					}
				}
			}
		});

		boolean started = finder.Start();
		if (!started)
		{
			//Scan did not start (no Wi-Fi address), so detach this finder and let the next Start try again
			finder.DeviceFoundEvent.RemoveAllListeners();
			finder.FinishedEvent.RemoveAllListeners();
			_finder = null;
		}
		return started;

	}
	
	public synchronized void Stop()
	{
		if(_finder != null)
		{
			// Only halts the scan; FinishedEvent arrives later, once in-flight probes return.
			_finder.Stop();	
		}		
	}
	
	private synchronized void DeviceFoundHandler(WDPortScanDeviceFinder.DeviceFoundEventArgs args)
	{
		WDDeviceItem wdDevice = WDDeviceItem.Create(args);
		_foundDeviceList.add(wdDevice);
		DeviceFoundEventArgs eventArgs = new DeviceFoundEventArgs(wdDevice, CloneList(_foundDeviceList));
		DeviceFoundEvent.RaiseEvent(eventArgs);
	}

	private synchronized void DeviceFinderFinishedHandler(WDPortScanDeviceFinder.FinishedEventArgs args)
	{
		_finder.DeviceFoundEvent.RemoveAllListeners();
		_finder.FinishedEvent.RemoveAllListeners();

		_finder = null;

		// Cleared before raising, so a later Start launches a new scan; caller listeners are then
		// removed, so each registration covers one scan.
		FinishedEvent.RaiseEvent(new FinishedEventArgs(args.Success, CloneList(_foundDeviceList)));

		DeviceFoundEvent.RemoveAllListeners();
		FinishedEvent.RemoveAllListeners();
	}

}
