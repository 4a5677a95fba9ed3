/*
 * Hosts the photo viewer's stack of states. onCreate either rebuilds the stack saved by
 * onSaveInstanceState or starts a PhotoPage from the intent's UID, data and type. The lifecycle,
 * menu, back key, activity results and permission answers then go to the StateManager. Each
 * lifecycle call into the StateManager runs while GLRoot's render thread is locked, so states are
 * not switched while a frame is drawn. The activity is also the GalleryInterface through which
 * states reach the context, GL root, thread pool, media list, position repository, action bar,
 * download manager and cast dialog.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.chromecast.CastDeviceDialog;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.photoviewer.ui.GLRoot;
import com.selrovik.wd2go.photoviewer.ui.PositionRepository;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.widget.actionbar.ActionBarHelper;
import com.selrovik.wd2go.util.StringUtils;

/**
 * The full-screen photo viewer (phones and large portrait pads): it shows PhotoPage for the
 * photo in the intent's data, from the application's photo play list when the intent carries
 * UID under "PhotoBrowserActivity.uid". Menu, back key and activity results go to the top state.
 */
public class PhotoViewerActivity extends AbstractActivity implements GalleryInterface {
    /**
     * A fixed hash of this class's name, the same on every run.
     */
    public static final String UID = StringUtils.md5(PhotoViewerActivity.class.getName());
    /**
     * Key under which onCreate hands the intent's MIME type, which may be null, to PhotoPage.
     */
    public static final String MIME_TYPE = "photo.viewer.mime.type";
    /**
     * Copied from the intent's extra into PhotoPage's data; when the extra is absent the bundle
     * holds null under this key.
     */
    private static final String KEY_UID = "PhotoBrowserActivity.uid";

    private GLRoot mGLRoot;
    private StateManager mStateManager;
    private ActionBarHelper mActionBarHelper;
    /**
     * One repository per activity instance, shared by every state through getPositionRepository.
     */
    private final PositionRepository mPositionRepository = new PositionRepository();
    private DownloadMediaTaskManager mDownloadMediaTaskManager;
    private MediaList mMediaList;
    /**
     * Set in onCreateOptionsMenu and null until then, so enableHDMenu and showCastDevicesDialog
     * check it before looking up items.
     */
    private Menu mMenu;
    private CastDeviceDialog mCastDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBarHelper = ActionBarHelper.createInstance(this);
        mActionBarHelper.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);
        mGLRoot = (GLRoot) findViewById(R.id.gl_root_view);
        // On recreation the saved stack is rebuilt, and no second PhotoPage is started on top of
        // it.
        if (savedInstanceState != null) {
            getStateManager().restoreFromState(savedInstanceState);
        } else {
            Intent intent = getIntent();
            Bundle data = new Bundle();
            data.putString(KEY_UID, intent.getStringExtra(KEY_UID));
            Uri uri = intent.getData();
            if (uri != null) {
                data.putString("photo.viewer.uri", uri.toString());
            }
            data.putString(MIME_TYPE, intent.getType());
            getStateManager().startState(PhotoPage.class, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Holding the render lock keeps the GL thread from drawing while the top state resumes;
        // the finally block releases it even if a state throws.
        mGLRoot.lockRenderThread();
        try {
            getStateManager().resume();
        } finally {
            mGLRoot.unlockRenderThread();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLRoot.lockRenderThread();
        try {
            getStateManager().pause();
        } finally {
            mGLRoot.unlockRenderThread();
        }
    }

    @Override
    protected void onDestroy() {
        // States are destroyed under the render lock. The download manager is read from the field
        // rather than the getter, so one is never created here just to be stopped.
        super.onDestroy();
        mGLRoot.lockRenderThread();
        try {
            getStateManager().destroy();
        } finally {
            mGLRoot.unlockRenderThread();
        }
        if (mDownloadMediaTaskManager != null) {
            mDownloadMediaTaskManager.stop();
        }
        CastManager.getInstance().removeConsumer(mCastDialog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super so that onCreate's restoreFromState finds the stack in the same
        // bundle.
        getStateManager().saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        // When the stack is empty or the top state returns false, Android shows no options menu.
        return getStateManager().createOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The top state gets the item first; the activity's default handling only sees what it
        // leaves.
        return getStateManager().itemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: the top state decides, and the activity closes through
        // StateManager.finishState when the last state finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getStateManager().onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackClick() {
        getStateManager().onBackPressed();
    }

    /**
     * No title bar menu here: the options menu is the top state's.
     */
    @Override
    public void onMenuClick() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getStateManager().notifyActivityResult(requestCode, resultCode, data);
    }

    public void checkAndRequestPermission(int requestCode) {
        // Asks for write access without checking first; the answer comes back through
        // onRequestPermissionsResult under the same requestCode.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }

    /**
     * The answer reaches the top state as an activity result under the same request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which happens when the request is cancelled, counts as denied.
        // Only the first entry is read, since one permission is asked for.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // For example, request code 7 with access granted reaches the top state as
        // onStateResult(7, RESULT_OK, null).
        getStateManager().notifyActivityResult(requestCode, granted ? RESULT_OK : RESULT_CANCELED, null);
    }

    public boolean enableChromCastMenu() {
        CastManager castManager = CastManager.getInstance();
        // Shows the cast menu only when a CastManager instance exists and reports a device.
        return castManager != null && castManager.hasCastDevice();
    }

    public void showCastDevicesDialog(Activity activity) {
        // With no menu yet the dialog gets a null item.
        MenuItem item = mMenu == null ? null : mMenu.findItem(R.id.single_menu_chromecast);
        // The previous dialog is detached before the field is overwritten, because onDestroy
        // detaches only the one the field holds.
        CastManager.getInstance().removeConsumer(mCastDialog);
        mCastDialog = new CastDeviceDialog(activity, item);
        mCastDialog.show();
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public Activity getMainActivity() {
        return this;
    }

    @Override
    public GLRoot getGLRoot() {
        return mGLRoot;
    }

    @Override
    public ThreadPool getThreadPool() {
        return mApplication.getThreadPool();
    }

    /**
     * The viewer is full screen already.
     */
    @Override
    public void fullScreen() {
    }

    @Override
    public PositionRepository getPositionRepository() {
        return mPositionRepository;
    }

    @Override
    public void enableHDMenu(boolean enable, boolean showBottomPanel) {
        // Only the HD item's enabled state depends on the menu existing; the bottom panel is shown
        // or removed in every case.
        MenuItem item = mMenu == null ? null : mMenu.findItem(R.id.action_showHD);
        if (item != null) {
            item.setEnabled(enable);
        }
        findViewById(R.id.btn_info_container).setVisibility(showBottomPanel ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showHDImageLoadingProgress(boolean showProgress) {
        findViewById(R.id.progress).setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    @Override
    public MediaList getMediaList() {
        return mMediaList;
    }

    @Override
    public void setMediaList(MediaList mediaList) {
        mMediaList = mediaList;
    }

    @Override
    public ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    @Override
    public synchronized StateManager getStateManager() {
        // Created lazily on the first call, which is onCreate's; synchronized so that concurrent
        // callers share one instance.
        if (mStateManager == null) {
            mStateManager = new StateManager(this);
        }
        return mStateManager;
    }

    @Override
    public synchronized DownloadMediaTaskManager getDownloadMediaTaskManager() {
        // Lazy like the StateManager; onDestroy stops it only if something asked for it.
        if (mDownloadMediaTaskManager == null) {
            mDownloadMediaTaskManager = new DownloadMediaTaskManager();
        }
        return mDownloadMediaTaskManager;
    }
}
