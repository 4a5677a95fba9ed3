package com.selrovik.discovery.protocols.ssdp;

/** Device data from SSDP broadcast */
public class SSDPItem
{
	public String Header, CacheControl, Date, Ext, Location, Server, St, Usn;
	
	/** Create SSDP item from reply datagram */
	public static SSDPItem Create(String message) {
		// Returns null only if parsing throws. Absent headers become "" rather than null.
		try {
			// parse data and populate item
			String[] lines = message.split("\\n");
			SSDPItem item = new SSDPItem();
			
			// http header
			item.Header = lines[0];
			
			// get data from lines
			item.CacheControl = GetLineData(lines, "CACHE-CONTROL:");
			item.Date = GetLineData(lines, "DATE:");
			item.Ext = "";
			item.Location = GetLineData(lines, "LOCATION:");
			item.Server = GetLineData(lines, "SERVER:");
			item.St = GetLineData(lines, "ST:");
			item.Usn = GetLineData(lines, "USN:");
			
			// return
			return item;
		} catch (Exception error) { return null; }
	}
	
	/** Find matching line and return data after colon */
	static String GetLineData(String[] lines, String matchString) {
		try {
			// look for matching line
			for(int index=1; index<lines.length; index++) {
				if (lines[index].regionMatches(true, 0, matchString, 0, matchString.length())) {
					String text = lines[index].substring(lines[index].indexOf(':')+1);
					return text.endsWith("\r") ? text.replace("\r", "") : text;
				}
			}
		} catch (Exception error) {		}
		
		return "";
	}
}
