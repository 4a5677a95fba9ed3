/*
 * Shared table and column name constants for the local database; each nested interface groups one
 * table's name, its column names and a COLUMES array listing them in order.
 */
package com.selrovik.android.dao.agent;

/**
 * the database Agent Interface
 */
public interface DatabaseAgent {

	/**
	 * Key column that DatabaseAgentImpl reads from every bean's content values to insert, update
	 * or delete by id.
	 */
	static final String COLUME_ID = "id";

	/**
	 * Local chunk record table
	 */
	interface WdChunkTable {
		static final String TABLE_NAME = "WdChunkTable";

		static final String COLUME_ID = "id";
		static final String COLUME_DEVICE_USER_ID = "deviceUserId";
		static final String COLUME_DEVICE_USER_AUTH = "deviceUserAuth";

		static final String COLUME_FULL_PATH = "fullPath";
		static final String COLUME_UPLOAD_PATH = "uploadPath";
		static final String COLUME_MD5 = "md5";
		static final String COLUME_MODIFIED_DATE = "modifiedDate";
		static final String COLUME_SIZE = "size";

		static final String COLUME_CHUNK_SIZE = "chunkSize";
		static final String COLUME_OFFSET = "offSet";

		/**
		 * Lists every column above in declaration order; a column added to this table but left out
		 * of this array is left out of anything built from the array.
		 */
		static final String[] COLUMES = new String[] { COLUME_ID,
				COLUME_DEVICE_USER_ID, COLUME_DEVICE_USER_AUTH,
				COLUME_FULL_PATH, COLUME_UPLOAD_PATH, COLUME_MD5,
				COLUME_MODIFIED_DATE, COLUME_SIZE, COLUME_CHUNK_SIZE,
				COLUME_OFFSET };
	}

	/**
	 * Device Upgrade Info Table
	 */
	interface DeviceUpgradeInfoTable {
		static final String TABLE_NAME = "DeviceUpgradeInfo";
		static final String COLUME_ID = "id";
		static final String COLUME_NAME = "name";
		static final String COLUME_LASTCHECKTIME = "lastCheckTime";
		static final String COLUME_DECLINECHECK = "declineCheck";
		static final String COLUME_FIRWMAREVERSION = "firwmareVersion";

		static final String[] COLUMES = new String[] { COLUME_ID, COLUME_NAME,
				COLUME_LASTCHECKTIME, COLUME_DECLINECHECK,
				COLUME_FIRWMAREVERSION };
	}

	/**
	 * music info table
	 */
	interface MusicInfoTable {

		static final String TABLE_NAME = "MusicInfo";
		static final String COLUME_ID = "id";
		static final String COLUME_NAME = "name";
		static final String COLUME_ARTIST = "artist";
		static final String COLUME_ALBUM = "album";
		static final String COLUME_TYPE = "type";
		/**
		 * The stored name is musicIndex, not index; INDEX is an SQL keyword, so using it bare as a
		 * column name would need quoting.
		 */
		static final String COLUME_INDEX = "musicIndex";

		static final String[] COLUMES = new String[] { COLUME_ID, COLUME_NAME,
				COLUME_ARTIST, COLUME_ALBUM, COLUME_TYPE, COLUME_INDEX };
	}
}
