package com.selrovik.wd2go.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.selrovik.wd2go.core.DatabaseAgent;

/**
 * Base of every bean stored in a table. A subclass names its table and writes its row as
 * ContentValues whose "id" key locates the row for insert, update and delete.
 */
public abstract class DatabaseBean {
    public String id;
    /**
     * The agent that loaded or saved this bean, used for follow-up lookups.
     */
    public DatabaseAgent mDatabaseAgent;
    public long updateDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public abstract String getTableName();

    public abstract ContentValues toContentValues();

    /**
     * Reads the current cursor row by column name. A column the cursor lacks reads as null or 0.
     */
    public static class CursorWrap {
        private final Cursor mCursor;

        public CursorWrap(Cursor cursor) {
            mCursor = cursor;
        }

        public String getString(String column) {
            int index = mCursor.getColumnIndex(column);
            return index < 0 ? null : mCursor.getString(index);
        }

        public int getInt(String column) {
            int index = mCursor.getColumnIndex(column);
            return index < 0 ? 0 : mCursor.getInt(index);
        }

        public long getLong(String column) {
            int index = mCursor.getColumnIndex(column);
            return index < 0 ? 0L : mCursor.getLong(index);
        }

        /**
         * Null when the column is missing or holds NULL.
         */
        public Long getLongObject(String column) {
            int index = mCursor.getColumnIndex(column);
            return (index < 0 || mCursor.isNull(index)) ? null : Long.valueOf(mCursor.getLong(index));
        }
    }
}
