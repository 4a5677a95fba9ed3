/*
 * Runs a full-screen popup that lets the user pick a destination, or pick items to upload, for
 * copy, move, add-file, save-to-SD-card, auto-backup folder selection and gallery, music or SD
 * card uploads. Two shared AtomicIntegers held by WdFileManager drive everything: the move type
 * says which operation is running and the current list says which screen is showing. Each load
 * method first calls setLayout to switch panels, then starts an async loader whose result fills
 * the list or grid. Navigation uses saved scroll positions and a breadcrumb dialog. Pressing
 * paste, continue or select-folder hands the chosen path to the activity's loaders and closes the
 * window, while a background thread totals the sizes of selected SD card folders for the title.
 */
package com.selrovik.wd2go.ui.widget;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVGImageView;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.model.camera.Camera;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.adapter.DeviceListAdapter;
import com.selrovik.wd2go.ui.adapter.GalleryGridViewAdapter;
import com.selrovik.wd2go.ui.adapter.MoveFileListAdapter;
import com.selrovik.wd2go.ui.adapter.SDCardListAdapter;
import com.selrovik.wd2go.ui.fragment.setup.AutoBackupFragment;
import com.selrovik.wd2go.ui.loader.DeviceLoginLoader;
import com.selrovik.wd2go.ui.loader.GalleryGridViewLoader;
import com.selrovik.wd2go.ui.loader.MoveDeviceLoginLoader;
import com.selrovik.wd2go.ui.loader.MusicListLoader;
import com.selrovik.wd2go.ui.loader.NewFolderRefactorLoader;
import com.selrovik.wd2go.ui.loader.SDCardListLoader;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the listener for every control it owns (clicks, keys, list and grid taps, popup
 * dismissal and the intercept hook), so each handler first branches on the current list or move
 * type to find out which screen raised the event.
 */
