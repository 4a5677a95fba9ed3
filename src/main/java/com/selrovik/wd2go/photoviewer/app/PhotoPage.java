/*
 * Shows a list of photos full screen in a GL PhotoView and handles the menu actions on the shown
 * photo: HD download, save to SD card, delete, share, slideshow and cast. onCreate takes the
 * MediaList from the application's play list, or builds one from a decoded path or URI; mail
 * attachments are first copied to local storage. It then wraps the list in a PhotoDataAdapter as
 * mModel and attaches a DataListener. On every page change the listener updates mCurrentIndex, the
 * result intent, the activity tab, the cast receiver and the HD menu. mMediaList, mModel,
 * mCurrentIndex and mHandler are shared by the menu handlers, the HD download threads and the
 * listener. Each delete path rebuilds all four.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.WdFilesThumbnailUtils;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.media.fragment.PhotoViewerFragment;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.VirtualMediaData;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.photoviewer.data.MediaItem;
import com.selrovik.wd2go.photoviewer.ui.GLCanvas;
import com.selrovik.wd2go.photoviewer.ui.GLView;
import com.selrovik.wd2go.photoviewer.ui.PhotoView;
import com.selrovik.wd2go.photoviewer.ui.PositionRepository;
import com.selrovik.wd2go.photoviewer.ui.SynchronizedHandler;
import com.selrovik.wd2go.photoviewer.ui.UserInteractionListener;
import com.selrovik.wd2go.photoviewer.util.GalleryUtils;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.SlideshowSettingActivity;
import com.selrovik.wd2go.ui.loader.DeleteFilesLoader;
import com.selrovik.wd2go.ui.loader.DownLoadFilesLoader;
import com.selrovik.wd2go.ui.widget.MoveFileWindow;
import com.selrovik.wd2go.ui.widget.ProgressDialog;
import com.selrovik.wd2go.ui.widget.SDCardDialog;
import com.selrovik.wd2go.ui.widget.SafeImageView;
import com.selrovik.wd2go.ui.widget.actionbar.ActionBarHelper;
import com.selrovik.wd2go.ui.widget.font.RobotoRegularTextView;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Shows the photos of a MediaList in a PhotoView, together with the info panel,
// the HD image download and the cast controls.
public class PhotoPage extends ActivityState implements CastManager.CastStaConsumer,
        PhotoView.PhotoTapListener, UserInteractionListener {

    private static final String TAG = Log.getTag(PhotoPage.class);

    /**
     * Runs the share and contact actions on a photo once it exists as a local file; see
     * onOptionsItemSelected and DownloadLoader.
     */
    private AppSinglePhotoMenuHelper singlePhotoMenu;

    /**
     * The activity of the photo chosen for HD download. Only the action_showHD menu case sets it,
     * and showHDImage reads it, so that case must run before showHDImage.
     */
    private WdActivity activity;

    /**
     * Bundle key for the list path that is passed to SlideshowPage.
     */
    public static final String KEY_MEDIA_SET_PATH = "media-set-path";
    /**
     * Key for the photo path: read from the incoming data, put into the slideshow bundle, and set
     * or removed in mResultIntent on each page change.
     */
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    /**
     * Key for the current index in mResultIntent, which is returned as this state's result.
     */
    public static final String KEY_INDEX_HINT = "index-hint";

    /**
     * Message codes that mHandler handles; any other code makes handleMessage throw an
     * AssertionError.
     */
    private static final int MSG_HIDE_BARS = 1;
    private static final int MSG_SHOW_START_DOWNLOADING_HDIMAGE_TOAST = 2;
    private static final int MSG_SHOW_DOWNLOAD_HDIMAGE_PROGRESSBAR = 3;
    private static final int MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR = 4;
    private static final int MSG_SHOW_HDIMAGE_ALREADY_LOAD = 5;

    /**
     * Shared cast manager. This page registers as its consumer in onCreate and removes itself in
     * onDestroy; its isReady() decides whether photos are sent and whether the rotate buttons
     * show.
     */
    CastManager mCastMgr = CastManager.getInstance();

    private WdFilesApplication mApplication;

    private ActionBarHelper mActionBar;

    private PhotoView mPhotoView;

    private Model mModel;

    private MediaList mMediaList;

    /**
     * One intent is reused for the whole life of the page; every page change rewrites its extras
     * and sets it again as the state result.
     */
    private final Intent mResultIntent = new Intent();

    /**
     * Position of the shown photo in mMediaList. onPhotoChanged, onLoadingFinished and the delete
     * paths update it, and HD callbacks compare against it to tell whether the user is still on
     * the photo being downloaded.
     */
    private int mCurrentIndex = 0;
    /**
     * Whether the action bar and the info button are shown; a tap toggles it through
     * onUserInteractionTap.
     */
    private boolean mShowBars = true;

    /**
     * Last item handed to updateCurrentPhoto. Items are compared by identity, so getting the same
     * object again does not redo the menu, title and rotate buttons.
     */
    private MediaItem mCurrentPhoto = null;

    /**
     * True between onResume and onPause. An empty model finishes this state only while it is true.
     */
    private boolean mIsActive;

    private String mPendingSharePath;

    /**
     * Set in onCreateActionBar. Until then every menu updater returns at once.
     */
    private Menu mMenu;

    /**
     * Handler bound to the GL root. onCreate creates it, and deletePhoto and deletePhoto2 replace
     * it, each time with the same message switch.
     */
    private Handler mHandler;

    /**
     * Cleared by hideInfoLayout, toggleInfoLayout and resetInfoLayout. It is set to true only in
     * the finally block of updateImageInfo, which runs when the layout is opened.
     */
    private boolean isShowInfo = false; // 记录Info Layout是否展开;
    /**
     * Info panel and bar controls, all looked up in the main activity's view tree during onCreate.
     */
    private RelativeLayout infoLayout;
    private TextView image_title;
    private Animation infoAnimation;
    private View btnInfo_Container = null;
    private View btnInfo = null;
    private View rightRotate = null;
    private View leftRotate = null;
    private View mButtonFullScreen = null;

    /**
     * Host used by saveToSDCard for the SD card dialog. The export and save-to-SD menu cases set
     * it before the permission check, so the later permission result can reuse it.
     */
    private MyDeviceActivity myDeviceActivity;
    /**
     * Two-thread pool for HD downloads, created lazily by initThreadPool and shut down in
     * onDestroy.
     */
    private ThreadPoolExecutor executor;
    /**
     * HD tasks that are queued or running. The list is synchronized because pool threads remove
     * their own task. Because DownloadHDImageTask defines equals, contains() catches a repeat
     * request for the same photo.
     */
    private List<DownloadHDImageTask> taskRecord = Collections
            .synchronizedList(new ArrayList<PhotoPage.DownloadHDImageTask>());
    /**
     * Holds at most 10 waiting HD tasks. On overflow the rejection handler in initThreadPool drops
     * the oldest one.
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(10);

    /**
     * What this page needs from its photo source on top of PhotoView.Model: current position,
     * jumping to a path and index, pause and resume, and an empty check. The one implementation
     * built here is PhotoDataAdapter.
     */
    public static interface Model extends PhotoView.Model {
        public int getCurrentIndex();

        public MediaItem getCurrentMediaItem();

        public void setCurrentPhoto(String path, int index);

        public void resume();

        public void pause();

        public boolean isEmpty();
    }

    /**
     * URL-decodes the path, for example "a%20b.jpg" to "a b.jpg", and builds a MediaList around
     * that file. As a side effect it assigns the result to mMediaList.
     */
    public MediaList generateMediaList(String path) {
        try {
            Log.i(TAG, "encodeURIPath:" + path + ", path=" + URLDecoder.decode(path, "UTF-8"));
            File f = new File(URLDecoder.decode(path, "UTF-8"));
            // The path does not resolve to a file, so it is appended to the mail attachment
            // provider prefix. getMailAttachedFile skips the display-name query for that prefix
            // and writes a local JPEG.
            if (!f.exists()) {
                //为了可以打开内置SD卡为了兼容Email中的附件这两种情况
                f = getMailAttachedFile(
                        mGalleryInterface.getAndroidContext(),
                        Uri.parse("content://com.android.email.attachmentprovider" + path));
                // When neither the file nor an attachment copy exists, the method shows a toast
                // and returns null; mMediaList is left as it was.
                if (f == null || !f.exists()) {
                    Toast.makeText(mApplication, R.string.photo_not_exists,
                            Toast.LENGTH_LONG).show();
                    return null;
                }
            }

            // The open type comes from the MIME type of the original path string, not from the
            // resolved file.
            int currentType = MimeTypeUtils
                    .getOpenType(MimeTypeUtils.getMimeType(path));
            mMediaList = new MediaList(mApplication.getWdFileManager(), f,
                    currentType, mGalleryInterface.getAndroidContext());
            // initMediaData receives the resolved file, so the list is set up from the file that
            // exists locally.
            mMediaList.initMediaData(f, mApplication);
        } catch (Exception e) {
            Log.i(TAG, "e = " + e);
        }

        return mMediaList;
    }

    @Override
    public void onCreate(Bundle data, Bundle restoreState) {
        // All setup runs inside one try. If a step throws, the rest is skipped, the error is
        // logged, and only the dialog host assignment after the catch still runs.
        try {
            singlePhotoMenu = new AppSinglePhotoMenuHelper(
                    mGalleryInterface.getMainActivity(), true);
            mActionBar = mGalleryInterface.getActionBarHelper();

            // Makes the action bar translucent, enables home-as-up and blanks the icon; this is
            // skipped when there is no helper or no platform action bar.
            if (mActionBar != null) {
                Drawable bg = mGalleryInterface.getResources().getDrawable(R.drawable.actionbar_translucent);
                mActionBar.setBackgroundDrawable(bg);

                Activity mainActivity = mGalleryInterface.getMainActivity();
                if (mainActivity != null) {
                    ActionBar ab = mainActivity.getActionBar();
                    if (ab != null) {
                        mActionBar.setDisplayHomeAsUpEnabled(true);
                        ab.setIcon(new ColorDrawable(mainActivity.getResources().getColor(
                                android.R.color.transparent)));
                    }
                }
            }

            infoLayout = (RelativeLayout) mGalleryInterface.getMainActivity().findViewById(R.id.info_layout);
            btnInfo_Container = mGalleryInterface.getMainActivity().findViewById(R.id.btn_info_container);
            btnInfo = mGalleryInterface.getMainActivity().findViewById(R.id.btn_info);
            // The info, rotate and close buttons all share btnInfoListener, which tells them apart
            // by view id.
            btnInfo.setOnClickListener(btnInfoListener);

            leftRotate = mGalleryInterface.getMainActivity().findViewById(R.id.left_rotate_btn);
            leftRotate.setOnClickListener(btnInfoListener);

            rightRotate = mGalleryInterface.getMainActivity().findViewById(R.id.right_rotate_btn);
            rightRotate.setOnClickListener(btnInfoListener);

            mButtonFullScreen = mGalleryInterface.getMainActivity().findViewById(R.id.full_screen_bt);
            // The full-screen button is only wired when the layout has it.
            if (mButtonFullScreen != null) {
                mButtonFullScreen.setOnClickListener(mButtonFullScreenClickListener);
            }

            mGalleryInterface.getMainActivity().findViewById(R.id.info_close).setOnClickListener(btnInfoListener);

            image_title = (TextView) mGalleryInterface.getMainActivity().findViewById(
                    R.id.image_name);
            mPhotoView = new PhotoView(mGalleryInterface);
            mPhotoView.setPhotoTapListener(this);
            // The PhotoView becomes the only child of mRootPane, and mRootPane's onLayout sizes it
            // to the whole pane.
            mRootPane.addComponent(mPhotoView);
            mApplication = (WdFilesApplication) mGalleryInterface.getMainActivity()
                    .getApplication();
            // When the uid matches PhotoViewerActivity's key, the photos come from the
            // application's play list rather than from a path.
            String uid = data.getString("PhotoBrowserActivity.uid");
            String photoViewActivityKey = PhotoViewerActivity.UID;
            if (StringUtils.isEquals(uid, photoViewActivityKey)) {
                mMediaList = mApplication.getPlayList(true);
                Log.i(TAG, "2onCreate.mMediaList:" + mMediaList);
            }

            // A play-list start continues at the list's stored index and marks it as selected.
            if (mMediaList != null) {
                mCurrentIndex = mMediaList.getCurrentIndex();
                mMediaList.setSelection(mCurrentIndex);
            }

            // The URI string and the item path are a second source of photos, used only when no
            // play list was found.
            String uriPath = data.getString("photo.viewer.uri");
            Uri uri = null;
            if (uriPath != null) {
                uri = Uri.parse(uriPath);
            }

            String path = data.getString(KEY_MEDIA_ITEM_PATH);
            Log.i(TAG, "uri:" + uri + ", uriPath:" + path);

            if (null == mMediaList) {
                // An explicit item path is preferred; the URI's still-encoded path is the
                // fallback, and it is decoded below.
                if (null == path && null != uri) {
                    path = uri.getEncodedPath();
                }

                if (null != path) {
                    File file = new File(URLDecoder.decode(path, "UTF-8"));
                    // 处理名称中包含％的文件路径
                    if (!file.exists() && null != uri && null != uri.toString()) {
                        String uriString = uri.toString();
                        if (uriString.startsWith("content://gmail-ls/")
                                || uriString.startsWith("content://com.android.email.attachmentprovider")) {
                            File f = PhotoPage.this.getMailAttachedFile(
                                    mApplication, uri);
                            // If the attachment copy fails, path stays as it was, and
                            // generateMediaList then tries the attachment route again.
                            if (null != f && f.exists()) {
                                path = f.getAbsolutePath();
                            }
                        } else {
                            path = FileUtils.getSharePath(
                                    mGalleryInterface.getMainActivity(),
                                    uri);
                        }
                    }
                    mMediaList = generateMediaList(path);
                    if (mMediaList != null) {
                        mCurrentIndex = mMediaList.getCurrentIndex();
                    }
                }
            }

            // Neither source gave a list, so the page leaves through the back action.
            if (null == mMediaList) {
                super.onBackPressed();
                return;
            }

            // Publishes the list to the gallery and records it in the activity tab. The tab view
            // is refreshed only when the host is MyDeviceActivity.
            mGalleryInterface.setMediaList(mMediaList);
            mMediaList.addToActivityTab();

            if (mGalleryInterface.getMainActivity() instanceof MyDeviceActivity) {
                ((MyDeviceActivity) mGalleryInterface.getMainActivity()).refreshActivityTab();
            }
            // The adapter starts at the full path and index of the current photo.
            PhotoDataAdapter model = new PhotoDataAdapter(mGalleryInterface, mPhotoView,
                    mMediaList, mMediaList.getFullpath(mCurrentIndex), mCurrentIndex);

            mModel = model;
            mPhotoView.setModel(mModel);
            // Sets the initial result so a caller gets the start index even if the user never
            // swipes.
            mResultIntent.putExtra(KEY_INDEX_HINT, mCurrentIndex);
            setStateResult(Activity.RESULT_OK, mResultIntent);
            // Registers for cast connection callbacks and pushes the first photo, which sendImage
            // does only when a receiver is ready.
            mCastMgr.setConsumer(this);
            sendImage(mMediaList.getData(mCurrentIndex));

            // The same four callbacks are attached again in deletePhoto and deletePhoto2 to each
            // new adapter, so a change here must be made in all three places.
            model.setDataListener(new PhotoDataAdapter.DataListener() {
                @Override
                public void onPhotoChanged(int index, String item) {
                    Log.i(TAG,
                            "PhotoPage.onPhotoChanged:" + mModel.getCurrentMediaItem().getName());
                    // Sends the new photo to the cast receiver before mCurrentIndex changes.
                    // sendImage takes the index as a parameter, so the order does not affect what
                    // is sent.
                    sendImage(mMediaList.getData(index));

                    mCurrentIndex = index;

                    mMediaList.addToActivityTab(mCurrentIndex);
                    if (mGalleryInterface.getMainActivity() instanceof MyDeviceActivity) {
                        ((MyDeviceActivity) mGalleryInterface.getMainActivity())
                                .refreshActivityTab();
                    }

                    // The HD progress bar is hidden on every page change, and the HD menu is then
                    // recomputed for the new index.
                    mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR);// dismiss
                                                                                     // tips
                                                                                     // bar
                    setHDMenuStatus();// update HD Menu

                    // The item path is added only when the adapter supplies one; otherwise it is
                    // removed so the result does not carry the previous photo's path.
                    mResultIntent.putExtra(KEY_INDEX_HINT, index);
                    if (item != null) {
                        mResultIntent.putExtra(KEY_MEDIA_ITEM_PATH, item
                                .toString());

                        MediaItem photo = mModel.getCurrentMediaItem();
                        if (photo != null) {
                            updateCurrentPhoto(photo);
                        }
                    } else {
                        mResultIntent.removeExtra(KEY_MEDIA_ITEM_PATH);
                    }

                    setStateResult(Activity.RESULT_OK, mResultIntent);

                    // Copies the index back into the list. saveToSDCard, the share path and
                    // DownloadHDImageTask read the position from mMediaList, not from
                    // mCurrentIndex.
                    mMediaList.setCurrentIndex(index);
                    mMediaList.setSelection(index);
                }

                // After loading, the index is read back from the list. An empty model while the
                // page is active finishes this state; an inactive page is left alone.
                @Override
                public void onLoadingFinished() {
                    GalleryUtils.setSpinnerVisibility(mGalleryInterface
                            .getMainActivity(), false);
                    Log.i(TAG, "PhotoPage.onLoadingFinished:");
                    mCurrentIndex = mMediaList.getCurrentIndex();
                    if (!mModel.isEmpty()) {
                        MediaItem photo = mModel.getCurrentMediaItem();
                        if (photo != null) {
                            updateCurrentPhoto(photo);
                            setHDMenuStatus();
                        }
                    } else if (mIsActive) {
                        mGalleryInterface.getStateManager().finishState(
                                PhotoPage.this);
                    }
                }

                @Override
                public void onLoadingStarted() {
                    GalleryUtils.setSpinnerVisibility(mGalleryInterface
                            .getMainActivity(), true);
                }

                // A newly decoded image can change whether HD exists or is downloaded, so the HD
                // menu is recomputed.
                @Override
                public void onPhotoAvailable(long version, boolean fullImage) {
                    Log.i(TAG, "PhotoPage.onPhotoAvailable:");
                    setHDMenuStatus();
                }
            });

            // Messages run through a SynchronizedHandler bound to the GL root. Worker threads send
            // codes here instead of touching toasts or views themselves.
            mHandler = new SynchronizedHandler(mGalleryInterface.getGLRoot()) {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case MSG_HIDE_BARS:
                            hideBars();
                            break;
                        case MSG_SHOW_START_DOWNLOADING_HDIMAGE_TOAST:
                            Toast.makeText(mApplication,
                                    R.string.start_download_hdimage, Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case MSG_SHOW_DOWNLOAD_HDIMAGE_PROGRESSBAR:
                            mGalleryInterface.showHDImageLoadingProgress(true);
                            break;
                        case MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR:
                            mGalleryInterface.showHDImageLoadingProgress(false);
                            break;
                        case MSG_SHOW_HDIMAGE_ALREADY_LOAD:
                            Toast.makeText(mApplication,
                                    R.string.hd_file_alread_load, Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        default:
                            throw new AssertionError(message.what);
                    }
                }
            };
            // Tells the PhotoView which list path is open.
            mPhotoView.setOpenedItem(mMediaList.getListPath());

            Log.i(TAG, "onCreate() ==========> end of ");

            // Starts with the info panel hidden and isShowInfo false.
            resetInfoLayout(); // 初始化infolayout;
        } catch (Exception e) {
            Log.e(TAG, "onCreate failed. ", e);

        }

        // Outside the try, so it also runs after a failed setup. It sends MyDeviceActivity's
        // dialogs to this main activity, and onDestroy clears it again.
        MyDeviceActivity myDeviceActivity = ((WdFilesApplication) mGalleryInterface.getMainActivity()
                .getApplicationContext()).getMyDeviceActivity();
        if (myDeviceActivity != null) {
            myDeviceActivity.setActivityToShowDialogOn(mGalleryInterface.getMainActivity());
        }
    }

    /*
     * 向设置标题
     */
    private void setTitle(String title, String info) {
        // A null title returns early, so the info text is not updated either.
        if (title == null) {
            return;
        }

        Log.i(TAG, "mActionBar.setTitle:" + title);

        if (mActionBar != null) {
            // Concatenating with "" passes a String to setTitle.
            mActionBar.setTitle("" + title);
        }

        // The date text goes on the info button only when that view is a RobotoRegularTextView.
        if (btnInfo instanceof RobotoRegularTextView) {
            ((RobotoRegularTextView) btnInfo).setText(info);
        }

        if (image_title != null) {
            image_title.setText(title);
        }
    }

    // Share link refresh; currently does nothing.
    private void updateShareURI(String path) {
    }

    /**
     * Refreshes everything tied to the shown item: menu visibility, rotate buttons, title with its
     * created or modified date, and share path.
     */
    private void updateCurrentPhoto(MediaItem photo) {

        Log.i(TAG, "updateCurrentPhoto: menu operation, title, share URI and media item.");
        // Returns early for the same object, so repeat listener calls for one photo do no work. A
        // null photo is stored and then returns.
        if (mCurrentPhoto == photo) {
            return;
        }
        mCurrentPhoto = photo;
        if (mCurrentPhoto == null) {
            return;
        }
        updateMenuOperations();
        showRotateBtn();

        setTitle(photo.getName(), getCurrentDate());
        updateShareURI(photo.getPath());

    }

    /**
     * Does nothing when the index is already shown; otherwise the model moves, and the move comes
     * back through onPhotoChanged.
     */
    public void jumpToIndex(int index) {
        if (mCurrentIndex == index)
            return;
        mModel.jumpTo(index);
    }

    /**
     * Sets which actions are visible for the current photo. Each item is looked up by id and
     * skipped if the inflated menu does not have it.
     */
    private void updateMenuOperations() {
        if (mMenu == null)
            return;

        MenuItem itemSaveToSD = mMenu
                .findItem(R.id.single_menu_sub_savetosdcard);
        if (itemSaveToSD != null) {
            // Save-to-SD is hidden whenever menu operations are refreshed.
            itemSaveToSD.setVisible(false);
        }

        MenuItem item = mMenu.findItem(R.id.action_slideshow);
        if (item != null) {
            // See canDoSlideShow: the slideshow is hidden only for a list of exactly one photo.
            item.setVisible(canDoSlideShow());
        }

        item = mMenu.findItem(R.id.single_menu_sub_email);
        if (item != null) {
            item.setVisible(canDoShare());
        }

        // Zoom-out is hidden on phones.
        if (DisplayUtils.isPhone(mApplication)) {
            MenuItem zoomout = mMenu.findItem(R.id.action_zoomout);
            if (zoomout != null) {
                zoomout.setVisible(false);
            }
        }

        item = mMenu.findItem(R.id.single_menu_chromecast);
        if (item != null) {
            // The host is cast to PhotoViewerActivity for the cast visibility flag. The icon shows
            // whether a receiver is ready.
            item.setVisible(((PhotoViewerActivity) mGalleryInterface
                    .getMainActivity()).enableChromCastMenu());
            item.setIcon(mCastMgr.isReady() ? R.drawable.ic_cast_connected
                    : R.drawable.ic_cast_disconnected);
        }

        item = mMenu.findItem(R.id.single_menu_delete);
        if (item != null) {
            item.setVisible(canDoDelete());
        }

        if (mCurrentPhoto == null)
            return;
    }

    /**
     * Enables and checks the slideshow item together. The item is cached in the field item and
     * looked up again only after onCreateActionBar clears it.
     */
    private void updateSlideShowMenu(boolean enabled) {// if loading start, then
                                                       // slideshow is false; if
                                                       // loading finished, then
                                                       // slideshow is true;
        if (mMenu == null)
            return;
        if (item == null) {
            item = mMenu.findItem(R.id.action_slideshow);
        }

        if (item != null) {
            item.setEnabled(enabled);
            item.setChecked(enabled);

        }

        if (mCurrentPhoto == null)
            return;
    }

    /**
     * Cached slideshow MenuItem for updateSlideShowMenu, reset to null whenever the menu is
     * recreated.
     */
    MenuItem item = null;

    /**
     * Shows or hides the HD item and picks its icon for the current photo. The HD task calls it
     * from a pool thread, so the menu change is posted to the UI thread.
     */
    private void setHDMenuStatus() {
        try {
            if (mMenu == null)
                return;

            final MenuItem item = mMenu.findItem(R.id.action_showHD);// Get the
                                                                     // MenuItem

            if (mCurrentPhoto == null)
                return;

            if (null == mMediaList || item == null) {
                return;
            }

            final int index = mCurrentIndex;
            final WdActivity activity = mMediaList
                    .getCurrentWdActivity(mCurrentIndex);

            // Points the activity at its cache file before the status query, so getHDMenuStatus
            // can check the file that a download would write.
            activity.setDownloadedFile(WdActivityManagerImpl.getInstance()
                    .generateCacheFile(activity));

            // status[0] means HD is available and status[1] means it is not yet downloaded. A
            // VirtualMediaData item always counts as having HD.
            boolean[] status = mMediaList.getHDMenuStatus(activity);
            status[0] = status[0] || (mMediaList.getData(index) instanceof VirtualMediaData);

            if (status == null || status.length < 2)
                return;

            // Index was captured before posting. If the user moved on before the runnable runs,
            // the item shows the plain selector icon.
            mGalleryInterface.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        item.setEnabled(true);
                        if (!status[0]) {// not has HD Image
                            item.setVisible(false);
                            return;
                        }

                        item.setVisible(status[0]);

                        if (index == mCurrentIndex) {

                            // Example: HD available and not downloaded gives the selector icon;
                            // available and downloaded gives the done icon; not available hides
                            // the item.
                            if (status[1]) {// not has downloaded
                                item.setIcon(R.drawable.ic_menu_hd_selector);
                            } else {
                                item.setIcon(R.drawable.ic_menu_hd_done_up);
                            }

                        } else {
                            item.setIcon(R.drawable.ic_menu_hd_selector);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "updateHDMenuStatus exception ", e);
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "setHDMenuStatus exception ", e);
        }
    }

    /**
     * True unless the list holds exactly one photo. With 1 photo it is false; with 0, 5 or no list
     * it is true.
     */
    private boolean canDoSlideShow() {
        if (mMediaList == null || mMediaList.getList() == null
                || mMediaList.getList().size() != 1) {
            return true;
        }
        return false;
    }

    /**
     * Share needs a writable, non-root file on a device that supports sharing, and no demo mode.
     * Any exception, such as an index outside the list, gives false.
     */
    private boolean canDoShare() {
        try {
            MediaData mediaData = mMediaList.getList().get(mCurrentIndex);
            Device device = mediaData.getWdActivity().getDevice();
            boolean sharingReadOnly = false;

            WdFile wdFile = mMediaList.getWdFile(mCurrentIndex);
            if (wdFile != null) {
                // The file system lookup passes null, and read-only is decided by the file's full
                // path.
                sharingReadOnly = wdFile.isRoot()
                        || mApplication.getWdFileManager().getWdFileSystem(null).isReadOnly(
                                wdFile.fullPath);
            }

            return !sharingReadOnly && device.isSharingSupported()
                    && !mApplication.mIsDemo.get();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * With no WdFile, delete is allowed. Otherwise root files, files flagged read-only and
     * read-only paths are refused.
     */
    private boolean canDoDelete() {
        WdFile wdFile = mMediaList.getWdFile(mCurrentIndex);
        return !(wdFile != null && (wdFile.isRoot() || wdFile.isReadOnly || mApplication
                .getWdFileManager().getWdFileSystem(null).isReadOnly(
                        wdFile.fullPath)));
    }

    // The bars are not hidden automatically.
    private void refreshHidingMessage() {
    }

    /**
     * Does nothing without an action bar. Showing or hiding the bars also closes the info panel.
     */
    private void showBars() {
        if (mActionBar != null) {
            mShowBars = true;
            mActionBar.show();
            btnInfo_Container.setVisibility(View.VISIBLE);
            hideInfoLayout();// hide the dialog layout
        }
    }

    private void hideBars() {
        if (mActionBar != null) {
            mShowBars = false;
            mActionBar.hide();
            btnInfo_Container.setVisibility(View.GONE);
            hideInfoLayout();

        }
    }

    /**
     * The rotate buttons act on the cast receiver, so they are visible only while it is ready.
     */
    private void showRotateBtn() {
        if (mCastMgr.isReady()) {
            leftRotate.setVisibility(View.VISIBLE);
            rightRotate.setVisibility(View.VISIBLE);
        } else {
            leftRotate.setVisibility(View.GONE);
            rightRotate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUserInteraction() {
        showBars();
    }

    /**
     * A tap toggles the bars. Hiding also drops any queued MSG_HIDE_BARS so the bars are not
     * hidden a second time.
     */
    public void onUserInteractionTap() {
        if (mShowBars) {
            hideBars();
            mHandler.removeMessages(MSG_HIDE_BARS);
        } else {
            showBars();
            refreshHidingMessage();
        }
    }

    @Override
    public void onUserInteractionBegin() {
        showBars();
        refreshHidingMessage();
    }

    @Override
    public void onUserInteractionEnd() {
        // Only an active page refreshes the hide message.
        if (mIsActive) {
            refreshHidingMessage();
        }
    }

    @Override
    public void hidePathInfo() {
        hideInfoLayout(); // 隐藏info layout dialog;
    }

    /**
     * A status of 0 enables the slideshow item; any other status disables it.
     */
    @Override
    public void onLoadStatusChange(int status) {
        updateSlideShowMenu(status == 0);
    }

    @Override
    protected void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu is inflated again each time. The cached slideshow item is cleared and visibility,
     * the HD state and the rotate buttons are refreshed against the new menu.
     */
    @Override
    protected boolean onCreateActionBar(Menu menu) {
        MenuInflater inflater = mGalleryInterface.getMainActivity()
                .getMenuInflater();
        inflater.inflate(R.menu.photo, menu);

        if (mPendingSharePath != null) {
            updateShareURI(mPendingSharePath);
        }
        mMenu = menu;
        item = null;
        mShowBars = true;
        updateMenuOperations();
        setHDMenuStatus();
        showRotateBtn();
        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {

        // A missing model or current item still returns true, so the selection counts as consumed.
        if (mModel == null)
            return true;
        MediaItem current = mModel.getCurrentMediaItem();
        if (current == null)
            return true;
        int currentIndex = mModel.getCurrentIndex();
        Intent intent = null;
        String path = current.getPath();
        if (mMediaList != null) {
            // The list's index is synced to the model before dispatch, because several actions
            // read the position from the list.
            mMediaList.setCurrentIndex(currentIndex);
        }

        switch (item.getItemId()) {
            case R.id.action_showHD:
                // Stores the photo's activity for showHDImage. When permission is missing, the
                // request is started here, and onStateResult calls getHDImage once access is
                // granted.
                activity = mMediaList.getCurrentWdActivity(currentIndex);
                if (isPermissionsCheckDone(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_DOWNLOAD_HD)) {
                    showHDImage();
                }
                break;

            case R.id.single_menu_chromecast:
                ((PhotoViewerActivity) mGalleryInterface.getMainActivity())
                        .showCastDevicesDialog(mGalleryInterface
                                .getMainActivity());
                break;

            case android.R.id.home:
                // Hides the HD progress bar, then finishes the whole host activity.
                mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR);
                mGalleryInterface.getMainActivity().finish();
                return true;
            case R.id.action_zoomout:
                onBackPressed();
                break;
            case R.id.single_menu_slidesetting:
                intent = new Intent(mGalleryInterface.getMainActivity(),
                        SlideshowSettingActivity.class);
                mGalleryInterface.getMainActivity().startActivity(intent);
                break;
            case R.id.action_slideshow: {
                mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR);
                // The slideshow starts only for an item that is available locally; otherwise only
                // the progress bar is hidden.
                if (!current.isLocaled()) {
                    break;
                }
                Toast.makeText(mGalleryInterface.getMainActivity(),
                        R.string.StartingSlideshow, Toast.LENGTH_SHORT).show();
                hideBars();

                Bundle data = new Bundle();
                data.putString(KEY_MEDIA_SET_PATH, mMediaList.getListPath());
                data.putString(KEY_MEDIA_ITEM_PATH, path);
                // SlideshowPage gets the list path, the item path, the index and repeat=true. Its
                // result returns to onStateResult under REQUEST_SLIDESHOW.
                data.putInt("photo-index", currentIndex);
                data.putBoolean("repeat", true);
                mGalleryInterface.getStateManager().startStateForResult(
                        SlideshowPage.class, REQUEST_SLIDESHOW, data);
                break;
            }

            case R.id.single_menu_delete: {
                deleteFile();
                break;
            }

            case R.id.action_info:
                toggleInfoLayout();
                break;
            case R.id.single_menu_export:
            case R.id.single_menu_sub_savetosdcard:
                // Sets the dialog host before the permission check, so saveToSDCard can use it now
                // or after the permission result.
                myDeviceActivity = ((WdFilesApplication) mGalleryInterface.getMainActivity()
                        .getApplicationContext()).getMyDeviceActivity();
                if (isPermissionsCheckDone(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_SAVE_TO_SDCARD)) {
                    saveToSDCard();
                    WDAnalytics.logEvent("SaveToMobileClicked");
                }
                break;
            case R.id.single_menu_sub_email:
            // Email and contact need a local file first; onOptionsItemSelected finds or downloads
            // one.
            case R.id.single_menu_sub_contact:
                return onOptionsItemSelected(item);

            default:
                return false;
        }

        return true;
    }

    /**
     * Returns true when storage access is already there. Otherwise it starts a request tagged with
     * code and returns false, and onStateResult repeats the action on the download-HD and
     * save-to-SD codes.
     */
    private boolean isPermissionsCheckDone(int code) {
        // On Android 11 and later, all-files access or legacy storage is enough. Otherwise a
        // dialog offers the system screen for all-files access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                return true;
            } else if (Environment.isExternalStorageLegacy()) {
                return true;
            } else {
                DialogUtils.showPermissionConfirmationDialog(
                    ((PhotoViewerActivity) mGalleryInterface),
                    mGalleryInterface.getMainActivity().getResources().getString(R.string.all_files_permission_info),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.setData(Uri.parse("package:" + "com.selrovik.wd2go"));
                                ((PhotoViewerActivity) mGalleryInterface
                                        .getMainActivity())
                                        .startActivityForResult(intent, code);
                            } catch (Exception ex) {
                                // ignored
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mGalleryInterface
                    .getMainActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ((PhotoViewerActivity) mGalleryInterface.getMainActivity())
                        .checkAndRequestPermission(code);
                return false;
            }
        }
        return true;
    }

    /**
     * Prefers the photo's full path, then its cache path. If neither file exists it returns
     * without a dialog.
     */
    public void saveToSDCard() {
        int currentIndex = mMediaList.getCurrentIndex();
        String path = mMediaList.getFullpath(currentIndex);
        if (path == null || !new File(path).exists()) {
            path = mMediaList.getCachedPath(mMediaList.getCurrentIndex());
        }
        if (path == null || !new File(path).exists()) {
            return;
        }

        // The SD card dialog uses the MyDeviceActivity stored by onItemSelected and is anchored to
        // the info layout.
        new SDCardDialog(myDeviceActivity, path).showWindow(infoLayout, true);
    }

    public void showHDImage() {
        // Requires the activity field set by onItemSelected. If the HD file is already downloaded,
        // only a toast is shown.
        activity.setDownloadedFile(WdActivityManagerImpl.getInstance().generateCacheFile(activity));

        if (mMediaList != null && mMediaList.isHDImageDownload(activity)) {
            mHandler.sendEmptyMessage(MSG_SHOW_HDIMAGE_ALREADY_LOAD);
            return;
        }
        // start download HD photo
        getHDImage();
    }

    /**
     * Asks for confirmation before deleting the current photo. On OK it starts the delete loader
     * on the device, writes a reload flag, then removes the photo from this page with deletePhoto.
     */
    public void deleteFile() {
        WdFile file = mMediaList.getWdFile(mModel.getCurrentIndex());
        final MyDeviceActivity myDeviceActivity = ((WdFilesApplication) mGalleryInterface
                .getMainActivity().getApplicationContext()).getMyDeviceActivity();
        // Clears any pending action on MyDeviceActivity before the dialog opens; both buttons
        // clear it again.
        myDeviceActivity.clearCurrentAction();
        final List<WdFile> copySelectedWdFile = new ArrayList<WdFile>();
        copySelectedWdFile.add(file);
        DialogInterface.OnClickListener onClickOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dia, int width) {
                try {
                    getDeleteFilesLoader(copySelectedWdFile).execute();
                    myDeviceActivity.setEditEnable(false);
                    myDeviceActivity.clearCurrentAction();
                    dia.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, "showConfirmation->ok", e);
                }
                // Written outside the try, so the reload flag is set even if starting the loader
                // threw.
                myDeviceActivity.getSharedPreferences(
                        "RELOAD_MEDIA_AFTER_DELETE",
                        Context.MODE_PRIVATE).edit()
                        .putBoolean("RELOAD_PHOTO", true)
                        .commit();
                deletePhoto();
            }
        };

        DialogInterface.OnClickListener onClickNo = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dia, int width) {
                try {
                    myDeviceActivity.setEditEnable(false);
                    myDeviceActivity.clearCurrentAction();
                    dia.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, "showConfirmation->cancel", e);
                }
            }
        };
        // The confirmation text names the device that holds the file.
        String msg = myDeviceActivity.getString(R.string.confirm_delete_clipped_from_nas, copySelectedWdFile.get(0)
                .getDevice().deviceName);

        DialogUtils.makeConfirmDialogExt(
                mGalleryInterface.getMainActivity(),
                mApplication.getString(R.string.btn_title_showfiles), msg,
                onClickOk, onClickNo).show();
    }

    private DeleteFilesLoader getDeleteFilesLoader(List<WdFile> wdFiles) {
        final MyDeviceActivity myDeviceActivity = ((WdFilesApplication) mGalleryInterface
                .getMainActivity().getApplicationContext()).getMyDeviceActivity();
        return new DeleteFilesLoader(myDeviceActivity, wdFiles);
    }

    /**
     * Removes the current photo locally and rebuilds list, model, listener and handler. Example
     * with 5 photos: at index 4 the photo is removed and index becomes 3; at index 2 the index
     * stays 2 and shows the photo that was at 3.
     */
    public void deletePhoto() {
        String path = null;
        int currentIndex = 0;
        int size = mMediaList.getSize();
        // When the photo is the last one, the play list is cleared, and a PhotoViewerActivity host
        // is finished.
        if (1 == size) {
            mApplication.setMediaList(null, true);
            if (mGalleryInterface.getMainActivity() instanceof PhotoViewerActivity) {
                mGalleryInterface.getMainActivity().finish();
            }
            return;
        }

        List<MediaData> lst = null;
        if (mCurrentIndex == size - 1) {
            // path is only used to derive the new list path from its parent folder, so a neighbour
            // of the removed photo is used.
            path = mMediaList.getFullpath(mCurrentIndex - 1);
            currentIndex = mCurrentIndex - 1;
        } else {
            path = mMediaList.getFullpath(mCurrentIndex + 1);
            currentIndex = mCurrentIndex;
        }
        lst = mMediaList.getList();
        // The current entry is removed from the old list's items, which then become the content of
        // a new image MediaList with the my-device tab index.
        lst.remove(mCurrentIndex);

        mCurrentIndex = currentIndex;
        mMediaList = new MediaList(mApplication.getWdFileManager(), MimeTypeUtils.OPEN_IMAGE, mGalleryInterface.getAndroidContext());

        mMediaList.setList(lst);
        mMediaList.setCurrentIndex(mCurrentIndex);
        mMediaList.setSelection(mCurrentIndex);
        mMediaList.setListPath(FileUtils.getParent(path));
        mMediaList.setTabIndex(MediaList.TAB_INDEX_MY_DEVICE);
        // The new list is published to the application and the gallery; deletePhoto2 on another
        // page reads it back from the application.
        mApplication.setMediaList(mMediaList, true);
        mGalleryInterface.setMediaList(mMediaList);

        mMediaList.addToActivityTab();
        if (mGalleryInterface.getMainActivity() instanceof MyDeviceActivity) {
            ((MyDeviceActivity) mGalleryInterface.getMainActivity())
                    .refreshActivityTab();
        }
        PhotoDataAdapter model = new PhotoDataAdapter(mGalleryInterface, mPhotoView,
                mMediaList, mMediaList.getFullpath(mCurrentIndex), mCurrentIndex);
        // The old model is paused before the swap, and the new one is resumed and positioned
        // before the PhotoView receives it.
        if (mModel != null) {
            mModel.pause();
        }
        mModel = model;
        mModel.resume();
        mModel.setCurrentPhoto(mMediaList.getFullpath(mCurrentIndex), mCurrentIndex);
        mPhotoView.setModel(mModel);
        mResultIntent.putExtra(KEY_INDEX_HINT, mCurrentIndex);
        setStateResult(Activity.RESULT_OK, mResultIntent);

        MediaData md = mMediaList.getData(mCurrentIndex);
        // Sends the photo now at the current index to a ready cast receiver.
        if (mCastMgr.isReady()) {
            mCastMgr.sendImage(md.getName(), getImageUrl(md));
        }

        model.setDataListener(new PhotoDataAdapter.DataListener() {
            @Override
            public void onPhotoChanged(int index, String item) {
                Log.i(TAG,
                        "PhotoPage.onPhotoChanged:"
                                + mModel.getCurrentMediaItem().getName());
                sendImage(mMediaList.getData(index));

                mCurrentIndex = index;

                mMediaList.addToActivityTab(mCurrentIndex);
                if (mGalleryInterface.getMainActivity() instanceof MyDeviceActivity) {
                    ((MyDeviceActivity) mGalleryInterface.getMainActivity())
                            .refreshActivityTab();
                }

                mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR);// dismiss
                                                                                 // tips
                                                                                 // bar
                setHDMenuStatus();// update HD Menu

                mResultIntent.putExtra(KEY_INDEX_HINT, index);
                if (item != null) {
                    mResultIntent.putExtra(KEY_MEDIA_ITEM_PATH, item
                            .toString());

                    MediaItem photo = mModel.getCurrentMediaItem();
                    if (photo != null) {
                        updateCurrentPhoto(photo);
                    }
                } else {
                    mResultIntent.removeExtra(KEY_MEDIA_ITEM_PATH);
                }

                setStateResult(Activity.RESULT_OK, mResultIntent);

                mMediaList.setCurrentIndex(index);
                mMediaList.setSelection(index);
            }

            @Override
            public void onLoadingFinished() {
                GalleryUtils.setSpinnerVisibility(mGalleryInterface
                        .getMainActivity(), false);
                Log.i(TAG, "PhotoPage.onLoadingFinished:");
                mCurrentIndex = mMediaList.getCurrentIndex();
                if (!mModel.isEmpty()) {
                    MediaItem photo = mModel.getCurrentMediaItem();
                    if (photo != null) {
                        updateCurrentPhoto(photo);
                        setHDMenuStatus();
                    }
                } else if (mIsActive) {
                    mGalleryInterface.getStateManager().finishState(
                            PhotoPage.this);
                }

            }

            @Override
            public void onLoadingStarted() {
                GalleryUtils.setSpinnerVisibility(mGalleryInterface
                        .getMainActivity(), true);
            }

            @Override
            public void onPhotoAvailable(long version, boolean fullImage) {
                Log.i(TAG, "PhotoPage.onPhotoAvailable:");
                setHDMenuStatus();
            }
        });

        mHandler = new SynchronizedHandler(mGalleryInterface.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_HIDE_BARS:
                        hideBars();
                        break;
                    case MSG_SHOW_START_DOWNLOADING_HDIMAGE_TOAST:
                        Toast.makeText(mApplication,
                                R.string.start_download_hdimage,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_SHOW_DOWNLOAD_HDIMAGE_PROGRESSBAR:
                        mGalleryInterface.showHDImageLoadingProgress(true);
                        break;
                    case MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR:
                        mGalleryInterface.showHDImageLoadingProgress(false);
                        break;

                    case MSG_SHOW_HDIMAGE_ALREADY_LOAD:
                        Toast.makeText(mApplication,
                                R.string.hd_file_alread_load,
                                Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        throw new AssertionError(message.what);
                }
            }
        };
        // Same final steps as onCreate, then the title and menus are updated at once, because the
        // new adapter may not report a page change for the start photo.
        mPhotoView.setOpenedItem(mMediaList.getListPath());
        resetInfoLayout(); // 初始化infolayout;

        MediaItem photo = mModel.getCurrentMediaItem();
        if (photo != null) {
            updateCurrentPhoto(photo);
            setHDMenuStatus();
        }


        final MyDeviceActivity myDeviceActivity = ((WdFilesApplication) mGalleryInterface
                .getMainActivity().getApplicationContext()).getMyDeviceActivity();
        // On pad layouts where the photo viewer fragment is in use, that fragment's top state is
        // treated as a PhotoPage and rebuilt from the shared play list.
        if (myDeviceActivity.isLandscapePad()
                || (myDeviceActivity.isPortraitPad() && !myDeviceActivity.isLargePad())) {
            PhotoViewerFragment fragment = myDeviceActivity.getMediaFragmentManager().getPhotoViewerFragment();
            if (fragment != null) {
                PhotoPage page = (PhotoPage) fragment.getStateManager().getTopState();
                page.deletePhoto2();
            }
        }
    }

    /**
     * Rebuilds this page from the application's play list, which deletePhoto has just replaced. An
     * empty or missing list finishes a PhotoViewerActivity host.
     */
    public void deletePhoto2() {
        mMediaList = mApplication.getPlayList(true);
        if (null == mMediaList || mMediaList.getSize() == 0) {
            if (mGalleryInterface.getMainActivity() instanceof PhotoViewerActivity) {
                mGalleryInterface.getMainActivity().finish();
            }
            return;
        } else {
            mGalleryInterface.setMediaList(mMediaList);

            if (mGalleryInterface.getMainActivity() instanceof MyDeviceActivity) {
                ((MyDeviceActivity) mGalleryInterface.getMainActivity()).refreshActivityTab();
            }

            // The start index comes from the list, which deletePhoto has already moved off the
            // removed photo.
            mCurrentIndex = mMediaList.getCurrentIndex();
            PhotoDataAdapter model = new PhotoDataAdapter(mGalleryInterface, mPhotoView,
                    mMediaList, mMediaList.getFullpath(mCurrentIndex), mCurrentIndex);
            if (mModel != null) {
                mModel.pause();
            }
            mModel = model;
            mModel.resume();
            mModel.setCurrentPhoto(mMediaList.getFullpath(mCurrentIndex), mCurrentIndex);
            mPhotoView.setModel(mModel);
            mResultIntent.putExtra(KEY_INDEX_HINT, mCurrentIndex);
            setStateResult(Activity.RESULT_OK, mResultIntent);

            MediaData md = mMediaList.getData(mCurrentIndex);
            sendImage(md);

            model.setDataListener(new PhotoDataAdapter.DataListener() {
                @Override
                public void onPhotoChanged(int index, String item) {
                    Log.i(
                            TAG,
                            "PhotoPage.onPhotoChanged:"
                                    + mModel.getCurrentMediaItem().getName());
                    sendImage(mMediaList.getData(index));

                    mCurrentIndex = index;

                    mMediaList.addToActivityTab(mCurrentIndex);
                    if (mGalleryInterface.getMainActivity() instanceof MyDeviceActivity) {
                        ((MyDeviceActivity) mGalleryInterface.getMainActivity())
                                .refreshActivityTab();
                    }

                    mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR);// dismiss
                    // tips
                    // bar
                    setHDMenuStatus();// update HD Menu

                    mResultIntent.putExtra(KEY_INDEX_HINT, index);
                    if (item != null) {
                        mResultIntent.putExtra(KEY_MEDIA_ITEM_PATH, item
                                .toString());

                        MediaItem photo = mModel.getCurrentMediaItem();
                        if (photo != null) {
                            updateCurrentPhoto(photo);
                        }
                    } else {
                        mResultIntent.removeExtra(KEY_MEDIA_ITEM_PATH);
                    }

                    setStateResult(Activity.RESULT_OK, mResultIntent);

                    mMediaList.setCurrentIndex(index);
                    mMediaList.setSelection(index);
                }

                @Override
                public void onLoadingFinished() {
                    GalleryUtils.setSpinnerVisibility(mGalleryInterface
                            .getMainActivity(), false);
                    Log.i(TAG, "PhotoPage.onLoadingFinished:");
                    mCurrentIndex = mMediaList.getCurrentIndex();
                    if (!mModel.isEmpty()) {
                        MediaItem photo = mModel.getCurrentMediaItem();
                        if (photo != null) {
                            updateCurrentPhoto(photo);
                            setHDMenuStatus();
                        }
                    } else if (mIsActive) {
                        mGalleryInterface.getStateManager().finishState(
                                PhotoPage.this);
                    }

                }

                @Override
                public void onLoadingStarted() {
                    GalleryUtils.setSpinnerVisibility(mGalleryInterface
                            .getMainActivity(), true);
                }

                @Override
                public void onPhotoAvailable(long version, boolean fullImage) {
                    Log.i(TAG, "PhotoPage.onPhotoAvailable:");
                    setHDMenuStatus();
                }
            });

            mHandler = new SynchronizedHandler(mGalleryInterface.getGLRoot()) {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case MSG_HIDE_BARS:
                            hideBars();
                            break;
                        case MSG_SHOW_START_DOWNLOADING_HDIMAGE_TOAST:
                            Toast.makeText(mApplication,
                                    R.string.start_download_hdimage,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case MSG_SHOW_DOWNLOAD_HDIMAGE_PROGRESSBAR:
                            mGalleryInterface.showHDImageLoadingProgress(true);
                            break;
                        case MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR:
                            mGalleryInterface.showHDImageLoadingProgress(false);
                            break;

                        case MSG_SHOW_HDIMAGE_ALREADY_LOAD:
                            Toast.makeText(mApplication,
                                    R.string.hd_file_alread_load,
                                    Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            throw new AssertionError(message.what);
                    }
                }
            };
            mPhotoView.setOpenedItem(mMediaList.getListPath());
            resetInfoLayout(); // 初始化infolayout;

            MediaItem photo = mModel.getCurrentMediaItem();
            if (photo != null) {
                updateCurrentPhoto(photo);
                setHDMenuStatus();
            }

        }
    }

    /**
     * Two entries: index 0 saves to the device through startDownloadFile, index 1 is save-as
     * through saveAs. DialogAdapterOnClickListener relies on this order.
     */
    public void showExportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                mGalleryInterface.getMainActivity(),
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(mGalleryInterface.getMainActivity().getResources().getString(R.string.edit_export));
        ArrayAdapter<Map.Entry<Integer, String>> adapter = new ExportDialogAdapter(
                mGalleryInterface.getMainActivity(), R.layout.simple_dialog_list_item);

        Map.Entry<Integer, String> kvp0 = new AbstractMap.SimpleEntry<Integer, String>(R.drawable.mob_icn_export_save_to_device_selector, mGalleryInterface.getMainActivity().getString(
                R.string.save_as_device));

        adapter.add(kvp0);

        Map.Entry<Integer, String> kvp1 = new AbstractMap.SimpleEntry<Integer, String>(R.drawable.mob_icn_export_sd_card_selector,
                mGalleryInterface.getMainActivity().getString(R.string.save_as));
        adapter.add(kvp1);

        builder.setAdapter(adapter, new DialogAdapterOnClickListener());
        builder.show();
    }

    private class ExportDialogAdapter extends ArrayAdapter<Map.Entry<Integer, String>> {

        public ExportDialogAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when there is one. The description view is always hidden, and
            // each entry's key is a drawable id, its value the label.
            View viewItem = convertView;
            if (viewItem == null) {
                LayoutInflater inflater = mGalleryInterface.getMainActivity().getLayoutInflater();
                viewItem = inflater.inflate(R.layout.simple_dialog_list_item, parent,
                        false);
            }

            try {
                TextView text = (TextView) viewItem.findViewById(R.id.text);
                View desc = viewItem.findViewById(R.id.desc);
                desc.setVisibility(View.GONE);
                ImageView icon = (ImageView) viewItem.findViewById(R.id.icon);

                Map.Entry<Integer, String> data = getItem(position);
                icon.setImageResource(data.getKey());
                text.setText(data.getValue());
            } catch (ClassCastException e) {
                // A view that does not have the expected types makes getView return null.
                return null;
            }

            return viewItem;
        }
    }

    private class DialogAdapterOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the position in the adapter, in the order the entries were added.
            if (which == 0) {
                startDownloadFile();
                return;
            } else if (which == 1) {
                saveAs();
            }
        }
    }

    /**
     * Points the file manager at the SD card list with no chosen folder, then opens the move
     * window in save-to-SD mode.
     */
    private void saveAs() {
        MyDeviceActivity myDeviceActivity = ((WdFilesApplication) mGalleryInterface
                .getMainActivity().getApplicationContext())
                .getMyDeviceActivity();
        myDeviceActivity.getWdFileManager().getCurrentList().set(GlobalConstant.MoveType.SDCARD_LIST);
        myDeviceActivity.getWdFileManager().setCurrentSDCardFullPath(null);
        showMoveFileWindow(GlobalConstant.MoveType.SAVE_TO_SDCARD, true);
    }

    public void showMoveFileWindow(int type, boolean exportFile) {
        WdFilesApplication app = (WdFilesApplication) mGalleryInterface
                .getMainActivity().getApplicationContext();
        MyDeviceActivity myDeviceActivity = app.getMyDeviceActivity();

        boolean isSdCardDevice = false;
        if (myDeviceActivity.getCurrentDevice() != null
                && myDeviceActivity.getCurrentDevice().isSDCard()) {
            isSdCardDevice = true;
        }

        // Without a network only an SD card device can continue; otherwise a toast is shown and
        // nothing opens.
        if (!myDeviceActivity.mNetworkConnected.get() && !isSdCardDevice) {
            Toast.makeText(mGalleryInterface.getMainActivity(),
                    R.string.UnableToConnectToInternet, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        MoveFileWindow moveFileWindow = new MoveFileWindow(myDeviceActivity);
        moveFileWindow.updateWindow();
        // The move type is stored on the file manager before the window is shown, anchored to the
        // GL root view.
        myDeviceActivity.getWdFileManager().getMoveType().set(type);
        moveFileWindow.showMoveWindow(mGalleryInterface.getMainActivity()
                .findViewById(R.id.gl_root_view), type,
                exportFile);
    }

    private void startDownloadFile() {
        if (mMediaList == null || mModel == null) {
            return;
        }
        // Downloads the current photo through DownLoadFilesLoader; returns early without a list or
        // model.
        WdFile file = mMediaList.getWdFile(mModel.getCurrentIndex());
        List<WdFile> wdFiles = new ArrayList<WdFile>();
        wdFiles.add(file);
        if (!wdFiles.isEmpty()) {
            getDownloadFilesLoader(wdFiles).execute();
        }
    }

    private DownLoadFilesLoader getDownloadFilesLoader(List<WdFile> wdFiles) {
        final MyDeviceActivity myDeviceActivity = ((WdFilesApplication) mGalleryInterface
                .getMainActivity().getApplicationContext())
                .getMyDeviceActivity();
        return new DownLoadFilesLoader(myDeviceActivity, wdFiles);
    }

    private void getHDImage() {
        try
        {

            // Without connectivity an error dialog is shown and no task is queued.
            if (!mApplication.getWdFileManager().getNetworkManager().hasConnectivity()) {
                DialogUtils.error(
                        mGalleryInterface.getMainActivity(),
                        null,
                        mApplication.getString(R.string.alert_no_network_msg),
                        null);
                return;
            }
            if (mMediaList != null) {
                if (executor == null) {
                    initThreadPool();
                }
                // A new task snapshots the current index and path. Since equals compares those, a
                // second request for a photo that is queued or running is dropped, and the
                // progress bar is shown only for new tasks.
                DownloadHDImageTask task = new DownloadHDImageTask();
                if (!taskRecord.contains(task)) {
                    mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_HDIMAGE_PROGRESSBAR);
                    taskRecord.add(task);
                    executor.execute(task);
                }

            }

        } catch (Exception e) {
            Log.e(TAG, "toGetHDImage exception ", e);
        }

    }

    /**
     * Runs one HD download on the pool and removes itself from taskRecord when it ends. Equality
     * uses the outer page, the index and the download path.
     */
    class DownloadHDImageTask implements Runnable {
        int currentIndex;
        WdActivity activity;
        String downloadPath;
        volatile boolean isCancelled;

        public DownloadHDImageTask() {
            // Fixed at construction, so swiping during the download does not change which photo is
            // fetched.
            currentIndex = mMediaList.getCurrentIndex();
            activity = mMediaList.getCurrentWdActivity(currentIndex);
            if (activity != null) {
                downloadPath = activity.downloadPath;
            }
        }

        @Override
        public void run() {
            try {
                // Runs on a pool thread; the toast and the progress bar go through mHandler so
                // they are shown on the handler's thread.
                if (activity != null && mHandler != null && mMediaList != null) {
                    mHandler.sendEmptyMessage(MSG_SHOW_START_DOWNLOADING_HDIMAGE_TOAST);// Toast
                                                                                        // tips
                    mMediaList.downLoadMediaHDImage(currentIndex,
                            new MediaList.PlaylistHDDownloadListener() {
                                @Override
                                public void onDownloadFinished(String error) {

                                }

                                @Override
                                public void onCached(int index) {

                                }

                                @Override
                                public void onHDDownloadFinished(long version,
                                        String file) {

                                    try {
                                        if (mModel != null) {
                                            // The menu and the adapter are refreshed only if the
                                            // user is still on the downloaded photo; otherwise the
                                            // file just stays on disk.
                                            if (currentIndex == mCurrentIndex) {
                                                setHDMenuStatus();// update HD
                                                                  // Menu
                                                ((PhotoDataAdapter) mModel)
                                                        .onHDDownloadFinished(
                                                                version, file);
                                                // refresh current page;
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG,
                                                "onDownloadFinished exception ",
                                                e);
                                    }

                                }

                                @Override
                                public void popUpError(String errorMessage, String string2) {

                                }

                            });
                }

            } catch (Exception e) {
                Log.e(TAG, "DownloadHDImageTask exception ", e);
            } finally {
                // The task leaves taskRecord once the download call returns or fails, and after
                // that the same photo can be requested again.
                if (taskRecord != null) {
                    taskRecord.remove(this);
                }

                // The progress bar is hidden after each task ends, whether it succeeded or failed.
                mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_HDIMAGE_PROGRESSBAR);
            }
        }

        /**
         * Uses the same fields as equals, so taskRecord lookups stay consistent.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + currentIndex;
            result = prime * result + ((downloadPath == null) ? 0 : downloadPath.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DownloadHDImageTask other = (DownloadHDImageTask) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (currentIndex != other.currentIndex)
                return false;
            if (downloadPath == null) {
                if (other.downloadPath != null)
                    return false;
            } else if (!downloadPath.equals(other.downloadPath))
                return false;
            return true;
        }

        private PhotoPage getOuterType() {
            return PhotoPage.this;
        }
    }

    /**
     * Builds the pool once: two threads that never grow, on the bounded taskQueue. Synchronized so
     * concurrent first calls create only one pool.
     */
    private synchronized void initThreadPool() {
        if (executor == null) {
            ThreadPoolExecutor.DiscardOldestPolicy handler = new ThreadPoolExecutor.DiscardOldestPolicy() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                    // When the queue is full, the oldest waiting task leaves the queue and
                    // taskRecord, so it can be requested again. The new task is then resubmitted.
                    // After shutdown the new task is simply dropped.
                    if (!e.isShutdown()) {
                        Runnable oldest = e.getQueue().poll();
                        if (oldest != null) {
                            taskRecord.remove(oldest);
                        }
                        e.execute(r);
                    }
                }
            };
            executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                    taskQueue, handler);
        }
    }

    /**
     * Finds a local copy of the current photo: full path first, then cache path. With no path at
     * all it downloads the file first; a cache path whose file is missing does nothing. It returns
     * true in every case.
     */
    private boolean onOptionsItemSelected(MenuItem item) {
        try {
            String path = mMediaList.getFullpath(mMediaList.getCurrentIndex());
            if (path == null || !new File(path).exists()) {
                path = mMediaList.getCachedPath(mMediaList.getCurrentIndex());
            }
            if (path == null) {
                new DownloadLoader(mGalleryInterface.getMainActivity(), item)
                        .execute();
            } else {
                File file = new File(path);
                if (file.exists()) {
                    WdActivity activity = mMediaList.getCurrentWdActivity(mMediaList.getCurrentIndex());
                    singlePhotoMenu.onOptionsItemSelected(item, file, activity);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onOptionsItemSelected", e);
        }
        return true;
    }

    /**
     * Downloads the current photo with a progress dialog, then runs the chosen share or contact
     * action on the downloaded file.
     */
    private class DownloadLoader extends
            AsyncLoader<Void, Integer, WdActivity> implements
            WdProgressBarListener {
        MenuItem item;

        public DownloadLoader(Activity ctx, MenuItem item) {
            super(ctx, true);
            this.item = item;
        }

        @Override
        public ProgressDialog getProgressDialog() {

            // The dialog is built once. Dismissing it cancels the task, and Back dismisses it, so
            // Back also cancels.
            if (mDialog == null) {
                mDialog = new ProgressDialog(mActivity);
                mDialog.setTitle(mMessage);

                mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // horizontal
                mDialog.setMax(100);
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancel(true);

                    }
                });
                mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dia, int keyCode,
                            KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dia.dismiss();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            } else {
                mDialog.setTitle(mMessage);
            }
            return mDialog;
        }

        @Override
        protected WdActivity doInBackground(Void... params) {
            WdActivity wdActivity = null;
            try {
                MediaData data = mMediaList.getData(mMediaList
                        .getCurrentIndex());
                wdActivity = data.getWdActivity();
                if (wdActivity != null) {
                    // A file that is already downloaded or local needs no transfer and is handed
                    // over directly.
                    if (wdActivity.isFileDownloaded() || wdActivity.isLocalFile()) {
                        return wdActivity;
                    }

                    WdFile file = data.getWdActivity().getWdFile();
                    // Tags the dialog with the file being downloaded. directlyDownload reports
                    // progress to this listener.
                    mDialog.setTag(file);
                    wdActivity = mWdFileManager.directlyDownload(file, this);
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }

            return wdActivity;
        }

        @Override
        protected void onPostExecute(WdActivity result) {
            super.onPostExecute(result);

            // The menu action runs only when the result has a downloaded file that exists.
            if (result != null) {
                File file = null;
                if ((file = result.getDownloadedFile()) != null
                        && file.exists()) {
                    singlePhotoMenu.onOptionsItemSelected(item, file, result);
                }
            }
        }

        @Override
        public boolean onPrepare(WdActivity wdActivity) {
            publishProgress(FileUtils.toProgress(wdActivity.downloadSize,
                    wdActivity.size));
            // Returning false stops the transfer. That happens when the task is cancelled or
            // connectivity is lost.
            return !(isCancelled() || !(mWdFileManager.getNetworkManager()
                    .hasConnectivity()));
        }

        @Override
        public boolean onProgress(WdActivity wdActivity, long downloadSize) {
            publishProgress(FileUtils.toProgress(downloadSize, wdActivity.size));
            return !(isCancelled() || !(mWdFileManager.getNetworkManager()
                    .hasConnectivity()));
        }

        @Override
        public boolean onCompleted(WdActivity wdActivity) {
            // Completion publishes size over size, that is full progress, and fails only if the
            // task was cancelled meanwhile.
            publishProgress(FileUtils.toProgress(wdActivity.size,
                    wdActivity.size));
            return !isCancelled();
        }

        @Override
        public boolean onFailed(WdActivity wdActivity) {
            return false;
        }

        @Override
        public boolean onWarning(WdActivity wdActivity) {
            return false;
        }

        @Override
        public void onTaskCountUpdate(int count, WdActivity current) {

        }
    }

    @Override
    public void onSingleTapUp(int x, int y) {
        // With a model but no current item the tap is ignored. With a photo the gallery goes full
        // screen before the bars toggle.
        if (mModel != null) {
            MediaItem item = mModel.getCurrentMediaItem();
            if (item == null) {
                return;
            }
            mGalleryInterface.fullScreen();
        }
        onUserInteractionTap();
    }

    /**
     * Request code for the slideshow; onStateResult matches on it.
     */
    private static final int REQUEST_SLIDESHOW = 1;

    @Override
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SLIDESHOW: {
                // The slideshow returns the path and index it stopped at, and the viewer jumps
                // there. The index defaults to 0 when missing.
                if (data == null)
                    break;
                String key = data.getStringExtra(KEY_MEDIA_ITEM_PATH);
                int index = data.getIntExtra("photo-index", 0);
                if (key != null) {
                    mModel.setCurrentPhoto(key, index);
                }
                showBars();
                break;
            }
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_DOWNLOAD_HD: {
                // After the permission screen, the blocked action is repeated only if access is
                // now granted.
                if (isPermissionGranted()) {
                    getHDImage();
                }
            }
                break;
            case GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_SAVE_TO_SDCARD:
                if (isPermissionGranted()) {
                    saveToSDCard();
                }
                break;
        }
    }

    /**
     * On Android 11 and later only all-files access counts; legacy storage does not. Earlier
     * versions check WRITE_EXTERNAL_STORAGE.
     */
    private boolean isPermissionGranted() {
        boolean isGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                isGranted = true;
            } else {
                isGranted = false;
            }
        } else {
            isGranted = ContextCompat.checkSelfPermission(mGalleryInterface
                    .getMainActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return isGranted;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the page inactive, hides the info button, pauses view and model, and drops any
        // queued hide-bars message.
        mIsActive = false;

        if (btnInfo_Container != null) {
            btnInfo_Container.setVisibility(View.GONE);
        }

        if (mPhotoView != null) {
            mPhotoView.pause();
        }

        if (mModel != null) {
            mModel.pause();
        }
        if (mHandler != null) {
            mHandler.removeMessages(MSG_HIDE_BARS);
        }
        Log.i(TAG, "onPause() ==========> end of ");
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            mIsActive = true;
            // The root pane is set as content again on each resume. The model resumes before the
            // view, then the bars are shown through onUserInteraction.
            setContentPane(mRootPane);
            if (mModel != null) {
                mModel.resume();
            }
            mPhotoView.resume();

            if (btnInfo_Container != null) {
                btnInfo_Container.setVisibility(View.VISIBLE);
            }
            setHDMenuStatus();
            Log.d(TAG, "onResume() ==== mModel == " + mModel);
            onUserInteraction();
        } catch (Exception e) {
            // Any failure during resume is only logged.
            Log.i(TAG, e.getMessage(), e);
        }

        Log.i(TAG, "onResume() ==========> end of ");
    }

    /**
     * Undoes the cast registration and the dialog host set in onCreate.
     */
    @Override
    public void onDestroy() {
        mCastMgr.removeConsumer(this);
        WdFilesApplication app = (WdFilesApplication) mGalleryInterface
                .getMainActivity().getApplicationContext();
        if (app != null) {
            MyDeviceActivity activity = app.getMyDeviceActivity();
            if (activity != null) {
                activity.setActivityToShowDialogOn(null);
            }
        }

        if (mPhotoView != null) {
            mPhotoView.destroy();
        }

        // shutdown lets the tasks already queued run, but accepts no new ones.
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Copies an attachment URI to app storage and returns the local file. The folder is named by
     * the MD5 of the URI string, so the same URI reuses its earlier copy. It returns null on
     * missing storage, an image that cannot be decoded, or any exception.
     */
    public File getMailAttachedFile(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String filename = context.getString(R.string.mail_attached_name);
            // First, attempt to determine the desired local filename
            String uriString = uri.toString();
            Log.i(TAG, "getMailAttachedFile()  URI = " + uriString);
            // The display-name query is skipped for the email attachment provider, and the default
            // attachment name is kept.
            if (uriString != null && !uriString.contains("content://com.android.email.attachmentprovider")) {
                cursor = context.getContentResolver().query(uri, null, null,
                        null, null);
                cursor.moveToFirst();
                int index = cursor
                        .getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    filename = cursor.getString(index);
                }
            }

            if (filename != null) {
                // Only the last name segment is kept, so "a/b/c.jpg" becomes "c.jpg". Empty, "."
                // and ".." fall back to the default name.
                filename = new File(filename).getName();
            }

            if (filename == null || filename.length() == 0
                    || ".".equals(filename) || "..".equals(filename)) {
                filename = context.getString(R.string.mail_attached_name);
            }

            // Next, write the attachment to the local filesystem.
            File externalpathFile = Environment.getExternalStorageDirectory();
            if (externalpathFile == null) {
                Log.w(TAG, "ExternalStorageDirectory is NOT exists!!!");
                return null;
            }

            // create directory
            File InternalStorageDir = context.getExternalFilesDir("/Local");
            // mkdir creates only this one level; the parent is the app's external files directory.
            if (!InternalStorageDir.exists()) {
                InternalStorageDir.mkdir();
            }

            File md5Dir = new File(InternalStorageDir,
                    StringUtils.getMD5HashCode(uriString));
            if (!md5Dir.exists()) {
                md5Dir.mkdir();
            }

            File f = new File(md5Dir.getAbsolutePath(), filename);
            if (!f.exists()) {
                WdFilesThumbnailUtils wdThumbBuilder = new WdFilesThumbnailUtils(
                        mGalleryInterface.getAndroidContext());
                // The content is rendered through a thumbnail bitmap and written as JPEG at
                // quality 100, whatever the file name says.
                Bitmap wdThumBitmap = wdThumbBuilder.getThumbnail(context, uri);
                if (wdThumBitmap == null) {
                    return null;
                }
                try (FileOutputStream out = new FileOutputStream(f)) {
                    wdThumBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }

                // The bitmap is recycled once written, because only the file is returned.
                if (!wdThumBitmap.isRecycled()) {
                    wdThumBitmap.recycle();
                }
                if (f.exists()) {
                    return f;
                }
            } else {
                return f;
            }
            return null;

        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Plays the closing animation and hides the panel, only when it is open.
     */
    private void hideInfoLayout() {
        if (isShowInfo) {
            infoAnimation = AnimationUtils.loadAnimation(mApplication,
                    R.anim.anim_info_gone);
            infoAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            infoLayout.startAnimation(infoAnimation);
            infoLayout.setVisibility(View.GONE);
            isShowInfo = false;
        }
    }

    public void toggleInfoLayout() {
        if (isShowInfo) {
            infoAnimation = AnimationUtils.loadAnimation(mApplication,
                    R.anim.anim_info_gone);
            infoAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            infoLayout.startAnimation(infoAnimation);
            infoLayout.setVisibility(View.GONE);
            isShowInfo = false;
        } else {
            infoAnimation = AnimationUtils.loadAnimation(mApplication,
                    R.anim.anim_info_show);
            infoAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            // Opening uses setAnimation and then fills the panel. isShowInfo is set by
            // updateImageInfo's finally block.
            infoLayout.setAnimation(infoAnimation);
            infoLayout.setVisibility(View.VISIBLE);
            updateImageInfo();
        }

    }

    private void resetInfoLayout() {
        infoLayout.setVisibility(View.GONE);
        isShowInfo = false;
    }

    /**
     * Fills the info panel with name, date label, path and preview of the current photo.
     * isShowInfo becomes true even when this throws.
     */
    public void updateImageInfo() {
        try {
            if (mMediaList != null) {
                MediaData data = mMediaList.getData(mModel.getCurrentIndex());
                WdFile file = mMediaList.getWdFile(mModel.getCurrentIndex());
                if (file == null) {
                    // When the list has no WdFile, one is built from the local file. Example: a
                    // lastModified of 5000 ms is stored as 5 seconds.
                    file = new WdFile();
                    if (data.getLocalFilePath() != null) {
                        File f = new File(data.getLocalFilePath());
                        if (f.exists()) {
                            file.name = f.getName();
                            file.fullPath = f.getAbsolutePath();
                            file.modifiedDate = f.lastModified() / 1000;
                        }
                    }
                }

                if (file != null) {
                    // create date
                    String date = SimpleDateFormat
                            .getDateTimeInstance(DateFormat.SHORT,
                                    DateFormat.SHORT).format(
                                    new Date(file.getCreatedDate() * 1000L));

                    Locale l = Locale.getDefault();
                    if (l != null && l.equals(Locale.US)) {
                        String str = StringUtils.getDateString(mGalleryInterface.getAndroidContext(), file
                                .getCreatedDate() * 1000L);
                        date = str;
                    }
                    String path = file.fullPath;
                    Device dev = file.getDevice();
                    // For a device where isGoogleDrive() is true, the object id is removed from
                    // the shown path.
                    if (dev != null && dev.isGoogleDrive() && !StringUtils.isEmpty(path)) {
                        path = FileUtils.removeObjectId(path);
                    }

                    TextView imageName = (TextView) mGalleryInterface.getMainActivity()
                            .findViewById(R.id.info_image_name);
                    imageName.setText(file.name);

                    TextView tvDate = (TextView) mGalleryInterface.getMainActivity()
                            .findViewById(R.id.modified_date);
                    StringBuilder sb = new StringBuilder();
                    // A created date of 0 switches the label from created to modified.
                    if (file.createdDate != 0) {
                        sb.append(mGalleryInterface.getAndroidContext().getString(
                                R.string.created_on));
                    } else {
                        sb.append(mGalleryInterface.getAndroidContext().getString(
                                R.string.modified_on));
                    }
                    tvDate.setText(sb.append(date).toString());

                    TextView imagePath = (TextView) mGalleryInterface.getMainActivity().findViewById(R.id.image_path);
                    imagePath.setText(path);

                    SafeImageView imageView = (SafeImageView) mGalleryInterface.getMainActivity()
                            .findViewById(R.id.info_image);
                    // The preview image is the model's backup bitmap.
                    imageView.setImageBitmap(mModel.getBackupImage());
                }

            }

        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        } finally {
            isShowInfo = true;
        }
    }

    /**
     * Builds the date text shown on the info button. It is in seconds and comes from the WdFile's
     * created date, or else the local file's modification time. With neither it stays 0 and the
     * epoch is formatted.
     */
    private String getCurrentDate() {
        long l = 0;
        WdFile file = null;
        try {
            if (null != mMediaList) {
                MediaData data = mMediaList.getData(mModel.getCurrentIndex());
                file = mMediaList.getWdFile(mModel.getCurrentIndex());

                if (file == null && data.getLocalFilePath() != null) {
                    if (data.getLocalFilePath() != null) {
                        File f = new File(data.getLocalFilePath());
                        if (f.exists()) {
                            l = f.lastModified();
                            l = l / 1000;
                        }
                    }
                }

                if (file != null) {
                    l = file.getCreatedDate();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }

        // create date
        String date = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT).format(new Date(l * 1000));

        Locale locale = Locale.getDefault();
        if (locale != null && locale.equals(Locale.US)) {
            String str = StringUtils.getDateString(mGalleryInterface.getAndroidContext(), l * 1000);
            date = str;
        }

        StringBuilder sb = new StringBuilder();
        // The created label is used only when a WdFile has a non-zero created date; every other
        // case says modified.
        if (file != null && file.createdDate != 0) {
            sb.append(mGalleryInterface.getAndroidContext().getString(R.string.created_on));
        } else {
            sb.append(mGalleryInterface.getAndroidContext().getString(R.string.modified_on));
        }

        sb.append(date);

        return sb.toString();

    }

    /**
     * Root of the GL content. It clears the buffer each frame and, on layout, gives the PhotoView
     * the pane's full width and height with a zero position offset.
     */
    private final GLView mRootPane = new GLView() {
        @Override
        protected void renderBackground(GLCanvas view) {
            view.clearBuffer();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            mPhotoView.layout(0, 0, right - left, bottom - top);
            PositionRepository repository = PositionRepository
                    .getInstance(mGalleryInterface);
            repository.setOffset(0, 0);
        }
    };

    public MediaList getMediaList() {
        return mMediaList;
    }

    @Override
    public void OnDeviceChange() {
        // Each cast connection change only re-evaluates the rotate buttons, which are visible only
        // while the receiver is ready.
        showRotateBtn();
    }

    @Override
    public void onApplicationConnected() {
        showRotateBtn();
    }

    @Override
    public void onApplicationConnectionFailed() {
        showRotateBtn();
    }

    @Override
    public void onDisConnection() {
        showRotateBtn();
    }

    View.OnClickListener btnInfoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            // One listener serves four buttons, told apart by view id. The rotate buttons rotate
            // the photo on the cast receiver.
            switch (id) {
                case R.id.btn_info:
                    toggleInfoLayout();

                    break;

                case R.id.info_close:
                    hideInfoLayout();
                    break;

                case R.id.left_rotate_btn:
                    mCastMgr.rotateLeft();
                    break;

                case R.id.right_rotate_btn:
                    mCastMgr.rotateRight();
                    break;

            }
        }
    };

    public void sendImage(MediaData md) {
        // Does nothing unless a cast receiver is ready. The URL may be null when the photo has no
        // file on a device.
        if (mCastMgr.isReady()) {
            mCastMgr.sendImage(md.getName(), getImageUrl(md));
        }
    }

    /**
     * Where the cast receiver loads the photo from: its file's streaming URL on the device, with
     * the scheme forced to http as for music. Null for a photo with no file on a device.
     */
    private String getImageUrl(MediaData md) {
        try {
            WdActivity wdActivity = md.getWdActivity();
            WdFile file = wdActivity == null ? null : wdActivity.getWdFile();
            if (file != null) {
                String url = file.streamUrl != null ? file.streamUrl
                        : mApplication.getWdFileManager().getStreamingUrl(file);
                return url == null ? null : url.replaceFirst("https://", "http://");
            }
        } catch (Exception e) {
            Log.w(TAG, "getImageUrl", e);
        }
        return null;
    }

    // Switches the gallery to full screen.
    View.OnClickListener mButtonFullScreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Guarded because the listener may fire when there is no gallery interface.
            if (mGalleryInterface != null) {
                mGalleryInterface.fullScreen();
            }
        }
    };

}
