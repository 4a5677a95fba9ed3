package com.selrovik.discovery.wd;

import android.content.Context;

import com.selrovik.discovery.DeviceItem;
import com.selrovik.discovery.DiscoveryLogger;
import com.selrovik.discovery.NetworkProvider;
import com.selrovik.discovery.threading.events.EventBase;
import com.selrovik.discovery.threading.events.EventTask;
import com.selrovik.discovery.wd.services.WDDnsFinderService;
import com.selrovik.discovery.wd.services.WDFinderServiceBase;
import com.selrovik.discovery.wd.services.WDPortScanFinderService;
import com.selrovik.discovery.wd.services.WDSsdpFinderService;

import java.util.ArrayList;

/** Performs device discovery mostly of WD devices */
public class WDDeviceFinder
{
	/**
	 * Instances copy this into _context when constructed. SetContext must therefore precede
	 * construction to affect the no-argument Start.
	 */
	static Context _staticContext = null;
	public static void SetContext(Context context) { _staticContext = context; }
		
	// Controlling and connection state
	/** True if has been started and running*/
	boolean _started = false;
	
	/** True if first event raised */
	boolean _firstEvent = true;
	
	/** True if should stop */
	volatile boolean _stop = false;
	
	/** Context to use by discovery device scanners */
	Context _context = _staticContext; 
	
	// Discovery parameters
	boolean _doDnsDiscovery = true;
	boolean _doSsdpDiscovery = true;
	boolean _doPortScanDiscovery = true;
	/**
	 * When false, the SSDP and port scans run only while no device has been found.
	 */
	boolean _forceAllScans = true;
	
	// Found devices
	ArrayList<String> _foundDeviceList = new ArrayList<String>();
	
	// Discovery services
	WDDnsFinderService _dnsFinder;
	WDSsdpFinderService _ssdpFinder;
	WDPortScanFinderService _portScanFinder;
	
	/** Creates new device finder */
	public WDDeviceFinder() { }
	
	/** Creates new device finder
	 * @param doDnsDiscovery Do DNS-SD discovery.
	 * @param doSsdpDiscovery Do SSDP discovery.
	 * @param doPortScanDiscovery Do brute force port scan discovery. Ignored for null context.
	 * @param forceAllScans Force all scans to finish even if earlier scans find devices 
	 */
	public WDDeviceFinder(boolean doDnsDiscovery, boolean doSsdpDiscovery, boolean doPortScanDiscovery, boolean forceAllScans) {
		_doDnsDiscovery = doDnsDiscovery;
		_doSsdpDiscovery = doSsdpDiscovery;
		_doPortScanDiscovery = doPortScanDiscovery;
		_forceAllScans = forceAllScans;
	}
	
	/** Start using static context */
	public synchronized boolean Start() { return Start(_context); }
	
	/** Start device discovery. Throws IllegalStateException if already started */
	public synchronized boolean Start(Context context) {
		// make sure is not already started
		if (_started)
			throw new IllegalStateException("Can only be started once.");
		// Set before anything can fail, so even a failed start cannot be retried on this instance.
		_started = true;
		
		// set context to use
		_context = context;
		// The context reaches NetworkProvider before any finder starts.
		NetworkProvider.getInstance().setContext(_context);
		
		DiscoveryLogger.V("Start", String.valueOf(_doDnsDiscovery), String.valueOf(_doSsdpDiscovery), String.valueOf(_doPortScanDiscovery), String.valueOf(_forceAllScans), String.valueOf(_context != null));
		
		// Do not allow port scan discovery with null context
		if (_context == null)
			_doPortScanDiscovery = false;
		
		// start first enabled finder
		try {
			// Only the first enabled finder starts here. The others are chained from
			// DeviceFinderFinishedHandlerWorker in the order DNS, SSDP, port scan. The return
			// value reflects only this first finder; an exception yields false.
			if (_doDnsDiscovery) {
				DiscoveryLogger.V("DNS Search Started");
				_dnsFinder = WDDnsFinderService.GetInstance();
				return (_dnsFinder.Start(DeviceFoundHandler, FinishedHandler));
			}
			if (_doSsdpDiscovery) {
				DiscoveryLogger.V("SSDP Search Started");
				_ssdpFinder = WDSsdpFinderService.GetInstance();
				return (_ssdpFinder.Start(DeviceFoundHandler, FinishedHandler));
			} 
			
			if (_doPortScanDiscovery) {
				DiscoveryLogger.V("Port Scan Search Started");
				_portScanFinder = WDPortScanFinderService.GetInstance(_context);
				return (_portScanFinder.Start(DeviceFoundHandler, FinishedHandler));
			}
		} catch (Exception error) {	 }
		
		
		// no discovery services called
		return false;
	}
	
