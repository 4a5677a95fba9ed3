/*
 * Holds shared comparators for devices, server files, local activities and Wi-Fi access points,
 * plus helpers that apply them. Most file comparators put folders ahead of files in both
 * directions, and their _REV twins reverse only the order within each group. sort() wraps
 * Collections.sort so that null input or a throwing comparator is logged instead of propagated,
 * and sortDeviceList() uses it to regroup a device list in place by type. Three volatile static
 * fields hold the comparators currently in use for cloud, local and activity lists, and
 * reset2Default() restores them.
 */
package com.selrovik.android.domain.util;

import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.WdActivity;
import com.selrovik.android.domain.model.WdFile;
import com.selrovik.android.domain.model.WiFiClientAccessPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CompareUtils {

    // Log tag derived from this class, used by sort() and sortDeviceList().
    private static final String tag = Log.getTag(CompareUtils.class);

    public static final boolean ASC = true;
    public static final boolean DESC = false;

    //sort share list comparator
    public static final Comparator<String> SHARE_NAME = new Comparator<String>() {
        public int compare(String f1, String f2) {
            return StringUtils.nullSafeStringComparator(f1, f2);
        }
    };

    //sort device list comparator
    public static final Comparator<Device> DEVICE_TYPE_NAME_COMPARATOR = new Comparator<Device>() {
        // Plain String.compareTo on deviceName, so the ordering is case-sensitive: "Zeta" sorts
        // before "alpha" because uppercase letters come first.
        public int compare(Device f1, Device f2) {
            return f1.deviceName.compareTo(f2.deviceName);
        }
    };

    //sort device list comparator
    private static final Comparator<Device> CLOUD_DEVICE_TYPE_NAME_COMPARATOR = new Comparator<Device>() {
        // Ranks cloud services as Dropbox, then SkyDrive, then Google Drive, then anything else.
        // Devices of the same rank compare equal, so the stable Collections.sort keeps their input
        // order. Example: f1 Google Drive and f2 SkyDrive returns +1, which puts SkyDrive first.
        public int compare(Device f1, Device f2) {

            if ((f1.isDropbox())) {
                return f2.isDropbox() ? 0 : -1;
            } else if (f1.isSkyDrive()) {
                if ((f2.isDropbox())) {
                    return 1;
                } else if (f2.isSkyDrive()) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (f1.isGoogleDrive()) {
                if ((f2.isDropbox())) {
                    return 1;
                } else if (f2.isSkyDrive()) {
                    return +1;
                } else if (f2.isGoogleDrive()) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                // f1 is none of the three services, so it goes after any device that is one of
                // them and ties with another unranked device.
                return (f2.isDropbox() || f2.isSkyDrive() || f2.isGoogleDrive()) ? 1 : 0;
            }
        }
    };

    //sort server file list comparator
    public static final Comparator<WdFile> WDFILE_NAME_COMPARATOR = new Comparator<WdFile>() {
        public int compare(WdFile f1, WdFile f2) {
            // Folders come before files; within the same kind, names are compared with the
            // null-safe string comparator.
            return f1.isFolder == f2.isFolder ? StringUtils.nullSafeStringComparator(f1.name, f2.name) : f1.isFolder ? -1 : 1;

        }
    };

    //sort server file list comparator
    public static final Comparator<WdFile> WDFILE_NAME_COMPARATOR_REV = new Comparator<WdFile>() {
        public int compare(WdFile f1, WdFile f2) {
            // Only the name comparison is negated; the folder-first rule is kept, so folders still
            // lead in the reversed order.
            return f1.isFolder == f2.isFolder ? -StringUtils.nullSafeStringComparator(f1.name, f2.name) : f1.isFolder ? -1 : 1;
        }
    };

    public static final Comparator<WdFile> WDFILE_SIZE_COMPARATOR = new Comparator<WdFile>() {
        public int compare(WdFile f1, WdFile f2) {
            // Two folders tie whatever their size, so under the stable sort folders keep their
            // input order while files are ordered by size.
            if (f1.isFolder && f2.isFolder) {
                return 0;
            } else if (!f1.isFolder && !f2.isFolder) {
                // Compares with < and > so the result is exactly -1, 0 or 1 for any sizes. Sizes
                // 10 and 20 give -1, so the smaller file comes first.
                if (f1.size > f2.size) {
                    return 1;
                } else if (f1.size < f2.size) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                return f1.isFolder ? -1 : 1;
            }
        }
    };

    public static final Comparator<WdFile> WDFILE_SIZE_COMPARATOR_REV = new Comparator<WdFile>() {
        public int compare(WdFile f1, WdFile f2) {
            // Folders are handled as in WDFILE_SIZE_COMPARATOR, but larger files come first: sizes
            // 10 and 20 give 1, so the 20 comes first.
            if (f1.isFolder && f2.isFolder) {
                return 0;
            } else if (!f1.isFolder && !f2.isFolder) {
                if (f1.size > f2.size) {
                    return -1;
                } else if (f1.size < f2.size) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return f1.isFolder ? -1 : 1;
            }
        }
    };

    public static final Comparator<WdFile> WDFILE_DATE_COMPARATOR = new Comparator<WdFile>() {
        public int compare(WdFile f1, WdFile f2) {
            // Within the same kind the older modifiedDate comes first; with mixed kinds the folder
            // comes first.
            return f1.isFolder == f2.isFolder ? (f1.modifiedDate > f2.modifiedDate ? 1 :(f1.modifiedDate < f2.modifiedDate ? -1 : 0)) : f1.isFolder ? -1 : 1;
        }
    };

    //sort sever file list comparator
    public static final Comparator<WdFile> WDFILE_DATE_COMPARATOR_REV = new Comparator<WdFile>() {
        public int compare(WdFile f1, WdFile f2) {
            // Newest modifiedDate first within each kind, with folders still ahead of files.
            return f1.isFolder == f2.isFolder ? (f1.modifiedDate > f2.modifiedDate ? -1 :(f1.modifiedDate < f2.modifiedDate ? 1 : 0)) : f1.isFolder ? -1 : 1;
        }
    };

    //sort local file list
    public static final Comparator<WdActivity> CLIPPED_NAME_COMPARATOR = new Comparator<WdActivity>() {
        public int compare(WdActivity f1, WdActivity f2) {
            // Compares FileUtils.getName(fullPath) values rather than the raw paths, with folders
            // first.
            return f1.isFolder == f2.isFolder ? StringUtils.nullSafeStringComparator(FileUtils.getName(f1.fullPath), FileUtils.getName(f2.fullPath)) : f1.isFolder ? -1 : 1;
        }
    };

    public static final Comparator<WdActivity> CLIPPED_NAME_COMPARATOR_REV = new Comparator<WdActivity>() {
        public int compare(WdActivity f1, WdActivity f2) {
            // Reverses only the name order; folders stay first.
            return f1.isFolder == f2.isFolder ? -StringUtils.nullSafeStringComparator(FileUtils.getName(f1.fullPath), FileUtils.getName(f2.fullPath)) : f1.isFolder ? -1 : 1;
        }
    };

    public static final Comparator<WdActivity> CLIPPED_SIZE_COMPARATOR = new Comparator<WdActivity>() {
        public int compare(WdActivity f1, WdActivity f2) {
            // XOR is true only when exactly one entry is a folder. Unlike the WdFile size
            // comparators, two folders are still ordered by size here.
            if (f1.isFolder ^ f2.isFolder) {
                return f1.isFolder ? -1 : 1;
            } else {
                if (f1.size > f2.size) {
                    return 1;
                } else if (f1.size < f2.size) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    };

    public static final Comparator<WdActivity> CLIPPED_SIZE_COMPARATOR_REV = new Comparator<WdActivity>() {
        public int compare(WdActivity f1, WdActivity f2) {
            if (f1.isFolder ^ f2.isFolder) {
                return f1.isFolder ? -1 : 1;
            } else {
                // Larger size first within each group.
                if (f1.size > f2.size) {
                    return -1;
                } else if (f1.size < f2.size) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    };

    public static final Comparator<WdActivity> CLIPPED_DATE_COMPARATOR = new Comparator<WdActivity>() {
        public int compare(WdActivity f1, WdActivity f2) {
            return f1.isFolder == f2.isFolder ? (f1.modifiedDate > f2.modifiedDate ? 1 :(f1.modifiedDate < f2.modifiedDate ? -1 : 0)) : f1.isFolder ? -1 : 1;
        }
    };

    public static final Comparator<WdActivity> CLIPPED_DATE_COMPARATOR_REV = new Comparator<WdActivity>() {
        public int compare(WdActivity f1, WdActivity f2) {
            return f1.isFolder == f2.isFolder ? (f1.modifiedDate > f2.modifiedDate ? -1 :(f1.modifiedDate < f2.modifiedDate ? 1 : 0)) : f1.isFolder ? -1 : 1;
        }
    };


    //Activity sort comparator
    public static final Comparator<WdActivity> RECENT_ACCESSDATE_COMPARATOR = new Comparator<WdActivity>() {
        public int compare(WdActivity f1, WdActivity f2) {
            // Entries whose isActionDoing() is true come before the rest, and each group is then
            // ordered by ascending activityDate.
            return f1.isActionDoing() == f2.isActionDoing() ? (f1.activityDate > f2.activityDate ? 1 :(f1.activityDate < f2.activityDate ? -1 : 0)) : f1.isActionDoing() ? -1 : 1;
        }
    };

    public static final Comparator<WdActivity> RECENT_ACCESSDATE_COMPARATOR_REV = new Comparator<WdActivity>() {
        public int compare(WdActivity f1, WdActivity f2) {
            // Same grouping with the newest activityDate first; this is the initial and default
            // activity order.
            return f1.isActionDoing() == f2.isActionDoing() ? (f1.activityDate > f2.activityDate ? -1 :(f1.activityDate < f2.activityDate ? 1 : 0)) : f1.isActionDoing() ? -1 : 1;
        }
    };

    //sort wifi client access point list
    public static final Comparator<WiFiClientAccessPoint> WIFI_CLIENT_ACCESS_POINT_COMPARATOR = new Comparator<WiFiClientAccessPoint>() {
        public int compare(WiFiClientAccessPoint f1, WiFiClientAccessPoint f2) {
            // Orders access points by getSSID() with case-sensitive String.compareTo.
            return f1.getSSID().compareTo(f2.getSSID());
        }
    };

    // Sorts in place. A null list or comparator only logs an error. Any exception from
    // Collections.sort, such as a comparator throwing on a null field or an unmodifiable list, is
    // logged at debug level and swallowed, so callers are not told the sort failed.
    public static final void sort(List list, Comparator c) {
        if (null != list && null != c) {
            try {
                Collections.sort(list, c);
            } catch (Exception e) {
                Log.d(tag,  e.toString());
            }
        } else {
            Log.e(tag, "sort list/comparator is NULL!!!");
        }
    }

    // Decides whether a server entry matches a local one. Folders match on fullPath alone; files
    // also need an equal modifiedDate and size. Example: the same path and size with modifiedDate
    // differing by one gives false for a file but true for a folder.
    public static boolean compareFile(WdFile serverFile, WdActivity localFile) {
        if (serverFile.isFolder) {
            return serverFile.fullPath.equals(localFile.fullPath);
        } else {
            return serverFile.fullPath.equals(localFile.fullPath)
                    && serverFile.modifiedDate == localFile.modifiedDate
                    && serverFile.size == localFile.size;
        }
    }

    // Regroups deviceList in place. Devices for which isOrionDevice() is true go into one bucket
    // per deviceType.typeName, or into otherList when none matches; all other devices go into
    // cloudList. Each bucket is sorted and appended back in a fixed order. Null lists and lists
    // with fewer than two entries are left untouched, and any exception is logged rather than
    // thrown.
    public static void sortDeviceList(List<Device> deviceList) {
        try {
            if (null != deviceList && deviceList.size() > 1) {
                //device list
                List myBookLiveList = new ArrayList();
                List myBookLiveDuoList = new ArrayList();
                List n900List = new ArrayList();
                List myCloudList = new ArrayList();
                List ex2List = new ArrayList();
                List ex4List = new ArrayList();
                List mirrorList = new ArrayList();
                List dl2100List = new ArrayList();
                List dl4100List = new ArrayList();
                List ex2100List = new ArrayList();
                List ex4100List = new ArrayList();
                List wdCloudList = new ArrayList();
                List otherList = new ArrayList();
                List cloudList = new ArrayList();


                // Each device lands in exactly one bucket: the first typeName check that matches,
                // else otherList or cloudList.
                for (Device dev : deviceList) {
                    if (dev.isOrionDevice()) {
                        if (StringUtils.isEquals("My Book Live", dev.deviceType.typeName)) {
                            myBookLiveList.add(dev);
                        } else if (StringUtils.isEquals("My Book Live Duo", dev.deviceType.typeName)) {
                            myBookLiveDuoList.add(dev);
                        } else if (StringUtils.isEquals("My Net N900 Central", dev.deviceType.typeName)) {
                            n900List.add(dev);
                        } else if (StringUtils.isEquals("WD My Cloud", dev.deviceType.typeName)) {
                            myCloudList.add(dev);
                        } else if (StringUtils.isEquals("WD My Cloud EX4", dev.deviceType.typeName)) {
                            ex4List.add(dev);
                        } else if (StringUtils.isEquals("WD My Cloud EX2", dev.deviceType.typeName)) {
                            ex2List.add(dev);
                        } else if (StringUtils.isEquals("WD My Cloud Mirror", dev.deviceType.typeName)) {
                            mirrorList.add(dev);
                        } else if (StringUtils.isEquals("WD My Cloud DL2100", dev.deviceType.typeName)) {
                            dl2100List.add(dev);
                        } else if (StringUtils.isEquals("WD My Cloud DL4100", dev.deviceType.typeName)) {
                            dl4100List.add(dev);
                        } else if (StringUtils.isEquals("WD My Cloud EX2100", dev.deviceType.typeName)) {
                            ex2100List.add(dev);
                        } else if (StringUtils.isEquals("WD My Cloud EX4100", dev.deviceType.typeName)) {
                            ex4100List.add(dev);
                        } else if (StringUtils.isEquals("WD Cloud", dev.deviceType.typeName)) {
                            wdCloudList.add(dev);
                        } else {
                            otherList.add(dev);
                        }
                    } else {
                        if (dev.isSkyDrive()) {
                            // Renames SkyDrive devices on the caller's own Device objects, so the
                            // change outlives the sort. Ordering in cloudList still uses
                            // isSkyDrive(), not the name.
                            dev.deviceName = "OneDrive";
                        }
                        cloudList.add(dev);
                    }
                }

                // The sum of bucket sizes equals the input size when every device was placed, and
                // only then is the list cleared and rebuilt.
                if ((myBookLiveList.size() + myBookLiveDuoList.size() + n900List.size() + myCloudList.size() + dl2100List.size() + dl4100List.size() + ex2List.size() + ex2100List.size() + ex4List.size() + ex4100List.size() + mirrorList.size() + wdCloudList.size() + otherList.size() + cloudList.size()) == deviceList.size()) {
                    // Cleared before refilling, because the buckets hold the same Device
                    // references and become the new contents.
                    deviceList.clear();

                    // Buckets are appended in the order of these blocks, which differs from the
                    // classification order above; for example, ex2List comes before ex4List here
                    // although EX4 is checked first.
                    if (myBookLiveList.size() > 0) {
                        sort(myBookLiveList, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(myBookLiveList);
                    }
                    if (myBookLiveDuoList.size() > 0) {
                        sort(myBookLiveDuoList, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(myBookLiveDuoList);
                    }
                    if (n900List.size() > 0) {
                        sort(n900List, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(n900List);
                    }
                    if (myCloudList.size() > 0) {
                        sort(myCloudList, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(myCloudList);
                    }
                    if (dl2100List.size() > 0) {
                        sort(dl2100List, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(dl2100List);
                    }
                    if (dl4100List.size() > 0) {
                        sort(dl4100List, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(dl4100List);
                    }
                    if (ex2List.size() > 0) {
                        sort(ex2List, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(ex2List);
                    }
                    if (ex2100List.size() > 0) {
                        sort(ex2100List, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(ex2100List);
                    }
                    if (ex4List.size() > 0) {
                        sort(ex4List, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(ex4List);
                    }
                    if (ex4100List.size() > 0) {
                        sort(ex4100List, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(ex4100List);
                    }
                    if (mirrorList.size() > 0) {
                        sort(mirrorList, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(mirrorList);
                    }
                    if (wdCloudList.size() > 0) {
                        sort(wdCloudList, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(wdCloudList);
                    }
                    if (otherList.size() > 0) {
                        sort(otherList, DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(otherList);
                    }
                    if (cloudList.size() > 0) {
                        // Cloud devices go last, ranked by service rather than by name.
                        sort(cloudList, CLOUD_DEVICE_TYPE_NAME_COMPARATOR);
                        deviceList.addAll(cloudList);
                    }

                    myBookLiveList.clear();
                    myBookLiveDuoList.clear();
                    n900List.clear();
                    myCloudList.clear();
                    dl2100List.clear();
                    dl4100List.clear();
                    ex2List.clear();
                    ex2100List.clear();
                    ex4List.clear();
                    ex4100List.clear();
                    mirrorList.clear();
                    otherList.clear();
                    cloudList.clear();
                }
            }
        } catch (Exception e) {

            Log.e(tag, "sort device list exception ", e);
        }
    }

    // Comparators currently chosen for cloud file, local and activity lists. They are volatile, so
    // a switch made on one thread is seen by readers on other threads without locking.
    public static volatile Comparator<WdFile> currentCloudComparator = WDFILE_NAME_COMPARATOR;
    public static volatile Comparator<WdActivity> currentLocalComparator = CLIPPED_NAME_COMPARATOR;
    public static volatile Comparator<WdActivity> currentActiviyComparator = RECENT_ACCESSDATE_COMPARATOR_REV;

    // Restores the three defaults: ascending names for cloud and local files, and the newest
    // activity first.
    public static void reset2Default() {
        currentCloudComparator = WDFILE_NAME_COMPARATOR;
        currentLocalComparator = CLIPPED_NAME_COMPARATOR;
        currentActiviyComparator = RECENT_ACCESSDATE_COMPARATOR_REV;
    }


    public static final Comparator<WdFile> SEARCH_WDFILE_NAME_COMPARATOR = new Comparator<WdFile>() {
        public int compare(WdFile f1, WdFile f2) {


            // Within the same kind, shorter names come first, and equal lengths fall back to the
            // null-safe name comparison. Example: "ab" comes before "abc", and "abd" comes after
            // "abc".
            if(f1.isFolder == f2.isFolder) {
                String name1 = f1.name;
                String name2 = f2.name;
                if(name1.length() < name2.length()) {
                    return -1;
                }
                else if(name1.length() > name2.length()) {
                    return 1;
                }
                else {
                    return StringUtils.nullSafeStringComparator(name1, name2);
                }
            }
            else {
                return f1.isFolder ? -1 : 1;
            }

        }
    };

    // Private constructor, so no instances can be created outside this class.
    private CompareUtils() {
    }
}
