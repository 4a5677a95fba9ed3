/*
 * Dialog that lists the items chosen for a copy, move or upload, so the user can see them while
 * picking a destination. When the dialog is created, the move type held by the activity's
 * WdFileManager decides where the items come from: the activity's merged cloud or downloads
 * selection, selected gallery photos, or selected SD-card files. The item count drives the list
 * height, which is capped by screen- and device-dependent limits. The dialog window is pinned near
 * the top of the screen. One of two inner adapters then binds the chosen list, and both adapters
 * read the dialog's two selection fields directly.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.model.camera.Camera;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Built once per selection. The contents are read only when the dialog is created, so later
 * changes to the selection are not shown.
 */
public class MoveFileDialog extends Dialog {

    private static final String tag = Log.getTag(MoveFileDialog.class);

    private MyDeviceActivity mActivity;
    private ListView mSelectedWdFileList;

    /**
     * Both adapters exist up front. Only one of them is attached, depending on the move type and
     * tab.
     */
    private SelectedWdFileListAdapter mSelectedWdFileListAdapter = new SelectedWdFileListAdapter();
    private SelectedWdActivitiesListAdapter mSelectedWdActivitiesListAdapter = new SelectedWdActivitiesListAdapter();
    /**
     * These start as empty lists, so the adapters show nothing when no branch below fills them.
     */
    private List<WdFile> mSelectedWdFiles = new ArrayList<WdFile>();
    private List<WdActivity> mSelectedWdActivities = new ArrayList<WdActivity>();
    private WdFileManager mWdFileManager;

