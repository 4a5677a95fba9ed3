package com.selrovik.wd2go.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
}
