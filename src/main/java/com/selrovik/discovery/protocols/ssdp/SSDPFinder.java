/*
 * Sends one SSDP M-SEARCH request on a datagram socket that NetworkProvider binds to the wifi
 * network, then listens on that same socket on a background thread for "HTTP/1.1 200 OK" replies.
 * Each reply becomes an SSDPItem, and DeviceFoundEvent is raised once per distinct Location. The
 * stop timer, Cancel or a send failure calls Uninitialize, which closes the socket, cancels the
 * timer and raises FinishedEvent at most once. Closing the socket ends the blocking receive loop.
 * Each instance can start only one search.
 */
package com.selrovik.discovery.protocols.ssdp;

import com.selrovik.discovery.NetworkProvider;
import com.selrovik.discovery.threading.events.EventBase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Finds SSDP devices on wifi network */
public class SSDPFinder
{
	// constants
	public static final String 
		SSDP_CONSTRAINTVALUE_TYPE_ALL = "ssdp:all",
		SSDP_CONSTRAINTVALUE_TYPE_ROOT = "upnp:rootdevice",
		SSDP_CONSTRAINTVALUE_TYPE_DEVICE_PREFIX = "urn:schemas-upnp-org:device:",
		SSDP_CONSTRAINTVALUE_TYPE_SVC_PREFIX = "urn:schemas-upnp-org:service:";
	
	// standard device types
	public static final String 
		SSDP_CONSTRAINTVALUE_TYPE_DEV_IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1",
		SSDP_CONSTRAINTVALUE_TYPE_DEV_LANDEVICE = "urn:schemas-upnp-org:device:LANDevice:1",
		SSDP_CONSTRAINTVALUE_TYPE_DEV_WANDEVICE = "urn:schemas-upnp-org:device:WANDevice:1",
		SSDP_CONSTRAINTVALUE_TYPE_DEV_WANCONNDEVICE = "urn:schemas-upnp-org:device:WANConnectionDevice:1",
		SSDP_CONSTRAINTVALUE_TYPE_DEV_MDASRVR = "urn:schemas-upnp-org:device:MediaServer:1",
		SSDP_CONSTRAINTVALUE_TYPE_DEV_MDARNDR = "urn:schemas-upnp-org:device:MediaRenderer:1",
		SSDP_CONSTRAINTVALUE_TYPE_DEV_LIGHTING = "urn:schemas-upnp-org:device:Lighting:1",
		SSDP_CONSTRAINTVALUE_TYPE_DEV_LUXMETER = "urn:schemas-upnp-org:device:Luxmeter:1",
		SSDP_CONSTRAINTVALUE_TYPE_DEV_POWERDEVICE = "urn:schemas-upnp-org:device:PowerDevice:1",
		SSDP_CONSTRAINTVALUE_TYPE_DEV_REMINDER = "urn:schemas-upnp-org:device:Reminder:1";
	
	// standard service types
	public static final String
		SSDP_CONSTRAINTVALUE_TYPE_SVC_DIMMING = "urn:schemas-upnp-org:service:DimmingService:1",
		SSDP_CONSTRAINTVALUE_TYPE_SVC_SCANNER = "urn:schemas-upnp-org:service:Scanner:1";
	

	final String multicastIP = "239.255.255.250";
	final int multicastPort = 1900;
	
	Boolean _socketClosed = false;
	DatagramSocket clientSocket;
	List<String> _foundItemList = new ArrayList<String>();
	
    // constructors
	static final int _defaultSearchSeconds = 4;
	static final String _defaultSearchTarget = "ssdp:all";
	boolean _started = false;
	Timer _timer = null;
	boolean _uninitialized = false;
	SSDPFinder() { this(_defaultSearchTarget); }
	SSDPFinder(String searchTarget) { this(searchTarget, _defaultSearchSeconds); }
	SSDPFinder(int searchSeconds) { this(_defaultSearchTarget, searchSeconds); }
	SSDPFinder(String searchTarget, int searchSeconds)
	{
		_searchTarget = searchTarget;
		_searchSeconds = searchSeconds;
		// Clamps the wait to 1..5, so 0 becomes 1 and 10 becomes 5; the value is sent as MX and
		// also sizes the stop timer.
		if (_searchSeconds < 1) _searchSeconds = 1;
		if (_searchSeconds > 5) _searchSeconds = 5;
	}
	String _searchTarget;
	int _searchSeconds;
	
