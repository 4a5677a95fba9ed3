/*
 * Base cache listener whose three callbacks all return the shared running flag. Calling stop()
 * makes every later callback return false, and reset() makes them return true again. Subclasses
 * can override a callback and still read the protected flag.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.core.CacheListener;
import com.selrovik.wd2go.util.Log;

public abstract class AbstractCacheListener implements CacheListener {

    private static final String tag = Log.getTag(AbstractCacheListener.class);

    protected boolean running = true;

    public void stop() {
        running = false;
    }
    
    public void reset(){
        running = true;
    }

    @Override
    public boolean onPreDownload(String fullPath, long downloadedSize, long totalSize) {
        return running;
    }

    @Override
    public boolean onProgress(String fullPath, long downloadedSize, long totalSize) {
        return running;
    }

    @Override
    public boolean onCached(String fullPath, long totalSize) {
        return running;
    }

}