	/**
	 * Stop sets _stop, after which both handlers drop every event. No FinishedEvent is raised
	 * after Stop.
	 */
	public void Stop() {
		DiscoveryLogger.V("Stop");
		// set flag that returns no more finds and cancel port scan if started
		_stop = true;
		if (_portScanFinder != null)
			_portScanFinder.Stop();
	}
	
	/** Handle devices found events */
	EventTask<WDFinderServiceBase.DeviceFoundEventArgs> DeviceFoundHandler = new EventTask<WDFinderServiceBase.DeviceFoundEventArgs>() { public void run(WDFinderServiceBase.DeviceFoundEventArgs args) { if (!_stop) DeviceFoundHandlerWorker(args); } }; 
	synchronized void DeviceFoundHandlerWorker(WDFinderServiceBase.DeviceFoundEventArgs args) {
		// handle first event specially
		if (_firstEvent) {
			// The first found event, from whichever finder, delivers the whole FoundDeviceList.
			// Later events use only FoundDevice.
			_firstEvent = false; 
			for(WDDeviceItem item : args.FoundDeviceList)
				OnDeviceFound(item);
		} 
		// call normally on add or update handler
		else {
			OnDeviceFound(args.FoundDevice);
		}
	}
	
	/** Handle finished events */
	EventTask<WDFinderServiceBase.FinishedEventArgs> FinishedHandler = new EventTask<WDFinderServiceBase.FinishedEventArgs>() { public void run(WDFinderServiceBase.FinishedEventArgs args) { if (!_stop) DeviceFinderFinishedHandlerWorker(args); } };
	synchronized void DeviceFinderFinishedHandlerWorker(WDFinderServiceBase.FinishedEventArgs args) {
		// no next scans if told to stop
		if (!_stop) {
			// test for next scans depending on prev results
			if (_forceAllScans || (_foundDeviceList.size() == 0)) {
				// do ssdp scan if not done yet
				if (_doSsdpDiscovery && _ssdpFinder == null) {
					DiscoveryLogger.V("SSDP Search Started");
					_ssdpFinder = WDSsdpFinderService.GetInstance();
					if (!_ssdpFinder.Start(DeviceFoundHandler, FinishedHandler))
						FinishedEvent.RaiseEvent(new FinishedEventArgs(false));
					return;
				}
				
				// do port scan if not done yet
				if (_doPortScanDiscovery && _portScanFinder == null) {
					DiscoveryLogger.V("Port Scan Search Started");
					_portScanFinder = WDPortScanFinderService.GetInstance(_context);
					if (!_portScanFinder.Start(DeviceFoundHandler, FinishedHandler))
						FinishedEvent.RaiseEvent(new FinishedEventArgs(false));
					return;
				}
			}
		}
		
		// done
		DiscoveryLogger.V("Finished");
		// Success is that of the last finder to finish.
		FinishedEvent.RaiseEvent(new FinishedEventArgs(args.Success));
	}
	
	/** Adds item to device found list */
	void OnDeviceFound(WDDeviceItem item) {
		if (ValidateDevice(item)) {
			DiscoveryLogger.V("Found", item.getIPAddress());
			// Devices are deduplicated by IP address across all finders.
			if (!_foundDeviceList.contains(item.getIPAddress())) {
				DiscoveryLogger.V("Added", item.getIPAddress(), item.getmodelName(), item.getserialNumber(), item.getUDN());
				_foundDeviceList.add(item.getIPAddress());
				DeviceFoundEvent.RaiseEvent(new DeviceFoundEventArgs(item));
			}
		}	
	}
	
	/**
	 * Subclasses can narrow which items are reported. The base rule rejects only null.
	 */
	protected boolean ValidateDevice(WDDeviceItem item) {
		return item != null;
	}
	
	// event handling
	public EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<WDDeviceFinder.DeviceFoundEventArgs>(); 
	public class DeviceFoundEventArgs { public DeviceFoundEventArgs(DeviceItem item) { Device = item; } public DeviceItem Device;  }
	public EventBase<FinishedEventArgs> FinishedEvent = new EventBase<WDDeviceFinder.FinishedEventArgs>(); 
	public class FinishedEventArgs { public FinishedEventArgs(boolean success) { Success = success; }  public boolean Success ; }
}
