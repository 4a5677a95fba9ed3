/*
 * Runs an SSDPFinder search and turns each reported SSDPItem into a fetched SSDPDeviceItem on a
 * separate worker thread. Start attaches two listeners: the found listener queues items in
 * _foundItemList and wakes the worker, which drains the queue through ProcessFoundItem and raises
 * DeviceFoundEvent for devices ValidateDevice accepts. The finished listener waits until the
 * worker reports an empty queue, then detaches both listeners, stops the worker and raises
 * FinishedEvent. The list's monitor, the two wait handles and the stop flag are the state shared
 * by the finder callbacks, the worker and Cancel.
 */
package com.selrovik.discovery.protocols.ssdp;

import com.selrovik.discovery.threading.concurrency.AutoResetEvent;
import com.selrovik.discovery.threading.concurrency.ManualResetEvent;
import com.selrovik.discovery.threading.events.EventBase;
import com.selrovik.discovery.threading.events.EventTask;

import java.util.ArrayList;
import java.util.List;

public class SSDPDeviceFinder
{
	static final int _defaultSearchSeconds = 4;
	static final String _defaultSearchTarget = "ssdp:all";
	
	int _searchSeconds;
	String _searchTarget;
	SSDPFinder _finder;
	
	AutoResetEvent _foundItemWaitHandle = new AutoResetEvent(false);
	List<SSDPItem> _foundItemList = new ArrayList<SSDPItem>();
	/**
	 * Set on the first Start and never cleared in this class, so a later Start returns true
	 * without building a second finder or thread.
	 */
	boolean _started = false;
	
	/**
	 * Set only by the worker, when it finds the queue empty or exits; the finished listener blocks
	 * on it.
	 */
	ManualResetEvent _processingFoundItemsCompleteWaitHandle = new ManualResetEvent(false);
	boolean _stopDeviceFoundThread = false;

	public SSDPDeviceFinder()
	{
		this(_defaultSearchTarget, _defaultSearchSeconds);
	}
	
	public SSDPDeviceFinder(String searchTarget)
	{
		this(searchTarget, _defaultSearchSeconds);
	}
	
	public SSDPDeviceFinder(int searchSeconds)
	{
		this(_defaultSearchTarget, searchSeconds);
	}
	
	public SSDPDeviceFinder(String searchTarget, int searchSeconds)
	{
		_searchTarget = searchTarget;
		_searchSeconds = searchSeconds;
		
	}
	
	public class DeviceFoundEventArgs
	{
		public SSDPItem Item;
		public SSDPDeviceItem DeviceItem;
		
		public DeviceFoundEventArgs(SSDPItem item, SSDPDeviceItem deviceItem)
		{
			Item = item;
			DeviceItem = deviceItem;
		}
	}
	public EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<DeviceFoundEventArgs>();

	public class FinishedEventArgs
	{
		public boolean Success;
		public boolean Cancelled;
		
		public FinishedEventArgs(boolean success, boolean cancelled)
		{
			Success = success;
			Cancelled = cancelled;
		}
	}
	public EventBase<FinishedEventArgs> FinishedEvent = new EventBase<FinishedEventArgs>();

	// Accepts every device; subclasses may override to filter
	protected boolean ValidateDevice(SSDPDeviceItem deviceItem)
	{
		return true;
	}

	/*
	 * 
	 * Start/Stop
	 * 
	 */
	
