/*
 * Wraps the shared DmrDeviceFinderService singleton and republishes its results through this
 * object's own DeviceFoundEvent and FinishedEvent, filtered by ValidateDevice. Start registers two
 * handlers with the service. The first event from the service, whichever kind it is, carries the
 * list of devices found so far, and every entry is replayed. Later found events each report one
 * device. Both handlers are synchronized on this object, so the replay and later events do not
 * interleave.
 */
package com.selrovik.discovery.dmr;

import com.selrovik.discovery.DeviceItem;
import com.selrovik.discovery.threading.events.EventBase;
import com.selrovik.discovery.threading.events.EventTask;

import java.util.List;

public class DmrDeviceFinder 
{
    DmrDeviceFinderService _finder;
    /**
     * Set before the service is contacted, so any repeated call returns true at once.
     */
    boolean _started = false;

    public class DeviceFoundEventArgs
    {
        public DeviceFoundEventArgs(DeviceItem item)

        {
            Device = item;
        }
        public DeviceItem Device;

    }

    public class FinishedEventArgs
    {
        public FinishedEventArgs(boolean success)

        {
            Success = success;
        }

        public boolean Success;
    }

    public synchronized boolean Start()
    {
        if(_started)
            return true;
        _started = true;
        try
        {
            _finder = DmrDeviceFinderService.GetInstance();
            // Returns the service's Start result; any exception falls through to false.
            return _finder.Start(DeviceFoundHandler, FinishedHandler);
        }
        catch(Exception ex)
        {

        }
        return false;
    }

    /**
     * Forwards into a synchronized method so that service callbacks, which can arrive on a
     * separate thread, are serialized.
     */
    EventTask<DmrDeviceFinderService.DeviceFoundEventArgs> DeviceFoundHandler =
            new EventTask<DmrDeviceFinderService.DeviceFoundEventArgs>()
            {
                @Override
                public void run(DmrDeviceFinderService.DeviceFoundEventArgs args){
                    DeviceFoundHandlerWorker(args);
                }
            };

    EventTask<DmrDeviceFinderService.FinishedEventArgs> FinishedHandler =
            new EventTask<DmrDeviceFinderService.FinishedEventArgs>()
            {
                @Override
                public void run(DmrDeviceFinderService.FinishedEventArgs args) {
                    DeviceFinderFinishedHandlerWorker(args);
                }
            };

    synchronized void DeviceFoundHandlerWorker(DmrDeviceFinderService.DeviceFoundEventArgs args)
    {
        // The first event carries the whole list gathered so far, which covers devices found
        // before this finder subscribed. Replaying the list also covers args.FoundDevice, because
        // the service adds each device to the list before raising the event.
        if(_firstEvent)
        {
            _firstEvent = false;
            RaiseEventsForAlreadyFoundDevices(args.FoundDeviceList);
        }
        else
            if(ValidateDevice(args.FoundDevice))
                DeviceFoundEvent.RaiseEvent(new DeviceFoundEventArgs(args.FoundDevice));
    }

    synchronized void DeviceFinderFinishedHandlerWorker(DmrDeviceFinderService.FinishedEventArgs args)
    {
        // If the search ends before any found event reached this finder, the list is still
        // replayed before FinishedEvent is raised.
        if(_firstEvent)
        {
            _firstEvent = false;
            RaiseEventsForAlreadyFoundDevices(args.FoundDeviceList);
        }

        FinishedEvent.RaiseEvent(new FinishedEventArgs(args.Success));
    }

    /**
     * Shared by both handlers so the replay happens once, whichever event arrives first.
     */
    boolean _firstEvent = true;

    public EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<DeviceFoundEventArgs>();
    public EventBase<FinishedEventArgs> FinishedEvent = new EventBase<FinishedEventArgs>();

    void RaiseEventsForAlreadyFoundDevices(List<DmrDeviceItem> foundDeviceList)
    {
        for(DmrDeviceItem item : foundDeviceList)
            if(ValidateDevice(item))
            {
                DeviceFoundEvent.RaiseEvent(new DeviceFoundEventArgs(item));
            }
    }

    //Override to filter out devices; by default every found DMR is accepted.
    protected boolean ValidateDevice(DmrDeviceItem dmrDeviceItem)
    {
        return true;
    }
}
