/*
 * Carries a date-time value with a flag, three server strings and a time-zone name, and moves it
 * between processes through Android's Parcel. writeToParcel and the Parcel constructor must agree
 * on field order, and CREATOR is what the platform uses to rebuild instances on the receiving
 * side.
 */
package com.selrovik.android.domain.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AvatarDateTime implements Parcelable {
    long datetime;
    boolean ntpservice;
    String ntpsrv0;
    String ntpsrv1;
    String ntpsrv_user;
    String time_zone_name;

    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static and
     * named CREATOR; it rebuilds single instances through the Parcel constructor and allocates
     * empty arrays.
     */
    public static final Parcelable.Creator<AvatarDateTime> CREATOR = new Parcelable.Creator<AvatarDateTime>() {
        public AvatarDateTime createFromParcel(Parcel in) {
            return new AvatarDateTime(in);
        }

        public AvatarDateTime[] newArray(int size) {
            return new AvatarDateTime[size];
        }
    };

    public AvatarDateTime() {
    }

    public AvatarDateTime(long datetime, boolean ntpservice, String ntpsrv0, String ntpsrv1, String ntpsrv_user, String time_zone_name) {
        this.datetime = datetime;
        this.ntpservice = ntpservice;
        this.ntpsrv0 = ntpsrv0;
        this.ntpsrv1 = ntpsrv1;
        this.ntpsrv_user = ntpsrv_user;
        this.time_zone_name = time_zone_name;
    }

    // Read in the same order as writeToParcel writes
    public AvatarDateTime(Parcel in) {
        // The order is ntpsrv0, ntpsrv1, ntpsrv_user, datetime, the flag as an int, then
        // time_zone_name; reading any field out of place shifts every later value.
        ntpsrv0 = in.readString();
        ntpsrv1 = in.readString();
        ntpsrv_user = in.readString();
        datetime = in.readLong();
        // The boolean travels as an int, 1 for true and 0 for false, so any nonzero value reads
        // back as true.
        ntpservice = in.readInt() != 0;
        time_zone_name = in.readString();
    }

    public void setNtpsrv1(String ntpsrv1){
        this.ntpsrv1=ntpsrv1;
    }

    public void setNtpsrv0(String ntpsrv0){
        this.ntpsrv0=ntpsrv0;
    }

    public void setNtpsrvUser(String ntpsrv_user){
        this.ntpsrv_user=ntpsrv_user;
    }

    public void setDatetime(long datetime){
        this.datetime=datetime;
    }

    public void setNtpservice(boolean ntpservice){
        this.ntpservice=ntpservice;
    }

    public void setTimeZoneName(String time_zone_name){
        this.time_zone_name=time_zone_name;
    }

    public String getNtpsrv1() {
        return ntpsrv1;
    }

    public String getNtpsrv0() {
        return ntpsrv0;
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


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ntpsrv0);
        out.writeString(ntpsrv1);
        out.writeString(ntpsrv_user);
        out.writeLong(this.datetime);
        out.writeInt(this.ntpservice ? 1 : 0);
        out.writeString(this.time_zone_name);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

}
