/*
 * Runs SQLite reads and writes for beans and devices, each wrapped in a SqlTask whose doExecute
 * body uses the database that openSQLiteDatabase opens from one helper. Writes take the table name
 * and content values from the bean and key rows by the id column. Reads pass a query template and
 * a column array to getSql, bind the id, and build the object from the first cursor row.
 */
package com.selrovik.android.dao.agent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selrovik.android.dao.dataobject.DeviceDO;
import com.selrovik.android.domain.model.DatabaseBean;
import com.selrovik.android.domain.model.DeviceType;
import com.selrovik.android.domain.util.Log;

/**
 * The database agent
 */
public class DatabaseAgentImpl extends AbstractDatabaseAgent implements
		DatabaseAgent {
	private static final String tag = Log.getTag(DatabaseAgentImpl.class);

	private static final String SQL_GET_DEVICE_BY_ID = "SELECT [COLUMES] FROM Device WHERE id = ?";
	private static final String SQL_GET_DEVICE_TYPE_BY_ID = "SELECT [COLUMES] FROM DeviceType WHERE id = ?";

	/**
	 * context
	 */
	private final Context mContext;
	/** DeviceHelper */
	private DatabaseAgentOpenHelper mDeviceHelper;
	/** helper */
	private DatabaseAgentOpenHelper mHelper;

	public DatabaseAgentImpl(Context context){
		this.mContext = context;

		this.initDBHelper();

		// The helper built in initDBHelper is the one openSQLiteDatabase opens, so initDBHelper
		// must run before this assignment.
		this.mHelper = mDeviceHelper;
	}

	private void initDBHelper() {
		mDeviceHelper = new DatabaseAgentOpenHelper(mContext);
	}
	
	@Override
	protected SQLiteDatabase openSQLiteDatabase() {
		return mHelper.getWritableDatabase();
	}

	public boolean insert(final DatabaseBean bean) {
		SqlTask<Boolean> task = new SqlTask<Boolean>() {
			@Override
			protected Boolean doExecute() {
				String tableName = bean.getTableName();
				ContentValues contentValues = bean.toContentValues();

				// A missing or empty id is replaced by a generated one, written both into the
				// values and back into the bean so the caller sees the new id.
				if (TextUtils.isEmpty(contentValues.getAsString(COLUME_ID))) {
					String id = generateId();
					contentValues.put(COLUME_ID, id);
					bean.setId(id);
				}
				long id = -1;
				if (tableName != null) {
					id = db.insert(tableName, null, contentValues);
				}
				// SQLiteDatabase.insert returns the new row id or -1 on failure; a null table name
				// leaves id at -1, giving false.
				return id > 0;
			}
		};
		if (bean == null) {
			Log.w(tag, "bean is NULL!", new Exception());
			return false;
		} else {
			return task.execute();
		}
	}

	public boolean update(final DatabaseBean bean) {
		SqlTask<Boolean> task = new SqlTask<Boolean>() {
			@Override
			protected Boolean doExecute() {
				String tableName = bean.getTableName();
				ContentValues contentValues = bean.toContentValues();

				int count = -1;
				if (tableName != null && contentValues.containsKey(COLUME_ID)) {
					String id = contentValues.getAsString(COLUME_ID);
					// The id is removed so the SET clause never rewrites the key; it is bound only
					// in the WHERE clause.
					contentValues.remove(COLUME_ID);
					count = db.update(tableName, contentValues, COLUME_ID
							+ " = ?", new String[] { id });
				}
				// False when no row has that id, the bean has no id column, or the table name is
				// null.
				return count > 0;
			}
		};
		if (bean == null) {
			Log.w(tag, "bean is NULL!", new Exception());
			return false;
		} else {
			return task.execute();
		}
	}

	public boolean delete(final DatabaseBean bean) {
		SqlTask<Boolean> task = new SqlTask<Boolean>() {
			@Override
			protected Boolean doExecute() {
				String tableName = bean.getTableName();
				String id = bean.toContentValues().getAsString(COLUME_ID);
				int count = -1;
				// An empty id deletes nothing rather than matching rows with an empty key.
				if (tableName != null && !TextUtils.isEmpty(id)) {
					count = db.delete(tableName, COLUME_ID + " = ?",
							new String[] { id });
				}
				return count > 0;
			}
		};
		if (bean == null) {
			Log.w(tag, "bean is NULL!");
			return false;
		} else {
			return task.execute();
		}
	}

	private DeviceType getDeviceTypeById(SqlTask<?> sqlTask, String id) {
		Cursor cursor = sqlTask.rawQuery(getSql(SQL_GET_DEVICE_TYPE_BY_ID,
				DeviceType.DeviceTypeTable.COLUMES), id);
		DeviceType deviceType = null;
		if (cursor != null && cursor.moveToFirst()) {
			deviceType = new DeviceType(cursor);
		}
		return deviceType;
	}

	public DeviceDO getDeviceById(final String id) {
		SqlTask<DeviceDO> task = new SqlTask<DeviceDO>() {
			@Override
			public DeviceDO doExecute() {
				DeviceDO deviceDO = null;
				Cursor cursor = rawQuery(getSql(SQL_GET_DEVICE_BY_ID,
						DeviceDO.DeviceTable.COLUMES), id);
				if (cursor != null && cursor.moveToFirst()) {
					deviceDO = new DeviceDO(cursor);
					// The type lookup runs through this same task's rawQuery instead of starting
					// its own task; a device with no matching type keeps a null deviceType.
					deviceDO.deviceType = getDeviceTypeById(this,
							deviceDO.deviceTypeId);
				}
				return deviceDO;
			}
		};
		return task.execute();
	}
}
