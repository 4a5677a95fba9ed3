/*
 * Renders one file or folder row in a device browser hosted by MyDeviceActivity, which every
 * constructor that runs init casts its context to. init inflates the local_item layout and binds
 * the label, the date/size text, the icon, the activity badge, the eject button and the import
 * progress bar. setWdFile then fills these from a WdFile, either from its cached ItemViewProp or
 * by building the text and choosing a thumbnail, a mime icon or a root-folder icon, and it looks
 * up the file's download activity off the UI thread. The stored activity (mWdActivity) drives the
 * download and sync badges through setActivityIcon and showActivityIconBar, while updateProgress,
 * the eject button and the stop dialog handle SD card and USB import rows.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileItemView extends LinearLayout implements View.OnClickListener {
    private static final String tag = Log.getTag(FileItemView.class);
    private TextView mLabel;
    private TextView mFileDate;
    private SimpleDraweeView mFileIcon;
    private MusicSelectView music_playing_icon;
    private LinearLayout mBoomPanel;
    private LinearLayout mActivityIconPanel;

    private ImageView activityIcon;

    private MyDeviceActivity mMyDeviceActivity;

    private ImageView mEjectButton;
    private WdActivity mWdActivity;
    private WdFile mWdFile;
    private ViewGroup mFileIconContainer;
    private RotateView mRotateView;
    private CustomProgressBar mProgressBar;
    /**
     * Last state passed to showProgressBar(boolean); that method acts only when the requested
     * state differs from this one.
     */
    private boolean mShowing;
    /**
     * When false, setWdFile never loads a thumbnail and falls back to a mime icon or an icon from
     * a third-party app.
     */
    private boolean mShowThumbnail;

    public FileItemView(Context context) {
        super(context);
        init(context);
    }

    public FileItemView(Context context, boolean showThumbnail) {
        super(context);
        mShowThumbnail = showThumbnail;
        init(context);
    }

    /**
     * With showBusyView true only the busy layout is inflated and init is skipped, so
     * mMyDeviceActivity and every child-view field stay null; methods that touch them cannot be
     * used on such a row.
     */
    public FileItemView(Context context, boolean show_default_icon, boolean showBusyView) {
        super(context);
        mShowThumbnail = show_default_icon;
        if (showBusyView) {
            showBusyView();
        } else {
            init(context);
        }
    }

    public FileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Zero unless the grid-style constructor set it.
     */
    private int mGridStyle;

    /**
     * A row made for an adapter's grid style. Every style uses the local_item row; the style is
     * kept so the adapter does not reuse a row made for another style.
     */
    public FileItemView(Context context, int gridStyle) {
        this(context, true);
        mGridStyle = gridStyle;
    }

    public int getGridStyle() {
        return mGridStyle;
    }

    /**
     * The clip icon is the activity icon that setWdFileStatus shows for a clipped file. A null
     * listener makes it ignore clicks again.
     */
    public void setClipIconOnClickListener(View.OnClickListener listener) {
        activityIcon.setOnClickListener(listener);
        activityIcon.setClickable(listener != null);
    }

    /**
     * The context must be a MyDeviceActivity, or the cast below throws.
     */
    private void init(Context context) {
        mMyDeviceActivity = (MyDeviceActivity) context;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this LinearLayout makes the layout's children direct children of the row,
        // so the findViewById calls below search this row.
        mInflater.inflate(R.layout.local_item, this, true);
        music_playing_icon = (MusicSelectView) findViewById(R.id.music_playing_icon);

        mFileIconContainer = (ViewGroup) findViewById(R.id.file_icon_container);
        // The rotate view shares this row and its icon container, and setWdFile and setClipped
        // later give it the bound file or activity.
        mRotateView = new RotateView(mMyDeviceActivity, this, mFileIconContainer);
        mFileIcon = (SimpleDraweeView) findViewById(R.id.file_icon);
        mLabel = (TextView) findViewById(R.id.folder_label);
        mBoomPanel = (LinearLayout) findViewById(R.id.boom_panel);
        mProgressBar = (CustomProgressBar) findViewById(R.id.progressbar);
        mProgressBar.setForegroundColor(getResources().getColor(R.color.blue_progress_bar));
        mProgressBar.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
        // A maximum of 100 matches the rounded percentage that updateProgress sets.
        mProgressBar.setMax(100);
        mActivityIconPanel = (LinearLayout) mBoomPanel.findViewById(R.id.activity_panel);
        activityIcon = (ImageView) mActivityIconPanel.findViewById(R.id.activity_logo);
        mEjectButton = (ImageView) findViewById(R.id.eject_button);
        mEjectButton.setOnClickListener(this);
        mFileDate = (TextView) mBoomPanel.findViewById(R.id.file_date);
        // Set to true so the showFileSize call below counts as a change and flips mShowing to
        // false; mWdActivity is still null then, so no badge is set.
        mShowing = true;
        music_playing_icon.setVisibility(View.GONE);
        showFileSize();
        // The unselected colours are taken from the host activity, so mMyDeviceActivity must
        // already be set.
        updateTextViewColor(false);
    }

    public void setLabel(CharSequence content) {
        mLabel.setText(content);
    }

    public CharSequence getLabel() {
        // Returns a String copy of the text, not the TextView's own CharSequence.
        return mLabel.getText().toString();
    }

    public void setFilePressed() {
        mLabel.setSelected(true);
        mFileDate.setSelected(true);
        invalidate();
    }

    public void setFileDate(CharSequence content) {
        mFileDate.setText(content);
    }

    public void setFileDate(Long modifiedSeconds) {
        // The argument is in seconds and times 1000 gives the milliseconds Date expects, e.g. 90
        // becomes 90,000. Folders show the date alone, while files get a " - " prefix, and the
        // choice uses mIsFolder, so setIsFolder must run first. A null argument throws when
        // unboxed.
        String modifiedDate = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date(modifiedSeconds * 1000));
        if (isFolder()) {
            mFileDate.setText(modifiedDate);
        } else {
            mFileDate.setText(" - " + modifiedDate);
        }
    }

    public CharSequence getFileDate() {
        return mFileDate.getText().toString();
    }

    private boolean checkSDCard() {
        if (!WdActivityManagerImpl.getInstance().isExternalStorageWriteable()) {
            return false;
        } else {
            return true;
        }
    }

    private void showProgressBar(boolean shouldShow) {
        // The XOR is true only when the requested state differs from mShowing, so repeated calls
        // with the same value do nothing.
        if (mShowing ^ shouldShow) {
            mShowing = shouldShow;
            if (!mShowing) {
                if (mWdActivity != null) {
                    // When hiding, the badge is restored unless the activity is a local file that
                    // was canceled or lost its link; setActivityIcon then applies its own status
                    // filters.
                    if ((mWdActivity.status != GlobalConstant.WdActivityStatus.CANCELED && mWdActivity.status != GlobalConstant.WdActivityStatus.LINK_BREAK_LOCAL) || !mWdActivity.isLocalFile()) {
                        setActivityIcon(mWdActivity.activityType);
                    }
                }
            }

            if (!checkSDCard()) {
                return;
            }
        }
    }

    /**
     * Show Activity Icon Bar
     *
     * @param isSyncing
     */
    public void showActivityIconBar(boolean isSyncing) {
        // Needs a stored activity. The panel is made visible before the type check, so an empty
        // type leaves it showing whatever badge it had.
        if (mWdActivity == null) {
            return;
        }

        mActivityIconPanel.setVisibility(View.VISIBLE);
        String activityType = mWdActivity.activityType;

        if (StringUtils.isEmpty(activityType)) {
            return;
        }

        if (activityType.equalsIgnoreCase("Download")) {
            if (isSyncing) {
                // A syncing download uses a frame animation set as the background and started
                // here.
                activityIcon.setBackgroundResource(R.drawable.wd_activity_download_anim);
                AnimationDrawable animDrawable = ((AnimationDrawable) activityIcon.getBackground());
                if (animDrawable != null) {
                    animDrawable.start();
                }
            } else {
                activityIcon.setBackgroundResource(R.drawable.ic_badge_downloading_1);
                // Not syncing: the static badge is shown, and if a view animation is running its
                // repeat count drops to 0, so it stops after the current cycle and then resets the
                // badge.
                Animation animation = activityIcon.getAnimation();
                if (animation != null) {
                    animation.setRepeatCount(0);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            activityIcon.setBackgroundResource(R.drawable.ic_badge_downloading_1);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        } else if (activityType.equalsIgnoreCase("Sync")) {
            if (isSyncing) {
                Animation animation = activityIcon.getAnimation();
                // The rotation starts only when none has started, so repeated calls during a sync
                // do not restart it.
                if(animation == null || !animation.hasStarted()) {
                    activityIcon.setBackgroundResource(R.drawable.ic_badge_syncing);
                    animation = AnimationUtils.loadAnimation(
                            getContext(), R.anim.anim_rotate);
                    if (animation != null) {
                        animation.setDuration(1000);
                        animation.setRepeatMode(-1);
                        // Repeats until the non-syncing branch below sets the count to 0.
                        animation.setRepeatCount(Animation.INFINITE);
                        activityIcon.startAnimation(animation);
                    }
                }
            } else {
                // Lets a running rotation finish its current turn and then shows the still sync
                // badge.
                Animation animation = activityIcon.getAnimation();
                if (animation != null) {
                    animation.setRepeatCount(0);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            activityIcon.setBackgroundResource(R.drawable.ic_badge_syncing);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        }

    }

    public void showFileSize() {
        // Same call as hideProgressBar: both request the hidden state, which may restore the
        // activity badge.
        showProgressBar(false);
    }

    public void hideProgressBar() {
        showProgressBar(false);
    }

    public void showProgressBar() {
        showProgressBar(true);
    }

    public WdFile getWdFile() {
        return mWdFile;
    }

    public void setIconResId(int resId) {
        mFileIcon.setImageResource(resId);
    }

    /**
     * Clears the tag, hides the progress, resets the clip status and shows
     * the default folder or file icon.
     *
     * @param editEnable
     */
    public void reset(boolean editEnable) {
        // Clears the tag that setWdFile sets to the item id.
        setTag(null);
        hideProgressBar();
        mFileDate.setVisibility(View.GONE);
        // Both unclip statuses fall through setWdFileStatus to hiding the activity panel.
        if (editEnable) {
            setWdFileStatus(STATUS_EDIT_UNCLIP);
        } else {
            setWdFileStatus(STATUS_UNCLIP);
        }
        int resId = R.drawable.ic_mm_unknown_selector;
        // The icon depends on the previously bound file; with no file bound it is the unknown
        // icon.
        if (mWdFile != null && mWdFile.isFolder) {
            resId = R.drawable.ic_mm_folder_selector;
        }

        setIconResId(resId);
    }

    public String getClippedId() {
        // Empty string when no activity is stored.
        return mWdActivity != null ? mWdActivity.id : "";
    }

    public WdActivity getWdActivity() {
        return mWdActivity;
    }

    public void hideAcitivtyPanel() {
        mActivityIconPanel.setVisibility(View.GONE);
    }

    public void setCloudDownloadIcon() {
        // Needs both a bound file and a stored activity, and the activity's activityType must be
        // non-null.
        if (mWdFile == null || mWdActivity == null) {
            return;
        }

        // Only completed, non-canceled downloads keep a badge; setActivityIcon may still return
        // without touching the panel, for example for a local file.
        if (mWdActivity.activityType.equalsIgnoreCase("Download")
                && (mWdActivity.downloadStatus == GlobalConstant.WdActivityStatus.COMPLETED)
                && mWdActivity.status != GlobalConstant.WdActivityStatus.CANCELED) {
            setActivityIcon("Download");
        } else {
            hideAcitivtyPanel();
        }
    }
    
    public void changeKorraRootFolder(WdFile wdFile)
    {
        // Applies only to Korra devices, and only to folders directly under the root; storage_type
        // must be non-null there.
        if(wdFile == null || wdFile.getDevice() == null || !wdFile.getDevice().isKorraDevice()) {
            return;
        }
        if(wdFile.getParent() != null && wdFile.getParent().isRoot()) {
            if(wdFile.storage_type.equalsIgnoreCase("SDCARD")) {
                setIconResId(R.drawable.ic_korra_sdcard_selector);
                // INVISIBLE keeps the text's space in the layout while the eject button takes
                // over. Other storage types leave the date and the eject button as they were.
                mFileDate.setVisibility(View.INVISIBLE);
                mEjectButton.setVisibility(View.VISIBLE);
            } else if(wdFile.storage_type.equalsIgnoreCase("USB")) {
                setIconResId(R.drawable.ic_korra_usb_selector);
                mFileDate.setVisibility(View.INVISIBLE);
                mEjectButton.setVisibility(View.VISIBLE);
            } else {
                setIconResId(R.drawable.korra_storage_selector);
            }
        }
    }

    public void changeRootFolder(WdFile wdFile) {
        // Applies only to Orion folders directly under the root.
        if(wdFile == null || wdFile.getDevice() == null || !wdFile.getDevice().isOrionDevice() || !wdFile.isFolder) {
            return;
        }

        if(wdFile.getParent() != null && wdFile.getParent().isRoot()) {
            // Read-only wins over shared; a folder counts as shared when publicAccess is set or
            // its name is exactly "Public".
            if(wdFile.isReadOnly) {
                setIconResId(R.drawable.ic_mm_cloud_readonly_selector);
            } else if(wdFile.publicAccess || android.text.TextUtils.equals("Public", wdFile.name)) {
                setIconResId(R.drawable.ic_mm_cloud_share_selector);
            } else {
                setIconResId(R.drawable.ic_mm_cloud_selector);
            }
        }
    }

    /**
     * set the ui to show wd file message include the thumbnail if the image had
     * thumbnail url
     *
     * @param wdFile
     * @param loadActivity
     * @param overridePendingTransition
     */
    public void setWdFile(final WdFile wdFile, boolean loadActivity, boolean overridePendingTransition) {

        // Stored first so the posted callback below can compare against the file the row shows
        // now.
        mWdFile = wdFile;
        if (mRotateView != null) {
            mRotateView.setWdFile(wdFile);
        }

        // When loadActivity is false, downloadPath is filled in first, then the download activity
        // is fetched on the short-task pool.
        if (!loadActivity) {
            if (mWdFile.downloadPath == null) {
                mWdFile.downloadPath = WdActivityManagerImpl.getInstance().generateCacheFile(mWdFile).getAbsolutePath();
            }
            ThreadPool.excuteShortTask(new Runnable() {
                @Override
                public void run() {
                    final WdActivity activity = wdFile.getWdActivityDownload();
                    // The lookup runs off the UI thread and its result is posted back to this
                    // view's thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Rows are reused, so the activity is kept only if this view still
                            // shows the same file object when the callback runs; a late result for
                            // an earlier file is dropped.
                            if (mWdFile == wdFile) {
                                mWdActivity = activity;
                            }
                        }
                    });
                }
            });
        }

        // A non-null ItemViewProp carries precomputed tag, text, icon and panel choices, so the
        // slower uncached branch below is skipped.
        WdFile.ItemViewProp itemProp = wdFile.getItemProp();

        // use the cached item properties when available
        if (itemProp != null) {
            setTag(itemProp.tagMD5);
            setLabel(mWdFile.name);
            setIsFolder(mWdFile.isFolder);

            // An empty fileInfo hides the text line entirely.
            if (TextUtils.isEmpty(itemProp.fileInfo)) {
                mFileDate.setVisibility(View.GONE);
            } else {
                mFileDate.setVisibility(View.VISIBLE);
                mFileDate.setText(itemProp.fileInfo);
            }

            if (isFolder()) {
                setIconResId(R.drawable.ic_mm_folder_selector);
            } else {
                int resId = itemProp.resId;
                boolean showThumbnail = false;
                // A thumbnail is loaded only when both the cached props and this view allow it.
                if (itemProp.isLoadThumbnail == true && mShowThumbnail == true) {
                    showThumbnail = true;
                }
                if (showThumbnail) {


                    if (mMyDeviceActivity != null) {
                        if (mMyDeviceActivity.getTabIndex() != GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {

                        }
                        // Unlike the uncached path, no mime placeholder is set before the
                        // thumbnail loads.
                        mMyDeviceActivity.loadThumbnail(mWdFile, mFileIcon);
                    }

                } else {
                    // An unknown mime type falls back to an icon from a third-party app, found
                    // from fullPath.
                    if (resId != R.drawable.ic_mm_unknown_selector) {
                        setIconResId(resId);
                    } else {
                        Drawable from_f = MimeTypeUtils.getIconFromThirdApplication(getContext(), new File(mWdFile.fullPath));
                        mFileIcon.setImageDrawable(from_f);
                    }

                }
            }

            hideAcitivtyPanel();
            showFileSize();
            // The cached path takes the boom panel state from the props and applies no root-folder
            // icon.
            if (!itemProp.isShowBoomPanel) {
                mBoomPanel.setVisibility(View.GONE);

            } else {
                mBoomPanel.setVisibility(View.VISIBLE);
            }
        } else {
            // Without cached props the tag is an item id derived from fullPath.
            setTag(FileUtils.generateWdFileItemId(wdFile.fullPath));
            setLabel(mWdFile.name);
            setIsFolder(mWdFile.isFolder);
            String modifiedDate = null;
            boolean sizeKnown = true;
            // A Google Drive file of a doc type with size 0 is treated as having an unknown size,
            // which is then taken from the local cache file if one exists.
            if (mWdFile != null && !mWdFile.isFolder && mWdFile.getDevice() != null && mWdFile.getDevice().isGoogleDrive() &&
                    mWdFile.fullPath != null && FileUtils.isGoogleDocType(mWdFile.fullPath) && mWdFile.size == 0) {
                sizeKnown = false;
            }
            // Seconds to milliseconds, e.g. 90 becomes 90,000.
            long date = mWdFile.modifiedDate * 1000;
            modifiedDate = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date(date));
            // With an unknown size the text becomes "size-date" from the cached download; with no
            // cache file only the date shows.
            if (!sizeKnown) {
                if (mWdFile.downloadPath == null) {
                    mWdFile.downloadPath = WdActivityManagerImpl.getInstance().generateCacheFile(mWdFile).getAbsolutePath();
                }
                File downloadFile = new File(mWdFile.downloadPath);
                long size = 0;
                if (downloadFile.exists()) {
                    size = downloadFile.length();
                    modifiedDate = StringUtils.toFileSize(size) + "-" + modifiedDate;
                }
            } else if (!isFolder()) {
                // Files always show "size-date".
                modifiedDate = StringUtils.toFileSize(wdFile.size) + "-" + modifiedDate;
            } else if (wdFile.size > 0) {
                // Folders with a positive size use getDateString for the date part; folders with
                // size 0 show only the date.
                modifiedDate = StringUtils.toFileSize(wdFile.size) + "-" + StringUtils.getDateString(mMyDeviceActivity, mWdFile.modifiedDate * 1000);
            }
            mFileDate.setText(modifiedDate);

            if (isFolder()) {
                setIconResId(R.drawable.ic_mm_folder_selector);
            } else {
                // media files load a thumbnail; others use the mime icon or one from a third-party app
                boolean loadThumbnail;
                String mimeType = MimeTypeUtils.getMimeType(mWdFile.fullPath);
                Device device = mWdFile.getDevice();
                boolean isImageType = MimeTypeUtils.isImage(mimeType);
                // Starts as true only for media mime types with a known device and thumbnails
                // enabled.
                loadThumbnail = MimeTypeUtils.isMediaType(mimeType) && device != null && mShowThumbnail;
                if (loadThumbnail) {
                    // This reduces to an Orion device without cover-art support for the mime type,
                    // which gets no thumbnail. Orion images that pass are further limited to
                    // mediacrawler-supported image types, and non-Orion devices keep the value
                    // above.
                    if (device.isOrionDevice() && (!device.isOrionDevice() || !device.isOrionMediaCoverArtSupported(mimeType))) {
                        loadThumbnail = false;
                    } else if (device.isOrionDevice() && isImageType) {
                        if (MimeTypeUtils.isMediacrawlerSupportedImageThumbnailType(mWdFile.fullPath)) {
                            loadThumbnail = true;
                        } else {
                            loadThumbnail = false;
                        }
                    }
                }

                if (loadThumbnail) {
                    // The mime icon is set first as a placeholder while loadThumbnail fills
                    // mFileIcon.
                    setIconResId(MimeTypeUtils.getMimeResourceId(getContext(), mWdFile.fullPath));

                    if (mMyDeviceActivity != null) {
                        mMyDeviceActivity.loadThumbnail(mWdFile, mFileIcon);
                    }
                } else {
                    int resId = MimeTypeUtils.getMimeResourceId(getContext(), mWdFile.fullPath);
                    if (resId != R.drawable.ic_mm_unknown_selector) {
                        setIconResId(resId);
                    } else {
                        Drawable from_f = MimeTypeUtils.getIconFromThirdApplication(getContext(), new File(mWdFile.fullPath));
                        mFileIcon.setImageDrawable(from_f);
                    }

                }
            }

            hideAcitivtyPanel();
            showFileSize();
            // The boom panel is hidden for shared files on SD card, Orion or demo devices;
            // mMyDeviceActivity must be non-null here.
            if (mWdFile.isShare(mMyDeviceActivity.getWdApplication()) && mWdFile.getDevice() != null && (mWdFile.getDevice().isSDCard() || mWdFile.getDevice().isOrionDevice() || mWdFile.getDevice().isDemoDevice(mMyDeviceActivity.getWdApplication()))) {
                mBoomPanel.setVisibility(View.GONE);
            } else {
                mBoomPanel.setVisibility(View.VISIBLE);
            }

            // The root-folder overrides run last, so they replace the folder or mime icon chosen
            // above.
            if (mWdFile.getDevice() != null && mWdFile.getDevice().isKorraDevice()) {
                changeKorraRootFolder(wdFile);
            } else {
                changeRootFolder(wdFile);
            }
        }

    }

    /**
     * set the ui to show wd activity message include the clip image thumbnail
     * if activity type is upload or the thumbnail if exist.
     *
     * @param wdActivity
     * @param loadActivity
     * @param overridePendingTransition
     */
    public void setClipped(final WdActivity wdActivity, boolean loadActivity, boolean overridePendingTransition) {
        // The rotate view gets the activity before setWdFile passes it the activity's file.
        if (mRotateView != null) {
            mRotateView.setWdActivity(wdActivity);
        }

        setWdFile(wdActivity.getWdFile(), loadActivity, overridePendingTransition);
        // Must follow setWdFile, which sets the tag from the file's path; this replaces it with
        // the id from the activity's path.
        setTag(FileUtils.generateWdFileItemId(wdActivity.fullPath));

    }

    /**
     * Values 1 and 5 look up the bound file's download activity and show its badge, which requires
     * mWdFile to be non-null, and a null activity leaves the panel as it was. Every other value
     * hides the activity panel.
     */
    public void setWdFileStatus(int filestatus) {

        if (filestatus == STATUS_EDIT_CLIP || filestatus == STATUS_CLIP) {

            WdActivity mActivity = mWdFile.getWdActivityDownload();
            {
                if (mActivity != null) {
                    setActivityIcon(mActivity.activityType);
                }
            }

        } else {
            mActivityIconPanel.setVisibility(View.GONE);
        }
    }

    public void setIsFolder(boolean isFolder) {
        this.mIsFolder = isFolder;
    }

    public boolean isFolder() {
        return this.mIsFolder;
    }

    private boolean mIsFolder;
    /**
     * STATUS_CLIP and STATUS_CLIPPED are both 1, and STATUS_EDIT and STATUS_EDIT_UNCLIP are both
     * 4, so only 1 and 5 count as clipped.
     */
    public static final int STATUS_EDIT_UNCLIP = 4;
    public static final int STATUS_EDIT_CLIP = 5;
    public static final int STATUS_UNCLIP = 0;
    public static final int STATUS_CLIPPED = 1;
    static final int STATUS_CLIP = 1;
    static final int STATUS_EDIT = 4;

    public void setActivityIcon(String activityType) {
        // A badge is shown only for a stored, non-local activity that is neither canceled nor
        // marked for deleted downloads; otherwise the panel is left untouched.
        boolean showActivityViews = mWdActivity != null
                && mWdActivity.status != GlobalConstant.WdActivityStatus.CANCELED
                && mWdActivity.status != GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS
                && !mWdActivity.isLocalFile();
        if (!showActivityViews) {
            return;
        }
        mActivityIconPanel.setVisibility(View.VISIBLE);
        if (activityIcon != null) {
            int id = 0;
            // activityType must be non-null; types other than Download and Sync leave id at 0.
            if (activityType.equalsIgnoreCase("Download")) {
                id = R.drawable.wd_activity_download;
            } else if (activityType.equalsIgnoreCase("Sync")) {
                id = R.drawable.ic_badge_syncing;
            }
            // Called before the image is set: it makes the panel visible, sets the background
            // badge and lets any running view animation finish.
            showActivityIconBar(false);

            activityIcon.setImageResource(id);
            activityIcon.invalidate();
        }
    }

    public String getLogValue() {
        return mWdFile.name + "-->>This Item view is work well!";
    }

    /**
     * when the file item selected
     *
     * @param select
     */
    public void updateEditingSelectStatus(boolean select) {
        // Swaps between the fixed selected background and the normal selector, then recolours the
        // text and marks the icons selected.
        if (select) {
            setBackgroundResource(R.drawable.listview_item_selected);
        } else {
            setBackgroundResource(R.drawable.listview_item_selector);
        }
        updateTextViewColor(select);

        mFileIcon.setSelected(select);
        activityIcon.setSelected(select);
    }

    @SuppressWarnings("deprecation")
    private void updateTextViewColor(boolean isSelected) {
        // Selected rows use plain white, while unselected rows use the activity's colour state
        // lists, so the text also follows pressed and selected states.
        if (isSelected) {
            mLabel.setTextColor(mMyDeviceActivity.WHITE_COLOR);
            mFileDate.setTextColor(mMyDeviceActivity.WHITE_COLOR);
        } else {
            mLabel.setTextColor(mMyDeviceActivity.COLORSTATELIST_FONT1);
            mFileDate.setTextColor(mMyDeviceActivity.COLORSTATELIST_FONT2);
        }
    }

    /**
     * updateSelectStatus item is selected state
     *
     * @param select    is select non-select
     * @param isEnabled the select button is enabled or not
     */
    public void updateSelectStatus(boolean select, boolean isEnabled) {

        // Selection is forced off when the activity hides selection, and this happens before the
        // null-file check.
        if (!mMyDeviceActivity.needShowSelection()) {
            select = false;
        }
        if (mWdFile == null) {
            return;
        }
        if (select) {
            // A selected music file shows the music icon instead of the row highlight; other files
            // get the highlight.
            if (mWdFile.isMusic()) {
                music_playing_icon.setVisibility(select ? View.VISIBLE : View.GONE);
                music_playing_icon.setEnabled(isEnabled);
            } else {
                updateEditingSelectStatus(select);
            }
        } else {
            music_playing_icon.setVisibility(View.GONE);
            // Deselecting keeps the highlight while the rotate view is shown.
            if (!mRotateView.isShowed()) {
                updateEditingSelectStatus(select);
            }
        }

    }

    /**
     * updateMusicPlayState the music item state for playing
     *
     * @param playState the state about current music
     */
    public void updateMusicPlayState(LoadMoreDataListener.PlayState playState) {
        // CLOSE hides and disables the music icon; any other state only enables it for PLAY and
        // leaves its visibility unchanged.
        if (playState == LoadMoreDataListener.PlayState.CLOSE) {
            music_playing_icon.setVisibility(View.GONE);
            music_playing_icon.setEnabled(false);
        } else {
            boolean isPlaying = playState == LoadMoreDataListener.PlayState.PLAY;
            music_playing_icon.setEnabled(isPlaying);
        }
    }

    public void resetRotateView() {
        if (mRotateView != null) {
            mRotateView.reset();
        }
    }

    public void updateRotateView(boolean shouldShow) {
        if (mRotateView != null) {
            mRotateView.updateSelected(shouldShow);
        }
    }

    public void doRotate(boolean clockwise) {
        if (mRotateView != null) {
            mRotateView.doRotate(clockwise);
        }
    }

    /**
     * Leaves edit mode, hides the soft input and clears focus before the key
     * event reaches the input method.
     *
     * @param event : The key event to be dispatched
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Runs for every key event before the input method sees it; returning false lets normal
        // dispatch continue.
        mMyDeviceActivity.setEditEnable(false);
        mMyDeviceActivity.hideSoftInput();
        clearFocus();
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the eject button is handled here.
        if (v.getId() != R.id.eject_button) {
            return;
        }
        // During an SD card or USB import for this row's storage type the button stops the import;
        // otherwise it ejects.
        if (mMyDeviceActivity != null && mMyDeviceActivity.getWdApplication() != null && isTransferInProgress(mWdFile)) {
            onStopTransferClick();
        } else {
            // showBusyView replaces the row's children with the busy layout before the eject
            // request.
            showBusyView();
            mMyDeviceActivity.ejectStorage(mWdFile.storage_type);
        }
    }

    public void updateProgress(final WdActivity wdActivity) {
        // Math.round turns the fractional progress into an int for a bar whose maximum is 100;
        // e.g. 99.6 rounds to 100, which hides the controls at once.
        int progress = Math.round(FileUtils.toProgress(wdActivity.downloadSize, wdActivity.size));
        mProgressBar.setProgress(progress);
        mBoomPanel.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mFileDate.setVisibility(View.VISIBLE);
        mFileDate.setText(R.string.copying_files);
        // While copying, the eject button shows a cancel icon, matching onClick's stop path.
        mEjectButton.setImageResource(R.drawable.ic_cancel_selector);
        // Reaching 100 hides the panel and bar and restores the eject icon.
        if (mProgressBar.getProgress() >= 100) {
            hideProgressControls();
        }
    }

    public void updateFailed() {
        hideProgressControls();
    }

    /**
     * Restores the eject icon but leaves the date text showing the copying message.
     */
    private void hideProgressControls() {
        mBoomPanel.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mEjectButton.setImageResource(R.drawable.eject_selector);
    }

    public void clearWdActivity() {
        mWdActivity = null;
    }

    private void showBusyView() {
        // The local_item children are removed, so the fields bound in init still refer to views
        // that are no longer in this row.
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.local_item_busy, this, true);
    }

    private void onStopTransferClick() {
        DialogUtils.confirm(mMyDeviceActivity, android.R.color.transparent, getResources().getString(R.string.stop_sdcard_usb_transfer_title)
                , getResources().getString(R.string.stop_sdcard_usb_transfer_description), new Runnable() {
            @Override
            public void run() {
                // The yes callback posts to this view's handler and checks again that the import
                // is running before cancelling it and restoring the eject icon.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isTransferInProgress(mWdFile)) {
                            mMyDeviceActivity.cancelImport(mWdFile.storage_type);
                            mEjectButton.setImageResource(R.drawable.eject_selector);
                        }
                    }
                });
            }
        }, null, R.string.yes, R.string.no);
    }

    private boolean isTransferInProgress(WdFile wdFile) {
        // Matches the storage type to the application's import flag, and any other storage type
        // yields false; wdFile and its storage_type must be non-null.
        return (wdFile.storage_type.equalsIgnoreCase("SDCARD") && mMyDeviceActivity.getWdApplication().mSDCardImporting.get() ||
                (wdFile.storage_type.equalsIgnoreCase("USB") && mMyDeviceActivity.getWdApplication().mUSBImporting.get()));
    }
}
