/*
 * Shows search results as search_list_item rows, each with a ViewHolder that caches the row's
 * views, a RotateView and the bound WdFile. getView chooses the icon per item: a folder icon, a
 * thumbnail loaded through the activity for media types, the mime icon resource, or an icon taken
 * from another installed application. It then sets the subtitle, highlights the row whose path
 * matches mLastSelectFullPath, and applies the edit-mode selection read from MyDeviceActivity. The
 * scrolling flag shared with the caller holds back that highlight while the list scrolls, and
 * loadImageWhenIdle lets a caller reload a row's thumbnail from its holder later.
 */
package com.selrovik.wd2go.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.MediaAgent;
import com.selrovik.wd2go.media.LocalMediaController;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.media.listener.MediaLoadMoreDataListener;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.widget.RotateView;
import com.selrovik.wd2go.ui.widget.font.RobotoRegularTextView;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchListAdapter extends BaseAdapter implements MediaLoadMoreDataListener {

    private static final String TAG = Log.getTag(SearchListAdapter.class);
    MyDeviceActivity mActivity;
    MediaAgent mediaAgent;

    private List<? extends WdFile> mWdFiles;

    /**
     * Shared with the caller; getView calls get() on it for every row, so a non-null instance must
     * be passed to the constructor.
     */
    private AtomicBoolean mIsScrolling = null;


    private AtomicBoolean mStop;

    LayoutInflater inflater;

    /**
     * Full path of the row getView highlights, compared with StringUtils.isEquals against each
     * item's fullPath; reset() sets it back to null.
     */
    String mLastSelectFullPath = null;
    /**
     * For a music item at that path, decides whether the playing icon is enabled rather than only
     * shown.
     */
    boolean mPlayed = false;


    public SearchListAdapter(final MyDeviceActivity activity, final MediaAgent ma, AtomicBoolean stop, AtomicBoolean scrolling, ListView list) {
        // Taken from the shared LocalMediaController instance; the field itself is declared
        // further down beside the listener methods.
        localMediaController = LocalMediaController.getInstance(activity);
        mActivity = activity;
        mediaAgent = ma;
        mStop = stop;
        mIsScrolling = scrolling;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        List<? extends WdFile> list = getWdFiles();
        if(list == null)
            return 0;
        return list.size();
    }

    @Override
    public WdFile getItem(int position) {
        List<? extends WdFile> list = getWdFiles();
        if(list == null)
            return null;
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            final WdFile mediaItem = getItem(position);

            // With no list set, getItem gives null, so the recycled row is un-highlighted and no
            // bound row is produced.
            if (mediaItem == null) {
                updateSelected(convertView, false);
                return null;
            }

            ViewHolder holder = null;
            if (convertView == null) {
                holder =  new ViewHolder();
                // Inflated with no parent, and the holder is built once per new row, so later
                // binds of that row only reread its fields.
                convertView = inflater.inflate(R.layout.search_list_item, null);
                holder.rootView = convertView;

                ViewGroup icon_container = (ViewGroup) convertView.findViewById(R.id.file_icon_container);
                holder.mRotateView = new RotateView(mActivity, convertView, icon_container);

                // The key is the position at which the row was first created; rebinding a recycled
                // row does not change it.
                holder.imageView = new CustomImageView(
                        position, (SimpleDraweeView) convertView.findViewById(R.id.search_wdfile_icon));

                holder.titleView = (TextView) convertView.findViewById(R.id.search_wdfile_name);
                holder.subTitleView = (RobotoRegularTextView) convertView.findViewById(R.id.search_wdfile_info);

                holder.mMusicStatus = (ImageView) convertView.findViewById(R.id.music_playing_icon);


                // The tag carries the holder that updateSelected, loadImageWhenIdle and the edit
                // helpers read back from the view.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // The holder keeps the bound item so loadImageWhenIdle can later find its path.
            holder.mediaItem = mediaItem;
            holder.mRotateView.setWdFile(mediaItem);

            if (mediaItem.isFolder) {
                holder.imageView.setImageResource(R.drawable.ic_mm_folder_selector);
                // modifiedDate holds seconds; multiplying by the long 1000L gives milliseconds in
                // a long, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
                String dateTimeFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date(mediaItem.modifiedDate * 1000L));
                holder.subTitleView.setText(dateTimeFormat);
            } else {
                int resId = MimeTypeUtils.getMimeResourceId(mActivity, mediaItem.fullPath);
                // Known mime icons split two ways, media types getting a thumbnail and others the
                // static resource; unknown types fall through to another application's icon.
                if (resId != R.drawable.ic_mm_unknown_selector) {
                    String mime = MimeTypeUtils.getMimeType(mediaItem.fullPath);
                    if(MimeTypeUtils.isMediaType(mime)){
                        // An item that is already a WdFileMedia is reused as it is; any other item
                        // is converted with toMedia.
                        WdFileMedia mediaWdFile = (holder.mediaItem instanceof WdFileMedia) ? (WdFileMedia) holder.mediaItem : holder.mediaItem.toMedia();
                        loadImage(mediaWdFile, holder.imageView.getImageView());
                    }else{
                        holder.imageView.setImageResource(resId);
                    }
                } else {
                    holder.imageView.setImageDrawable(MimeTypeUtils.getIconFromThirdApplication(mActivity, new File(mediaItem.fullPath)));
                }

                // Built as size, a dash, then a short date and time, e.g. a size string followed
                // by " - " and the formatted modification time.
                String fileinfoString = StringUtils.toFileSize(mediaItem.size) + " - " + SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date(mediaItem.modifiedDate * 1000L));
                Locale locale = Locale.getDefault();
                boolean isEnglish = false;
                // Only a default locale exactly equal to Locale.US gets the getDateString text;
                // en_GB or de_DE, for instance, get the size and date string instead.
                if (locale != null && locale.equals(Locale.US)) {
                    isEnglish = true;
                }
                if (isEnglish) {
                    holder.subTitleView.setText(StringUtils.getDateString(mActivity, mediaItem.modifiedDate * 1000L));
                } else {
                    holder.subTitleView.setText(fileinfoString);
                }
            }

            holder.titleView.setText(mediaItem.name);

            // The music icon and highlight are cleared first because a recycled row may still show
            // them for a different item.
            holder.mMusicStatus.setVisibility(View.INVISIBLE);
            holder.mMusicStatus.setEnabled(false);
            updateSelected(convertView, false);
            // Highlighting waits until scrolling stops; at the matching path a music item shows
            // the playing icon instead of the highlighted background.
            if (!mIsScrolling.get() &&
                    StringUtils.isEquals(mediaItem.fullPath, mLastSelectFullPath)) {
                if (mediaItem.isMusic()) {
                    holder.mMusicStatus.setVisibility(View.VISIBLE);
                    holder.mMusicStatus.setEnabled(mPlayed);
                } else {
                    updateSelected(convertView, true);
                }
            }

            // In edit mode the activity's selection drives the RotateView, the background and the
            // text colours, and this runs after the highlight above so it overrides that
            // background; outside edit mode the RotateView is reset.
            if (mActivity.getEditEnable()) {
                boolean selected = mActivity.isWdFileSelect(mediaItem);
                updateRotateView(convertView, selected);
                updateEditingSelectStatus(convertView, selected);
            } else {
                resetRotateView(convertView);
            }
        } catch (Exception e) {
            // Any failure is logged and the row is returned as far as it was bound.
            Log.e(TAG, e.getMessage(), e);
        }
        return convertView;
    }

    /**
     * One holder per inflated row, stored as the row's tag and reused whenever the row is
     * recycled.
     */
    public class ViewHolder {
        public View rootView;
        public RotateView mRotateView;
        public CustomImageView imageView;
        public TextView titleView;
        public RobotoRegularTextView subTitleView;
        public ImageView mMusicStatus;
        public WdFile mediaItem;

    }

    /**
     * Selected rows get the listview_item_selected background and white text; the rest get the
     * selector background and the activity's two colour state lists. Without a holder tag it falls
     * back to findViewById, and any exception is logged rather than thrown.
     */
    private void updateSelected(View view, boolean selected){
        ViewHolder holder = null;
        try {
            if(view.getTag() != null ){
                holder = (ViewHolder) view.getTag();
            }
            if(selected) {
                view.setBackgroundResource(R.drawable.listview_item_selected);
                if(holder != null){
                    holder.titleView.setTextColor(mActivity.WHITE_COLOR);
                    holder.subTitleView.setTextColor(mActivity.WHITE_COLOR);
                }else{
                    ((TextView) view.findViewById(R.id.search_wdfile_name)).setTextColor(mActivity.WHITE_COLOR);
                    ((TextView) view.findViewById(R.id.search_wdfile_info)).setTextColor(mActivity.WHITE_COLOR);
                }
            } else {
                view.setBackgroundResource(R.drawable.listview_item_selector);
                if(holder != null){
                    holder.titleView.setTextColor(mActivity.COLORSTATELIST_FONT1);
                    holder.subTitleView.setTextColor(mActivity.COLORSTATELIST_FONT2);
                }else{
                    ((TextView) view.findViewById(R.id.search_wdfile_name)).setTextColor(mActivity.COLORSTATELIST_FONT1);
                    ((TextView) view.findViewById(R.id.search_wdfile_info)).setTextColor(mActivity.COLORSTATELIST_FONT2);
                }
            }
        }catch(Exception e){
            Log.e(TAG, "updateSelected exception ", e);
        }
    }
    /**
     * @return the wdFiles
     */
    public synchronized List<? extends WdFile> getWdFiles() {
        return mWdFiles;
    }

    /**
     * @param wdFiles the wdFiles to set
     */
    public synchronized void setWdFiles(List<? extends WdFile> wdFiles) {
        mWdFiles = wdFiles;
    }

    /**
     * Maps the item's media type to a tile drawable and returns -1 for any other type.
     */
    private int setDefaultMediaBackground(CustomImageView imageView, WdFileMedia item) {
        int backgroundResId = -1;
        int type = item.getMediaType();
        // 0: video, 1: music, 2: photo
        if (type == WdFileMedia.MEDIA_TYPE_VIDEO) {
            backgroundResId = R.drawable.ic_tile_video_up;
        } else if (type == WdFileMedia.MEDIA_TYPE_MUSIC) {
            backgroundResId = R.drawable.ic_tile_music_up;
        } else if (type == WdFileMedia.MEDIA_TYPE_PHOTO) {
            backgroundResId = R.drawable.ic_tile_photo_up;
        }
        return backgroundResId;
    }

    public void loadImageWhenIdle(View view, int position) {
        if (view == null) {
            return;
        }

        // load the image
        ViewHolder holder = (ViewHolder) view.getTag();
        // Rows without a holder have never been bound by getView and are skipped.
        if (holder == null)
            return;

        String mime = MimeTypeUtils.getMimeType(holder.mediaItem.fullPath);

        if(MimeTypeUtils.isMediaType(mime)){
            // Unlike getView, this always converts the item with toMedia, even when it is already
            // a WdFileMedia.
            loadImage(holder.mediaItem.toMedia(), holder.imageView.getImageView());
        }
    }

    /**
     * After this, getView highlights no row and no playing icon is enabled until both fields are
     * set again.
     */
    public void reset(){
        mLastSelectFullPath = null;
        mPlayed = false;
    }

    // media cover section

    class CustomImageView{
        /**
         * Read and written only through synchronized accessors, so updates from another thread are
         * seen by the UI thread.
         */
        private int mKey;
        private SimpleDraweeView mImageView;


        public synchronized int getKey() {
            return mKey;
        }

        public synchronized void setKey(int key) {
            mKey = key;
        }

        public CustomImageView(int key, SimpleDraweeView imageView){
            mKey = key;
            mImageView = imageView;
        }

        /**
         * Clears both the bitmap and the drawable so no earlier image stays visible on a recycled
         * row.
         */
        public void clearBitmap() {
            mImageView.setImageBitmap(null);
            mImageView.setImageDrawable(null);

        }

        public SimpleDraweeView getImageView(){
            return mImageView;
        }

        public void setImageResource(int resId){
            getImageView().setImageResource(resId);
        }

        public void setImageDrawable(Drawable drawable){
            getImageView().setImageDrawable(drawable);
        }

        public void setImageBitmap(Bitmap bitmap, boolean rotate){
            // With rotate set, the bitmap is shown through a TransitionDrawable that fades from
            // transparent to the bitmap over 250 ms; without it, the bitmap is set directly.
            if(rotate){
                getImageView().setImageBitmap(bitmap);


                Drawable TransparentDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(mActivity.getResources(), bitmap);

                TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                        TransparentDrawable, bitmapDrawable });

                getImageView().setImageDrawable(td);
                td.startTransition(250);
            }else{
                getImageView().setImageBitmap(bitmap);
            }
        }

        public void setVisibility(int visible){
            getImageView().setVisibility(visible);
        }

        public LinearLayout.LayoutParams getLayoutParams(){
            // The cast holds only while the image view sits inside a LinearLayout.
            return (LinearLayout.LayoutParams)getImageView().getLayoutParams();
        }

        public void setSelected(boolean enable) {
            mImageView.setSelected(enable);
        }
    }


    LocalMediaController localMediaController;

    @Override
    public void setSelection(WdActivity item) {

    }

    @Override
    public MediaList fetchMoreData(int offset) {
        return null;
    }


    @Override
    public void setSelection(int i) {

    }

    @Override
    public void updateMusicPlayState(LoadMoreDataListener.PlayState state) {

    }


    // ADD Editing Fuction

    public void updateEditingSelectStatus(View view, boolean selected) {
        if (view == null) {
            return;
        }

        // The tag must hold a ViewHolder, so the view has to be one built by getView.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (selected) {
            holder.rootView.setBackgroundResource(R.drawable.listview_item_selected);
        } else {
            holder.rootView.setBackgroundResource(R.drawable.listview_item_selector);
        }

        // Uses the same white and colour-state-list pairing as updateSelected.
        updateTextViewColor(view, selected);

        // Passing the selected state to the image lets selector drawables such as the folder icon
        // show their selected variant.
        holder.imageView.setSelected(selected);
    }

    private void updateTextViewColor(View view, boolean selected) {
        if (view == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        if (selected) {
            holder.titleView.setTextColor(mActivity.WHITE_COLOR);
            holder.subTitleView.setTextColor(mActivity.WHITE_COLOR);
        } else {
            holder.titleView.setTextColor(mActivity.COLORSTATELIST_FONT1);
            holder.subTitleView.setTextColor(mActivity.COLORSTATELIST_FONT2);
        }
    }

    public void resetRotateView(View view){
        if (view == null) {
            return;
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        // Skips rows whose holder has no RotateView instead of failing.
        if(holder.mRotateView != null){
            holder.mRotateView.reset();
        }
    }

    public void updateRotateView(View view, boolean selected){
        if (view == null) {
            return;
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        if(holder.mRotateView != null){
            holder.mRotateView.updateSelected(selected);
        }
    }


    public void doRotate(View view, boolean selected){
        if (view == null) {
            return;
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        if(holder.mRotateView != null) {
            // Unlike updateRotateView, this asks the RotateView to run its doRotate step for the
            // given state.
            holder.mRotateView.doRotate(selected);
        }
    }

    public void loadImage(WdFileMedia item, SimpleDraweeView imageViewReference){
        // Thumbnails are loaded by the activity into the given view; nothing loads when no
        // activity is attached.
        if(mActivity!=null){
            mActivity.loadThumbnail(item,imageViewReference);
        }
    }

}
