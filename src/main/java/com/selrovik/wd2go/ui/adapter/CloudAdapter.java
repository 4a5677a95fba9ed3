/*
 * Backs a file list view with a ReleasableList of WdFiles and tracks which item is selected for
 * media playback. setWdFiles swaps lists in a fixed order: it detaches the page-list listener from
 * the old list, acquires the new one, refreshes, attaches the listener to the new list and then
 * releases the old one. When the list is a PageList, size changes trigger a refresh on the UI
 * thread. getView draws each row's editing, selection, import-progress and current-play state from
 * the activity and the fragment. getOpenUriList builds a MediaList of the files that match one
 * open type. setSelection, updateMusicPlayState and cleanSelection move the playback highlight by
 * full path through mLastSelectFullPath and mPlayed.
 */
package com.selrovik.wd2go.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.model.CloudMediaData;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.pagelist.PageListChangeListener;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.fragment.FolderListFragment;
import com.selrovik.wd2go.ui.widget.FileItemView;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloudAdapter extends BaseAdapter implements LoadMoreDataListener,
        PageListChangeListener {

    /**
     * Each instance takes its log tag suffix from the shared static counter, so the third adapter
     * created logs with the suffix "-2".
     */
    private String tag = Log.getTag(CloudAdapter.class) + "-" + (index++);

    public ReleasableList<? extends WdFile> mWdFiles;
    public final AtomicBoolean mWithAnimation = new AtomicBoolean(false);
    public MyDeviceActivity mMyDeviceActivity;
    public static int index = 0;
    /**
     * Full path of the item shown as the current playback selection; null when nothing is
     * selected.
     */
    String mLastSelectFullPath = null;
    /**
     * Whether the selected item is currently in the PLAY state. It is passed to updateSelectStatus
     * so the row can show playing versus merely selected.
     */
    boolean mPlayed = false;

    private FolderListFragment folderListFragment;

    public CloudAdapter(MyDeviceActivity context, FolderListFragment folderListFragment) {
        mMyDeviceActivity = context;
        this.folderListFragment = folderListFragment;
    }

    /**
     * Returns null; this adapter supplies no further pages on request.
     */
    public MediaList fetchMoreData(int offset) {
        return null;
    }

    public int getCount() {
        if (mWdFiles == null) {
            return 0;
        }
        return mWdFiles.size();
    }

    public WdFile getItem(int position) {
        if (mWdFiles == null) {
            return null;
        }

        // A position past the end returns null instead of throwing, and getView then draws a reset
        // row.
        if (position >= getCount()) {
            return null;
        }

        return mWdFiles.get(position);
    }

    /**
     * Every item reports id 0.
     */
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * Binds a row and returns it. If binding throws, the exception is logged and the partly bound
     * view is still returned. clearWdActivity runs on every path except the early return for a
     * missing file.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItemView fileItem = (FileItemView) convertView;

        WdFile wdFile = null;
        try {
            wdFile = getItem(position);

            // Spinner mode is chosen only when a view is created, so a recycled view keeps the
            // spinner setting it was built with.
            if (fileItem == null) {
                boolean isSpinner = false;
                if (needToShowSpinner(wdFile)) {
                    isSpinner = true;
                }
                fileItem = new FileItemView(mMyDeviceActivity, true, isSpinner);
            }

            boolean isOnEditing = mMyDeviceActivity.getEditEnable();
            if (wdFile == null) {
                Log.i(tag, "mydevice wdfile is null for position:" + position);
                fileItem.reset(isOnEditing);
                return fileItem;
            }

            boolean listIsBusy = mMyDeviceActivity.isListBusy();
            fileItem.setWdFile(wdFile, listIsBusy, isOnEditing);
            // check imported wdactivity status.
            Set<WdActivity> activities = folderListFragment.getKorraImportActivities();
            // Each import activity's full path is turned into an item id and compared with the
            // row's String tag; a matching row shows that activity's progress.
            if (activities != null) {
                for (WdActivity activity : activities) {
                    Object tag = fileItem.getTag();
                    if (tag != null && tag instanceof String) {
                        String itemId = (String) tag;
                        if (TextUtils.equals(itemId, FileUtils.generateWdFileItemId(activity.fullPath))) {
                            fileItem.updateProgress(activity);
                        }
                    }
                }
            }

            // Both selection states are cleared first, so a recycled view never keeps a previous
            // row's highlight. They are set again below only when the list is not busy.
            fileItem.updateEditingSelectStatus(false);
            fileItem.updateSelectStatus(false, false);
            if (!listIsBusy) {
                fileItem.setCloudDownloadIcon();
                if (!isOnEditing) {
                    fileItem.resetRotateView();
                } else {
                    boolean isSelected = mMyDeviceActivity.isWdFileSelect(wdFile);
                    fileItem.updateEditingSelectStatus(isSelected);
                    fileItem.invalidate();
                    fileItem.updateRotateView(isSelected);
                }

                boolean isCurrentPlay = false;
                // A row is highlighted as current play only when its path equals
                // mLastSelectFullPath and the fragment also accepts it through verifySelection.
                if (wdFile.fullPath != null && wdFile.fullPath.equals(mLastSelectFullPath)
                        && folderListFragment.verifySelection(wdFile)) {
                    isCurrentPlay = true;
                }
                if (isCurrentPlay) {
                    fileItem.updateSelectStatus(isCurrentPlay, mPlayed);
                }
            } else {
                fileItem.resetRotateView();
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage() + " >>> position=" + position, e);
        }
        if (fileItem != null) {
            fileItem.clearWdActivity();
        }
        return fileItem;
    }

    /**
     * A position of -1 means the play list's current index. The result is null when no play list
     * exists.
     */
    public WdFile getCurrentWdFile(int position) {
        WdFile wdFile = null;
        MediaList playerList = mMyDeviceActivity.getWdApplication().getPlayList(true);
        if (playerList != null) {
            if (position == -1) {
                position = playerList.getCurrentIndex();
            }
            wdFile = playerList.getWdFile(position);
        }
        return wdFile;
    }

    /**
     * Linear search for an exact fullPath match that returns the first match or null. It works on
     * a local copy of the field, so a concurrent setWdFiles cannot switch lists partway through
     * the loop.
     */
    public WdFile getWdFile(String fullPath) {
        WdFile wdFile = null;
        ReleasableList<? extends WdFile> wdFiles = mWdFiles;
        if (null != fullPath && wdFiles != null) {
            for (WdFile item : wdFiles) {
                if (TextUtils.equals(item.fullPath, fullPath)) {
                    wdFile = item;
                    break;
                }
            }
        }
        return wdFile;
    }

    public synchronized ReleasableList<? extends WdFile> getWdFiles() {
        return mWdFiles;
    }

    /**
     * Builds a MediaList for one open type. Files whose MIME type maps to another open type are
     * skipped. Images are kept only if they are an Android built-in type or a raw type the media
     * crawler supports. Audio is kept only if it is a supported type on JellyBean or above, or MP3
     * on older systems. The current index is set to the entry whose path equals fullPath; if none
     * matches, it is left as MediaList set it. An empty or null file list returns null.
     */
    public MediaList getOpenUriList(WdFileManager wdFileManager, int openType, String fullPath)
            throws ResponseException {
        synchronized (this) {
            List<MediaData> list = null;
            MediaData currentMediaData = null;
            MediaList mediaList = null;

            if (mWdFiles == null || mWdFiles.size() == 0 || mWdFiles.isEmpty()) {
                return null;
            }
            mediaList = new MediaList(wdFileManager, openType,
                    mMyDeviceActivity.getApplicationContext(), this);
            list = new ArrayList<MediaData>();
            for (WdFile wdFile : mWdFiles) {
                String mimeType = MimeTypeUtils.getMimeType(wdFile.fullPath);
                if (openType == MimeTypeUtils.getOpenType(mimeType)) {
                    boolean supportedImageType = true;
                    if (MimeTypeUtils.isImage(mimeType)
                            && !MimeTypeUtils.isAndroidBuildInImageType(wdFile.fullPath)
                            && !MimeTypeUtils.isMediaCrawlerSupportedRawImageType(wdFile.fullPath)) {
                        supportedImageType = false;
                    }
                    if (!supportedImageType) {
                        continue;
                    }
                    // on JellyBean, play more compression type audio files
                    if (MimeTypeUtils.isAudio(mimeType)) {
                        boolean supportedAudioType = false;
                        if (mMyDeviceActivity.isJellyBeanOrAbove()) {
                            supportedAudioType = MimeTypeUtils
                                    .isJellyBeanOrAboveSupportAudioType(wdFile.fullPath);
                        } else {
                            supportedAudioType = MimeTypeUtils.isMP3(wdFile.fullPath);
                        }
                        if (!supportedAudioType) {
                            continue;
                        }
                    }
                    // A Dropbox file with no stream URL gets one from the file manager, which may
                    // throw ResponseException. The URL is stored on the WdFile itself, so later
                    // calls reuse it.
                    if (wdFile.getDevice().isDropbox() && StringUtils.isEmpty(wdFile.streamUrl)) {
                        wdFile.streamUrl = mMyDeviceActivity.getWdFileManager().getStreamingUrl(
                                wdFile);
                    }
                    WdActivity activity = wdFile.getWdActivityDownload();
                    // A file without a completed download gets a new activity whose target is a
                    // path in the cache directory, so playback always has a local path to use.
                    if (activity == null || !activity.isFileDownloaded()) {
                        activity = new WdActivity(wdFile);
                        activity.setDownloadedFile(WdActivityManagerImpl.getInstance()
                                .generateDownloadPathToCacheDir(activity));
                    }
                    CloudMediaData cloudMediaData = new CloudMediaData(activity, mimeType,
                            ((WdFilesApplication) mMyDeviceActivity
                                    .getApplication()));
                    if (wdFile.fullPath.equals(fullPath)) {
                        currentMediaData = cloudMediaData;
                    }
                    list.add(cloudMediaData);
                }
            }
            mediaList.setList(list);
            if (currentMediaData != null) {
                mediaList.setCurrentIndex(currentMediaData);
            }
            return mediaList;
        }
    }

    /**
     * Replaces the shown list under the adapter's monitor; the nested lock on the same object is
     * reentrant. Setting the same list again stays balanced: the listener is removed and added
     * back, and one acquire is matched by one release.
     */
    public void setWdFiles(ReleasableList<? extends WdFile> wdFiles) {
        synchronized (this) {
            ReleasableList<? extends WdFile> temp = mWdFiles;
            try {
                // The listener is taken off the old list first, so its size events stop reaching
                // this adapter before it is released.
                removePageListChangeListener(temp);
                synchronized (this) {
                    this.mWdFiles = wdFiles;
                }
                if (mWdFiles != null) {
                    mWdFiles.acquire();
                }

                notifyDataSetChanged();
            } finally {
                // The finally block attaches the listener to the new list and releases the old one
                // even when the refresh throws.
                addPageListChangeListener(mWdFiles);
                if (temp != null) {
                    temp.release();
                }
            }
        }
    }

    public void setWithAnimation(boolean newValue) {
        // compareAndSet(!newValue, newValue) always leaves the flag equal to newValue; when it
        // already holds that value nothing changes.
        mWithAnimation.compareAndSet(!newValue, newValue);
    }

    /**
     * Removes the entries whose path equals fullPath and then refreshes. A null or empty list
     * returns without a refresh.
     */
    public void removeItem(String fullPath) {
        if (mWdFiles == null || mWdFiles.isEmpty()) {
            return;
        }
        for (int i = 0; i < mWdFiles.size(); i++) {
            WdFile item = mWdFiles.get(i);
            if (item.fullPath.equals(fullPath)) {
                mWdFiles.remove(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onSizeChanged(PageList<?> pageList, int newSize) {
        // Events from any page list other than the current one are ignored.
        if (getWdFiles() != pageList) {
            return;
        }

        Log.d(tag, ">> pageList.newSize" + " >> " + newSize);
        // notifyDataSetChanged is posted to the UI thread because size events are not guaranteed
        // to arrive there.
        mMyDeviceActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    notifyDataSetChanged();
                } catch (Exception e) {
                    Log.i(tag, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Only PageList instances take change listeners; a null list or a plain list is ignored. The
     * remove method below follows the same rule.
     */
    public void addPageListChangeListener(List<?> adds) {
        if (adds == null) {
            return;
        }

        if (!(adds instanceof PageList)) {
            return;
        }

        ((PageList<?>) adds).addPageListChangeListener(this);
    }

    public void removePageListChangeListener(List<?> removes) {
        if (removes == null) {
            return;
        }

        if (!(removes instanceof PageList)) {
            return;
        }

        ((PageList<?>) removes).removePageListChangeListener(this);
    }

    /**
     * Moves the playback highlight to the play-list item at position. It ignores a missing item,
     * an item without a path, or one the fragment rejects.
     */
    @Override
    public void setSelection(int position) {
        WdFile currentPlayed = getCurrentWdFile(position);
        if (currentPlayed == null || currentPlayed.fullPath == null) {
            return;
        } else {
            if (!folderListFragment.verifySelection(currentPlayed)) {
                return;
            }
        }
        // Clears the old row's highlight directly on its visible view, found by generated item id,
        // because that row may not be rebound.
        if (mLastSelectFullPath != null) {
            FileItemView lastPlayView = (FileItemView) mMyDeviceActivity
                    .getItemView(FileUtils.generateWdFileItemId(mLastSelectFullPath));
            if (lastPlayView != null) {
                lastPlayView.updateSelectStatus(false, false);
                lastPlayView.invalidate();
            }
        }

        ListView listView = mMyDeviceActivity.getListView();
        if (null != listView) {
            // Scrolls to the first row whose path matches ignoring case, while the highlight below
            // uses the id generated from the exact path.
            for (int j = 0; j < getCount(); j++) {
                WdFile wdFile = getItem(j);
                if (null != wdFile && null != wdFile.fullPath
                        && wdFile.fullPath.equalsIgnoreCase(currentPlayed.fullPath)) {
                    listView.smoothScrollToPosition(j);
                    break;
                }
            }
        }
        FileItemView currentPlayView = (FileItemView) mMyDeviceActivity
                .getItemView(FileUtils.generateWdFileItemId(currentPlayed.fullPath));
        mLastSelectFullPath = currentPlayed.fullPath;
        // A new selection starts as not played until updateMusicPlayState reports PLAY.
        mPlayed = false;
        if (currentPlayView != null) {
            currentPlayView.updateSelectStatus(true, mPlayed);
            currentPlayView.invalidate();
        }
        notifyDataSetChanged();
    }

    @Override
    public void updateMusicPlayState(PlayState playState) {
        // Does nothing while no item is selected. PLAY sets mPlayed to true and every other state
        // sets it to false. CLOSE also drops the selection and clears the application's media
        // list.
        if (mLastSelectFullPath != null) {
            FileItemView currentPlayView = (FileItemView) mMyDeviceActivity
                    .getItemView(FileUtils.generateWdFileItemId(mLastSelectFullPath));

            if (playState == PlayState.PLAY) {
                mPlayed = true;
            } else {
                mPlayed = false;
            }

            if (currentPlayView != null) {
                currentPlayView.updateMusicPlayState(playState);
                currentPlayView.invalidate();
            }
            if (playState == PlayState.CLOSE) {
                mLastSelectFullPath = null;
                if (mMyDeviceActivity != null && mMyDeviceActivity.getWdApplication() != null) {
                    mMyDeviceActivity.getWdApplication().setMediaList(null, false);
                }
            }
        }
    }

    /**
     * Records the selected path only, without touching any view or refreshing.
     */
    public void setLastSelectFullPath(int position) {
        WdFile currentPlayed = getCurrentWdFile(position);
        if (currentPlayed == null || currentPlayed.fullPath == null) {
            return;
        }
        mLastSelectFullPath = currentPlayed.fullPath;
    }

    /**
     * Refreshes only when something was selected.
     */
    public void cleanSelection() {
        if (mLastSelectFullPath != null) {
            FileItemView lastPlayView = (FileItemView) mMyDeviceActivity
                    .getItemView(FileUtils.generateWdFileItemId(mLastSelectFullPath));
            if (lastPlayView != null) {
                lastPlayView.updateSelectStatus(false, false);
                lastPlayView.invalidate();
            }
            mLastSelectFullPath = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true only for a file directly under the root of a device where isKorraDevice is
     * true, when the activity reports that the file's SDCARD or USB storage is ejecting. Storage
     * types are compared ignoring case.
     */
    private boolean needToShowSpinner(WdFile wdFile) {
        boolean isSpinner = false;
        if (wdFile != null && wdFile.getDevice() != null && wdFile.getDevice().isKorraDevice()
                && wdFile.getParent() != null && wdFile.getParent().isRoot()) {
            if (wdFile.storage_type.equalsIgnoreCase("SDCARD")) {
                if (mMyDeviceActivity.isSDCardEjecting()) {
                    isSpinner = true;
                }
            } else if (wdFile.storage_type.equalsIgnoreCase("USB")) {
                if (mMyDeviceActivity.isUSBEjecting()) {
                    isSpinner = true;
                }
            }
        }
        return isSpinner;
    }

}
