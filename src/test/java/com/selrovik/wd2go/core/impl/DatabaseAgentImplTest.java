/*
 * Runs DatabaseAgentImpl and DatabaseAgentOpenHelper on Robolectric's SQLite, with a plain
 * Application in place of the app's own. One test sends a WdChunk through insert, update and
 * getWdChunks. Another hand-builds a version 8 database file and opens it through the helper to
 * run the upgrade. The last calls unlinkDevice on a device whose name has parentheses and checks
 * the rewritten rows.
 */
package com.selrovik.wd2go.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdChunk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseAgentImplTest {

    /**
     * The schema comes from res/raw/database.sql; the chunk goes through SqlTask's insert, update
     * and query paths on the real SQLite database.
     */
    @Test
    public void chunkIsInsertedUpdatedAndQueried() {
        // The agent is built directly on the application context, with no file manager involved.
        DatabaseAgentImpl agent = new DatabaseAgentImpl(RuntimeEnvironment.getApplication());
        // The new chunk has no id; insert is expected to fill it in.
        WdChunk chunk = new WdChunk("user", "auth", "/Public/a.jpg", "/Public/up", 1700000000L, 4096L);
        chunk.md5 = "d41d8cd98f00b204e9800998ecf8427e";

        assertTrue(agent.insert(chunk));
        assertNotNull(chunk.id);
        // Changing offSet and calling update checks that update writes to the row insert created.
        chunk.offSet = 1024L;
        assertTrue(agent.update(chunk));

        // The chunk itself is the query key; exactly one row must match, carrying the updated
        // offset.
        List<WdChunk> chunks = agent.getWdChunks(chunk);
        assertEquals(1, chunks.size());
        assertEquals(chunk.id, chunks.get(0).id);
        assertEquals(1024L, chunks.get(0).offSet);
    }

    /**
     * A version 8 database runs the version 9 and 10 steps, which both add ActivityTable.groupId;
     * the stored device and activity must survive the upgrade.
     */
    @Test
    public void upgradeFromVersion8KeepsRows() {
        Application app = RuntimeEnvironment.getApplication();
        // Must be the file the open helper opens, or the helper would create a fresh database
        // instead of upgrading this one.
        File file = app.getDatabasePath("wd-files-cache.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE DeviceType (id TEXT PRIMARY KEY, type TEXT)");
        old.execSQL("CREATE TABLE Device (id TEXT PRIMARY KEY, deviceName TEXT)");
        // Only the columns the test needs; this ActivityTable has no groupId yet.
        old.execSQL("CREATE TABLE ActivityTable (id TEXT PRIMARY KEY, parentId TEXT, deviceId TEXT)");
        old.execSQL("INSERT INTO Device VALUES ('dev1', 'Home')");
        old.execSQL("INSERT INTO ActivityTable VALUES ('act1', 'root', 'dev1')");
        // Version 8 makes the helper's upgrade run from 8 when it next opens the file.
        old.setVersion(8);
        old.close();

        // Getting the writable database is what runs the upgrade.
        SQLiteDatabase db = new DatabaseAgentOpenHelper(app).getWritableDatabase();
        // The join only returns a row if both the device and the activity survived.
        Cursor c = db.rawQuery("SELECT a.groupId, d.deviceName FROM ActivityTable a, Device d WHERE a.deviceId = d.id", null);
        assertTrue(c.moveToFirst());
        // groupId is expected to hold 'root', the old parentId value.
        assertEquals("root", c.getString(0));
        assertEquals("Home", c.getString(1));
        c.close();
        db.close();
    }

    /**
     * Unlinking a device moves its finished downloads to "Local-" + its name; a name with
     * parentheses is taken literally in the rewritten download path.
     */
    @Test
    public void unlinkDeviceRewritesPathOfNameWithParentheses() {
        DatabaseAgentImpl agent = new DatabaseAgentImpl(RuntimeEnvironment.getApplication());
        Device device = new Device();
        device.id = "dev1";
        // If the name were used as a regular expression, "(2)" would match only "2" and the path
        // would not change.
        device.deviceName = "Home (2)";
        // A Download row of dev1 is inserted with plain SQL, its downloadPath containing the
        // device name.
        SQLiteDatabase db = agent.openSQLiteDatabase();
        db.execSQL("INSERT INTO ActivityTable (id, parentId, deviceId, fullPath, name, downloadPath, isFolder, status, downloadStatus, activityType)"
                + " VALUES ('dev1-a', 'root', 'dev1', '/Public/a.txt', 'a.txt', '/sdcard/WD/Home (2)/Public/a.txt', 'false', -5, 0, 'Download')");

        // unlinkDevice returns the new device id, the name with "Local-" in front.
        assertEquals("Local-Home (2)", agent.unlinkDevice(device));
        // The row is looked up under the new id, so this also checks that deviceId was rewritten.
        Cursor c = db.rawQuery("SELECT downloadPath FROM ActivityTable WHERE deviceId = 'Local-Home (2)'", null);
        assertTrue(c.moveToFirst());
        // Only the device-name part of the path changes.
        assertEquals("/sdcard/WD/Local-Home (2)/Public/a.txt", c.getString(0));
        c.close();
    }
}
