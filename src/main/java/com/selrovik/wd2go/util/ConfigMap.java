package com.selrovik.wd2go.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A ConcurrentHashMap with default-returning and read-once getters. The typed getters cast the
 * stored value, so a key holding a different type throws ClassCastException. Keys must not be
 * null, since ConcurrentHashMap rejects them.
 */
public class ConfigMap extends ConcurrentHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    public ConfigMap()
    {
        super();
    }

    public ConfigMap(Map<? extends String, ? extends Object> map)
    {
        super(map);
    }

    public ConfigMap(int capacity)
    {
        super(capacity);
    }

    /**
     * extended put method, a null value removes the key
     * 
     * @param key
     *            String
     * @param value
     *            Object
     * @return the old Object
     */
    @Override
    public Object put(String key, Object value)
    {
        // ConcurrentHashMap rejects null values, so a null value means remove. The previous value,
        // or null, is returned either way.
        if (value == null)
        {
            return super.remove(key);
        }
        return super.put(key, value);
    }

    /**
     * extended map get method
     * 
     * @param key
     *            String
     * @param defaultValue
     *            Object
     * @return key exist then return the Object,else return defaultValue
     */
    public Object get(String key, Object defaultValue)
    {
        // containsKey and get are two separate steps. If the key is removed in between, null is
        // returned, which the typed getters turn into the default.
        return containsKey(key) ? get(key) : defaultValue;
    }

    /**
     * map get method, removes the key afterwards
     * 
     * @param key
     *            String
     * @param defaultValue
     *            String
     * @return key exist then return the String,else return defaultValue
     */
    public String getString(String key, String defaultValue)
    {
        String result = (String) get(key, defaultValue);
        // Unlike getBoolean and getInt, reading a string also removes the key, so a second call
        // returns defaultValue.
        put(key, null);
        if (result != null)
        {
            return result;
        }
        return defaultValue;
    }

    /**
     * map get method
     * 
     * @param key
     *            String
     * @param defaultValue
     *            boolean
     * @return key exist then return the boolean,else return defaultValue
     */
    public boolean getBoolean(String key, boolean defaultValue)
    {
        Boolean result = (Boolean) get(key, defaultValue);
        return (result != null) ? result.booleanValue() : defaultValue;
    }

    /**
     * map get method
     * 
     * @param key
     *            String
     * @param defaultValue
     *            int
     * @return key exist then return the int,else return defaultValue
     */
    public int getInt(String key, int defaultValue)
    {
        Integer result = (Integer) get(key, defaultValue);
        return (result != null) ? result.intValue() : defaultValue;
    }

    /**
     * map get method
     * 
     * @param key
     *            String
     * @param defaultValue
     *            Object
     * @return key exist then return the Object ,else return defaultValue
     */
    public Object getAndEmpty(String key, Object defaultValue)
    {
        // remove returns the stored value, so each entry is handed out only once.
        return containsKey(key) ? remove(key) : defaultValue;
    }

    /**
     * map get method
     * 
     * @param key
     *            String
     * @param defaultValue
     *            String
     * @return key exist then return the String,else return defaultValue
     */
    public String getStringAndEmpty(String key, String defaultValue)
    {
        String result = (String) getAndEmpty(key, defaultValue);
        return result != null ? result : defaultValue;
    }

    /**
     * map get method
     * 
     * @param key
     *            String
     * @param defaultValue
     *            boolean
     * @return key exist then return the boolean,else return defaultValue
     */
    public boolean getBooleanAndEmpty(String key, boolean defaultValue)
    {
        Boolean result = (Boolean) getAndEmpty(key, defaultValue);
        return (result != null) ? result.booleanValue() : defaultValue;
    }

    /**
     * map get method
     * 
     * @param key
     *            String
     * @param defaultValue
     *            int
     * @return key exist then return the int,else return defaultValue
     */
    public int getIntAndEmpty(String key, int defaultValue)
    {
        Integer result = (Integer) getAndEmpty(key, defaultValue);
        return (result != null) ? result.intValue() : defaultValue;
    }
}
