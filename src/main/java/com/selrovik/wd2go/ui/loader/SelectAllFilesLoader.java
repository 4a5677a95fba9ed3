/*
 * Gathers the full list of files shown on the active screen and then, on request, checks whether
 * each one has been downloaded. doInBackground picks the source from the activity's page and tab
 * indexes. Media tabs use the photo, music or video fragment's fetchData, and other screens list
 * the file system's current folder. It returns a copy of that list, or null when no source applies
 * or a fetch fails. onPostExecute reads the listener's option bits, folds the download check into
 * the loaderResults byte and reports it through onCompleted whenever a listener is set.
 */
package com.selrovik.wd2go.ui.loader;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.media.MediaFragmentManager;
import com.selrovik.wd2go.media.adapter.ExpandListViewAdapter;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.fragment.MusicTabFragment;
import com.selrovik.wd2go.media.fragment.PhotoTabFragment;
import com.selrovik.wd2go.media.fragment.VideoTabFragment;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Task responsible fetching ALL the files in the current directory or tab.
 */
public class SelectAllFilesLoader extends AsyncLoader<Void, Integer, List<WdFile>> {

    protected static final String tag = Log.getTag(SelectAllFilesLoader.class);

    /**
     * Bit flag tested against LoaderListener.getOptions(); for example an options value of 3 has
     * this bit set, so the download check runs.
     */
    public static final byte OPTION_CHECK_DOWNLOADS = 1;
    /**
     * Result bits are combined into one byte: 1 means every listed file is downloaded, 2 that at
     * least one is not, and 0 that no check ran or the list was null or empty.
     */
    public static final byte RESULT_CHECK_DOWNLOADS_ALL_DOWNLOADED = 1;
    public static final byte RESULT_CHECK_DOWNLOADS_NOT_DOWNLOADED = 1<<1;

    protected MyDeviceActivity mMyDeviceActivity;
    protected LoaderListener loaderListener;
    /**
     * Result bits accumulated in onPostExecute and passed to onCompleted; a byte field starts at
     * 0.
     */
    private byte loaderResults;


    /**
     * This interface is used to notify external listeners of when the SelectAllFilesLoader task is completed
     * and the results it contains.
     */
    public interface LoaderListener {

        /**
         * Bit mask of OPTION_ flags, read in onPostExecute to decide which checks run.
         */
        public int getOptions();

        /**
         * This callback method is used to notify external listeners when this SelectAllFilesLoader task is completed.
         * @param results The result for the loading operation. Here are the possible values this param can contain:<br/>
         * RESULT_CHECK_DOWNLOADS_ALL_DOWNLOADED<br/>
         * RESULT_CHECK_DOWNLOADS_NOT_DOWNLOADED<br/>
         */
        public void onCompleted(byte results);
    }

    public SelectAllFilesLoader(final MyDeviceActivity myDeviceActivity, final LoaderListener loaderListener) {
        super(myDeviceActivity, false);
        this.mMyDeviceActivity = myDeviceActivity;
        this.loaderListener = loaderListener;
    }

