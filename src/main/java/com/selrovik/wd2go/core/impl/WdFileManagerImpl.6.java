package com.selrovik.wd2go.core.impl;

import android.app.Activity;
import android.text.TextUtils;
import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.ActionDoingSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * file management system
 * 
 */
public class WdFileManagerImpl implements Configuration.ConfigListener, WdFileManager,
        NetworkManagerImpl.NetworkTypeChangeListener {
    private static final String tag = Log.getTag(WdFileManagerImpl.class);

    /**
     * The UI slots start at "root". The matching service slots (mCurrentChildLocalFolderId,
     * mCurrentChildActivityId) start null until set with fromService true.
     */
    private String                  mCurrentLocalFolderId      = "root";
    private String                  mCurrentActivityId         = "root";

    private String mCurrentSDCardFullPath;

    private String             mCurrentChildLocalFolderId;

    private String             mCurrentChildActivityId;

    private ActionDoingSet mCurrentAction;
    
    private WdFile sharePhotoFile;

    private int mMoveListCurrentPosition;
    private int mMoveListParentPosition;
    private int mParentSDCardPosition;

    DatabaseAgentImpl   mDatabaseAgent;
    private OrionServerAgentImpl mOrionServerAgent;

    private List<LocalDevice> mScanedLocalDevices = new ArrayList<LocalDevice>();

    /**
     * This starts null and must be assigned before active or getLocalUsers is called, since both
     * use it without a check.
     */
    public Orion36GAgentImpl orion36Agent = null;
    
    
    @Override
    public Device active(LocalDevice localDevice, Activity activity) throws ResponseException {
        localDevice = orion36Agent.getDeviceInfo(localDevice);
        if (TextUtils.isEmpty(localDevice.local_ip))
        {
            localDevice.local_ip = localDevice.getHost().substring(localDevice.getHost().indexOf("://") + 3);
        }

        Device device = new Device();
        device.deviceName = localDevice.getName();
        device.deviceType = getDeviceType(localDevice);
        device.orionDeviceId = localDevice.orionDeviceId;
        device.deviceTypeId = device.deviceType.id;
        device.localAddress = localDevice.local_ip;
        device.localUUID = localDevice.getUuid();
        device.deviceUserId = localDevice.userName;
        device.deviceUserName = localDevice.userName;
        device.deviceUserAuth = localDevice.password;
        device.isAdmin = localDevice.isAdmin;
        device.autoUploadDate = 0L;
        boolean isAvatarOrKorra =(localDevice.isAvatarDevice() || localDevice.isKorraDevice());
        OrionDeviceAgent mOrionDeviceAgent = this.getDeviceAgent(device);
        // Remote access is turned on only for devices that are not Avatar or Korra, do not already
        // report it, and have an agent.
        if(!isAvatarOrKorra && !localDevice.remoteAccess && mOrionDeviceAgent != null)
        {
            mOrionDeviceAgent.enableRemoteAccess(device);
        }
        orion36Agent.createDeviceUserAccount(localDevice, device);
        final boolean isAvatarOrKorraFinal = isAvatarOrKorra;
        final Device dacDevice = device;
        // Activate on the server in the background, then store the device whatever the outcome
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if(!isAvatarOrKorraFinal)
                    {
                        Device newDevice = mOrionServerAgent.activate(dacDevice.dac);
                        if(newDevice != null)
                        {
                            if(newDevice.orionDeviceId != null){
                                dacDevice.orionDeviceId = newDevice.orionDeviceId;
                            }
                            mOrionServerAgent.getAddressInfo(newDevice);
                            dacDevice.deviceType = getDeviceType(newDevice.orionDeviceTypeId);
                            if(dacDevice.deviceType != null){
                                if(dacDevice.deviceType.id != null){
                                    dacDevice.deviceTypeId = dacDevice.deviceType.id;
                                }
                                if(dacDevice.deviceType.iconPath != null){
                                    dacDevice.iconPath = dacDevice.deviceType.iconPath;
                                }
                            }
                        }
                    }
                    
                } catch (ResponseException e) {
                    Log.w(tag, e.getMessage(), e);
                } catch(Exception e) {
                    Log.w(tag, e.getMessage(), e);
                } finally {
                    // This runs even when activation failed or threw, so the device is still saved
                    // with whatever fields it has by then. Avatar and Korra devices skip this,
                    // since they never call the server here.
                    if (dacDevice != null && !isAvatarOrKorraFinal) {
                        // The lookup uses orionDeviceId, which the server may have just replaced.
                        // This lets a device already stored under the new id be updated instead of
                        // inserted twice.
                        Device device = mDatabaseAgent.getDeviceByOrionDeviceId(dacDevice.orionDeviceId);
                        if (device != null) {
                            dacDevice.id = device.id;
                            Log.d(tag, "We have a same device in database. device.id = " + dacDevice.id);
                            mDatabaseAgent.update(dacDevice);
                        } else {
                            mDatabaseAgent.insert(dacDevice);
                        }
                    }
                }
            }
        }).start();
        if(!isAvatarOrKorra){
            orion36Agent.updateDeviceUser(localDevice, device);
        }
        
        if(isAvatarOrKorra){
            // Avatar and Korra devices are not registered remotely, so their domain address is
            // just the local address.
            device.domainAddress = device.localAddress;
        }
        
        // orionDeviceId is preferred and localUUID is the fallback. If both are empty, no lookup
        // is done and a new row is always inserted.
        Device dbDevice = null;
        if(device.orionDeviceId != null && device.orionDeviceId.length() > 0){
            dbDevice = mDatabaseAgent.getDeviceByOrionDeviceId(device.orionDeviceId);
        } else if (device.localUUID != null && device.localUUID.length() > 0) {
            dbDevice = mDatabaseAgent.getDeviceByLocalUUID(device.localUUID);
        }
        if (dbDevice != null) {
            device.id = dbDevice.id;
            Log.d(tag, "We have a same device in database. device.id = " + device.id);
            mDatabaseAgent.update(device);
        } else {
            mDatabaseAgent.insert(device);
        }
        
        // This uses remoteAccess as read from the device before enableRemoteAccess was called, so
        // a device switched on above is not registered in this call.
        if(localDevice.remoteAccess && !isAvatarOrKorra) {
            device = this.registerForDevice(device);
        }

        localDevice.getDeviceModelName();
        orion36Agent.setLoginTime(device);
        return device;
    }

    /**
     * Fetches the address info and stores it, then registers the device if it is not yet
     * registered. Failures in either step are only logged; the device is saved and returned
     * regardless. If the address call throws, the device passed in is the one saved.
     */
    private Device registerForDevice(Device device) {
        try {
            device = mOrionServerAgent.getAddressInfo(device);
        } catch (ResponseException e) {
            Log.e(tag, "getSubdomain error :" + e);
        }
        getDatabaseAgent().update(device);
        if(!device.registed){
            try {
                this.registDevice(device);
            } catch (ResponseException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
        return device;
    }

    @Override
    public DeviceType getDeviceType(LocalDevice localDevice) throws ResponseException {
        DeviceType deviceType = null;
        try {
            // Query device type from database.
            if (getDatabaseAgent() != null) {
                deviceType = getDatabaseAgent().getDeviceTypeByModelName(localDevice.getModelName());
                if (deviceType == null) {
                    if (localDevice.isAvatarDevice())
                    {
                        // An Avatar device with an unknown model returns here. It never tries the
                        // type-id lookup or the list reload, and it inserts the generated type
                        // when "My Passport" is also missing.
                        deviceType = getDatabaseAgent().getDeviceTypeByModelName("My Passport");
                        if (deviceType == null) {
                            deviceType = DeviceType.generateAvatarDeviceType();
                            getDatabaseAgent().insert(deviceType);

                        }
                        return deviceType;
                    }
                    deviceType = getDatabaseAgent().getDeviceTypeByTypeId(localDevice.deviceType);
                }
            }
            // Not found: load the device type list, then query the database again.
            if (deviceType == null) {
                // The returned list is only checked for being non-empty. The retry finds something
                // only if getDeviceTypes stored the types in the database.
                List<DeviceType> deviceTypes = getDeviceTypes();
                if (deviceTypes != null && deviceTypes.size() > 0) {
                    if (getDatabaseAgent() != null) {
                        deviceType = getDatabaseAgent().getDeviceTypeByModelName(localDevice.getModelName());
                        if (deviceType == null) {
                            deviceType = getDatabaseAgent().getDeviceTypeByTypeId(localDevice.deviceType);
                        }
                    }
                }
            }
            if (deviceType == null) {
                throw new ResponseException(905);
            }

        } catch (Exception e) {
            throw new ResponseException(e);
        }
        return deviceType;
    }

    @Override
    public DeviceType getDeviceType(int intDeviceType) throws ResponseException {
        DeviceType deviceType = new DeviceType();
        switch (intDeviceType) {
            case 1:
                break;
            case 2:
                deviceType.typeName = "My Book Live";
                deviceType.type = "orion";
                deviceType.version = "1.1";
                // The id comes from the lowercased typeName with spaces turned into underscores,
                // plus the version. For example, "My Book Live" with "1.1" becomes
                // generateDeviceTypeId("my_book_live", "1.1"). Cases 4 and 6 build the same name
                // and version, so they get the same id.
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 3:
                deviceType.typeName = "My Book Live Duo";
                deviceType.type = "orion";
                deviceType.version = "1.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 4:
                deviceType.typeName = "WD My Cloud";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 5:
                deviceType.typeName = "My Net N900 Central";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 6:
                deviceType.typeName = "WD My Cloud";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 8:
                deviceType.typeName = "WD My Cloud EX4";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 9:
                deviceType.typeName = "WD My Cloud EX2";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 10:
                deviceType.typeName = "My Passport Wireless";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "My Passport";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 11:
                deviceType.typeName = "WD My Cloud Mirror";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudMirror";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 13:
                deviceType.typeName = "WD My Cloud DL4100";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudDL4100";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 14:
                deviceType.typeName = "WD My Cloud DL2100";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudDL2100";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 15:
                deviceType.typeName = "WD My Cloud EX4100";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudEX4100";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 16:
                deviceType.typeName = "WD My Cloud EX2100";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudEX2100";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 17:
                deviceType.typeName = "WD Cloud";
                deviceType.type = "orion";
                deviceType.version = "2.5";
                deviceType.modelName = "WDCloud";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 19:
                // This typeName already ends in "_2.7", so the name passed on is
                // "my_passport_wireless_2.7" together with version "2.7".
                deviceType.typeName = "My Passport Wireless_2.7";
                deviceType.type = "orion";
                deviceType.version = "2.7";
                deviceType.modelName = "My Passport Wireless Pro";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 20:
                deviceType.typeName = "WD My Cloud Mirror Gen2";
                deviceType.type = "orion";
                deviceType.version = "2.1";
                deviceType.modelName = "WDMyCloudMirror";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            case 25:
                deviceType.typeName = "My Passport Wireless SSD_2.7";
                deviceType.type = "orion";
                deviceType.version = "2.7";
                deviceType.modelName = "My Passport Wireless SSD";
                deviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                deviceType.helpLink = "help_link";
                break;
            // Numbers without a case come only from the database. The type list is loaded and the
            // lookup retried once; if both miss, 905 is thrown unwrapped. This path returns before
            // the reconciliation below.
            default:
                // Query device type from database.
                if (getDatabaseAgent() != null) {
                    deviceType = getDatabaseAgent().getDeviceTypeByTypeId(intDeviceType);
                }
                // Not found: load the device type list, then query the database again.
                if (deviceType == null) {
                    List<DeviceType> deviceTypes = getDeviceTypes();
                    if (deviceTypes != null && deviceTypes.size() > 0) {
                        if (getDatabaseAgent() != null) {
                            deviceType = getDatabaseAgent().getDeviceTypeByTypeId(intDeviceType);
                        }
                    }
                }
                if (deviceType == null) {
                    throw new ResponseException(905);
                }
                return deviceType;
        }

        // Known type numbers are matched against stored rows in the order getAllDeviceTypes
        // returns them. A row with the same id is returned as stored. A row that only shares the
        // typeName gets its id rewritten to the generated one and saved. The first row that
        // matches in either way wins, so an earlier name match beats a later id match. The locally
        // built type is stored only if no row matches.
        deviceType.tips = "tip";
        for (DeviceType dbDeviceType : getDatabaseAgent().getAllDeviceTypes()) {
            if (StringUtils.isEquals(dbDeviceType.id, deviceType.id)) {
                Log.i(tag, "dbDeviceType = " + dbDeviceType);
                return dbDeviceType;
            } else if (StringUtils.isEquals(dbDeviceType.typeName, deviceType.typeName)) {
                Log.i(tag, "dbDeviceType = " + dbDeviceType);
                dbDeviceType.id = DeviceType.generateDeviceTypeId(deviceType.typeName.toLowerCase(Locale.getDefault()).replace(' ', '_'), deviceType.version);
                getDatabaseAgent().update(dbDeviceType);
                return dbDeviceType;
            }
        }
        if (getDatabaseAgent().getDeviceTypeById(deviceType.id) == null) {
            getDatabaseAgent().insert(deviceType);
        } else {
            getDatabaseAgent().update(deviceType);
        }
        return deviceType;
    }

    @Override
    public void setLocalFolderId(String fileId, boolean fromService) {
        if (fileId == null) {
            return;
        }
        if (fromService) {
            mCurrentChildLocalFolderId = fileId;
        } else {
            mCurrentLocalFolderId = fileId;
        }
    }

    @Override
    public String getLocalFolderId(boolean fromService) {
        if (fromService) {
            return mCurrentChildLocalFolderId;
        }
        return mCurrentLocalFolderId;
    }

    @Override
    public WdActivity getLocalFolder(boolean fromService) {
        if (fromService) {
            return getClippedById(mCurrentChildLocalFolderId);
        } else {
            return getClippedById(mCurrentLocalFolderId);
        }
    }

    @Override
    public void setCurrentSDCardFullPath(String sdFullPath) {
        this.mCurrentSDCardFullPath = sdFullPath;
        if( sdFullPath == null){
            this.setParentSDCardPosition(0);
        }
    }

    @Override
    public String getCurrentSDCardFullPath() {
        return mCurrentSDCardFullPath;
    }

    @Override
    public void setParentSDCardPosition(int position) {
        this.mParentSDCardPosition = position;
    }

    @Override
    public int getParentSDCardPosition() {
        return this.mParentSDCardPosition;
    }

    @Override
    public void setMoveListParentPosition(int position) {
        this.mMoveListParentPosition = position;
    }

    @Override
    public int getMoveListParentPosition() {
        return this.mMoveListParentPosition;
    }

    @Override
    public void setMoveListCurrentPosition(int position) {
        this.mMoveListCurrentPosition = position;
    }

    @Override
    public int getMoveListCurrentPosition() {
        return this.mMoveListCurrentPosition;
    }

    @Override
    public void setCurrentActivityId(String fileId, boolean fromService) {
        if (fileId == null) {
            return;
        }
        if (fromService) {
            mCurrentChildActivityId = fileId;
        } else {
            mCurrentActivityId = fileId;
        }
    }

    @Override
    public String getCurrentActivityId(boolean fromService) {
        if (fromService) {
            return mCurrentChildActivityId;
        }
        return mCurrentActivityId;
    }

    @Override
    public ActionDoingSet getCurrentAction() {
        if (mCurrentAction != null) {
            mCurrentAction.showInfo("Get");
        }
        return mCurrentAction;
    }

    /**
     * Set the current action.
     */
    @Override
    public void setCurrentAction(ActionDoingSet action) {
        if (action != null) {
            action.showInfo("Set");
        }
        this.mCurrentAction = action;
    }
    
    @Override
    public WdFile getSharePhotoFile() {
        return sharePhotoFile;
    }
    
    @Override
    public void setSharePhotoFile(WdFile sharePhotoFile) {
        this.sharePhotoFile = sharePhotoFile;
    }
    
    @Override
    public List<LocalDevice> getLocalDevices() {
        return mScanedLocalDevices;
    }

    @Override
    public List<LocalUser> getLocalUsers(LocalDevice localDevice) throws ResponseException {

        // The device type is resolved first, so an unknown type fails with ResponseException
        // before any users are requested.
        return orion36Agent.getLocalUsers(localDevice, getDeviceType(localDevice));
    }
    
}
