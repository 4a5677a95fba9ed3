/*
 * Contract for hiding identifying values in JSON objects or single values.
 */
package com.selrovik.wd2go.analytics.health;

import org.json.JSONObject;

public interface Obfuscator {
  JSONObject obfuscate(JSONObject json);

  String obfuscate(Object obj);
}