	public synchronized boolean Start()
	{
		// A repeated call returns true at once, so a single finder and a single worker thread
		// exist per instance.
		if( _started )
			return true;
		_started = true;
		
		try
		{
			// Only the worker ever sets the idle handle, so it has to be running before the finder
			// can report finishing, or the finished listener would wait forever.
			StartDeviceFoundThread();

			_finder = new SSDPFinder(_searchTarget, _searchSeconds);
			
			_finder.DeviceFoundEvent.AddListener(new EventTask<SSDPFinder.DeviceFoundEventArgs>()
			{
				public void run(SSDPFinder.DeviceFoundEventArgs args)
				{
					synchronized(_foundItemList)
					{
						// Adding and resetting under the same lock the worker uses for its
						// emptiness check keeps the worker from reporting idle while this item is
						// still queued.
						_foundItemList.add(args.Item);
						_processingFoundItemsCompleteWaitHandle.reset();
					}
					_foundItemWaitHandle.set();
				}				
			});
			
			_finder.FinishedEvent.AddListener(new EventTask<SSDPFinder.FinishedEventArgs>()
			{
				public void run(SSDPFinder.FinishedEventArgs args)
				{
					try
					{
						// FinishedEvent is therefore raised only after items queued before the
						// finish have been processed, or after the worker has exited.
						_processingFoundItemsCompleteWaitHandle.waitOne();
						_finder.DeviceFoundEvent.RemoveAllListeners();
						_finder.FinishedEvent.RemoveAllListeners();
						_stopDeviceFoundThread = true;
						// The signal wakes the worker from waitOne so it sees the stop flag,
						// leaves its loop and sets the idle handle a final time.
						_foundItemWaitHandle.set();
						FinishedEvent.RaiseEvent(new FinishedEventArgs(args.Success, args.Cancelled));
					}
					catch(Exception e) {}
				}
			});
			
			return _finder.Start();
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	public synchronized void Cancel()
	{
		try
		{
			if(!_started)
				return;
			
			if(_finder != null)
			{
				// Only the found listener is removed here; the FinishedEvent listener stays
				// attached, so this class's FinishedEvent can still be raised through it.
				_stopDeviceFoundThread = true;
				_foundItemWaitHandle.set();
				_finder.DeviceFoundEvent.RemoveAllListeners();
				_finder.Cancel();
				synchronized(_foundItemList)
				{
					// Drops items the stopped worker will no longer take.
					_foundItemList.clear();
				}
				
			}
		}
		catch(Exception e) {}
	}
	
	/*
	 * 
	 * Device Found
	 * 
	 */

	/**
	 * Method to continually process the foundItemList on a separate thread, so the
	 * device description XML is not fetched on the listening thread
	 */
	void StartDeviceFoundThread()
	{
		Thread t = new Thread()	
		{
			public void run()
			{
				while( !_stopDeviceFoundThread )
				{
					try
					{
						// The idle signal is set before blocking when nothing is queued and cleared
						// on waking; the finished handler waits on it.
						synchronized(_foundItemList)
						{
							if(_foundItemList.isEmpty())
								_processingFoundItemsCompleteWaitHandle.set();
						}
						_foundItemWaitHandle.waitOne();
						// Cleared on waking because the worker is about to process the queue and
						// is no longer idle.
						_processingFoundItemsCompleteWaitHandle.reset();

						while( !_stopDeviceFoundThread )
						{
							try
							{
								SSDPItem item = null;
								synchronized(_foundItemList)
								{
									// This break leaves only the inner drain loop; the outer loop
									// then re-checks the queue and sets the idle handle.
									if(_foundItemList.size() <= 0)
										break;
									
									// Prefer items located on a 192.168 network, otherwise take the first
									int foundIndex = 0;
									for(int i = 0; i < _foundItemList.size(); i++)
									{
										if(_foundItemList.get(i).Location != null && _foundItemList.get(i).Location.contains("192.168"))
										{
											foundIndex = i;
											break;
										}
									}
									// The item is removed under the lock but processed outside it,
									// so the slow description fetch never blocks the found
									// listener's add.
									item = _foundItemList.remove(foundIndex);
								}
								
								ProcessFoundItem(item);
							}
							catch(Exception e) {}
						}
					}
					catch(Exception e) {}
				}
				// Setting the handle on exit releases a finished listener that is waiting even
				// when the worker stops with items still queued.
				_processingFoundItemsCompleteWaitHandle.set();
			}
		};
		t.start();
	}
	
	/**
	 * Method to process a single foundItem, fetching the device description XML and invoking the DeviceFoundEvent
	 */
	void ProcessFoundItem(SSDPItem item)
	{
		if(item == null)
			return;
		
		// The stop flag is checked before and after the network fetch, so a stop that arrives
		// during a fetch suppresses the event for that item.
		if( _stopDeviceFoundThread )
			return;
		
		if(item.Location == null || item.Location.equals(""))
			return;
		
		try
		{
			// Create yields null on any failure, and such items are dropped without raising an
			// event.
			SSDPDeviceItem dItem = SSDPDeviceItem.Create(item.Location);
			if( _stopDeviceFoundThread )
				return;
			
			if(dItem != null)
			{
				if(ValidateDevice(dItem))
					DeviceFoundEvent.RaiseEvent(new DeviceFoundEventArgs(item, dItem));
			}
		}
		catch(Exception e) {}
	}
}
