package com.selrovik.discovery.wd;

import com.selrovik.discovery.DeviceItem;
import com.selrovik.discovery.protocols.mdns.DNSMessage;
import com.selrovik.discovery.protocols.mdns.DNSRecord;
import com.selrovik.discovery.wd.services.WDPortScanDeviceFinder;
import com.selrovik.discovery.wd.services.WDSsdpDeviceFinder;

import java.util.ArrayList;
import java.util.List;

/** WD device data from DNS, SSDP or port scan discovery */
public class WDDeviceItem extends DeviceItem
{	
	boolean _isNas = false;
	@Override
	public boolean IsNAS() {return _isNas;}
	
	boolean _isDMR = false;
	@Override
	public boolean IsDMR() {return _isDMR;}
	
	@Override
	public boolean IsWDDevice() { return true; }
	
	/** Creates new WD device item from DNS message text records */
	public static WDDeviceItem Create(DNSMessage message) {
		// Returns null when the message has no text record, or on any exception.
		try {
			List<DNSRecord> recordList = new ArrayList<DNSRecord>();
			// Additionals come first, so a text record among them supplies the properties before
			// one among the answers.
			recordList.addAll(message.Additionals);
			recordList.addAll(message.Answers);
			
			DNSRecord.DNSTextRecord textRecord;
			WDDeviceItem item = null;
			
			for (DNSRecord record : recordList) 
			{
				// Only the first text record fills the fields. Every text record's domain is still
				// checked for the NAS and DMR flags.
				if (record instanceof DNSRecord.DNSTextRecord) {
					// create new device item
					if (item == null) {
						// create and set Ip address
						item = new WDDeviceItem();
						item.IPAddress = message.IPAddress;
						
						// get name from part of domain
						String[] domain = record.Domain.split("[.]");
						if (domain.length > 0)
							item.Name = domain[0];
						
						// get properties from device info
						textRecord = (DNSRecord.DNSTextRecord)record;
						item.modelURL = textRecord.PropertyMap.get("modelURL");
						item.manufacturer = textRecord.PropertyMap.get("manufacturer");
						item.modelDescription = textRecord.PropertyMap.get("modelDescription");
						item.modelName = textRecord.PropertyMap.get("modelName");
						item.modelNumber = textRecord.PropertyMap.get("modelNumber");
						item.serialNumber = textRecord.PropertyMap.get("serialNumber");
						item.UDN = textRecord.PropertyMap.get("UDN");
						
						// fix up fields
						if (item.Name == null) item.Name = item.modelName;
						if (item.UDN == null) item.UDN = item.serialNumber;
					}
					
					// test for dns-sd services
					if (record.Domain.contains("wd-2go")) { 
						// Flags are only ever set, never cleared, so any matching record marks the
						// item.
						item._isNas = true;
					}
					
					// test for device info services
					if (record.Domain.contains("webremote")) { 
						item._isDMR = true;
					}
				}
			}
			
			// return item
			return item;
		} catch (Exception error) { 
			return null; 
		}
	}
	
	/** Creates new WD device item from SSDP found event */
	public static WDDeviceItem Create(WDSsdpDeviceFinder.DeviceFoundEventArgs args) {
		// A null DeviceItem or deviceInfo throws inside the try and yields null.
		try {
			// create device item and copy data from args
			WDDeviceItem item = new WDDeviceItem();
			item.IPAddress = args.DeviceItem.GetIPAddress();
			item.Name = args.DeviceItem.deviceInfo.friendlyName;
			item.modelURL = args.DeviceItem.deviceInfo.modelURL;
			item.manufacturer = args.DeviceItem.deviceInfo.manufacturer;
			item.modelDescription = args.DeviceItem.deviceInfo.modelDescription;
			item.modelName = args.DeviceItem.deviceInfo.modelName;
			item.modelNumber = args.DeviceItem.deviceInfo.modelNumber;
			item.serialNumber = args.DeviceItem.deviceInfo.serialNumber;
			item.UDN = args.DeviceItem.deviceInfo.UDN;
			item._isNas = args.IsNAS;
			item._isDMR = args.IsDMR;
			
			// return results
			return item;
		} catch (Exception error) {			
			return null; 
		}
	}
	
	/** Creates new WD device item from Port Scan found event */
	public static WDDeviceItem Create(WDPortScanDeviceFinder.DeviceFoundEventArgs args) {
		// Copies the port scan result field by field. Any exception yields null.
		try {
			// create device item and copy data from args
			WDDeviceItem item = new WDDeviceItem();
			item.IPAddress = args.IPAddress;
			item.Name = args.Name;
			item.modelURL = args.modelURL;
			item.manufacturer = args.manufacturer;
			item.modelDescription = args.modelDescription;
			item.modelName = args.modelName;
			item.modelNumber = args.modelNumber;
			item.serialNumber = args.serialNumber;
			item.UDN = args.UDN;
			item._isNas = args.IsNAS;
			item._isDMR = args.IsDMR;
			
			// return results
			return item;
		} catch (Exception error) { 
			return null; 
		}
	}
}
