/*
 * Plain holder for one Wi-Fi access point's band, enabled flag, SSID, security mode and key. The
 * three-argument constructor sets band, SSID and key through the setters, leaving enabled false
 * and securityMode null; the no-argument constructor leaves every field at its default.
 */
package com.selrovik.android.service.core;

public class WiFiAP {
	private String ismBand;
	private boolean enabled;
	private String ssid;
	private String securityMode;
	private String securityKey;
	
	public WiFiAP(){
		
	}
	public WiFiAP(String _ismBand, String _ssid, String _securityKey){
		this.setIsmBand(_ismBand);
		this.setSsid(_ssid);
		this.setSecurityKey(_securityKey);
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
