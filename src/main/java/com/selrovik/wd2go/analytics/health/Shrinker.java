/*
 * Contract for turning a JSON object into a shortened string form.
 */
package com.selrovik.wd2go.analytics.health;

import org.json.JSONObject;

public interface Shrinker {
    String shrink(JSONObject json);
}
