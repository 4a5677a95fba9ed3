/*
 * Models a file or folder entry, local or on a device, with its path, name, dates, size, flags and
 * owning Device. Only a subset of fields survives parceling, so a rebuilt instance lacks its
 * device, object ids and flags. Equality and hashing use path, folder flag, modified date and
 * size. isRoot compares the path, after FileUtils strips the object id, against device-specific
 * roots. getDiskKey builds MD5 cache keys from path and modified date.
 */
package com.selrovik.android.domain.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.selrovik.android.domain.util.FileUtils;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.MimeTypeUtils;
import com.selrovik.android.domain.util.StringUtils;

import java.io.File;

public class WdFile extends DatabaseBean implements Parcelable {
    private static final String tag = Log.getTag(WdFile.class);
    public String fullPath;
    public String name;
    public String googleNameLength;
    public boolean isFolder;
    public long modifiedDate;
    public long createdDate;
    public long updateDate;
    /**
     * Starts at -1 from this initializer; the Parcel constructor and copyTo overwrite it with the
     * source value.
     */
    public long size = -1;
    public boolean isReadOnly = false;
    public boolean isHDimage = false;
    public boolean is_linked = false;
    public boolean isSMBAvailable = false;
    public boolean shareAccessLocked = false;
    public String thumbnailUrl;
    public boolean isLocalFile;
    public String downloadPath;
    public File mFile;
    public String targetPath;
    public boolean deleted;
    private ItemViewProp itemProp;
    public String streamUrl;
    public String objectId;
    public String parentObjectId;

    public String uploadPathObjectId;
    public String activityType;
    public String breadcrumbType;

    public Device mDevice;

    public String shareTypeDescription;



    private WdFile parent;
    @Override
    public String getTableName() {
        return null;
    }

    /**
     * Both this constructor and the breadcrumb constructor set activityType to "Download", but the
     * Device-based constructor leaves it null.
     */
    public WdFile() {
        this.isFolder = false;
        this.isLocalFile = false;
        this.activityType = "Download";
    }

    /**
     * Used when creating an instance from Parcel
     *
     * @param in
     */
    public WdFile(Parcel in) {
        // Only id, fullPath, downloadPath, name, isFolder, the three dates, size and
        // googleNameLength round-trip. mDevice, objectId, streamUrl and all other flags come back
        // as defaults, and activityType is reset to "Download" whatever it was before.
        this.id = in.readString();
        this.fullPath = in.readString();
        this.downloadPath = in.readString();
        this.name = in.readString();
        this.isFolder = in.readInt() != 0;
        this.modifiedDate = in.readLong();
        this.createdDate = in.readLong();
        this.updateDate = in.readLong();
        this.size = in.readLong();
        this.googleNameLength = in.readString();
        this.activityType = "Download";
        this.isLocalFile = false;
    }

    /**
     * Sets no activityType or isFolder, so they stay null and false.
     */
    public WdFile(Device aDevice, String anEntityId, String a_objectId, String a_parentObjectId) {
        this.mDevice = aDevice;
        this.fullPath = anEntityId;
        this.objectId = a_objectId;
        this.parentObjectId = a_parentObjectId;
    }

    public WdFile(String anEntityId, String breadcrumbType) {
        this.fullPath = anEntityId;
        this.breadcrumbType = breadcrumbType;
        this.activityType = "Download";
    }

    public boolean isAvatarSDCardPath() {
        Device device = mDevice;
        // The object id is stripped from fullPath before the exact match, so only the bare path
        // "/Public/SD Card Imports" on an avatar device counts.
        String entityId = FileUtils.removeObjectId(fullPath);
        return device != null && device.isAvatarDevice()
                && StringUtils.isEquals("/Public/SD Card Imports", entityId);
    }

    public boolean isRoot() {
        Device device = mDevice;
        // With no device, no root can be determined, so the method logs a warning and reports
        // false instead of throwing.
        if(device == null) {
            Log.w(tag, "This WdFile's mDevice is null!");
            return false;
        }
        String entityId = FileUtils.removeObjectId(fullPath);
        if (device.isAvatarDevice()) {
            // Both branches treat "/Public" as root, whatever the user name; any other avatar path
            // still falls through to the getRoot comparison below.
            if (StringUtils.isEquals("admin", device.deviceUserName)) {
                if (StringUtils.isEquals("/Public", entityId)) {

                    return true;
                }
            } else {
                if (StringUtils.isEquals("/Public", entityId)) {

                    return true;
                }
            }
        } else if (device.isSDCard()) {
            String[] sdcardArray = FileUtils.getSdcards(true, true);
            // SD card roots are checked only when exactly two card paths come back, matching the
            // parent of either one; any other count falls through to getRoot.
            if (sdcardArray.length == 2) {
                return FileUtils.getParent(sdcardArray[0]).equals(entityId) || FileUtils.getParent(sdcardArray[1]).equals(entityId);
            }
        }
        if (device.getRoot().equals(entityId)) {
            return true;
        }
        return false;
    }