    public MoveFileDialog(MyDeviceActivity activity) {
        super(activity, R.style.move_file_dialog);
        mActivity = activity;
        // The file manager is captured here and its move type is read later in onCreate. The move
        // type must therefore be set before the dialog is shown.
        mWdFileManager = mActivity.getWdFileManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window layout and content are set before super.onCreate. Any exception from this
        // setup is logged and not rethrown, so the dialog still opens, possibly without its list.
        try {
            initDialogParams();
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
    }

    private void initDialogParams() {
        int width = mActivity.getWdApplication().getWidth();
        int height = mActivity.getWdApplication().getHeight();
        int contentHeight;
        int listTotalHeight = -1;
        // The cast is applied before doubling, so a dimension of 48.5 gives 48 * 2 = 96 pixels.
        int TitleBarHeight = (int) (mActivity.getResources().getDimension(R.dimen.title_bar_height)) * 2;
        int listItemHeight = (int) (mActivity.getResources().getDimension(R.dimen.breadcrumb_list_item_height));

        // This switch only gathers the items and their total height. The second switch below must
        // handle the same move types, or a filled list would have no adapter.
        switch (mWdFileManager.getMoveType().get()) {
            case GlobalConstant.MoveType.COPY:
            case GlobalConstant.MoveType.MOVE: {
                // On tabs other than cloud and downloads, nothing is gathered and listTotalHeight
                // stays -1.
                if (mActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                    List<WdFile> selectedWdFiles = mActivity.mergerSelectedWdFiles();
                    // A null selection aborts all setup, so no content view or adapter is set.
                    if (selectedWdFiles == null) {
                        return;
                    }
                    if (!selectedWdFiles.isEmpty() && selectedWdFiles.size() > 0) {
                        // The field then holds the returned list itself rather than a copy. An
                        // empty result leaves the previous list in place, and the height becomes
                        // 0.
                        this.mSelectedWdFiles = selectedWdFiles;
                    }
                    listTotalHeight = selectedWdFiles.size() * listItemHeight;
                } else if (mActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                    List<WdActivity> selectedLocals = mActivity.mergeSelectedLocals();
                    if (selectedLocals == null) {
                        return;
                    }
                    if (!selectedLocals.isEmpty() && selectedLocals.size() > 0) {
                        this.mSelectedWdActivities = selectedLocals;
                    }
                    listTotalHeight = selectedLocals.size() * listItemHeight;
                }
                break;
            }
            case GlobalConstant.MoveType.UPLOAD_GALLERY: {
                List<Camera> cameras = mWdFileManager.getSelectedPhotos();
                // A null or empty photo selection aborts setup in the same way as a null cloud
                // selection.
                if (cameras == null || cameras.size() < 1) return;

                // The list is cleared before refilling, so reopening does not duplicate entries.
                this.mSelectedWdActivities.clear();
                for (Camera camera : cameras) {
                    // Each photo path is wrapped as a local activity entry, so the activities
                    // adapter can show it with a name and an icon.
                    WdActivity local = new WdActivity(camera.fullPath, new File(camera.fullPath), "Download", GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS);
                    this.mSelectedWdActivities.add(local);
                }
                listTotalHeight = this.mSelectedWdActivities.size() * listItemHeight;
                break;
            }
            case GlobalConstant.MoveType.ADD_FILE:
            case GlobalConstant.MoveType.UPLOAD_MUSIC_FILES:
            case GlobalConstant.MoveType.UPLOAD_SDCARD: {
                List<WdActivity> locals = mWdFileManager.getSelectedSDCardFiles();
                if (locals == null || locals.size() < 1) return;

                this.mSelectedWdActivities.clear();
                // Entries are copied into the dialog's own list. This is the last case, so the
                // missing break does not fall into other code.
                this.mSelectedWdActivities.addAll(locals);
                listTotalHeight = this.mSelectedWdActivities.size() * listItemHeight;
            }
        }

        int listViewWidth;
        int listViewMaxHeight;

        // On phones, width and height limits are the same in both orientations. Only contentHeight
        // differs: half the height in portrait, half the width in landscape.
        if (width < height) {
            // portrait
            listViewWidth = width * 2 / 3;
            listViewMaxHeight = height * 3 / 5;
            contentHeight = height / 2;
        } else {
            // landscape
            listViewWidth = width * 2 / 3;
            listViewMaxHeight = height * 3 / 5;
            contentHeight = width / 2;
        }
        // Tablets size the list from contentHeight instead. For example, a 1600x2560 portrait
        // screen gives contentHeight 1280, a width of 512 and a maximum height of 768.
        if (!mActivity.isPhone()) { // tablet
            listViewWidth = contentHeight * 2 / 5;
            listViewMaxHeight = contentHeight * 3 / 5;
        }
        // The height is clamped to the maximum. It is applied only when it reaches that cap;
        // otherwise the layout file's own height stands.
        if (listTotalHeight > listViewMaxHeight) listTotalHeight = listViewMaxHeight;
        int top = TitleBarHeight;
        // On tablets, the dialog is also pushed down by half the space left around the content. In
        // the 2560-pixel example, this adds (2560 - 1280) / 2 = 640 to the title-bar offset.
        if (!mActivity.isPhone())
            top += (height - contentHeight) / 2;
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With top gravity, params.y acts as a downward offset from the top edge, not as a centred
        // position.
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.y = top;
        window.setAttributes(params);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.move_file_dialog, null);
        setContentView(contentView);
        mSelectedWdFileList = (ListView) contentView.findViewById(R.id.move_file_dialog_list);
        mSelectedWdFileList.getLayoutParams().width = listViewWidth;
        // The height is fixed only in the clamped case, so short selections keep the layout's
        // natural height.
        if (listTotalHeight == listViewMaxHeight)
            mSelectedWdFileList.getLayoutParams().height = listViewMaxHeight;

        // UPLOAD_GALLERY is grouped with the SD-card types here because its photos were converted
        // to WdActivity entries above. A COPY or MOVE on any other tab gets no adapter.
        switch (mWdFileManager.getMoveType().get()) {
            case GlobalConstant.MoveType.COPY:
            case GlobalConstant.MoveType.MOVE: {
                if (mActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                    mSelectedWdFileList.setAdapter(mSelectedWdFileListAdapter);
                } else if (mActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                    mSelectedWdFileList.setAdapter(mSelectedWdActivitiesListAdapter);
                }
                break;
            }
            case GlobalConstant.MoveType.ADD_FILE:
            case GlobalConstant.MoveType.UPLOAD_GALLERY:
            case GlobalConstant.MoveType.UPLOAD_MUSIC_FILES:
            case GlobalConstant.MoveType.UPLOAD_SDCARD:
                mSelectedWdFileList.setAdapter(mSelectedWdActivitiesListAdapter);
                break;
        }
    }

