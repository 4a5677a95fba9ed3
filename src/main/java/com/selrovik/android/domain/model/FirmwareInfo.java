/*
 * Holds a device's firmware details and two upgrade flags, and passes them between Android
 * components as a Parcel. It is filled either by the all-fields constructor or field by field
 * through setters, and the two flag setters parse text. writeToParcel and the Parcel constructor
 * must keep the same field order, with each flag carried as an int.
 */
package com.selrovik.android.domain.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
* <h1>FirmwareInfo</h1>
* Store firmware information
*/
public class FirmwareInfo implements Parcelable {

    /**
     * Package-private, so other classes in this package can read and write these fields without
     * going through the setters.
     */
    String version;
    String name;
    String description;
    long package_build_time;
    long last_upgrade_time;
    boolean firmware_update_available;
    boolean upgrades_available;
    String upgrades_message;
    
    
    /**
     * Leaves the strings null, both times 0 and both flags false until setters run.
     */
    public FirmwareInfo(){}
    
    /**
     * Takes name before version, the reverse of the field declarations, so positional arguments
     * must follow this parameter order.
     */
    public FirmwareInfo(String name, String version, String description, 
                        long package_build_time, long last_upgrade_time, 
                        boolean firmware_update_available, 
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
     * Reads in the order writeToParcel writes; each flag is true for any nonzero int, so 1 comes
     * back as true and 0 as false.
     */
    public FirmwareInfo(Parcel parcel) {
        this.name = parcel.readString();
        this.version = parcel.readString();
        this.description = parcel.readString();
        this.package_build_time = parcel.readLong();
        this.last_upgrade_time = parcel.readLong();
        this.firmware_update_available = parcel.readInt() != 0;
        this.upgrades_available = parcel.readInt() != 0;
        this.upgrades_message = parcel.readString();
    }
    
    public void setVersion(String version){
        this.version = version;
    }
    
    public void setName(String name){
        this.name = name;
    }
    
    public void setDescription(String description){
        this.description = description;
    }
    
    public void setBuildTime(long package_build_time){
        this.package_build_time = package_build_time;
    }

    public void setUpgradeTime(long last_upgrade_time){
        this.last_upgrade_time = last_upgrade_time;
    }

    /**
     * Only the text "true", in any case, sets the flag; null, "false", "1" or "yes" all clear it.
     */
    public void setUpdateAvailable(String firmware_update_available){
        if(firmware_update_available != null && firmware_update_available.equalsIgnoreCase("true")){
            this.firmware_update_available = true;
        }else{
            this.firmware_update_available = false;
        }
    }

    /**
     * Parses its text the same way as setUpdateAvailable, but sets the upgrades flag.
     */
    public void setUpgradesAvailable(String upgrades_available){
        if(upgrades_available != null && upgrades_available.equalsIgnoreCase("true")){
            this.upgrades_available = true;
        }else{
            this.upgrades_available = false;
        }
    }

    public void setMessage(String upgrades_message){
        this.upgrades_message = upgrades_message;
    }
    
    public String getVersion(){
        return this.version;
    }
    
    public String getName(){
        return this.name;
    }
    
    public String getDescription(){
        return this.description;
    }
    
    /**
     * Returns package_build_time; several getters and setters use names that differ from their
     * fields.
     */
    public long getBuildTime(){
        return this.package_build_time;
    }
    
    public long getUpgradeTime(){
        return this.last_upgrade_time;
    }
    
    public boolean getUpdateAvailable(){
        return this.firmware_update_available;
    }

    public boolean getUpgradesAvailable(){
        return this.upgrades_available;
    }

    public String getMessage(){
        return this.upgrades_message;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * <p>Parcel orders: String name, String version, String description, 
     *                           long package_build_time, long last_upgrade_time,
     *                           boolean firmware_update_available, boolean upgrades_available,
     *                           String upgrades_message;<p/>
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(version);
        dest.writeString(description);
        dest.writeLong(package_build_time);
        dest.writeLong(last_upgrade_time);
        dest.writeInt(firmware_update_available ? 1 : 0);
        dest.writeInt(upgrades_available ? 1 : 0);
        dest.writeString(upgrades_message);
    }
    
    /**
     * Recreates instances through the Parcel constructor; newArray returns an array of the
     * requested size with every slot null.
     */
    public static final Parcelable.Creator<FirmwareInfo> CREATOR = 
        new Parcelable.Creator<FirmwareInfo>() {
        public FirmwareInfo createFromParcel(Parcel pc) {
            return new FirmwareInfo(pc);
        }
        
        public FirmwareInfo[] newArray(int size) {
            return new FirmwareInfo[size];
        }
    };
}
