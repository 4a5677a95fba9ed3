/*
 * Services a photo-viewer host must provide: Android context and resources, GL root, thread pool,
 * position repository, and hooks for full screen and HD image loading UI.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.selrovik.wd2go.photoviewer.ui.GLRoot;
import com.selrovik.wd2go.photoviewer.ui.PositionRepository;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;

public interface BaseGalleryInterface {
	Context getAndroidContext();
	Activity getMainActivity();
	ContentResolver getContentResolver();
	GLRoot getGLRoot();
	Resources getResources();
	Looper getMainLooper();
	ThreadPool getThreadPool();
	void fullScreen();
	PositionRepository getPositionRepository();
	void enableHDMenu(boolean enable, boolean showBottomPanel);
	void showHDImageLoadingProgress(boolean showProgress);
}
