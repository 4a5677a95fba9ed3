/*
 * Maps one row of the Device SQLite table to a mutable object and back. The Cursor constructor
 * reads every column named in DeviceTable into public fields, and toContentValues writes the same
 * columns back for an insert or update. Three flags (registed, emailAccount, autoUpload) are
 * stored as the text "true" or "false". The other flags go in through ContentValues as Booleans
 * and are read back as integers greater than zero. The three password columns are encrypted with
 * AesCryptoUtils on write and decrypted on read, and a few fields have no column at all and live
 * only in memory.
 */
package com.selrovik.android.dao.dataobject;

import android.content.ContentValues;
import android.database.Cursor;

import com.selrovik.android.domain.model.DatabaseBean;
import com.selrovik.android.domain.model.DeviceType;
import com.selrovik.android.domain.util.AesCryptoUtils;
import com.selrovik.android.domain.util.Log;

/**
 * The id field, with getId and setId, comes from DatabaseBean and is read and written as text like
 * the other identifier columns; getTableName ties every instance to the Device table.
 */
public class DeviceDO extends DatabaseBean {

   /**
    * Column names for the Device table. The constructor, toContentValues and COLUMES each list
    * every column by hand, so a new column has to be added in all three as well as here.
    */
   public static interface DeviceTable {
       public String TABLE_NAME = "Device";
       public String COLUME_ID = "id";
       public String COLUME_ORION_DEVICE_ID = "orionDeviceId";
       public String COLUME_DEVICE_USER_ID = "deviceUserId";
       public String COLUME_DEVICE_USER_NAME = "deviceUserName";
       public String COLUME_DEVICE_USER_AUTH = "deviceUserAuth";
       public String COLUME_CS_DEVICE_USER_ID = "deviceCSUserId";
       public String COLUME_CS_DEVICE_USER_AUTH = "deviceCSUserAuth";
       public String COLUME_DOMAIN_ADDRESS = "domainAddress";
       public String COLUME_LOCAL_ADDRESS = "localAddress";
       public String COLUME_LOCAL_UUID = "localUUID";
       public String COLUME_HTTP_PORT = "httpPort";
       public String COLUME_HTTPS_PORT = "httpsPort";
       public String COLUME_ICON_PATH = "iconPath";
       public String COLUME_REGISTED = "registed";
       public String COLUME_CREATED_DATE = "createdDate";
       public String COLUME_DEVICE_TYPE_ID = "deviceTypeId";
       public String COLUME_EMAIL_ACCOUNT = "emailAccount";
       public String COLUME_AUTOUPLOAD = "autoUpload";
       public String COLUME_AUTOUPLOAD_PATH = "autoUploadPath";
       public String COLUME_AUTOUPLOAD_DATE = "autoUploadDate";
       public String COLUME_DEVICE_NAME = "deviceName";
       public String COLUME_IS_ADMIN = "isAdmin";
       public String COLUME_IS_REGULAR_USER = "isRegularUser";
       public String COLUME_DEVICE_ORION_VERSION = "deviceOrionVersion";
       public String COLUME_DEVICE_SERIAL_NUMBER = "deviceSerialNumber";

       public String COLUME_SSID_FREQ_24 = "ssidFreq24";
       public String COLUME_SSID_FREQ_5 = "ssidFreq5";
       public String COLUME_PASSWORD_FREQ_24 = "passwordFreq24";
       public String COLUME_PASSWORD_FREQ_5 = "passwordFreq5";

       public String COLUME_SDCARD_SLURP_ENABLED = "sdcardSlurpEnabled";
       public String COLUME_USB_SLURP_ENABLED = "usbSlurpEnabled";
       public String COLUME_AUTO_UPDATE_ENABLED = "autoUpdateEnabled";

       public String COLUME_HOME_SSID = "homeSsid";
       public String COLUME_HOME_PASSWORD = "homePassword";

       public String COLUME_IS_EULA_ACCEPTED = "isEulaAccepted";

