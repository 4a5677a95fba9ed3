/*
 * Minimal app services a gallery component needs: content resolver, main looper, resources and
 * thread pool.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.os.Looper;

import com.selrovik.wd2go.photoviewer.util.ThreadPool;

public interface GalleryApp {

    public ContentResolver getContentResolver();

    public Looper getMainLooper();
	   
    public Resources getResources();

	public ThreadPool getThreadPool();
}
