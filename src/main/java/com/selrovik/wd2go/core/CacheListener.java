/*
 * Callbacks reporting cache and download sizes for a device, each returning a boolean.
 */
package com.selrovik.wd2go.core;

public interface CacheListener {
	boolean onCached(String deviceId, long currentSize);
	boolean onPreDownload(String deviceId, long maxSize, long currentSize);
	boolean onProgress(String deviceId, long currentSize, long totalSize);
}
