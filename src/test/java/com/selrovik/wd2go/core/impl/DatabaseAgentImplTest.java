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
        DatabaseAgentImpl agent = new DatabaseAgentImpl(RuntimeEnvironment.getApplication());
        WdChunk chunk = new WdChunk("user", "auth", "/Public/a.jpg", "/Public/up", 1700000000L, 4096L);
        chunk.md5 = "d41d8cd98f00b204e9800998ecf8427e";

        assertTrue(agent.insert(chunk));
        assertNotNull(chunk.id);
        chunk.offSet = 1024L;
        assertTrue(agent.update(chunk));

        List<WdChunk> chunks = agent.getWdChunks(chunk);
        assertEquals(1, chunks.size());
        assertEquals(chunk.id, chunks.get(0).id);
        assertEquals(1024L, chunks.get(0).offSet);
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
        device.deviceName = "Home (2)";
        SQLiteDatabase db = agent.openSQLiteDatabase();
        db.execSQL("INSERT INTO ActivityTable (id, parentId, deviceId, fullPath, name, downloadPath, isFolder, status, downloadStatus, activityType)"
                + " VALUES ('dev1-a', 'root', 'dev1', '/Public/a.txt', 'a.txt', '/sdcard/WD/Home (2)/Public/a.txt', 'false', -5, 0, 'Download')");

        assertEquals("Local-Home (2)", agent.unlinkDevice(device));
        Cursor c = db.rawQuery("SELECT downloadPath FROM ActivityTable WHERE deviceId = 'Local-Home (2)'", null);
        assertTrue(c.moveToFirst());
        assertEquals("/sdcard/WD/Local-Home (2)/Public/a.txt", c.getString(0));
        c.close();
    }
}
