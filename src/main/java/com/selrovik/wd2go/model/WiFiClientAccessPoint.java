/*
 * Holds one Wi-Fi access point's details (SSID, MAC, signal strength, security mode and the
 * connected, trusted and remembered flags as strings) so they can be passed between Android
 * components as a Parcelable. The two field constructors fill different subsets, and the fields
 * they skip keep their defaults of null or 0. writeToParcel and the Parcel constructor must handle
 * the same seven fields in the same order, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.selrovik.wd2go.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WiFiClientAccessPoint implements Parcelable {
	String ssid;
	String mac;
	long signalStrength;
	String securityMode;

	/**
	 * Kept as strings rather than booleans; getIsConnected and getIsTrusted return them unchanged.
	 */
	String connected; // extra info
	String trusted;   // extra info
	String remembered;


	public WiFiClientAccessPoint() {
		super();
	}

	/**
	 * Leaves connected and trusted null.
	 */
	public WiFiClientAccessPoint(String ssid, String mac, long signalStrength, String securityMode, String remembered) {
		super();
		this.ssid = ssid;
		this.mac = mac;
		this.signalStrength = signalStrength;
		this.securityMode = securityMode;

		this.remembered = remembered;
	}
	
	/**
	 * Leaves signalStrength at 0 and securityMode and remembered null.
	 */
	public WiFiClientAccessPoint(String ssid, String mac, String connected, String trusted) {
		super();
		this.ssid = ssid;
		this.mac = mac;
		this.connected = connected;
		this.trusted = trusted;
	}

	/**
	 * Must read the same fields in the same order writeToParcel writes them: ssid, mac,
	 * signalStrength, securityMode, connected, trusted, remembered.
	 */
	public WiFiClientAccessPoint(Parcel in) {
		ssid = in.readString();
		mac = in.readString();
		signalStrength = in.readLong();
		securityMode = in.readString();
		connected = in.readString();
		trusted = in.readString();
		remembered = in.readString();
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

	public String getIsConnected() {
		return connected;
	}
        
	public String getIsTrusted() {
		return trusted;
	}        

    public String getRemembered() {
		return remembered;
	}

    public void setRemembered(String remembered) {
		this.remembered = remembered;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings are allowed here, since Parcel.writeString accepts null and readString
		// returns it.
		dest.writeString(ssid);
		dest.writeString(mac);
		dest.writeLong(signalStrength);
		dest.writeString(securityMode);
		dest.writeString(connected);
		dest.writeString(trusted);
		dest.writeString(remembered);
	}

	/**
	 * Android uses CREATOR to rebuild instances from a Parcel; newArray only allocates an empty
	 * typed array.
	 */
	public static final Parcelable.Creator<WiFiClientAccessPoint> CREATOR = new Parcelable.Creator<WiFiClientAccessPoint>() {
		@Override
		public WiFiClientAccessPoint createFromParcel(Parcel in) {
			return new WiFiClientAccessPoint(in);
		}

		@Override
		public WiFiClientAccessPoint[] newArray(int size) {
			return new WiFiClientAccessPoint[size];
		}
	};
}
