/*
 * Backs a list of activity rows (transfers, views, renames, shares and similar) and turns those
 * rows into a MediaList for playback. The row list is handed in by setActivitys and read through
 * getWdActivityList, both synchronized on the adapter, as is the block in getOpenUriList that
 * builds the play list. getView draws each row from its activity, from the hosting activity's busy
 * and edit flags, and from the selection kept in mLastSelectionId and mPlayed. setSelection and
 * cleanSelection move that selection using the application play list, update the visible row views
 * directly and then request a full redraw.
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
import java.util.List;

public class ShareAdapter extends BaseAdapter implements LoadMoreDataListener {
    private static final String tag = Log.getTag(LocalAdapter.class);
    private MyDeviceActivity mMyDeviceActivity;
    /**
     * Starts true, so the first getTabChangeLoad call after construction reports a change.
     */
    private boolean mChanged = true;
    
    /**
     * Holds the MediaList most recently built by getOpenUriList; each call replaces it.
     */
    private MediaList mList = null;
    private List<WdActivity> mWdActivityList;
    private WdActivity mCurrentActivity;
    
    /**
     * Id of the highlighted row, compared ignoring case in getView and setSelection; null means
     * nothing is highlighted.
     */
    String mLastSelectionId = null;
    /**
     * Passed to the highlighted row's updateSelectStatus; setSelection resets it to false.
     */
    boolean mPlayed = false;
    private ActivityFragment mFragment;
    
    
    
    public ShareAdapter(MyDeviceActivity mdaContext,ActivityFragment activityFragment) {
        super();
        mMyDeviceActivity = mdaContext;
        mFragment = activityFragment; 
    }
    
    @Override
    public int getCount() {
        // Reads through the synchronized getter so that a list swapped in by setActivitys is seen;
        // a null list counts as empty.
        List<WdActivity> acticityList = getWdActivityList();
        return (acticityList==null) ? 0:acticityList.size();
    }
    
    @Override
    public WdActivity getItem(int pos) {
        List<WdActivity> acticityList = getWdActivityList();
        // A null list gives null, which getView draws as a reset row; an out-of-range position on
        // a non-null list throws from List.get.
        return (acticityList==null) ? null:acticityList.get(pos);
    }
    
    @Override
    public long getItemId(int pos) {
        // Every row reports the same id, 0.
        return 0;
    }
    
    
    /**
     * For each target, removes the last row with the same id; when no row matches, remove(null)
     * leaves the list as it is unless the list holds a null element. One redraw is requested after
     * all removals.
     */
    public void removeList(List<WdActivity> targetList) {
        for(WdActivity wdActivity:targetList) {
            mWdActivityList.remove(findClippedItem(wdActivity.id));
        }
        this.notifyDataSetChanged();
    }
    
    public void removeItem(WdActivity wdActivity) {
        mWdActivityList.remove(findClippedItem(wdActivity.id));
        this.notifyDataSetChanged();
    }
    
    /**
     * Returns the last element whose id equals the argument, or null for a null or empty list or
     * no match. All callers pass an id here.
     */
    private WdActivity findClippedItem(String fullPath) {
        if (mWdActivityList == null || mWdActivityList.isEmpty()) {
            return null;
        }
        WdActivity clipped = null;
        for (WdActivity file : mWdActivityList) {
            if (file.id.equals(fullPath)) {
                clipped = file;
            }
        }
        return clipped;
    }
    
    @Override
    public View getView(int pos, View view, ViewGroup viewGruop) {
        // A recycled row arrives as the view argument and is reused; otherwise a new item view is
        // created.
        WdActivityItemView wdActivityItemView= (WdActivityItemView)view;
        
        try {
            if (wdActivityItemView == null) {
                wdActivityItemView = new WdActivityItemView(mMyDeviceActivity);
            }
            
            WdActivity wdActivity = getItem(pos);
            boolean isEditing = mMyDeviceActivity.getEditEnable();
            
            if (wdActivity == null) {
                Log.i(tag, "clipped wdfile is null for position:" + pos);
                // An empty position still returns a usable view, reset for the current edit mode.
                wdActivityItemView.reset(isEditing);
                return wdActivityItemView;
            }
            
            //We should check list is busy or not. Return true if it is set as busy list.
            boolean isBusy = mMyDeviceActivity.isListBusy();
            wdActivityItemView.setWdActivity(wdActivity,isBusy,isEditing);
            
            // Both selection markers are cleared first because a reused view may still carry the
            // state of the row it showed before.
            wdActivityItemView.updateEditingSelectStatus(false);
            wdActivityItemView.updateSelectStatus(false, false);
            
            // While the list is busy, no selection or edit marks are drawn and only the rotate
            // view is reset.
            if(!isBusy) {
                if (isEditing) {
                    // In edit mode the mark comes from the fragment's own selection, not from
                    // mLastSelectionId.
                    boolean selected = mFragment.isWdActivitySelect(wdActivity);
                    wdActivityItemView.updateEditingSelectStatus(selected);
                    wdActivityItemView.updateRotateView(selected);
                } else {
                    wdActivityItemView.resetRotateView();                    
                    // Outside edit mode a row is highlighted only if its id matches
                    // mLastSelectionId ignoring case and the fragment accepts it; with
                    // mLastSelectionId null, equalsIgnoreCase returns false.
                    boolean isSelect = wdActivity.id.equalsIgnoreCase(mLastSelectionId) && mFragment.verifySelection(wdActivity);
                    wdActivityItemView.updateSelectStatus(isSelect, mPlayed);
                }
            } else{
                 wdActivityItemView.resetRotateView();
            }
        } catch (Exception e) {
            // Any failure while binding is logged and the view is still returned.
            Log.e(tag, e.getMessage(), e);
        }

        // While a download runs, each drawn row is refreshed, even after a logged failure.
        if(mMyDeviceActivity.isDownLoadWorking()) wdActivityItemView.refresh();
        
        return wdActivityItemView;
    }
    public WdActivity getCurrentWdActivity(int position) {
        // Reads the application's play list, not the field of the same name, so position refers to
        // the playing list rather than to the rows here.
        MediaList mList = mMyDeviceActivity.getWdApplication().getPlayList();
        if (mList != null) {
            // -1 means the play list's current item; for example, with current index 3,
            // getCurrentWdActivity(-1) returns the activity of item 3.
            position = (position == -1) ? mList.getCurrentIndex() : position;
            MediaData data = mList.getData(position);
            return data.getWdActivity();
        }
        return null;
    }
    /**
     * Returns the held list itself, so callers see later removals and field updates.
     */
    public synchronized List<WdActivity> getWdActivityList() {
        return mWdActivityList;
    }

    /**
     * Builds a play list of the rows whose file opens as the given type, drops duplicates, and
     * makes the row at startingFullPath the current item; returns null when there are no rows.
     */
    public MediaList getOpenUriList(WdFileManager wdFileManager, int type, String startingFullPath) {
         // Synchronized on the adapter, the same lock used by getWdActivityList and setActivitys,
         // so the list cannot be replaced during the scan.
         synchronized(this) {
             if (mWdActivityList == null || mWdActivityList.size() == 0) {
                 return null;
             }
             mList = new MediaList(wdFileManager, type, mMyDeviceActivity, this);
             MediaData startingData = null;
             List<MediaData> datas = new ArrayList<MediaData>();

             for (WdActivity wdActivity : mWdActivityList) {
                 // Only these activity types can become play list items; rows of any other type
                 // are skipped.
                 if (StringUtils.isEquals(wdActivity.activityType, "Download")
                    || StringUtils.isEquals(wdActivity.activityType, "Rename")
                    || StringUtils.isEquals(wdActivity.activityType, "View")
                    || StringUtils.isEquals(wdActivity.activityType, "Copy")
                    || StringUtils.isEquals(wdActivity.activityType, "EMail")
                    || StringUtils.isEquals(wdActivity.activityType, "Save as")
                    || StringUtils.isEquals(wdActivity.activityType, "Upload")
                    || StringUtils.isEquals(wdActivity.activityType, "Share")
                    || StringUtils.isEquals(wdActivity.activityType, "Cut") ) {
                                  
                     String path = wdActivity.fullPath;
                     String mimeType = MimeTypeUtils.getMimeType(path);

                     // Keeps only files whose MIME type maps to the requested open type.
                     if (type == MimeTypeUtils.getOpenType(mimeType)) {
                         // suitType is true for images that are neither an Android built-in format
                         // nor a raw type the media crawler supports; such images are left out,
                         // and every other matching file goes on.
                         boolean suitType = MimeTypeUtils.isImage(mimeType)
                             && !(MimeTypeUtils.isAndroidBuildInImageType(path)
                                 || MimeTypeUtils.isMediaCrawlerSupportedRawImageType(path));
                         if (!suitType) {
                             
                             // A renamed remote file is streamed from its new location: a WdFile
                             // from the row is pointed at the upload device and uploadPath before
                             // the URL is requested.
                             if(StringUtils.isEquals(wdActivity.activityType, "Rename")) {
                                 try {
                                     if(!wdActivity.isLocalFile()) {
                                         WdFile tmpWdFile = wdActivity.getWdFile();
                                         tmpWdFile.setDevice(wdActivity.getUploadDevice());
                                         tmpWdFile.fullPath = wdActivity.uploadPath;
                                         String streamingUrl = mMyDeviceActivity.getWdFileManager().getStreamingUrl(tmpWdFile);
                                         if(streamingUrl!=null) {
                                             wdActivity.streamUrl = streamingUrl;
                                         }
                                     }
                                 } catch (ResponseException ex) {
                                     Log.e(tag,"get renamed streamUrl exception: "+ex);
                                     // A rename whose URL lookup fails with ResponseException is
                                     // left out of the play list.
                                     continue;
                                 }
                             }else if ((StringUtils.isEquals(wdActivity.activityType, "Upload") 
                                 || StringUtils.isEquals(wdActivity.activityType, "Cut"))
                                 && wdActivity.uploadStatus == GlobalConstant.WdActivityStatus.COMPLETED) {
                                 
                                 // A completed upload or cut is rewritten in place as a Download
                                 // at its destination, so the row in the shared list changes too:
                                 // path, device, parent id and type all point at the uploaded
                                 // copy, and a cache file supplies its download path.
                                 wdActivity.fullPath = wdActivity.uploadPath;
                                 wdActivity.setDevice(wdActivity.getUploadDevice());
                                 wdActivity.parentObjectId = wdActivity.uploadPathObjectId;
                                 wdActivity.activityType = "Download";
                                 File cacheFile = WdActivityManagerImpl.getInstance().generateCacheFile(wdActivity);
                                 wdActivity.downloadPath = cacheFile.getAbsolutePath();
                                 
                                 try {
                                     // A failure here is only logged; the entry stays in the list
                                     // and keeps any earlier streamUrl.
                                     String streamingUrl = mMyDeviceActivity.getWdFileManager().getStreamingUrl(wdActivity.getWdFile());
                                     if(streamingUrl!=null) {
                                         wdActivity.streamUrl = streamingUrl;
                                     }
                                 } catch (Exception ex) {
                                     Log.e(tag,"get renamed streamUrl exception: "+ex);
                                 }
                             }
                             
                             // Non-audio files always count as directly playable.
                             boolean isPlayDirectly = true; 
                             if (MimeTypeUtils.isAudio(mimeType)) {
                                 // Audio plays directly on Jelly Bean or later only if that
                                 // platform supports its type, and on older releases only if it is
                                 // MP3; otherwise the row is left out.
                                 isPlayDirectly = mMyDeviceActivity.isJellyBeanOrAbove() ? MimeTypeUtils.isJellyBeanOrAboveSupportAudioType(wdActivity.fullPath) : MimeTypeUtils.isMP3(wdActivity.fullPath);
                             } 
                             if (isPlayDirectly) {
                                 MediaData data = null;
                                 // Remote rows that are not downloads are copied, so the download
                                 // paths set below do not change the row in the adapter's list.
                                 if (!wdActivity.isLocalFile() && !StringUtils.isEquals("Download", wdActivity.activityType)){
                                     
                                     WdActivity tempWdFile = new WdActivity();
                                     wdActivity.copyTo(tempWdFile);
                                     
                                     if (!tempWdFile.isFileDownloaded()) {
                                         //fill dwon path first
                                         File cacheFile = WdActivityManagerImpl.getInstance().generateCacheFile(tempWdFile.getWdFile());
                                         tempWdFile.setDownloadedFile(cacheFile);
                                         // If the copy still reports no downloaded file after the
                                         // cache file is attached, a download path under the cache
                                         // directory is attached instead.
                                         if (!tempWdFile.isFileDownloaded()) {
                                             cacheFile = WdActivityManagerImpl.getInstance().generateDownloadPathToCacheDir(tempWdFile);
                                             tempWdFile.setDownloadedFile(cacheFile);
                                         }
                                     }
                                     data = new CloudMediaData(tempWdFile, mimeType);
                                }else{
                                    data = new CloudMediaData(wdActivity, mimeType);
                                }
                                // Two entries count as the same when their full paths match, or
                                // when this row is an upload whose device matches an earlier entry
                                // and whose uploadPath plus name equals that entry's path; the
                                // first entry added is kept.
                                boolean exist = false;
                                for (MediaData tmp : datas) {
                                    if (StringUtils.isEquals(tmp.getFullPath(), data.getFullPath())) {
                                        exist = true;
                                        break;
                                    } else if(StringUtils.isEquals(wdActivity.activityType, "Upload")
                                        && StringUtils.isEquals(tmp.getWdActivity().deviceId, wdActivity.uploadDeviceId)
                                        && StringUtils.isEquals(tmp.getFullPath(),(wdActivity.uploadPath+wdActivity.name))) {
                                                exist = true;
                                                break;
                                    }
                                }
                                if (!exist) {
                                    // The starting entry is matched on fullPath after any rewrite
                                    // above, and only if it was not dropped as a duplicate.
                                    if (wdActivity.fullPath.equals(startingFullPath)) {
                                        // include starting point
                                        startingData = data; 
                                    }
                                    datas.add(data);
                                }
                             }
                         }
                     }
                 }
             }

             mList.setList(datas);
             // With no starting match, the current index is left as the new MediaList sets it.
             if (startingData != null) {
                 mList.setCurrentIndex(startingData);
             }
             return mList;
         }
    }
    
    /**
     * Copies size, progress and status from a fresh activity onto the row with the same id;
     * nothing happens when no row matches, and no redraw is requested here.
     */
    public void updateActivityData(WdActivity wdActivity) {
        if (mWdActivityList == null || mWdActivityList.isEmpty()) {
            return;
        }
        WdActivity activity = findClippedItem(wdActivity.id);
        if(activity!=null) {
            activity.size = wdActivity.size;
            activity.downloadSize = wdActivity.downloadSize;
            activity.uploadSize = wdActivity.uploadSize;
            activity.downloadStatus = wdActivity.downloadStatus;
            activity.uploadStatus = wdActivity.uploadStatus;
        }
    }
    public void updateActivityStatus(WdActivity wdActivity) {
        if (mWdActivityList == null || mWdActivityList.isEmpty()) {
            return;
        }
        WdActivity activity = findClippedItem(wdActivity.id);
        if(activity!=null) {
            // Download rows (type compared ignoring case) get downloadStatus 0; rows of every
            // other type get uploadStatus 0.
            if(activity.activityType.equalsIgnoreCase("Download"))
                activity.downloadStatus = 0;
            else
                activity.uploadStatus = 0;
        }        
    }
    /**
     * Keeps the given list itself, not a copy, and redraws.
     */
    public synchronized void setActivitys(List<WdActivity> wdActivityList) {
        mWdActivityList = wdActivityList;
        notifyDataSetChanged();
    }
    
    public synchronized WdActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public synchronized void setCurrentActivity(WdActivity mActivity) {
        this.mCurrentActivity = mActivity;
    }
    
    public void setTabChangeLoad(boolean change) {
        this.mChanged = change;
    }
    
    /**
     * Read-and-clear: after setTabChangeLoad(true), the first call returns true and the next
     * returns false.
     */
    public boolean getTabChangeLoad() {
        boolean temp = mChanged;
        mChanged = false;
        return temp;
    }
    
    /**
     * Moves the highlight to the play list item at position (-1 for the current item) if it has an
     * id and the fragment accepts it; otherwise nothing changes.
     */
    @Override
    public void setSelection(int position) {
        WdActivity currActivity = getCurrentWdActivity(position);
        if ((currActivity != null) && (currActivity.id != null)&&mFragment.verifySelection(currActivity)) {
            // The old row's view, if on screen, is cleared directly so the change shows before the
            // redraw.
            if (mLastSelectionId != null) {
                WdActivityItemView itemView = (WdActivityItemView) mMyDeviceActivity
                        .getItemView(mLastSelectionId);
                if (itemView != null) {
                    itemView.updateSelectStatus(false, false);
                    itemView.invalidate();
                }
            }
            ListView list = mMyDeviceActivity.getListView();
            if (list != null) {
                int idx = 0;
                // Scrolls to the first row whose id matches ignoring case; if none matches, the
                // list stays where it is.
                for (idx = 0; idx < getCount(); idx++) {
                    WdActivity wdFile = getItem(idx);
                    if (wdFile != null && wdFile.id != null && wdFile.id.equalsIgnoreCase(currActivity.id)) {
                        list.smoothScrollToPosition(idx);
                        break;
                    }
                }
            }
            WdActivityItemView itemView = (WdActivityItemView) mMyDeviceActivity
                    .getItemView(currActivity.id);
            // The id is stored before notifyDataSetChanged so that getView redraws the highlight
            // on the right row.
            mLastSelectionId = currActivity.id;
            mPlayed = false;
            if (itemView != null) {
                itemView.updateSelectStatus(true, mPlayed);
                itemView.invalidate();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the highlight only when one is set; the old row view is updated directly and a redraw
     * follows.
     */
    public void cleanSelection() {
        if (mLastSelectionId != null) {
            WdActivityItemView itemView = (WdActivityItemView) mMyDeviceActivity
                    .getItemView(mLastSelectionId);
            if (itemView != null) {
                itemView.updateSelectStatus(false, false);
                itemView.invalidate();
            }
            mLastSelectionId = null;
            notifyDataSetChanged();
        }
    }


    /**
     * This adapter never pages in more data.
     */
    @Override
    public MediaList fetchMoreData(int type) {
        return null;
    }

    /**
     * Play state changes are ignored here.
     */
    @Override
    public void updateMusicPlayState(PlayState state) {
    }
    
}
