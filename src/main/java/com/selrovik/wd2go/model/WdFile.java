/*
 * Models one file or folder entry on a device, holding its paths, object ids, sizes, dates and
 * display flags, and passes it between components as a Parcel that carries only ten of those
 * fields. Through the attached DatabaseAgent it looks up the download or save-as activity record
 * for the entry and keeps that record in step with the entry's size and date. It also builds a
 * parent entry with rules that differ for SD card storage and Google Drive, and fills a cached
 * ItemViewProp with the text and thumbnail flags for a list row. Equality and hashing use only
 * fullPath, isFolder, modifiedDate and size.
 */
package com.selrovik.wd2go.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WdFile extends DatabaseBean implements Parcelable {
    private static final String tag = Log.getTag(WdFile.class) ;

    /**
     * Rebuilds entries through the Parcel constructor, so an entry that crosses a Parcel comes
     * back with a null device, and getDevice then falls back to the host device.
     */
    public static final Parcelable.Creator<WdFile> CREATOR = new Parcelable.Creator<WdFile>() {
        public WdFile createFromParcel(Parcel in) {
            return new WdFile(in);
        }

        public WdFile[] newArray(int size) {
            return new WdFile[size];
        }
    };

    /**
     * Per-row display data, filled once by buildWdFileItemProp and reused afterwards because that
     * method returns early once itemProp is set.
     */
    public static class ItemViewProp {
        public int resId ; 
        public String fileInfo ;
        public String mimeType ;
        public boolean isLoadThumbnail ;
        public boolean isShowFullData;
        public boolean isShowBoomPanel;
        //item id built from fullPath.
        public String tagMD5 ;
    }
    
    /**
     * Starts at -1 so an entry whose size was never set differs from an empty file of size 0 in
     * equals and hashCode.
     */
    public long size = -1L;
    public String streamUrl;
    
    /**
     * Lazily set by isFileDownLoaded, first to the generated cache file and then to downloadPath
     * when the cache file does not exist.
     */
    public File mFile;
    
    /**
     * Held in seconds: buildWdFileItemProp multiplies it by 1000 before building a Date.
     */
    public long modifiedDate;
    public long createdDate;
    public boolean deleted;
    
    public Device mDevice;
    
    public String fullPath;
    public String name;
    public boolean isFolder = false;
    public boolean isLocalFile = false;
    public String objectId;
    public String parentObjectId;
    public String activityType;
    public String uploadPathObjectId;
    public String thumbnailUrl;
    public String breadcrumbType;
    
    //shareTypeDescription.shows while item is shared folder.
    public String shareTypeDescription;
    
    public String storage_type;
    public String volume_id;
    public String targetPath;
    public boolean isReadOnly = false;
    public boolean isHDimage = false;
    public boolean is_linked = false;
    public boolean isSMBAvailable = false;
    public boolean shareAccessLocked = false;
    public boolean publicAccess = false;
    public boolean isDynamicVolume = false;
    
    private String thumbnailTranscode ;
    public void setThumbnailTranscode(String transcode) {
        this.thumbnailTranscode = transcode ;
    }
    public String getThumbnailTranscode() {
        // Null and empty transcodes are both replaced, and the default is stored, so every later
        // call returns the same value without checking again.
        if(StringUtils.isEmpty(thumbnailTranscode)){
            thumbnailTranscode = "tn96s1" ;
        }
        return thumbnailTranscode ;
    }
    
    public String downloadPath; 
    
    //be used ItemView Attribute ,save the temp data.
    private ItemViewProp itemProp ;
    
    public String googleNameLength;
    
    /**
     * The default activity type of "Download" is what the Parcel and breadcrumb constructors also
     * set; the device-based constructor leaves it null.
     */
    public WdFile() {
        this.activityType = "Download";
    }

    public WdFile(Parcel in) {
        // read in the same order as writeToParcel writes
        id = in.readString();
        fullPath = in.readString();
        downloadPath = in.readString();
        name = in.readString();
        isFolder = in.readInt() != 0;
        modifiedDate = in.readLong();
        createdDate = in.readLong();
        updateDate = in.readLong();
        size = in.readLong();
        googleNameLength = in.readString();
        // Not carried in the Parcel; reset to the same values the no-argument constructor gives.
        activityType = "Download";
        isLocalFile = false;
    }

    /**
     * Leaves activityType null, unlike the other constructors.
     */
    public WdFile(Device device, String fullPath, String wdFileObjId, String wdFileParentObjId) {
        this.mDevice = device;
        this.fullPath = fullPath;
        this.objectId = wdFileObjId;
        this.parentObjectId = wdFileParentObjId;
    }
    
    public WdFile(String path,String breadcrumbType) {
        this.fullPath = path;
        this.breadcrumbType = breadcrumbType;
        this.activityType = "Download";
    }
    
    //returns whether the cache file, or else the file at downloadPath, exists.
    public boolean isFileDownLoaded(){
        // The cache file is generated once and kept, so later calls reuse whichever file was
        // chosen last.
        if(mFile == null){
            mFile = WdActivityManagerImpl.getInstance().generateCacheFile(this);
        }
        if(downloadPath == null) {
        	// When downloadPath is unset it takes the cache path, so with no earlier download both
        	// checks below look at the same file.
        	downloadPath = mFile.getAbsolutePath();
        }
        if(!mFile.exists()){
            mFile = new File(downloadPath);
        }
        return mFile.exists();
    }
    
    public void setDatabaseAgent(DatabaseAgent dbAgent) {
        this.mDatabaseAgent=dbAgent;
    }
    
    /**
     * used to construct WdActivity object in download activity
     * @return WdActivity
     */
    public WdActivity getWdActivityDownload(){
    	// SD card entries are local, so no stored record is looked up and a new, unsaved
    	// WdActivity is returned.
    	boolean isSD_Card = getDevice().isSDCard();
    	if (isSD_Card){
    		return getWdActivity();
    	}
    	
    	WdActivity retWDActivity=null;
    	DatabaseAgent dbAgent=this.mDatabaseAgent;
    	try{
	    	// in 1st. step, looking for existence of WdActivty by its ID
	    	String wdActivityId = WdActivity.generateWdActivityId(getDevice().id, fullPath, "Download");
	        if(wdActivityId != null){ 
	        	if(dbAgent!=null) {
	                retWDActivity = dbAgent.getWdActivityById(getDevice(), wdActivityId);
	                if(retWDActivity!=null){
	                	retWDActivity.fullPath = this.fullPath;
	        			retWDActivity.mWdFile = this;
	                }
	        	} else {
	        		Log.w(tag, "dbAgent is NULL!!!");
	        	}
	        }
	        // in 2nd. step, looking for existence of WDActivity object by its downloadPath (local file).
	        if(retWDActivity==null) {
	        	// construct a local file
	        	File cacheFile = WdActivityManagerImpl.getInstance().generateCacheFile(this);
		        if(dbAgent!=null){
		        	retWDActivity = dbAgent.getWdActivityDownload(getDevice().id, cacheFile.getAbsolutePath());
		        	if(retWDActivity!=null){
		        		retWDActivity.mWdFile = this;
		        	}
		        }else{
		        	Log.w(tag, "dbAgent is NULL!!!");
		        }
	        }
    	} catch(Exception e) {
    		Log.e(tag ,"getWdActivityDownload()", e);
    	}
    	return retWDActivity;
    }
    /**
     * used to construct WdActivity object in SaveAs activity
     * @return WdActivity
     */
    public WdActivity getWdActivitySaveAs(){
    	WdActivity retWDActivity=null;
    	DatabaseAgent dbAgent=this.mDatabaseAgent;
    	try{
	    	// in 1st. step, looking for existence of WdActivty by its ID
    		String wdActivityId = WdActivity.generateSaveAsWdActivityId(getDevice().id, fullPath, downloadPath, "Save as");
	        if(wdActivityId != null){ 
	        	if(dbAgent!=null) {
	        		retWDActivity = dbAgent.getWdActivityById(getDevice(), wdActivityId);
	        		if(retWDActivity!=null){
	            		retWDActivity.fullPath = this.fullPath;
	        			retWDActivity.mWdFile = this;
	            	}
	        	} else {
	        		Log.w(tag, "dbAgent is NULL!!!");
	        	}
	        }
	        // in 2nd. step, looking for existence of WDActivity object by its downloadPath (local file).
	        if(retWDActivity==null) {
	        	// construct a local file
	        	File cacheFile = WdActivityManagerImpl.getInstance().generateSaveAsFile(getWdActivity());
		        if(dbAgent!=null){
		        	retWDActivity = dbAgent.getWdActivitySaveAs(getDevice().id, fullPath, cacheFile.getAbsolutePath());
		        	
		        	if(retWDActivity!=null){
						retWDActivity.mWdFile = this;
		        	}
		        }else{
		        	Log.w(tag, "dbAgent is NULL!!!");
		        }
	        }
    	} catch(Exception e) {
    		Log.e(tag ,"getWdActivityDownload()", e);
    	}
    	return retWDActivity;
    }

    /**
     * 此处提供一组子文件夹名字，名字之间用/分开。如果没有下载文件夹时，返回为空
     * @return
     */
    public String getDownloadedChildrenName(){
        String retString = null ;
        List<WdActivity> listp = mDatabaseAgent.getWdActivitiesUnderPath(getDevice(), this.fullPath, "Download");
        if(listp!=null && !listp.isEmpty()) {
        	for(WdActivity a : listp) {
        		if(!StringUtils.isEquals(a.parentId, "root")) {
	                retString = (retString == null ? "" : retString) + a.name + "/";
	            } 
        	}
        }
        // Strips the trailing separator; a single one-letter name such as "x/" becomes "x", and
        // null (no match) passes through.
        if(retString!=null && retString.length() > 1){
            retString = retString.substring(0, retString.length()-1);
        } 
        return retString ;
    }
    
    /**
     * used to construct Wd Activity Object
     * @return
     */
    public WdActivity getWdActivity(){
    	return new WdActivity(this);
    }

    public boolean isAvatarSDCardPath() {
        // Object ids embedded in fullPath are removed before any path comparison in this method
        // and in isRoot.
        String path = FileUtils.removeObjectId(fullPath);
        return mDevice != null && mDevice.isAvatarDevice() && StringUtils.isEquals("/Public/SD Card Imports", path);
    }
    
    /**
     * Whether fullPath is a root path of the device; for dual storage SD cards
     * the parents of both storages count as root.
     */
    public boolean isRoot(){
        boolean retValue = false ;
        Device device = mDevice ;
        if(device == null) {
            Log.w(tag, "This WdFile's mDevice is null!");
            return retValue;
        } else { 
            String path = FileUtils.removeObjectId(fullPath);
            if(device.isAvatarDevice()) {
                if (StringUtils.isEquals("admin", device.deviceUserName)) {
                    if (StringUtils.isEquals("/Public", path)) {
                        retValue = true;
                    }
                } else {
                    if (StringUtils.isEquals("/Public", path)) {
                        retValue = true;
                    }
                }
            } else if(device.isSDCard() ) {
                // The two flags passed depend on FileUtils.isSamsungDevice, so the storage list
                // can differ by phone maker.
                String[] sdcards = FileUtils.getSdcards(!FileUtils.isSamsungDevice(), true);
                if(sdcards.length == 2) { //dual storage
                    String parentSDPath1 = FileUtils.getParent(sdcards[0]);
                    String parentSDPath2 = FileUtils.getParent(sdcards[1]);
                    // Either storage's parent directory counts as root; this returns straight
                    // away, before the device root check below.
                    if(parentSDPath1.equals(path) || parentSDPath2.equals(path)) {
                        return true ;
                    }
                }
            }
            //default handling
            if(device.getRoot().equals(path)) {     
                retValue = true;   
            }          
        }
        return retValue ;
    }
    
    /**
     * Whether this folder is a shared folder, i.e. its parent is a root of the device.
     * 
     * @return
     */
    public boolean isShare(WdFilesApplication mWdApp) {
        // Non-folders return false before the device check, so a file with a null device does not
        // throw.
        if(!isFolder) { //it can't be shared folder if it is not a folder.
            return false ;
        }
        boolean retValue = false ;
        Device device = mDevice ;
        if(device == null) {
            // Unlike isRoot, a null device is an error here and not a logged false.
            throw new RuntimeException("device is NULL!");
        } 
        // A folder is shared when its parent path, not its own path, is a root.
        String currentPath = FileUtils.getParent(fullPath);
        if(device.isSDCard()) {            
            // The second flag here is isSamsungDevice, while isRoot always passes true, so the two
            // methods can see different storage lists.
            String[] sdcards = FileUtils.getSdcards(!FileUtils.isSamsungDevice(), FileUtils.isSamsungDevice());
            if(sdcards.length == 1) { //single storage
                return false ;
            } else if(sdcards.length == 2) {
                String parentSDPath1 = FileUtils.getParent(sdcards[0]);
                String parentSDPath2 = FileUtils.getParent(sdcards[1]);
                if(parentSDPath1.equals(currentPath)) {
                    retValue = true ;    
                } else if(parentSDPath2.equals(currentPath)) {
                    retValue = true ;
                }
            } else {
                //default handling
                retValue = device.getRoot().equals(currentPath);
            }
        }
        else if( device.isOrionDevice() || device.isDemoDevice(mWdApp)) {
            if(device.getRoot().equals(currentPath)) {     
                retValue = true;   
            }                 
        }
        return retValue;
    }
    
    /**
     * A parent set here is returned as is by getParent, and no derived parent is built.
     */
    public void setParent(WdFile parent) {
        this.parent = parent;
    }
    
    private WdFile parent ;
    
    public WdFile getParent(){
        if(this.parent!=null){
            return this.parent ;
        }
        
        boolean isGoogleDrive = mDevice != null && mDevice.isGoogleDrive();
        String parentPath = null;
        boolean isParentReadyOnly = false;
        if(isGoogleDrive){
            // Google Drive paths are cut by name length, not by separator: for "/a/b" with name
            // "b", length 4-1-1=2 gives "/a"; for "/b", 0 is raised to 1 giving "/".
            String temp = FileUtils.removeObjectId(this.fullPath) ;
            int length = temp.length() - name.length() - 1;
            if(length < 1){//for the root.
                length = 1; 
            }
            parentPath = temp.substring(0, length);
        } else { //in other cases
            if(mDevice != null && mDevice.isSDCard()) {
                String[] sdcards = FileUtils.getSdcards(true, false);
                if(sdcards.length == 2) {
                    int sdcardNumber = 2;
                    // With two storages, when this entry is one of the storage paths, its parent
                    // is taken from the second storage path, sdcards[1], whichever storage
                    // matched.
                    if (sdcards[0].equals(this.fullPath) || sdcards[1].equals(this.fullPath)) {
                    	parentPath = FileUtils.getParent(sdcards[--sdcardNumber]);
                    } else {
                    	parentPath = FileUtils.getParent(this.fullPath);
                    }
                } else {
                    parentPath = FileUtils.getParent(this.fullPath);
                }
                // Only SD card parents are tested for write access; every other parent is marked
                // writable.
                isParentReadyOnly = !new File(parentPath).canWrite();
            } else {
                parentPath = FileUtils.getParent(this.fullPath);
            }
        }
        
        Log.format(tag, "parentPath=%s, fullPath=%s", parentPath, this.fullPath);
        // An empty or null parent path means there is nothing above this entry, so null is
        // returned.
        if(TextUtils.isEmpty(parentPath)) {
            return null;
        }
        WdFile parentFile = new WdFile();
        parentFile.fullPath=parentPath ;
        parentFile.name = FileUtils.getName(parentPath);
        if(mDevice!=null && mDevice.isSDCard()) {
            String[] sdcards = FileUtils.getSdcards(true, false);
            if(sdcards.length == 2) {
                // With two storages, a parent that is itself a storage path gets the fixed
                // internal or external label instead of its folder name.
                if (sdcards[0].equals(parentPath)) {
                    parentFile.name = GlobalConstant.SDCARD_INTERNAL;
                } else if (sdcards[1].equals(parentPath)) {
                    parentFile.name = GlobalConstant.SDCARD_EXTERNAL ;
                }
            }
        }
        parentFile.isFolder = true;
        // The parent gets the child's modified date and size 0, not values read from the parent
        // itself.
        parentFile.modifiedDate=this.modifiedDate;
        parentFile.size = 0;
        parentFile.mDevice=this.mDevice;
        parentFile.objectId = this.parentObjectId;
        // For Google Drive below "/", the parent path is rebuilt with the parent's object id put
        // back in.
        if(!StringUtils.isEquals("/",parentPath) && isGoogleDrive){//for the google drive /id/name
            parentFile.fullPath=FileUtils.buildGoogleDriveFullPath(parentFile.objectId, parentPath);
        }
        // Only the two share activity types carry over to the parent; any other leaves the
        // parent's default "Download".
        if(TextUtils.equals(activityType, "Share_Private") || TextUtils.equals(activityType, "Share_Collaborative")){
            parentFile.activityType = this.activityType;
        }
        parentFile.isReadOnly = isParentReadyOnly;
        return parentFile ;
    }
    
    /**
     * A null target is ignored. Not copied are updateDate, thumbnailUrl, mFile, breadcrumbType and
     * the boolean flags other than isFolder.
     */
    public void copyTo(WdFile another) {
        if(another != null){
        	another.id = this.id;
        	another.fullPath = this.fullPath;
        	another.downloadPath = this.downloadPath;
        	another.name = this.name;
        	another.isFolder = this.isFolder;
        	another.modifiedDate = this.modifiedDate;
        	another.createdDate = this.createdDate;
        	another.size = this.size;
        	another.mDevice = this.mDevice;
        	another.objectId = this.objectId;
        	another.parentObjectId = this.parentObjectId;
        	another.activityType = this.activityType;
        	another.uploadPathObjectId = this.uploadPathObjectId;
        	another.streamUrl = this.streamUrl;
        	another.googleNameLength = this.googleNameLength;
        	another.mDatabaseAgent = this.mDatabaseAgent;
        }
    }
    
    @Override
    public String toString() {
        return "WdFile [fullPath=" + fullPath + ", name=" + name
                + ", isFolder=" + isFolder + ", modifiedDate=" + modifiedDate
                + ",size=" + size + "]";
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match the Parcel constructor exactly, since Parcel values are read back
     * by position; id and updateDate are inherited fields.
     */
    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(id);
        out.writeString(fullPath);
        out.writeString(downloadPath);
        out.writeString(name);
        out.writeInt(isFolder ? 1 : 0);
        out.writeLong(modifiedDate);
        out.writeLong(createdDate);
        out.writeLong(updateDate);
        out.writeLong(size);
        out.writeString(googleNameLength);
    }

    @Override
    public String getTableName() {
        return null;
    }
    
    public Device getDevice() {
        // Entries without a device, such as unparcelled ones, take the host device and keep it.
        if(mDevice == null){
            mDevice = DeviceManager.getInstance().getHostDevice();
        }
        return mDevice;
    }
    
    public void setDevice(Device device) {
        this.mDevice = device;
    }
    
    /**
     *  Caution: modified if changing the logical
     */
    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal entries hash alike; 1231 and 1237 are the
        // standard Boolean hash values, and the long fields are folded by XORing their high and
        // low halves.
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
        if (this == obj){
            return true;
        }
        if (obj == null){
            return false;
        }
        if (!(obj instanceof WdFile)){//must be WdFile
            return false;
        }
        // Device and object id are ignored, so the same path, type, date and size on two devices
        // compare equal.
        WdFile other = (WdFile) obj;
        if (fullPath == null) {
            if (other.fullPath != null){
                return false;
            }
        } else if (!fullPath.equals(other.fullPath)){
            return false;
        }
        if (isFolder != other.isFolder){
            return false;
        }
        
        if (modifiedDate != other.modifiedDate){
            return false;
        }
        
        if (size != other.size){
            return false;
        }
        
        return true;
    }
    
    @Override
    public ContentValues toContentValues() {
        return new ContentValues();
    }

	public boolean isMediaServing() {
		return false;
	}
    
    /**
     * verify if WdFile changed between WdActivity and WdFile, and change WdActivity to sync with WdFile
     * @param activity
     * @return true if WdFile changed
     */
    public boolean verifyAndChangeClipped(WdActivity activity) {
    	if(activity==null){
    		return false;
    	}
    	
    	// These two flags are computed before the activity is changed and only feed the log line
    	// below.
    	boolean changed = false;
    	boolean sizeChanged = activity.size != this.size;
    	boolean dateChanged = activity.modifiedDate != this.modifiedDate;
		// check WdFile change for directory
        if (activity.isFolder) {
            // For folders any date difference counts, and size is ignored.
            if (activity.modifiedDate != this.modifiedDate) {
            	activity.modifiedDate = this.modifiedDate;
            	changed=true;
            }
        } else {
        	// check WdFile change for Download & Save As
            if (activity.size != this.size || activity.modifiedDate < this.modifiedDate) {
            	activity.size = this.size;
            	activity.downloadSize = 0;
                activity.modifiedDate = this.modifiedDate;
                changed=true;
            }
        }
        if (changed) {
        	// delete local file if changed.
        	File cacheFile = activity.getDownloadedFile();
	        if (cacheFile != null && cacheFile.exists()) {
	        	cacheFile.delete();
	        	Log.i(tag, String.format("cacheFile.delete()file:%s, size=%b, modifiedDate:%b",
	        			activity.name, sizeChanged, dateChanged));
	        }
	        // update changes to database
            if(mDatabaseAgent!=null) {
            	mDatabaseAgent.update(activity);
            }
        }
        return changed;
    }

    public ItemViewProp getItemProp(){
        return itemProp ;
    }
    
    public void setItemProp(ItemViewProp itemProp){
        this.itemProp = itemProp;
    }
    
    /**
     * builded tagMD5 in item prop
     * @param mWdApp
     */
    public void buildWdFileItemProp(WdFilesApplication mWdApp){
        try {
            // Built only once; set itemProp to null first to force a rebuild after fields change.
            if(itemProp == null){
                ItemViewProp prop = itemProp = new ItemViewProp();
                prop.tagMD5 = FileUtils.generateWdFileItemId(this.fullPath);
                
                //building File info text 
                boolean isGoogleDocFile = !isFolder && getDevice().isGoogleDrive() && this.fullPath!=null && 
                		FileUtils.isGoogleDocType(this.fullPath) && this.size==0;
                Locale locale = Locale.getDefault();
                // For the US locale the app's own date string replaces the short date-time format.
                boolean isDefaultEnglishLocale = locale!=null && locale.equals(Locale.US);
                if (isGoogleDocFile) {
                	// Throws when downloadPath is null; the catch below logs it and leaves
                	// itemProp set but only partly filled.
                	File downloadedFile = new File(this.downloadPath);
        			if (downloadedFile.exists()) {
        				prop.fileInfo = StringUtils.toFileSize(downloadedFile.length());
        			} else {
        				prop.fileInfo = SimpleDateFormat.getDateTimeInstance(
                                  SimpleDateFormat.SHORT,SimpleDateFormat.SHORT).
                                  format(new Date(this.modifiedDate*1000));
        				if(isDefaultEnglishLocale){
        		        	prop.fileInfo = StringUtils.getDateString(mWdApp, this.modifiedDate*1000);
        		        }
        			}
                } else {
                	String dateString = "";
                	// Dates of 0 or less give an empty date text, so a file shows e.g. "size - "
                	// with nothing after the dash.
                	if(this.modifiedDate > 0){
                		dateString = SimpleDateFormat.getDateTimeInstance(
	                            SimpleDateFormat.SHORT,SimpleDateFormat.SHORT).
	                            format(new Date(this.modifiedDate*1000));
                		if(isDefaultEnglishLocale){
        		        	dateString = StringUtils.getDateString(mWdApp, this.modifiedDate*1000);
        		        }
                	}
                	
                    if(!isFolder){
                        String size = StringUtils.toFileSize(this.size);
                        prop.fileInfo = size + " - " + dateString;
                    } else {
                        prop.fileInfo = dateString;
                    }
                }
                
                //If folder, or it isnot media file type then not load Thumbnail image.
                prop.isLoadThumbnail = false;
                if(!isFolder){
                    prop.resId = MimeTypeUtils.getMimeResourceId(mWdApp,this.fullPath);
                    prop.mimeType = MimeTypeUtils.getMimeType(this.fullPath);
                    Device device = this.getDevice();
                    boolean isImage = MimeTypeUtils.isImage(prop.mimeType);
                    // Thumbnails are loaded only for media MIME types and when a device is known,
                    // which also keeps the device calls below from seeing null.
                    prop.isLoadThumbnail = MimeTypeUtils.isMediaType(prop.mimeType)
                                && device!=null;
                    //Orion devices only give thumbnails for supported types.
                    if (prop.isLoadThumbnail) {
                    	if((device.isOrionDevice() &&
                                !device.isOrionMediaCoverArtSupported(prop.mimeType)) ) {
                            prop.isLoadThumbnail = false;
                        } else if (device.isOrionDevice() && isImage
                                && !MimeTypeUtils.isMediacrawlerSupportedImageThumbnailType(fullPath)) {
                            prop.isLoadThumbnail = false; // for not mediacrawler supported type
                        } else {
                            prop.isLoadThumbnail = true;
                        }
                    }
                    if (!StringUtils.isEmpty(prop.mimeType)) {
                        // Keeps only the top-level type: "image/jpeg" becomes "image"; a slash at
                        // index 0 or no slash leaves the value unchanged.
                        int slashIndex = prop.mimeType.lastIndexOf("/");
                        if (slashIndex > 0) {
                            prop.mimeType = prop.mimeType.substring(0, slashIndex)
                                    .toLowerCase(Locale.getDefault());
                        }
                    }
                }
                prop.isShowBoomPanel = true ;
                //stop the menu entry in share page
                if(isShare(mWdApp) && getDevice()!=null && (getDevice().isOrionDevice() || getDevice().isDemoDevice(mWdApp))){
                	prop.isShowBoomPanel = false ;
                }
            }
        } catch (Exception e) {
            Log.e(tag, "buildeWdFileItemAttr for "+this+" exception ",e);
        }
    }
    
    public boolean isMusic() {
    	String mimeType = MimeTypeUtils.getMimeType(fullPath);
    	return MimeTypeUtils.isAudio(mimeType);
    }
    
    public WdFileMedia toMedia() {
    	// Copies the common fields into a new media object; thumbnailTranscode, itemProp and the
    	// share and storage fields are not copied.
    	WdFileMedia media = new WdFileMedia(false);
    	media.activityType = this.activityType;
    	media.breadcrumbType = this.breadcrumbType;
    	media.deleted = this.deleted;
    	media.downloadPath = this.downloadPath;
    	media.fullPath = this.fullPath;
    	media.googleNameLength = this.googleNameLength;
    	media.id = this.id;
    	media.isFolder = this.isFolder;
    	media.isHDimage = this.isHDimage;
    	media.isLocalFile = this.isLocalFile;
    	media.isReadOnly = this.isReadOnly;
    	media.mDatabaseAgent = this.mDatabaseAgent;
    	media.mDevice = this.mDevice;
    	media.mFile = this.mFile;
    	media.modifiedDate = this.modifiedDate;
    	media.createdDate = this.createdDate;
    	media.name = this.name;
    	media.objectId = this.objectId;
    	media.parentObjectId = this.parentObjectId;
    	media.size = this.size;
    	media.streamUrl = this.streamUrl;
    	media.thumbnailUrl = this.thumbnailUrl;
    	media.updateDate = this.updateDate;
    	media.uploadPathObjectId = this.uploadPathObjectId;
    	String mimeType = MimeTypeUtils.getMimeType(fullPath);
    	// media types: 2 image, 1 audio, 0 video
    	if (MimeTypeUtils.isImage(mimeType)) {
			media.setMediaType(2);			
		} else if (MimeTypeUtils.isAudio(mimeType)) {
			media.setMediaType(1);
		} else if (MimeTypeUtils.isVideo(mimeType)) {
			media.setMediaType(0);
		}
		
    	return media;
    }

	public long getCreatedDate() {
		// Falls back to the modified date when no creation date was stored, i.e. when it is 0.
		return this.createdDate != 0 ? this.createdDate : modifiedDate;
	}

    /**
     * this method return the md5 key, which for a folder also includes the index
     * @param key
     * @param index
     * @return
     */
    public String getDiskKey(String key,int index){
        if(isFolder){
            // The key changes with modifiedDate, so a changed entry gets a new key; for files,
            // index is ignored and all indexes share one key.
            return StringUtils.md5(fullPath + modifiedDate + key + index);
        }else{
            return StringUtils.md5(fullPath+modifiedDate+key);
        }
    }
}
