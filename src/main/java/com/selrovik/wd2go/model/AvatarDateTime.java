/*
 * Carries date and time settings (two NTP servers, a user NTP server, a datetime value, an NTP-on
 * flag, and a time zone name and offset) and passes them between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must use the same field order and types.
 * CREATOR is the entry point Android uses to rebuild instances.
 */
package com.selrovik.wd2go.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * this class mapped with the avatar datetime output
 */
public class AvatarDateTime implements Parcelable {
	String ntpsrv0;
	String ntpsrv1;
	String ntpsrv_user;
	long datetime;
	boolean ntpservice;
	String time_zone_name;
	String time_zone_offset;

	public AvatarDateTime() {
	}

	/**
	 * Leaves time_zone_offset null; set it with setTimeZoneOffset, or it is written to the parcel
	 * as null.
	 */
	public AvatarDateTime(long datetime, boolean ntpservice,
			String Ntpsrv0, String Ntpsrv1, String ntpsrv_user, String time_zone_name) {
		this.datetime = datetime;
		this.ntpservice = ntpservice;
		this.ntpsrv0 = Ntpsrv0;
		this.ntpsrv1 = Ntpsrv1;
		this.ntpsrv_user = ntpsrv_user;
		this.time_zone_name = time_zone_name;
	}

	public AvatarDateTime(Parcel in) {
		// read in the same order as writeToParcel writes
		ntpsrv0 = in.readString();
		ntpsrv1 = in.readString();
		ntpsrv_user = in.readString();
		datetime = in.readLong();
		// The boolean travels as an int, 1 or 0, and any nonzero value reads back as true.
		ntpservice = in.readInt() != 0;
		time_zone_name = in.readString();
		time_zone_offset = in.readString();
	}

	public void setNtpsrv0(String ntpsrv0) {
		this.ntpsrv0 = ntpsrv0;
	}
	
	public void setNtpsrv1(String ntpsrv1) {
		this.ntpsrv1 = ntpsrv1;
	}
	
	public void setNtpsrvUser(String ntpsrvUser) {
		this.ntpsrv_user = ntpsrvUser;
	}
	
	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}
	
	public void setNtpservice(boolean ntpservice) {
		this.ntpservice = ntpservice;
	}
	
	public void setTimeZoneName(String timeZoneName) {
		this.time_zone_name = timeZoneName;
	}
	
	public void setTimeZoneOffset(String timeZoneOffset) {
		this.time_zone_offset =timeZoneOffset;
	}
	
	public String getNtpsrv0() {
		return ntpsrv0;
	}

	public String getNtpsrv1() {
		return ntpsrv1;
	}

	public String getNtpsrvUser() {
		return ntpsrv_user;
	}

	public long getDatetime() {
		return datetime;
	}

	public boolean getNtpservice() {
		return ntpservice;
	}

	public String getTimeZoneName() {
		return time_zone_name;
	}

	public String getTimeZoneOffset() {
		return time_zone_offset;
	}

	/**
	 * Returns 0 because no file descriptors are written to the parcel.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ntpsrv0);
		dest.writeString(ntpsrv1);
		dest.writeString(ntpsrv_user);
		dest.writeLong(datetime);
		dest.writeInt(ntpservice ? 1 : 0);
		dest.writeString(time_zone_name);
		dest.writeString(time_zone_offset);
	}

	public static final Parcelable.Creator<AvatarDateTime> CREATOR = new Parcelable.Creator<AvatarDateTime>() {
		public AvatarDateTime createFromParcel(Parcel in) {
			return new AvatarDateTime(in);
		}

		// Returns an array whose slots are all null, for Android to fill.
		public AvatarDateTime[] newArray(int size) {
			return new AvatarDateTime[size];
		}
	};
}