    @Override
    protected List<WdFile> doInBackground(final Void... params) {
        final MediaFragmentManager mediaFragmentManager = mMyDeviceActivity.getMediaFragmentManager();
        final AbstractFragment currentFragment = mediaFragmentManager.getCurrentFragment();
        final int currentPageIndex = mMyDeviceActivity.getCurrentPageIndex();
        // Stays null when no branch below assigns it, and null is then what the task returns.
        List<WdFile> results = null;

        // With page index 4 no source is consulted and the task returns null.
        if (currentPageIndex != 4) {
            // Media tabs are used only when a fragment is current and the activity is not on the
            // cloud tab; otherwise the file system's current folder is listed.
            if (currentFragment != null && mMyDeviceActivity.getCurrentTabIndex() != GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                // The switch uses the fragment manager's tab index, not the activity's; any index
                // other than the three cases leaves results null.
                switch (mediaFragmentManager.getCurrentTabIndex()) {
                    case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:
                        final PhotoTabFragment photoTabFragment = (PhotoTabFragment) mediaFragmentManager.getMediaFragment(GlobalConstant.MDActivity.TAB_INDEX_PHOTOS);
                        List<WdFileMedia> photos = null;
                        if (photoTabFragment != null) {
                            try {
                                photos = photoTabFragment.fetchData(0, false);
                            } catch (ResponseException e) {
                                // A failed fetch is only logged, leaving photos null so the task
                                // returns null.
                                Log.e(tag, "Unable to fetch data from PhotoTabFragment", e);
                            }
                        }
                        // The cast through List<?> reinterprets the media list as a WdFile list
                        // without copying it or checking its elements.
                        results = (List<WdFile>)(List<?>) photos;
                        break;
                    case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:
                        List<WdFileMedia> musics = null;
                        // In the artist view the fragment's fetched data is the artist list, so
                        // songs are gathered from the expandable adapter's child cache instead.
                        if (currentFragment.getViewType() == R.id.menu_media_artist) {
                            List<WdFileMedia> artists;
                            final MusicTabFragment musicTabFragment = (MusicTabFragment) mediaFragmentManager.getMediaFragment(GlobalConstant.MDActivity.TAB_INDEX_MUSIC);
                            if (musicTabFragment != null) {
                                try {
                                    artists = musicTabFragment.fetchData(0, false);
                                } catch (ResponseException e) {
                                    Log.e(tag, "Unable to fetch data from MusicTabFragment", e);
                                    artists = null;
                                }
                                final ExpandListViewAdapter mediaExpandListAdapter = musicTabFragment.getMediaExpandListAdapter();
                                if (mediaExpandListAdapter != null) {
                                    final Map<String, List<WdFileMedia>> childMediaItemCache = mediaExpandListAdapter
                                            .getChildMediaItemCache();
                                    if (childMediaItemCache != null && artists != null) {
                                        for (WdFileMedia artist : artists) {
                                            // Songs are looked up by artist name, and artists with
                                            // no cached songs contribute nothing; for example
                                            // artists A and B with only A cached give A's songs
                                            // alone.
                                            List<WdFileMedia> tempSongsForArtists = childMediaItemCache.get(artist.name);
                                            // The list is created on the first artist, so a
                                            // non-empty artist list with no cached songs yields an
                                            // empty list rather than null.
                                            if (musics == null) {
                                                musics = new ArrayList<WdFileMedia>();
                                            }
                                            if (tempSongsForArtists != null && !tempSongsForArtists.isEmpty()) {
                                                musics.addAll(tempSongsForArtists);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            final MusicTabFragment musicTabFragment = (MusicTabFragment) mediaFragmentManager.getMediaFragment(GlobalConstant.MDActivity.TAB_INDEX_MUSIC);
                            if (musicTabFragment != null) {
                                try {
                                    // Outside the artist view the fetched media list is used
                                    // directly.
                                    musics = musicTabFragment.fetchData(0, false);
                                } catch (ResponseException e) {
                                    Log.e(tag, "Unable to fetch data from MusicTabFragment", e);
                                }
                            }
                        }
                        results = (List<WdFile>)(List<?>) musics;
                        break;
                    case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:
                        final VideoTabFragment videoTabFragment = (VideoTabFragment) mediaFragmentManager.getMediaFragment(GlobalConstant.MDActivity.TAB_INDEX_VIDEO);
                        List<WdFileMedia> videos = null;
                        if (videoTabFragment != null) {
                            try {
                                videos = videoTabFragment.fetchData(0, false);
                            } catch (ResponseException e) {
                                Log.e(tag, "Unable to fetch data from VideoTabFragment", e);
                            }
                        }
                        results = (List<WdFile>)(List<?>) videos;
                        break;
                }
            } else {
                // Lists the contents of the folder the file system is currently in, passing
                // whether that folder is the root.
                final WdFile currentFolder = mWdFileManager.getWdFileSystem(null).getCurrentFolder();
                if (currentFolder != null) {
                    final WdFileSystem wdFileSystem = mWdFileManager.getWdFileSystem(null);
                    if (wdFileSystem != null) {
                        try {
                            results = wdFileSystem.openFolder(currentFolder, currentFolder.isRoot(), false);
                        } catch (ResponseException re) {
                            Log.e(tag, "Unable to open folder: " + currentFolder.fullPath, re);
                        }
                    }
                }
            }
        }

        // Only a non-empty list is copied into a fresh ArrayList, so onPostExecute walks a list
        // separate from the one the fragment or file system holds; an empty list is returned as
        // is.
        if (results != null) {
            // Creates a copy of the results.
            if (!results.isEmpty()) {
                results = new ArrayList<WdFile>(results);
            }
            return results;
        }
        return results;
    }

    @Override
    protected void onPostExecute(final List<WdFile> results) {
        if (loaderListener != null) {
            // The check runs only when the listener asked for it through OPTION_CHECK_DOWNLOADS.
            if ((loaderListener.getOptions() & OPTION_CHECK_DOWNLOADS) == OPTION_CHECK_DOWNLOADS) {
                if (results != null && !results.isEmpty()) {
                    for (WdFile fileItem : results) {
                        // Stops at the first file the activity reports as not successfully
                        // downloaded, since one miss is enough to set the not-downloaded bit.
                        if (!mMyDeviceActivity.isFileDownloadSuccessful(fileItem)) {
                            loaderResults |= RESULT_CHECK_DOWNLOADS_NOT_DOWNLOADED;
                            break;
                        }
                    }
                    // The all-downloaded bit is added only when the loop found no miss: three
                    // downloaded files give 1, and a list with any miss gives 2.
                    if ((loaderResults & RESULT_CHECK_DOWNLOADS_NOT_DOWNLOADED) != RESULT_CHECK_DOWNLOADS_NOT_DOWNLOADED) {
                        loaderResults |= RESULT_CHECK_DOWNLOADS_ALL_DOWNLOADED;
                    }
                }
            }
            // Called even when the check was skipped or the list was null or empty, in which case
            // the byte reported is 0.
            loaderListener.onCompleted(loaderResults);
        }
    }
}
