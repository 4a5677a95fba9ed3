/*
 * Holds a device's firmware details (name, version, description, build and upgrade times, two
 * availability flags and an upgrade message) and implements Parcelable so it can be written into
 * an Android Parcel and rebuilt from one. The Parcel constructor and writeToParcel must handle the
 * same fields in the same order. The boolean setters take strings: only the text "true", in any
 * letter case, sets a flag.
 */
package com.selrovik.wd2go.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FirmwareInfo implements Parcelable {
    
    String name;
    String version;
    String description;
    long package_build_time;
    long last_upgrade_time;
    boolean firmware_update_available;
    boolean upgrades_available;
    String upgrades_message;
    
    public FirmwareInfo() {
        
    }
    public FirmwareInfo(String name, String version, String description, long package_build_time, long last_upgrade_time,boolean firmware_update_available,
            boolean upgrades_available, String upgrades_message) {
        super();
        this.name = name;
        this.version = version;
        this.description = description;
        this.package_build_time = package_build_time;
        this.last_upgrade_time = last_upgrade_time;
        this.firmware_update_available = firmware_update_available;
        this.upgrades_available = upgrades_available;
        this.upgrades_message = upgrades_message;
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering, adding or
     * removing a field on one side only shifts every later read onto the wrong value.
     */
    public FirmwareInfo(Parcel in) {
        super();
        this.name = in.readString();
        this.version = in.readString();
        this.description = in.readString();
        this.package_build_time = in.readLong();
        this.last_upgrade_time = in.readLong();
        // Restore the availability flags, written as 1 or 0 ints.
        this.firmware_update_available = in.readInt() != 0;
        this.upgrades_available = in.readInt() != 0;
        this.upgrades_message = in.readString();
    }
    
    /**
     * Android finds this factory through the public static field named CREATOR when it unparcels a
     * FirmwareInfo, so the field name must stay as it is.
     */
    public static final Parcelable.Creator<FirmwareInfo> CREATOR = new Parcelable.Creator<FirmwareInfo>() {
        public FirmwareInfo createFromParcel(Parcel in) {
            return new FirmwareInfo(in);
        }

        public FirmwareInfo[] newArray(int size) {
            return new FirmwareInfo[size];
        }
    };

    public void setVersion(String version) {
        this.version = version;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setBuildTime(long buildTime) {
        this.package_build_time = buildTime;
    }
    public void setUpgradeTime(long upgradeTime) {
        this.last_upgrade_time = upgradeTime;
    }
    /**
     * A null value, "false", "1" or "yes" all clear the flag. A missing value therefore reads as
     * no update available rather than causing an error.
     */
    public void setUpdateAvailable(String updateValue) {
    	if ((updateValue != null) && (updateValue.equalsIgnoreCase("true"))) {
    		this.firmware_update_available = true;
    	} else {
    		this.firmware_update_available = false;
    	}
    }
    /**
     * Parses the string with the same rule as setUpdateAvailable: only a case-insensitive "true"
     * sets the flag.
     */
    public void setUpgradesAvailable(String updateValue) {
    	if ((updateValue != null) && (updateValue.equalsIgnoreCase("true"))) {
	   		this.upgrades_available = true;
    	} else {
    		this.upgrades_available = false;
    	}
    }
    public void setMessage(String message) {
        this.upgrades_message = message;
    }
    
    public String getVersion() {
        return version;
    }
    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
    public long getBuildTime() {
        return package_build_time;
    }
    public long getUpgradeTime() {
        return last_upgrade_time;
    }
    public boolean getUpdateAvailable() {
        return firmware_update_available;
    }
    public boolean getUpgradesAvailable() {
        return upgrades_available;
    }
    public String getMessage() {
        return upgrades_message;
    }
    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors, since every field is a string, a long
        // or a flag.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
       // The order of these writes is the parcel layout that the Parcel constructor depends on.
       // Null strings are written as they are and read back as null.
       dest.writeString(name);
       dest.writeString(version);
       dest.writeString(description);
       dest.writeLong(package_build_time);
       dest.writeLong(last_upgrade_time);
       // Each flag goes out as 1 or 0 so the constructor can rebuild it by testing the int against
       // zero.
       dest.writeInt(firmware_update_available ? 1 : 0);
       dest.writeInt(upgrades_available ? 1 : 0);
       dest.writeString(upgrades_message);
    }
}
