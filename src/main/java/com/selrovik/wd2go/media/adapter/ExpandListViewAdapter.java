/*
 * Feeds an expandable list of media in which each group is a folder item and each child is a file
 * shown beneath it. Groups live in an insertion-ordered map keyed by item name, so a group's
 * position is its place in that order, and child lists are stored through updateAdapter under a
 * path and found through the group's key. getChildView gives each child slot a running numeric id
 * the first time it draws it, and getChildId, getChildIndex, the playing highlight and the child
 * view cache all find children by that id. A single private getView builds and binds every row,
 * group or child, styling folders and files differently and showing edit-mode selection from the
 * activity.
 */
package com.selrovik.wd2go.media.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.ui.pulltorefresh.PullToRefreshBase;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.media.view.CustomImageView;
import com.selrovik.wd2go.media.view.ViewHolder;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.RotateView;
import com.selrovik.wd2go.util.BitmapLRUCache;
import com.selrovik.wd2go.util.Converter;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpandListViewAdapter extends AbstractExpandableListAdapter implements PullToRefreshBase.AdapterCountInterface {

    private static final String TAG = Log.getTag(ExpandListViewAdapter.class);

    private MyDeviceActivity mActivity;
    /**
     * Total that getCount reports to the pull-to-refresh list; it stays -1 until freezeRefresh
     * copies the current group count in, so isLoadComplete is false before then.
     */
    private int mTotalCount = -1;

    /**
     * played is passed to each child row's highlight in getView; downloadProgress is only stored
     * and returned here.
     */
    protected int downloadProgress;
    protected boolean played;

    /**
     * Insertion order defines group positions: getGroupKeyByIndex walks these keys, so the first
     * item put by updateAdapter is group 0.
     */
    private Map<String, WdFileMedia> mGroupMediaItemCache = new LinkedHashMap<String, WdFileMedia>();
    /**
     * Child lists are keyed by the path given to updateAdapter but looked up by the group's name
     * key, so a list only shows under a group whose name equals that path.
     */
    private Map<String, List<WdFileMedia>> mChildMediaItemCache = new HashMap<String, List<WdFileMedia>>();
    /**
     * Maps "groupKey|childPosition" to the id handed out by getChildView; neither clearContent nor
     * updateAdapter clears it, so a slot keeps its id across reloads.
     */
    private Map<String, Integer> mChildMediaItemIndex = new HashMap<String, Integer>();

    /**
     * Holds each distinct view returned by getGroupView so that updateProgressLoading can scan it;
     * entries are never removed.
     */
    private List<View> mGroupViewCache = new ArrayList<View>();
    /**
     * Child id to the view last drawn for that child.
     */
    private Map<Integer, View> mChildViewCache = new HashMap<Integer, View>();

    /**
     * Last child id handed out; starting at -1 makes the first child drawn get id 0.
     */
    private int childIndex = -1;

    private AbstractFragment mFragment;
    private LayoutInflater inflater;

    public ExpandListViewAdapter(AbstractFragment f, LayoutInflater li, int type, BitmapLRUCache<String, Bitmap> cache) {
        super(f, li, type, cache, null);
        this.mFragment = f;
        this.inflater = li;
        this.mActivity = f.getMainActivity();
    }

    @Override
    public void updateCarouselAdapter(List<WdFileMedia> mediaItems) {

    }

    @Override
    public int getCount() {
        // Returns the frozen total rather than the group count, so the value is -1 until
        // freezeRefresh runs.
        return getTotalCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group shares id 0, and hasStableIds reports false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public Object getGroup(int groupPosition) {
        String groupKey = getGroupKeyByIndex(groupPosition);
        return mGroupMediaItemCache.get(groupKey);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String groupKey = getGroupKeyByIndex(groupPosition);
        List<WdFileMedia> childs = mChildMediaItemCache.get(groupKey);
        // Null when no child list is stored for this group; childPosition must lie within the list
        // or get throws.
        return childs == null ? null : childs.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        String mapkey = getChildKey(groupPosition, childPosition);
        // Returns 0 when getChildView has not yet drawn this child, so no id exists for it.
        return mChildMediaItemIndex.get(mapkey) == null ? 0 : mChildMediaItemIndex.get(mapkey);
    }

    private String getChildKey(int groupPosition, int childPosition) {
        // Builds, for example, "Album|2" for the third child of the group keyed Album; the key
        // depends on position, so whatever item later sits in that slot gets the same id.
        return getGroupKeyByIndex(groupPosition) + "|" + childPosition;
    }

    private String getChildKey(String groupKey, int childPosition) {
        return groupKey + "|" + childPosition;
    }

    @Override
    public int getGroupCount() {
        return mGroupMediaItemCache.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String groupKey = getGroupKeyByIndex(groupPosition);
        List<WdFileMedia> childs = mChildMediaItemCache.get(groupKey);
        // A group with no stored list counts as having no children.
        return childs == null ? 0 : childs.size();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        WdFileMedia mediaItem = (WdFileMedia) getGroup(groupPosition);
        // A child position of -1 marks a group row, which tells getView to skip the playing
        // highlight.
        View convertView2 = getView(groupPosition, -1, mediaItem, convertView);
        if (!mGroupViewCache.contains(convertView2)) {
            mGroupViewCache.add(convertView2);
        }
        return convertView2;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	WdFileMedia mediaItem = (WdFileMedia) getChild(groupPosition, childPosition);
    	String mapkey = getChildKey(groupPosition, childPosition);
    	// Ids follow first-draw order: if Album|0 is drawn first it gets 0, and if Album|3 is
    	// drawn next it gets 1, whatever their positions. This must run before getView, which
    	// reads the id to decide the playing highlight.
    	if (!mChildMediaItemIndex.keySet().contains(mapkey)) {
            childIndex++;
            mChildMediaItemIndex.put(mapkey, childIndex);
        }
    	View convertView2 = getView(groupPosition, childPosition, mediaItem, convertView);
    	// A recycled view is stored again under the new id. Its old id is dropped first so it no
    	// longer points to a view that shows another child.
    	mChildViewCache.values().remove(convertView2);
    	mChildViewCache.put(mChildMediaItemIndex.get(mapkey), convertView2);
    	return convertView2;
    }

    private View getView(int groupPosition, int childPosition, WdFileMedia mediaItem, View convertView) {
        View view = null;
        try {
            // Returns null for a missing item without binding anything.
            if (mediaItem == null) {
                Log.e(TAG, "ExpandListViewAdapter.getView item is null!");
                return view;
            }
            ViewHolder holder;
            // A new row gets a holder for its subviews and an 8dp left margin on its icon; the
            // subtitle starts hidden and only folder rows show it below.
            if (convertView == null) {
                view = inflater.inflate(R.layout.refresh_list_item, null);
                holder = new ViewHolder(mFragment);
                holder.titleView = (TextView) view.findViewById(R.id.refresh_list_text);
                holder.subTitleView = (TextView) view.findViewById(R.id.refresh_list_sub_text);
                holder.borderContainer = view.findViewById(R.id.music_playing_icon);
                holder.downloadingPgBar = view.findViewById(R.id.music_downloading_progressbar);
                holder.musicDuration = (TextView) view.findViewById(R.id.music_duration);
                holder.imageView = new CustomImageView(groupPosition, (SimpleDraweeView) view.findViewById(R.id.refresh_list_image), mFragment);
                holder.mIconContainer = (FrameLayout)view.findViewById(R.id.file_icon_container);
                holder.expandableItemSelectIcon = view.findViewById(R.id.expandlist_selector_icon);

                holder.subTitleView.setVisibility(View.GONE);
                view.setMinimumHeight(50);
                RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) holder.mIconContainer.getLayoutParams();
                layoutParams.leftMargin = dip2px(8);
                holder.mIconContainer.setLayoutParams(layoutParams);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
                // A recycled row is rekeyed to this position and its old image is cleared, so it
                // does not show the previous item's picture.
                holder.imageView.setKey(groupPosition);
                holder.imageView.clearBitmap();
            }
            // Only file rows create a RotateView, so one is always present when the edit-mode
            // branch below calls updateSelected or reset on a file row; a folder row only
            // refreshes a RotateView left over from earlier use.
            if(!mediaItem.isFolder) {
                if(holder.rotateView == null) {
                    holder.rotateView = new RotateView(mActivity, view, holder.mIconContainer);
                }
                holder.rotateView.setWdFile(mediaItem);
            } else {
                if(holder.rotateView != null) {
                    holder.rotateView.reSetListener();
                    holder.rotateView.setWdFile(mediaItem);
                }
            }
            holder.mediaItem = mediaItem;
            // Falls back to the raw name when the display name is empty.
            holder.titleView.setText(StringUtils.isEmpty(mediaItem.getDisplayName()) ? mediaItem.name : mediaItem.getDisplayName());

            View container = view.findViewById(R.id.container_lay);

            // File rows show the duration, hide the image and icon, sit 30dp shorter than the
            // standard item height and are neither clickable nor focusable; folder rows get a
            // white background, a subtitle from the parent filter or the name, full height and a
            // media-type image.
            if (!mediaItem.isFolder) {
                holder.musicDuration.setText(Converter.convertStringTimetoDateFormattedTime(mediaItem.getDuration()));
                holder.musicDuration.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.mIconContainer.setVisibility(View.GONE);
                holder.expandableItemSelectIcon.setVisibility(View.INVISIBLE);
                container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mActivity.getResources().getDimensionPixelSize(R.dimen.media_item_height) - dip2px(30)));
                view.setClickable(false);
                view.setFocusable(false);
            } else {
                view.setBackgroundResource(R.color.white);
                holder.subTitleView.setVisibility(View.VISIBLE);
                holder.subTitleView.setText(StringUtils.isEmpty(mediaItem.getParentFilter()) ? mediaItem.name : mediaItem.getParentFilter());
                container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mActivity.getResources().getDimensionPixelSize(R.dimen.media_item_height)));
                holder.musicDuration.setVisibility(View.GONE);
                holder.expandableItemSelectIcon.setVisibility(View.GONE);
                setItemImage(holder, groupPosition, mediaItem.getMediaType());
                view.setFocusable(true);
                view.setClickable(true);
            }

            // In edit mode the activity's selection decides the highlight, while outside it every
            // file row is drawn unselected and its RotateView is reset; for folders the unselected
            // text path changes no colors.
            if (!mediaItem.isFolder) {
            	if(mActivity.getEditEnable()){
                    boolean isSelect = mActivity.isWdFileSelect(mediaItem);
                    updateView(view, isSelect);
                    holder.rotateView.updateSelected(isSelect);
                }else{
                    updateView(view, false);
                    holder.rotateView.reset();
                }
            } else {
                updateTextViewSelected(false, view);
            }

            // Only child file rows can carry the playing highlight, which needs the child's id to
            // equal the fragment's selected id and verifySelection to pass; played is forwarded to
            // the holder.
            if (!mediaItem.isFolder && childPosition != -1) {
                String mapkey = getChildKey(groupPosition, childPosition);
                boolean isItemSelected = mChildMediaItemIndex.get(mapkey).intValue() == mFragment.getSelectItemId() && mFragment.verifySelection();
                holder.setListViewSelection(isItemSelected, played);
            } else {
                holder.borderContainer.setVisibility(View.INVISIBLE);
            }

        } catch(Exception e) {
            // Binding errors are logged, and the row as bound so far is still returned with its
            // padding cleared.
            Log.e(TAG, e.getMessage(), e);
        }
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    /**
     * Swaps the background between the fixed selected drawable and the normal selector, shows the
     * select icon only when selected, then recolors the text.
     */
    private void updateView(View convertView, boolean selected) {
        if (selected) {
            convertView.setBackgroundResource(R.drawable.listview_item_selected);
        } else {
            convertView.setBackgroundResource(R.drawable.listview_item_selector);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder != null && holder.expandableItemSelectIcon != null) {
            holder.expandableItemSelectIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
        updateTextViewSelected(selected, convertView);
    }

    /**
     * Selected text turns white; an unselected row is reset to the font color lists only when it
     * is a file, so folder rows are left unchanged. Errors such as a row without a holder are
     * logged, not thrown.
     */
    private void updateTextViewSelected(boolean selected, View convertView) {
        try {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (selected) {
                holder.titleView.setTextColor(mActivity.WHITE_COLOR);
                holder.subTitleView.setTextColor(mActivity.WHITE_COLOR);
                holder.musicDuration.setTextColor(mActivity.WHITE_COLOR);
            } else {
                if (!holder.mediaItem.isFolder) {
                    holder.titleView.setTextColor(mActivity.COLORSTATELIST_FONT1);
                    holder.subTitleView.setTextColor(mActivity.COLORSTATELIST_FONT2);
                    holder.musicDuration.setTextColor(mActivity.COLORSTATELIST_FONT2);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "media tab updateTextViewSelected exception ", e);
        }
    }


    public void updateProgressLoading(boolean loading, String name) {
        if(null == name) {
            return;
        }
        // Stops at the first cached group view whose bound item name matches, so only that one
        // progress bar changes.
        for(int i = 0; i < mGroupViewCache.size(); i++) {
            ViewHolder holder = (ViewHolder) mGroupViewCache.get(i).getTag();
            if (holder.mediaItem.name.equals(name)) {
                holder.downloadingPgBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                break;
            }

        }
    }

    public void updateAdapter(boolean isGroup, String path, List<WdFileMedia> mediaItems) {
        // Group mode replaces all groups, and duplicate names collapse: a later item replaces the
        // earlier one but keeps its position, so items x named A, y named B and z named A give
        // groups z then y.
        if(isGroup) {
            mGroupMediaItemCache.clear();
            for (final WdFileMedia mediaItem : mediaItems) {
                mGroupMediaItemCache.put(mediaItem.name, mediaItem);
            }
        } else {
            // Child mode ignores a null path and then skips the refresh; otherwise it replaces any
            // list already stored under that path.
            if (null == path) {
                return;
            }
            mChildMediaItemCache.put(path, mediaItems);
        }

        notifyDataSetChanged();
    }

    private String getGroupKeyByIndex(int index) {
        // Walks the keys in order, so each call costs up to the group count; it returns an empty
        // key when index is past the last group.
        String key = "";
        int mapIndex = 0;
        for(String mapKey : mGroupMediaItemCache.keySet()) {
           if(index == mapIndex) {
               key = mapKey;
   			    break;
           }
           mapIndex++;
        }
        return key;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public int getDonwloadProgress() {
        return this.downloadProgress;
    }

    public void setDonwloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }


    @Override
    public List<WdFileMedia> getCurrentAdapterItems() {
        // A new list of the groups in position order, so changing it does not alter the adapter.
        return new ArrayList<>(mGroupMediaItemCache.values());
    }

    public List<WdFileMedia> getCurrentChildAdapterItems() {
        List<WdFileMedia> items = new ArrayList<>();
        // Joins the child lists in group order; every group must already have a stored list, since
        // addAll does not accept null.
        for(int i=0; i<mGroupMediaItemCache.size(); i++) {
            String groupKey = getGroupKeyByIndex(i);
            items.addAll(mChildMediaItemCache.get(groupKey));
        }
        return items;
    }

    public List<WdFileMedia> getCurrentChildAdapterItems(WdFileMedia item) {
        // Looks up by the item's album, not by a group name; null when nothing is stored there.
        return  mChildMediaItemCache.get(item.getAlbum());
    }

    public View getChildViewByIndex(int position) {
        // Takes a child id from getChildIndex or getChildId, not a position; null if that child
        // has not been drawn.
        return mChildViewCache.get(position);
    }

    public int getChildIndex(WdFileMedia item) {
        // Finds the file's position in its album's list and returns the id given to that slot; the
        // list must exist and the slot must have been drawn, since unboxing a missing id throws.
        // Folders give -1.
        if(!item.isFolder) {
            String groupKey = item.getAlbum();
            int index = mChildMediaItemCache.get(groupKey).indexOf(item);
            return mChildMediaItemIndex.get(getChildKey(groupKey, index));
        }
        return -1;
    }

    @Override
    public boolean isLoadComplete() {
        // False until freezeRefresh has run, because the total starts at -1.
        return mTotalCount == getGroupCount();
    }

    @Override
    public void clearContent(boolean notifyChange) {
        // Only the item maps are cleared; child ids and cached views remain.
        if(null != mGroupMediaItemCache) {
            mGroupMediaItemCache.clear();
        }
        if(null != mChildMediaItemCache) {
            mChildMediaItemCache.clear();
        }

        if (notifyChange) {
            notifyDataSetChanged();
        }
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void freezeRefresh() {
        // From here on getCount and isLoadComplete use this snapshot until it is frozen again.
        this.mTotalCount = getGroupCount();
    }

    public int px2dip(float pxValue) {
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: at density 1.5, 46px gives 30.67 + 0.5,
        // which becomes 31.
        return (int) (pxValue / scale + 0.5f);
    }

    public int dip2px(float dipValue) {
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        // At density 1.5, dip2px(30) is 45.5 truncated to 45, and dip2px(8) is 12.5 truncated to
        // 12.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Updates the selection state of the given view.
     * @param view the view whose selection state will be updated
     * @param selected true if the view should be shown as selected, false if it should be unselected
     */
    public void updateViewSelected(View view, boolean selected) {
        updateView(view, selected);
    }

    public Map<String, List<WdFileMedia>> getChildMediaItemCache() {
        // Returns the adapter's own map, so changes made through it change the adapter's children.
        return mChildMediaItemCache;
    }

}
