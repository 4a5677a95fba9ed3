/*
 * Shows search results over MyDeviceActivity and handles navigation and selection inside them. A
 * keyword and a SearchFilter go to the SearchAgent in a background AsyncLoader, and the results
 * fill a ListView through SearchListAdapter. A Stack of WdFile tracks depth: a "root" marker for
 * the result list, then one entry per opened folder. mListStates keeps saved scroll positions so
 * onBackClick can restore them. Scroll callbacks set the pauseWork and mIsScrolling flags that the
 * adapter also holds, which throttles thumbnail loading. Clicks either change the file manager's
 * selection in edit mode or open folders and files; showSearchView must set a filter first, since
 * search returns nothing while filter is null.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.SearchAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.media.LocalMediaBrowser;
import com.selrovik.wd2go.media.LocalMediaController;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.adapter.SearchListAdapter;
import com.selrovik.wd2go.ui.fragment.SearchBarFragment;
import com.selrovik.wd2go.ui.loader.SearchFileLoader;
import com.selrovik.wd2go.ui.loader.SearchFolderLoader;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchView implements AdapterView.OnItemClickListener{

    private static final String TAG = Log.getTag(SearchView.class);
    private View mSearchView;
    private TextView mSearchEmptyText;
    private MyDeviceActivity activity;
    private LocalMediaController localMediaController;
    private SearchListAdapter mListAdapter;
    private WdFileManager mWdFileManager;
    private View mListViewLinearLayout;
    private ListView mListView;
    /**
     * Set only by showSearchView; while it is null, search always ends on the empty-result
     * message.
     */
    private SearchFilter filter = null;
    /**
     * The top-level result list, kept so onBackClick can put it back in the adapter when returning
     * from a folder to the result level.
     */
    private List<WdFileMedia> cachedResult;
    public static final String HIT_TITLE = "hit_title";
    /**
     * The same instance the adapter holds: true while flinging or after closeSearchView, false
     * when idle, touch-scrolling or after showSearchView.
     */
    public AtomicBoolean pauseWork = new AtomicBoolean(false);
    private AtomicBoolean mIsScrolling = new AtomicBoolean(false);
    /**
     * The bottom entry is the "root" marker pushed when results arrive, so a size of 1 means the
     * result list is showing.
     */
    private Stack<WdFile> directory =  new Stack<WdFile>();
    private int mHasFolders = 0;
    private int mSelectedDownloadedItems = 0;
    private boolean isSelectedAvatarPublicDir;
    /**
     * Insertion order matters: onBackClick treats the first key ever inserted as the saved
     * position of the result list.
     */
    private LinkedHashMap<WdFile,Parcelable> mListStates = new LinkedHashMap<WdFile,Parcelable>();
    private SearchBarFragment mSearchBarFragment;
    /**
     * The last query, reused by reload.
     */
    private String searchKey;

    /**
     * Read by search: a blank or "/" path is replaced by the share name, a non-empty year switches
     * to date search, and meida_filter picks which of name and artist become request parameters.
     */
    public static class SearchFilter implements Serializable{
        private static final long serialVersionUID = 1L;
        public String name;
        public String path;
        public String year;
        public String month;
        public String title;
        public int meida_filter;
        public String artist;
    }

    public SearchView(View searchView, MyDeviceActivity activity, SearchBarFragment searchBarFragment) {
        super();
        mSearchView = searchView;
        this.activity = activity;
        mWdFileManager = activity.getWdFileManager();
        mSearchBarFragment = searchBarFragment;
        // Consuming every touch on the overlay root keeps touches from reaching the layout
        // underneath it.
        mSearchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mListViewLinearLayout = mSearchView.findViewById(R.id.search_listview_layout);
        mListView = (ListView) mSearchView.findViewById(R.id.search_listview);
        mSearchEmptyText = (TextView) mSearchView.findViewById(R.id.search_label);
        if(activity.getMediaFragmentManager() != null) {
            localMediaController = activity.getMediaFragmentManager().getMediaController();
        }
        // The adapter gets the same pauseWork and mIsScrolling objects that the scroll listener
        // updates, so both see every change.
        mListAdapter = new SearchListAdapter(activity, activity.getMediaFragmentManager().getMediaAgent(), pauseWork, mIsScrolling, mListView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(onItemLongClickListener);
        mListView.setOnScrollListener(scrollListener);
    }

    /**
     * Resets to a blank state: both the empty label and the list stay hidden until a search
     * returns, and the navigation stack is emptied.
     */
    public void showSearchView(SearchFilter filter){
        if(mSearchView != null){
            mSearchView.setVisibility(View.VISIBLE);
            mSearchEmptyText.setVisibility(View.GONE);
            mListViewLinearLayout.setVisibility(View.GONE);
            directory.clear();
            pauseWork.set(false);
            // This clears the list object itself, and that object may also be the one the adapter
            // is showing.
            if(cachedResult!= null){
                cachedResult.clear();
            }
            this.filter = filter;
            setSearchTitle(filter.title);
            if(mSearchBarFragment != null){
                mSearchBarFragment.showInput();
            }
        }

    }

    /**
     * Setting pauseWork to true stops adapter work before the list is emptied, and the stack and
     * cached results are cleared so the next show starts fresh.
     */
    public void closeSearchView(){
        activity.showMainLayout(true);
        pauseWork.set(true);
        mListAdapter.reset();
        mListAdapter.setWdFiles(null);
        mListAdapter.notifyDataSetChanged();
        directory.clear();
        if(cachedResult != null){
            cachedResult.clear();
        }
        if(mSearchBarFragment != null){
            mSearchBarFragment.cleanTitle();
        }
    }

    public boolean isSearchViewShow(){
        if(mSearchView != null){
            if(mSearchView.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    /**
     * Worked stacks: with [root, A, B], popping B leaves two entries, so A is popped and reloaded
     * as a return visit. With [root, A], popping leaves one entry, so the cached results and the
     * first saved position come back. With [root], popping empties the stack and the view closes.
     */
    public void onBackClick(){
        if(directory == null) {
            if(activity != null) {
                activity.closeSearchView();
            }
            return;
        }
        if(directory.isEmpty()){
            activity.closeSearchView();
            return;
        }
        directory.pop();
        if(directory.isEmpty()){
            activity.closeSearchView();
        }else if(directory.size() == 1){
            mListAdapter.setWdFiles(cachedResult);
            mListAdapter.notifyDataSetChanged();
            Parcelable state = null;
            // The first key in insertion order is taken as the entry saved while the result list
            // was showing.
            if(mListStates.size() >= 1){
                state = mListStates.get(mListStates.keySet().iterator().next());
            }
            if(mListView != null && state != null) {
                mListView.onRestoreInstanceState(state);
            }
        }else{
            // loadFolder pushes the popped folder back, so the stack returns to its previous depth
            // with that folder reloaded from its saved position.
            loadFolder(directory.pop(),true);
        }

    }

    /**
     * Clears the list and the stack first, so results from an earlier query or folder never mix
     * with the new ones. Only onPostExecute touches the views again.
     */
    public void search(final String query){
        try {
            searchKey=query;
            if(activity != null){
                mListAdapter.setWdFiles(null);
                mSearchEmptyText.setVisibility(View.GONE);
                if(mSearchBarFragment != null){
                    mSearchBarFragment.setHintTitle("");
                }
                directory.clear();
                new AsyncLoader<String, Integer, List<WdFileMedia>>(activity, true) {
                    String mQuery = query;
                    String title;

                    @Override
                    protected List<WdFileMedia> doInBackground(String... parms) {
                        try {
                            // An empty query or a missing filter yields null, which onPostExecute
                            // shows as the empty message.
                            if(query == null || query.length() == 0 || filter == null){
                                return null;
                            }
                            mQuery = query;
                            final Device host = DeviceManager.getInstance().getHostDevice();
                            if (host == null) {
                                return null;
                            }
                            SearchAgent searchAgent = mWdFileManager.getSearchAgent();
                            int index = activity.getCurrentTabIndex();
                            boolean isAllTab = index == GlobalConstant.MDActivity.TAB_INDEX_CLOUD;
                            // Writing into filter.path means later searches with the same filter
                            // reuse the replaced share name.
                            if (StringUtils.isEmpty(filter.path) || filter.path.equals("/")){
                                filter.path =LocalMediaBrowser.getInstance(activity.getApplicationContext()).getShareName();
                            }
                            if(title == null){
                                title = activity.getString(R.string.search)+": "+query;
                            }
                            // Without a year, the search uses the keyword plus the media query
                            // parameters. With a year, it searches by year and month, sorted by
                            // "date".
                            if (StringUtils.isEmpty(filter.year)) {
                                return searchAgent.searchByKeyword(host, filter.path, getMediaFilterString(index),
                                        -1, query, "asc", getMediaFilterRequestParams(), 0, isAllTab);
                            } else {
                                return searchAgent.searchByKeywordAndDate(host, filter.path, getMediaFilterString(index),
                                        2, query, filter.year, filter.month, "date", "asc", 0, isAllTab);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final List<WdFileMedia> medias) {
                        try {
                            // Only a non-empty result is cached and shown. Pushing the "root"
                            // marker gives the stack its size-1 result level.
                            if (medias != null && medias.size() > 0) {
                                cachedResult = medias;
                                mSearchEmptyText.setVisibility(View.GONE);
                                mListViewLinearLayout.setVisibility(View.VISIBLE);
                                mListAdapter.setWdFiles(medias);
                                mListView.setAdapter(mListAdapter);
                                setSearchTitle(mQuery);
                                directory.push(new WdFile("root",null));
                            } else {
                                // Both a null and an empty list end up here, and the label shows
                                // the query in the search_empty text.
                                mListViewLinearLayout.setVisibility(View.GONE);
                                mSearchEmptyText.setVisibility(View.VISIBLE);
                                mSearchEmptyText.setText(activity.getString(R.string.search_empty, mQuery));
                                mListAdapter.setWdFiles(null);
                            }
                            activity.showMainLayout(false);

                        } catch (Exception e) {
                            Log.e(TAG,  e.getMessage(), e);
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                    }
                    // Example: with the artist filter, artist "A" and name "X", the result is
                    // "artist=<encoded A>&album=<encoded X>". It returns null when the relevant
                    // fields are blank or the filter id is none of the three listed.
                    private String getMediaFilterRequestParams(){
                        String filterParms = null;
                        try {
                            switch (filter.meida_filter){
                                case R.id.menu_media_album:
                                    if (!StringUtils.isEmpty(filter.name)) {
                                        filterParms = "album=" + UrlConstant.encodeName(filter.name);
                                    }
                                    break;
                                case R.id.menu_media_artist:
                                    if (!StringUtils.isEmpty(filter.artist)) {
                                        filterParms = "artist=" + UrlConstant.encodeName(filter.artist);
                                    }
                                    if (!StringUtils.isEmpty(filter.name)) {
                                        String album = "album=" + UrlConstant.encodeName(filter.name);
                                        filterParms = filterParms == null ? album : filterParms + "&" + album;
                                    }
                                    break;
                                case R.id.menu_media_genre:
                                    if (!StringUtils.isEmpty(filter.name)) {
                                        filterParms = "genre=" + UrlConstant.encodeName(filter.name);
                                    }
                                    break;
                            }
                        }catch (Exception e){
                            Log.e(TAG,e.getMessage(),e);
                        }
                        return filterParms;
                    }

                    // The cloud tab and any unlisted index give "", which leaves the media type
                    // unrestricted.
                    private String getMediaFilterString(int index) {
                        switch (index) {
                            case GlobalConstant.MDActivity.TAB_INDEX_CLOUD:
                                return "";
                            case GlobalConstant.MDActivity.TAB_INDEX_PHOTOS:
                                return "image";
                            case GlobalConstant.MDActivity.TAB_INDEX_MUSIC:
                                return "audio";
                            case GlobalConstant.MDActivity.TAB_INDEX_VIDEO:
                                return "video";
                        }
                        return "";
                    }
                }.execute();
            }
        }catch (Exception e){
            Log.e(TAG,"search for "+query+" exception ",e);
        }
    }


    /**
     * Shows the same text in the search bar fragment and in the activity's search field, skipping
     * whichever is absent.
     */
    private void setSearchTitle(String title){
        if(mSearchBarFragment != null){
            mSearchBarFragment.setHintTitle(title);
        }
        if(activity != null && activity.getSearchView() != null){
            activity.getSearchView().setHint(title);
        }
    }

    /**
     * Clearing the thumbnail queue drops pending thumbnails for the list being replaced. The
     * folder's contents arrive later through searchCompleteListener.
     */
    private void loadFolder(WdFile folder, boolean backToFolder) {
        localMediaController.clearThumbnailQueue();
        // Only forward moves save the current scroll position, keyed by the folder now on top.
        // Return visits reuse that saved entry instead of overwriting it.
        if (!backToFolder) {
            Parcelable list = mListView.onSaveInstanceState();
            mListStates.put(directory.peek(), list);
        }
        directory.push(folder);
        new SearchFolderLoader(activity, false, searchCompleteListener,backToFolder).execute(folder);
    }

    public interface SearchCompleteListener {
        void onSearchComplete(ReleasableList<WdFile> list, WdFile folder, boolean backToFolder);
    }

    private SearchCompleteListener searchCompleteListener = new SearchCompleteListener() {

        @Override
        public void onSearchComplete(ReleasableList<WdFile> list, WdFile folder, boolean backToFolder) {
            if (mListAdapter != null) {
                mListAdapter.setWdFiles(list);
                mListAdapter.notifyDataSetChanged();
                if (backToFolder) {
                    Parcelable state = mListStates.get(folder);
                    if (mListView != null && state != null) {
                        mListView.onRestoreInstanceState(state);
                    }
                } else {
                    mListView.setSelection(0);
                }
            }
        }
    };


    /**
     * HTML files are checked through a content URI with the htmlfileprovider authority, and the
     * Google app types pass without any check. Everything else uses a file URI, and the result is
     * true when at least one activity matches under MATCH_DEFAULT_ONLY.
     */
    private boolean isIntentAvailable(String action, String url) {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = new Intent(action);
        String type = MimeTypeUtils.getMimeType(url);
        if ("text/html".equals(type)) {
            Uri uri = Uri.parse(url);
            uri = uri.buildUpon().encodedAuthority("com.android.htmlfileprovider").scheme("content").encodedPath(url).build();
            intent.setDataAndType(uri, type);
        } else {
            if(MimeTypeUtils.isGoogleAppType(type)) {
            	return true;
            }
            intent.setDataAndType(Uri.fromFile(new File(url)), type);
        }
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void openWithMarketApp(String url) {
        // Example: "report.PDF" makes the store search "pdf", and a name with no extension
        // searches "file viewer".
        final String extName = FileUtils.getExtName(url).toLowerCase(Locale.getDefault());
        String keyword = extName;
        if(keyword == null || StringUtils.isEquals(extName,"")) {
            keyword = "file viewer";
        }
        final String word = keyword;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Any failure to start the store activity, such as no app handling market
                    // links, is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=" + word));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "open mark exception ", e);
                }
            }
        };
        DialogUtils.makeConfirmDialogExt(activity, activity.getString(R.string.toast_no_viewer_available), buttonListener, null).show();
    }


    /**
     * Only the idle state loads images, and flinging both pauses work and drops queued thumbnails,
     * so fast scrolling does not pile up requests.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view,
                                         int scrollState) {
            try {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://停止滚动
                        pauseWork.set(false);
                        mIsScrolling.set(false);
                        localMediaController.clearThumbnailQueue();
                        final int firstItem = view.getFirstVisiblePosition();
                        final int itemCount = view.getChildCount();
                        // Child views are numbered from the first visible position: with firstItem
                        // 10 and 5 children, positions 10 to 14 are loaded.
                        for (int i = 0; i < itemCount; i++) {
                            if (mListAdapter != null) {
                                mListAdapter.loadImageWhenIdle(view.getChildAt(i), firstItem + i);
                            }
                        }
                        mListAdapter.notifyDataSetChanged();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://触碰式滚动
                        pauseWork.set(false);
                        mIsScrolling.set(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING: //惯性滚动
                        pauseWork.set(true);
                        mIsScrolling.set(true);
                        localMediaController.clearThumbnailQueue();
                        break;

                }
            }catch (Exception e){
                Log.e(TAG,e.getMessage(),e);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Three steps in order: with no viewer available, the store prompt is offered. In local-access
     * mode, a file with no download record only shows a toast. Otherwise SearchFileLoader fetches
     * the file.
     */
    private void openFile(WdFile mediaItem) {
        final String url = mediaItem.fullPath;
        String action = Intent.ACTION_VIEW;
        if(!isIntentAvailable(action,url)){
            openWithMarketApp(url);
            return;
        }
        WdActivity wdActivity = mediaItem.getWdActivityDownload();
        if (activity.isAccessLocalResource() && wdActivity == null) {
            Toast.makeText(activity, R.string.alert_no_network_msg, Toast.LENGTH_LONG).show();
            return;
        }
        new SearchFileLoader(activity, mListAdapter).execute(mediaItem);
    }

    public void hiddenInputMethod(){
        if(mSearchBarFragment != null){
            mSearchBarFragment.hiddenInputMethod();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (activity == null) return;
            // The ViewHolder comes from the row's tag, which the adapter sets.
            final SearchListAdapter.ViewHolder holder = (SearchListAdapter.ViewHolder) view.getTag();
            WdFile mediaItem = holder.mediaItem;
            if (mediaItem != null) {
                // Edit mode turns every click into selection, even on folders. Outside edit mode,
                // folders open through the activity and files through openFile.
                if (activity.getEditEnable()) {
                    doSelect(mediaItem,view);
                } else {
                    if (mediaItem.isFolder) {
                        activity.openFolder(mediaItem);
                    } else {
                        openFile(mediaItem);
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG,e.getMessage(),e);
        }
    }

    /**
     * Items that are not shares toggle their selection. A share folder opens in the cloud file
     * system, and a share file is ignored.
     */
    public void onFileIconClick(View accuseView, WdFile wdFile) {
        if (wdFile == null) {
            return;
        }
        if (!wdFile.isShare(activity.getWdApplication())) {
            doSelect(wdFile,accuseView);
        } else {
            if(wdFile.isFolder){
                accuseView.setPressed(true);
                activity.loadCloudFileSystem(true, false, false, wdFile);
            }
        }
    }

    /**
     * 刷新被选择项目。
     *
     * @param wdFile 选中文件。
     */
    private void doSelect(WdFile wdFile,View view) {
        // The activity updates the selection first, and FileItemView rows stop there. Other rows
        // read their new membership from the file manager's list to set the check mark and the
        // rotation.
        activity.doSelect(wdFile, view);
        if(view  instanceof FileItemView){
            return;
        }
        // 增/删 选中的项目
        boolean selected = isWdFileSelect(wdFile);
        mListAdapter.updateEditingSelectStatus(view, selected);
        mListAdapter.doRotate(view, selected);
    }


    /**
     * Membership is decided by List.contains, and a null or empty selection always gives false.
     */
    private boolean isWdFileSelect(WdFile wdFile) {
        List<WdFile> selectedItems = getSelectedWdFiles();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            return selectedItems.contains(wdFile);
        } else {
            return false;
        }
    }

    private List<WdFile> getSelectedWdFiles() {
        return mWdFileManager.getSelectedWdFiles();
    }
    /**
     * Always returns true, so a long press never also fires onItemClick. ListViewHelper rows and
     * share items are consumed without being selected.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                activity.stopRefresh();
                activity.mFromOtherApp.set(false);
                if (v == null) return true;
                if (v instanceof ListViewHelper) return true;
                WdFile wdFile = mListAdapter.getItem(position);
                if (wdFile != null) {
                    if (wdFile.isShare(activity.getWdApplication())) {
                        return true;
                    }
                    doSelect(wdFile,v);
                }
            }catch (Exception e){
                Log.e(TAG,"onItemLongClick exception ",e);
            }
            return true;
        }
    };

    /**
     * check whether item is the Public folder at the root of a media-supported device
     */
    private boolean isAvatarPublicDir(WdFile wdFile) {
        Device device = activity.getCurrentDevice();
        if (device != null && device.isMediaSupported()) {
            if (wdFile.isFolder) {
                WdFile currentFolder = activity.getWdFileSystem().getCurrentFolder();
                if (currentFolder != null && currentFolder.isRoot()) {
                    if (StringUtils.isEquals(wdFile.name, "Public")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
    *重置编辑状态:
    */
  public void reset() {
        mHasFolders = 0;
        mSelectedDownloadedItems = 0;
        isSelectedAvatarPublicDir = false;
        // Clears the list returned by the file manager, so anything else reading that selection
        // also sees it empty.
        getSelectedWdFiles().clear();
        mListAdapter.notifyDataSetChanged();
  }
    /**
     * Runs the last query again with the current filter. A null searchKey ends on the empty
     * message.
     */
    public void reload(){
        search(searchKey);
    }

    /**
     * Example: fileCount 3 in folder "/shares/Public" hashes "43/shares/Public" with md5. Without
     * a current folder, it hashes "43".
     */
    public String getKeyForSelectionVerify(int fileCount) {
        StringBuilder buff = new StringBuilder();
        buff.append(4);//4 for search
        buff.append(fileCount);
        WdFile folder = null;
        if (activity.getWdFileSystem() != null) {
            folder = activity.getWdFileSystem().getCurrentFolder();
        }
        if (folder != null) {
            buff.append(folder.fullPath);
        }
        return StringUtils.md5(buff.toString());
    }

    public void notifyDataSetChanged() {
       if(mListAdapter != null){
           mListAdapter.notifyDataSetChanged();
       }
    }

    /**
     * Returns 0 when there is no adapter.
     */
    public int getCount(){
        if(mListAdapter != null){
            return mListAdapter.getCount();
        }
        return 0;
    }
    public List<WdFileMedia> getCachedResult(){
        return cachedResult;
    }

    private boolean isAllTab(int index){
        switch (index) {
            case 0:
                return true;
            case 1:
            case 2:
            case 3:
                return false;
        }
        return true;
    }
}
