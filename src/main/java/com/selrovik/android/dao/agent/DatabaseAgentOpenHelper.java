package com.selrovik.android.dao.agent;

import android.content.Context;

/**
 * Opens the same "wd-files-cache.db" as the older layer, with its schema and upgrades.
 */
public class DatabaseAgentOpenHelper extends com.selrovik.wd2go.core.impl.DatabaseAgentOpenHelper {

    public DatabaseAgentOpenHelper(Context context) {
        super(context);
    }
}