       /**
        * All 35 column names, each listed once but in a different order from the declarations
        * above; the constructor does not depend on this order because it asks for each column by
        * name.
        */
       String[] COLUMES = {
               COLUME_ID,
               COLUME_DEVICE_TYPE_ID,
               COLUME_ORION_DEVICE_ID,
               COLUME_DEVICE_NAME,
               COLUME_DEVICE_USER_ID,
               COLUME_DEVICE_USER_NAME,
               COLUME_DEVICE_USER_AUTH,
               COLUME_HTTP_PORT,
               COLUME_HTTPS_PORT,
               COLUME_DOMAIN_ADDRESS,
               COLUME_LOCAL_ADDRESS,
               COLUME_LOCAL_UUID,
               COLUME_ICON_PATH,
               COLUME_REGISTED,
               COLUME_CREATED_DATE,
               COLUME_EMAIL_ACCOUNT,
               COLUME_AUTOUPLOAD_DATE,
               COLUME_AUTOUPLOAD,
               COLUME_AUTOUPLOAD_PATH,
               COLUME_IS_ADMIN,
               COLUME_CS_DEVICE_USER_ID,
               COLUME_CS_DEVICE_USER_AUTH,
               COLUME_DEVICE_ORION_VERSION,
               COLUME_DEVICE_SERIAL_NUMBER,
               COLUME_IS_REGULAR_USER,
               COLUME_SSID_FREQ_24,
               COLUME_SSID_FREQ_5,
               COLUME_PASSWORD_FREQ_24,
               COLUME_PASSWORD_FREQ_5,
               COLUME_SDCARD_SLURP_ENABLED,
               COLUME_USB_SLURP_ENABLED,
               COLUME_AUTO_UPDATE_ENABLED,
               COLUME_HOME_SSID,
               COLUME_HOME_PASSWORD,
               COLUME_IS_EULA_ACCEPTED
       };
   }

   /**
    * Starting values for httpPort and httpsPort. The Cursor constructor always replaces them with
    * the ports stored in the row.
    */
   public static final int DEFAULT_HTTP_PORT = 80;
   public static final int DEFAULT_HTTPS_PORT = 443;

   public String orionDeviceId;
   public String deviceUserId;
   public String deviceUserName;
   public String deviceUserAuth;
   /**
    * deviceType has no column, so it is neither read from the cursor nor written by
    * toContentValues.
    */
   public DeviceType deviceType;
   public String domainAddress;
   public String localAddress;
   public String localUUID;
   public int httpPort = DEFAULT_HTTP_PORT;
   public int httpsPort = DEFAULT_HTTPS_PORT;
   public String iconPath;
   public boolean registed = false;
   public String deviceTypeId;
   public String deviceName;
   /**
    * isCheckedReadOnly has no column and is lost whenever the object is rebuilt from a row.
    */
   public boolean isCheckedReadOnly = false;
   public boolean autoUpload;
   public String autoUploadPath;
   public long autoUploadDate;
   public long createdDate;
   /**
    * dac has no column, so it is never persisted.
    */
   public String dac;
   public boolean emailAccount = false;
   public boolean isAdmin = false;
   public String deviceCSUserId;
   public String deviceCSUserAuth;
   public String deviceOrionVersion;
   public String serial_no;
   public boolean isRegularUser;
   public String ssidFreq24;
   public String ssidFreq5;
   /**
    * passwordFreq24, passwordFreq5 and mHomePassword hold plain text in memory; only the stored
    * column values are encrypted.
    */
   public String passwordFreq24;
   public String passwordFreq5;

   public boolean mSdcardSlurpEnabled;
   public boolean mUsbSlurpEnabled;
   public boolean mAutoUpdateEnabled;

   public String mHomeSsid;
   public String mHomePassword;

   /**
    * type and firmwareVersion, like deviceType, have no column and start at their defaults on
    * every object read from the table.
    */
   public int type;
   public String firmwareVersion;

   /**
    * volatile makes a write from one thread visible to reads on other threads without locking; the
    * flag is not stored in the table.
    */
   public volatile boolean needGetNewIp;

   private static final String TABLE_NAME = DeviceTable.TABLE_NAME;

   private static final String tag = Log.getTag(DeviceDO.class);

   public boolean mEulaAccepted;

