/*
 * Probes host numbers 1 to 255 on the same first three octets as the Wi-Fi address, looking for
 * NAS and DMR devices. StartScan launches _maxThreads probe threads, and each address that
 * finishes launches the next one through RequestFinished, so about that many probes stay in flight
 * while _ipIndex walks the range in order. Each probe tries an HTTP system-information request on
 * port 80 and a JSON POST on port 3388, and raises DeviceFoundEvent once for an address that
 * answers either. _finishedCount reaches 255 when every address is accounted for, and then
 * FinishedEvent is raised. Stop moves _ipIndex past the range and credits the addresses never
 * probed, so the count still completes once in-flight probes return.
 */
package com.selrovik.discovery.wd.services;

import android.content.Context;
import android.os.Build;

import com.selrovik.discovery.DiscoveryHelper;
import com.selrovik.discovery.NetworkProvider;
import com.selrovik.discovery.threading.events.EventBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WDPortScanDeviceFinder  
{

	ArrayList<String> _foundDeviceList = new ArrayList<String>();
	Context _context = null;
	/**
	 * Only a starting value; the constructor replaces it according to the SDK level.
	 */
	int _maxThreads = 4;
	/**
	 * Milliseconds. Both probes use it as the connect timeout, but only the DMR probe also sets it
	 * as the read timeout.
	 */
	int _connectionTimeout = 2000;
	boolean _findNAS = true;
	boolean _findDMR = true;
	
	String _baseIP;
	String _localIP;
	
	boolean _stopped = false;
	boolean _started = false;

	/**
	 * Last host number handed out. SendNextRequest increments it before use, so the first address
	 * is .1, and any value above 255 means nothing is left to send.
	 */
	int _ipIndex = 0;
	/**
	 * Counts finished addresses, including the skipped local one and any left unprobed by Stop;
	 * 255 means the whole range is done.
	 */
	int _finishedCount = 0;
	
	public EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<DeviceFoundEventArgs>();
	public EventBase<FinishedEventArgs> FinishedEvent = new EventBase<FinishedEventArgs>();
	
	/**
	 * synchronized so that a caller on another thread sees the flag written by Stop.
	 */
	public synchronized boolean Stopped()
	{
		return _stopped;
	}
	
	public WDPortScanDeviceFinder(Context context)
	{
		this(context, true, true);
	}
	
	public WDPortScanDeviceFinder(Context context, boolean findNAS, boolean findDMR)
	{
		_context = context;
		_findNAS = findNAS;
		_findDMR = findDMR;
		
		int buildVersion = Build.VERSION.SDK_INT;
		// 30 threads from Android 3.1, 6 from Gingerbread up to 3.1, and 2 before Gingerbread.
		if(buildVersion >= Build.VERSION_CODES.HONEYCOMB_MR1) //HC 3.1
		{
			_maxThreads = 30;
		}
		else if(buildVersion >= Build.VERSION_CODES.GINGERBREAD) //Gingerbread 
		{
			_maxThreads = 6;
		}
		else //FroYo or earlier version of Android
		{
			_maxThreads = 2;
		}		
	}
	
	public synchronized boolean Start()
	{
		if(_started)
			return true;
		
		boolean success = false;
		// Set before the scan is attempted, so a later call returns true without rescanning even
		// when this first attempt failed.
		_started = true;
		
		try
		{
			success = StartScan();
		}
		catch(Exception e)
		{
		}
		return success;
	}

	public synchronized void Stop()
	{
		try
		{
			if(_started == false)
				return;
			
			// Example: Stop while _ipIndex is 100 credits 155 addresses (101 to 255), and the
			// probes already sent for 1 to 100 each add one on finishing, bringing the count to
			// 255. Math.max keeps a repeat Stop, or a Stop after everything was sent, from
			// subtracting.
			_finishedCount += Math.max(0, 255 - _ipIndex);
			// Any later SendNextRequest then increments past 255 and returns without probing.
			_ipIndex = 256;
			_stopped = true;
		}
		catch (Exception e)
		{
		}
	}

	private boolean StartScan()
	{
		//1 get the IP address of the Wifi.
		String ipAddress = "";
		try
		{
			ipAddress = DiscoveryHelper.GetWifiIPAddress(_context);
			if (ipAddress == null)
				return false;
			
			String [] parts = ipAddress.split("\\.");
			if (parts.length != 4)
				return false;
			
			_baseIP = parts[0] + "." + parts[1] + "." + parts[2] + ".";
			_localIP = ipAddress;
		}
		catch (Exception e)
		{
			return false;
		}
		
			
		// Each call starts one chain, and each chain continues by itself through RequestFinished.
		for(int i = 0; i < _maxThreads; i++)
		{
			SendNextRequest();
		}
		return true;
	}

	/**
	 * Java monitors are reentrant, so the local-address path can call RequestFinished, which calls
	 * back into this method on the same thread.
	 */
	synchronized  void SendNextRequest()
	{
		++_ipIndex;
		if(_ipIndex > 255)
			return;
	
		//local ip - skip.
		if(_localIP.equals(_baseIP + _ipIndex))
		{
			// The local address is counted as finished and its chain moves on to the next address,
			// so the number of chains stays the same.
			RequestFinished();
			return;
		}

		final String ip = _baseIP + _ipIndex;
		
		// One short-lived thread per address; the HTTP probes block, so they run off the caller's
		// thread.
		new Thread()
		{
			public void run() 
			{
				SendRequest(ip);
			};
		}.start();
	}
	
	void RequestFinished()
	{
		FinishedEventArgs finished = null;
		synchronized (this)
		{
			++_finishedCount;
			// Raised once all 255 host numbers are accounted for, with success true and cancelled
			// set when Stop was called.
			if(_finishedCount >= 255)
			{
				finished = new FinishedEventArgs(true, _stopped);
			}
			else
			{
				// Keeps this chain going; when the range is exhausted, the call returns at once
				// because _ipIndex is above 255.
				SendNextRequest();
			}
		}
		// Raised outside this finder's lock: the service's finished handler takes the service's
		// lock, which the service's Start and Stop hold while they call into this finder.
		if(finished != null)
			FinishedEvent.RaiseEvent(finished);
	}
	
	/**
	 * Runs NAS then DMR in turn. If both answer, the NAS result is kept and marked IsDMR; if only
	 * DMR answers, its result is used. Exceptions, including any thrown by event handlers, are
	 * swallowed, so RequestFinished is always reached and the count advances.
	 */
	void SendRequest(String ip)
	{
		DeviceFoundEventArgs nasDevice = null, dmrDevice = null;
		
		try
		{
			if(_findNAS)
				nasDevice = SendRequest_NAS(ip);
			
			if(_findDMR)
				dmrDevice = SendRequest_DMR(ip);			
			
			if(dmrDevice != null)
			{
				if(nasDevice != null)
				{
					//the device support both nas and dmr, ok we can only talk to one service, prefer as nas
					nasDevice.IsDMR = true;
				}
				else
				{
					nasDevice = dmrDevice;
				}
			}
			
			if(nasDevice != null)
			{
				DeviceFoundEvent.RaiseEvent(nasDevice);	
			}
		}
		catch(Exception e1)
		{
		}

		RequestFinished();
	}

	/**
	 * Parses the reply as XML and requires a system_information element with a model_name;
	 * otherwise it returns null. Empty fields fall back: Name to modelName, UDN to serialNumber,
	 * then serialNumber to UDN. Example: uuid "" and serial "S1" give UDN "S1" and serialNumber
	 * "S1".
	 */
	DeviceFoundEventArgs SendRequest_NAS(String ip)
	{
		URLConnection connection = null;
		try
		{
			//first lets try a quick scan on port 80, nas_api
			String urlString = "http://" + ip + "/api/1.0/rest/system_information";
			
			URL url = new URL(urlString);
			connection = NetworkProvider.getInstance().openConnection(url);
			connection.setConnectTimeout(_connectionTimeout);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// With this feature set, the parser rejects any document that declares a DOCTYPE.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException e)
			{
				//not supported by every parser; entities are still left unexpanded below
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(connection.getInputStream());
			
			NodeList nl = doc.getElementsByTagName("system_information");
			
			// item(0) is null when no such element exists, so that case returns null rather than
			// throwing.
			Element el = (Element) nl.item(0); //use the first <system_information> element 
			if(el == null)
				return null;
			
			DeviceFoundEventArgs args = new DeviceFoundEventArgs();
			args.IPAddress = ip;
			
			//Attempt to extract fields from the element
			args.Name = GetChildElementValue(el, "host_name", false);
			args.modelURL = GetChildElementValue(el, "model_url", false);
			args.manufacturer = GetChildElementValue(el, "manufacturer", false);
			args.modelDescription = GetChildElementValue(el,"model_description", false);
			args.modelName = GetChildElementValue(el,"model_name", true);
			args.modelNumber = GetChildElementValue(el,"model_number", false);
			args.serialNumber = GetChildElementValue(el,"serial_number", false);
			args.UDN = GetChildElementValue(el,"uuid", false);
			args.IsNAS = true;
			
			//initialze with valid defaults/
			if(args.Name == null || args.Name.equals(""))
				args.Name = args.modelName;
			
			if(args.UDN == null || args.UDN.equals(""))
				args.UDN = args.serialNumber;
			
			if(args.serialNumber == null || args.serialNumber.equals(""))
				args.serialNumber = args.UDN;
			
			return args;			
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			// instanceof is false for null, so this also covers the case where opening the
			// connection failed.
			if(connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).disconnect();
		}
	}

	/**
	 * getElementsByTagName searches all descendants, not only direct children. A missing tag or a
	 * lookup error yields "", or throws when isRequired is true, which makes the caller's whole
	 * NAS result null.
	 */
	static String GetChildElementValue(Element el, String tag, boolean isRequired) throws Exception
	{
		try
		{
			Node node = el.getElementsByTagName(tag).item(0);
			if(node != null)
			{
				return node.getTextContent();	
			}
		}
		catch(Exception e)
		{
		}
		
		if(isRequired)
		{
			throw new Exception();
		}
		return "";
	}	
	
	/**
	 * The device counts as a DMR only when the JSON reply has "success" equal to 1. A missing key
	 * makes getInt throw, which falls through to null, and the name is fixed to "WD TV".
	 */
	DeviceFoundEventArgs SendRequest_DMR(String ip)
	{
		HttpURLConnection connection = null;
		try
		{
			String urlString = "http://" + ip + ":3388/cgi-bin/toServerValue.cgi";
			
			URL url = new URL(urlString);
			connection = (HttpURLConnection)NetworkProvider.getInstance().openConnection(url);
			connection.setConnectTimeout(_connectionTimeout);
			connection.setReadTimeout(_connectionTimeout);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			
			OutputStream out = connection.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
			writer.write("{ \"version\" :  \"\" }");
			writer.flush();
			writer.close();
			out.close();
			
			InputStream in = connection.getInputStream(); 
			InputStreamReader reader = new InputStreamReader(in);
			StringBuffer buffer = new StringBuffer();
			BufferedReader bufferedReader = new BufferedReader(reader);
			
			String line;
		    while ((line = bufferedReader.readLine()) != null) 
		    {
		    	buffer.append(line + "\n");
		    }
		    bufferedReader.close();
			reader.close();
			in.close();
			
		    String returnString = buffer.toString();		    
		    	    
		    JSONObject jObj = new JSONObject(returnString);
			int success = jObj.getInt("success");
			if(success == 1)
			{
				DeviceFoundEventArgs args = new DeviceFoundEventArgs();
				args.IPAddress = ip;
				args.Name = "WD TV";
				args.modelName = "WD TV";
				args.IsDMR=true;
				
				return args;
			}	    
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
		return null;
	}    
	
	/**
	 * In this class Success is always true; Cancelled reports whether Stop was called before the
	 * range completed.
	 */
	public class FinishedEventArgs
	{
		public boolean Success;
		public boolean Cancelled;

		public FinishedEventArgs(boolean success, boolean cancelled)
		{
			this.Success = success;
			this.Cancelled = cancelled;
		}
	}

	
	/**
	 * A NAS result fills the text fields with content or ""; a DMR-only result leaves all but
	 * Name, modelName and IPAddress null.
	 */
	public class DeviceFoundEventArgs
	{
		public boolean IsNAS;
		public boolean IsDMR;		
		public String Name;
		public String modelDescription;
		public String modelName;
		public String modelNumber;
		public String modelURL;
		public String manufacturer;
		public String serialNumber;
		public String IPAddress;
		public String UDN;
	}	

}
