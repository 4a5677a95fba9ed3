/*
 * Backs a list of WdActivity records held in mWdActivityList (replaced through setActivitys) and
 * draws each row as a WdActivityItemView whose edit, busy and selection look comes from
 * MyDeviceActivity and ActivityFragment. Progress updates and removals locate the adapter's own
 * entries by id through findClippedItem. getOpenUriList turns the openable entries into a
 * MediaList for playback or viewing, and it rewrites finished uploads and cuts in place as
 * downloads. setSelection and cleanSelection keep the highlighted row's id in mLastSelectionId,
 * which getView reads on every bind. The synchronized methods and the block in getOpenUriList
 * share the adapter's monitor.
 */
package com.selrovik.wd2go.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.model.CloudMediaData;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.fragment.ActivityFragment;
import com.selrovik.wd2go.ui.widget.WdActivityItemView;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WdActivityAdapter extends BaseAdapter implements LoadMoreDataListener {
    
    private static final String tag = Log.getTag(LocalAdapter.class);
    
    /**
     * Only stored and returned by the synchronized accessors below; nothing else in this adapter
     * reads it.
     */
    private WdActivity mCurrentActivity;
    private List<WdActivity> mWdActivityList;

    /**
     * One-shot flag: getTabChangeLoad returns it and clears it, so it starts true and the first
     * read after construction reports a load.
     */
    private boolean mChanged = true;
    private MyDeviceActivity mMyDeviceActivity;
    private ActivityFragment mFragment;
    private MediaList mList = null;
    /**
     * Id of the highlighted row, matched case-insensitively in getView; null means nothing is
     * highlighted.
     */
    String mLastSelectionId = null;
    /**
     * Passed to updateSelectStatus together with the highlight; setSelection resets it to false.
     */
    boolean mPlayed = false;

    public WdActivityAdapter(MyDeviceActivity myDeviceActivity, ActivityFragment aFragment) {
        mMyDeviceActivity = myDeviceActivity;
        mFragment = aFragment;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the list draws empty until setActivitys supplies data.
        List<WdActivity> wdActivityList = getWdActivityList();
        if (wdActivityList == null) {
            return 0;
        }
        return wdActivityList.size();
    }

    @Override
    public WdActivity getItem(int position) {
        List<WdActivity> wdActivityList = getWdActivityList();
        if (wdActivityList == null) {
            return null;
        }
        return wdActivityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Each passed item is matched by id against the adapter's own list, so the removed object is
     * the adapter's instance even if the caller holds a different copy; the list is refreshed once
     * after all removals.
     */
    public void removeList(List<WdActivity> wdFiles) {
        Iterator<WdActivity> iter = wdFiles.iterator();
        while (iter.hasNext()) {
            WdActivity athisWdActivity = iter.next();
            WdActivity wdActivity = findClippedItem(athisWdActivity.id);
            mWdActivityList.remove(wdActivity);
        }
        notifyDataSetChanged();
    }

    public void removeItem(WdActivity wdActivity) {
        mWdActivityList.remove(findClippedItem(wdActivity.id));
        notifyDataSetChanged();
    }

    /**
     * Linear scan by id, despite the parameter name; there is no break, so with duplicate ids the
     * last match wins. Returns null for a null or empty list or when no id matches.
     */
    private WdActivity findClippedItem(String fullPath) {
        WdActivity clippedWdActivity = null;
        List<WdActivity> l = mWdActivityList;
        if (l == null || l.isEmpty())
            return null;
        for (WdActivity ai : l) {
            if (ai.id != null && ai.id.equals(fullPath)) {
                clippedWdActivity = ai;
            }
        }
        return clippedWdActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given, so every state set below must be set again
        // for each bind.
        WdActivityItemView item = (WdActivityItemView) convertView;
        try {
            if (item == null) {
                item = new WdActivityItemView(mMyDeviceActivity);
            }

            WdActivity wdActivity = getItem(position);

            boolean isEditing = mMyDeviceActivity.getEditEnable();
            if (wdActivity == null) {
                Log.i(tag, "clipped wdfile is null for position:" + position);
                // Clears a recycled row so it shows no leftover content.
                item.reset(isEditing);
                return item;
            }

            boolean isBusy = mMyDeviceActivity.isListBusy();
            item.setWdActivity(wdActivity, isBusy, isEditing);
            // Both selection looks are cleared first because a recycled view may still carry
            // another row's highlight; the branches below then set only the one that applies.
            item.updateEditingSelectStatus(false);

            item.updateSelectStatus(false, false);

            if (!isBusy) {
                if (isEditing) {
                    boolean isSelected = mFragment.isWdActivitySelect(wdActivity);
                    item.updateEditingSelectStatus(isSelected);
                    item.updateRotateView(isSelected);
                } else {
                    item.resetRotateView();
                    // The row is highlighted only when its id equals the stored selection id
                    // (case-insensitive) and the fragment still accepts the selection.
                    boolean selected = wdActivity != null && wdActivity.id != null && wdActivity.id.equalsIgnoreCase(mLastSelectionId) && mFragment.verifySelection(wdActivity) ? true: false;
                    item.updateSelectStatus(selected, mPlayed);
                }
            } else {
                // While the list is busy, neither editing nor playback selection is shown.
                item.resetRotateView();
            }
            item.showTypeIcon(isEditing);
        } catch (Exception e) {
            // Any failure while binding is logged, and the partly bound view is still returned
            // below.
            Log.e(tag, e.getMessage(), e);
        }

        boolean isDownloadWorking = mMyDeviceActivity.isDownLoadWorking();
        if (isDownloadWorking) {
            item.refresh();
        }
        return item;
    }
    
    

    /**
     * A position of -1 means the play list's current index. The entry comes from the application's
     * play list, not from this adapter's list, and null is returned when there is no play list.
     */
    public WdActivity getCurrentWdActivity(int position) {
        MediaList playList = mMyDeviceActivity.getWdApplication().getPlayList();
        if (playList != null) {
            int index = position == -1 ? playList.getCurrentIndex() : position;
            MediaData data = playList.getData(index);
            return data.getWdActivity();
        } else {
            return null;
        }
    }

    public synchronized List<WdActivity> getWdActivityList() {
        return mWdActivityList;
    }
    
    @Override
    public MediaList fetchMoreData(int targetIndex) {
        return null;
    }
    
    /**
     * Builds a new MediaList from the activities whose type is one of the nine listed and whose
     * file maps to openType, marking the entry whose full path equals filePath as current. It
     * returns null when the list is empty. It runs under the same monitor as setActivitys, so the
     * list cannot be swapped during the loop.
     */
    public MediaList getOpenUriList(WdFileManager mgr, int openType,
            String filePath) {
        synchronized (this) {
            MediaData current = null;
            if(mWdActivityList == null || mWdActivityList.size() == 0 || mWdActivityList.isEmpty()){
                return null;
            }
            mList = new MediaList(mgr, openType, mMyDeviceActivity, this);
            List<MediaData> list = new ArrayList<MediaData>();
            for (WdActivity wdActivity : mWdActivityList) {
                if (StringUtils.isEquals(wdActivity.activityType, "Download")
                        || StringUtils.isEquals(wdActivity.activityType, "Rename")
                        || StringUtils.isEquals(wdActivity.activityType, "View")
                        || StringUtils.isEquals(wdActivity.activityType, "Copy")
                        || StringUtils.isEquals(wdActivity.activityType, "EMail")
                        || StringUtils.isEquals(wdActivity.activityType, "Save as")
                        || StringUtils.isEquals(wdActivity.activityType, "Upload")
                        || StringUtils.isEquals(wdActivity.activityType, "Share")
                        || StringUtils.isEquals(wdActivity.activityType, "Cut")) {

                    String mime = MimeTypeUtils.getMimeType(wdActivity.fullPath);
                    // The MIME type is derived from the file name in fullPath, so an entry is kept
                    // only when that type maps to the requested open type.
                    if (openType == MimeTypeUtils.getOpenType(mime)) {

                        boolean skip = false;
                        if (MimeTypeUtils.isImage(mime)) {
                            // Images are kept only if Android can decode them or the raw-image
                            // handling supports them.
                            if (!MimeTypeUtils.isAndroidBuildInImageType(wdActivity.fullPath)
                                    && !MimeTypeUtils.isMediaCrawlerSupportedRawImageType(wdActivity.fullPath)) {
                                skip = true;
                            }
                        }
                        if (skip) {
                            continue;
                        }
                        if (StringUtils.isEquals(wdActivity.activityType, "Rename")) {
                            // A remote rename is streamed from its new location: a WdFile pointed
                            // at the upload device and uploadPath gets the streaming URL. If that
                            // call fails, the entry is left out.
                            if (!wdActivity.isLocalFile()) {
                                WdFile renamedfile;
                                try {
                                    renamedfile = wdActivity.getWdFile();
                                    renamedfile.setDevice(wdActivity.getUploadDevice());
                                    renamedfile.fullPath = wdActivity.uploadPath;
                                    String streamUrl = mMyDeviceActivity.getWdFileManager().getStreamingUrl(
                                            renamedfile);
                                    if (streamUrl != null) {
                                        wdActivity.streamUrl = streamUrl;
                                    } 
                                } catch (ResponseException e) {
                                     Log.e(tag, "get renamed streamUrl exception: " + e);
                                     continue;
                                }
                            }
                        }else if(StringUtils.isEquals(wdActivity.activityType,"Upload") || StringUtils.isEquals(wdActivity.activityType,"Cut")) {
                            // A finished upload or cut is rewritten in place on the adapter's own
                            // object. It becomes a Download pointing at the upload device and
                            // path, so later code and later calls treat it as a download.
                            if(wdActivity.uploadStatus == GlobalConstant.WdActivityStatus.COMPLETED) {
                                // open the uploaded file from its upload location, as a download
                                wdActivity.fullPath = wdActivity.uploadPath;
                                wdActivity.setDevice(wdActivity.getUploadDevice());
                                wdActivity.parentObjectId = wdActivity.uploadPathObjectId;
                                wdActivity.activityType = "Download";
                                // The path is computed only after the fields above are rewritten,
                                // so it is generated for the new location.
                                File downloadPath = WdActivityManagerImpl.getInstance().generateDownloadPathToCacheDir(wdActivity);
                                wdActivity.downloadPath = downloadPath.getAbsolutePath();
                                try {
                                    WdFile renamedfile = wdActivity.getWdFile();
                                    renamedfile.setDevice(wdActivity.getUploadDevice());
                                    renamedfile.fullPath = wdActivity.fullPath;
                                    renamedfile.downloadPath = wdActivity.downloadPath;
                                    String streamUrl = mMyDeviceActivity.getWdFileManager().getStreamingUrl(
                                            renamedfile);
                                    if (streamUrl != null) {
                                        wdActivity.streamUrl = streamUrl;
                                    }
                                } catch (Exception e) {
                                     Log.e(tag, "get renamed streamUrl exception: " + e);
                                }
                            }
                        }
                        if (MimeTypeUtils.isAudio(mime)) {
                            // Below Jelly Bean only MP3 audio is kept; on newer versions the
                            // supported-type check decides.
                            if (!mMyDeviceActivity.isJellyBeanOrAbove()) {
                                if (!MimeTypeUtils.isMP3(wdActivity.fullPath)) {
                                    continue;
                                }
                            } else {
                                if (!MimeTypeUtils.isJellyBeanOrAboveSupportAudioType(wdActivity.fullPath)) {
                                    continue;
                                }
                            }
                        }
                        WdActivity wdActivityTmp = wdActivity;
                        // A remote entry that is not a download is copied, so attaching a cache
                        // file does not change the list's own object. An existing cache file is
                        // preferred, and the generated download path in the cache directory is the
                        // fallback.
                        if (!wdActivity.isLocalFile() && !StringUtils.isEquals("Download", wdActivity.activityType)) { // content will cached if download after open
                            wdActivityTmp = new WdActivity();
                            wdActivity.copyTo(wdActivityTmp);  
                            if (!wdActivityTmp.isFileDownloaded()) {
                                wdActivityTmp.setDownloadedFile(WdActivityManagerImpl.getInstance().generateCacheFile(wdActivityTmp.getWdFile()));  
                                if (!wdActivityTmp.isFileDownloaded()) {
                                    File file = WdActivityManagerImpl.getInstance().generateDownloadPathToCacheDir(wdActivityTmp);
                                    wdActivityTmp.setDownloadedFile(file); 
                                }
                            }
                        }
                        CloudMediaData data = new CloudMediaData(wdActivityTmp, mime);

                        boolean exists = false;
                        // Duplicates are dropped: any entry with the same full path counts. For an
                        // Upload still of that type, an entry on the upload device at uploadPath
                        // plus name also counts. A completed upload was already renamed to
                        // Download above, so the second test only covers uploads that have not
                        // finished.
                        for (MediaData md : list) {
                            if (!StringUtils.isEquals(md.getFullPath(), data.getFullPath())) {
                                if(StringUtils.isEquals(wdActivity.activityType, "Upload")){
                                    if(StringUtils.isEquals(md.getWdActivity().deviceId, wdActivity.uploadDeviceId)
                                            && StringUtils.isEquals(md.getFullPath(), wdActivity.uploadPath + wdActivity.name)){
                                        exists = true;
                                        break;
                                    }
                                }
                            } else {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            // Exact, case-sensitive match against the possibly rewritten fullPath;
                            // a null filePath never matches.
                            if (wdActivity.fullPath.equals(filePath)) {
                                current = data;
                            }
                            list.add(data);
                        }
                    }
                }
            }
            mList.setList(list);
            // If no entry matched filePath, the MediaList keeps whatever current index it starts
            // with.
            if (current != null)
                mList.setCurrentIndex(current);
            return mList;
        }
    }
    
    @Override
    public void updateMusicPlayState(PlayState playState) {
        
    }
    
    /**
     * Copies sizes and statuses onto the matching entry without calling notifyDataSetChanged, so
     * rows show the new values only when they are next bound.
     */
    public void updateActivityData(WdActivity wda){
        List<WdActivity> wdActivityList = mWdActivityList;
        if (wdActivityList == null || wdActivityList.isEmpty())
            return;
        WdActivity fileToUpdate = findClippedItem(wda.id);
        
        if(fileToUpdate != null){
            fileToUpdate.size = wda.size;
            fileToUpdate.downloadSize = wda.downloadSize;
            fileToUpdate.uploadSize = wda.uploadSize;
            fileToUpdate.downloadStatus = wda.downloadStatus;
            fileToUpdate.uploadStatus = wda.uploadStatus;
        }
    }
    
    /**
     * Sets downloadStatus to 0 for a Download entry (any case) and uploadStatus to 0 for every
     * other type.
     */
    public void updateActivityStatus(WdActivity wda) {
        List<WdActivity> wdActivityList = mWdActivityList;
        if (wdActivityList == null || wdActivityList.isEmpty())
            return;
        WdActivity fileToUpdate = findClippedItem(wda.id);

        if (fileToUpdate != null ) {
            if (fileToUpdate.activityType.equalsIgnoreCase("Download"))
                fileToUpdate.downloadStatus = 0;
            else
                fileToUpdate.uploadStatus = 0;
        }
    }
    
    /**
     * Keeps the caller's list itself rather than a copy, so later changes made by the caller or by
     * the remove methods affect both.
     */
    public synchronized void setActivitys(List<WdActivity> activitys) {
        mWdActivityList = activitys;
        notifyDataSetChanged();
    }

    public synchronized WdActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public synchronized void setCurrentActivity(WdActivity activity) {
        this.mCurrentActivity = activity;
    }
    
    public void setTabChangeLoad(boolean value) {
        mChanged = value;
    }

    public boolean getTabChangeLoad() {
        boolean tempResult = mChanged;
        mChanged = false;
        return tempResult;
    }

    @Override
    public void setSelection(int targetIndex) {
        // targetIndex indexes the play list (-1 for its current item) and not this adapter's rows.
        WdActivity wdActivity = getCurrentWdActivity(targetIndex);
        if (wdActivity == null || wdActivity.id == null) {
            return;
        }
        if (mFragment.verifySelection(wdActivity)) {
            // The previous row is un-highlighted directly when its view is on screen; off-screen
            // rows are corrected on their next bind.
            if (mLastSelectionId != null) {
                WdActivityItemView itemView = (WdActivityItemView)mMyDeviceActivity.getItemView(mLastSelectionId);
                if (itemView != null) {
                    itemView.updateSelectStatus(false, false);
                    itemView.invalidate();
                }
            }

            ListView listView = mMyDeviceActivity.getListView();

            if (listView != null) {
                // Scrolls to the first row whose id matches, ignoring case.
                for (int i = 0; i < getCount(); i++) {
                    WdActivity wdActivityi = getItem(i);
                    if (wdActivityi != null && wdActivityi.id != null) {
                        if (wdActivityi.id.equalsIgnoreCase(wdActivity.id)) {
                            listView.smoothScrollToPosition(i);
                            break;
                        }
                    }
                }
            }
            WdActivityItemView itemView = (WdActivityItemView)mMyDeviceActivity.getItemView(wdActivity.id);
            mLastSelectionId = wdActivity.id;
            mPlayed = false;
            if (itemView != null) {
                itemView.updateSelectStatus(true, mPlayed);
                itemView.invalidate();
            }
            // Redraws all rows so recycled views pick up the new mLastSelectionId.
            notifyDataSetChanged();
        }
    }
    
    public void cleanSelection() {
        // Does nothing when no row is highlighted.
        if (mLastSelectionId != null) {
            WdActivityItemView itemView = (WdActivityItemView)mMyDeviceActivity.getItemView(mLastSelectionId);
            if (itemView != null) {
                itemView.updateSelectStatus(false, false);
                itemView.invalidate();
            }

            mLastSelectionId = null;
            notifyDataSetChanged();
        }
    }
}
