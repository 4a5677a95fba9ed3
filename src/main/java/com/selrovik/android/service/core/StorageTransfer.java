/*
 * Holds a storage target, an auto-transfer setting and a transfer mode as strings, all null until
 * set. The constants list the expected storage types and modes, but the setters accept any string
 * without checking it.
 */
package com.selrovik.android.service.core;

public class StorageTransfer {

	public static final String SD_STORAGE_TYPE = "sdcard";
	public static final String USB_STORAGE_TYPE = "usb";
	public static final String TRANSFER_MODE_COPY = "copy";
	public static final String TRANSFER_MODE_CUT = "cut";
	private String StorageType;
	private String autoTransfer;
	private String transferMode;

	public String getStorageType() {
		return StorageType;
	}

	public void setStorageType(String storageType) {
		StorageType = storageType;
	}

	public String getAutoTransfer() {
		return autoTransfer;
	}

	public void setAutoTransfer(String autoTransfer) {
		this.autoTransfer = autoTransfer;
	}

	public String getTransferMode() {
		return transferMode;
	}

	public void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

}