public class MoveFileWindow implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
        PopupWindow.OnDismissListener, InterceptablePopupWindow.Listener {

    /**
     * Message code used only for folder-size progress posted from FolderSizeCalculateTask to
     * mHandler; stopCalculateTask removes pending messages with this code.
     */
    private static final int FOLDERSIZE_UPDATE = 100;

    private static final String tag = Log.getTag(MoveFileWindow.class);

    /**
     * Set by DeviceListLoader when a load returns no devices; removeDevice reads it to avoid
     * cancelling the window and opening the device list a second time.
     */
    private AtomicBoolean hasNoDevice = new AtomicBoolean(false);

    private MyDeviceActivity mMyDeviceActivity;
    private WdFileManager mWdFileManager;
    private RelativeLayout mMoveLayout;
    private LinearLayout mListLayout;
    private ListView mListView;
    private GridView mGalleryGridView;
    /**
     * Separate adapters are kept per screen and swapped onto the one mListView; setLayout detaches
     * the list adapter first so rows from the previous screen are not shown while the next loader
     * runs.
     */
    private MoveFileListAdapter mFileListAdapter;
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * The SD card adapter gets this window as its click listener, so taps on its check boxes
     * arrive in onClick under R.id.sdcard_check_box; the music adapter is built with null instead.
     */
    private SDCardListAdapter mSDCardListAdapter;
    private SDCardListAdapter mMusicListAdapter;
    private GalleryGridViewAdapter mGalleryGridViewAdapter;
    private View mMoveOperationPanel;
    private View mUploadOperationPanel;
    private View mCancelButton, mNewFolderButton, mPasteButton, mClipboardButton;
    private InterceptablePopupWindow mPopupWindow;

    /**
     * Device tapped last in the device list; removeDevice removes it locally after a 401, and the
     * breadcrumb code falls back to the guest device when it is still null.
     */
    private Device mCurrentDevice = null;
    /**
     * Activity that hosts the new-folder dialog and the error dialog shown in folder-selection
     * mode; it stays null until setActivityToShowDialogOn is called.
     */
    private Activity mActivityToShowDialogOn;

    public MoveBreadcrumbDialog mMoveBreadcrumbDialog;
    private TextView mTitle;
    private View mUploadContinue;
    private View mSelectFolderButton;
    private View mUploadSelectAll;
    private SVGImageView mUploadSelectAllIv;
    private int mCameraThumbnailSize;
    /**
     * Base title text without the selection summary; setUploadContinueEnabled and mHandler append
     * "(count/size)" to it, so every place that sets a new screen title also copies it here.
     */
    private String title;
    /**
     * Width left for the title bar after the side padding: the full screen width on phones, or the
     * width of the centred square on larger screens.
     */
    int titleBarWidth;
    /**
     * Total size of selected files, rebuilt from zero on each setUploadContinueEnabled call;
     * mSelectedFolderSize holds the folder total produced by the background calculation and the
     * two are summed for the title and the data-plan check.
     */
    long mSelectedFileSize = 0;
    long mSelectedFolderSize = 0;

    /**
     * Full paths of the selected SD card folders, read by the calculation thread while the UI
     * thread clears and refills it; a copy-on-write list lets the worker iterate a snapshot
     * without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<String> folderPath;

    /**
     * Worker thread for the current folder-size run; set to null before it is interrupted, which
     * lets the handler drop progress from a run that has been stopped.
     */
    private Thread calculateThread;
    private OnMoveFileWindowListener mOnMoveFileWindowListener;
    /**
     * When true and the folder device is a Korra device, back at the device's root upload folder
     * closes the folder-selection window instead of stepping up.
     */
    private boolean isForAutoBackup = false;

    /**
     * Full-screen window; the second constructor takes explicit popup dimensions, although on
     * larger screens the content area is still set by padding in initWindow.
     */
    public MoveFileWindow(MyDeviceActivity activity) {
        initWindow(activity, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    public MoveFileWindow(MyDeviceActivity activity, int width, int height) {
        initWindow(activity, width, height);
    }

    /**
     * Inflates the layout, wires listeners and adapters, and creates the popup sized for phone or
     * larger screen. Any exception is logged and swallowed, so fields after the failing step stay
     * null; showMoveWindow creates a plain full-size popup if mPopupWindow is still null.
     */
    public void initWindow(MyDeviceActivity activity, int width, int height) {
        try {
            mMyDeviceActivity = activity;
            mWdFileManager = mMyDeviceActivity.getWdFileManager();

            mMoveLayout = (RelativeLayout) LayoutInflater.from(mMyDeviceActivity).inflate(R.layout.move_file_window, null);
            mMoveLayout.setOnKeyListener(this);
            mListLayout = (LinearLayout) mMoveLayout.findViewById(R.id.move_window_list_layout);
            mListView = (ListView) mMoveLayout.findViewById(R.id.move_window_list);
            mDeviceListAdapter = new DeviceListAdapter(mMyDeviceActivity);
            mFileListAdapter = new MoveFileListAdapter(mMyDeviceActivity);
            mSDCardListAdapter = new SDCardListAdapter(mMyDeviceActivity, this);
            mMusicListAdapter = new SDCardListAdapter(mMyDeviceActivity, null);
            mListView.setAdapter(mDeviceListAdapter);
            mListView.setOnItemClickListener(this);
            initGalleryGridView(mMoveLayout);

            mMoveOperationPanel = mMoveLayout.findViewById(R.id.move_operation_panel);
            mUploadOperationPanel = mMoveLayout.findViewById(R.id.upload_operation_panel);
            mCancelButton = mMoveLayout.findViewById(R.id.move_cancel);
            mCancelButton.setOnClickListener(this);
            mTitle = (TextView) mMoveLayout.findViewById(R.id.move_title);
            // In folder-selection mode the title reads "please wait" until FileListLoader names
            // the folder; every other mode starts at the device list.
            if (getCurrentList().get() == GlobalConstant.MoveType.SELECT_FOLDER) {
                mTitle.setText(R.string.please_wait);
            } else {
                mTitle.setText(R.string.devices_list);
            }
            title = mTitle.getText().toString();
            mNewFolderButton = mMoveLayout.findViewById(R.id.move_new_folder);
            mNewFolderButton.setOnClickListener(this);
            mClipboardButton = mMoveLayout.findViewById(R.id.move_clipboard);
            mClipboardButton.setOnClickListener(this);
            mPasteButton = mMoveLayout.findViewById(R.id.move_paste);
            mPasteButton.setOnClickListener(this);
            mSelectFolderButton = mMoveLayout.findViewById(R.id.move_select_folder);
            mSelectFolderButton.setOnClickListener(this);

            // On larger screens the content is padded into a centred square whose side is half the
            // longer screen edge. For 1280x800, nbest is 640, dx is (1280-640)/2 = 320 and dy is
            // (800-640)/2 = 80, giving a 640x640 area and titleBarWidth 640.
            if (mPopupWindow == null) {
                int screenHeight = mMyDeviceActivity.getWdApplication().getHeight();
                int screenWidth = mMyDeviceActivity.getWdApplication().getWidth();
                titleBarWidth = screenWidth;
                if (!mMyDeviceActivity.isPhone()) {
                    int nbest = screenWidth / 2;
                    if (screenHeight > screenWidth) {
                        nbest = screenHeight / 2;
                    }
                    int dx = (screenWidth - nbest) / 2;
                    int dy = (screenHeight - nbest) / 2;
                    titleBarWidth = titleBarWidth - dx * 2;
                    mMoveLayout.setPadding(dx, dy, dx, dy);
                    mPopupWindow = new InterceptablePopupWindow(mMoveLayout, width, height, true);
                } else {
                    // Phones get a popup that fills the height below the status bar; for one
                    // manufacturer, matched by name, the status-bar height is subtracted three
                    // times instead of once.
                    boolean isMeizu = Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("Meizu") ? true : false;
                    mPopupWindow = new InterceptablePopupWindow(mMoveLayout, width, screenHeight - getStatusBarHeight() * (isMeizu ? 3 : 1), true);
                }
                // Registers this class for InterceptablePopupWindow's hook, so dismissal attempts
                // are sent to preDismissHook and from there to onBackPressed.
                mPopupWindow.setListener(this);
            }
            mPopupWindow.setOnDismissListener(this);
            // Pans the window rather than resizing it when the keyboard opens, for example while
            // typing in the new-folder dialog.
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mUploadContinue = mMoveLayout.findViewById(R.id.upload_continue);
            mUploadContinue.setOnClickListener(this);
            mUploadSelectAll = mMoveLayout.findViewById(R.id.upload_select_all);
            mUploadSelectAllIv = (SVGImageView) mMoveLayout.findViewById(R.id.upload_select_all_iv);
            mUploadSelectAll.setOnClickListener(this);

            // Creates the breadcrumb dialog up front so setLayout and FileListLoader can update
            // mMoveBreadcrumbDialog without null checks in most paths.
            initMoveBreadcrumbDialog();

        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    /**
     * Recomputes the centred-square padding after the screen size changes, using the same
     * arithmetic as initWindow; phone windows are left alone because their size is fixed when the
     * popup is created.
     */
    public void updateWindow() {
        if (mPopupWindow != null) {
            int screenHeight = mMyDeviceActivity.getWdApplication().getHeight();
            int screenWidth = mMyDeviceActivity.getWdApplication().getWidth();
            titleBarWidth = screenWidth;
            if (!mMyDeviceActivity.isPhone()) {
                int nbest = screenWidth / 2;
                if (screenHeight > screenWidth) {
                    nbest = screenHeight / 2;
                }
                int dx = (screenWidth - nbest) / 2;
                int dy = (screenHeight - nbest) / 2;
                titleBarWidth = titleBarWidth - dx * 2;
                mMoveLayout.setPadding(dx, dy, dx, dy);
                mPopupWindow.update();
            }
        }
    }

    /**
     * Resets the title to the starting text for the current list, using the same rule as
     * initWindow; unlike the other title setters it does not update the title field.
     */
    public void updateTitle() {
        if (getCurrentList().get() == GlobalConstant.MoveType.SELECT_FOLDER) {
            mTitle.setText(R.string.please_wait);
        } else {
            mTitle.setText(R.string.devices_list);
        }
    }

    /**
     * Reads the platform's internal status_bar_height dimension by reflection and converts it to
     * pixels. If the class, field or resource lookup throws, the error is logged and 38 is
     * returned.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 38;// default height 38
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = mMyDeviceActivity.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return statusBarHeight;
    }

    /**
     * Switches the window to the screen given by state: it records state as the current list,
     * detaches both adapters, hides the select-folder button and sets which panels are visible.
     * Loaders call it before they start, so the window changes screen at once and the list fills
     * later.
     */
    public void setLayout(int state) {
        getCurrentList().set(state);
        mListView.setAdapter(null);
        mGalleryGridView.setAdapter(null);
        setVisible(mSelectFolderButton, View.GONE);
        switch (state) {
        case GlobalConstant.MoveType.DEVICE_LIST:// device list
            mTitle.setText(R.string.devices_list);
            title = mTitle.getText().toString();
            setVisible(mMoveOperationPanel, View.VISIBLE);
            setVisible(mUploadOperationPanel, View.GONE);
            setVisible(mListLayout, View.VISIBLE);
            setVisible(mGalleryGridView, View.GONE);
            // Clears the breadcrumbs on the way back to the device list;
            // MoveFileWindow.this.mLoginListener and FileListLoader fill them again once a device
            // is opened.
            if (mMoveBreadcrumbDialog != null) {
                mMoveBreadcrumbDialog.clearList();// the device list need clean the
                                                  // breadcrumb title
            }
            // No device is open yet, so new-folder and paste are hidden; the clipboard button
            // stays visible because showMoveButtons always shows it.
            showMoveButtons(false);
            break;
        case GlobalConstant.MoveType.FILE_LIST:// file list
            setVisible(mMoveOperationPanel, View.VISIBLE);
            setVisible(mListLayout, View.VISIBLE);
            setVisible(mUploadOperationPanel, View.GONE);
            setVisible(mGalleryGridView, View.GONE);
            break;
        case GlobalConstant.MoveType.MUSIC_FILES_LIST:// music list
            mTitle.setText(R.string.upload_music);
            title = mTitle.getText().toString();
            setVisible(mMoveOperationPanel, View.GONE);
            setVisible(mListLayout, View.VISIBLE);
            setVisible(mUploadOperationPanel, View.VISIBLE);
            setVisible(mGalleryGridView, View.GONE);
            // Refreshes select-all, continue and the title count, because the selection can
            // survive a screen switch.
            setUploadContinueEnabled();
            break;
        case GlobalConstant.MoveType.GALLERY_GRID_VIEW:// gallery grid
            mTitle.setText(R.string.upload_gallery_title);
            title = mTitle.getText().toString();
            setVisible(mMoveOperationPanel, View.GONE);
            setVisible(mListLayout, View.GONE);
            setVisible(mUploadOperationPanel, View.VISIBLE);
            setVisible(mGalleryGridView, View.VISIBLE);
            setUploadContinueEnabled();
            break;
        case GlobalConstant.MoveType.SELECT_FOLDER:// folder selection list
            setVisible(mMoveOperationPanel, View.VISIBLE);
            setVisible(mListLayout, View.VISIBLE);
            setVisible(mUploadOperationPanel, View.GONE);
            setVisible(mGalleryGridView, View.GONE);
            // Folder selection only needs choosing and creating folders; FileListLoader shows
            // select-folder and new-folder again once a folder below the root has loaded.
            setVisible(mNewFolderButton, View.GONE);
            setVisible(mPasteButton, View.GONE);
            setVisible(mClipboardButton, View.GONE);

            if (mTitle != null) {
                // End truncation while a folder path is shown here; setUploadContinueEnabled later
                // switches the title to start truncation so the "(count/size)" suffix stays
                // visible.
                mTitle.setEllipsize(TextUtils.TruncateAt.END);
            }
            break;
        case GlobalConstant.MoveType.SDCARD_LIST: // sdcard list
        {
            // Save-to-SD-card reuses the move panel with only paste visible, as a destination
            // picker; SD card upload shows the upload panel with check boxes and continue instead.
            if (getMoveType().get() == GlobalConstant.MoveType.SAVE_TO_SDCARD) {
                setVisible(mMoveOperationPanel, View.VISIBLE);
                setVisible(mUploadOperationPanel, View.GONE);
                setVisible(mNewFolderButton, View.GONE);
                setVisible(mPasteButton, View.VISIBLE);
                setVisible(mClipboardButton, View.GONE);
            } else {
                setVisible(mMoveOperationPanel, View.GONE);
                setVisible(mUploadOperationPanel, View.VISIBLE);
                setUploadContinueEnabled();
            }
            setVisible(mListLayout, View.VISIBLE);
            setVisible(mGalleryGridView, View.GONE);
            break;
        }
        default:
            break;
        }
    }

    /**
     * @param anchor
     *            the view on which to pin the popup window
     * @param type
     *            not used
     * @param move
     *            true to show with the file animation, false with the folder animation
     */
    public void showMoveWindow(View anchor, int type, boolean move) {

        // Starts the loader for whichever list was current, so reopening after rotation or a pause
        // resumes on the same screen; ADD_FILE opens on the device list.
        if (getCurrentList().get() == GlobalConstant.MoveType.DEVICE_LIST || getCurrentList().get() == GlobalConstant.MoveType.ADD_FILE) {
            loadDeviceList();
        } else if (getCurrentList().get() == GlobalConstant.MoveType.FILE_LIST || getCurrentList().get() == GlobalConstant.MoveType.SELECT_FOLDER) {
            // Reopens the move file system's current folder at the scroll position saved by
            // dismissWhenRotate or by earlier navigation, keeping FILE_LIST or SELECT_FOLDER as
            // the state.
            WdFile file = null;
            if (mMyDeviceActivity.getMoveFileSystem() != null) {
                file = mMyDeviceActivity.getMoveFileSystem().getCurrentFolder();
            }
            loadFileList(false, mWdFileManager.getMoveListCurrentPosition(), getCurrentList().get(), file);
        } else if (getCurrentList().get() == GlobalConstant.MoveType.GALLERY_GRID_VIEW) {
            loadGalleryGridView();
        } else if (getCurrentList().get() == GlobalConstant.MoveType.MUSIC_FILES_LIST) {
            loadMusicFiles();
        } else if (getCurrentList().get() == GlobalConstant.MoveType.SDCARD_LIST) {
            // With no SD card path stored yet, the upload-from-SD-card title is set now;
            // showSDCardList replaces it once a folder has loaded.
            if (mWdFileManager.getCurrentSDCardFullPath() == null) {
                mTitle.setText(R.string.upload_sdcard);
                title = mTitle.getText().toString();
            }
            loadSDCardList(mWdFileManager.getMoveListCurrentPosition());
        }

        // Fallback for when initWindow failed before creating the popup; this version has no phone
        // or larger-screen sizing.
        if (mPopupWindow == null) {
            mPopupWindow = new InterceptablePopupWindow(mMoveLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            mPopupWindow.setListener(this);
        }
        // Listener is told before the popup appears; the loaders started above run asynchronously,
        // so their results can arrive after this point.
        if (mOnMoveFileWindowListener != null) {
            mOnMoveFileWindowListener.onShowing();
        }

        // Picks the open animation from the move flag; update() applies it to the popup before it
        // is shown.
        if (move) {
            mPopupWindow.setAnimationStyle(R.style.MoveFileAnimation);
        } else {
            mPopupWindow.setAnimationStyle(R.style.MoveFolderAnimation);
        }
        mPopupWindow.update();

        // Larger screens centre the padded square; phones anchor to the top and sit just below the
        // status bar, matching the height taken off in initWindow.
        if (!mMyDeviceActivity.isPhone()) {
            mPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } else {
            mPopupWindow.showAtLocation(anchor, Gravity.TOP, 0, getStatusBarHeight());
        }
    }

    /**
     * Stores the list's first visible row before closing, so showMoveWindow reopens the same list
     * scrolled to the same place after rotation.
     */
    public void dismissWhenRotate() {
        // if device is rotate ,we need return the current position
        int listPosition = mListView == null ? 0 : mListView.getFirstVisiblePosition();
        mWdFileManager.setMoveListCurrentPosition(listPosition);
        dismiss();
    }

    public void dismiss() {
        dismiss(false);
    }

    /**
     * Closes the popup and tells the listener whether it was a cancel. The folder-size thread is
     * always stopped first so no progress message updates a hidden window. The activity is only
     * notified when the popup was actually showing, while the listener is notified every time.
     */
    public void dismiss(boolean cancel) {
        if (mPopupWindow == null)
            return;
        stopCalculateTask();
        if (mPopupWindow.isShowing()) {
            // Closes through dismissWithoutCheck, which sidesteps the preDismissHook route that
            // would otherwise run onBackPressed again.
            mPopupWindow.dismissWithoutCheck();
            mMyDeviceActivity.onDismissMoveFileWindow();
        }
        if (mOnMoveFileWindowListener != null) {
            if (cancel) {
                mOnMoveFileWindowListener.onCancel();
            } else {
                mOnMoveFileWindowListener.onDismiss();
            }
        }
        // Releases the gallery adapter's data when the window closes; a new adapter is built by
        // showGalleryGridView the next time photos are shown.
        if (mGalleryGridViewAdapter != null) {
            mGalleryGridViewAdapter.clearData();
        }
    }

    /**
     * Exposes the popup so callers such as the new-folder callback can check whether the window is
     * still showing.
     */
    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    public void setOnMoveFileWindowListener(OnMoveFileWindowListener listener) {
        mOnMoveFileWindowListener = listener;
    }

    /**
     * Callbacks from dismiss(boolean): onShowing from showMoveWindow, onCancel when the window
     * closes through cancelWindow, and onDismiss for every other close.
     */
    public static interface OnMoveFileWindowListener {
        public void onDismiss();

        public void onShowing();

        public void onCancel();
    }

    /**
     * Selected photos live in WdFileManager, so the selection is shared with the rest of the app
     * and survives this window being recreated.
     */
    public List<Camera> getSelectedPhotos() {
        return mWdFileManager.getSelectedPhotos();
    }

    /**
     * Returns false when the shared list is null or empty, without calling contains; otherwise
     * checks membership using Camera's equality.
     */
    public boolean isPhotosSelect(Camera camera) {
        return (getSelectedPhotos() != null && !getSelectedPhotos().isEmpty()) ? getSelectedPhotos().contains(camera) : false;
    }

    /**
     * Tap handler for both the list and the gallery grid; what a tap does depends on the current
     * list, and any exception is logged and swallowed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        try {

            switch (getCurrentList().get()) {
            case GlobalConstant.MoveType.DEVICE_LIST:
                Device device = mDeviceListAdapter.getItem(pos);
                mCurrentDevice = device;
                // With no host device yet, the tapped device becomes both host and guest and must
                // log in first; mLoginListener loads its root once login succeeds.
                if (DeviceManager.getInstance().getHostDevice() == null) {
                    DeviceManager.getInstance().setHostDevice(device);
                    DeviceManager.getInstance().setGuestDevice(device);
                    new MoveDeviceLoginLoader(mMyDeviceActivity, mLoginListener).execute(device);
                } else {
                    DeviceManager.getInstance().setGuestDevice(device);
                    // With a host already set, the tapped device becomes the guest and its root is
                    // opened at scroll position 0 after clearing the move file system's current
                    // folder.
                    mMyDeviceActivity.getMoveFileSystem().setCurrentFolder(null);
                    mWdFileManager.setMoveListParentPosition(0);
                    mWdFileManager.setMoveListCurrentPosition(0);
                    // Opening the SD card device on API 23 and later first needs the storage
                    // permission; when a request has to be made, nothing is loaded here.
                    if (isPermissionCheckDone()) {
                        loadFileList(false, 0);
                    }
                }

                break;
            case GlobalConstant.MoveType.SELECT_FOLDER:
            case GlobalConstant.MoveType.FILE_LIST:
                WdFile wdFile = mFileListAdapter.getItem(pos);
                // Only folders respond: the current scroll position is saved as the parent
                // position so back can restore it, and the folder opens at the top in the same
                // list state. Taps on files do nothing.
                if (wdFile.isFolder) {
                    int firstVisible = (mListView == null) ? 0 : mListView.getFirstVisiblePosition();
                    mWdFileManager.setMoveListParentPosition(firstVisible);
                    mWdFileManager.setMoveListCurrentPosition(0);
                    loadFileList(false, 0, getCurrentList().get(), wdFile);
                }
                break;
            case GlobalConstant.MoveType.GALLERY_GRID_VIEW:

                // check the selected gallery photo or photos
                Camera currentCameraItem = mGalleryGridViewAdapter.getItem(pos);
                if (currentCameraItem == null) {
                    return;
                }
                ImageView current = (ImageView) view.findViewById(R.id.ImageSelect);
                View border = view.findViewById(R.id.border_container);
                // Toggles a photo: the Camera's seleted flag and its place in the shared list are
                // kept in step, and the row's check box and border are changed in place without
                // redrawing the grid.
                if (currentCameraItem.isSeleted()) {
                    if (isPhotosSelect(currentCameraItem)) {
                        getSelectedPhotos().remove(currentCameraItem);
                    }
                    currentCameraItem.seleted = false;
                    current.setBackgroundResource(R.drawable.ic_checkbox_up);
                    border.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // The contains check keeps a photo from being added twice to the shared
                    // selection list.
                    if (!isPhotosSelect(currentCameraItem)) {
                        getSelectedPhotos().add(currentCameraItem);
                    }
                    currentCameraItem.seleted = true;

                    current.setBackgroundResource(R.drawable.ic_checkbox_down);
                    border.setBackgroundResource(R.drawable.grid_view_item_selected_border);
                }
                setUploadContinueEnabled();
                break;

            case GlobalConstant.MoveType.MUSIC_FILES_LIST:
                WdActivity wdActivity = mMusicListAdapter.getItem(pos);
                if (wdActivity == null)
                    return;
                View itemView = view;
                ImageView checkBoxView = (ImageView) itemView.findViewById(R.id.sdcard_check_box);
                if (checkBoxView == null)
                    return;
                // Music and SD card selections share the activity's selected-SD-card-files list;
                // whether a row is checked comes from that list, not from the view.
                boolean hasBeenSelect = mMyDeviceActivity.isSDCardFileSelected(wdActivity);
                if (!hasBeenSelect) {
                    checkBoxView.setBackgroundResource(R.drawable.ic_checkbox_down);
                    mMyDeviceActivity.getSelectedSDCardFiles().add(wdActivity);
                } else {
                    checkBoxView.setBackgroundResource(R.drawable.check_box_unchecked_selector);
                    mMyDeviceActivity.getSelectedSDCardFiles().remove(wdActivity);
                }
                setUploadContinueEnabled();
                break;
            case GlobalConstant.MoveType.SDCARD_LIST:
                WdActivity sdcardActivity = mSDCardListAdapter.getItem(pos);
                if (sdcardActivity == null)
                    return;
                View sdcardItemView = view;
                ImageView sdcardCheckBox = (ImageView) sdcardItemView.findViewById(R.id.sdcard_check_box);
                if (sdcardCheckBox == null)
                    return;
                // Entering a folder clears the selection, so only files from one folder can be
                // selected at a time; the scroll position is saved as the parent position for
                // back.
                if (sdcardActivity.isFolder) {
                    int currentPositon = mListView == null ? 0 : mListView.getFirstVisiblePosition();
                    mWdFileManager.setParentSDCardPosition(currentPositon);
                    mWdFileManager.setMoveListCurrentPosition(0);
                    mMyDeviceActivity.getSelectedSDCardFiles().clear();
                    loadSDCardList(0, sdcardActivity);
                } else {
                    boolean selected = mMyDeviceActivity.isSDCardFileSelected(sdcardActivity);
                    if (!selected) {
                        sdcardCheckBox.setBackgroundResource(R.drawable.ic_checkbox_down);
                        mMyDeviceActivity.getSelectedSDCardFiles().add(sdcardActivity);
                    } else {
                        sdcardCheckBox.setBackgroundResource(R.drawable.check_box_unchecked_selector);
                        mMyDeviceActivity.getSelectedSDCardFiles().remove(sdcardActivity);
                    }
                }
                // Runs after folder taps as well, which stops any folder-size calculation and
                // resets the count for the newly loaded folder.
                setUploadContinueEnabled();
                break;
            default:
                break;
            }

        } catch (Exception oops) {
            Log.i(tag, oops.getMessage(), oops);
        }
    }

    /**
     * When select a folder that is sdcard,need check the permission in Android 6.0(API level 23).
     *
     * @return true, verification of permission is completed and passed. false, wait for the
     *         verification of permission.
     */
    private boolean isPermissionCheckDone() {
        // The guest device counts as the SD card when its name matches the sdcard_device_name
        // string resource.
        if (DeviceManager.getInstance().getGuestDevice().deviceName.equals(mMyDeviceActivity.getString(R.string.sdcard_device_name))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permission applies only from API 23; on older versions, or once it has
                // been granted, true is returned and loading goes ahead at once.
                if (ContextCompat.checkSelfPermission(mMyDeviceActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                    mMyDeviceActivity.checkAndRequestPermission(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_MOBILE_DEVICE);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs when continue is pressed on an upload screen. It adds up the selected bytes, folder
     * totals included for SD card lists, and works out the destination path to show. On a mobile
     * network above 10 MiB (10 * 1024 * 1024 = 10485760 bytes) with the warning turned on, it asks
     * before uploading; otherwise it uploads at once. Screens other than the three upload lists
     * return without doing anything.
     */
    private void checkUserChoiceFor3GFile() {
        long selectedFileSize = 0;
        final int itemSize;
        selectedFileSize = mSelectedFileSize;
        switch (getCurrentList().get()) {
        case GlobalConstant.MoveType.GALLERY_GRID_VIEW:
            itemSize = getSelectedPhotos() == null ? 0 : getSelectedPhotos().size();
            break;
        case GlobalConstant.MoveType.MUSIC_FILES_LIST:
            itemSize = mMyDeviceActivity.getSelectedSDCardFiles() == null ? 0 : mMyDeviceActivity.getSelectedSDCardFiles().size();
            break;
        case GlobalConstant.MoveType.SDCARD_LIST:
            // Only the SD card list can have folders selected, so the background folder total
            // counts toward the limit only there.
            selectedFileSize += mSelectedFolderSize;
            itemSize = mMyDeviceActivity.getSelectedSDCardFiles() == null ? 0 : mMyDeviceActivity.getSelectedSDCardFiles().size();
            break;
        default:
            return;
        }

        String currentPath = "";
        WdFileSystem fileSystem = mMyDeviceActivity.getWdFileSystem();

        // The destination shown in the toast is the main file system's current folder, not the
        // move file system's.
        if (fileSystem != null) {
            WdFile file = fileSystem.getCurrentFolder();
            if (file != null) {
                currentPath = file.fullPath;
            }
        }

        // The "/" root is shown as "Shares"; for devices where isBaiduNetdisk() is true a leading
        // slash is also stripped, so "/photos" is shown as "photos".
        if (mMyDeviceActivity.getCurrentDevice().isBaiduNetdisk()) {
            if (StringUtils.isEquals("/", currentPath)) {
                currentPath = "Shares";
            } else if (currentPath.startsWith("/")) {
                currentPath = currentPath.replaceFirst("/", "");
            }
        } else {
            if (StringUtils.isEquals("/", currentPath)) {
                currentPath = "Shares";
            }
        }

        final String path = FileUtils.removeObjectId(currentPath);

        boolean showDataPlanWarning = mWdFileManager.getConfiguration().showDataPlanWarn();
        if (mWdFileManager.isMobileNetwork() && selectedFileSize > 10 * 1024 * 1024 && showDataPlanWarning) {
            DialogUtils.makeConfirmDialogExt(mMyDeviceActivity, mMyDeviceActivity.getString(R.string.error_file_size_limit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The toast wording depends on the count: one item gets the single-upload
                    // message and more than one gets the plural message, while zero items shows no
                    // toast but still starts the upload.
                    if (itemSize == 1) {
                        String message = mMyDeviceActivity.getString(R.string.show_single_upload_message, path);
                        Toast.makeText(mMyDeviceActivity, message, Toast.LENGTH_SHORT).show();
                    } else if (itemSize > 1) {
                        String message = mMyDeviceActivity.getString(R.string.show_multiple_upload_message, path);
                        Toast.makeText(mMyDeviceActivity, message, Toast.LENGTH_SHORT).show();
                    }
                    mMyDeviceActivity.uploadToCurrentFolder(getMoveType().get(), false);
                    dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining the warning cancels the whole window and clears the selections,
                    // rather than just closing the dialog.
                    cancelWindow();
                }
            }).show();
        } else {
            if (itemSize == 1) {
                String message = mMyDeviceActivity.getString(R.string.show_single_upload_message, path);
                Toast.makeText(mMyDeviceActivity, message, Toast.LENGTH_SHORT).show();
            } else if (itemSize > 1) {
                String message = mMyDeviceActivity.getString(R.string.show_multiple_upload_message, path);
                Toast.makeText(mMyDeviceActivity, message, Toast.LENGTH_SHORT).show();
            }
            mMyDeviceActivity.uploadToCurrentFolder(getMoveType().get(), false);
            dismiss();
        }
    }

    // ----------------------------------------------------------------------
    // OnKeyListener Implements

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reacts only to the back key's down event, so one press is handled once; returning false
        // leaves the event unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackPressed();
        }
        return false;
    }

    /**
     * Back navigation for the window. Depending on the operation and screen it closes the window,
     * returns to a source list, or goes up one folder level. Exceptions are logged and swallowed.
     */
    public void onBackPressed() {
        try {

            switch (getMoveType().get()) {
            case GlobalConstant.MoveType.COPY:
            case GlobalConstant.MoveType.MOVE:
            case GlobalConstant.MoveType.ADD_FILE:
                // Copy, move and add-file close from the device list, clearing checked items
                // unless edit mode is on; from a file list they go up one level, back to the
                // device list at a root.
                if (getCurrentList().get() == GlobalConstant.MoveType.DEVICE_LIST) {
                    if (!mMyDeviceActivity.getEditEnable())
                        mMyDeviceActivity.clearCheckList();
                    cancelWindow();
                } else if (getCurrentList().get() == GlobalConstant.MoveType.FILE_LIST) {
                    goPreviousLevel();
                }
                break;
            case GlobalConstant.MoveType.SELECT_FOLDER: {
                WdFileSystem mWdFileSystem = mMyDeviceActivity.getMoveFileSystem();
                if (mWdFileSystem != null) {
                    WdFile mFolder = mWdFileSystem.getCurrentFolder();
                    // Folder selection closes at the root, or for a Korra auto-backup at the
                    // device's root upload folder; anywhere else it steps up without ever leaving
                    // the device.
                    Device device = mFolder.getDevice();
                    boolean cleanCurrentFolder = (!device.isKorraDevice() && mFolder.isRoot())
                            || (device.isKorraDevice() && isForAutoBackup && StringUtils.isEquals(device.getRootUploadFolder().fullPath, mFolder.fullPath));
                    if (mFolder != null && cleanCurrentFolder) {
                        cleanCheckListAndCloseWindow();
                        return;
                    }
                }
                goPreviousLevel(false);
            }
                break;
            case GlobalConstant.MoveType.UPLOAD_GALLERY:
                // Upload flows go back from the destination device list to the source screen, up a
                // level inside a destination folder, and close from the source screen itself.
                if (getCurrentList().get() == GlobalConstant.MoveType.DEVICE_LIST) {
                    loadGalleryGridView();
                } else if (getCurrentList().get() == GlobalConstant.MoveType.FILE_LIST) {
                    goPreviousLevel();
                } else if (getCurrentList().get() == GlobalConstant.MoveType.GALLERY_GRID_VIEW) {
                    cancelWindow();
                }
                break;
            case GlobalConstant.MoveType.UPLOAD_MUSIC_FILES:
                if (getCurrentList().get() == GlobalConstant.MoveType.DEVICE_LIST) {
                    loadMusicFiles();
                } else if (getCurrentList().get() == GlobalConstant.MoveType.FILE_LIST) {
                    goPreviousLevel();
                } else if (getCurrentList().get() == GlobalConstant.MoveType.MUSIC_FILES_LIST) {
                    cancelWindow();
                }
                break;
            case GlobalConstant.MoveType.UPLOAD_SDCARD:
            case GlobalConstant.MoveType.SAVE_TO_SDCARD: {
                String currentPath = mWdFileManager.getCurrentSDCardFullPath();
                // Back from the destination device list reopens the SD card folder last shown,
                // from the stored full path.
                if (getCurrentList().get() == GlobalConstant.MoveType.DEVICE_LIST) {
                    loadSDCardList(0, mMyDeviceActivity.getSDCardFolder(currentPath));
                } else if (getCurrentList().get() == GlobalConstant.MoveType.FILE_LIST) {
                    goPreviousLevel();
                } else if (getCurrentList().get() == GlobalConstant.MoveType.SDCARD_LIST) {
                    // close the window once the storage root is reached
                    if (currentPath != null) {
                        // Which paths count as the top depends on the isSamsungDevice() check on
                        // KitKat or later: upload still uses the root-path test below, while
                        // save-to-SD-card closes as soon as the current path is an SD card path.
                        boolean hasRerunPermission = FileUtils.isSamsungDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                        if (hasRerunPermission) {
                            if (mWdFileManager.getMoveType().get() == GlobalConstant.MoveType.UPLOAD_SDCARD) {
                                // Closes when the path is not an SD card path and is the storage
                                // root or shorter than it, meaning the user is already at the top
                                // of the browsable tree.
                                if (!FileUtils.isSdcardPath(currentPath) &&
                                    (StringUtils.isEquals(currentPath, FileUtils.getSdcardRootPath()) ||
                                     currentPath.length() < FileUtils.getSdcardRootPath().length())) {
                                    cancelWindow();
                                    return;
                                }
                            } else if (FileUtils.isSdcardPath(currentPath)) {
                                cancelWindow();
                                return;
                            }
                        } else {
                            if (!FileUtils.isSdcardPath(currentPath) &&
                                (StringUtils.isEquals(currentPath, FileUtils.getSdcardRootPath()) ||
                                 currentPath.length() < FileUtils.getSdcardRootPath().length())) {
                                cancelWindow();
                                return;
                            }
                        }
                        // Going up a level drops the selection made in the folder being left.
                        mMyDeviceActivity.getSelectedSDCardFiles().clear();
                    }

                    mWdFileManager.setMoveListCurrentPosition(0);
                    // The saved parent position is read and then reset to 0, so only one level of
                    // scroll position is remembered for the SD card list.
                    int positon = mWdFileManager.getParentSDCardPosition();
                    mWdFileManager.setParentSDCardPosition(0);

                    // From an SD card path the top list is loaded with no folder argument;
                    // otherwise the parent of the current path is looked up through the activity
                    // and loaded.
                    if (FileUtils.isSdcardPath(currentPath)) {
                        loadSDCardList(positon);
                    } else {
                        String parentSDcardPath = FileUtils.getParent(currentPath);
                        loadSDCardList(positon, mMyDeviceActivity.getSDCardFolder(parentSDcardPath));
                    }
                }
            }
                break;
            default:
                break;
            }
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    /**
     * Cancels the whole operation: it marks the move file system's current folder dirty, clears
     * and closes that file system, closes the window with onCancel, resets the stored SD card path
     * and scroll positions, and empties both selection lists. It ends with
     * setUploadContinueEnabled so the buttons and title match the empty selection.
     */
    private void cancelWindow() {
        WdFileSystem moveWdFileSystem = mMyDeviceActivity.getMoveFileSystem();
        if (moveWdFileSystem != null) {
            if (moveWdFileSystem.getCurrentFolder() != null) {
                moveWdFileSystem.setDirty(moveWdFileSystem.getCurrentFolder());
            }
            moveWdFileSystem.clearCurrentData();
            moveWdFileSystem.close();
        }
        dismiss(true);
        mWdFileManager.setCurrentSDCardFullPath(null);
        mWdFileManager.setMoveListParentPosition(0);
        mWdFileManager.setMoveListCurrentPosition(0);
        getSelectedPhotos().clear();
        mMyDeviceActivity.getSelectedSDCardFiles().clear();
        setUploadContinueEnabled();
    }

    // ----------------------------------------------------------------------
    // OnClickListener Implements

    @Override
    public void onClick(View v) {
        // Button handler for every control in the window. The move file system's current folder is
        // the destination (selectFolder) and the main file system's current folder is the source
        // side (uploadFolder); exceptions are logged and swallowed.
        try {
            WdFile selectFolder;
            WdFile moveIntoFolder;
            WdFileSystem wdFileSystem = mMyDeviceActivity.getMoveFileSystem();
            WdFileSystem uploadFileSystem = mMyDeviceActivity.getWdFileSystem();
            WdFile uploadFolder = null;
            if (uploadFileSystem != null) {
                uploadFolder = uploadFileSystem.getCurrentFolder();
            }
            if (wdFileSystem != null) {
                moveIntoFolder = wdFileSystem.getCurrentFolder();
            } else {
                moveIntoFolder = null;
            }
            selectFolder = moveIntoFolder;

            int currentTabIndex = mMyDeviceActivity.getTabIndex();
            switch (v.getId()) {
            case R.id.move_paste:
                // Save-to-SD-card pastes into the SD card path stored by showSDCardList and closes
                // without touching the file systems.
                if (getMoveType().get() == GlobalConstant.MoveType.SAVE_TO_SDCARD) {
                    mMyDeviceActivity.doSaveAs(mWdFileManager.getCurrentSDCardFullPath());
                    dismiss();
                    return;
                }
                final boolean selectFolderIsPC;
                final boolean currentFolderIsPC;
                // Each side counts as "PC" when its folder's device reports isSDCard(); a missing
                // folder or device counts as false.
                if (selectFolder != null && selectFolder.getDevice() != null) {
                    selectFolderIsPC = selectFolder.getDevice().isSDCard();
                } else {
                    selectFolderIsPC = false;
                }
                if (uploadFolder != null && uploadFolder.getDevice() != null) {
                    currentFolderIsPC = uploadFolder.getDevice().isSDCard();
                } else {
                    currentFolderIsPC = false;
                }

                String path = selectFolder.fullPath;
                String currentFolderObjectId = selectFolder.objectId;
                String googleNameLength = selectFolder.googleNameLength;
                // The destination needs a path; without one the handler returns before any loader
                // runs and leaves the window open.
                if (path == null) {
                    Log.i(tag, "newPath is NULL!!!!!");
                    return;
                }

                switch (getMoveType().get()) {
                // Upload flows send the destination path and object id to the upload loader for
                // the current move type.
                case GlobalConstant.MoveType.UPLOAD_GALLERY:
                case GlobalConstant.MoveType.UPLOAD_MUSIC_FILES:
                case GlobalConstant.MoveType.UPLOAD_SDCARD:
                    (mMyDeviceActivity.getUploadFilesLoader(getMoveType().get())).execute(path, currentFolderObjectId);
                    break;
                case GlobalConstant.MoveType.COPY:
                case GlobalConstant.MoveType.MOVE:
                    // Copy or move is routed by where source and destination are: a destination on
                    // the SD card from elsewhere goes through save-as; the downloads tab or an SD
                    // card source going elsewhere goes through the generic upload loader (-1),
                    // which also gets googleNameLength; on the cloud tab the same device uses the
                    // move or copy loader and different devices use the across-devices loaders.
                    if (currentFolderIsPC == false && selectFolderIsPC) {
                        mMyDeviceActivity.doSaveAs(path);
                    } else if (currentTabIndex == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS || (currentFolderIsPC && selectFolderIsPC == false)) {
                        (mMyDeviceActivity.getUploadFilesLoader(-1))
                                        .execute(path, currentFolderObjectId, googleNameLength);
                    } else if (currentTabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                        if (wdFileSystem.getDevice().equals(uploadFileSystem.getDevice())) {
                            if (getMoveType().get() == GlobalConstant.MoveType.MOVE) {
                                (mMyDeviceActivity.getMoveFilesLoader())
                                                .execute(path, currentFolderObjectId);
                                Log.i(tag, "getMoveFilesLoader() -> newPath = " + path
                                    + ", uploaddevice : " + wdFileSystem.getDevice().deviceName);
                            } else if (getMoveType().get() == GlobalConstant.MoveType.COPY) {
                                (mMyDeviceActivity.getCopyFilesLoader())
                                                .execute(path, currentFolderObjectId);
                                Log.i(tag, "getCopyFilesLoader() -> newPath = " + path
                                    + ", uploaddevice : " + wdFileSystem.getDevice().deviceName);
                            }
                        } else {
                            if (getMoveType().get() == GlobalConstant.MoveType.MOVE) {
                                (mMyDeviceActivity.getMoveAcrossDevicesLoader())
                                                .execute(path, currentFolderObjectId);
                                Log.i(tag, "getMoveAcrossDevicesLoader() -> newPath = " + path
                                    + ", uploaddevice:" + wdFileSystem.getDevice().deviceName);
                            } else {
                                (mMyDeviceActivity.getCopyAcrossDevicesLoader())
                                                .execute(path, currentFolderObjectId);
                                Log.i(tag, "getCopyAcrossDevicesLoader() -> newPath = " + path
                                    + ", uploaddevice : " + wdFileSystem.getDevice().deviceName);
                            }
                        }
                    }
                    break;
                case GlobalConstant.MoveType.ADD_FILE:
                    (mMyDeviceActivity.getUploadFilesLoader(getMoveType().get()))
                                    .execute(path, currentFolderObjectId);
                    break;
                default:
                    break;
                }
                Log.i(tag, "moveFile() -> newPath = " + path);
                // Marks the destination dirty on both file systems and releases the move file
                // system before closing, so both views reload what changed.
                finalizeFileSystems(uploadFileSystem, wdFileSystem, moveIntoFolder);
                dismiss();
                break;
            case R.id.move_cancel:
                // Cancel leaves edit mode or clears checked items, then cancels the window.
                cleanCheckListAndCloseWindow();
                break;
            case R.id.move_new_folder:
                mMyDeviceActivity.newFolder(null);
                // Marks the destination folder dirty after asking the activity for a new folder,
                // so the next load refreshes it.
                if (wdFileSystem != null && selectFolder != null) {
                    wdFileSystem.setDirty(selectFolder);
                }
                break;
            case R.id.move_clipboard:
                mMyDeviceActivity.showMoveFileDialog();
                break;
            case R.id.sdcard_check_box:
                // Check-box taps from SDCardListAdapter carry their WdActivity in the view tag;
                // rows flagged not selectable are ignored.
                Object object = v.getTag();
                if (object == null)
                    return;
                if (object instanceof WdActivity) {
                    WdActivity localWdActivity = (WdActivity) object;
                    if (!localWdActivity.selectable)
                        return;
                    boolean hasBeenSelect = mMyDeviceActivity.isSDCardFileSelected(localWdActivity);
                    if (!hasBeenSelect) {
                        mMyDeviceActivity.getSelectedSDCardFiles().add(localWdActivity);
                        v.setBackgroundResource(R.drawable.ic_checkbox_down);
                    } else {
                        mMyDeviceActivity.getSelectedSDCardFiles().remove(localWdActivity);
                        v.setBackgroundResource(R.drawable.check_box_unchecked_selector);
                    }
                    setUploadContinueEnabled();
                    v.invalidate();
                }
                break;
            case R.id.upload_continue:
                checkUserChoiceFor3GFile();
                break;
            case R.id.upload_select_all:
                switch (getCurrentList().get()) {
                case GlobalConstant.MoveType.GALLERY_GRID_VIEW: {
                    // Select-all toggles: when everything is already selected it clears the
                    // selection, otherwise it selects every item the adapter holds. The gallery
                    // also flips each Camera's seleted flag so the grid redraws correctly after
                    // notifyDataSetChanged.
                    boolean select = isAllSelected();
                    if (select) {
                        getSelectedPhotos().clear();
                        List<Camera> photos = mGalleryGridViewAdapter.getPhotos();
                        if (photos != null && !photos.isEmpty()) {
                            int size = photos.size();
                            if (size > 0) {
                                for (Camera camera : photos) {
                                    camera.seleted = false;
                                }
                            }
                        }
                    } else {
                        List<Camera> photos = mGalleryGridViewAdapter.getPhotos();
                        if (photos != null && !photos.isEmpty()) {
                            int size = photos.size();
                            if (size > 0) {
                                getSelectedPhotos().clear();
                                getSelectedPhotos().addAll(photos);
                                for (Camera camera : photos) {
                                    camera.seleted = true;
                                }
                            }
                        }
                    }
                    mGalleryGridViewAdapter.notifyDataSetChanged();
                    setUploadContinueEnabled();
                }
                    break;
                case GlobalConstant.MoveType.MUSIC_FILES_LIST: {
                    boolean select = isAllSelected();
                    if (select) {
                        mMyDeviceActivity.getSelectedSDCardFiles().clear();
                    } else {
                        // Music and SD card lists keep selection only in the activity's list;
                        // notifyDataSetChanged lets their adapters redraw the check boxes from it.
                        List<WdActivity> mWdActivities = mMusicListAdapter.getWdActivities();
                        if (mWdActivities != null && !mWdActivities.isEmpty()) {
                            int size = mWdActivities.size();
                            if (size > 0) {
                                mMyDeviceActivity.getSelectedSDCardFiles().clear();
                                mMyDeviceActivity.getSelectedSDCardFiles().addAll(mWdActivities);
                            }
                        }
                    }
                    mMusicListAdapter.notifyDataSetChanged();
                    setUploadContinueEnabled();
                }
                    break;
                case GlobalConstant.MoveType.SDCARD_LIST: {

                    boolean select = isAllSelected();
                    if (select) {
                        mMyDeviceActivity.getSelectedSDCardFiles().clear();
                    } else {
                        // The SD card list selects getFileList(), the same set isAllSelected
                        // compares against through getFileCount().
                        List<WdActivity> mWdActivities = mSDCardListAdapter.getFileList();
                        if (mWdActivities != null && !mWdActivities.isEmpty()) {
                            int size = mWdActivities.size();
                            if (size > 0) {
                                mMyDeviceActivity.getSelectedSDCardFiles().clear();
                                mMyDeviceActivity.getSelectedSDCardFiles().addAll(mWdActivities);
                            }
                        }
                    }
                    mSDCardListAdapter.notifyDataSetChanged();
                    setUploadContinueEnabled();
                }
                    break;
                default:
                    break;
                }
                break;
            case R.id.move_select_folder:
                if (getMoveType().get() == GlobalConstant.MoveType.SELECT_FOLDER) {
                    // Stores the chosen folder as the guest device's auto-upload path and writes
                    // the device to the database only when the path changed.
                    String newPath = selectFolder.fullPath;
                    Device guestDevice = DeviceManager.getInstance().getGuestDevice();

                    if (!TextUtils.equals(guestDevice.autoUploadPath, newPath)) {
                        guestDevice.autoUploadPath = newPath;
                        // update device in database
                        mWdFileManager.getDatabaseAgent().update(guestDevice);
                    }

                    // Like paste, marks the chosen folder dirty and releases the move file system
                    // before closing.
                    if (wdFileSystem != null) {
                        wdFileSystem.setDirty(selectFolder);
                        wdFileSystem.clearCurrentData();
                        wdFileSystem.close();
                    }
                    dismiss();
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    /**
     * The main file system is marked dirty only when a destination folder exists; the move file
     * system is always cleared and closed when present.
     */
    private void finalizeFileSystems(WdFileSystem uploadFileSystem, WdFileSystem wdFileSystem, WdFile moveIntoFolder) {

        // mark the target folder dirty and release the move file system
        if (uploadFileSystem != null && moveIntoFolder != null)
            uploadFileSystem.setDirty(moveIntoFolder);
        if (wdFileSystem != null) {
            wdFileSystem.setDirty(moveIntoFolder);
            wdFileSystem.clearCurrentData();
            wdFileSystem.close();
        }
    }

    /**
     * Default back step: at a root it falls back to the device list.
     */
    private void goPreviousLevel() {
        goPreviousLevel(true);
    }

    /**
     * Goes up one level in the move file system. At a root it either does nothing or closes the
     * file system, clears the guest device and reloads the device list. Otherwise it reopens the
     * parent at the saved parent scroll position, then resets that position to 0, so only the
     * first step up restores scrolling.
     */
    private void goPreviousLevel(boolean goBackToDeviceList) {
        WdFileSystem moveWdFileSystem = mMyDeviceActivity.getMoveFileSystem();
        WdFile mFolder = null;
        if (moveWdFileSystem != null) {
            mFolder = moveWdFileSystem.getCurrentFolder();
        }

        if (mFolder == null)
            return;

        Log.i(tag, "wdFolder = " + mFolder.toString());
        Log.i(tag, "mFolder.isRoot() = " + mFolder.isRoot() + "mFolder.isShare() = " + mFolder.isShare(mMyDeviceActivity.getWdApplication()) + "mFolder.getParent() = " + mFolder.getParent());
        if (mFolder.isRoot()) {
            if (!goBackToDeviceList)
                return;
            moveWdFileSystem.clearCurrentData();
            moveWdFileSystem.close();
            DeviceManager.getInstance().setGuestDevice(null);
            loadDeviceList();
        } else if (mFolder.getParent().name.equals("")) {
            int position = mWdFileManager.getMoveListParentPosition();
            mWdFileManager.setMoveListParentPosition(0);
            mWdFileManager.setMoveListCurrentPosition(0);
            loadFileList(false, position, getCurrentList().get());

        } else {
            mWdFileManager.setMoveListCurrentPosition(0);
            int position = mWdFileManager.getMoveListParentPosition();
            mWdFileManager.setMoveListParentPosition(0);

            // For devices where isGoogleDrive() is true the parent is looked up through the file
            // system; for others WdFile.getParent() is used.
            WdFile file = mFolder.getDevice() != null && mFolder.getDevice().isGoogleDrive() ? moveWdFileSystem.getParent(mFolder) : mFolder.getParent();
            loadFileList(false, position, getCurrentList().get(), file);
        }

    }

    /**
     * Used by the 404 retry: a share folder goes back to the device list, anything else loads its
     * parent at the saved position in the FILE_LIST state.
     */
    private void goToParent() {
        WdFileSystem moveWdFileSystem = mMyDeviceActivity.getMoveFileSystem();
        WdFile mFolder = null;
        if (moveWdFileSystem != null) {
            mFolder = moveWdFileSystem.getCurrentFolder();
        }

        if (mFolder == null)
            return;

        if (mFolder.isShare(mMyDeviceActivity.getWdApplication())) {
            loadDeviceList();
        } else {
            int position = mWdFileManager.getMoveListParentPosition();
            mWdFileManager.setMoveListParentPosition(0);
            loadFileList(false, position, mFolder.getDevice() != null && mFolder.getDevice().isGoogleDrive() ? moveWdFileSystem.getParent(mFolder) : mFolder.getParent());
        }
    }

    /**
     * Login result for a device opened with no host set: on error 0 it clears breadcrumbs and
     * opens the root; otherwise a login-failed toast is shown and the window stays on the device
     * list.
     */
    private DeviceLoginLoader.OnLoginResultListener mLoginListener = new DeviceLoginLoader.OnLoginResultListener() {
        @Override
        public void onLoginSuccess(int error, String message, List<Device> devices, ReleasableList<WdFile> files) {
            if (error == 0) {
                if (mMoveBreadcrumbDialog != null)
                    mMoveBreadcrumbDialog.clearList();
                loadFileList(false, 0);
            } else {
                Toast.makeText(mMyDeviceActivity, R.string.LoginFailed, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void on401Exception(ResponseException e, boolean savePwdUsed) {
            // A 401 shows the activity's error handling with removeDevice as the follow-up, which
            // can remove the device and reload the list.
            mMyDeviceActivity.showResponseError(e, removeDevice);
        }
    };

    /**
     * Background folder listing for the move file system. doInBackground opens, reloads or
     * re-resolves the folder, builds breadcrumbs and filters the result; onPostExecute shows the
     * list, sets the title and buttons, and handles 404, 401 and other errors.
     */
    public class FileListLoader extends AsyncLoader<WdFile, Integer, ReleasableList<WdFile>> {
        private WdFileSystem wdFileSystem;
        private WdFile mFolder;
        /**
         * Scroll position to restore; onPostExecute uses it only when it falls inside the loaded
         * list.
         */
        private int mPosition = 0;
        private boolean mReload;
        /**
         * Read-only flag for the opened folder, worked out in the background so onPostExecute can
         * hide move buttons on Orion devices without another call.
         */
        private boolean mIsReadOnly = false;
        private WdFile mOldFolder;
        /**
         * Records whether the state was folder selection when the load ran, so onPostExecute
         * decides on the same basis even if the state has changed since.
         */
        boolean isMoveTypeSelectFolder = false;
        private ResponseException responseError;

        public FileListLoader(boolean reload) {
            super(mMyDeviceActivity);
            mReload = reload;
        }

        public FileListLoader(boolean reload, int position) {
            this(reload);
            mPosition = position;
        }

        @Override
        protected ReleasableList<WdFile> doInBackground(WdFile... params) {
            ReleasableList<WdFile> files = null;
            Device mDevice = null;
            try {

                wdFileSystem = mMyDeviceActivity.getMoveFileSystem();
                if (wdFileSystem == null) {
                    Log.i(tag, "FileListLoader mWdFileSystem is NULL!!!");
                    return null;
                }

                mOldFolder = wdFileSystem.getCurrentFolder();
                // A reload reopens the file system's current folder instead of the argument.
                if (mReload) {
                    mFolder = mOldFolder;
                    files = wdFileSystem.reload(mFolder);
                } else {
                    boolean isRoot = false;
                    // With no folder argument the loader goes up: the current folder's parent is
                    // opened, or the current folder itself flagged as root when it is already the
                    // root.
                    if (params == null || params.length == 0 || params[0] == null) {
                        mFolder = wdFileSystem.getCurrentFolder();
                        if (mFolder.isRoot()) {
                            isRoot = true;
                        } else {
                            mFolder = mFolder.getParent();
                        }
                    } else {
                        mFolder = params[0];
                    }

                    // a Google Drive folder without parent id is fetched again from the device
                    mDevice = mFolder.getDevice();
                    // A non-root folder on a device where isGoogleDrive() is true but with no
                    // parent object id is fetched again from the device so parent lookups work
                    // later; a null result is raised as 404.
                    if (mDevice != null && mDevice.isGoogleDrive() && StringUtils.isEmpty(mFolder.parentObjectId) && !mFolder.isRoot()) {
                        final WdFile file = wdFileSystem.getWdFileFromDevice(mFolder);
                        if (file == null) {
                            throw new ResponseException(404);
                        }
                        mFolder = file;
                    }
                    Log.d(tag, "mFolder = " + mFolder);
                    files = wdFileSystem.openFolder(mFolder, isRoot, true);
                }
                // Breadcrumbs and the read-only flag are worked out here off the UI thread;
                // onPostExecute only pushes the breadcrumb data to the dialog.
                wdFileSystem.buildOrUpdateBreadcrumbData(mFolder, mMyDeviceActivity);
                mIsReadOnly = wdFileSystem.isReadOnly(mFolder.fullPath);

                // Paged lists keep the order in which they arrive; other lists are sorted with the
                // current cloud comparator.
                if (!(files instanceof PageList)) {
                    // a PageList is left unsorted
                    CompareUtils.sort(files, CompareUtils.currentCloudComparator);
                }

                // remove the read only or excluded folders when selecting a folder
                isMoveTypeSelectFolder = getCurrentList().get() == GlobalConstant.MoveType.SELECT_FOLDER;
                // In folder selection, read-only folders and names listed in
                // AutoBackupFragment.mShareExcludes are removed, so only writable, allowed folders
                // can be chosen.
                if (files != null && !files.isEmpty() && isMoveTypeSelectFolder) {
                    Iterator<WdFile> iterator = files.iterator();
                    while (iterator.hasNext()) {
                        final WdFile file = iterator.next();
                        final boolean isReadOnly = wdFileSystem.isReadOnly(file.fullPath);
                        final boolean isExcluded = AutoBackupFragment.mShareExcludes.contains(file.name);
                        if (isReadOnly || isExcluded) {
                            iterator.remove();
                        }
                    }
                }
            } catch (ResponseException e) {
                Log.e(tag, e.getMessage(), e);
                // On media-supported devices a 401 is turned into the AVATAR_EXCEPTION status
                // code; other response errors are kept, and any other exception is wrapped in a
                // ResponseException.
                if ((mDevice != null) && mDevice.isMediaSupported() && e.getStatusCode() == 401) {
                    responseError = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
                } else {
                    responseError = e;
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
                responseError = new ResponseException(e);
            }
            return files;
        }

        @Override
        protected void onPostExecute(ReleasableList<WdFile> releasableList) {
            try {
                if (releasableList != null) {
                    mFileListAdapter.setWdFiles(releasableList);
                    showListViewHelper(mFileListAdapter);
                    mListView.setAdapter(mFileListAdapter);
                    // Restores scrolling only for a position strictly inside the list: position 12
                    // with 10 items, or position 0, selects row 0.
                    mListView.setSelection((mPosition > 0 && mPosition < releasableList.size()) ? mPosition : 0);
                    boolean isAvatar = false;
                    if (mFolder.getDevice() != null) {
                        isAvatar = mFolder.getDevice().isAvatarDevice();
                    }
                    // do not check permissions if mFolder is the root, only folders
                    if (mFolder != null && !mFolder.isRoot()) {
                        if (mFolder.getDevice().isOrionDevice() && mIsReadOnly) {
                            showMoveButtons(false);
                        } else if (!isMoveTypeSelectFolder) {
                            WdFile file;
                            showMoveButtons((mMyDeviceActivity != null && ((file = mMyDeviceActivity.getMoveFileSystem().getCurrentFolder()) != null)) ? !file.isReadOnly : true);
                        }
                        // Folder selection names the folder in the title, shows select-folder, and
                        // points new-folder at NewFolderClickListener so the dialog opens on
                        // mActivityToShowDialogOn.
                        if (isMoveTypeSelectFolder) {
                            mTitle.setText(String.format(mActivity.getString(R.string.autoupload_path_destination), mFolder.name));
                            mSelectFolderButton.setVisibility(View.VISIBLE);
                            mNewFolderButton.setVisibility(View.VISIBLE);
                            mNewFolderButton.setOnClickListener(new NewFolderClickListener());
                        } else {
                            mTitle.setText(mFolder.name);
                        }
                        title = mTitle.getText().toString();
                    } else if (mFolder.isRoot()) {
                        // At the root, folder selection titles the window with the last path
                        // segment; for devices where isAvatarDevice() is true it uses "Public" and
                        // allows selection, and an empty segment shows the home-folder string with
                        // selection turned off.
                        if (isMoveTypeSelectFolder) {
                            String folderName = FileUtils.getName(mFolder.fullPath);
                            if (mFolder.getDevice().isAvatarDevice()) {
                                folderName = "Public";
                                mSelectFolderButton.setVisibility(View.VISIBLE);
                            } else if (TextUtils.isEmpty(folderName)) {
                                folderName = mActivity.getString(R.string.home_folder);
                                mSelectFolderButton.setVisibility(View.GONE);
                            }
                            mTitle.setText(folderName);
                        } else {
                            mTitle.setText("Shares");
                        }
                        title = mTitle.getText().toString();
                        // The SD card root shows move buttons only when FileUtils.getSdcards(true,
                        // false) returns exactly one storage, and uses the device's name as the
                        // title.
                        if (mFolder.getDevice().isSDCard()) {
                            showMoveButtons(FileUtils.getSdcards(true, false).length == 1 ? true : false);
                            mTitle.setText(mFolder.getDevice().getDeviceName(mActivity));
                        } else if (mFolder.getDevice().isOrionDevice() && !isAvatar) {
                            if (!isMoveTypeSelectFolder) {
                                showMoveButtons(false);
                            }
                        } else {
                            if (!isMoveTypeSelectFolder) {
                                showMoveButtons(true);
                            }
                        }
                    } else {
                        Log.d(tag, "mFolder is NULL");
                    }
                    // The breadcrumb dialog is refreshed on every successful load, so it always
                    // shows the path to the folder on screen.
                    mMoveBreadcrumbDialog.setBreadcrumbData(wdFileSystem.getBreadcrumData());
                } else if (responseError != null) {
                    // A missing folder shows an error dialog whose retry reloads; when this was
                    // itself a reload, it also goes to the parent and re-checks the current folder
                    // in the background.
                    if (responseError.getStatusCode() == 404) {
                        Runnable retryTask = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadFileList(true, 0);
                                    if (mReload) {
                                        goToParent();
                                        new AsyncLoader<Boolean, Integer, WdFile>(mMyDeviceActivity) {
                                            @Override
                                            protected WdFile doInBackground(Boolean... params) {
                                                try {
                                                    WdFileSystem mWdFileSystem = mMyDeviceActivity.getMoveFileSystem();
                                                    if (mWdFileSystem != null) {
                                                        return mWdFileSystem.getVerifiedCurrentFolder();
                                                    }
                                                } catch (Exception e) {
                                                    Log.i(tag, e.getMessage(), e);
                                                }
                                                return null;
                                            }
                                        }.execute();
                                    }
                                } catch (Exception e) {
                                    Log.i(tag, e.getMessage(), e);
                                }
                            }
                        };
                        DialogUtils.error(mMyDeviceActivity, null, mMyDeviceActivity.getString(R.string.given_file_not_exists, mFolder.fullPath), retryTask);
                    } else if (responseError.getStatusCode() == 401) {
                        mMyDeviceActivity.showResponseError(responseError, removeDevice);
                    } else {
                        // Other errors in folder selection close the window and show the error on
                        // the dialog activity; otherwise the activity shows the error and the
                        // window returns to the device list.
                        if (isMoveTypeSelectFolder && mActivityToShowDialogOn != null) {
                            cleanCheckListAndCloseWindow();
                            DialogUtils.error(mActivityToShowDialogOn, null, ResponseException.getDescription(responseError.getStatusCode()), null);
                        } else {
                            mMyDeviceActivity.showResponseError(responseError);
                            loadDeviceList();
                        }
                    }
                }
                super.onPostExecute(releasableList);
            } catch (Exception e) {
                Log.i(tag, e.getMessage(), e);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled load hides new-folder and paste so the user cannot act on a folder that
            // never finished loading.
            super.onCancelled();
            showMoveButtons(false);
        }
    }

    /**
     * Follow-up for 401 errors: removes the device opened last, reloads the device list, and when
     * the guest was the host device (same orionDeviceId) also cancels the window and opens the
     * app's device list.
     */
    Runnable removeDevice = new Runnable() {
        @Override
        public void run() {

            Device hostDevice = DeviceManager.getInstance().getHostDevice();
            Device guestDevice = DeviceManager.getInstance().getGuestDevice();
            boolean isChooseCurrentDevice = hostDevice.orionDeviceId.equals(guestDevice.orionDeviceId);

            mMyDeviceActivity.getWdFileManager().removeLocalDevice(mCurrentDevice);
            loadDeviceList();
            if (isChooseCurrentDevice && !hasNoDevice.get()) {
                cancelWindow();
                mMyDeviceActivity.gotoDeviceList();
            }
        }
    };

    /**
     * Shortcut that keeps the FILE_LIST state; folder-selection callers pass their state through
     * the other overload.
     */
    public void loadFileList(boolean reload, int position, WdFile... params) {
        loadFileList(reload, position, GlobalConstant.MoveType.FILE_LIST, params);
    }

    /**
     * setLayout runs before the loader so the screen switches and the stale list is detached at
     * once; a new FileListLoader is made for each call.
     */
    public void loadFileList(boolean reload, int position, int currentState, WdFile... params) {
        setLayout(currentState);
        FileListLoader fileListLoader = new FileListLoader(reload, position);
        fileListLoader.execute(params);
    }

    /**
     * Switches to the device list and loads devices in the background through DeviceListLoader.
     */
    public void loadDeviceList() {
        setLayout(GlobalConstant.MoveType.DEVICE_LIST);
        new DeviceListLoader().execute();
    }

    /**
     * The loader gets a reference to this window so its result can come back through
     * showSDCardList; passing no folder loads the top level.
     */
    public void loadSDCardList(int position, WdActivity... params) {
        setLayout(GlobalConstant.MoveType.SDCARD_LIST);
        SDCardListLoader listLoader = new SDCardListLoader(mMyDeviceActivity, position);
        listLoader.setMoveFileWindow(this);
        listLoader.execute(params);
    }

    /**
     * Switches to the music list and starts MusicListLoader; the activity-only constructor is all
     * the loader is given here.
     */
    public void loadMusicFiles() {
        setLayout(GlobalConstant.MoveType.MUSIC_FILES_LIST);
        new MusicListLoader(mMyDeviceActivity).execute();
    }

    /**
     * Switches to the gallery grid and starts GalleryGridViewLoader for the activity.
     */
    public void loadGalleryGridView() {
        setLayout(GlobalConstant.MoveType.GALLERY_GRID_VIEW);
        new GalleryGridViewLoader(mMyDeviceActivity).execute();
    }

    private void showListViewHelper(Adapter adapter) {
        int hide = GlobalConstant.LIST_MIN_COUNT - adapter.getCount();
    }

    /**
     * True only when the list currently has a DeviceListAdapter attached, which setLayout removes
     * on every screen change.
     */
    public boolean isDeviceListShowing() {
        return (mListView != null && mListView.getAdapter() != null)
            && (mListView.getAdapter() instanceof DeviceListAdapter);
    }

    /**
     * Operation being run (copy, move, upload and so on), shared through WdFileManager with the
     * activity so both sides agree on it.
     */
    public AtomicInteger getMoveType() {
        return mMyDeviceActivity.getWdFileManager().getMoveType();
    }

    /**
     * Screen being shown; stored in WdFileManager so it survives the window being dismissed and
     * reopened after rotation.
     */
    private AtomicInteger getCurrentList() {
        return mMyDeviceActivity.getWdFileManager().getCurrentList();
    }

    // ----------------------------------------------------------------------
    // MoveBreadcrumbDialog

    public void showMoveBreadcrumbDialog() {
        // Makes sure the dialog exists, loads the move file system's current breadcrumbs into it
        // when there is one, and shows it.
        initMoveBreadcrumbDialog();
        try {
            if (mMyDeviceActivity.getMoveFileSystem() != null) {
                mMoveBreadcrumbDialog.setBreadcrumbData(mMyDeviceActivity.getMoveFileSystem().getBreadcrumData());
            }
        } catch (Exception e) {
            Log.e(tag, "showMoveBreadcrumbDialog exception ", e);
        }
        if (mMoveBreadcrumbDialog != null) {
            mMoveBreadcrumbDialog.show();
        }
    }

    /**
     * Creates the dialog once and reapplies the cancel settings on every call, so back or an
     * outside tap closes it.
     */
    public void initMoveBreadcrumbDialog() {
        if (mMoveBreadcrumbDialog == null) {
            mMoveBreadcrumbDialog = new MoveBreadcrumbDialog();
        }
        mMoveBreadcrumbDialog.setCancelable(true);
        mMoveBreadcrumbDialog.setCanceledOnTouchOutside(true);
    }

    public Dialog getMoveBreadcrumbDialog() {
        return mMoveBreadcrumbDialog;
    }

    /**
     * Dialog listing the path from the device list down to the open folder; tapping an entry jumps
     * to that level and trims the entries below it.
     */
    private class MoveBreadcrumbDialog extends Dialog {

        private ListView mBreadcrumbListView;
        private List<WdFile> mBreadcrumbList;
        /**
         * The adapter reads mBreadcrumbList directly and copes with it being null, which happens
         * after jumping to the device list.
         */
        private BreadcrumbListAdapter mBreadcrumbListAdapter = new BreadcrumbListAdapter();

        public MoveBreadcrumbDialog() {
            super(mMyDeviceActivity, R.style.move_file_dialog);
            mBreadcrumbList = new ArrayList<WdFile>();
        }

        @Override
        protected void onCreate(Bundle state) {
            try {
                // Window size and content are set before super.onCreate; since a Dialog runs
                // onCreate only once, the height cap is worked out from the list size at first
                // show.
                initDialogParams();
                super.onCreate(state);
            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }
        }

        /**
         * On phones the list is 2/3 of the screen width and at most 3/5 of its height; on larger
         * screens both come from the centred square side. For a 1080x1920 phone with 96 px rows
         * the cap is 1152 px: 10 rows (960 px) fit, while 15 rows (1440 px) are capped and scroll.
         */
        private void initDialogParams() {
            final int screenWidth = mMyDeviceActivity.getWdApplication().getWidth();
            final int screenHeight = mMyDeviceActivity.getWdApplication().getHeight();
            final int titleBarHeight = (int) mMyDeviceActivity.getResources().getDimension(R.dimen.title_bar_height);
            final int breadcrumbHeight = (int) mMyDeviceActivity.getResources().getDimension(R.dimen.breadcrumb_list_item_height);
            final int bl = mBreadcrumbList.size();
            final int height = breadcrumbHeight * bl;
            int width = screenWidth * 2 / 3;
            int b_height = screenHeight * 3 / 5;
            int nbest = screenWidth / 2;
            if (screenHeight > screenWidth) {
                nbest = screenHeight / 2;
            }
            if (!mMyDeviceActivity.isPhone()) {
                width = nbest * 2 / 5;
                b_height = nbest * 3 / 5;
            }
            int visibleHeight = height > b_height ? b_height : height;
            // Places the dialog two title-bar heights down; on larger screens it also adds the
            // popup's top padding, (screenHeight - nbest) / 2, so it lines up with the square.
            int y = !mMyDeviceActivity.isPhone() ? titleBarHeight * 2 + (screenHeight - nbest) / 2 : titleBarHeight * 2;
            Window dialogWindow = getWindow();
            android.view.WindowManager.LayoutParams params = dialogWindow.getAttributes();
            params.y = y;
            dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            dialogWindow.setAttributes(params);

            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.actionbar_breadcrumb_window, null);
            setContentView(layout);
            mBreadcrumbListView = (ListView) layout.findViewById(R.id.breadcrumb_list);
            mBreadcrumbListView.setOnItemClickListener(mBookMarkListener);
            mBreadcrumbListView.setAdapter(mBreadcrumbListAdapter);
            mBreadcrumbListView.getLayoutParams().width = width;
            if (visibleHeight == b_height) {
                mBreadcrumbListView.getLayoutParams().height = b_height;// limit the list height so it scrolls
            }
        }

        /**
         * Replaces the entries with a copy of the given list and redraws; the list is recreated
         * here if a device-list jump set it to null.
         */
        void setBreadcrumbData(List<WdFile> list) {
            try {
                if (mBreadcrumbList == null) {
                    mBreadcrumbList = new ArrayList<WdFile>();
                }
                mBreadcrumbList.clear();
                mBreadcrumbList.addAll(list);
                mBreadcrumbListAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(tag, "set breadcrumbdata exception ", e);
            }
        }

        /**
         * Removes every entry after pos, from the end: with five entries and pos 2, indexes 4 and
         * 3 go and entries 0 to 2 remain.
         */
        private void deleteBreadcrumb(int pos) {
            if (mBreadcrumbList != null) {
                for (int i = mBreadcrumbList.size() - 1; i > pos; i--) {
                    mBreadcrumbList.remove(i);
                }
            }
        }

        /**
         * Empties the entries and redraws; used when going back to the device list and after a
         * login succeeds.
         */
        public void clearList() {
            if (mBreadcrumbList != null) {
                mBreadcrumbList.clear();
            }
            mBreadcrumbListAdapter.notifyDataSetChanged();
        }

        /**
         * Jump handler: the device-list entry reloads devices, a device-type entry reloads from
         * that device's root, and a folder entry opens the folder. Entries after the tapped one
         * are then dropped and the dialog closes. When isAccessLocalResource() is true, a
         * no-network toast is shown and the device list is loaded instead.
         */
        public AdapterView.OnItemClickListener mBookMarkListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    if (!mMyDeviceActivity.isAccessLocalResource()) {
                        WdFile wdFile = mBreadcrumbList.get(pos);

                        if (mCurrentDevice == null) {
                            mCurrentDevice = DeviceManager.getInstance().getGuestDevice();
                        }
                        if (StringUtils.isEquals(wdFile.breadcrumbType, "Device_List")) {
                            loadDeviceList(); // load the device list
                            // Setting the list to null makes the adapter report zero rows and
                            // makes the deleteBreadcrumb call below do nothing.
                            mBreadcrumbList = null;// while click the directory of
                                                  // the device list,clean the
                                                  // breadcrumb title
                        } else if (StringUtils.isEquals(wdFile.breadcrumbType, "Google Drive") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "Dropbox") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "SkyDrive") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "Box") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "Baidu myCloud") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "My_Book_Live") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "My_Book_Live_Duo") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "MyCloud") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "MY_NET_N900_ROUTER") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudEX4") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudEX2") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudMIRROR") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudMIRRORGen2") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "Avatar") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "Korra") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "Korra_plus") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "SDCard") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudDL2100") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudDL4100") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudEX2100") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "MyCloudEX4100") ||
                                   StringUtils.isEquals(wdFile.breadcrumbType, "Glacier") ||
                                   (mCurrentDevice.deviceType != null && StringUtils.isEquals(wdFile.breadcrumbType, mCurrentDevice.deviceType.typeName))) {
                            // reload from the device root
                            mMyDeviceActivity.getMoveFileSystem().setCurrentFolder(null);
                            loadFileList(true, 0);
                        } else if (StringUtils.isEquals(wdFile.breadcrumbType, "Folder")) {
                            loadFileList(false, 0, wdFile);
                        }

                        deleteBreadcrumb(pos);
                        mBreadcrumbListAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(mMyDeviceActivity.getBaseContext(), R.string.alert_no_network, Toast.LENGTH_LONG).show();
                        loadDeviceList();
                    }
                    dismiss();
                } catch (Exception e) {
                    Log.w(tag, "onItemClick -> mBreadcrumbWindow", e);
                }
            }
        };

        /**
         * Rows show an icon picked from the entry's breadcrumb type and a title taken from its
         * full path or name.
         */
        private class BreadcrumbListAdapter extends BaseAdapter {

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                try {
                    WdFile wdFile = getItem(position);
                    if (wdFile == null) {
                        return null;
                    }

                    if (view == null) {
                        LayoutInflater inflater = mMyDeviceActivity.getLayoutInflater();
                        view = inflater.inflate(R.layout.breadcrumb_list_item, null);
                    }
                    ImageView iconView = (ImageView) view.findViewById(R.id.breadcrumb_list_icon);
                    TextView titleView = (TextView) view.findViewById(R.id.breadcrumb_list_title);
                    titleView.setTextColor(mMyDeviceActivity.getResources().getColor(R.color.white));
                    String type = wdFile.breadcrumbType;
                    String title = wdFile.fullPath;
                    if (type != null) {
                        int iconResID = R.drawable.ic_breadcrumb_unknown;
                        // Each known type maps to its own icon and anything else gets the unknown
                        // icon; a "Folder" entry shows its name instead of its full path.
                        if (StringUtils.isEquals(type, "Device_List")) {
                            iconResID = R.drawable.breadcrumb_device_list;
                        } else if (StringUtils.isEquals(type, "Google Drive")) {
                            iconResID = R.drawable.breadcrumb_google_drive;
                        } else if (StringUtils.isEquals(type, "Dropbox")) {
                            iconResID = R.drawable.breadcrumb_dropbox;
                        } else if (StringUtils.isEquals(type, "SkyDrive")) {
                            iconResID = R.drawable.breadcrumb_skydrive;
                        } else if (StringUtils.isEquals(type, "Box")) {
                            iconResID = R.drawable.breadcrumb_box;
                        } else if (StringUtils.isEquals(type, "Baidu myCloud")) {
                            iconResID = R.drawable.breadcrumb_baidu_netdisk;
                        } else if (StringUtils.isEquals(type, "MY_NET_N900_ROUTER")) {
                            iconResID = R.drawable.breadcrumb_my_net_n900_router;
                        } else if (StringUtils.isEquals(type, "My_Book_Live_Duo")) {
                            iconResID = R.drawable.breadcrumb_my_book_live_duo;
                        } else if (StringUtils.isEquals(type, "My_Book_Live")) {
                            iconResID = R.drawable.breadcrumb_my_book_live;
                        } else if (StringUtils.isEquals(type, "MyCloud") || StringUtils.isEquals(type, "WDCloud")) {
                            iconResID = R.drawable.breadcrumb_my_cloud;
                        } else if (StringUtils.isEquals(type, "MyCloudEX4")) {
                            iconResID = R.drawable.breadcrumb_my_cloud_ex4;
                        } else if (StringUtils.isEquals(type, "MyCloudEX2")) {
                            iconResID = R.drawable.breadcrumb_my_cloud_ex2;
                        } else if (StringUtils.isEquals(type, "MyCloudMIRROR") || StringUtils.isEquals(type, "MyCloudMIRRORGen2")) {
                            iconResID = R.drawable.breadcrumb_my_cloud_mirror;
                        } else if (StringUtils.isEquals(type, "SDCard")) {
                            iconResID = R.drawable.ic_breadcrumb_sdcard;
                        } else if (StringUtils.isEquals(type, "Avatar")) {
                            iconResID = R.drawable.ic_breadcrumb_avatar;
                        } else if (StringUtils.isEquals(type, "Korra")) {
                            iconResID = R.drawable.ic_breadscrumb_korra;
                        } else if (StringUtils.isEquals(type, "Korra_plus")) {
                            iconResID = R.drawable.ic_breadscrumb_korra_plus;
                        } else if (StringUtils.isEquals(type, "MyCloudDL2100")) {
                            iconResID = R.drawable.ic_breadcrumb_aurora;
                        } else if (StringUtils.isEquals(type, "MyCloudDL4100")) {
                            iconResID = R.drawable.ic_breadcrumb_sprite;
                        } else if (StringUtils.isEquals(type, "MyCloudEX4100")) {
                            iconResID = R.drawable.ic_breadcrumb_yellowstone;
                        } else if (StringUtils.isEquals(type, "MyCloudEX2100")) {
                            iconResID = R.drawable.ic_breadcrumb_yosemite;
                        } else if (StringUtils.isEquals(type, "Glacier")) {
                            iconResID = R.drawable.ic_breadcrumb_glacier;
                        } else if (StringUtils.isEquals(type, "Folder")) {
                            iconResID = R.drawable.breadcrumb_folder;
                            title = wdFile.name;
                        } else if (StringUtils.isEquals("Shares", title)) {
                            if (mCurrentDevice == null) {
                                mCurrentDevice = DeviceManager.getInstance().getGuestDevice();
                            }
                            DeviceType mDeviceType = mCurrentDevice.deviceType;
                            if (mDeviceType != null) {
                                if (StringUtils.isEquals(type, mDeviceType.typeName)) {
                                    Bitmap bp = (mDeviceType != null) ? mDeviceType.getBitmap() : null;
                                    if (iconView != null && bp != null) {
                                        iconView.setBackgroundDrawable(new BitmapDrawable(mMyDeviceActivity.getResources(), bp));
                                        iconResID = -1;
                                    }
                                }
                            }
                        }
                        // The first row always gets the "here" icon, replacing the type icon and
                        // any bitmap set above.
                        if (position == 0) {
                            iconResID = R.drawable.breadcrumb_here;
                        }
                        if (iconResID != -1) {
                            iconView.setBackgroundResource(iconResID);
                        }
                    }
                    if (title != null) {
                        // "Shares" is shown as the current device's name, falling back to the
                        // guest device when none was picked.
                        if (StringUtils.isEquals("Shares", title)) {
                            if (mCurrentDevice == null) {
                                mCurrentDevice = DeviceManager.getInstance().getGuestDevice();
                            }
                            title = mCurrentDevice.getDeviceName(mMyDeviceActivity);
                        }
                        titleView.setText(title);
                        titleView.setTextColor(mMyDeviceActivity.getResources().getColorStateList(R.drawable.text_selector_font1));
                    }
                } catch (Exception e) {
                    Log.e(tag, "getView", e);
                }
                return view;
            }

            @Override
            public long getItemId(int pos) {
                // Every row reports id 0; clicks in this dialog are handled by position.
                return 0;
            }

            @Override
            public WdFile getItem(int pos) {
                // Returns null instead of throwing when the list is null or pos is out of range,
                // and getView returns no view for such a row.
                try {
                    if (mBreadcrumbList == null) {
                        return null;
                    }
                    return mBreadcrumbList.get(pos);
                } catch (Exception e) {
                    Log.e(tag, "getItem", e);
                    return null;
                }
            }

            @Override
            public int getCount() {
                try {
                    if (mBreadcrumbList == null) {
                        return 0;
                    }
                    return mBreadcrumbList.size();
                } catch (Exception e) {
                    Log.e(tag, "getCount", e);
                    return 0;
                }
            }
        }
    }

    /**
     * New-folder action in folder-selection mode: the dialog opens on mActivityToShowDialogOn, and
     * after a successful create the current folder is reloaded, but only while this popup is still
     * showing.
     */
    private class NewFolderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NewFolderDialog newFolderDialog = new NewFolderDialog(mActivityToShowDialogOn, null);

            // The callback is attached only when the dialog exists and is not already showing.
            if (newFolderDialog.getDialog() != null && !newFolderDialog.getDialog().isShowing()) {
                newFolderDialog.addNewFolderCallBack(new NewFolderRefactorLoader.NewFolderCallBack() {
                    @Override
                    public void existThisFile(String path) {
                        String existeMessage = mMyDeviceActivity.getString(R.string.dest_file_exist, path);
                        Toast.makeText(mMyDeviceActivity, existeMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void newFileResult(boolean result) {
                        PopupWindow popupWindow = MoveFileWindow.this.getPopupWindow();
                        if (result && popupWindow != null && popupWindow.isShowing()) {
                            WdFileSystem fileSystem = mMyDeviceActivity.getMoveFileSystem();
                            loadFileList(true, 0, getCurrentList().get(), fileSystem.getCurrentFolder());
                        }
                    }
                });
            }
            newFolderDialog.getDialog().show();
        }
    }

    /**
     * Loads and sorts the device list in the background. On failure the result is null and the
     * error becomes ResponseException(0); onPostExecute shows that error, and an empty list with
     * no error closes the window and opens the app's device list.
     */
    private class DeviceListLoader extends AsyncLoader<Object, Integer, List<Device>> {
        private ResponseException ex;

        public DeviceListLoader() {
            super(mMyDeviceActivity);
        }

        @Override
        protected List<Device> doInBackground(Object... unused) {
            List<Device> devices = null;
            try {
                devices = mMyDeviceActivity.getWdFileManager().getDevices();
                CompareUtils.sortDeviceList(devices);
            } catch (Exception e) {
                ex = new ResponseException(0);
            }
            return devices;
        }

        @Override
        protected void onPostExecute(List<Device> result) {
            super.onPostExecute(result);
            try {
                if (result != null && result.size() > 0) {

                    // The same adapter instance is refilled and reattached, because setLayout
                    // removed it from the list.
                    mDeviceListAdapter.setDeviceList(result);
                    mDeviceListAdapter.notifyDataSetChanged();
                    showListViewHelper(mDeviceListAdapter);
                    mListView.setAdapter(mDeviceListAdapter);

                } else {
                    if (ex != null) {
                        mMyDeviceActivity.showResponseError(ex);
                    } else {
                        // Set before cancelWindow so a removeDevice run afterwards does not cancel
                        // and navigate a second time.
                        hasNoDevice.set(true);
                        cancelWindow();
                        mMyDeviceActivity.gotoDeviceList();
                    }
                }
            } catch (Exception oops) {
                Log.i(tag, oops.getMessage(), oops);
            }
        }
    }

    /**
     * New-folder and paste follow enable, while the clipboard button is shown in every case.
     */
    private void showMoveButtons(boolean enable) {
        setVisible(mNewFolderButton, enable ? View.VISIBLE : View.GONE);
        setVisible(mPasteButton, enable ? View.VISIBLE : View.GONE);
        setVisible(mClipboardButton, View.VISIBLE);
    }

    /**
     * Skips the call when the view is null or already in the requested state.
     */
    private void setVisible(View view, int visible) {
        if (view != null && view.getVisibility() != visible) {
            view.setVisibility(visible);
        }
    }

    /**
     * Shows loaded photos in the grid. An empty or null list shows the no-photos toast and cancels
     * the window. A new adapter is built each time with the thumbnail size and the refresh
     * callback that sends rows to mHandler.
     */
    public void showGalleryGridView(List<Camera> photos) {
        try {
            if (photos == null || photos.size() == 0) {
                Toast.makeText(mMyDeviceActivity, R.string.no_photos_were_found, Toast.LENGTH_LONG).show();
                cancelWindow();
                return;
            }
            mGalleryGridViewAdapter = new GalleryGridViewAdapter(mMyDeviceActivity, photos, mCameraThumbnailSize, mRefreshItemViewInterface);
            mGalleryGridView.setAdapter(mGalleryGridViewAdapter);
            mGalleryGridView.setOnItemClickListener(this);
            getCurrentList().set(GlobalConstant.MoveType.GALLERY_GRID_VIEW);
            setUploadContinueEnabled();
        } catch (Exception e) {
            Log.e(tag, "showCameraPhotos", e);
        }
    }

    /**
     * Shows an SD card folder's entries. A null list cancels the window, but an empty one is
     * shown. Save-to-SD-card hides the check boxes and keeps only paste; when wdActivity is given,
     * its path is stored for back navigation and paste, and its name becomes the title.
     */
    public void showSDCardList(List<WdActivity> list, WdActivity wdActivity, int settingSelection) {
        try {
            if (list == null) {
                cancelWindow();
                return;
            }
            if (getMoveType().get() == GlobalConstant.MoveType.SAVE_TO_SDCARD) {
                mSDCardListAdapter.setShowCheckBox(false);
                setVisible(mNewFolderButton, View.GONE);
                setVisible(mPasteButton, View.VISIBLE);
                setVisible(mClipboardButton, View.GONE);
            } else {
                mSDCardListAdapter.setShowCheckBox(true);
            }
            mSDCardListAdapter.setWdActivities(list);
            showListViewHelper(mSDCardListAdapter);
            mListView.setAdapter(mSDCardListAdapter);
            // Restores the scroll position only when it lies strictly inside the list, otherwise
            // row 0.
            mListView.setSelection((settingSelection > 0 && settingSelection < list.size()) ? settingSelection : 0);
            mSDCardListAdapter.notifyDataSetChanged();
            if (mWdFileManager != null && wdActivity != null) {
                mWdFileManager.setCurrentSDCardFullPath(wdActivity.fullPath);
                if (mTitle != null && wdActivity.name != null) {
                    String currentName = wdActivity.name;
                    // At the storage root the title is the save or upload string instead of the
                    // folder name; a root that lists only the internal and external roots shows no
                    // check boxes, and in save mode also hides paste.
                    if (StringUtils.isEquals(wdActivity.fullPath, FileUtils.getSdcardRootPath())) {
                        if (getMoveType().get() == GlobalConstant.MoveType.SAVE_TO_SDCARD) {
                            currentName = mMyDeviceActivity.getResources().getString(R.string.save_to_sdcard);
                            if (mSDCardListAdapter.getFileList().size() == 2 && GlobalConstant.SDCARD_INTERNAL.equals(mSDCardListAdapter.getFileList().get(0).name)
                                && GlobalConstant.SDCARD_EXTERNAL.equals(mSDCardListAdapter.getFileList().get(1).name)) {
                                // only the internal and external storage roots are listed, nothing can be selected
                                mSDCardListAdapter.setShowCheckBox(false);
                                setVisible(mPasteButton, View.GONE);
                            }
                        } else {
                            currentName = mMyDeviceActivity.getResources().getString(R.string.upload_sdcard);
                            if (mSDCardListAdapter.getFileList().size() == 2 && GlobalConstant.SDCARD_INTERNAL.equals(mSDCardListAdapter.getFileList().get(0).name)
                                && GlobalConstant.SDCARD_EXTERNAL.equals(mSDCardListAdapter.getFileList().get(1).name)) {
                                // only the internal and external storage roots are listed, nothing can be selected
                                mSDCardListAdapter.setShowCheckBox(false);
                            }
                        }
                    }
                    mTitle.setText(currentName);
                    title = mTitle.getText().toString();
                }
            }
            // State is set after the list is filled so setUploadContinueEnabled below counts and
            // sizes the SD card selection.
            getCurrentList().set(GlobalConstant.MoveType.SDCARD_LIST);
            setUploadContinueEnabled();
        } catch (Exception e) {
            Log.e(tag, "showCameraPhotos", e);
        }
    }

    /**
     * Shows music from the media store with no check-box listener on the adapter; an empty or null
     * list shows a toast and cancels the window.
     */
    public void showMusicList(List<WdActivity> list) {
        try {
            if (list == null || list.size() == 0) {
                Toast.makeText(mMyDeviceActivity, R.string.no_music_file_in_media_store, Toast.LENGTH_LONG).show();
                cancelWindow();
                return;
            }
            mMusicListAdapter.setWdActivities(list);
            showListViewHelper(mMusicListAdapter);
            mListView.setAdapter(mMusicListAdapter);
            mListView.setSelection(0);
            mMusicListAdapter.notifyDataSetChanged();
            getCurrentList().set(GlobalConstant.MoveType.MUSIC_FILES_LIST);
            setUploadContinueEnabled();
        } catch (Exception e) {
            Log.e(tag, "showMusicList", e);
        }
    }

    /**
     * True only when the number selected equals the number of items and that number is not zero: 5
     * of 5 gives true, 4 of 5 or 0 of 0 gives false. The SD card list counts with getFileCount();
     * the other lists use getCount().
     */
    private boolean isAllSelected() {
        boolean select = false;
        switch (getCurrentList().get()) {
        case GlobalConstant.MoveType.GALLERY_GRID_VIEW:
            if (mGalleryGridViewAdapter == null || getSelectedPhotos() == null) {
                return false;
            }
            select = (mGalleryGridViewAdapter.getCount() == getSelectedPhotos().size() && mGalleryGridViewAdapter.getCount() != 0) ? true : false;
            break;
        case GlobalConstant.MoveType.SDCARD_LIST: {
            if (mSDCardListAdapter == null || mMyDeviceActivity.getSelectedSDCardFiles() == null) {
                return false;
            }
            select = (mSDCardListAdapter.getFileCount() == mMyDeviceActivity.getSelectedSDCardFiles().size() && mSDCardListAdapter.getFileCount() != 0) ? true : false;
        }
            break;
        case GlobalConstant.MoveType.MUSIC_FILES_LIST:
            if (mMusicListAdapter == null || mMyDeviceActivity.getSelectedSDCardFiles() == null) {
                return false;
            }
            select = (mMusicListAdapter.getCount() == mMyDeviceActivity.getSelectedSDCardFiles().size() && mMusicListAdapter.getCount() != 0) ? true : false;
            break;
        default:
            break;
        }
        return select;
    }

    /**
     * Refreshes the upload controls after any change to the selection: it totals the selected
     * sizes, shows or hides select-all and continue, sets the check-box icon and writes "title
     * (count/size)" into the title. For SD card lists it also stops the running folder
     * calculation, rebuilds folderPath from the selected folders and starts a new run.
     */
    private void setUploadContinueEnabled() {
        mSelectedFileSize = 0;
        int currentSelect = 0;
        boolean enabled = true;
        boolean showButton = false;
        switch (getCurrentList().get()) {
        case GlobalConstant.MoveType.GALLERY_GRID_VIEW:
            currentSelect = getSelectedPhotos().size();
            for (Camera mCamera : getSelectedPhotos()) {
                mSelectedFileSize += mCamera.size;
            }
            // Select-all and continue are shown only when the current list has items; a root that
            // lists just the internal and external roots also hides them.
            showButton = (mGalleryGridViewAdapter != null && mGalleryGridViewAdapter.getCount() != 0) ? true : false;
            break;
        case GlobalConstant.MoveType.MUSIC_FILES_LIST:
            currentSelect = mMyDeviceActivity.getSelectedSDCardFiles().size();
            for (WdActivity wdActivity : mMyDeviceActivity.getSelectedSDCardFiles()) {
                mSelectedFileSize += wdActivity.size;
            }
            showButton = (mMusicListAdapter != null && mMusicListAdapter.getCount() != 0) ? true : false;
            break;
        case GlobalConstant.MoveType.SDCARD_LIST:
            currentSelect = mMyDeviceActivity.getSelectedSDCardFiles().size();
            try {
                stopCalculateTask();
                if (folderPath == null) {
                    folderPath = new CopyOnWriteArrayList<String>();
                }
                folderPath.clear();
            } catch (Exception e) {
                Log.e(tag, "stop calculate thread exception ", e);
            }
            // Folder entries add their own size here and are also queued for the background
            // calculation; the handler adds the folder total on top of mSelectedFileSize.
            for (WdActivity wdActivity : mMyDeviceActivity.getSelectedSDCardFiles()) {
                mSelectedFileSize += wdActivity.size;
                if (wdActivity.isFolder) {
                    folderPath.add(wdActivity.fullPath);
                }
            }
            showButton = (mSDCardListAdapter != null && mSDCardListAdapter.getFileCount() != 0) ? true : false;

            if (mSDCardListAdapter != null && mSDCardListAdapter.getFileCount() != 0) {
                // only the internal and external storage roots are listed, nothing can be selected
                if (mSDCardListAdapter.getFileList().size() == 2 && GlobalConstant.SDCARD_INTERNAL.equals(mSDCardListAdapter.getFileList().get(0).name)
                    && GlobalConstant.SDCARD_EXTERNAL.equals(mSDCardListAdapter.getFileList().get(1).name)) {
                    showButton = false;
                }
            }
            break;
        default:
            showButton = false;
            break;
        }

        // judge if the disable button on the upload window
        if (mUploadSelectAll.isEnabled() != showButton) {
            mUploadSelectAll.setEnabled(showButton);
        }
        mMyDeviceActivity.setVisibility(mUploadSelectAll, showButton ? View.VISIBLE : View.GONE);
        mMyDeviceActivity.setVisibility(mUploadContinue, showButton ? View.VISIBLE : View.GONE);
        // set the image resource of select all button
        mUploadSelectAllIv.setImageAsset("ic_unfilled_checkbox_up.svg");

        String currentString = "";
        if (currentSelect > 0) {
            // With 3 items selected the title gets "  (3/" plus the total formatted by
            // StringUtils.toFileSize plus ")"; with none selected the suffix is empty and continue
            // is disabled.
            currentString = "  (" + currentSelect + "/" + StringUtils.toFileSize(mSelectedFileSize) + ")";
            if (isAllSelected()) {
                mUploadSelectAllIv.setImageAsset("ic_filled_checkbox_up.svg");
            } else {
                mUploadSelectAllIv.setImageAsset("ic_unfilled_checkbox_up.svg");
            }
        } else {
            mUploadSelectAllIv.setImageAsset("ic_unfilled_checkbox_up.svg");
            enabled = false;
        }

        // The calculation starts only when continue is visible, and startCalculateFolderSize
        // itself does nothing unless the SD card list has queued folders.
        if (mUploadContinue != null && mUploadContinue.getVisibility() == View.VISIBLE) {
            if (mUploadContinue.isEnabled() != enabled) {
                mUploadContinue.setEnabled(enabled);
            }
            startCalculateFolderSize();
        }

        // Start truncation keeps the count and size suffix visible when the title is too long.
        if (mTitle != null && mTitle.getEllipsize() != TextUtils.TruncateAt.START) {
            mTitle.setEllipsize(TextUtils.TruncateAt.START);
        }
        mTitle.setText(title + currentString);
    }

    /**
     * Stops the current run: the field is set to null first so the handler ignores late progress,
     * and interrupting plus removing queued messages happen while holding mHandler, the same lock
     * updateFolderSize takes before posting, so no message can be posted between the two steps.
     */
    private void stopCalculateTask() {
        try {
            if (calculateThread != null) {
                Thread stopThread = calculateThread;
                calculateThread = null;
                synchronized (mHandler) {
                    stopThread.interrupt();
                    mHandler.removeMessages(FOLDERSIZE_UPDATE);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Starts a fresh worker thread over folderPath, only on the SD card list and only when at
     * least one folder is selected.
     */
    private void startCalculateFolderSize() {
        try {
            switch (getCurrentList().get()) {
            case GlobalConstant.MoveType.SDCARD_LIST:
                if (folderPath == null || folderPath.isEmpty()) {
                    return;
                }
                calculateThread = new Thread(new FolderSizeCalculateTask());
                calculateThread.start();
                break;
            default:
                return;
            }
        } catch (Exception e) {
            Log.e(tag, "calculateFolderSize exception ", e);
        }
    }

    /**
     * Recursively adds up file sizes under each queued folder and reports the running total to
     * mHandler after each top-level folder, and at most about once a second while walking deep
     * trees. Interruption is checked often so stopCalculateTask can end it quickly.
     */
    class FolderSizeCalculateTask implements Runnable {
        long currentFolderSize;
        long lastUpdateTime;
        int UPDATA_INTERVAL = 1000; // 1 seconds

        FolderSizeCalculateTask() {
            // Runs on the thread that calls startCalculateFolderSize, so the shown folder total
            // goes back to zero before the new run reports anything.
            mSelectedFolderSize = 0;
            lastUpdateTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            try {

                // Iterates a snapshot of folderPath, so UI-thread clears during a run do not
                // disturb it; empty paths are skipped.
                Iterator<String> iterator = folderPath.iterator();
                while (iterator.hasNext()) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    String path = iterator.next();
                    if (StringUtils.isEmpty(path)) {
                        continue;
                    }
                    File file = new File(path);
                    calculate(file);
                    updateFolderSize();
                }

            } catch (Exception e) {
                Log.e(tag, "calcuate task exception ", e);
            }
        }

        /**
         * Posts the running total while holding mHandler and checks interruption inside the lock,
         * so after stopCalculateTask has run no further message from this run can be queued.
         */
        private void updateFolderSize() {
            try {
                if (mHandler != null) {
                    synchronized (mHandler) {
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        Message msg = mHandler.obtainMessage();
                        msg.what = FOLDERSIZE_UPDATE;
                        msg.obj = currentFolderSize;
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "send updata folderSize handler exception ", e);
            }
        }

        /**
         * Skips files, hidden entries (names starting with "."), and directories that cannot be
         * listed or are empty. Files in a directory are summed before its subdirectories are
         * visited.
         */
        private void calculate(File file) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (file == null || file.isFile()) {
                return;
            }
            File[] files = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !filename.startsWith(".");
                }
            });
            if (files == null || files.length == 0) {
                return;
            }

            List<File> dirList = new ArrayList<File>();
            for (File f : files) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (f.isFile()) {
                    currentFolderSize += f.length();
                } else {
                    dirList.add(f);
                }
            }
            if (!dirList.isEmpty()) {
                for (File f : dirList) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    calculate(f);
                }
            }

            // Throttles progress: a message is sent only when more than UPDATA_INTERVAL
            // milliseconds have passed since the last one.
            if (System.currentTimeMillis() - lastUpdateTime > UPDATA_INTERVAL) {
                lastUpdateTime = System.currentTimeMillis();
                updateFolderSize();
            }
        }
    }

    /**
     * Created on the thread that constructs this window, so the messages it handles run there and
     * can touch views. It handles two kinds: gallery thumbnails to fill into grid items, and
     * folder-size progress for the SD card title.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg != null && msg.what == GlobalConstant.MDActivity.HANDLE_KEY_FILL_VIEW) {
                    Bitmap bitmap = null;
                    if (msg.obj != null) {
                        bitmap = (Bitmap) msg.obj;
                    }
                    View mItemView = null;
                    if (mGalleryGridView != null) {
                        // The grid item is found by using msg.arg1 as a view id; when a view is
                        // found but there is no bitmap, it is filled with null.
                        mItemView = mGalleryGridView.findViewById(msg.arg1);
                    }
                    if (mItemView != null && bitmap != null && mGalleryGridViewAdapter != null) {
                        mGalleryGridViewAdapter.fillView(mItemView, bitmap);
                    } else if (mItemView != null) {
                        mGalleryGridViewAdapter.fillView(mItemView, null);
                    }
                } else if (msg != null && msg.what == FOLDERSIZE_UPDATE && getCurrentList().get() == GlobalConstant.MoveType.SDCARD_LIST) {
                    if (calculateThread == null || calculateThread.isInterrupted()) {
                        return;
                    }
                    Object object = msg.obj;
                    if (object == null) {
                        return;
                    }
                    if (object instanceof Long) {
                        mSelectedFolderSize = ((Long) object).longValue();
                        int currentSelect = mMyDeviceActivity.getSelectedSDCardFiles().size();
                        String currentString = "";
                        if (currentSelect > 0) {
                            // The title total adds the folder sizes to the file sizes: for
                            // example, 2 selected with files totalling 3 MB and folders 5 MB shows
                            // an 8 MB total, formatted by StringUtils.toFileSize.
                            currentString = "  (" + currentSelect + "/" + StringUtils.toFileSize(mSelectedFolderSize + mSelectedFileSize) + ")";
                            mTitle.setText(title + currentString);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "handler", e);
            }
        }

    };

    /**
     * Thumbnail callback from GalleryGridViewAdapter; it wraps the bitmap and position in a
     * HANDLE_KEY_FILL_VIEW message so the grid view is filled through mHandler.
     */
    GalleryGridViewAdapter.RefreshItemViewInterface mRefreshItemViewInterface = new GalleryGridViewAdapter.RefreshItemViewInterface() {
        @Override
        public void refresh(Bitmap bitmap, int position) {
            Message msg = new Message();
            msg.what = GlobalConstant.MDActivity.HANDLE_KEY_FILL_VIEW;
            msg.obj = bitmap;
            msg.arg1 = position;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Sizes the gallery grid: phones use 3 columns of width/3, larger screens 4 columns of a
     * quarter of half the longer edge, minus 2 px for the spacing. A 1080 px wide phone gets 358
     * px thumbnails; a 1280x800 screen gets 640 / 4 - 2 = 158 px.
     */
    private void initGalleryGridView(RelativeLayout v) {
        try {

            int nbest = mMyDeviceActivity.getWdApplication().getWidth() / 3;
            int distribution = 3;
            int screenHeight = mMyDeviceActivity.getWdApplication().getHeight();
            int screenWidth = mMyDeviceActivity.getWdApplication().getWidth();
            if (!mMyDeviceActivity.isPhone()) {
                distribution = 4;
                if (screenWidth > screenHeight) {
                    nbest = screenWidth / 2;
                } else {
                    nbest = screenHeight / 2;
                }
                nbest = nbest / 4;
            }
            mCameraThumbnailSize = nbest - 2;

            mGalleryGridView = (GridView) v.findViewById(R.id.gallery_grid_view);
            mGalleryGridView.setNumColumns(distribution);
            mGalleryGridView.setVerticalSpacing(2);
            mGalleryGridView.setHorizontalSpacing(2);

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Must be set before folder selection if its error dialog and new-folder dialog are to appear;
     * those paths use this activity rather than mMyDeviceActivity.
     */
    public void setActivityToShowDialogOn(Activity activity) {
        mActivityToShowDialogOn = activity;
    }

    /**
     * Only changes what back does at a Korra device's root upload folder during folder selection.
     */
    public void setIsForAutobackup(boolean isForAuto) {
        isForAutoBackup = isForAuto;
    }

    /**
     * Sends attempts to dismiss the popup through the back-navigation rules in onBackPressed, so
     * it may close or only go up a level; false is returned to InterceptablePopupWindow.
     */
    @Override
    public boolean preDismissHook() {
        onBackPressed();
        return false;
    }

    @Override
    public void onDismiss() {

    }

    /**
     * Leaves edit mode if it is on, otherwise clears the activity's checked items, and then
     * cancels the window with all of cancelWindow's cleanup.
     */
    private void cleanCheckListAndCloseWindow() {
        if (mMyDeviceActivity.getEditEnable()) {
            mMyDeviceActivity.setEditEnable(false);
        } else {
            mMyDeviceActivity.clearCheckList();
        }
        cancelWindow();
    }
}
