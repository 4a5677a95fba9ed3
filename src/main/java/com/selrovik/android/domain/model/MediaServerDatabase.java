/*
 * Carries a media server's database state between Android components as a Parcelable: a version
 * string, an update timestamp, counts of music tracks, pictures and videos, and a scanning flag.
 * Callers either pass all values to the full constructor or start from the empty constructor and
 * use the setters. writeToParcel and the Parcel constructor must handle the fields in the same
 * order, and CREATOR links that constructor to the framework so instances can be rebuilt on the
 * receiving side.
 */
package com.selrovik.android.domain.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaServerDatabase implements Parcelable {

	String version;
	long time_db_update;
	long music_tracks;
	long pictures;
	long videos;
	boolean scan_in_progress;

	public MediaServerDatabase() {
	}

	/**
	 * Arguments map in order to version, update time, music count, picture count, video count and
	 * scan flag; super() only calls Object's constructor.
	 */
	public MediaServerDatabase(String version, long time, long music, long pictures, long videos,
			boolean scan_in_progress) {
		super();

		this.version = version;
		time_db_update = time;
		music_tracks = music;
		this.pictures = pictures;
		this.videos = videos;

		this.scan_in_progress = scan_in_progress;
	}

	/**
	 * Used when creating an instance from Parcel
	 * 
	 * @param in
	 */
	public MediaServerDatabase(Parcel in) {
		// Reads must follow writeToParcel's order exactly; a field added to one method must go in
		// the same position in the other, or every later value is read into the wrong field.
		this.version = in.readString();
		this.time_db_update = in.readLong();
		this.music_tracks = in.readLong();
		this.pictures = in.readLong();
		this.videos = in.readLong();

		// The flag travels as an int: writeToParcel writes 1 for true and 0 for false, and any
		// nonzero value reads back as true.
		this.scan_in_progress = in.readInt() != 0;
	}

	public void setTime(long time) {
		time_db_update = time;
	}

	public void setMusic(long music) {
		music_tracks = music;
	}

	public void setPictures(long pic) {
		pictures = pic;
	}

	public void setVideos(long vid) {
		videos = vid;
	}

	public void setScanning(boolean state) {
		scan_in_progress = state;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getTime() {
		return time_db_update;
	}

	public long getMusic() {
		return music_tracks;
	}

	public String getVersion() {
		return version;
	}

	public long getPictures() {
		return pictures;
	}

	public long getVideos() {
		return videos;
	}

	public boolean isScanning() {
		return scan_in_progress;
	}

	@Override
	public int describeContents() {
		// Zero declares that the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(version);
		dest.writeLong(time_db_update);
		dest.writeLong(music_tracks);
		dest.writeLong(pictures);
		dest.writeLong(videos);
		dest.writeInt(scan_in_progress ? 1 : 0);
	}

	public static final Parcelable.Creator<MediaServerDatabase> CREATOR = new Parcelable.Creator<MediaServerDatabase>() {
		public MediaServerDatabase createFromParcel(Parcel in) {
			return new MediaServerDatabase(in);
		}

		public MediaServerDatabase[] newArray(int size) {
			return new MediaServerDatabase[size];
		}
	};

}