	/** Start SSDP search. Returns false if already started or if the request could not be sent */
	public synchronized boolean Start()
	{
		if (_started) return false;
		// Set before sending and never reset, so a second Start returns false even when the first
		// send failed.
		_started = true;
		
		// send request, then start receiver
		if (Send()) {
			// The receiver starts only after Send has created clientSocket, which Receive reads
			// directly.
			new Thread() { public void run() { Receive(); } }.start();
			return true;
		}
		
		return false;
	}	
	
	/** Cancel SSDP search */
	public synchronized void Cancel() {
		try {
			if (!_started) return;
			try { _timer.cancel(); } catch (Exception error) { }
			
			Uninitialize(true, true);
		} catch (Exception error) {	 }
	}
	
	/** Sends search request */
	private boolean Send() {
		try {
			// Each header ends in CRLF and the empty line ends the request; MX tells devices over
			// how many seconds to spread their replies.
			String searchText = "M-SEARCH * HTTP/1.1\r\n" + 
					"HOST: " + multicastIP + ":" + multicastPort + "\r\n" + 
					"MAN: \"ssdp:discover\"\r\n" + 
					"MX: " + _searchSeconds + "\r\n" + 
					"ST: " + _searchTarget + "\r\n\r\n";
			
			InetAddress receiverAddress = InetAddress.getByName(multicastIP);
			clientSocket = new DatagramSocket();
			NetworkProvider.getInstance().bindSocketToWifiNetwork(clientSocket);
			byte[] sendData = searchText.getBytes("UTF-8");
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, receiverAddress, multicastPort);
	        clientSocket.send(sendPacket);
	        
	        // setup timer to stop search
	        _timer = new Timer();
	        // The delay is twice MX plus one second: with the default of 4 it is 4*2*1000+1000 =
	        // 9000 ms, which lets late replies arrive before the socket closes.
	        _timer.schedule(new TimerTask() { public void run() { Uninitialize(true, false); } } , _searchSeconds*2*1000+1000);
		} catch (Exception error) {
			
			// request error
			Uninitialize(false, false);
			return false;
		}
		
		// request sent
		return true;
	}
	
	/** Clean up socket and raise event */
	synchronized void Uninitialize(boolean success, boolean cancelled) {
		try {
			// The timer thread and Cancel can both reach here; the lock and this flag let cleanup
			// and FinishedEvent happen only once.
			if (_uninitialized) return;
			_uninitialized = true;
			
			// clean up socket
	        try { _socketClosed = true; clientSocket.close(); } catch (Exception error) {	}
			
			// stop timer thread
	        try { if (_timer != null) _timer.cancel(); } catch (Exception error) {	}
			
			// raise reply event
	        FinishedEvent.RaiseEvent(new FinishedEventArgs(success, cancelled));
		} catch (Exception error) {		}
	}
	
	/** Receives found SSDP device messages*/
	private void Receive()  {
		try {
			// The loop has no exit condition; it ends when Uninitialize closes the socket, receive
			// throws and the catch below swallows it.
			while (true)
			{
				// A new 1024-byte buffer for each datagram; longer replies are cut to 1024 bytes.
				byte[] receiveData = new byte[1024];
				
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				clientSocket.receive(receivePacket); //  blocking
				String receivedMessage = new String(receivePacket.getData());
				
				if (receivedMessage.startsWith("HTTP/1.1 200 OK")) {
					SSDPItem item = SSDPItem.Create(receivedMessage);
					// Create returns null if parsing throws, and GetLineData returns "" when no
					// LOCATION line exists, so both cases are skipped.
					if (item != null && item.Location != null && !item.Location.equals("")) {
						// With ssdp:all, one device may answer once per type it offers with the
						// same LOCATION; only the first reply raises the event.
						if (!_foundItemList.contains(item.Location)) {
							_foundItemList.add(item.Location);
							DeviceFoundEvent.RaiseEvent(new DeviceFoundEventArgs(item));
						}
					}
				}
			}
		}
		catch (Exception error) {		}
	}
    
    // event handling
    public EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<DeviceFoundEventArgs>(); 
    public class DeviceFoundEventArgs { public DeviceFoundEventArgs(SSDPItem item) { Item = item; } public SSDPItem Item;  }
    public EventBase<FinishedEventArgs> FinishedEvent = new EventBase<FinishedEventArgs>(); 
    /**
     * Success is false only when the request could not be sent; Cancelled is true only for Cancel.
     */
    public class FinishedEventArgs { public FinishedEventArgs(boolean success, boolean cancelled) { Success = success; Cancelled = cancelled; }  public boolean Success ; public boolean Cancelled; }
}
