/*
 * Holds one domain string, set only by the constructor.
 */
package com.selrovik.discovery.protocols.mdns;

public class DNSEntry
{
	public String Domain;

	public DNSEntry(String serviceType)
	{
		Domain = serviceType;
	}
}