    public void setParent(WdFile parent){
        this.parent = parent;
    }

    public void copyTo(WdFile file) {
        // A null target is ignored. updateDate, thumbnailUrl, the read-only, HD, linked and SMB
        // flags, itemProp, parent and breadcrumbType are not copied.
        if (file != null) {
            file.id = this.id;
            file.fullPath = this.fullPath;
            file.downloadPath = this.downloadPath;
            file.name = this.name;
            file.isFolder = this.isFolder;
            file.modifiedDate = this.modifiedDate;
            file.createdDate = this.createdDate;
            file.size = this.size;
            file.mDevice = this.mDevice;
            file.objectId = this.objectId;
            file.parentObjectId = this.parentObjectId;
            file.activityType = this.activityType;
            file.uploadPathObjectId = this.uploadPathObjectId;
            file.streamUrl = this.streamUrl;
            file.googleNameLength = this.googleNameLength;
        }
    }

    @Override
    public String toString() {
        return "WdFile [fullPath=" + fullPath + ", name=" + name + ", isFolder=" + isFolder + ", modifiedDate="
                + modifiedDate + ",size=" + size + "]";
    }

    /**
     * Method with which the object passes its variables to a Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field by field.
        dest.writeString(id);
        dest.writeString(fullPath);
        dest.writeString(downloadPath);
        dest.writeString(name);
        dest.writeInt(isFolder ? 1 : 0);
        dest.writeLong(modifiedDate);
        dest.writeLong(createdDate);
        dest.writeLong(updateDate);
        dest.writeLong(size);
        dest.writeString(googleNameLength);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the mDevice
     */
    public Device getDevice() {
        return mDevice;
    }

    /**
     * @param aDevice the device to set
     */
    public void setDevice(Device aDevice) {
        this.mDevice = aDevice;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects hash alike. 1231 and 1237 are the
        // values Boolean.hashCode uses, and each long is folded by XORing its high and low 32
        // bits.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fullPath == null) ? 0 : fullPath.hashCode());
        result = prime * result + (isFolder ? 1231 : 1237);
        result = prime * result + (int) (modifiedDate ^ (modifiedDate >>> 32));
        result = prime * result + (int) (size ^ (size >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also accepts subclasses, so a subclass instance with the same four fields
        // compares equal.
        if (!(obj instanceof WdFile))
            return false;
        WdFile other = (WdFile) obj;
        if (fullPath == null) {
            if (other.fullPath != null)
                return false;
        } else if (!fullPath.equals(other.fullPath))
            return false;
        if (isFolder != other.isFolder)
            return false;
        if (modifiedDate != other.modifiedDate)
            return false;
        if (size != other.size)
            return false;
        return true;
    }

    @Override
    public ContentValues toContentValues() {
        return new ContentValues();
    }

    public static final Parcelable.Creator<WdFile> CREATOR = new Parcelable.Creator<WdFile>() {
        public WdFile createFromParcel(Parcel in) {
            return new WdFile(in);
        }

        public WdFile[] newArray(int size) {
            return new WdFile[size];
        }
    };

    public ItemViewProp getItemProp() {
        return itemProp;
    }

    public void setItemProp(ItemViewProp itemProp) {
        this.itemProp = itemProp;
    }

    public static class ItemViewProp {
        public String fileInfo;
        public boolean isShowFullData;
        public boolean isShowBoomPanel;
        public boolean isLoadThumbnail;
        public String tagMD5;
        public int resId;
        public String mimeType;
    }

    public boolean isMusic() {
        // The MIME type is looked up from fullPath, not from any stored mimeType.
        return MimeTypeUtils.isAudio(MimeTypeUtils.getMimeType(fullPath));
    }

    public long getCreatedDate() {
        // Zero means no creation date, so the modified date stands in: createdDate 0 and
        // modifiedDate 1700 returns 1700.
        if (this.createdDate == 0L)
            return this.modifiedDate;

        return this.createdDate;
    }

    public String getDiskKey(String deviceId, int nEvent) {
        // Folder keys add nEvent, so the same folder gets a new key per event. For fullPath "/a",
        // modifiedDate 5 and deviceId "d", a folder with nEvent 2 hashes "/a5d2" while a file
        // hashes "/a5d".
        if (isFolder)
            return StringUtils.md5(fullPath + modifiedDate + deviceId + nEvent);
        else
            return StringUtils.md5(fullPath + modifiedDate + deviceId);
    }

    private String thumbnailTranscode;

    public String getThumbnailTranscode() {
        // The default is filled in lazily, so setting null or an empty string brings back "tn96s1"
        // on the next read.
        if (StringUtils.isEmpty(thumbnailTranscode)) {
            thumbnailTranscode = "tn96s1";
        }
        return thumbnailTranscode;
    }

    public void setThumbnailTranscode(String thumbnailTranscode) {
        this.thumbnailTranscode = thumbnailTranscode;
    }
    public boolean isMediaServing(){
        return false;
    }
}
