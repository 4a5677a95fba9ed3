/*
 * Describes a Wi-Fi access point: SSID, MAC, signal strength, security mode and key, plus
 * remembered, connected and trusted states kept as strings, not booleans. The two value
 * constructors fill different subsets, one with signal and security data and one with connection
 * and trust state; the remaining fields stay null or 0. All eight fields, including the security
 * key, go through the parcel in the same fixed order in both directions.
 */
package com.selrovik.android.domain.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WiFiClientAccessPoint implements Parcelable {

	String ssid;
	String mac;
	long signalStrength;
	String securityMode;
	String securityKey;
	String remembered;
	String connected;
	String trusted;
	

	public WiFiClientAccessPoint() {
	}

	/**
	 * Sets SSID, MAC, signal, security mode and remembered; connected, trusted and securityKey
	 * stay null.
	 */
	public WiFiClientAccessPoint(String ssid, String mac, long signal, String security, String remembered) {
		super();

		this.ssid = ssid;
		this.mac = mac;
		this.signalStrength = signal;
		this.securityMode = security;
		this.remembered = remembered;
	}
	
	/**
	 * Sets connected and trusted; signalStrength stays 0, and securityMode and remembered stay
	 * null.
	 */
	public WiFiClientAccessPoint(String ssid, String mac, String connection, String trust) {
		super();

		this.ssid = ssid;
		this.mac = mac;
		this.connected = connection;
		this.trusted = trust;
	}

	/**
	 * Used when creating an instance from Parcel
	 * 
	 * @param in
	 */
	public WiFiClientAccessPoint(Parcel in) {
		// The order matches writeToParcel; null strings survive the trip because writeString and
		// readString carry nulls.
		this.ssid = in.readString();
		this.mac = in.readString();
		this.signalStrength = in.readLong();
		this.securityMode = in.readString();
		this.securityKey = in.readString();
		this.remembered = in.readString();
		this.connected = in.readString();
		this.trusted = in.readString();
	}

	public String getSSID() {
		return ssid;
	}

	public String getMAC() {
		return mac;
	}

	public long getSignalStrength() {
		return signalStrength;
	}

	public String getSecurityMode() {
		return securityMode;
	}
	
	/**
	 * No constructor takes the key, so this setter is its only entry point; once set, the key is
	 * included in every parcel written.
	 */
	public void setSecurityKey(String key) {
		securityKey = key;
	}	
	
	public String getSecurityKey() {
		return securityKey;
	}
	
	/**
	 * Returns the stored string unchanged; the caller must interpret its value.
	 */
	public String getIsConnected() {
		return connected;
	}
	
	public void setConnected(String cn) {
		connected = cn;
	}
	
	public String getIsTrusted() {
		return trusted;
	}
	
	public String getRemembered() {
		return remembered;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ssid);
		dest.writeString(mac);
		dest.writeLong(signalStrength);
		dest.writeString(securityMode);
		dest.writeString(securityKey);
		dest.writeString(remembered);
		dest.writeString(connected);
		dest.writeString(trusted);
	}

	public static final Parcelable.Creator<WiFiClientAccessPoint> CREATOR = new Parcelable.Creator<WiFiClientAccessPoint>() {
		public WiFiClientAccessPoint createFromParcel(Parcel in) {
			return new WiFiClientAccessPoint(in);
		}

		public WiFiClientAccessPoint[] newArray(int size) {
			return new WiFiClientAccessPoint[size];
		}
	};

}
