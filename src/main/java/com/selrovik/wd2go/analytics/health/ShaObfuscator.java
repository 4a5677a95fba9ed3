package com.selrovik.wd2go.analytics.health;

import com.facebook.common.util.SecureHashUtil;
import com.selrovik.wd2go.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class ShaObfuscator extends JsonManipulator implements Obfuscator {
    private final String TAG = Log.getTag(ShaObfuscator.class);

    private final byte OBFUSCATED_STRING_LENGTH = 10;
    private final String[] FIELDS_TO_OBFUSCATE = { "dns_name", "device_user_id",
            "local_ip", "username", "device_id" };
    /**
     * Exclusion is checked first, so a key placed on both lists would be removed, not hashed.
     */
    private final String[] FIELDS_TO_EXCLUDE = { "name", "serial_no",
            "local_dns_name", "user_sub_domain", "server_domain", "email",
            "dac", "dac_expiration", "application", "device_user_auth_code" };

    @Override
    public JSONObject obfuscate(JSONObject json) {
        List<String> toObfuscate = Arrays.asList(FIELDS_TO_OBFUSCATE);
        List<String> toExclude = Arrays.asList(FIELDS_TO_EXCLUDE);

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
                        
                        if (toExclude.contains(key)) {
                            o.remove(key);
                            continue;
                        }
                        
                        if (toObfuscate.contains(key)) {
                            // A value that is neither String nor Integer, or whose hash is too
                            // short, gives null, and org.json's put with null removes the key, so
                            // such fields drop out of the result.
                            o.put(key, obfuscate(o.get(key)));
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        return obj;
    }

    // Returns the first characters of the SHA-1 hash of a string or integer value
    @Override
    public String obfuscate(Object o) {
        String str = null;
        if (o instanceof String) {
            str = (String) o;
        } else if (o instanceof Integer) {
            str = String.valueOf(o);
        }
        if (str != null) {
            String hashed = SecureHashUtil.makeSHA1Hash(str);
            if (hashed != null && hashed.length() > OBFUSCATED_STRING_LENGTH) {
                return hashed.substring(0, 10);
            }
        }
        return null;
    }
}
