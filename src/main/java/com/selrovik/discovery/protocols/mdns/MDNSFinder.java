/*
 * Builds a query byte array from the configured service names: a fixed 12-byte header whose byte 5
 * holds the name count, then each name as a length byte and its bytes, followed by the same
 * constant 16-byte suffix.
 */
package com.selrovik.discovery.protocols.mdns;

import java.nio.ByteBuffer;
import java.util.List;

public class MDNSFinder extends MDNSFinderBase
{
	List<String> _serviceList;
	
	public MDNSFinder(List<String> serviceList)
	{
		_serviceList = serviceList;
	}
	
	public MDNSFinder(List<String> serviceList, String hardwareInterface)
	{
		super(hardwareInterface);
		_serviceList = serviceList;
	}

	@Override
	byte[] GetQuery()
	{
 		byte[] header1 = new byte[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 };
		header1[5] = (byte)_serviceList.size();
		
		byte[] footer1 = new byte[] { 4, 95, 116, 99, 112, 5, 108, 111, 99, 97, 108, 0, 0, 12, -128, 1 };
		int size = header1.length;
		// Each name adds a length byte, its characters and the suffix, so for the single name
		// "_http" the size is 12 + (5 + 1 + 16) = 34.
		for(String s:_serviceList)
			size += s.length() + 1 + footer1.length;
		byte[] data = new byte[size];

		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.put(header1);
		for(String s:_serviceList)
		{
			bb.put((byte)s.length());
			bb.put(s.getBytes());
			bb.put(footer1);
		}
		return data;
	}
}
