package com.selrovik.wd2go.core.impl;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selrovik.wd2go.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base of the database agents: each query runs as a SqlTask on the database that
 * openSQLiteDatabase hands out.
 */
public abstract class AbstractDatabaseAgent {
    private static final String tag = Log.getTag(AbstractDatabaseAgent.class);

    protected abstract SQLiteDatabase openSQLiteDatabase();

    /**
     * File name of the database the tasks run on.
     */
    public String getDatabaseName() {
        return new File(openSQLiteDatabase().getPath()).getName();
    }

    /**
     * Puts the table's columns, comma separated, in place of "[COLUMES]" in the query.
     */
    protected String getSql(String sql, String[] columes) {
        return sql.replace("[COLUMES]", TextUtils.join(", ", columes));
    }

    /**
     * A new random row id.
     */
    protected String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * One unit of database work. doExecute runs on db; every cursor opened through rawQuery is
     * closed when execute returns, so results must be read inside doExecute.
     */
    public abstract class SqlTask<T> {
        protected SQLiteDatabase db;
        private final List<Cursor> mCursors = new ArrayList<Cursor>();

        protected abstract T doExecute();

        public T execute() {
            db = openSQLiteDatabase();
            try {
                return doExecute();
            } finally {
                for (Cursor cursor : mCursors) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                mCursors.clear();
            }
        }

        /**
         * Returns null when the query fails.
         */
        public Cursor rawQuery(String sql, String... selectionArgs) {
            try {
                Cursor cursor = db.rawQuery(sql, selectionArgs);
                mCursors.add(cursor);
                return cursor;
            } catch (SQLException e) {
                Log.e(tag, sql, e);
                return null;
            }
        }

        /**
         * Returns false when the statement fails.
         */
        public boolean execSQL(String sql, Object... bindArgs) {
            try {
                db.execSQL(sql, bindArgs);
                return true;
            } catch (SQLException e) {
                Log.e(tag, sql, e);
                return false;
            }
        }
    }
}
