package com.selrovik.wd2go.util;

/**
 * LRU cache of folder listings. Readers may call get() together under a shared read lock, and
 * get() reorders the entries, so get() is synchronized.
 */
public class FolderLRUCache<K, V> extends LRUCache<K, V> {
    private static final long serialVersionUID = 1L;

    public FolderLRUCache(int capacity) {
        super(capacity);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }
}