    /**
     * Adapter over mSelectedWdFiles. It reads the field on each call, so it sees whatever list
     * initDialogParams last stored there.
     */
    private class SelectedWdFileListAdapter extends BaseAdapter {
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            try {
                WdFile wdFile = getItem(pos);
                // A position with no item, including one out of range, yields a null row.
                if (wdFile == null) return null;
                // Recycled rows are reused, so every field below is reset on each bind to avoid
                // stale icons or titles.
                if (convertView == null)
                    convertView = mActivity.getLayoutInflater().inflate(R.layout.breadcrumb_list_item, null);
                ImageView icon = (ImageView) convertView.findViewById(R.id.breadcrumb_list_icon);
                TextView title = (TextView) convertView.findViewById(R.id.breadcrumb_list_title);
                title.setTextColor(getContext().getResources().getColor(R.color.black));
                if (wdFile.isFolder) {
                    icon.setBackgroundResource(R.drawable.ic_mm_folder_selector);
                } else {
                    int rsId = MimeTypeUtils.getMimeResourceId(getContext(), wdFile.fullPath);
                    // When the file type maps only to the generic unknown icon, the icon that
                    // another installed application provides for the file is shown instead.
                    if (rsId != R.drawable.ic_mm_unknown_selector) {
                        icon.setBackgroundResource(rsId);
                    } else {
                        Drawable icon_drawable = MimeTypeUtils.getIconFromThirdApplication(getContext(), new File(wdFile.fullPath));
                        icon.setBackgroundDrawable(icon_drawable);
                    }
                }
                title.setText(wdFile.name);
            } catch (Exception e) {
                Log.e(tag, "getView", e);
            }
            return convertView;
        }

        @Override
        public WdFile getItem(int pos) {
            try {
                if (mSelectedWdFiles == null) return null;
                return mSelectedWdFiles.get(pos);
            } catch (Exception e) {
                Log.e(tag, "getItem", e);
                return null;
            }
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getCount() {
            try {
                if (mSelectedWdFiles == null) return 0;
                return mSelectedWdFiles.size();
            } catch (Exception e) {
                Log.e(tag, "getCount", e);
                return 0;
            }
        }
    }

    /**
     * Adapter over mSelectedWdActivities. It is used for downloads-tab selections, gallery photos
     * and SD-card files.
     */
    private class SelectedWdActivitiesListAdapter extends BaseAdapter {
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            try {
                WdActivity wdActivity = getItem(pos);
                // A position with no item, including one out of range, yields a null row.
                if (wdActivity == null) return null;
                if (convertView == null)
                    convertView = mActivity.getLayoutInflater().inflate(R.layout.breadcrumb_list_item, null);
                ImageView icon = (ImageView) convertView.findViewById(R.id.breadcrumb_list_icon);
                TextView title = (TextView) convertView.findViewById(R.id.breadcrumb_list_title);
                title.setTextColor(getContext().getResources().getColor(R.color.black));
                if (wdActivity.isFolder) {
                    icon.setBackgroundResource(R.drawable.ic_mm_folder_selector);
                } else {
                    int rsId = MimeTypeUtils.getMimeResourceId(getContext(), wdActivity.fullPath);
                    // Falls back to the icon another installed application provides when only the
                    // unknown icon matches.
                    if (rsId != R.drawable.ic_mm_unknown_selector) {
                        icon.setBackgroundResource(rsId);
                    } else {
                        Drawable icon_drawable = MimeTypeUtils.getIconFromThirdApplication(getContext(), new File(wdActivity.fullPath));
                        icon.setBackgroundDrawable(icon_drawable);
                    }
                }
                title.setText(wdActivity.name);
            } catch (Exception e) {
                Log.e(tag, "getView", e);
            }
            return convertView;
        }

        @Override
        public WdActivity getItem(int pos) {
            try {
                if (mSelectedWdActivities == null) return null;
                return mSelectedWdActivities.get(pos);
            } catch (Exception e) {
                // Any lookup failure, such as an index beyond the list, is logged and turned into
                // a null item.
                Log.e(tag, "getItem", e);
                return null;
            }
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getCount() {
            try {
                if (mSelectedWdActivities == null) return 0;
                return mSelectedWdActivities.size();
            } catch (Exception e) {
                Log.e(tag, "getCount", e);
                return 0;
            }
        }
    }
}
