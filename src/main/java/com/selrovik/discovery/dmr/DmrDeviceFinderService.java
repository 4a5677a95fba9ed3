/*
 * A process-wide singleton that runs one SSDP search for MediaRenderer devices and turns each
 * answer into a DmrDeviceItem. Start attaches the caller's handlers to this service's events. If a
 * search is already running, Start only replays the devices found so far to the new handler, on a
 * fresh thread. Found devices accumulate in _foundDeviceList, and each event carries a copy of it.
 * When the SSDP search finishes, the service detaches from the SSDP finder, raises FinishedEvent
 * and then drops all its listeners, so a later Start begins a new search with a new list.
 */
package com.selrovik.discovery.dmr;

import com.selrovik.discovery.protocols.ssdp.SSDPDeviceFinder;
import com.selrovik.discovery.threading.events.EventBase;
import com.selrovik.discovery.threading.events.EventTask;

import java.util.ArrayList;
import java.util.List;

class DmrDeviceFinderService
{
    private DmrDeviceFinderService()
    {

    }

    /**
     * Volatile so that the double-checked locking in GetInstance publishes a fully built object.
     */
    private static volatile DmrDeviceFinderService _instance;

    public static DmrDeviceFinderService GetInstance()
    {
        if(_instance == null)
        {
            synchronized (DmrDeviceFinderService.class)
            {
                if(_instance == null)
                {
                    _instance = new DmrDeviceFinderService();
                }
            }
        }
        return _instance;
    }

    /**
     * The SSDP search target: the UPnP MediaRenderer device type, version 1.
     */
    String _searchTarget = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private SSDPDeviceFinder _finder = null;
    /**
     * Replaced with a fresh list at each new search, and read or changed only inside this object's
     * synchronized methods.
     */
    private List<DmrDeviceItem> _foundDeviceList;

    public class DeviceFoundEventArgs
    {
        public DeviceFoundEventArgs(DmrDeviceItem found, List<DmrDeviceItem> devices)
        {
            FoundDevice = found;
            FoundDeviceList = devices;
        }
        public DmrDeviceItem FoundDevice;
        public List<DmrDeviceItem> FoundDeviceList;

    }

    public class FinishedEventArgs
    {
        public FinishedEventArgs(boolean success, List<DmrDeviceItem> deviceList)
        {
            Success = success;
            FoundDeviceList = deviceList;
        }

        public boolean Success;

        public List<DmrDeviceItem> FoundDeviceList;
    }

    public synchronized boolean Start(EventTask<DeviceFoundEventArgs> deviceFoundHandler, EventTask<FinishedEventArgs> finisedEventHandler)
    {
        DeviceFoundEvent.AddListener(deviceFoundHandler);
        FinishedEvent.AddListener(finisedEventHandler);

        if(_finder != null) //it's already started. Don't start it again. reraise found devices.
        {
            final EventTask<DeviceFoundEventArgs> handler = deviceFoundHandler;
            // The copy is made while Start holds the lock, so the replay thread never reads the
            // live list while new devices are being added.
            final List<DmrDeviceItem> itemList = new ArrayList<DmrDeviceItem>();
            itemList.addAll(_foundDeviceList);
            // The replay runs on its own thread, so the handler does not run while Start holds
            // this service's monitor.
            Thread thread = new Thread()
            {
                public void run()
                {
                   // FoundDevice is null here; only the list carries devices.
                   handler.run(new DeviceFoundEventArgs(null, itemList));
                }
            };
            thread.start();
            return true;
        }
        _foundDeviceList = new ArrayList<DmrDeviceItem>();


        _finder = new SSDPDeviceFinder(_searchTarget);
        _finder.DeviceFoundEvent.AddListener(new EventTask<SSDPDeviceFinder.DeviceFoundEventArgs>()
        {
            public void run(SSDPDeviceFinder.DeviceFoundEventArgs args)
            {
                DeviceFoundHandler(args);
            }

        });
        _finder.FinishedEvent.AddListener(new EventTask<SSDPDeviceFinder.FinishedEventArgs>()
        {
            public void run(SSDPDeviceFinder.FinishedEventArgs args)
            {
                DeviceFinderFinishedHandler(args);
            }
        });
        // If the SSDP finder fails to start, _finder is cleared so the next Start tries again, but
        // the caller's handlers stay registered on the events.
        if(!_finder.Start())
        {
            _finder = null;
            return false;
        }
        return true;
    }

    private synchronized void DeviceFoundHandler(SSDPDeviceFinder.DeviceFoundEventArgs args)
    {
        DmrDeviceItem dmr = DmrDeviceItem.Create(args.DeviceItem);
        // Create returns null when the SSDP item cannot be read, and such answers are skipped.
        if(dmr == null)
            return;
        _foundDeviceList.add(dmr);
        // Each event gets its own copy, so handlers can iterate it while later answers are being
        // added.
        DeviceFoundEvent.RaiseEvent(new DeviceFoundEventArgs(dmr, CloneList(_foundDeviceList)));
    }

    private synchronized void DeviceFinderFinishedHandler(SSDPDeviceFinder.FinishedEventArgs args)
    {
        //kill the lower finder's reference to us.
        _finder.DeviceFoundEvent.RemoveAllListeners();
        _finder.FinishedEvent.RemoveAllListeners();
        // Cleared so that the next Start begins a new search instead of replaying.
        _finder = null;
        FinishedEvent.RaiseEvent(new FinishedEventArgs(args.Success, CloneList(_foundDeviceList)));
        // Listeners are removed after FinishedEvent fires, so handlers registered for this search
        // are not carried into the next one.
        DeviceFoundEvent.RemoveAllListeners();
        FinishedEvent.RemoveAllListeners();
    }

    public EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<DeviceFoundEventArgs>();
    public EventBase<FinishedEventArgs> FinishedEvent = new EventBase<FinishedEventArgs>();

    /**
     * Shallow copy: the list is new, but the items are shared.
     */
    List<DmrDeviceItem> CloneList(List<DmrDeviceItem> list)
    {
        List<DmrDeviceItem> result = new ArrayList<DmrDeviceItem>();
        for(DmrDeviceItem item : list)
            result.add(item);
        return result;
    }
}
