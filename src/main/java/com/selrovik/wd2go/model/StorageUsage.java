/*
 * Carries a storage volume's total and used sizes plus a breakdown into photos, music, video and
 * other, and passes it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor handle the six longs in the same order, and CREATOR routes unparcelling into that
 * constructor.
 */
package com.selrovik.wd2go.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageUsage implements Parcelable {
    long totalSize;
    long usageSize;

    long photosSize;
    long musicSize;
    long videoSize;

    long otherSize;
    
    /**
     * Leaves every size at zero until the setters are called.
     */
    public StorageUsage(){
    }

    public StorageUsage(long total, long usage, long photos, long music,
            long video, long other) {
        totalSize = total;
        usageSize = usage;
        photosSize = photos;
        musicSize = music;
        videoSize = video;
        otherSize = other;
    }
    
    /**
     * Reads in exactly the order writeToParcel writes; reordering either side would shift values
     * into the wrong fields.
     */
    public StorageUsage(Parcel p){
        totalSize = p.readLong();
        usageSize = p.readLong();
        photosSize = p.readLong();
        musicSize = p.readLong();
        videoSize = p.readLong();
        otherSize = p.readLong();
    }
    
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setUsageSize(long usageSize) {
        this.usageSize = usageSize;
    }
    
    public void setPhotosSize(long photosSize) {
        this.photosSize = photosSize;
    }
    
    public void setMusicSize(long musicSize) {
        this.musicSize = musicSize;
    }
    
    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }
    
    public void setOtherSize(long otherSize) {
        this.otherSize = otherSize;
    }
    
    public long getTotalSize() {
        return totalSize;
    }

    public long getUsageSize() {
        return usageSize;
    }

    /**
     * Computed, not stored: total 1000 and usage 400 give 600; nothing stops the result going
     * negative when usage exceeds total.
     */
    public long getFreeSize() {
        return getTotalSize() - getUsageSize();
    }

    public long getOtherSize() {
        return otherSize;
    }

    public long getPhotosSize() {
        return photosSize;
    }

    public long getMusicSize() {
        return musicSize;
    }

    public long getVideoSize() {
        return videoSize;
    }
    
    /**
     * Required by Parcelable for recreating single instances and arrays.
     */
    public static final Parcelable.Creator<StorageUsage> CREATOR = new Parcelable.Creator<StorageUsage>() {
        public StorageUsage createFromParcel(Parcel in) {
            return new StorageUsage(in);  
        }
        
        public StorageUsage[] newArray(int size) {
            return new StorageUsage[size];  
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(totalSize);
        dest.writeLong(usageSize);
        dest.writeLong(photosSize);
        dest.writeLong(musicSize);
        dest.writeLong(videoSize);
        dest.writeLong(otherSize);
    }
}
