/*
 * Shows a popup for browsing local storage folders and copying one file, given by path at
 * construction, into the folder currently listed. The constructor inflates the move layout and
 * builds the popup. showWindow starts an SDCardListLoader, which reads a folder off the UI thread
 * and passes the sorted entries to showSDCardList, which fills the list and records the shown
 * folder in mCurrentSDCardFullPath. Folder taps and the back key both go through loadSDCardList,
 * so that field and the saved parent scroll position are read and rewritten by every navigation
 * step. Paste copies into mCurrentSDCardFullPath, so it does nothing until a list carrying a
 * folder path has been shown.
 */
package com.selrovik.wd2go.ui.widget;

import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.adapter.SDCardListAdapter;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SDCardDialog implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
        PopupWindow.OnDismissListener {

    private static final String tag = Log.getTag(SDCardDialog.class);
    private PopupWindow mPopupWindow;
    private RelativeLayout mMoveLayout;
    private ListView mListView;
    private TextView mTitle;
    private View mPasteButton;
    private View mCancelButton;
    private MyDeviceActivity mMyDeviceActivity;
    private SDCardListAdapter mAdapter;
    /**
     * Folder whose contents are listed. It stays null until a loader result carries a folder with
     * a path, and it is both the paste target and the start point for back.
     */
    private String mCurrentSDCardFullPath;
    /**
     * First visible row of the folder left when a subfolder was opened. Back restores it once and
     * then resets it to 0, so only one level of scroll position is remembered.
     */
    private int mParentSDCardPosition;
    /**
     * Row handed to each new loader; it is only ever assigned 0, so every folder opens at its top.
     */
    private int mMoveListCurrentPosition;
    /**
     * Source file for the copy; its last name becomes the name inside the target folder.
     */
    private String mFilePath;

    /**
     * The whole setup runs inside one try, so a failure part way is only logged and can leave
     * later views or the popup null.
     */
    public SDCardDialog(MyDeviceActivity activity, String filePath) {
        try {
            this.mMyDeviceActivity = activity;
            this.mFilePath = filePath;
            mMoveLayout = (RelativeLayout) LayoutInflater
                    .from(mMyDeviceActivity).inflate(R.layout.move_file_window,
                            null);
            mMoveLayout.setOnKeyListener(this);

            mListView = (ListView) mMoveLayout
                    .findViewById(R.id.move_window_list);
            mListView.setOnItemClickListener(this);
            mAdapter = new SDCardListAdapter(mMyDeviceActivity, this);
            mAdapter.setShowCheckBox(false);

            mMoveLayout.findViewById(R.id.move_operation_panel)
                    .setVisibility(View.VISIBLE);
            mMoveLayout.findViewById(R.id.upload_operation_panel)
                    .setVisibility(View.GONE);

            mCancelButton = mMoveLayout.findViewById(R.id.move_cancel);
            mCancelButton.setOnClickListener(this);
            mTitle = (TextView) mMoveLayout.findViewById(R.id.move_title);
            mTitle.setText(R.string.save_to_sdcard);
            mMoveLayout.findViewById(R.id.move_new_folder).setVisibility(
                    View.GONE);
            mMoveLayout.findViewById(R.id.move_clipboard).setVisibility(
                    View.GONE);
            mPasteButton = mMoveLayout.findViewById(R.id.move_paste);
            mPasteButton.setOnClickListener(this);

            if (mPopupWindow == null) {
                int height = mMyDeviceActivity.getWdApplication().getHeight();
                int width = mMyDeviceActivity.getWdApplication().getWidth();

                // Tablets get a centered square whose side is half the longer screen side, made by
                // padding a full-screen popup. Example: width 1200, height 800 gives diff 600,
                // xdiff 300, ydiff 100, a 600 by 600 area; in portrait, 800 by 1200 gives xdiff
                // 100, ydiff 300.
                if (!mMyDeviceActivity.isPhone()) {

                    int diff = width / 2;
                    if (height > width) {
                        diff = height / 2;
                    }
                    int xdiff = (width - diff) / 2;
                    int ydiff = (height - diff) / 2;

                    mMoveLayout.setPadding(xdiff, ydiff, xdiff, ydiff);
                    mPopupWindow = new PopupWindow(mMoveLayout,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT, true);
                } else {
                    // Phones get full width and the application's reported height, and are shown
                    // at the top in showWindow.
                    mPopupWindow = new PopupWindow(mMoveLayout,
                            WindowManager.LayoutParams.MATCH_PARENT, height,
                            true);
                }
            }
            mPopupWindow.setOnDismissListener(this);
            mPopupWindow
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    /**
     * The list load starts before the popup is shown, so the popup appears first and fills in when
     * the loader finishes; multi only picks the animation.
     */
    public void showWindow(View parent, boolean multi) {
        loadSDCardList(mMoveListCurrentPosition);

        // Only reached when the constructor failed before creating the popup; the fallback is full
        // screen with no padding sizing.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(mMoveLayout,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, true);
        }
        if (multi) {
            mPopupWindow.setAnimationStyle(R.style.MoveFileAnimation);
        } else {
            mPopupWindow.setAnimationStyle(R.style.MoveFolderAnimation);
        }
        mPopupWindow.update();
        if (!mMyDeviceActivity.isPhone()) {
            mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else {
            mPopupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
        }
    }

    public void dismiss() {
        // Does nothing when no popup exists or it is already hidden.
        if (mPopupWindow == null) {
            return;
        }
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        try {
            WdActivity item = mAdapter.getItem(position);

            // Taps on files are ignored. For a folder the current scroll row is saved so back can
            // return to it, and the folder opens at row 0.
            if (item.isFolder) {
                mParentSDCardPosition = mListView != null ? mListView
                        .getFirstVisiblePosition() : 0;
                mMoveListCurrentPosition = 0;
                loadSDCardList(mMoveListCurrentPosition, item);
            }
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        try {
            // BACK
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                // A local copy of the current folder path is used for every check below, since the
                // loader started later rewrites the field.
                String tempSDCardFullPath = mCurrentSDCardFullPath;

                if (tempSDCardFullPath != null) {
                    boolean hasStorageRoot = FileUtils.isSamsungDevice()
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                    if (hasStorageRoot) {
                        // When the shown folder is the storage root path, or a shorter path above
                        // it, and isSdcardPath rejects it, back closes the dialog and consumes the
                        // key. Both branches apply the same test.
                        if (!FileUtils.isSdcardPath(tempSDCardFullPath)
                                && (StringUtils.isEquals(tempSDCardFullPath,
                                        FileUtils.getSdcardRootPath()) || tempSDCardFullPath
                                        .length() < FileUtils
                                        .getSdcardRootPath().length())) {
                            dismiss();
                            return true;
                        }
                    } else {
                        if (!FileUtils.isSdcardPath(tempSDCardFullPath)
                                && (StringUtils.isEquals(tempSDCardFullPath,
                                        FileUtils.getSdcardRootPath()) || tempSDCardFullPath
                                        .length() < FileUtils
                                        .getSdcardRootPath().length())) {
                            dismiss();
                            return true;
                        }
                    }
                }

                // Otherwise back steps up one level, restoring the saved parent row and clearing
                // it so a second back starts at row 0.
                mMoveListCurrentPosition = 0;
                int tempSDCardPosition = mParentSDCardPosition;
                mParentSDCardPosition = 0;
                boolean isRoot = false;
                // A folder that isSdcardPath accepts goes back to the top-level list built with no
                // folder; any other goes to its parent folder.
                if (FileUtils.isSdcardPath(tempSDCardFullPath)) {
                    isRoot = true;
                }
                if (isRoot) {
                    loadSDCardList(tempSDCardPosition);
                } else {
                    String parent = FileUtils.getParent(tempSDCardFullPath);
                    WdActivity folder = mMyDeviceActivity
                            .getSDCardFolder(parent);
                    loadSDCardList(tempSDCardPosition, folder);
                }
            }
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
        // The key is reported as unhandled except when it closed the dialog, even after a back
        // navigation.
        return false;
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.move_paste) {
                if (mCurrentSDCardFullPath == null) {
                    // With no folder listed there is no destination, so the click is ignored and
                    // the dialog stays open.
                    return;
                }
                mMyDeviceActivity
                        .getString(R.string.Save_to_SDCard_completion);

                final File target = new File(this.mFilePath);
                final String name = target.getName();
                // Example: current folder /storage/x/Music and source path /data/song.mp3 give
                // destination /storage/x/Music/song.mp3.
                final File dest = new File(mCurrentSDCardFullPath
                        + File.separatorChar + name);
                
                String result = null;
                // An existing destination is never overwritten; the user only gets the exists
                // message.
                if (dest.exists()) {
                    result = mMyDeviceActivity.getString(R.string.dest_file_exist, name);
                } else {
                    // The copy runs off the UI thread, and its toast shows when it ends.
                    new AsyncLoader<Void, Integer, String>(mMyDeviceActivity) {
                        @Override
                        protected String doInBackground(Void... params) {
                            boolean success = FileUtils.copyTo(target, dest, new AtomicBoolean(true));
                            if (success) {
                                return mMyDeviceActivity.getString(R.string.save_as_success, name);
                            } else {
                                return mMyDeviceActivity.getString(R.string.save_as_failed, name);
                            }
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            Toast.makeText(mMyDeviceActivity, result, Toast.LENGTH_SHORT).show();
                        }
                    }.execute();
                }
                
                // result is set only in the exists case; a started copy reports through its own
                // toast when it ends.
                if (!StringUtils.isEmpty(result)) {
                    Toast.makeText(mMyDeviceActivity,
                            result, Toast.LENGTH_SHORT).show();
                }
            }
            // Every click, including cancel and a started paste, closes the dialog.
            dismiss();
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    /**
     * No folder means the top-level list; a folder means its contents. Each call starts a new
     * loader without cancelling earlier ones, so results are shown in the order the loaders
     * finish.
     */
    public void loadSDCardList(int position, WdActivity... params) {
        new SDCardListLoader(position).execute(params);
    }

    private void setVisible(View v, int visible) {
        if (v != null && v.getVisibility() != visible) {
            v.setVisibility(visible);
        }
    }

    /**
     * A null list, which the loader returns on any failure, closes the dialog instead of showing
     * an empty one.
     */
    public void showSDCardList(List<WdActivity> results, WdActivity wdActivity,
            int position) {
        try {
            if (results == null) {
                dismiss();
                return;
            }
            setVisible(mPasteButton, View.VISIBLE);
            mAdapter.setWdActivities(results);
            mListView.setAdapter(mAdapter);
            // Out-of-range rows fall back to the top. Example: with 5 entries, position 3 selects
            // row 3, while 7 or -1 selects row 0.
            mListView
                    .setSelection(position <= 0 || position >= results.size() ? 0
                            : position);
            mAdapter.notifyDataSetChanged();
            // Title and current folder change only when the loader supplied a folder with a path;
            // otherwise the previous ones stay.
            if (wdActivity != null && wdActivity.fullPath != null) {
                mCurrentSDCardFullPath = wdActivity.fullPath;

                if (mTitle != null && wdActivity.name != null) {
                    String title = wdActivity.name;
                    // At the storage root path the title is the generic save text rather than the
                    // folder name.
                    if (StringUtils.isEquals(wdActivity.fullPath,
                            FileUtils.getSdcardRootPath())) {
                        title = mMyDeviceActivity.getResources().getString(
                                R.string.save_to_sdcard);
                        // the root only lists the internal and external cards, nothing to paste into
                        if (mAdapter.getFileList().size() == 2
                                && GlobalConstant.SDCARD_INTERNAL
                                        .equals(mAdapter.getFileList()
                                                .get(0).name)
                                && GlobalConstant.SDCARD_EXTERNAL
                                        .equals(mAdapter.getFileList()
                                                .get(1).name)) {
                            setVisible(mPasteButton, View.GONE);
                        }
                    }
                    mTitle.setText(title);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "showCameraPhotos", e);
        }
    }

    /**
     * Loads one folder, or the top-level list, in the background. mWdActivity ends up holding the
     * folder whose contents are returned, and onPostExecute hands both to showSDCardList.
     */
    public class SDCardListLoader extends
            AsyncLoader<WdActivity, Integer, List<WdActivity>> {

        /**
         * Row to select once the list is shown.
         */
        private int mPosition = 0;
        private WdActivity mWdActivity;

        public SDCardListLoader(int position) {
            super(mMyDeviceActivity);
            this.mPosition = position;
        }

        @Override
        protected void onCancelled() {
            // Clears the isContinue flag from AsyncLoader before the base cancel handling runs.
            isContinue.set(false);
            super.onCancelled();
        }

        @Override
        protected List<WdActivity> doInBackground(WdActivity... params) {

            try {
                if (params == null || params.length == 0) {
                    mWdActivity = null;
                } else {
                    mWdActivity = params[0];
                }

                // Without a folder the top level is built from the storage card paths.
                if (mWdActivity == null) {

                    String[] sdcards = FileUtils.getSdcards(true, false);
                    // With a single card, the top level is that card's own contents.
                    if (sdcards.length == 1) {
                        mWdActivity = mMyDeviceActivity.getSDCardFolder(null);

                        return loadSdCard(mWdActivity);
                    } else {
                        // Only the first two paths are used. An empty array throws here; the catch
                        // below returns null and the dialog closes.
                        String internalPath = sdcards[0];
                        String externalPath = sdcards[1];

                        WdActivity internalWdActivity = mMyDeviceActivity
                                .getSDCardFolder(internalPath);
                        internalWdActivity.name = GlobalConstant.SDCARD_INTERNAL;
                        // The two card entries are marked not selectable and named with the fixed
                        // internal and external constants, which showSDCardList checks to hide
                        // paste.
                        internalWdActivity.selectable = false;

                        WdActivity externalWdActivity = mMyDeviceActivity
                                .getSDCardFolder(externalPath);
                        externalWdActivity.name = GlobalConstant.SDCARD_EXTERNAL;
                        externalWdActivity.selectable = false;

                        List<WdActivity> wdActivities = new ArrayList<WdActivity>();
                        wdActivities.add(internalWdActivity);
                        wdActivities.add(externalWdActivity);

                        // The parent of the internal card path becomes the shown folder, so back
                        // and the root title test work from it.
                        File parentFile = new File(internalPath)
                                .getParentFile();
                        mWdActivity = mMyDeviceActivity
                                .getSDCardFolder(parentFile.getAbsolutePath());
                        mWdActivity.name = mActivity
                                .getString(R.string.save_to_sdcard);

                        return wdActivities;
                    }
                } else {

                    return loadSdCard(mWdActivity);
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<WdActivity> result) {
            try {
                // Runs on the UI thread, so the view updates happen in showSDCardList here and not
                // in doInBackground.
                showSDCardList(result, mWdActivity, mPosition);
                super.onPostExecute(result);
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
        }

        /**
         * Lists one folder's children, dropping names that start with a dot, folders first, then
         * files, each group sorted by name ignoring case. Example: files b.txt and a.txt with
         * folders c and A give A, c, a.txt, b.txt.
         */
        protected List<WdActivity> loadSdCard(WdActivity wdActivity) {

            List<WdActivity> list = new ArrayList<WdActivity>();

            File f = new File(wdActivity.fullPath);

            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File f, String name) {
                    return !name.startsWith(".");
                }
            };
            File[] files = f.listFiles(filter);
            List<File> fileList = new ArrayList<File>();
            // listFiles returns null for an unreadable path or a non-folder; that yields an empty
            // list rather than a failure.
            if (files != null && files.length > 0) {
                for (File file : files) {
                    fileList.add(file);
                }
            }
            Collections.sort(fileList, new Comparator<File>() {

                @Override
                public int compare(File lhs, File rhs) {
                    if (lhs.isDirectory() == rhs.isDirectory()) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    } else if (lhs.isDirectory()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

            // Every entry is tied to the same device record, looked up once by the id Local.
            Device device = mWdFileManager.getDatabaseAgent().getDeviceById(
                    "Local");
            for (File wFile : fileList) {
                WdActivity activity = new WdActivity(wFile.getAbsolutePath(),
                        wFile, "Upload", 0);
                activity.isFolder = wFile.isDirectory();

                // Folders report size 0 so no folder size is shown or summed.
                if (activity.isFolder) {
                    activity.downloadSize = 0L;
                    activity.size = 0L;
                }
                activity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
                activity.setDevice(device);
                list.add(activity);
            }

            return list;
        }
    }
}
