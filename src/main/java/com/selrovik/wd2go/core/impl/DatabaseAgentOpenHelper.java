/*
 * Creates, upgrades and seeds the app's SQLite cache database on Android, and moves cached files
 * on disk as the schema changes. When the database is first created, the helper runs the bundled
 * SQL script. It then imports rows from an older cache database file found at the root of external
 * storage. When there is enough free space, it starts a background thread that copies the older
 * data's files and icons into this app's external files folder. On upgrade it runs, in ascending
 * order, each versioned migration block whose threshold is above the old version; if a rethrowing
 * step fails, it drops the core tables and rebuilds them from the same script. The cache folder
 * fields are filled lazily, and the copy thread relies on copyProDb having filled them first.
 */
package com.selrovik.wd2go.core.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The platform calls onCreate once when the database file is new and onUpgrade when the stored
 * version is lower than the version given to the constructor; most of the remaining methods are
 * helpers reached only from those two callbacks.
 */
public class DatabaseAgentOpenHelper extends SQLiteOpenHelper {
    private static final String tag = Log.getTag(DatabaseAgentOpenHelper.class);
    private final Context mContext;
    
    /**
     * Folder named "files" under mPackageDir that receives imported cache files. It stays null
     * until initCacheDir sets it, and both getDownloadPath and the copy thread need it set.
     */
    private File mCacheDir = null;
    /**
     * App-specific external files folder from getExternalFilesDir(null). It is set lazily by
     * initCacheDir or deleteOldDeviceIcon, whichever runs first, and reused afterwards.
     */
    private File mPackageDir = null;
    /**
     * File name given to the constructor, kept for getMyDatabaseName.
     */
    private String mName = null;
    
