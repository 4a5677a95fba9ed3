package com.selrovik.wd2go.core;

/**
 * Read-only connectivity queries; nothing here changes network state.
 */
public interface NetworkManager {
	/**
	 * Whether it has wifi connection or not
	 */
	public boolean hasWifi();

	/**
	 * Whether it has mobile(2G/3G) connection or not
	 */
	public boolean isMobile();

	/**
	 * Whether it has any connection or not
	 */
	public boolean hasConnectivity();
	
	/**
	 * get wifi SSID
	 */
	public String getWifiSSID();
}
