/*
 * Contract for collecting string parameters and reporting named events.
 */
package com.selrovik.wd2go.analytics.health;

public interface Reporter {
    void addParam(String key, String value);
    void reportEvent(String eventName);
}
