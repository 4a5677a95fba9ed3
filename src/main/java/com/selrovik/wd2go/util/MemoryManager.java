/*
 * Keeps a process-wide registry of bitmaps, lists and maps so that clear can release them all at
 * once. Lists and maps are emptied, bitmaps are recycled, the registry is emptied and a garbage
 * collection is requested. Entries sit in a WeakHashMap, so an object with no other references
 * drops out by itself. Each entry carries a running number that is used only in log lines.
 */
package com.selrovik.wd2go.util;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MemoryManager {

    private final static String TAG = Log.getTag(MemoryManager.class);

    private static MemoryManager instance = null;
    private static Map<Object, Integer> memoryObjectMap = null;
    private static Integer index; 

    private MemoryManager() {

    }

    /**
     * The map and counter are created here. add and clear depend on this having run, which holding
     * an instance guarantees.
     */
    public static synchronized MemoryManager getInstance() {
        if (instance == null) {
            memoryObjectMap = new WeakHashMap<Object, Integer> ();
            instance = new MemoryManager();
            index = new Integer(0);
        }
        return instance;
    }

    public synchronized void add(Bitmap object) {
        if (!memoryObjectMap.containsKey(object)) {
            Log.d(TAG, "add bimap to memory manager " + index + " : " + object);
            memoryObjectMap.put(object, index++);
        }
    }

    public synchronized void add(List<?> object) {
        // containsKey uses equals, so for lists and maps the contents decide: a second empty list
        // is not added while another empty list is registered, and only the registered one is
        // cleared later.
        if (!memoryObjectMap.containsKey(object)) {
            Log.d(TAG, "add list to memory manager " + index + " : " + object);
            memoryObjectMap.put(object, index++);
        }
    }
    public synchronized void add(Map<?,?> object) {
        if (!memoryObjectMap.containsKey(object)) {
            Log.d(TAG, "add map to memory manager " + index + " : " + object);
            memoryObjectMap.put(object, index++);
        }
    }

    /**
     * Keys that were already collected are skipped. A failure on one entry is logged and the loop
     * moves on to the next.
     */
    public synchronized void clear() {
        for(Iterator<Map.Entry<Object, Integer>> it = memoryObjectMap.entrySet().iterator(); it.hasNext(); ){  
            Map.Entry<Object,Integer> entry=it.next();  
            try {
                Object object = entry.getKey();
                Integer theIndex = entry.getValue();
                if (null == object) {
                    continue;
                } else if (object instanceof List) {
                    Log.d(TAG, "clear list " + theIndex + " : " + object);
                    List<?> list = (List<?>) object;
                    list.clear();
                } else if (object instanceof Map) {
                    Log.d(TAG, "clear Map " + theIndex + " : " + object);
                    Map<?,?> map = (Map<?,?>) object;
                    map.clear();
                } else if (object instanceof Bitmap){
                    Log.d(TAG, "clear Map " + theIndex + " : " + object);
                    Bitmap bitmap = (Bitmap) object;
                    if(!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            } catch(Exception ex) {
                Log.e(TAG, "", ex);
            }
        }  
        memoryObjectMap.clear();
        System.gc();
    }
}