   /**
    * Fills every persisted field from the row at the cursor's current position, looking up each
    * column by its DeviceTable name.
    */
   public DeviceDO(Cursor cursor) {
      CursorWrap csw = new CursorWrap(cursor);
      this.id = csw.getString(DeviceTable.COLUME_ID);
      this.deviceTypeId = csw.getString(DeviceTable.COLUME_DEVICE_TYPE_ID);
      this.deviceName = csw.getString(DeviceTable.COLUME_DEVICE_NAME);
      this.orionDeviceId = csw.getString(DeviceTable.COLUME_ORION_DEVICE_ID);
      this.deviceUserId = csw.getString(DeviceTable.COLUME_DEVICE_USER_ID);
      this.deviceUserName = csw.getString(DeviceTable.COLUME_DEVICE_USER_NAME);
      this.deviceUserAuth = csw.getString(DeviceTable.COLUME_DEVICE_USER_AUTH);
      this.domainAddress = csw.getString(DeviceTable.COLUME_DOMAIN_ADDRESS);
      this.localAddress = csw.getString(DeviceTable.COLUME_LOCAL_ADDRESS);
      this.localUUID = csw.getString(DeviceTable.COLUME_LOCAL_UUID);
      this.httpPort = csw.getInt(DeviceDO.DeviceTable.COLUME_HTTP_PORT);
      this.httpsPort = csw.getInt(DeviceDO.DeviceTable.COLUME_HTTPS_PORT);
      this.iconPath = csw.getString(DeviceTable.COLUME_ICON_PATH);
      // Boolean.parseBoolean returns true only for the text "true", ignoring case, so null or "1"
      // both give false. This matches the Boolean.toString form that toContentValues writes for
      // this column and the next two.
      this.registed = Boolean.parseBoolean(csw.getString(DeviceTable.COLUME_REGISTED));
      // Dates are kept as long numbers, read here with getLong and written back as long values.
      this.createdDate = csw.getLong(DeviceTable.COLUME_CREATED_DATE);
      this.emailAccount = Boolean.parseBoolean(csw.getString(DeviceTable.COLUME_EMAIL_ACCOUNT));
      this.autoUpload = Boolean.parseBoolean(csw.getString(DeviceTable.COLUME_AUTOUPLOAD));
      this.autoUploadDate = csw.getLong(DeviceTable.COLUME_AUTOUPLOAD_DATE);
      this.autoUploadPath = csw.getString(DeviceTable.COLUME_AUTOUPLOAD_PATH);
      // Integer flag: any value above zero reads as true. A Boolean stored by toContentValues
      // comes back as 1 or 0, so true and false make the round trip intact.
      this.isAdmin = csw.getInt(DeviceTable.COLUME_IS_ADMIN) > 0 ? true : false;
      this.deviceCSUserId = csw.getString(DeviceTable.COLUME_CS_DEVICE_USER_ID);
      this.deviceCSUserAuth = csw.getString(DeviceTable.COLUME_CS_DEVICE_USER_AUTH);
      this.deviceOrionVersion = csw.getString(DeviceTable.COLUME_DEVICE_ORION_VERSION);
      this.serial_no = csw.getString(DeviceTable.COLUME_DEVICE_SERIAL_NUMBER);
      this.isRegularUser = csw.getInt(DeviceTable.COLUME_IS_REGULAR_USER) > 0 ? true : false;
      this.ssidFreq24 = csw.getString(DeviceTable.COLUME_SSID_FREQ_24);
      this.ssidFreq5 = csw.getString(DeviceTable.COLUME_SSID_FREQ_5);
      // Stored passwords are decrypted here, so this object and DeviceDOMapper only ever handle
      // plain text; the encrypt calls in toContentValues are the inverse step.
      this.passwordFreq24 = AesCryptoUtils.decrypt(csw.getString(DeviceTable.COLUME_PASSWORD_FREQ_24));
      this.passwordFreq5 = AesCryptoUtils.decrypt(csw.getString(DeviceTable.COLUME_PASSWORD_FREQ_5));

      this.mSdcardSlurpEnabled = csw.getInt(DeviceTable.COLUME_SDCARD_SLURP_ENABLED) > 0;
      this.mUsbSlurpEnabled = csw.getInt(DeviceTable.COLUME_USB_SLURP_ENABLED) > 0;
      this.mAutoUpdateEnabled = csw.getInt(DeviceTable.COLUME_AUTO_UPDATE_ENABLED) > 0;

      this.mHomeSsid = csw.getString(DeviceTable.COLUME_HOME_SSID);
      // The home password column is encrypted like the two band passwords, so it is decrypted on
      // read the same way.
      this.mHomePassword = AesCryptoUtils.decrypt(csw.getString(DeviceTable.COLUME_HOME_PASSWORD));

      this.mEulaAccepted = csw.getInt(DeviceTable.COLUME_IS_EULA_ACCEPTED) > 0;
   }

