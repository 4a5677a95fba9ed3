/*
 * Holds storage figures as longs: total capacity, used space, and photo, music, video and other
 * sizes, and passes them between components as a Parcelable. Free space is not stored but computed
 * from total and usage on each call. The code never checks that the category sizes add up to
 * usage. The Parcel constructor reads the six longs in the order writeToParcel writes them.
 */
package com.selrovik.android.domain.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageUsage implements Parcelable {
	
	long totalSize;
	long usageSize;
	
	long photosSize;
	long musicSize;
	long videoSize;	
	long otherSize;		
	

	public StorageUsage() {
	}

	/**
	 * Arguments map in order to total, usage, photos, music, video and other.
	 */
	public StorageUsage(long total, long usage, long pic, long mus, long vid, long other) {
		super();

		this.totalSize = total;
		this.usageSize = usage;		
		this.photosSize = pic;
		this.musicSize = mus;
		this.videoSize = vid;	
		this.otherSize = other;
	}

	/**
	 * Used when creating an instance from Parcel
	 * 
	 * @param in
	 */
	public StorageUsage(Parcel in) {
		// The read order must match writeToParcel line for line, since every field is a long and a
		// swap would go undetected.
		this.totalSize = in.readLong();		
		this.usageSize = in.readLong();
		
		this.photosSize = in.readLong();
		this.musicSize = in.readLong();
		this.videoSize = in.readLong();		
		this.otherSize = in.readLong();
	}

	
	public void setTotalSize(long size) {
		totalSize = size;		
	}
	
	public void setUsageSize(long size) {
		usageSize = size;		
	}
	
	public void setPhotosSize(long size) {
		photosSize = size;
	}
	
	public void setMusicSize(long size) {
		musicSize = size;
	}
	
	public void setVideoSize(long size) {
		videoSize = size;
	}
	
	public void setOtherSize(long size) {
		otherSize = size;
	}
	
	public long getTotalSize() {
		return totalSize;
	}
	
	public long getUsageSize() {
		return usageSize;
	}
	
	/**
	 * Computed on each call and not clamped: total 1000 and usage 750 give 250, and usage 1200
	 * against total 1000 gives -200.
	 */
	public long getFreeSize() {
		return (getTotalSize() - getUsageSize());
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
	
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the contract the Parcel constructor depends on.
		dest.writeLong(totalSize);
		dest.writeLong(usageSize);
		dest.writeLong(photosSize);
		dest.writeLong(musicSize);
		dest.writeLong(videoSize);
		dest.writeLong(otherSize);
	}
	
	public static final Parcelable.Creator<StorageUsage> CREATOR = new Parcelable.Creator<StorageUsage>() {
		public StorageUsage createFromParcel(Parcel in) {
			return new StorageUsage(in);
		}

		public StorageUsage[] newArray(int size) {
			return new StorageUsage[size];
		}
	};

}
