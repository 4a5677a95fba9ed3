/*
 * Holds the settings of one Wi-Fi access point: band, SSID, on state, security mode and key, each
 * behind a plain getter and setter.
 */
package com.selrovik.wd2go.model;

public class WiFiAP {
	private String ismBand = null;
	private String ssid = null;
	private boolean enabled = false;
	private String securityMode = null;
	private String securityKey = null;

	public WiFiAP() {

	}

	/**
	 * Leaves enabled false and securityMode null; set those through their setters.
	 */
	public WiFiAP(String ismBand, String ssid, String securityKey) {
		this.setIsmBand(ismBand);
		this.setSsid(ssid);
		this.setSecurityKey(securityKey);
	}

	public String getIsmBand() {
		return ismBand;
	}

	public void setIsmBand(String ismBand) {
		this.ismBand = ismBand;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getSecurityMode() {
		return securityMode;
	}

	public void setSecurityMode(String securityMode) {
		this.securityMode = securityMode;
	}

	public String getSecurityKey() {
		return securityKey;
	}

	public void setSecurityKey(String securityKey) {
		this.securityKey = securityKey;
	}
}
