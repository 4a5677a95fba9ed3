/*
 * Downloads a device description XML document and maps it onto this object: a spec version, a base
 * URL, and a DeviceInfo holding the device's descriptive fields plus its service and icon lists.
 * Create(String) fetches and parses the document and hands it to Create(Document, String), which
 * runs GetSpecVersion, GetURLBase and GetDevice in that order and returns null as soon as one
 * reports false. Each network, parsing or missing-element failure ends in a null result rather
 * than an exception. GetChildElementValue is the shared reader for element text.
 */
package com.selrovik.discovery.protocols.ssdp;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SSDPDeviceItem
{
	public SpecVersion specVersion;
	public String URLBase;
	public DeviceInfo deviceInfo;
	
	public String GetIPAddress()
	{
		try
		{
			java.net.URL location = new java.net.URL(URLBase);
			return location.getHost();
		}
		catch (MalformedURLException e) {}
		return URLBase;
	}

	/**
	 * The nested classes are non-static, so instances are created through an existing item with
	 * dItem.new, as the Get methods do.
	 */
	public class SpecVersion
	{
		public String major;
		public String minor;
	}
	
	public class DeviceInfo
	{
		public String deviceType;
		public String friendlyName;
		public String manufacturer;
		public String manufacturerURL;
		public String modelDescription;
		public String modelName;
		public String modelNumber;
		public String modelURL;
		public String serialNumber;
		public String UDN;
		public String presentationURL;
		/**
		 * Both lists start empty, so a description with no iconList or serviceList gives empty
		 * lists rather than null.
		 */
		public List<IconInfo> iconInfoList = new ArrayList<IconInfo>();
		public List<ServiceInfo> serviceInfoList = new ArrayList<ServiceInfo>();
	}
	
	public class IconInfo
	{
		public String mimeType;
		public int width;
		public int height;
		public int depth;
		public String url;
	}

	public class ServiceInfo
	{
		public String serviceType;
		public String serviceId;
		public String controlURL;
		public String eventSubURL;
		public String SCPDURL;
	}
	
	public static SSDPDeviceItem Create(String url)
	{
		if(url == null || url == "")
			return null;
		
		try	
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from device-supplied XML
			try
			{
				// A parser that does not support one of these features throws from setFeature; the
				// catch lets parsing continue without it.
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception e) {}
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			java.net.URL location = new java.net.URL(url);
			URLConnection connection = location.openConnection();
			// Connecting and each read give up after 10000 ms.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			
			// Any connection, timeout or parse failure falls to the catch below and yields null.
			Document doc = builder.parse(connection.getInputStream());

			// The URL is passed on so GetURLBase can derive a base when the document declares
			// none.
			return SSDPDeviceItem.Create(doc, url);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static SSDPDeviceItem Create(Document document, String url)
	{
		try
		{
			SSDPDeviceItem dItem = new SSDPDeviceItem();
			
			// Merges adjacent text nodes throughout the tree before any values are read.
			document.getDocumentElement().normalize();
			
			// GetURLBase must run before GetDevice because icon URLs are resolved against
			// dItem.URLBase.
			if(!SSDPDeviceItem.GetSpecVersion(document, dItem))
				return null;
	        
			if(!SSDPDeviceItem.GetURLBase(document, dItem, url))
				return null;
			
			if(!SSDPDeviceItem.GetDevice(document, dItem))
				return null;
	        
			return dItem;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	static boolean GetSpecVersion(Document document, SSDPDeviceItem dItem)
	{
		try
		{
			// The first specVersion anywhere in the document is used; item(0) is null when there
			// is none, which fails the whole parse.
			Element specVersionElement = (Element) document.getElementsByTagName("specVersion").item(0);
			if(specVersionElement == null)
				return false;
			
			dItem.specVersion = dItem.new SpecVersion();
			// Passing true makes a missing major or minor throw, which the catch turns into false.
			dItem.specVersion.major = GetChildElementValue(specVersionElement, "major", true);
			dItem.specVersion.minor = GetChildElementValue(specVersionElement, "minor", true);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	static boolean GetURLBase(Document document, SSDPDeviceItem dItem, String searchLocation)
	{
		try
		{
			Element urlBaseElement = (Element) document.getElementsByTagName("URLBase").item(0);
			if(urlBaseElement != null)
			{
		        dItem.URLBase = urlBaseElement.getTextContent().trim();
		        if( dItem.URLBase.endsWith("/"))
		        	dItem.URLBase = dItem.URLBase.substring(0, dItem.URLBase.length() - 1);
			}
	        else
	        {
				java.net.URL location = new java.net.URL(searchLocation);
				dItem.URLBase = location.getProtocol() + "://" + location.getHost() + ":" + (location.getPort() == -1 ? location.getDefaultPort() : location.getPort());
	        }
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		
	}
	
	static boolean GetDevice(Document document, SSDPDeviceItem dItem)
	{
		try
		{
			// This lookup and those below search all descendants, so each value comes from the
			// first matching element in document order.
			Element deviceElement = (Element) document.getElementsByTagName("device").item(0);
			if(deviceElement == null)
				return false;

			dItem.deviceInfo = dItem.new DeviceInfo();
			// Optional fields read with false become "" when missing, never null.
			dItem.deviceInfo.deviceType = GetChildElementValue(deviceElement, "deviceType", false);
			dItem.deviceInfo.friendlyName = GetChildElementValue(deviceElement, "friendlyName", false);
			dItem.deviceInfo.manufacturer = GetChildElementValue(deviceElement, "manufacturer", false);
			dItem.deviceInfo.manufacturerURL = GetChildElementValue(deviceElement, "manufacturerURL", false);
			dItem.deviceInfo.modelDescription = GetChildElementValue(deviceElement, "modelDescription", false);
			dItem.deviceInfo.modelName = GetChildElementValue(deviceElement, "modelName", false);
			dItem.deviceInfo.modelNumber = GetChildElementValue(deviceElement, "modelNumber", false);
			dItem.deviceInfo.modelURL = GetChildElementValue(deviceElement, "modelURL", false);
			dItem.deviceInfo.serialNumber = GetChildElementValue(deviceElement, "serialNumber", false);
			dItem.deviceInfo.UDN = GetChildElementValue(deviceElement, "UDN", false);
			dItem.deviceInfo.presentationURL = GetChildElementValue(deviceElement, "presentationURL", false);
			
			Element serviceListElement = (Element) deviceElement.getElementsByTagName("serviceList").item(0);
			if( serviceListElement != null)
			{
				NodeList serviceElementList = serviceListElement.getElementsByTagName("service");
				for( int i=0; i<serviceElementList.getLength(); i++)
				{
					Element serviceElement = (Element) serviceElementList.item(i);
					ServiceInfo si = dItem.new ServiceInfo();
					si.serviceType = GetChildElementValue(serviceElement, "serviceType", false);
					si.serviceId = GetChildElementValue(serviceElement, "serviceId", false);
					si.controlURL = GetChildElementValue(serviceElement, "controlURL", false);
					si.eventSubURL = GetChildElementValue(serviceElement, "eventSubURL", false);
					si.SCPDURL = GetChildElementValue(serviceElement, "SCPDURL", false);
					dItem.deviceInfo.serviceInfoList.add(si);
				}
			}
			
			Element iconListElement = (Element) deviceElement.getElementsByTagName("iconList").item(0);
			if( iconListElement != null)
			{
				NodeList iconElementList = iconListElement.getElementsByTagName("icon");
				for( int i=0; i<iconElementList.getLength(); i++)
				{
					Element iconElement = (Element) iconElementList.item(i);
					IconInfo ii = dItem.new IconInfo();
					ii.mimeType = GetChildElementValue(iconElement, "mimeType", false);
					// A missing width, height or depth reads as "" and parseInt throws, so one
					// incomplete icon makes GetDevice return false and the whole Create return
					// null.
					ii.width = Integer.parseInt(GetChildElementValue(iconElement, "width", false));
					ii.height = Integer.parseInt(GetChildElementValue(iconElement, "height", false));
					ii.depth = Integer.parseInt(GetChildElementValue(iconElement, "depth", false));
					ii.url = GetChildElementValue(iconElement, "url", false);
					// URLs not starting with "http://" or "https://" are treated as relative, so
					// "icon.png" becomes URLBase + "/icon.png".
					if(!(ii.url.trim().toLowerCase(Locale.US).startsWith("http://") || ii.url.trim().toLowerCase(Locale.US).startsWith("https://")))
						ii.url = dItem.URLBase + (ii.url.trim().startsWith("/") ? ii.url.trim() : "/" + ii.url.trim());
					dItem.deviceInfo.iconInfoList.add(ii);
				}
			}
			
			return true;	        
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Reads the text content of the first descendant with the given name at any depth. A missing
	 * element, or any exception during the lookup, gives "" when failIfNull is false and throws a
	 * plain Exception when it is true.
	 */
	static String GetChildElementValue(Element parentElement, String elementName, boolean failIfNull) throws Exception
	{
		try
		{
			Node valueNode = parentElement.getElementsByTagName(elementName).item(0);
			if( valueNode != null)
				return valueNode.getTextContent();
		}
		catch(Exception e) {}
		
		if(failIfNull)
			throw new Exception();
		return "";
	}
}
