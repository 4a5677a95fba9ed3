/*
 * Process-wide singleton that runs an MDNSFinder for the listed service names and relays its
 * results to callers. Start registers the caller's handlers. If a search is already running, it
 * replays the devices found so far to the new handler on a separate thread instead of starting
 * another search. Each found message becomes a WDDeviceItem, which is appended and announced
 * together with a copy of the list. When the search ends, the service detaches from the finder,
 * raises FinishedEvent with the full list and clears every caller listener, so one registration
 * covers one search.
 */
package com.selrovik.discovery.wd.services;

import com.selrovik.discovery.protocols.mdns.MDNSFinder;
import com.selrovik.discovery.protocols.mdns.MDNSFinderBase;
import com.selrovik.discovery.threading.events.EventTask;
import com.selrovik.discovery.wd.WDDeviceItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WDDnsFinderService extends WDFinderServiceBase
{
	/**
	 * volatile so that the unlocked read in GetInstance sees a fully constructed instance.
	 */
	private static volatile WDDnsFinderService _instance;
	
	/**
	 * Services to look for: devices on the netowrk.  eg: _wd-2go will find the 2go device if present on the network
	 */
	List<String> _serviceList = Arrays.asList(
			"_wd-2go", 
			"_wd-tv-webremote",
			"_wdtv-webremote");

	private MDNSFinder _finder = null;

	private WDDnsFinderService()
	{
		super();
	}

	/**
	 * The check outside the lock avoids locking once the instance exists; the second check inside
	 * stops two racing threads from each creating one.
	 */
	public static WDDnsFinderService GetInstance()
	{
		if (_instance == null)
		{
			synchronized (WDDnsFinderService.class)
			{
				if (_instance == null)
				{
					_instance = new WDDnsFinderService();
				}
			}
		}
		return _instance;
	}

	public synchronized boolean Start(final EventTask<DeviceFoundEventArgs> handler, final EventTask<FinishedEventArgs> finishedHandler)
	{

		// Register the event handler to receive device found
		DeviceFoundEvent.AddListener(handler);
		// Handlers are added before the running check, so a caller joining mid-search still
		// receives later finds and the finish.
		FinishedEvent.AddListener(finishedHandler);

		// if already running, simply return (call handler with results so far);
		if (_finder != null)
		{
			// call event handler with list if any items so far.
			if (_foundDeviceList.size() > 0)
			{
				// new thread
				final List<WDDeviceItem> itemList = new ArrayList<WDDeviceItem>();
				// Copied under the service lock, so the replay thread is unaffected by later
				// additions; the replay passes null as FoundDevice because it carries a batch, not
				// one new device.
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

		// Each new search starts with an empty result list.
		_foundDeviceList = new ArrayList<WDDeviceItem>();

		_finder = new MDNSFinder(_serviceList);

		_finder.DeviceFoundEvent.AddListener(new EventTask<MDNSFinderBase.DeviceFoundEventArgs>()
		{

			@Override
			public void run(MDNSFinderBase.DeviceFoundEventArgs args)
			{
				DeviceFoundHandler(args);
			}

		});

		_finder.FinishedEvent.AddListener(new EventTask<MDNSFinderBase.FinishedEventArgs>()
		{
			@Override
			public void run(MDNSFinderBase.FinishedEventArgs args)
			{
				DeviceFinderFinishedHandler(args);
			}
		});

		return _finder.Start();

	}

	/**
	 * synchronized so that appending and taking the snapshot cannot interleave with another found
	 * callback or with Start's copy.
	 */
	private synchronized void DeviceFoundHandler(MDNSFinderBase.DeviceFoundEventArgs args)
	{
		WDDeviceItem wdDevice = WDDeviceItem.Create(args.Message);
		_foundDeviceList.add(wdDevice);
		DeviceFoundEventArgs eventArgs = new DeviceFoundEventArgs(wdDevice, CloneList(_foundDeviceList));
		DeviceFoundEvent.RaiseEvent(eventArgs);
	}

	private synchronized void DeviceFinderFinishedHandler(MDNSFinderBase.FinishedEventArgs args)
	{
		_finder.DeviceFoundEvent.RemoveAllListeners();
		_finder.FinishedEvent.RemoveAllListeners();

		// Cleared before raising, so the next Start begins a fresh search instead of joining this
		// finished one.
		_finder = null;

		FinishedEvent.RaiseEvent(new FinishedEventArgs(args.Success, CloneList(_foundDeviceList)));

		// Caller listeners are removed only after the finished event has reached them.
		DeviceFoundEvent.RemoveAllListeners();
		FinishedEvent.RemoveAllListeners();
	}


}
