/*
 * Queries for connection state, network type and the current Wi-Fi SSID.
 */
package com.selrovik.wd2go.photoviewer.app;

public interface NetworkManager {
	boolean hasConnectivity();
	boolean hasWifi();
	boolean isMobile();

	String getWifiSSID();
}
