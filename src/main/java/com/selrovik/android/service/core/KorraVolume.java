package com.selrovik.android.service.core;

/**
 * A volume of a Korra device as its volumes call lists it: id, base path (e.g. "/shares/SDCard")
 * and storage type (e.g. "SDCARD", "USB").
 */
public class KorraVolume {
    private final String mVolumeId;
    private final String mBasePath;
    private final String mStorageType;

    public KorraVolume(String volumeId, String basePath, String storageType) {
        this.mVolumeId = volumeId;
        this.mBasePath = basePath;
        this.mStorageType = storageType;
    }

    public String getVolumeId() {
        return mVolumeId;
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getStorageType() {
        return mStorageType;
    }
}
