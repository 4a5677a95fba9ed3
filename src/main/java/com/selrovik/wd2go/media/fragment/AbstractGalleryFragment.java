/*
 * Adapts a support Fragment to the GalleryInterface that the photo viewer's states expect, so
 * those states can run inside the main activity. The subclass must call setContentView with a view
 * holding gl_root_view before onResume, because onResume and onPause use mGLRoot. onResume and
 * onPause forward to a StateManager created on first use, with the GL render thread locked.
 * onSaveInstanceState hands the same manager the fragment's bundle. The context, looper, resolver
 * and thread pool all come from the activity captured in onAttach, so they need onAttach to have
 * run.
 */
package com.selrovik.wd2go.media.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.media.MediaFragmentManager;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.photoviewer.app.GalleryInterface;
import com.selrovik.wd2go.photoviewer.app.StateManager;
import com.selrovik.wd2go.photoviewer.ui.GLRoot;
import com.selrovik.wd2go.photoviewer.ui.PositionRepository;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.actionbar.ActionBarHelper;

/**
 * Hosts photo viewer states inside the main screen (the pads' right panel). The subclass sets a
 * content view holding gl_root_view; the states resume and pause with the fragment and are
 * saved with it. The main screen's own menu and action bar stay in place.
 */
public abstract class AbstractGalleryFragment extends Fragment implements GalleryInterface {
    protected MyDeviceActivity mActivity;
    protected MediaFragmentManager mMediaFragmentManager;
    private View mContentView;
    private GLRoot mGLRoot;
    private StateManager mStateManager;
    private MediaList mMediaList;
    private final PositionRepository mPositionRepository = new PositionRepository();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity, and every getter
        // below reads mActivity.
        mActivity = (MyDeviceActivity) context;
    }

    protected void setContentView(View view) {
        mContentView = view;
        // mGLRoot stays null until this runs, and onResume, onPause and getGLRoot depend on it.
        mGLRoot = (GLRoot) view.findViewById(R.id.gl_root_view);
    }

    public void setMediaFragmentManager(MediaFragmentManager mediaFragmentManager) {
        mMediaFragmentManager = mediaFragmentManager;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Holding the render lock keeps the GL thread out while states resume and swap the content
        // pane. The finally block releases the lock even if resume throws; without it the render
        // thread would stay blocked.
        mGLRoot.lockRenderThread();
        try {
            getStateManager().resume();
        } finally {
            mGLRoot.unlockRenderThread();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mGLRoot.lockRenderThread();
        try {
            getStateManager().pause();
        } finally {
            mGLRoot.unlockRenderThread();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getStateManager creates the manager if needed, so saving before any resume still works.
        getStateManager().saveState(outState);
    }

    @Override
    public Context getAndroidContext() {
        return mActivity;
    }

    @Override
    public Activity getMainActivity() {
        return mActivity;
    }

    @Override
    public ContentResolver getContentResolver() {
        return mActivity.getContentResolver();
    }

    @Override
    public Looper getMainLooper() {
        return mActivity.getMainLooper();
    }

    @Override
    public GLRoot getGLRoot() {
        return mGLRoot;
    }

    @Override
    public ThreadPool getThreadPool() {
        // The pool belongs to the application and is shared with the rest of the app, not owned by
        // this fragment.
        return ((WdFilesApplication) mActivity.getApplication()).getThreadPool();
    }

    @Override
    public PositionRepository getPositionRepository() {
        return mPositionRepository;
    }

    /**
     * The HD item is the main screen's to show; here only the bottom panel follows.
     */
    @Override
    public void enableHDMenu(boolean enable, boolean showBottomPanel) {
        // The enable flag is not read here. Only showBottomPanel matters, and it needs
        // setContentView to have run first.
        mContentView.findViewById(R.id.btn_info_container).setVisibility(showBottomPanel ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showHDImageLoadingProgress(boolean showProgress) {
        mContentView.findViewById(R.id.progress).setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    @Override
    public MediaList getMediaList() {
        return mMediaList;
    }

    @Override
    public void setMediaList(MediaList mediaList) {
        mMediaList = mediaList;
    }

    /**
     * None: the main screen keeps its action bar.
     */
    @Override
    public ActionBarHelper getActionBarHelper() {
        return null;
    }

    @Override
    public synchronized StateManager getStateManager() {
        // Synchronized so that concurrent first callers share one manager. The manager gets this
        // fragment as its host.
        if (mStateManager == null) {
            mStateManager = new StateManager(this);
        }
        return mStateManager;
    }
}
