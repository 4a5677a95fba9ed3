package com.selrovik.wd2go.core;

import com.selrovik.wd2go.ResponseException;

public interface ScreenRefreshListener {
	/**
	 * refresh the UI
	 * 
	 * @param path
	 *            the folder path
	 */
	public void onRefresh(final String path);

	/**
	 * refresh the device list
	 */
	public void onRefreshDevices();
	
	/**
	 * Errors reach the listener here; the refresh callbacks carry none.
	 */
	public void onException(final ResponseException exception);
}
