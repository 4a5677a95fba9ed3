/*
 * Holds the sort orders for devices, files, clipped items and recent entries, plus the helpers
 * that apply them. Most file and activity comparators put folders ahead of files and only then
 * compare by name, size or date. Each descending variant reverses only that key, so folders stay
 * first in both directions. The volatile current*Comparator fields hold the order each list should
 * use now and are shared across threads. sortDeviceList groups devices by model type, sorts each
 * group and rebuilds the list in a fixed group order.
 */
package com.selrovik.wd2go.util;

import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.Recent;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CompareUtils
{
    private static final String TAG = Log.getTag(CompareUtils.class);

    static public final boolean ASC = true;
    static public final boolean DESC = false;

    /**
     * Private constructor: the class only holds static comparators and helpers.
     */
    private CompareUtils()
    {
    }
    
    /*
     * compare the LocalDevice by name, sort in ASC
     */
    public final static Comparator<LocalDevice> DEVICE_NAME_COMPARATOR = new Comparator<LocalDevice>()
    {
        @Override
        public int compare(LocalDevice lhsObj, LocalDevice rhsObj)
        {
            // Orders by getName() through StringUtils.nullSafeStringComparator, the same name
            // comparison the share and file comparators use.
            return StringUtils.nullSafeStringComparator(lhsObj.getName(),
                    rhsObj.getName());
        }
    };
    
    /*
     * compare the share names, sort in ASC
     */
    public final static Comparator<String> SHARE_NAME = new Comparator<String>()
    {
        @Override
        public int compare(String lhsObj, String rhsObj)
        {
            return StringUtils.nullSafeStringComparator(lhsObj,
                    rhsObj);
        }
    };
    /*
     * compare the device by device name, sort in ASC
     */
    public final static Comparator<Device> DEVICE_TYPE_NAME_COMPARATOR = new Comparator<Device>()
    {
        @Override
        public int compare(Device lhsObj, Device rhsObj)
        {
            // Plain String.compareTo, so the order is case-sensitive: "Zeta" sorts before "alpha"
            // because uppercase letters have lower char values.
            return lhsObj.deviceName.compareTo(rhsObj.deviceName);
        }
    };
    
    /*
     * order cloud devices: Dropbox, OneDrive, Google Drive, then the rest
     */
    private final static Comparator<Device> CLOUD_DEVICE_TYPE_NAME_COMPARATOR = new Comparator<Device>()
    {
        @Override
        public int compare(Device lhsObj, Device rhsObj)
        {
        	// Ranks Dropbox as 0, SkyDrive as 1, Google Drive as 2 and anything else as 3, then
        	// returns the sign of the rank difference. For example, Google Drive against Dropbox
        	// gives 1. Two devices of none of these types give 0, so the stable sort keeps their
        	// incoming order.
        	if(lhsObj.isDropbox()){
        		return rhsObj.isDropbox()?0:-1;
        	}else if(lhsObj.isSkyDrive()){
        		return rhsObj.isDropbox()?1:(rhsObj.isSkyDrive()?0:-1);
        	}
        	else if(lhsObj.isGoogleDrive()){
        		if(rhsObj.isDropbox() || rhsObj.isSkyDrive()){
        			return 1;
        		}
        		else if(rhsObj.isGoogleDrive()){
        			return 0;
        		}
        		else{
        			return -1;
        		}
        	}
        	else{
        		return (rhsObj.isDropbox() || rhsObj.isSkyDrive() || rhsObj.isGoogleDrive())?1:0;
        	}
        }
    };

    /*
     * compare the WdFile by name, sort in ASC
     */
    public final static Comparator<WdFile> WDFILE_NAME_COMPARATOR = new Comparator<WdFile>()
    {
        @Override
        public int compare(WdFile lhsObj, WdFile rhsObj)
        {
            // Folders sort before files; within the same kind, names are compared in ascending
            // order.
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                return StringUtils.nullSafeStringComparator(lhsObj.name,
                        rhsObj.name);
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };

    /*
     * compare the WdFile by name, sort in DESC
     */
    public final static Comparator<WdFile> WDFILE_NAME_COMPARATOR_REV = new Comparator<WdFile>()
    {
        @Override
        public int compare(WdFile lhsObj, WdFile rhsObj)
        {
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                // Only the name comparison is negated and the folder-before-file rule below is
                // kept, so descending order still lists folders first.
                return -StringUtils.nullSafeStringComparator(lhsObj.name,
                        rhsObj.name);
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };

    /*
     * compare the Wdfile by size, sort in ASC
     */
    public final static Comparator<WdFile> WDFILE_SIZE_COMPARATOR = new Comparator<WdFile>()
    {
        @Override
        public int compare(WdFile lhsObj, WdFile rhsObj)
        {
            // All folders tie with each other, so the stable Collections.sort keeps their incoming
            // order; size is compared only between two files.
            if (lhsObj.isFolder && rhsObj.isFolder)
            {
                return 0;
            }
            else if (lhsObj.isFolder || rhsObj.isFolder)
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
            else
            {
                // Compares with > and < instead of returning a difference, which could overflow or
                // change sign when narrowed to int.
                if (lhsObj.size > rhsObj.size)
                {
                    return 1;
                }
                else if (lhsObj.size < rhsObj.size)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        }
    };
    /*
     * compare the WdFile by size, sort in DESC
     */
    public final static Comparator<WdFile> WDFILE_SIZE_COMPARATOR_REV = new Comparator<WdFile>()
    {
        @Override
        public int compare(WdFile lhsObj, WdFile rhsObj)
        {
            // Same folder handling as the ascending version; only the file-to-file result is
            // flipped, so larger files come first.
            if (lhsObj.isFolder && rhsObj.isFolder)
            {
                return 0;
            }
            else if (lhsObj.isFolder || rhsObj.isFolder)
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
            else
            {
                if (lhsObj.size > rhsObj.size)
                {
                    return -1;
                }
                else if (lhsObj.size < rhsObj.size)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        }
    };

    /*
     * compare the WdFile by modifiedDate, sort in ASC
     */
    public final static Comparator<WdFile> WDFILE_DATE_COMPARATOR = new Comparator<WdFile>()
    {
        @Override
        public int compare(WdFile lhsObj, WdFile rhsObj)
        {
            // Unlike the size comparators, folders are ordered by modifiedDate among themselves
            // too, oldest first here.
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                if (lhsObj.modifiedDate > rhsObj.modifiedDate)
                {
                    return 1;
                }
                else if (lhsObj.modifiedDate < rhsObj.modifiedDate)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };

    /*
     * compare the WdFile by modifiedDate, sort in DESC
     */
    public final static Comparator<WdFile> WDFILE_DATE_COMPARATOR_REV = new Comparator<WdFile>()
    {
        @Override
        public int compare(WdFile lhsObj, WdFile rhsObj)
        {
            // Newest first within each kind; folders still come before files.
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                if (lhsObj.modifiedDate > rhsObj.modifiedDate)
                {
                    return -1;
                }
                else if (lhsObj.modifiedDate < rhsObj.modifiedDate)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };

    /*
     * compare the WdActivity by name, sort in ASC
     */
    public final static Comparator<WdActivity> CLIPPED_NAME_COMPARATOR = new Comparator<WdActivity>()
    {
        @Override
        public int compare(WdActivity lhsObj, WdActivity rhsObj)
        {
            // Names are taken from FileUtils.getName(fullPath) rather than from a name field, then
            // compared as in WDFILE_NAME_COMPARATOR.
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                return StringUtils.nullSafeStringComparator(
                        FileUtils.getName(lhsObj.fullPath),
                        FileUtils.getName(rhsObj.fullPath));
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };
    /*
     * compare the WdActivity by name, sort in DESC
     */
    public final static Comparator<WdActivity> CLIPPED_NAME_COMPARATOR_REV = new Comparator<WdActivity>()
    {
        @Override
        public int compare(WdActivity lhsObj, WdActivity rhsObj)
        {
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                // Only the name result is negated, so folders still come first while names run in
                // reverse within each kind.
                return -StringUtils.nullSafeStringComparator(
                        FileUtils.getName(lhsObj.fullPath),
                        FileUtils.getName(rhsObj.fullPath));
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };
    /*
     * compare the WdActivity by size, sort in ASC
     */
    public final static Comparator<WdActivity> CLIPPED_SIZE_COMPARATOR = new Comparator<WdActivity>()
    {
        @Override
        public int compare(WdActivity lhsObj, WdActivity rhsObj)
        {
            // Unlike WDFILE_SIZE_COMPARATOR, folders are ordered by size among themselves as well.
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                if (lhsObj.size > rhsObj.size)
                {
                    return 1;
                }
                else if (lhsObj.size < rhsObj.size)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };
    /*
     * compare the WdActivity by size, sort in DESC
     */
    public final static Comparator<WdActivity> CLIPPED_SIZE_COMPARATOR_REV = new Comparator<WdActivity>()
    {
        @Override
        public int compare(WdActivity lhsObj, WdActivity rhsObj)
        {
            // Largest first within each kind; folders still come before files.
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                if (lhsObj.size > rhsObj.size)
                {
                    return -1;
                }
                else if (lhsObj.size < rhsObj.size)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };

    /*
     * compare the WdActivity by modifiedDate, sort in ASC
     */
    public final static Comparator<WdActivity> CLIPPED_DATE_COMPARATOR = new Comparator<WdActivity>()
    {
        @Override
        public int compare(WdActivity lhsObj, WdActivity rhsObj)
        {
            // Folders come before files; within a kind, the older modifiedDate comes first.
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                if (lhsObj.modifiedDate > rhsObj.modifiedDate)
                {
                    return 1;
                }
                else if (lhsObj.modifiedDate < rhsObj.modifiedDate)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };
    /*
     * compare the WdActivity by modifiedDate, sort in DESC
     */
    public final static Comparator<WdActivity> CLIPPED_DATE_COMPARATOR_REV = new Comparator<WdActivity>()
    {
        @Override
        public int compare(WdActivity lhsObj, WdActivity rhsObj)
        {
            // Newest first inside each kind, with folders still ahead of files.
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                if (lhsObj.modifiedDate > rhsObj.modifiedDate)
                {
                    return -1;
                }
                else if (lhsObj.modifiedDate < rhsObj.modifiedDate)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };

    /*
     * compare the WdActivity by act date, sort in ASC
     */
    public final static Comparator<WdActivity> RECENT_ACCESSDATE_COMPARATOR = new Comparator<WdActivity>()
    {
        @Override
        public int compare(WdActivity lhsObj, WdActivity rhsObj)
        {
            // Items whose isActionDoing() is true come ahead of the rest; each group is then
            // ordered by activityDate, oldest first here.
            if (lhsObj.isActionDoing() == rhsObj.isActionDoing())
            {
                if (lhsObj.activityDate > rhsObj.activityDate)
                {
                    return 1;
                }
                else if (lhsObj.activityDate < rhsObj.activityDate)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                if (lhsObj.isActionDoing())
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };

    /*
     * compare the WdActivity by act date, sort in DESC
     */
    public final static Comparator<WdActivity> RECENT_ACCESSDATE_COMPARATOR_REV = new Comparator<WdActivity>()
    {
        @Override
        public int compare(WdActivity lhsObj, WdActivity rhsObj)
        {
            // Same grouping as the ascending version, with the newest activityDate first in each
            // group; this is the default activity order.
            if (lhsObj.isActionDoing() == rhsObj.isActionDoing())
            {
                if (lhsObj.activityDate > rhsObj.activityDate)
                {
                    return -1;
                }
                else if (lhsObj.activityDate < rhsObj.activityDate)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                if (lhsObj.isActionDoing())
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };

    public static final void sort(List list, Comparator comparator)
    {
        // A null list or comparator is logged and the call returns without sorting.
        if (list == null || comparator == null)
        {
            Log.e(TAG, "sort list/comparator is NULL!!!");
            return;
        }
        // Exceptions from the sort are logged at debug level and swallowed. Examples are a
        // ClassCastException from mixed element types, or Collections.sort reporting a comparator
        // that breaks its contract. Callers therefore cannot tell whether the list was sorted.
        try
        {
            Collections.sort(list, comparator);
        } catch (Exception e)
        {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Order currently chosen for cloud file lists, name ascending with folders first by default.
     * The field is volatile, so a change made on one thread is seen by threads that sort later.
     */
    public static volatile Comparator<WdFile> currentCloudComparator = CompareUtils.WDFILE_NAME_COMPARATOR;
    /**
     * Current order for local clipped items, name ascending with folders first by default.
     */
    public static volatile Comparator<WdActivity> currentLocalComparator = CompareUtils.CLIPPED_NAME_COMPARATOR;
    /**
     * Current order for the activity list: items whose isActionDoing() is true first, then newest
     * activity.
     */
    public static volatile Comparator<WdActivity> currentActiviyComparator = CompareUtils.RECENT_ACCESSDATE_COMPARATOR_REV;

    /*
     * compare the Recent by view date, sort in DESC: the last viewed item first
     */
    public final static Comparator<Recent> RECENT_VIEWDATE_COMPARATOR_REV = new Comparator<Recent>()
    {
        @Override
        public int compare(Recent lhsObj, Recent rhsObj)
        {
            // Plain comparisons instead of subtraction keep the sign right for any viewDate
            // values; equal dates tie.
            return lhsObj.viewDate > rhsObj.viewDate ? -1 : (lhsObj.viewDate < rhsObj.viewDate ? 1 : 0);
        }
    };

    /**
     * The sort order of the recent list.
     */
    public static volatile Comparator<Recent> currentRecentComparator = CompareUtils.RECENT_VIEWDATE_COMPARATOR_REV;

    /**
     * Decides whether a file and an activity refer to the same item. Folders need only an equal
     * fullPath. Files must also match modifiedDate and size, so a file changed at the same path no
     * longer matches.
     */
    public static boolean compareFile(WdFile wdFile, WdActivity activity)
    {
        if (wdFile.isFolder)
        {
            return wdFile.fullPath.equals(activity.fullPath);
        }
        else
        {
            return wdFile.fullPath.equals(activity.fullPath)
                    && wdFile.modifiedDate == activity.modifiedDate
                            && wdFile.size == activity.size;
        }
    }
    
    /**
     * Compare the WdFile by name length, then by name, so shorter names come first
     */
    public final static Comparator<WdFile> SEARCH_WDFILE_NAME_COMPARATOR = new Comparator<WdFile>()
    {
        @Override
        public int compare(WdFile lhsObj, WdFile rhsObj)
        {
            // Folders still come first. Within a kind, the shorter name wins before any character
            // comparison: "cat.jpg" (7 chars) sorts ahead of "a_cat.jpg" (9) even though "a"
            // precedes "c".
            if (lhsObj.isFolder == rhsObj.isFolder)
            {
                String leftname = lhsObj.name;
                String rightname = rhsObj.name;
                
                // Both names must be non-null here, since length() is called on them directly.
                int leftLen = leftname.length();
                int rightLen = rightname.length();
                if(leftLen < rightLen)
                {
                    return -1;
                }
                else if(leftLen >  rightLen)
                {
                    return 1;
                }
                else
                {
                    return StringUtils.nullSafeStringComparator(leftname, rightname);
                }
                
            }
            else
            {
                if (lhsObj.isFolder)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    };
    
    /*
     * sort device list by type
     */
    public static void sortDeviceList(List<Device> deviceList) 
    {
        try
        {
	        // A null, empty or single-device list returns unchanged, so the OneDrive renaming
	        // below is not applied to it.
	        if(deviceList == null || deviceList.size() <= 1)
	        {
	            return;
	        }
	        
	        // One bucket for each recognised Orion typeName, plus catch-all buckets for other
	        // Orion types, SD cards and every remaining device.
	        List<Device> myBookLiveList = new ArrayList<Device>();
	        List<Device> myBookLiveDuoList = new ArrayList<Device>();
	        List<Device> netN900List = new ArrayList<Device>();
	        
	        List<Device> myCloudList = new ArrayList<Device>();
	        List<Device> myCloudEx2List = new ArrayList<Device>();
	        List<Device> myCloudEx4List = new ArrayList<Device>();
	        List<Device> myCloudMirrorList = new ArrayList<Device>();
	        List<Device> myCloudMirrorGen2List = new ArrayList<Device>();
	        
	        List<Device> otherOrionList = new ArrayList<Device>();
	        List<Device> cloudList = new ArrayList<Device>();
	        
	        List<Device> myCloudDl2100List = new ArrayList<Device>();
	        List<Device> myCloudDl4100List = new ArrayList<Device>();
	        List<Device> myCloudEx2100List = new ArrayList<Device>();
	        List<Device> myCloudEx4100List = new ArrayList<Device>();
	        List<Device> wdCloudList = new ArrayList<Device>();	        
	        List<Device> sdCardList = new ArrayList<Device>();
	        
	        // Each device lands in exactly one bucket; an Orion typeName matching none of the
	        // listed strings goes to otherOrionList.
	        for(Device device : deviceList)
	        {
	            if(device.isOrionDevice())
	            {
	                if(StringUtils.isEquals("My Book Live", device.deviceType.typeName))
	                {
	                    myBookLiveList.add(device);
	                }
	                else if(StringUtils.isEquals("My Book Live Duo", device.deviceType.typeName))
	                {
	                    myBookLiveDuoList.add(device);
	                }
	                else if(StringUtils.isEquals("My Net N900 Central", device.deviceType.typeName))
                    {
                        netN900List.add(device);
                    }
	                else if(StringUtils.isEquals("WD My Cloud", device.deviceType.typeName))
                    {
                        myCloudList.add(device);
                    }
	                else if(StringUtils.isEquals("WD My Cloud EX4", device.deviceType.typeName))
                    {
	                    myCloudEx4List.add(device);
                    }
	                else if(StringUtils.isEquals("WD My Cloud EX2", device.deviceType.typeName))
                    {
                        myCloudEx2List.add(device);
                    }
	                else if(StringUtils.isEquals("WD My Cloud Mirror", device.deviceType.typeName))
	                {
	                    myCloudMirrorList.add(device);
	                }
	                else if(StringUtils.isEquals("WD My Cloud Mirror Gen2", device.deviceType.typeName))
	                {
	                    myCloudMirrorGen2List.add(device);
	                }
	                else if(StringUtils.isEquals("WD My Cloud DL2100", device.deviceType.typeName))
	                {
	                    myCloudDl2100List.add(device);
	                }
	                else if(StringUtils.isEquals("WD My Cloud DL4100", device.deviceType.typeName))
	                {
	                    myCloudDl4100List.add(device);
	                }
	                else if(StringUtils.isEquals("WD My Cloud EX2100", device.deviceType.typeName))
	                {
	                    myCloudEx2100List.add(device);
	                }
	                else if(StringUtils.isEquals("WD My Cloud EX4100", device.deviceType.typeName))
	                {
	                    myCloudEx4100List.add(device);
	                }
	                else if(StringUtils.isEquals("WD Cloud", device.deviceType.typeName))
	                {
	                    wdCloudList.add(device);	                    
	                }
                    else
                    {
                        otherOrionList.add(device);
                    }
	            }
	            else if(device.isSDCard())
	            {
	            	sdCardList.add(device);
	            }
	            else 
	            {
	            	// SkyDrive devices get deviceName set to "OneDrive" on the Device object
	            	// itself, so every holder of that object sees the new name.
	            	if(device.isSkyDrive()){
	            		device.deviceName = "OneDrive";
	        		}
	                cloudList.add(device);
	            }
	        }      
	        
	        // The list is cleared and refilled only when the buckets together hold as many devices
	        // as the input, so the rebuild cannot drop a device.
	        if(myBookLiveList.size() + myBookLiveDuoList.size() + 
            		netN900List.size() + myCloudList.size() + 
            		myCloudDl2100List.size() + myCloudDl4100List.size() +
            		myCloudEx2List.size() + myCloudEx2100List.size() +
            		myCloudEx4List.size() + myCloudEx4100List.size() +
            		myCloudMirrorList.size() + myCloudMirrorGen2List.size() +
            		wdCloudList.size() + otherOrionList.size() +
            		cloudList.size() + sdCardList.size() == deviceList.size())
	        { 
		        // Rebuild order is fixed: My Book Live, Duo, N900, My Cloud, DL2100, DL4100, EX2,
		        // EX2100, EX4, EX4100, Mirror, Mirror Gen2, WD Cloud, other Orion types, cloud
		        // devices, then SD cards. This differs from the order the types are tested above.
		        // Each Orion bucket is sorted by deviceName before it is appended.
		        deviceList.clear();
		        if(myBookLiveList.size() > 0)
		        {
		            sort(myBookLiveList, DEVICE_TYPE_NAME_COMPARATOR);
		            deviceList.addAll(myBookLiveList);
		        }
		        
		        if(myBookLiveDuoList.size() > 0)
		        {
		            sort(myBookLiveDuoList, DEVICE_TYPE_NAME_COMPARATOR);
		            deviceList.addAll(myBookLiveDuoList);
		        }
		        
		        if(netN900List.size() > 0)
                {
                    sort(netN900List, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(netN900List);
                }
		        
		        if(myCloudList.size() > 0)
                {
                    sort(myCloudList, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(myCloudList);
                }
		        
		        if(myCloudDl2100List.size() > 0)
                {
                    sort(myCloudDl2100List, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(myCloudDl2100List);
                }
		        
		        if(myCloudDl4100List.size() > 0)
                {
                    sort(myCloudDl4100List, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(myCloudDl4100List);
                }
		        
		        if(myCloudEx2List.size() > 0)
                {
                    sort(myCloudEx2List, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(myCloudEx2List);
                }
		        
		        if(myCloudEx2100List.size() > 0)
                {
                    sort(myCloudEx2100List, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(myCloudEx2100List);
                }
		        
		        if(myCloudEx4List.size() > 0)
                {
                    sort(myCloudEx4List, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(myCloudEx4List);
                }
		        
		        if(myCloudEx4100List.size() > 0)
                {
                    sort(myCloudEx4100List, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(myCloudEx4100List);
                }
                
                if(myCloudMirrorList.size() > 0)
                {
                    sort(myCloudMirrorList, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(myCloudMirrorList);
                }
                
                if(myCloudMirrorGen2List.size() > 0)
                {
                    sort(myCloudMirrorGen2List, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(myCloudMirrorGen2List);
                }
                
                if(wdCloudList.size() > 0)
                {
                    sort(wdCloudList, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(wdCloudList);
                }
                
                if(otherOrionList.size() > 0)
                {
                    sort(otherOrionList, DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(otherOrionList);
                }
                
                if(cloudList.size() > 0)
                {
                    // Cloud devices use the service ranking instead of names: Dropbox, then
                    // SkyDrive (now named OneDrive), then Google Drive, then the rest.
                    sort(cloudList, CLOUD_DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(cloudList);
                }
                
                if(sdCardList.size() > 0)
                {
                    // SD cards also use the service ranking; those matching none of its services
                    // all tie and keep their incoming order.
                    sort(sdCardList, CLOUD_DEVICE_TYPE_NAME_COMPARATOR);
                    deviceList.addAll(sdCardList);
                }
                
		        myBookLiveList.clear();
		        myBookLiveDuoList.clear();
		        netN900List.clear();
		        myCloudList.clear();
		        myCloudDl2100List.clear();
                myCloudDl4100List.clear();
                myCloudEx2List.clear();
                myCloudEx2100List.clear();
                myCloudEx4List.clear();
                myCloudEx4100List.clear();
                myCloudMirrorList.clear();
		        otherOrionList.clear();
                cloudList.clear();
                sdCardList.clear();
	        }	    
        }
        catch(Exception e)
        {
            // Any exception while bucketing or rebuilding, such as a device whose deviceType is
            // null, is logged and the method returns normally.
            Log.e(TAG, "sort device list exception ", e);
        }
    }

    /**
     * Restores the cloud, local and activity orders to their starting comparators;
     * currentRecentComparator is not changed.
     */
    public static void reset2Default()
    {
        currentCloudComparator = CompareUtils.WDFILE_NAME_COMPARATOR;
        currentLocalComparator = CompareUtils.CLIPPED_NAME_COMPARATOR;
        currentActiviyComparator = CompareUtils.RECENT_ACCESSDATE_COMPARATOR_REV;
    }
}
