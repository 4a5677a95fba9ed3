/*
 * Caches values in two maps: a bounded, access-ordered map holds strong references to the most
 * recently used values, and a second map holds a weak reference to every value put. An evicted
 * value can therefore still be found while something else keeps it alive. Cleared weak references
 * are reported to a ReferenceQueue and pruned at the start of each synchronized access. Bitmap
 * values are recycled when removed through the strong map's remove or by clear.
 */
package com.selrovik.wd2go.util;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BitmapLRUCache<K, V> {
    private static final String TAG = Log.getTag(BitmapLRUCache.class);
    
    private final HashMap<K, V> mLruMap;
    private final HashMap<K,Entry<K,V>> mWeakMap = new HashMap<K,BitmapLRUCache.Entry<K,V>>();

    /**
     * Weak reference that remembers its key, so a cleared reference polled from the queue can find
     * its map entry.
     */
    private static class Entry<K,V> extends WeakReference<V> {
        K mKey;

        public Entry(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.mKey = key;
        }
    }

    private ReferenceQueue<V> mQueue = new ReferenceQueue<V>();
    
    private ReadWriteLock lock = new ReentrantReadWriteLock(false);
    public BitmapLRUCache(final int capacity) {
        super();
        // Access order (true) moves each read key to the end, so the eldest entry is the least
        // recently used; once a put makes the size exceed capacity, that entry is dropped.
        mLruMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
            @Override
            public V remove(Object key) {
                Log.i(TAG, key+" is recycled! remove lru map");
                try{
                    lock.writeLock().lock();
                    Object o = super.remove(key);
                    if(o instanceof Bitmap){
                        Bitmap b = (Bitmap)o;
                        if(b != null && !b.isRecycled()){
                            Log.i(TAG, key+" is recycled! lru map");
                            b.recycle();
                        }
                    }
                }catch (Exception e) {
                }finally{
                    lock.writeLock().unlock();
                }
                return null;
            }
        };
    }

    private void cleanUpWeakMap() {
        Entry<K, V> entry = (Entry<K, V>) mQueue.poll();
        while (entry != null) {
            // The map entry is removed only if it is still the one mapped for its key; a later put
            // for the same key may already have replaced it with a fresh reference.
            Entry<K, V> e = mWeakMap.get(entry.mKey) == entry ? mWeakMap.remove(entry.mKey) : entry;
            Object o = e.get();
            if(o instanceof Bitmap){
                Bitmap b = (Bitmap)o;
                if(e!=null&&!b.isRecycled()){
                    b.recycle();
                }
            }
            entry = (Entry<K, V>) mQueue.poll();
        }
    }

    public synchronized boolean containsKey(K key) {
        cleanUpWeakMap();
        // Checks the weak map, which holds each key put since the last clear and not yet pruned,
        // including keys evicted from the strong map whose value is still reachable.
        return mWeakMap.containsKey(key);
    }

    public synchronized V put(K key, V value) {
        cleanUpWeakMap();
        mLruMap.put(key, value);
        Entry<K, V> entry = mWeakMap.put(key, new Entry<K, V>(key, value, mQueue));
        // Returns the value previously put for the key if its weak reference has not been cleared,
        // otherwise null.
        return entry == null ? null : entry.get();
    }

    public synchronized V get(K key) {
        cleanUpWeakMap();
        // A hit here also marks the key as most recently used.
        V value = mLruMap.get(key);
        if (value != null) {
            return value;
        } else {
            Entry<K, V> entry = mWeakMap.get(key);
            return entry == null ? null : entry.get();
        }
    }

    public Set<K> keySet() {
        // Only the strongly held keys, least recently used first, as a live view of the map.
        return mLruMap.keySet();
    }

    public synchronized void clear() {
        Log.d(TAG, "clear()");
        try{
            // Strong entries go first, recycling their bitmaps, so the weak pass skips those as
            // already recycled; the fresh ReferenceQueue drops notifications for the discarded
            // entries.
            removeLruMap();
            removeWeakMap();
            mLruMap.clear();
            mWeakMap.clear();
            mQueue = new ReferenceQueue<V>();
        }catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
    }
    private void removeLruMap(){
        // Keys are copied first because removing from the map while iterating its key set would
        // throw ConcurrentModificationException; each removal goes through the overridden remove,
        // which recycles the bitmap.
        Iterator<K> ite = mLruMap.keySet().iterator();
        List<Object> list = new ArrayList<Object>();
        while(ite.hasNext()){
            K k = ite.next();
            list.add(k);
        }
        for (Object obj : list) {
            mLruMap.remove(obj);
        }
    }
    private void removeWeakMap(){
        Iterator<K> ites = mWeakMap.keySet().iterator();
        List<Object> list = new ArrayList<Object>();
        while(ites.hasNext()){
            K k = ites.next();
            list.add(k);
        }
        for (Object obj : list) {
            Entry<K, V> e = mWeakMap.remove(obj);
            Object o = e.get();
            if(o instanceof Bitmap){
                Bitmap b = (Bitmap)o;
                if(e!=null&&!b.isRecycled()){
                    Log.i(TAG, obj+" is recycled! weak map");
                    b.recycle();
                }
            }
        }
    }
}
