package com.selrovik.wd2go.analytics.health;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of the report's JSON rewriters.
 */
public abstract class JsonManipulator {

    /**
     * @return a copy of the object's keys, so the caller may put and remove keys while it walks them
     */
    protected List<String> getKeys(JSONObject json) {
        List<String> keys = new ArrayList<String>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }
}
