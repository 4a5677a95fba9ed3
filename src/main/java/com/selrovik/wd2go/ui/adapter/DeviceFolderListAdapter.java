/*
 * Backs a ListView with rows for devices, folders or shared files, switching layout, row height
 * and icon logic on a ListType mode. Callers pass a list through one of the setDeviceList or
 * setFolderList overloads. Each overload stores the list, sets the mode and calls mapToItemData,
 * which rebuilds the ItemData rows and notifies the list. getView then inflates or reuses a row,
 * sizes it, caches its child views in a ViewHolder and hands the row's ItemData, plus the WdFile
 * at the same position, to mapDataToView. Dimensions and colours live in fields that start at -1
 * and are read from resources whenever a getter finds a negative value.
 */
package com.selrovik.wd2go.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.loader.GetIconTask;
import com.selrovik.wd2go.ui.thumbs.ThumbnailWorker;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceFolderListAdapter extends BaseAdapter {

    private static final String TAG = Log.getTag(DeviceFolderListAdapter.class);
    private WdFilesApplication mApplication;

    /**
     * Pixel sizes read by the lazy getters below; -1 marks a value not yet loaded.
     */
    private @DimenRes int mDrawerDeviceIconPanelWidth = -1;
    private @DimenRes int mBackupNetworkChoiceHeight = -1;
    private @DimenRes int mSharingTitlePaddingLeft = -1;

    /**
     * Colour cache that follows the same negative-means-unloaded check as the sizes above.
     */
    private @ColorInt int mColorTransparent = -1;
    private @ColorInt int mColorFont1 = -1;

    /**
     * Created on first use in initLeftTypeImage and reused for every later media thumbnail.
     */
    private ThumbnailWorker mThumbnailWorker;
    
    /** The device list. */
    private List<Device> mDevices;
    
    /**
     * Files for FOLDER_LIST and SHARE_INFO_LIST modes, kept at the same positions as the rows
     * built from them, so getWdFile(position) matches getItem(position).
     */
    private List<WdFile> mWdFiles;

    /**
     * Rows actually shown; getCount and getItem read this list, not mDevices or mWdFiles.
     */
    private List<ItemData> mItemDatas;

    /**
     * Current mode; it decides the row layout, view IDs and row height in getView.
     */
    private ListType mListType;

    public static enum ListType {
        DEVICE_LIST, FOLDER_LIST, SHARE_INFO_LIST, SHARE_DEVICE_LIST
    }

    /**
     * Per-row snapshot built by mapToItemData; wdFile is filled only in SHARE_INFO_LIST mode.
     */
    class ItemData {
        DeviceType deviceType;
        String name;
        WdFile wdFile;
        ListType listType;
        int position;
        boolean isRootFolder;
    }

    public DeviceFolderListAdapter(WdFilesApplication application) {
        mApplication = application;
        mListType = ListType.DEVICE_LIST;
        mItemDatas = new ArrayList<>();
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
        ImageView arrow;
        View rootView;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemData data = getItem(position);
        try {
            if (convertView == null) {
                // Share device rows use the gallery layout, and every other mode uses the backup
                // list layout, so the view IDs looked up below differ by mode.
                convertView = View.inflate(mApplication, isShareDeviceList() ?
                        R.layout.gallery_devices_item : R.layout.auto_backup_list_item, null);
            }
            AbsListView.LayoutParams lps = (AbsListView.LayoutParams) convertView.getLayoutParams();
            // Row height is forced on every bind, because a recycled view may still carry the
            // height of another mode.
            int panelHeight = isShareDeviceList() ? getDrawerDeviceIconPanelWidth() : getBackupNetworkChoiceHeight();
            if (lps == null) {
                lps = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, panelHeight);
            } else {
                lps.height = panelHeight;
            }
            convertView.setLayoutParams(lps);
            // Builds the holder only once per inflated view and stores it as the tag, so later
            // binds skip the findViewById calls.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                // In share device mode the divider view fills the arrow slot, so mapDataToView's
                // arrow calls hide the divider there.
                holder.arrow = (ImageView) convertView
                        .findViewById(isShareDeviceList() ? R.id.item_divider : R.id.arrow);
                holder.name = (TextView) convertView.findViewById(isShareDeviceList() ? R.id.device_type_label : R.id.name);
                holder.icon = (ImageView) convertView.findViewById(isShareDeviceList() ? R.id.device_type_icon : R.id.icon);
                holder.rootView = convertView;

                convertView.setTag(holder);
            }
            // The WdFile is passed separately because FOLDER_LIST rows carry only a name, and the
            // root-folder icon choice needs the file itself.
            mapDataToView(data, holder, getWdFile(position));
        } catch (Exception ex) {
            Log.e(TAG, "getView", ex);
        }
        return convertView;
    }

    @Override
    public ItemData getItem(int position) {
        try {
            // An out-of-range position is logged and yields null instead of throwing.
            return mItemDatas.get(position);
        } catch (Exception ex) {
            Log.e(TAG, "getItem", ex);
            return null;
        }
    }

    public WdFile getWdFile(int position) {
        // Returns null when no file list is set, as in the device modes, or when the position is
        // past its end.
        if (mWdFiles != null) {
            try {
                return mWdFiles.get(position);
            } catch (Exception ex) {
                Log.e(TAG, "getItem", ex);
                return null;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mItemDatas == null ? 0 : mItemDatas.size();
    }

    /**
     * Rebuilds mItemDatas from mDevices or mWdFiles for the given mode and always ends with
     * notifyDataSetChanged.
     */
    private void mapToItemData(ListType type, boolean isRootFolder) {
        mListType = type;
        switch (type) {
            case SHARE_DEVICE_LIST:
            case DEVICE_LIST:
                // An empty or null device list breaks out before clearing, so the previous rows
                // stay in place. The two file modes clear first and end up empty.
                if (mDevices == null || mDevices.isEmpty())
                    break;
                mItemDatas.clear();
                for (Device device : mDevices) {
                    ItemData data = new ItemData();
                    data.isRootFolder = isRootFolder;
                    data.listType = type;
                    data.deviceType = device.deviceType;
                    data.name = device.deviceName;
                    mItemDatas.add(data);
                }
                break;
            case FOLDER_LIST:
                mItemDatas.clear();
                if (mWdFiles == null || mWdFiles.isEmpty())
                    break;
                for (WdFile wdFile : mWdFiles) {
                    ItemData data = new ItemData();
                    data.isRootFolder = isRootFolder;
                    data.listType = type;
                    data.name = wdFile.name;
                    mItemDatas.add(data);
                }
                break;
            case SHARE_INFO_LIST:
                mItemDatas.clear();
                if (mWdFiles == null || mWdFiles.isEmpty())
                    break;
                for (WdFile wdFile : mWdFiles) {
                    ItemData data = new ItemData();
                    data.isRootFolder = isRootFolder;
                    data.listType = type;
                    data.name = wdFile.name;
                    data.wdFile = wdFile;
                    mItemDatas.add(data);
                }
                break;
        }
        notifyDataSetChanged();
    }

    /**
     * Applies mode-specific styling and icon, then the name, which every mode sets.
     */
    private void mapDataToView(ItemData data, ViewHolder holder, WdFile wdFile) {
        // Shared file rows are non-clickable headers: no arrow, equal padding on all sides,
        // transparent background and the font1 colour.
        if (data.listType == ListType.SHARE_INFO_LIST) {
            int padding = getSharingTitlePaddingLeft();
            holder.arrow.setVisibility(View.GONE);
            holder.rootView.setPadding(padding, padding, padding, padding);
            holder.rootView.setClickable(false);
            holder.rootView.setBackgroundColor(getColorTransparent());
            holder.name.setTextColor(getFont1Color());
            
            if (holder.icon instanceof SimpleDraweeView) {
                initLeftTypeImage((SimpleDraweeView) holder.icon, data.wdFile);
            }
            
        } else if (data.listType == ListType.DEVICE_LIST) {
            // A null device type counts as unknown. Unknown icons go through fetchDeviceTypeIcon,
            // which may load them asynchronously; known ones are set straight from the resource.
            int drawableRes = data.deviceType != null ?
                    data.deviceType.getIconDrawable() : R.drawable.ic_unknown;
            if (drawableRes == R.drawable.ic_unknown) {
                fetchDeviceTypeIcon(data.deviceType, holder.icon);
            } else {
                // Clearing the drawable first drops any bitmap left by an earlier asynchronous
                // fetch on this recycled view.
                holder.icon.setImageDrawable(null);
                holder.icon.setImageResource(drawableRes);
            }

        } else if (data.listType == ListType.SHARE_DEVICE_LIST) {
            int deviceDrawableRes = data.deviceType != null ?
                    data.deviceType.getIconDrawable() : R.drawable.ic_unknown;
            holder.icon.setImageResource(deviceDrawableRes);
            holder.rootView.setBackgroundResource(R.drawable.listview_item_selector);
            holder.arrow.setVisibility(View.GONE);

        } else {
            // Root folders get an icon by kind. For example, a root folder named exactly "Public"
            // gets the share icon even if read-only, and any other read-only root gets the
            // read-only icon. Non-root folders all get the plain folder icon.
            if (data.isRootFolder) {
                if (TextUtils.equals("Public", wdFile.name)) {
                    holder.icon.setImageResource(R.drawable.ic_mm_cloud_share_selector);
                } else if (wdFile.isReadOnly) {
                    holder.icon.setImageResource(R.drawable.ic_mm_cloud_readonly_selector);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_mm_cloud_selector);
                }
            } else {
                holder.icon.setImageResource(R.drawable.ic_mm_folder_selector);
            }
        }

        holder.name.setText(data.name);
        
        // Share device rows keep the layout's text size; every other mode uses the backup network
        // size.
        if (!isShareDeviceList()) {
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, mApplication.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_size));
        }
    }

    /**
     * Shows folders; isRootFolder picks the cloud icons in mapDataToView.
     */
    public void setFolderList(List<WdFile> folders, boolean isRootFolder) {
        mWdFiles = folders;
        mListType = ListType.FOLDER_LIST;
        mapToItemData(mListType, isRootFolder);
    }

    /**
     * Without the root flag this overload shows shared files, not folders, and marks every row as
     * non-root.
     */
    public void setFolderList(List<WdFile> wdFiles) {
        mWdFiles = wdFiles;
        mListType = ListType.SHARE_INFO_LIST;
        mapToItemData(mListType, false);
    }
    
    public void setDeviceList(List<Device> devicelist) {
        mDevices = devicelist;
        mListType = ListType.DEVICE_LIST;
        mapToItemData(mListType, false);
    }

    public void setDeviceList(List<Device> devicelist, ListType type) {
        mDevices = devicelist;
        mListType = type;
        mapToItemData(mListType, false);
    }

    /**
     * No null check: a device list must have been set before this is called.
     */
    public Device getDevice(int position) {
        return mDevices.get(position);
    }
    
    public WdFile getFolder(int position) {
        return mWdFiles.get(position);
    }

    /**
     * A null mode is treated as DEVICE_LIST.
     */
    public ListType getListType() {
        return mListType == null ? ListType.DEVICE_LIST : mListType;
    }

    private boolean isShareDeviceList() {
        return getListType() == ListType.SHARE_DEVICE_LIST;
    }

    /**
     * Sets a left icon for a shared file. Folders get a fixed icon. Media files get a thumbnail
     * from ThumbnailWorker when allowed, and everything else gets a type icon.
     */
    public void initLeftTypeImage(final SimpleDraweeView imageView, final WdFile wdFile) {
        if (wdFile.isFolder) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        	
            // Sizes the view to the icon bitmap's width in both directions; if decoding fails, it
            // stays WRAP_CONTENT.
            Bitmap bitmap = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.ic_mm_folder_up);
    		if (bitmap != null) {
    			lp.width = lp.height = bitmap.getWidth();
    		}
            imageView.setLayoutParams(lp);
            imageView.setImageResource(R.drawable.ic_mm_folder_up);
        } else {
            final String mimetype = MimeTypeUtils.getMimeType(wdFile.fullPath);
            Device device = wdFile.getDevice();
            boolean isImage = MimeTypeUtils.isImage(mimetype);
            // Thumbnails need a media MIME type and a known device; the next checks narrow this
            // for Orion devices.
            boolean legal = MimeTypeUtils.isMediaType(mimetype) && device != null;
            
            if (legal) {
                // For an Orion device, the MIME type must also have cover art support. For
                // example, on a non-Orion device any media type passes, while on an Orion device
                // an unsupported type falls through to the static icon.
                legal = !device.isOrionDevice() || (device.isOrionDevice() && device.isOrionMediaCoverArtSupported(mimetype));
                
                if (legal) {
                    // On Orion devices, images also need a file path whose type the media crawler
                    // can thumbnail.
                    legal = !device.isOrionDevice() || !isImage || MimeTypeUtils.isMediacrawlerSupportedImageThumbnailType(wdFile.fullPath);
                }
            }

            if (legal) {
                if (mThumbnailWorker == null) {
                    mThumbnailWorker = new ThumbnailWorker(mApplication);
                }
                mThumbnailWorker.loadImage(wdFile, imageView);
            } else {
            	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            	lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            	lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            	
            	// Every static type icon is sized from the image icon's width, whichever icon is
            	// then set.
            	Bitmap bitmap = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.ic_mm_image_up);
            	if (bitmap != null) {
            	    lp.width = lp.height = bitmap.getWidth();
            	}
            	
            	imageView.setLayoutParams(lp);
            	
                if (MimeTypeUtils.isImage(mimetype)) {
                    imageView.setImageResource(R.drawable.ic_mm_image_up);
                } else if (MimeTypeUtils.isAudio(mimetype)) {
                    imageView.setImageResource(R.drawable.ic_mm_audio_up);
                } else if (MimeTypeUtils.isVideo(mimetype)) {
                    imageView.setImageResource(R.drawable.ic_mm_video_up);
                } else if (MimeTypeUtils.isTXT(mimetype) || MimeTypeUtils.isPDF(mimetype) || MimeTypeUtils.isDOC(mimetype)) {
                    imageView.setImageResource(R.drawable.ic_mm_text_html_up);
                } else {
                    // For other types, this uses the MIME resource icon. When that resource is the
                    // unknown icon, it asks MimeTypeUtils for an icon from another installed
                    // application for the file path.
                    int resId = MimeTypeUtils.getMimeResourceId(mApplication, wdFile.fullPath);
                    if (resId != R.drawable.ic_mm_unknown_selector) {
                        imageView.setImageResource(resId);
                    } else {
                        imageView.setImageDrawable(MimeTypeUtils.getIconFromThirdApplication(mApplication, new File(wdFile.fullPath)));
                    }
                }
            }
        }
    }

    /**
     * Shows the device type's bitmap when it has one. Otherwise it shows the unknown icon and
     * starts a GetIconTask for this view.
     */
    private void fetchDeviceTypeIcon(DeviceType deviceType, final ImageView icon) {
        int defaultImageResourceId = R.drawable.ic_unknown;

        // Clears any previous image on the recycled view before the new one is chosen.
        icon.setImageResource(0);

        if (deviceType != null) {
            Bitmap icon120_90Bitmap = deviceType.getBitmap();

            if (icon120_90Bitmap != null) {
                icon.setImageDrawable(new BitmapDrawable(this.mApplication.getResources(), icon120_90Bitmap));
                // -1 skips the asynchronous fetch below, because a bitmap is already shown.
                defaultImageResourceId = -1;
            } else {
                icon.setImageResource(R.drawable.ic_unknown);
                defaultImageResourceId = R.drawable.ic_unknown;
            }
        } else {
            icon.setImageResource(R.drawable.ic_unknown);
            defaultImageResourceId = R.drawable.ic_unknown;
        }

        if (defaultImageResourceId == R.drawable.ic_unknown) {
            GetIconTask task = new GetIconTask(mApplication.getCurrentActivity(), this, icon, deviceType, null);

            task.execute();
        }
    }

    private int getDrawerDeviceIconPanelWidth() {
        if (mDrawerDeviceIconPanelWidth < 0) {
            mDrawerDeviceIconPanelWidth = mApplication.getResources().getDimensionPixelSize(R.dimen.drawer_device_icon_panel_width);
        }
        return mDrawerDeviceIconPanelWidth;
    }

    private int getBackupNetworkChoiceHeight() {
        if (mBackupNetworkChoiceHeight < 0) {
            mBackupNetworkChoiceHeight = mApplication.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_height);
        }
        return mBackupNetworkChoiceHeight;
    }

    private int getSharingTitlePaddingLeft() {
        if (mSharingTitlePaddingLeft < 0) {
            mSharingTitlePaddingLeft = mApplication.getResources().getDimensionPixelSize(R.dimen.sharing_title_paddingLeft);
        }
        return mSharingTitlePaddingLeft;
    }

    private int getColorTransparent() {
        if (mColorTransparent < 0) {
            mColorTransparent = mApplication.getResources().getColor(android.R.color.transparent);
        }
        return mColorTransparent;
    }

    private int getFont1Color() {
        if (mColorFont1 < 0) {
            mColorFont1 = mApplication.getResources().getColor(R.color.font1_color);
        }
        return mColorFont1;
    }
}
