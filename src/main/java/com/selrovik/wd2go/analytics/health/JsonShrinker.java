/*
 * Turns a JSON object into a compact string by shortening every key at every nesting level, then
 * stripping braces and double quotes from the serialized text. The input is first copied through
 * its string form, so the caller's object is untouched, and nested objects are visited
 * breadth-first through a queue.
 */
package com.selrovik.wd2go.analytics.health;

import com.selrovik.wd2go.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonShrinker extends JsonManipulator implements Shrinker {
    public final String TAG = Log.getTag(JsonShrinker.class);
    
    public final String SHRINK_JSON_STRING_PATTERN = "[\\{\\}\"]";
    
    @Override
    public String shrink(JSONObject json) {
        JSONObject obj = null;

        try {
            obj = new JSONObject(json.toString());
        } catch (JSONException e) {
            Log.w(TAG, e.getMessage(), e);
        }

        if (obj != null) {
            Queue<JSONObject> queue = new LinkedList<JSONObject>();
            queue.add(obj);
            while (!queue.isEmpty()) {
                JSONObject o = queue.remove();
                for (String key : getKeys(o)) {
                    try {
                        Object value = o.get(key);
                        if (value instanceof JSONObject) {
                            queue.add((JSONObject) value);
                        }
                        // Shrink key
                        String newKey = shrink(key);
                        // Safe copy
                        if (o.opt(newKey) == null) {
                            // A key is renamed only when its short form is absent: a key such as
                            // "ip" maps to itself and stays, and when two keys shrink alike,
                            // whichever is reached second keeps its long name.
                            o.put(newKey, o.remove(key));
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        
        // Example: {"local_ip":{"device_id":"x"}} becomes l_i:d_i:x; if the copy fails the result
        // is null.
        return (obj != null) ? obj.toString().replaceAll(SHRINK_JSON_STRING_PATTERN, "") : null;
    }

    // Keeps the first character of each underscore-separated segment
    public String shrink(String s) {
        String[] arr = s.split("_");
        StringBuilder builder = new StringBuilder();
        boolean is1stIter = true;
        for (String segment : arr) {
            if (is1stIter) {
                is1stIter = false;
            } else {
                builder.append("_");
            }
            // For example device_user_id becomes d_u_i.
            builder.append(segment.charAt(0));
        }
        return builder.toString();
    }

}