   /**
    * Puts all 35 columns, so an update built from these values overwrites the whole row, including
    * any field still at its default.
    */
   @Override
   public ContentValues toContentValues() {
      ContentValues values = new ContentValues();
      values.put(DeviceTable.COLUME_ID, this.id);
      values.put(DeviceTable.COLUME_DEVICE_TYPE_ID, this.deviceTypeId);
      values.put(DeviceTable.COLUME_ORION_DEVICE_ID, this.orionDeviceId);
      values.put(DeviceTable.COLUME_DEVICE_NAME, this.deviceName);
      values.put(DeviceTable.COLUME_DEVICE_USER_ID, this.deviceUserId);
      values.put(DeviceTable.COLUME_DEVICE_USER_NAME, this.deviceUserName);
      values.put(DeviceTable.COLUME_DEVICE_USER_AUTH, this.deviceUserAuth);
      values.put(DeviceTable.COLUME_DOMAIN_ADDRESS, this.domainAddress);
      values.put(DeviceTable.COLUME_LOCAL_ADDRESS, this.localAddress);
      values.put(DeviceTable.COLUME_LOCAL_UUID, this.localUUID);
      values.put(DeviceTable.COLUME_HTTP_PORT, this.httpPort);
      values.put(DeviceTable.COLUME_HTTPS_PORT, this.httpsPort);
      values.put(DeviceTable.COLUME_ICON_PATH, this.iconPath);
      // These three flags are written as text to match the parseBoolean reads in the constructor.
      // Switching one of them to a Boolean put would also mean changing its read to getInt.
      values.put(DeviceTable.COLUME_REGISTED, Boolean.toString(this.registed));
      values.put(DeviceTable.COLUME_CREATED_DATE, this.createdDate);
      values.put(DeviceTable.COLUME_EMAIL_ACCOUNT, Boolean.toString(this.emailAccount));
      values.put(DeviceTable.COLUME_AUTOUPLOAD, Boolean.toString(this.autoUpload));
      values.put(DeviceTable.COLUME_AUTOUPLOAD_DATE, this.autoUploadDate);
      values.put(DeviceTable.COLUME_AUTOUPLOAD_PATH, this.autoUploadPath);
      // A Boolean put is stored by SQLite as 1 or 0, which the constructor reads back with getInt
      // greater than zero.
      values.put(DeviceTable.COLUME_IS_ADMIN, this.isAdmin);
      values.put(DeviceTable.COLUME_CS_DEVICE_USER_ID, this.deviceCSUserId);
      values.put(DeviceTable.COLUME_CS_DEVICE_USER_AUTH, this.deviceCSUserAuth);
      values.put(DeviceTable.COLUME_DEVICE_ORION_VERSION, this.deviceOrionVersion);
      values.put(DeviceTable.COLUME_DEVICE_SERIAL_NUMBER, this.serial_no);
      values.put(DeviceTable.COLUME_IS_REGULAR_USER, isRegularUser);
      values.put(DeviceTable.COLUME_SSID_FREQ_24, ssidFreq24);
      values.put(DeviceTable.COLUME_SSID_FREQ_5, ssidFreq5);
      // Passwords are encrypted just before storage; the fields themselves stay plain text.
      values.put(DeviceTable.COLUME_PASSWORD_FREQ_24, AesCryptoUtils.encrypt(passwordFreq24));
      values.put(DeviceTable.COLUME_PASSWORD_FREQ_5, AesCryptoUtils.encrypt(passwordFreq5));

      values.put(DeviceTable.COLUME_SDCARD_SLURP_ENABLED, mSdcardSlurpEnabled);
      values.put(DeviceTable.COLUME_USB_SLURP_ENABLED, mUsbSlurpEnabled);
      values.put(DeviceTable.COLUME_AUTO_UPDATE_ENABLED, mAutoUpdateEnabled);

      values.put(DeviceTable.COLUME_HOME_SSID, mHomeSsid);
      values.put(DeviceTable.COLUME_HOME_PASSWORD, AesCryptoUtils.encrypt(mHomePassword));

      values.put(DeviceTable.COLUME_IS_EULA_ACCEPTED, mEulaAccepted);

      return values;
   }

   @Override
   public String getTableName() {
      return TABLE_NAME;
   }
}