    /**
     * Copies the other package's files and icons folders on external storage into this app's
     * folders. It is started only from onCreate, and only after copyProDb returned true, which
     * means initCacheDir has already set mCacheDir and mPackageDir. A Thread object can be started
     * once, so a second start on the same helper would throw IllegalThreadStateException.
     */
    Thread mCopyProDataThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                // An IOException from either copy is logged and ends the thread; files copied
                // before it stay where they are.
                File sdCard = Environment.getExternalStorageDirectory();
                if (sdCard != null) {
                    File cacheDir = new File(sdCard, "Android/data/com.selrovik.wd2gopro/files");
                    if (cacheDir.exists()) {
                        File iconsDir = new File (sdCard, "Android/data/com.selrovik.wd2gopro/icons");
                        if (iconsDir.exists()) {
                            // The files folder is copied into mCacheDir and the icons folder into
                            // the "icons" subfolder of mPackageDir. Nothing is copied unless both
                            // source folders exist.
                            copyFolder(cacheDir, mCacheDir);
                            copyFolder(iconsDir, new File(mPackageDir, "icons"));
                        }
                    }
                } else {
                    Log.w(tag, "ExternalStorageDirectory is NOT exists!!!");
                }
            } catch (IOException ex) {
                Log.e(tag, "mCopyProDataThread", ex);
            }
        }
    });
    
    /**
     * Creates a new instance of DatabaseAgentOpenHelper.
     * 
     * @param context
     *            the context
     */
    public DatabaseAgentOpenHelper(Context context) {
        // Uses the fixed file name and GlobalConstant.CACHE_DB_VERSION, and keeps the same name in
        // mName for getMyDatabaseName.
        super(context, "wd-files-cache.db", null, GlobalConstant.CACHE_DB_VERSION);
        mContext = context;
        mName = "wd-files-cache.db";
    }
    
    /**
     * Lets callers choose the file name and schema version; the same creation script, triggers and
     * migration steps apply to whatever name is given.
     */
    public DatabaseAgentOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = context;
        mName = name;
    }
    
    /**
     * Builds the schema from the raw script, then tries to import the older cache database. Only
     * if the import worked and free space exceeds the imported download sizes does it start the
     * file copy thread. Triggers are installed last, after the tables exist.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        InputStream in = mContext.getResources().openRawResource(
                R.raw.database);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            executeSqlScript(database, reader);

            // Order matters here. copyProDb fills ActivityTable and sets the cache folders, and
            // isEnoughSpaceOnSdcard sums sizes from that freshly filled table. The && skips the
            // space check entirely when the import returns false, so without an import the copy
            // thread never starts.
            if (copyProDb(database) && isEnoughSpaceOnSdcard(database)) {
                mCopyProDataThread.start();
            }
        } catch (IOException e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            // Both the raw stream and the reader wrapping it are closed; an IOException while
            // closing is only logged.
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
        // Runs even when the script or import threw an IOException, because that exception is
        // caught above.
        initTriggers(database);
    }
    
    /**
     * Migration blocks are cumulative: each runs when the old version is below its threshold. An
     * upgrade from 2 to 14 runs every block in order, while one from 12 to 14 runs only the 13 and
     * 14 blocks. Most steps rethrow SQLException, which sends control to refreshDBSchema.
     * changeGoogleDriveName, moveToWDMyCloud and deleteOldDeviceIcon catch their own errors and
     * never trigger the rebuild.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(tag, String.format("Database onUpgrade oldVersion=%d, newVersion=%d", oldVersion, newVersion));
        // A new version equal to or lower than the old one skips all work here.
        if (newVersion > oldVersion) {
            try {
                // Version 3 replaces the Clipped and Recent tables with ActivityTable. Later
                // blocks alter ActivityTable, so this block must come first when upgrading from
                // below 3.
                if (oldVersion < 3) {
                    upgradeTables(database);
                }

                if (oldVersion < 4) {
                    upgradeActivity(database);
                }

                if (oldVersion < 5) {
                    upgradeChunkTable(database);
                }

                if (oldVersion < 6) {
                    upgradeMusicInfoTable(database);
                }

                // changeGoogleDriveName and moveToWDMyCloud swallow their own errors, so in this
                // block only a failure in upgradeDeviceInfoTable leads to the rebuild.
                if (oldVersion < 7) {
                    changeGoogleDriveName(database);
                    moveToWDMyCloud(database);
                    upgradeDeviceInfoTable(database);
                }

                if (oldVersion < 8) {
                    upgradeDevice(database);
                }

                // upgradeActivityTableForAutoUpload adds ActivityTable.groupId here, which is why
                // the version-10 block checks for that column before adding it.
                if (oldVersion < 9) {
                    upgradeDeviceForAutoUpload(database);
                    upgradeActivityTableForAutoUpload(database);
                }
                
                // Triggers are dropped and recreated after the new columns exist.
                // updateEmailPassword changes shared preferences rather than the database, so a
                // later schema rebuild does not undo it.
                if (oldVersion < 10) {
                    upgradeDeviceForShare(database);
                    initTriggers(database);
                    updateEmailPassword();
                }
                
                if (oldVersion < 11) {
                    upgradeSerialNumberForSharing(database);
                    upgradeDeviceTypeFor11(database);
                    upgradeDeviceFor11(database);
                }
                
                if (oldVersion < 12) {
                    upgradeDeviceFor12(database);
                }
                
                if (oldVersion < 13) {
                    upgradeDeviceFor13(database);
                }
                if (oldVersion < 14) {
                    upgradeDeviceFor14(database);
                }
                
                // Reached only when every step above returned normally; a thrown step jumps to the
                // catch and skips the icon cleanup.
                deleteOldDeviceIcon();
            } catch (Exception e) {
                // Any exception, not only SQLException, leads here. The rebuild drops the indexes
                // and five tables named in refreshDBSchema and recreates them from the script, so
                // rows in those tables are lost but their schema matches the script.
                refreshDBSchema(database);
            }
            // These checks run whether or not the rebuild happened. A Recent table that still
            // holds rows produces the failure toast. When Recent has already been dropped, the
            // query throws SQLException, which the empty catch below ignores.
            Cursor cursor = null;
            try {
                try {
                    // COUNT(*) returns one row even for an empty table, so moveToFirst succeeds
                    // whenever the table exists.
                    cursor = database.rawQuery("SELECT COUNT(*) FROM Recent", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int count = cursor.getInt(0);
                        if (count > 0) {
                            String msg = mContext.getString(R.string.db_upgrade_failed);
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (SQLException ex) {
                }
                if (cursor != null) {
                    cursor.close();
                }

                // ActivityTable is only probed: the count is read and discarded. What matters is
                // whether the query throws, and if it does the outer catch shows the same failure
                // toast.
                cursor = database.rawQuery("SELECT COUNT(*) FROM ActivityTable", null);
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.getInt(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (final Exception e) {
                String msg = mContext.getString(R.string.db_upgrade_failed);
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
     /**
      * Version-9 columns on Device. SQLite adds only one column per ALTER TABLE, so each is a
      * separate statement. A duplicate column makes execSQL throw, and the rethrow sends onUpgrade
      * to the rebuild.
      */
     private void upgradeDeviceForAutoUpload(SQLiteDatabase database) {
     String addFtp = "alter table Device add autoUpload text default false";
     String addUploadDate = "alter table Device add autoUploadDate INTEGER";
     String addDownloadPath = "alter table Device add autoUploadPath text default null";
     try {
         if (Log.DEBUG.get())
             Log.d(tag, addFtp);
         database.execSQL(addFtp);
         if (Log.DEBUG.get())
             Log.d(tag, addUploadDate);
         database.execSQL(addUploadDate);
         if (Log.DEBUG.get())
             Log.d(tag, addDownloadPath);
         database.execSQL(addDownloadPath);
     } catch (SQLException e) {
         Log.e(tag, e.getMessage(), e);
         throw e;
     }
     }
    
    /**
     * Version-10 sharing columns on Device, plus groupId on ActivityTable. Existing ActivityTable
     * rows whose parentId is 'root' get groupId 'root'; other rows are left as they are.
     */
    private void upgradeDeviceForShare(SQLiteDatabase database) {
        String addIsAdmin = "alter table Device add isAdmin boolean default false";
        String addDeviceUserId = "alter table Device add deviceCSUserId text";
        String addDeviceUserAuth = "alter table Device add deviceCSUserAuth text";
        String addDeviceOrionVersion = "alter table Device add deviceOrionVersion text";
        String addGroupId = "alter table ActivityTable add groupId text";
        String setGroupId = "UPDATE ActivityTable SET groupId = 'root' where parentId ='root'";
        try {
            if (Log.DEBUG.get())
                Log.d(tag, addIsAdmin);
            database.execSQL(addIsAdmin);
            if (Log.DEBUG.get())
                Log.d(tag, addDeviceUserId);
            database.execSQL(addDeviceUserId);
            if (Log.DEBUG.get())
                Log.d(tag, addDeviceUserAuth);
            database.execSQL(addDeviceUserAuth);
            if (Log.DEBUG.get())
                Log.d(tag, addDeviceOrionVersion);
            database.execSQL(addDeviceOrionVersion);
            if (Log.DEBUG.get())
                Log.d(tag, addGroupId);
            // When coming from below 9, upgradeActivityTableForAutoUpload has already added
            // groupId, and an unconditional ALTER would throw a duplicate-column error. The check
            // lets this step work from version 9 and from older versions. The debug log above
            // prints the statement even when it is then skipped.
            if (!hasColumn(database, "ActivityTable", "groupId")) {
                database.execSQL(addGroupId);
            }
            database.execSQL(setGroupId);
        } catch (SQLException e) {
            Log.e(tag, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Reports whether the named column exists. A SELECT with LIMIT 0 returns no rows but still
     * exposes the column list, so getColumnIndex gives -1 for an absent column. The table name is
     * concatenated into the SQL, so it must be a bare identifier. An absent table makes rawQuery
     * throw rather than return false.
     */
    private boolean hasColumn(SQLiteDatabase database, String table, String column) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            return cursor != null && cursor.getColumnIndex(column) >= 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Version-11 column on Device; nothing fills it here, so existing rows hold null.
     */
    private void upgradeSerialNumberForSharing(SQLiteDatabase database) {
        String addDeviceSerialNumber = "alter table Device add deviceSerialNumber text";
        try {
            if (Log.DEBUG.get())
                Log.d(tag, addDeviceSerialNumber);

            database.execSQL(addDeviceSerialNumber);
        } catch (SQLException e) {
            Log.e(tag, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Version-9 columns on ActivityTable; the groupId added here is the reason the version-10 step
     * checks for the column first.
     */
    private void upgradeActivityTableForAutoUpload(SQLiteDatabase database) {
        String autoUpload = "alter table ActivityTable add autoUpload text default false";
        String groupId = "alter table ActivityTable add groupId text default null";
        try {
            if (Log.DEBUG.get())
                Log.d(tag, autoUpload);
            database.execSQL(autoUpload);
            if (Log.DEBUG.get())
                Log.d(tag, groupId);
            database.execSQL(groupId);
        } catch (SQLException e) {
            Log.e(tag, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * This method gets wd2go database name.
     * 
     * @return the database name.
     */
    public String getMyDatabaseName() {
        // Returns the name passed to the constructor, or the default file name.
        return mName;
    }
    
    /**
     * Recovery path for a failed upgrade. It drops three indexes and five tables inside one
     * transaction, then recreates the schema from the raw script and reinstalls triggers. The
     * drops use IF EXISTS, so a partly migrated file in which Clipped and Recent are already gone
     * does not stop them. Tables not named here, such as MusicInfo, WdChunkTable and
     * DeviceUpgradeInfo, are left in place with their rows.
     */
    private void refreshDBSchema(SQLiteDatabase database) {
        Log.i(tag, "delete wd2go all database schema");
        try {
            database.beginTransaction();
            database.execSQL("DROP INDEX if exists IDX_DEVICE_DEVICE_NAME;");
            database.execSQL("DROP INDEX if exists IDX_DEVICE_CREATED_DATE;");
            database.execSQL("DROP INDEX if exists IDX_ACTIVITY_TABLE_DEVICE_ID;");
            database.execSQL("DROP INDEX if exists IDX_ACTIVITY_TABLE_PARENTID;");
            database.execSQL("DROP INDEX if exists IDX_ACTIVITY_TABLE_DATE;");
            database.execSQL("DROP TABLE if exists Clipped;");
            database.execSQL("DROP TABLE if exists Recent;");
            database.execSQL("DROP TABLE if exists DeviceType;");
            database.execSQL("DROP TABLE if exists Device;");
            database.execSQL("DROP TABLE if exists ActivityTable;");
            // Reached only when every drop succeeded; otherwise endTransaction ends the
            // transaction without it being marked successful.
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        } finally {
            database.endTransaction();
        }

        Log.i(tag, "create wd2go all database schema");
        // Same script and close sequence as onCreate, except that any exception, not only
        // IOException, is caught and logged, so the trigger step below still runs.
        InputStream in = mContext.getResources().openRawResource(R.raw.database);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            executeSqlScript(database, reader);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
        initTriggers(database);
    }
    
    /**
     * Deletes each regular file with a png extension, matched case-insensitively, from the icons
     * folder under the package folder; subfolders and other files stay. Exceptions are caught and
     * logged, so the cleanup never sends onUpgrade to the rebuild.
     */
    private void deleteOldDeviceIcon() {
        try {
            Log.d(tag, "db update so delete oldeDeviceIcon");
            // Sets mPackageDir only if it is still null, the same lazy rule initCacheDir follows,
            // so both methods agree on the folder.
            if (mPackageDir == null) {
                mPackageDir = mContext.getExternalFilesDir(null);
            }

            File iconsDir = new File(mPackageDir, "icons");
            if (iconsDir.exists()) {
                File[] deleteFiles =
                        iconsDir.listFiles(new FileFilter() {

                            @Override
                            public boolean accept(File pathname) {
                                boolean accepted = false;
                                if (pathname.isFile()) {
                                    String ext = FileUtils.getExtName(pathname.getAbsolutePath());
                                    if (!StringUtils.isEmpty(ext)) {
                                        if (ext.equalsIgnoreCase("png")) {
                                            accepted = true;
                                        }
                                    }

                                }
                                return accepted;
                            }

                        });
                // listFiles returns null when the folder cannot be listed. The result of delete is
                // ignored, so a file that cannot be deleted just remains.
                if (deleteFiles != null && deleteFiles.length > 0) {
                    for (File file : deleteFiles) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "delete olde device icon exception ", e);
        }
    }
    
    /**
     * Version-8 changes. The two UPDATEs first rename the old short device type ids to the longer
     * forms. Then four ALTERs add columns, and the one for DeviceType.typeId gives existing rows 2
     * as the default.
     */
    private void upgradeDevice(SQLiteDatabase database) {
        String sql = "alter table Device add deviceUserName text default null";
        String iconlink = "alter table DeviceType add iconLink text default null";
        String modelName = "alter table DeviceType add modelName text default null";
        String typeId = "alter table DeviceType add typeId BIGINT default 2";
        String myCloudSql = "UPDATE Device SET deviceTypeId = 'wd_my_cloud' where deviceTypeId ='mycloud'";
        String myCloudEx4Sql = "UPDATE Device SET deviceTypeId = 'wd_my_cloud_ex4' where deviceTypeId ='mycloudex4'";
        try {
            database.execSQL(myCloudSql);
            database.execSQL(myCloudEx4Sql);
            if (Log.DEBUG.get())
                Log.d(tag, sql);
            database.execSQL(sql);
            if (Log.DEBUG.get())
                Log.d(tag, iconlink);
            database.execSQL(iconlink);
            if (Log.DEBUG.get())
                Log.d(tag, modelName);
            database.execSQL(modelName);
            if (Log.DEBUG.get())
                Log.d(tag, typeId);
            database.execSQL(typeId);
        } catch (SQLException e) {
            Log.e(tag, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Version-11 column on DeviceType; existing rows get null.
     */
    private void upgradeDeviceTypeFor11(SQLiteDatabase database) {
        String sqlModel = "alter table DeviceType add modelNumber text default null";
        
        try {
            if (Log.DEBUG.get())
                Log.d(tag, sqlModel);
            database.execSQL(sqlModel);
        }
        catch (SQLException sqlException) {
            Log.e(tag, sqlException.getMessage(), sqlException);
            throw sqlException;
        }
    }
    
    /**
     * Version-11 column on Device; existing rows read 0 for isRegularUser. If this step or either
     * of the other two version-11 steps throws, onUpgrade goes to the rebuild.
     */
    private void upgradeDeviceFor11(SQLiteDatabase database) {
        String sqlModel = "alter table Device add isRegularUser BOOLEAN default 0";
        
        try {
            if (Log.DEBUG.get())
                Log.d(tag, sqlModel);
            database.execSQL(sqlModel);
        }
        catch (SQLException sqlException) {
            Log.e(tag, sqlException.getMessage(), sqlException);
            throw sqlException;
        }
    }
    
    /**
     * Version-12 column on Device; existing rows read 0.
     */
    private void upgradeDeviceFor12(SQLiteDatabase database) {
        String sqlModel = "alter table Device add orionDeviceTypeId INTEGER default 0";
        
        try {
            if (Log.DEBUG.get())
                Log.d(tag, sqlModel);
            database.execSQL(sqlModel);
        }
        catch (SQLException sqlException) {
            Log.e(tag, sqlException.getMessage(), sqlException);
            throw sqlException;
        }
    }
    
    /**
     * Version-13 columns on Device: six TEXT columns default to null and four BOOLEAN columns
     * default to 0. They are added one at a time in this order, so if one fails, the earlier ones
     * already exist when the rebuild starts, and the rebuild drops Device anyway.
     */
    private void upgradeDeviceFor13(SQLiteDatabase database) {
        String ssidfreq24 = "alter table Device add ssidFreq24 TEXT default null";
        String ssidFreq5 = "alter table Device add ssidFreq5 TEXT default null";
        String pw24 = "alter table Device add passwordFreq24 TEXT default null";
        String pw5 = "alter table Device add passwordFreq5 TEXT default null";
        String sdcardSlurpEnabled = "alter table Device add sdcardSlurpEnabled BOOLEAN default 0";
        String usbSlurpEnabled = "alter table Device add usbSlurpEnabled BOOLEAN default 0";
        String autoUpdateEnabled = "alter table Device add autoUpdateEnabled BOOLEAN default 0";
        String homeSsid = "alter table Device add homeSsid TEXT default null";
        String homePassword = "alter table Device add homePassword TEXT default null";
        String isEulaAccepted = "alter table Device add isEulaAccepted BOOLEAN default 0";
        
        try {
            if (Log.DEBUG.get())
                Log.d(tag, ssidfreq24);
            database.execSQL(ssidfreq24);
            
            if (Log.DEBUG.get())
                Log.d(tag, ssidFreq5);
            database.execSQL(ssidFreq5);
            
            if (Log.DEBUG.get())
                Log.d(tag, pw24);
            database.execSQL(pw24);
            
            if (Log.DEBUG.get())
                Log.d(tag, pw5);
            database.execSQL(pw5);
            
            if (Log.DEBUG.get())
                Log.d(tag, sdcardSlurpEnabled);
            database.execSQL(sdcardSlurpEnabled);
            
            if (Log.DEBUG.get())
                Log.d(tag, usbSlurpEnabled);
            database.execSQL(usbSlurpEnabled);
            
            if (Log.DEBUG.get())
                Log.d(tag, autoUpdateEnabled);
            database.execSQL(autoUpdateEnabled);
            
            if (Log.DEBUG.get())
                Log.d(tag, homeSsid);
            database.execSQL(homeSsid);
            
            if (Log.DEBUG.get())
                Log.d(tag, homePassword);
            database.execSQL(homePassword);
            
            if (Log.DEBUG.get())
                Log.d(tag, isEulaAccepted);
            database.execSQL(isEulaAccepted);
        }
        catch (SQLException sqlException) {
            Log.e(tag, sqlException.getMessage(), sqlException);
            throw sqlException;
        }
    }
    
    /**
     * localDns的改建操作
     * @param database
     */
    private void upgradeDeviceFor14(SQLiteDatabase database) {
        // Added with no default, so existing Device rows read null for localDns.
        String localdns = "alter table Device add localDns TEXT";
        try {
            if (Log.DEBUG.get())
                Log.d(tag, localdns);
            database.execSQL(localdns);
            
        }
        catch (SQLException sqlException) {
            Log.e(tag, sqlException.getMessage(), sqlException);
            throw sqlException;
        }
    }
    
    /**
     * Rewrites one device-name spelling to the spaced form for every matching Device row. Errors
     * are logged, not rethrown, so a failure leaves names unchanged without triggering the
     * rebuild.
     */
    private void changeGoogleDriveName(SQLiteDatabase database) {
        String sql = "UPDATE Device SET deviceName = 'Google Drive' where deviceName ='GoogleDrive'";
        try {
            database.execSQL(sql);
        } catch (Exception e) {
            Log.e(tag, "changeGoogleDriveName", e);
        }
    }
    
    /**
     * Version-7 step in two phases. First it adds three ActivityTable columns and
     * Device.emailAccount; if any ALTER fails, it logs and returns, skipping the file moves, and
     * onUpgrade carries on without rebuilding. Then it gathers download and view activities and
     * moves their cached items into a folder named after the app string at the root of external
     * storage, one subfolder per device, rewriting each row's downloadPath to the new location.
     */
    private void moveToWDMyCloud(SQLiteDatabase database) {
        String uploadRootParentObjectId = "alter table ActivityTable add uploadRootParentObjectId text default null";
        String uploadRootParentFullpath = "alter table ActivityTable add uploadRootParentFullpath text default null";
        String googleNameLength = "alter table ActivityTable add googleNameLength text default null";
        String emailAccount = "alter table Device add emailAccount text default 'false'";
        try {
            if (Log.DEBUG.get()) {
                Log.d(tag, uploadRootParentObjectId);
            }
            database.execSQL(uploadRootParentObjectId);
            if (Log.DEBUG.get()) {
                Log.d(tag, uploadRootParentFullpath);
            }
            database.execSQL(uploadRootParentFullpath);
            if (Log.DEBUG.get()) {
                Log.d(tag, googleNameLength);
            }
            database.execSQL(googleNameLength);
            if (Log.DEBUG.get()) {
                Log.d(tag, emailAccount);
            }
            database.execSQL(emailAccount);
        } catch (Exception e1) {
            Log.e(tag, e1.getMessage(), e1);
            return;
        }

        try {
            // This catch covers the whole move phase. An exception thrown while moving one
            // activity is logged and ends the loop, so later activities are not moved.
            File sdCard = Environment.getExternalStorageDirectory();
            Cursor cursor = null;
            if (sdCard != null) {
                // Folder named by the R.string.app_name resource. The mkdirs result is ignored, so
                // later renames into it fail quietly if it could not be made.
                File wdMyCloudFile = new File(sdCard, mContext.getString(R.string.app_name));
                if (!wdMyCloudFile.exists()) {
                    wdMyCloudFile.mkdirs();
                }

                // Candidates come from three queries. The contains() check, which uses
                // WdActivity's own equality, keeps an activity found by an earlier query from
                // being added twice.
                List<WdActivity> mActivities = new ArrayList<WdActivity>();

                try {
                    // Root-level Download rows whose downloadStatus is 0 or whose
                    // downloadFileCount exceeds fileCount, excluding status -3, -6 and -1, newest
                    // activityDate first.
                    cursor = database.rawQuery("SELECT * FROM ActivityTable WHERE parentId = 'root' AND ((downloadStatus = 0 or downloadFileCount > fileCount) or (isFolder='true' and parentId <>'root' )) AND activityType = 'Download' and status <> '-3' and status <> '-6' and status <> '-1' ORDER BY activityDate DESC", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            WdActivity wdActivity = new WdActivity(cursor);
                            if (!mActivities.contains(wdActivity)) {
                                mActivities.add(wdActivity);
                            }
                        } while (cursor.moveToNext());
                    }

                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    // Root-level Download rows with downloadStatus and status both -2 and
                    // downloadSize below size.
                    cursor = database.rawQuery("SELECT * FROM ActivityTable WHERE parentId = 'root' and downloadSize < size and downloadStatus = -2 and status = -2 AND activityType = 'Download'", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            WdActivity wdActivity = new WdActivity(cursor);
                            if (!mActivities.contains(wdActivity)) {
                                mActivities.add(wdActivity);
                            }
                        } while (cursor.moveToNext());
                    }

                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    // View rows with status and downloadStatus both 0. For each one, the nested
                    // query below also picks up a Download row with the same downloadPath,
                    // downloadStatus 0, status -1 and downloadSize equal to size, so both rows
                    // move together.
                    cursor = database.rawQuery("SELECT * FROM ActivityTable WHERE downloadStatus = 0 and status = 0 and activityType = 'View'", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            WdActivity wdActivity = new WdActivity(cursor);
                            if (!mActivities.contains(wdActivity)) {
                                mActivities.add(wdActivity);
                            }

                            Cursor downloadCursor = null;
                            try {
                                String sql = "SELECT * FROM ActivityTable WHERE downloadSize = size and downloadStatus = 0 and status = -1 and activityType = 'Download' and downloadPath = ?";
                                // String.valueOf turns a null downloadPath into the text "null",
                                // which then matches only rows that store that literal text.
                                downloadCursor = database.rawQuery(sql, new String[] { String.valueOf(wdActivity.downloadPath) });
                                if (downloadCursor != null && downloadCursor.moveToFirst()) {
                                    WdActivity downloadActivity = new WdActivity(downloadCursor);
                                    if (!mActivities.contains(downloadActivity)) {
                                        mActivities.add(downloadActivity);
                                    }
                                }
                            } catch (SQLException e) {
                                Log.e(tag, "moveViewedToWDMyCloud", e);
                            } finally {
                                if (downloadCursor != null) {
                                    downloadCursor.close();
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (SQLException e) {
                    Log.e(tag, "moveToWDMyCloud", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }

                for (WdActivity wdActivity : mActivities) {
                    if (wdActivity != null && wdActivity.fullPath != null) {
                        // getDevice may give no device, or one without a name. The Device table is
                        // then read directly by deviceId so the folder can still be named.
                        Device device = wdActivity.getDevice();

                        if (device == null || device.deviceName == null) {
                            try {
                                cursor = database.rawQuery("SELECT * FROM Device WHERE id = ?", new String[] { String.valueOf(wdActivity.deviceId) });
                                if (cursor != null && cursor.moveToFirst()) {
                                    device = new Device(cursor);
                                }
                            } catch (SQLException e) {
                                Log.e(tag, "moveToWDMyCloud", e);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                    cursor = null;
                                }
                            }
                        }

                        // Without a device name there is no folder to move into, so the activity
                        // keeps its old downloadPath.
                        if (device != null && device.deviceName != null) {
                            File deviceFile = new File(wdMyCloudFile, device.deviceName);
                            if (!deviceFile.exists()) {
                                deviceFile.mkdirs();
                            }

                            String newFullPath = wdActivity.fullPath;
                            if (newFullPath == null) {
                                continue;
                            }
                            // The full path goes through replaceWithoutSlash with its first
                            // character dropped, and is joined under the device folder. An empty
                            // result would make substring(1) throw, which the outer catch turns
                            // into the end of the move phase.
                            moveFile(database, wdActivity, deviceFile, StringUtils.replaceWithoutSlash(newFullPath).substring(1));
                        }
                    }
                }
            } else {
                Log.w(tag, "ExternalStorageDirectory is NOT exists!!!");
            }
        } catch (Exception e) {
            Log.e(tag, "moveToWDMyCloud", e);
        }
    }

    /**
     * Moves one activity's cached item under rootFile at the relative newFullPath and points its
     * downloadPath at the result. A folder is created, not renamed, and its children are then
     * moved one by one through moveFolderToWDMyCloud, which calls back here, so recursion depth
     * follows folder nesting. A file is renamed, but if the target already exists the rename is
     * skipped and the row is pointed at the existing target.
     */
    private void moveFile(SQLiteDatabase database, WdActivity wdActivity, File rootFile, String newFullPath) {
        if (wdActivity.isFolder) {
            File newFolderFile = new File(rootFile, newFullPath);
            // The row is updated when the folder exists or was just made. The children are walked
            // in either case, and each child file creates its own parent folder before renaming.
            if (newFolderFile.exists() || newFolderFile.mkdirs()) {
                // update activity downloadPath to rootFile
                String newDownloadPath = newFolderFile.getAbsolutePath();
                String whereClause = "UPDATE ActivityTable SET downloadPath = ? WHERE id = ?";
                database.execSQL(whereClause, new Object[] { newDownloadPath, String.valueOf(wdActivity.id) });
            }
            moveFolderToWDMyCloud(database, newFolderFile, wdActivity);
        } else {
            // oldFile comes from the stored downloadPath. A null path makes the File constructor
            // throw NullPointerException, which reaches moveToWDMyCloud's outer catch.
            File oldFile = new File(wdActivity.downloadPath);
            File newFile = new File(rootFile, newFullPath);
            if (oldFile.exists()) {
                File newParentFile = new File(newFile.getParent());
                if (!newParentFile.exists()) {
                    newParentFile.mkdirs();
                }
                // renameTo returns false rather than throwing, for example across filesystems. On
                // false with no existing target, the row keeps its old path.
                if (newFile.exists() || oldFile.renameTo(newFile)) {
                    // update activity downloadPath to rootFile
                    String newDownloadPath = newFile.getAbsolutePath();
                    String whereClause = "UPDATE ActivityTable SET downloadPath = ? WHERE id = ?";
                    database.execSQL(whereClause, new Object[] { newDownloadPath, String.valueOf(wdActivity.id) });
                }
            } else if (newFile.exists()) {
                // update activity downloadPath to rootFile
                String newDownloadPath = newFile.getAbsolutePath();
                // The old file is gone but the target is present, for example when the file was
                // already moved earlier, so only the row is repointed.
                String whereClause = "UPDATE ActivityTable SET downloadPath = ? WHERE id = ?";
                database.execSQL(whereClause, new Object[] { newDownloadPath, String.valueOf(wdActivity.id) });
            }
        }
    }

    /**
     * Loads the direct children of a folder activity, meaning rows on the same device whose
     * parentId equals the folder's id, and moves each into rootFile by name. A query error is
     * logged, and only the rows read before it are moved.
     */
    private void moveFolderToWDMyCloud(SQLiteDatabase database, File rootFile, WdActivity mActivity) {
        List<WdActivity> mActivities = new ArrayList<WdActivity>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM ActivityTable WHERE deviceId = ? AND parentId = ?",
                    new String[] { String.valueOf(mActivity.deviceId), String.valueOf(mActivity.id) });
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    mActivities.add(new WdActivity(cursor));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(tag, "moveFolderToWDMyCloud", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (mActivities.size() > 0) {

            for (WdActivity wdActivity : mActivities) {
                if (wdActivity == null) {
                    Log.w(tag, "child is null!!!");
                    continue;
                }

                String name = wdActivity.name;
                // A child stored without a name falls back to FileUtils.getName of its full path;
                // a child with neither is skipped.
                if (name == null) {
                    name = FileUtils.getName(wdActivity.fullPath);
                }
                if (name == null) {
                    continue;
                }

                moveFile(database, wdActivity, rootFile, StringUtils.replaceWithoutSlash(name));
            }
        }
    }
    
    /**
     * Version-4 columns on ActivityTable. errorCode defaults to 0; every other new column is null
     * on existing rows.
     */
    private void upgradeActivity(SQLiteDatabase database) {
        String addObjectIdSql = "alter table ActivityTable add objectId text default null";
        String addParentObjectIdSql = "alter table ActivityTable add parentObjectId text default null";
        String addWebDavObjectIdSql = "alter table ActivityTable add uploadPathObjectId text default null";
        String addErrorSql = "alter table ActivityTable add errorCode integer default 0";
        String addStreamUrlSql = "alter table ActivityTable add streamUrl text";                
        String addRootParentIdSql = "alter table ActivityTable add rootParentId text";
        try {
            if (Log.DEBUG.get())
                Log.d(tag, addObjectIdSql);
            database.execSQL(addObjectIdSql);
            if (Log.DEBUG.get())
                Log.d(tag, addParentObjectIdSql);
            database.execSQL(addParentObjectIdSql);
            if (Log.DEBUG.get())
                Log.d(tag, addWebDavObjectIdSql);
            database.execSQL(addWebDavObjectIdSql);
            if (Log.DEBUG.get())
                Log.d(tag, addErrorSql);
            database.execSQL(addErrorSql);
            if (Log.DEBUG.get())
                Log.d(tag, addStreamUrlSql);
            database.execSQL(addStreamUrlSql);
            if (Log.DEBUG.get())
                Log.d(tag, addRootParentIdSql);
            database.execSQL(addRootParentIdSql);
        } catch (SQLException e) {
            Log.e(tag, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Version-3 migration from the separate Clipped and Recent tables to the single ActivityTable.
     * It first adds Device.localUUID, then creates ActivityTable and its indexes. Clipped rows get
     * new ids and paths through updateClipped before being copied, and Recent rows likewise
     * through updateRecent; only then are both old tables dropped. Any SQLException is rethrown,
     * sending onUpgrade to the rebuild.
     */
    private void upgradeTables(SQLiteDatabase database) {
        StringBuffer mActivityTableSql = new StringBuffer();
        mActivityTableSql.append("CREATE TABLE \"ActivityTable\" (");
        mActivityTableSql.append("\"id\" TEXT PRIMARY KEY ,");
        mActivityTableSql.append("\"parentId\" TEXT NOT NULL ,");
        mActivityTableSql.append("\"deviceId\" TEXT NOT NULL ,");
        mActivityTableSql.append("\"uploadDeviceId\" TEXT ,");
        mActivityTableSql.append("\"fullPath\" TEXT NOT NULL ,");
        mActivityTableSql.append("\"downloadPath\" TEXT ,");
        mActivityTableSql.append("\"uploadPath\" TEXT ,");
        mActivityTableSql.append("\"name\" TEXT NOT NULL ,");
        mActivityTableSql.append("\"size\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"downloadSize\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"uploadSize\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"createdDate\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"modifiedDate\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"isFolder\" BOOLEAN NOT NULL ,");
        mActivityTableSql.append("\"folderCount\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"downloadFolderCount\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"uploadFolderCount\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"fileCount\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"downloadFileCount\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"uploadFileCount\" INTEGER DEFAULT 0 ,\t");
        mActivityTableSql.append("\"status\" INTEGER DEFAULT -2 ,");
        mActivityTableSql.append("\"downloadStatus\" INTEGER DEFAULT -2 ,");
        mActivityTableSql.append("\"uploadStatus\" INTEGER DEFAULT -2 ,");
        mActivityTableSql.append("\"hitCount\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"startTime\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"activityDate\" INTEGER DEFAULT 0 ,");
        mActivityTableSql.append("\"activityType\" TEXT NOT NULL" + ");");
        String createSql = mActivityTableSql.toString();
        // Clipped rows become Download activities. Clipped.status fills both downloadStatus and
        // status, cachePath becomes downloadPath, and activityDate is the time this string was
        // built, so every copied row shares one timestamp.
        String clippedInsertSql = "insert into ActivityTable(id,parentId,deviceId,fullPath,name,isFolder,size,downloadSize,createdDate,modifiedDate,folderCount,downloadFolderCount,fileCount,downloadFileCount,downloadStatus,hitCount,startTime,activityDate,downloadPath,activityType,status)" +
        " select id,parentId,deviceId,fullPath,name,isFolder,size,downloadSize,createdDate,modifiedDate,folderCount,downloadFolderCount,fileCount,downloadFileCount,status,hitCount,startTime," + System.currentTimeMillis() + ",cachePath,'Download',status" +
        " from Clipped";
        // Recent rows become View activities under parentId 'root'. downloadSize is set to size,
        // all three status columns are 0, and they share one timestamp taken when this string was
        // built.
        String recentInsertSql = "insert into ActivityTable(id,parentId,deviceId,fullPath,name,downloadPath,isFolder,size,downloadSize,createdDate,modifiedDate,hitCount,activityDate,activityType,status,downloadStatus,uploadStatus)" +
        " select id,'root',deviceId,pathName,name,downloadPath,isFolder,size,size,createdDate,modifiedDate,hitCount," + System.currentTimeMillis() + ",'View',0,0,0" +
        " from Recent";
        String upDeviceSql = "alter table Device add localUUID text default null";
        try {
            if (Log.DEBUG.get())
                Log.d(tag, createSql);
            
            // add localUUID to Device table
            database.execSQL(upDeviceSql);
            
            // ActivityTable must exist before the inserts below; the three indexes serve lookups
            // by deviceId, parentId and activityDate.
            database.execSQL(createSql);
            String indexSql = "CREATE INDEX \"IDX_ACTIVITY_TABLE_DEVICE_ID\" ON \"ActivityTable\" (\"deviceId\");";
            database.execSQL(indexSql);

            String parentIdIndexSql = "CREATE INDEX \"IDX_ACTIVITY_TABLE_PARENTID\" ON \"ActivityTable\" (\"parentId\");";
            database.execSQL(parentIdIndexSql);

            String activityDateIndexSql = "CREATE INDEX \"IDX_ACTIVITY_TABLE_DATE\" ON \"ActivityTable\" (\"activityDate\");";
            database.execSQL(activityDateIndexSql);
            // Each update runs just before its INSERT ... SELECT, so the copy reads the converted
            // ids, paths and parentIds rather than the old ones.
            updateClipped(database);
            database.execSQL(clippedInsertSql);
            updateRecent(database);
            database.execSQL(recentInsertSql);
            // The old tables are dropped only after both copies succeed. An earlier failure
            // rethrows, and the rebuild drops them instead.
            database.execSQL("DROP TABLE if exists Clipped;");
            database.execSQL("DROP TABLE if exists Recent;");
            
            // SQLite treats table names case-insensitively, so this alters the DeviceType table.
            String dropModifiedDate = "ALTER TABLE Devicetype ADD COLUMN modifiedDate BIGINT ";
            database.execSQL(dropModifiedDate);
        } catch (SQLException e) {
            Log.e(tag, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Version-7 table DeviceUpgradeInfo; declineCheck defaults to "false" and lastCheckTime to 0.
     * The CREATE has no IF NOT EXISTS, so it throws if the table already exists, and the rethrow
     * sends onUpgrade to the rebuild.
     */
    private void upgradeDeviceInfoTable(SQLiteDatabase database) {
        StringBuffer mDeviceInfoSql = new StringBuffer();
        mDeviceInfoSql.append("CREATE TABLE \"DeviceUpgradeInfo\" (");
        mDeviceInfoSql.append("\"id\" TEXT PRIMARY KEY ,");
        mDeviceInfoSql.append("\"name\" TEXT NOT NULL ,");
        mDeviceInfoSql.append("\"declineCheck\" TEXT NOT NULL DEFAULT \"false\" ,");
        mDeviceInfoSql.append("\"lastCheckTime\" INTEGER DEFAULT 0 ,");
        mDeviceInfoSql.append("\"firwmareVersion\" TEXT" + ");");
        String sql = mDeviceInfoSql.toString();
        try {
            if (Log.DEBUG.get()) {
                Log.d(tag, sql);
            }
            database.execSQL(sql);
        } catch (SQLException e) {
            Log.e(tag, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Version-6 table MusicInfo with an index on musicIndex. As with the other CREATE steps, an
     * existing table makes execSQL throw and the step rethrow.
     */
    private void upgradeMusicInfoTable(SQLiteDatabase database) {
        StringBuffer mDeviceInfoSql = new StringBuffer();
        mDeviceInfoSql.append("CREATE TABLE \"MusicInfo\" (");
        mDeviceInfoSql.append("\"id\" TEXT PRIMARY KEY ,");
        mDeviceInfoSql.append("\"name\" TEXT NOT NULL ,");
        mDeviceInfoSql.append("\"artist\" TEXT ,");
        mDeviceInfoSql.append("\"album\" TEXT ,");
        mDeviceInfoSql.append("\"type\" TEXT NOT NULL ,");
        mDeviceInfoSql.append("\"musicIndex\" INTEGER DEFAULT 0" + ");");
        String sql = mDeviceInfoSql.toString();
        try {
            if (Log.DEBUG.get()) {
                Log.d(tag, sql);
            }
            database.execSQL(sql);
            String indexSql = "CREATE INDEX \"IDX_MUSIC_INFO_TABLE_INDEX\" ON \"MusicInfo\" (\"musicIndex\");";
            database.execSQL(indexSql);
        } catch (SQLException e) {
            Log.e(tag, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Version-5 table WdChunkTable with an index on offSet. Every TEXT column is NOT NULL, so each
     * inserted row must supply all of them.
     */
    private void upgradeChunkTable(SQLiteDatabase database) {
        StringBuffer mChunkSql = new StringBuffer();
        mChunkSql.append("CREATE TABLE \"WdChunkTable\" (");
        mChunkSql.append("\"id\" TEXT PRIMARY KEY ,");
        mChunkSql.append("\"deviceUserId\" TEXT NOT NULL ,");
        mChunkSql.append("\"deviceUserAuth\" TEXT NOT NULL ,");
        mChunkSql.append("\"fullPath\" TEXT NOT NULL ,");
        mChunkSql.append("\"uploadPath\" TEXT NOT NULL ,");
        mChunkSql.append("\"md5\" TEXT NOT NULL ,");
        mChunkSql.append("\"modifiedDate\" INTEGER DEFAULT 0 ,");
        mChunkSql.append("\"size\" INTEGER DEFAULT 0 ,");
        mChunkSql.append("\"chunkSize\" INTEGER DEFAULT 0 ,");
        mChunkSql.append("\"offSet\" INTEGER DEFAULT 0" + ");");
        String sql = mChunkSql.toString();
        try {
            if (Log.DEBUG.get()) {
                Log.d(tag, sql);
            }
            database.execSQL(sql);
            String indexSql = "CREATE INDEX \"IDX_WDCHUNK_TABLE_INDEX\" ON \"WdChunkTable\" (\"offSet\");";
            database.execSQL(indexSql);
        } catch (SQLException e) {
            Log.e(tag, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Prepares Clipped for the version-3 copy. It adds a downloadPath column, then for each row
     * computes the cache file through WdActivityManagerImpl and an id through generateWdActivityId
     * with the Download type, and writes both back. Non-root rows also get their parentId replaced
     * by the id of their parent path, so links between rows survive the id change. A SQLException
     * is logged and rethrown.
     */
    public void updateClipped(SQLiteDatabase database) {
        String addCachePath = "ALTER TABLE Clipped ADD COLUMN downloadPath BLOB";
        database.execSQL(addCachePath);
        Cursor cursor = database.rawQuery("Select * From Clipped", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int fullPathIdx = cursor.getColumnIndex("fullPath");
                        int deviceIdIdx = cursor.getColumnIndex("deviceId");
                        int parentIdx = cursor.getColumnIndex("parentId");
                        int isFolderIdx = cursor.getColumnIndex("isFolder");

                        String fullPath = cursor.getString(fullPathIdx);
                        String deviceId = cursor.getString(deviceIdIdx);
                        String parentId = cursor.getString(parentIdx);
                        boolean isFolder = Boolean.parseBoolean(cursor.getString(isFolderIdx));
                        
                        // a row without a full path ends the update
                        if (fullPath == null) {
                            break;
                        }
                        String downloadPath = null;
                        String wdId = null;
                        if (fullPath != null && deviceId != null) {
                            WdActivity wdActivity = new WdActivity();
                            wdActivity.deviceId = deviceId;
                            wdActivity.fullPath = fullPath;
                            wdActivity.isFolder = isFolder;
                            wdActivity.activityType = "Download";
                            downloadPath = WdActivityManagerImpl.getInstance().generateCacheFile(wdActivity).getAbsolutePath();
                            wdId = WdActivity.generateWdActivityId(deviceId, fullPath, "Download");
                        }
                        if (wdId != null && downloadPath != null) {
                            // The UPDATE matches on fullPath, so all Clipped rows sharing a full
                            // path, even on different devices, receive this row's values.
                            String sql = "UPDATE Clipped SET id = ?, downloadPath = ?";
                            List<Object> args = new ArrayList<Object>();
                            args.add(wdId);
                            args.add(downloadPath);
                            // Example: a row with fullPath /a/b.txt and a parentId other than
                            // 'root' gets the id generated for FileUtils.getParent of /a/b.txt on
                            // the same device with type Download. That is the id its parent
                            // folder's row received from the same formula.
                            if (!StringUtils.isEquals(parentId, "root")) {
                                String parentFullPath = FileUtils.getParent(fullPath);
                                String parentWdId = WdActivity.generateWdActivityId(deviceId, parentFullPath, "Download");
                                if (parentWdId != null) {
                                    sql += ", parentId = ?";
                                    args.add(parentWdId);
                                }
                            }
                            sql += " WHERE fullPath = ?";
                            args.add(fullPath);
                            database.execSQL(sql, args.toArray());
                        }
                    } while (cursor.moveToNext());
                }
            } catch (SQLException ex) {
                Log.e(tag, "updateNameAndPath", ex);
                throw ex;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
    /**
     * Prepares Recent for the version-3 copy. It adds name and downloadPath columns, then sets
     * each row's id (generated with type View), cache path (generated as a Download file) and name
     * from its pathName. The three working values live outside the loop, so a row with a pathName
     * but no deviceId is written with the previous row's values, or with the initial empty strings
     * for the first row.
     */
    public void updateRecent(SQLiteDatabase database) {
        String addName = "ALTER TABLE Recent ADD COLUMN name BLOB";
        String addLocalPath = "ALTER TABLE Recent ADD COLUMN downloadPath BLOB";
        database.execSQL(addName);
        database.execSQL(addLocalPath);
        String downloadPath = "";
        String wdId = "";
        String strName = "";
        Cursor cursor = database.rawQuery("Select * From Recent", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int pathNameIdx = cursor.getColumnIndex("pathName");
                        int deviceIdIdx = cursor.getColumnIndex("deviceId");
                        String pathName = cursor.getString(pathNameIdx);
                        String deviceId = cursor.getString(deviceIdIdx);

                        if (pathName != null && deviceId != null) {
                            WdActivity wdActivity = new WdActivity();
                            wdActivity.deviceId = deviceId;
                            wdActivity.fullPath = pathName;
                            wdActivity.isFolder = false;
                            wdActivity.activityType = "Download";
                            downloadPath = WdActivityManagerImpl.getInstance().generateCacheFile(wdActivity).getAbsolutePath();
                            strName = FileUtils.getName(pathName);
                            wdId = WdActivity.generateWdActivityId(deviceId, pathName, "View");
                        }
                        if (wdId != null && downloadPath != null && strName != null && pathName != null) {
                            // The WHERE matches on pathName, so every Recent row with the same
                            // pathName gets the same id, path and name.
                            String sql = "UPDATE Recent SET id = ?, downloadPath = ?, name = ? " +
                                    "WHERE pathName = ?";
                            database.execSQL(sql, new Object[] { wdId, downloadPath, strName, pathName });
                        }
                    } while (cursor.moveToNext());
                }
            } catch (SQLException ex) {
                Log.e(tag, "updateNameAndPath", ex);
                throw ex;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

    }

    /**
     * Runs a SQL script one statement at a time. Lines starting with # and empty lines are
     * skipped; other lines are trimmed and gathered until one contains a semicolon. The text up to
     * that semicolon completes the statement, which is executed, and the rest of the line starts
     * the next statement. A failing statement is logged and skipped so later ones still run, and
     * the caller receives no exception for it.
     */
    public static void executeSqlScript(SQLiteDatabase database,
            BufferedReader reader) throws IOException {
        StringBuilder statement = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader
                .readLine()) {
            // The test runs on the untrimmed line, so an indented # line is not skipped, and a
            // line of spaces is kept and adds only a newline.
            if (line.startsWith("#") || TextUtils.isEmpty(line)) {
                continue;
            }
            String trimmedLine = line.trim();
            // Only the first semicolon on a line ends a statement. Example: "CREATE TABLE a (x);
            // DROP TABLE b;" executes "CREATE TABLE a (x);" and keeps " DROP TABLE b;" as the
            // start of the next statement. That text is joined without a separator to the
            // following lines and runs together with them when a later line supplies a semicolon.
            int semicolonIndex = trimmedLine.indexOf(';');
            if (semicolonIndex >= 0) {
                statement.append(trimmedLine.substring(0, semicolonIndex + 1));
                statement.append('\n');
                try {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, statement.toString());
                    }
                    database.execSQL(statement.toString());
                } catch (SQLException e) {
                    Log.e(tag, e.getMessage(), e);
                    if (Log.DEBUG.get()) {
                        Log.d(tag, statement.toString());
                    }
                }
                statement = new StringBuilder();
                if (semicolonIndex < trimmedLine.length()) {
                    trimmedLine = trimmedLine.substring(semicolonIndex + 1);
                    if (!TextUtils.isEmpty(trimmedLine)) {
                        statement.append(trimmedLine);
                    }
                }
            } else {
                statement.append(trimmedLine);
                statement.append('\n');
            }
        }
        // Text left over with no closing semicolon, such as a final statement without one, is
        // still executed once input ends.
        if (statement.length() > 0) {
            try {
                if (Log.DEBUG.get()) {
                    Log.d(tag, statement.toString());
                }
                database.execSQL(statement.toString());
            } catch (SQLException e) {
                Log.e(tag, e.getMessage(), e);
                if (Log.DEBUG.get()) {
                    Log.d(tag, statement.toString());
                }
            }
        }
    }
    
    /**
     * Imports the older cache database file, if one is at the root of mounted external storage,
     * into the freshly created tables. DeviceType and Device rows are copied across; Clipped and
     * Recent rows become Download and View rows of ActivityTable, with ids and cache paths
     * computed the same way as in the version-3 migration. It returns true once all four copy
     * blocks finish without an escaping exception. The old file is deleted whenever it existed, so
     * each file is imported at most once.
     */
    private boolean copyProDb(SQLiteDatabase database) {
        String mDeviceSelectSql = "SELECT * FROM Device";
        String mDeviceTypeSelectSql = "SELECT * FROM DeviceType";
        String mClippedSelectSql = "Select * From Clipped";
        String mRecentSelectSql = "Select * From Recent";
        Cursor cursor = null;
        SQLiteDatabase oldDatabase = null;
        File oldDbFile = null;
        
        boolean result = false;
        try {
            // These working values are declared outside the loops and shared by all four copies. A
            // Clipped or Recent row whose deviceId is null therefore reuses the id and cache path
            // of the previous row, and for Clipped also the previous row's parentId.
            String wdId = null;
            String downloadPath = null;
            String parentId = null;
            String deviceId = null;
            String strName = null;
            long size = 0;
            long createdDate = 0;
            long modifiedDate = 0;
            long startTime = 0;
            int status = 0;
        
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File dir = Environment.getExternalStorageDirectory();
                if (dir != null) {
                    // Sets mPackageDir and mCacheDir before any row is read, because
                    // getDownloadPath builds paths under mCacheDir and the copy thread later
                    // copies into it.
                    initCacheDir(dir);
                    String dbName = "wd2go-old-pro-cache.db";
                    String dbPath = dir.getAbsolutePath() + "/" + dbName;
                    oldDbFile = new File(dbPath);
                    if (oldDbFile.exists()) {
                        // Opened read-write although it is only read; the finally block closes it
                        // and deletes the file.
                        oldDatabase = mContext.openOrCreateDatabase(dbPath, SQLiteDatabase.OPEN_READWRITE, null);
                        
                        try {
                            cursor = oldDatabase.rawQuery(mDeviceTypeSelectSql, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    int idIdx = cursor.getColumnIndex("id");
                                    wdId = cursor.getString(idIdx);
                                    // Every imported device type gets this same fixed value in the
                                    // second column, whatever the source row held.
                                    String deviceTypeId = "orion";
                                    int typeIdx = cursor.getColumnIndex("type");
                                    String type = cursor.getString(typeIdx);
                                    int typeNameIdx = cursor.getColumnIndex("typeName");
                                    String typeName = cursor.getString(typeNameIdx);
                                    int helpLinkIdx = cursor.getColumnIndex("helpLink");
                                    String helpLink = cursor.getString(helpLinkIdx);
                                    int tipsIdx = cursor.getColumnIndex("tips");
                                    String tips = cursor.getString(tipsIdx);
                                    int iconPathIdx = cursor.getColumnIndex("iconPath");
                                    String iconPath = cursor.getString(iconPathIdx);
                                    // Positional insert of seven bound values plus a literal 0, so
                                    // DeviceType's column count and order must match exactly or
                                    // each row fails. String.valueOf stores null source columns as
                                    // the text "null".
                                    String deviceTypeSql = "insert into DeviceType VALUES(?, ?, ?, ?, ?, ?, ?, 0)";
                                    Log.e(tag, "deviceType = " + deviceTypeSql);
                                    database.execSQL(deviceTypeSql, new Object[] { String.valueOf(wdId),
                                            deviceTypeId, String.valueOf(type), String.valueOf(typeName),
                                            String.valueOf(helpLink), String.valueOf(tips), String.valueOf(iconPath) });
                                } while (cursor.moveToNext());
                            }
                        } catch (Exception e) {
                            // The DeviceType and Device copies catch every exception. A failure
                            // stops only the current table, and rows inserted before it stay.
                            Log.i(tag, "deviceType", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        try {
                            cursor = oldDatabase.rawQuery(mDeviceSelectSql, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    int idIdx = cursor.getColumnIndex("id");
                                    wdId = cursor.getString(idIdx);
                                    int deviceTypeIdIdx = cursor.getColumnIndex("deviceTypeId");
                                    String deviceTypeId = cursor.getString(deviceTypeIdIdx);
                                    int orionDeviceIdIdx = cursor.getColumnIndex("orionDeviceId");
                                    String orionDeviceId = cursor.getString(orionDeviceIdIdx);
                                    int deviceNameIdx = cursor.getColumnIndex("deviceName");
                                    String deviceName = cursor.getString(deviceNameIdx);
                                    int deviceUserIdIdx = cursor.getColumnIndex("deviceUserId");
                                    String deviceUserId = cursor.getString(deviceUserIdIdx);
                                    int deviceUserAuthIdx = cursor.getColumnIndex("deviceUserAuth");
                                    String deviceUserAuth = cursor.getString(deviceUserAuthIdx);
                                    int domainAddressIdx = cursor.getColumnIndex("domainAddress");
                                    String domainAddress = cursor.getString(domainAddressIdx);
                                    int localAddressIdx = cursor.getColumnIndex("localAddress");
                                    String localAddress = cursor.getString(localAddressIdx);
                                    int httpPortIdx = cursor.getColumnIndex("httpPort");
                                    int httpPort = cursor.getInt(httpPortIdx);
                                    int httpsPortIdx = cursor.getColumnIndex("httpsPort");
                                    int httpsPort = cursor.getInt(httpsPortIdx);
                                    int iconPathIdx = cursor.getColumnIndex("iconPath");
                                    String iconPath = cursor.getString(iconPathIdx);
                                    // parseBoolean yields true only for a case-insensitive "true";
                                    // null and any other value become false, which is then stored
                                    // as the text "false".
                                    int registedIdx = cursor.getColumnIndex("registed");
                                    boolean registed = Boolean.parseBoolean(cursor.getString(registedIdx));
                                    int iscrplledIdx = cursor.getColumnIndex("createdDate");
                                    long iscrpled = cursor.getLong(iscrplledIdx);
                                    // Positional insert with two empty-string literals in fixed
                                    // slots; the source row's createdDate is bound last as a long.
                                    String deviceSql = "insert into Device VALUES(?, ?, ?, ?, ?, ?, ?, ?, '', ?, ?, ?, ?, ?, '')";
                                    Log.e(tag, "device = " + deviceSql);
                                    database.execSQL(deviceSql, new Object[] { String.valueOf(wdId),
                                            String.valueOf(deviceTypeId), String.valueOf(orionDeviceId),
                                            String.valueOf(deviceName), String.valueOf(deviceUserId),
                                            String.valueOf(deviceUserAuth), String.valueOf(domainAddress),
                                            String.valueOf(localAddress), httpPort, httpsPort,
                                            String.valueOf(iconPath), String.valueOf(registed), iscrpled });
                                } while (cursor.moveToNext());
                            }
                        } catch (Exception e) {
                            Log.i(tag, "device", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        try {
                            cursor = oldDatabase.rawQuery(mClippedSelectSql, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    int fullPathIdx = cursor.getColumnIndex("fullPath");
                                    int deviceIdIdx = cursor.getColumnIndex("deviceId");
                                    int parentIdx = cursor.getColumnIndex("parentId");
                                    int nameIdx = cursor.getColumnIndex("name");
                                    int sizeIdx = cursor.getColumnIndex("size");
                                    int createdDateIdx = cursor.getColumnIndex("createdDate");
                                    int modifiedDateIdx = cursor.getColumnIndex("modifiedDate");
                                    int folderCountIdx = cursor.getColumnIndex("folderCount");
                                    int fileCountIdx = cursor.getColumnIndex("fileCount");
                                    int startTimeIdx = cursor.getColumnIndex("startTime");
                                    int isFolderIdx = cursor.getColumnIndex("isFolder");
                                    int statusIdx = cursor.getColumnIndex("status");

                                    String fullPath = cursor.getString(fullPathIdx);
                                    deviceId = cursor.getString(deviceIdIdx);
                                    parentId = cursor.getString(parentIdx);
                                    strName = cursor.getString(nameIdx);
                                    size = cursor.getLong(sizeIdx);
                                    createdDate = cursor.getLong(createdDateIdx);
                                    modifiedDate = cursor.getLong(modifiedDateIdx);
                                    int folderCount = cursor.getInt(folderCountIdx);
                                    int fileCount = cursor.getInt(fileCountIdx);
                                    startTime = cursor.getLong(startTimeIdx);
                                    boolean isFolder = Boolean.parseBoolean(cursor.getString(isFolderIdx));
                                    status = cursor.getInt(statusIdx);
                                    Log.e(tag, "size is " + size);
                                    // Rows without a fullPath are skipped. For a row with a
                                    // device, the cache path and id come from getDownloadPath and
                                    // generateWdActivityId. A non-root parentId is replaced by the
                                    // id of the parent path so the folder tree stays linked.
                                    if (fullPath != null) {
                                        if (deviceId != null) {
                                            downloadPath = getDownloadPath(deviceId, fullPath, isFolder);
                                            wdId = WdActivity.generateWdActivityId(deviceId, fullPath, "Download");
                                            if (downloadPath != null && wdId != null && !StringUtils.isEquals(parentId, "root")) {
                                                parentId = WdActivity.generateWdActivityId(deviceId, FileUtils.getParent(fullPath), "Download");
                                            }
                                        }
                                        // Positional insert into ActivityTable. size fills both
                                        // size and downloadSize, folderCount and fileCount each
                                        // fill two columns, isFolder is stored as text, and the
                                        // last bound value is the current time. The Clipped and
                                        // Recent copies catch only SQLException, so any other
                                        // exception escapes to the outer catch and the method
                                        // returns false.
                                        String clippedSql = "insert into ActivityTable VALUES(?, ?, ?, '', ?, ?, '', ?, ?, ?, 0, ?, ?, ?, ?, ?, 0, ?, ?, 0, 0, ?, 0, 0, ?, ?, 'Download')";
                                        Log.e(tag, "clipped = " + clippedSql);
                                        database.execSQL(clippedSql, new Object[] { String.valueOf(wdId),
                                                String.valueOf(parentId), String.valueOf(deviceId), fullPath,
                                                String.valueOf(downloadPath), String.valueOf(strName), size, size,
                                                createdDate, modifiedDate, String.valueOf(isFolder), folderCount,
                                                folderCount, fileCount, fileCount, status, startTime,
                                                System.currentTimeMillis() });
                                    }
                                } while (cursor.moveToNext());
                            }
                        } catch (SQLException e) {
                            Log.e(tag, "clipped", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        try {
                            cursor = oldDatabase.rawQuery(mRecentSelectSql, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    int pathNameIdx = cursor.getColumnIndex("pathName");
                                    int deviceIdIdx = cursor.getColumnIndex("deviceId");
                                    int sizeIdx = cursor.getColumnIndex("size");
                                    int hitCountIdx = cursor.getColumnIndex("hitCount");
                                    int createdDateIdx = cursor.getColumnIndex("createdDate");
                                    int viewDateIdx = cursor.getColumnIndex("viewDate");

                                    String pathName = cursor.getString(pathNameIdx);
                                    deviceId = cursor.getString(deviceIdIdx);
                                    strName = FileUtils.getName(pathName);
                                    size = cursor.getLong(sizeIdx);
                                    int hitCount = cursor.getInt(hitCountIdx);
                                    createdDate = cursor.getLong(createdDateIdx);
                                    modifiedDate = cursor.getLong(cursor.getColumnIndex("modifiedDate"));
                                    status = 0;
                                    // The stored viewDate is the source value multiplied by 1000;
                                    // for example, 1500 becomes 1500000.
                                    long viewDate = cursor.getLong(viewDateIdx) * 1000L;
                                    Log.e(tag, "size is " + size);
                                    if (pathName != null) {
                                        if (deviceId != null) {
                                            downloadPath = getDownloadPath(deviceId, pathName, false);
                                            wdId = WdActivity.generateWdActivityId(deviceId, pathName, "View");
                                        }
                                        // Twelve bound values fill the placeholders in order, with
                                        // status always 0. The other columns are literals,
                                        // including parentId 'root', isFolder 'false' and a run of
                                        // zero counters.
                                        String recentSql = "insert into ActivityTable VALUES(?, 'root', ?, '', ?, ?, '', ?, ?, ?, 0, ?, ?, 'false', 0, 0, 0, 0, 0, 0, 0, ?, 0, ?, 0, ?, 'View')";
                                        Log.e(tag, "recent = " + recentSql);
                                        database.execSQL(recentSql, new Object[] { String.valueOf(wdId),
                                                String.valueOf(deviceId), pathName, String.valueOf(downloadPath),
                                                String.valueOf(strName), size, size, createdDate, modifiedDate,
                                                status, hitCount, viewDate });
                                    }
                                } while (cursor.moveToNext());
                            }
                        } catch (SQLException e) {
                            Log.e(tag, "recent", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // Reached once all four copy blocks finish, even if single rows or whole
                        // tables failed inside them.
                        result = true;
                    } else {
                        Log.w(tag, "oldDbFile is NOT exists!!!");
                    }
                } else {
                    Log.w(tag, "ExternalStorageDirectory is NOT exists!!!");
                }
            } else {
                Log.w(tag, "ExternalStorageDirectory is UN_MOUNTED!!!");
            }
        } catch (Exception ex) {
            Log.e(tag, "copyProDb", ex);
            result = false;
        } finally {
            // Runs after success and failure alike: the old database is closed and then its file
            // deleted, so a failed import is not retried on a later creation.
            if (oldDatabase != null && oldDatabase.isOpen()) {
                oldDatabase.close();
            }
            if (oldDbFile != null && oldDbFile.exists()) {
                oldDbFile.delete();
            }
        }
        
        return result;
    }
    
    /**
     * Copies each direct entry of originalPath into copyToPath through FileUtils.copyTo, and does
     * nothing when originalPath is not a directory. mkdir is not recursive, so the destination's
     * parent must already exist; initCacheDir creates both destination folders the copy thread
     * uses.
     */
    public static void copyFolder(File originalPath, File copyToPath) throws IOException {
        if (originalPath.isDirectory()) {
            if (!copyToPath.exists()) {
                copyToPath.mkdir();
            }
        
            String[] files = originalPath.list();
        
            for (String file : files) {
                FileUtils.copyTo(new File(originalPath, file), new File(copyToPath, file), new AtomicBoolean(true));
            }
        }
    }
    
    /**
     * Ensures the package folder, its icons subfolder and the "files" cache folder exist.
     * FileUtils.makeNomediaDir is called on the first two only when they are newly made, and
     * mCacheDir is assigned once and reused.
     */
    private void initCacheDir(File sdCard) {
        if (mPackageDir == null) {
            mPackageDir = mContext.getExternalFilesDir(null);
        }
        if (!mPackageDir.exists()) {
            mPackageDir.mkdirs();
            FileUtils.makeNomediaDir(mPackageDir);
        }

        File iconDir = new File(mPackageDir, "icons");
        if (!iconDir.exists()) {
            iconDir.mkdirs();
            FileUtils.makeNomediaDir(iconDir);
        }

        if (mCacheDir == null) {
            mCacheDir = new File(mPackageDir, "files");
        }
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
    }
    /**
     * Builds the cache location for one item under mCacheDir/deviceId and creates its directories
     * as a side effect. When acceptPath is true, the item maps to a directory named by the md5 of
     * its full path. Otherwise it maps to its FileUtils.getName inside a directory named by the
     * md5 of its parent path. Example: device d1 and file /a/b.txt give mCacheDir/d1/md5(parent of
     * /a/b.txt)/b.txt, so files from one remote folder share a directory.
     */
    private String getDownloadPath(String deviceId, String fullPath, boolean acceptPath) {
        if (deviceId == null) {
            return null;
        }
        File deviceFile = new File(mCacheDir, deviceId);
        if (!deviceFile.exists()) {
            deviceFile.mkdirs();
        }
        String path = null;
        File dirFile = acceptPath ? new File(deviceFile, StringUtils.md5(fullPath)) : new File(deviceFile, StringUtils.md5(FileUtils.getParent(fullPath)));
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File file = acceptPath ? dirFile : new File(dirFile, FileUtils.getName(fullPath));
        path = file.getPath();
        return path;
    }
    /**
     * Returns true only when the recorded Download file sizes sum to something nonzero and free
     * space on the card exceeds that sum. Block size and free block count are widened to long
     * before multiplying: 4096 bytes times 1,000,000 blocks is 4,096,000,000, which is past the
     * int limit of 2,147,483,647. If StatFs is null or throws IllegalArgumentException, free space
     * stays 0 and the result is false.
     */
    public boolean isEnoughSpaceOnSdcard(SQLiteDatabase database) {
        long availableSize = 0;
        try {
            StatFs sdcardStatFs = FileUtils.getSdcardStatFs();
            if (sdcardStatFs != null) {
                availableSize = (long) sdcardStatFs.getBlockSize() * (long) sdcardStatFs.getFreeBlocks();
            }
        } catch (IllegalArgumentException e) {
            Log.w(tag, "SD Card is not ready.", e);
        }

        // Folder rows and rows with a negative size are left out of the sum, so only files with
        // known sizes count.
        String sql = "SELECT SUM(size) sumSize FROM ActivityTable WHERE isFolder = 'false' AND size >= 0 AND activityType ='Download'";
        Cursor cursor = null;
        long sumSize = 0;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                sumSize = cursor.getLong(0);
            }
        } catch (SQLException e) {
            Log.e(tag, "clipped", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.format(tag, "free space on sdcard %d, Wd2go Pro data size %d", availableSize, sumSize);

        return sumSize != 0 && availableSize > sumSize;
    }
    
    /**
     * Drops and then recreates triggers from two raw resources, drop_triggers first, so the create
     * pass does not meet existing triggers. Each file's lines are joined with no separator and run
     * as a single execSQL call, so a line break must not be the only whitespace between two tokens
     * in those files. A failure in the drop pass is logged, and the create pass still runs.
     */
    private void initTriggers(SQLiteDatabase database) {
        InputStream in = mContext.getResources().openRawResource(R.raw.drop_triggers);
        BufferedReader reader = null;
        
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = reader.readLine();
            StringBuilder sb = new StringBuilder();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
            
            if (sb.length() > 0) {
                database.execSQL(sb.toString());
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
        
        in = mContext.getResources().openRawResource(R.raw.triggers);
        reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = reader.readLine();
            StringBuilder sb = new StringBuilder();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
            
            if (sb.length() > 0) {
                database.execSQL(sb.toString());
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
    }
    
    /**
     * Called only from the version-10 upgrade block. When both preference values are non-empty,
     * the value under the second key is replaced by its AesCryptoUtils.encrypt result. apply()
     * writes asynchronously, and because that upgrade block runs once per stored version, this
     * path does not encrypt the value a second time.
     */
    private void updateEmailPassword() {
        SharedPreferences dPre = PreferenceManager.getDefaultSharedPreferences(mContext);
        String email = dPre.getString("wdmycloud.input1", "");
        String password = dPre.getString("wdmycloud.input2", "");
        
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            dPre.edit().putString("wdmycloud.input2", AesCryptoUtils.encrypt(password)).apply();
        }
    }
}
