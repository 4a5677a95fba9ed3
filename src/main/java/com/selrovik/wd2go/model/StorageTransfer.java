/*
 * Holds a storage device's transfer settings as plain strings: storage type, whether transfer is
 * automatic, and the transfer mode.
 */
package com.selrovik.wd2go.model;

public class StorageTransfer {
	/**
	 * Expected values for the storage type; setStorageType does not check against them.
	 */
	public static final String USB_STORAGE_TYPE = "usb";
	public static final String SD_STORAGE_TYPE = "sdcard";
	//存储类型
	private String StorageType;
	//是否自动转存
	private String autoTransfer;
	//转存模式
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
