/*
 * Supplies the base class with a constant query byte array that takes no configuration, allocating
 * a new array per call.
 */
package com.selrovik.discovery.protocols.mdns;

public class MDNSServiceFinder extends MDNSFinderBase
{
	@Override
	byte[] GetQuery()
	{
		return new byte[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 9, 95, 115, 101, 114, 118, 105, 99, 101, 115, 7, 95, 100, 110, 115, 45, 115, 100, 4, 95, 117, 100, 112, 5, 108, 111, 99, 97, 108, 0, 0, 12, -128, 1 };
	}
}
