/*
 * Plain holder for one discovered device's properties. DeviceFound fills it field by field, and
 * the values are read back through accessors that mirror each field. The scan service also passes
 * whole instances to LocalDevice.
 */
package com.selrovik.wd2go.service;

public class nflcDevice {
	public String _propModelName;
	public String _deviceIconURL;
	public String _propManufacturerName;
	public String _deviceUUID;
	public String _deviceName;
	public String _propManufacturerURL;
	public String _propModelURL;
	public String _propModelDecsription;
	/**
	 * DeviceFound never sets this field, so it stays null for devices built there.
	 */
	public String _propTXTVersion;
	public String _propModelNumber;
	public String _propSerialNumber;
	
	public String propModelName() {return _propModelName;}
	public String deviceIconURL() { return _deviceIconURL;}
	public String propManufacturerName() { return _propManufacturerName; }
	public String deviceUUID() { return _deviceUUID ; }
	public String deviceName() { return  _deviceName; }
	public String propManufacturerURL() { return _propManufacturerURL;	}
	public String propModelURL() { return _propModelURL; }
	public String propModelDecsription() { return _propModelDecsription; }
	public String propTXTVersion() { return _propTXTVersion; }
	public String propModelNumber() { return _propModelNumber; }
	public String propSerialNumber() { return _propSerialNumber; }
	
	/**
	 * True only for the two exact model names, compared case-sensitively.
	 */
	public boolean isMediaSupported() {
		return "My Passport".equals(propModelName()) || "My Passport Wireless".equals(propModelName());
	}		
}
