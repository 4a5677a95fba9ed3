package com.selrovik.wd2go.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most capacity entries. get() and put() mark an entry as recently used, and a put
 * beyond capacity drops the least recently used entry. Not synchronized.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int mCapacity;

    public LRUCache(int capacity) {
        // true selects access order, so the eldest entry is the least recently used one.
        super(16, 0.75f, true);
        mCapacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > mCapacity;
    }
}
