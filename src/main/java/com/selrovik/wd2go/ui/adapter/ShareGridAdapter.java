/*
 * Fills a grid with one square tile per WdFile, each showing an icon or thumbnail plus the file
 * name. The tile side is mWidth, which stays 0 until setWidth is called, and each getView call is
 * reported to an optional listener. initLeftTypeImage picks the picture: a folder icon, a
 * thumbnail loaded by a lazily created ThumbnailWorker, or a fixed icon chosen by MIME type.
 */
package com.selrovik.wd2go.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.thumbs.ThumbnailWorker;
import com.selrovik.wd2go.util.MimeTypeUtils;

import java.io.File;
import java.util.List;

public class ShareGridAdapter extends BaseAdapter {
    /**
     * The list passed to the constructor is used directly; getCount and getItem read it on every
     * call.
     */
    private List<WdFile> wdFiles;
    private MyDeviceActivity context;
    private int mWidth;
    private AdapterListener mListener;
    private ThumbnailWorker mThumbnailWorker;
    public interface AdapterListener {
        public void onGetViewCalled();
    }
    
    public ShareGridAdapter(List<WdFile> wdFiles,MyDeviceActivity context){
        this.context = context;
        this.wdFiles = wdFiles;
    }
    
    public void registerListener(AdapterListener listener) {
        this.mListener = listener;
    }
    
    public void unregisterListener() {
        this.mListener = null;
    }

    @Override
    public int getCount() {
        return wdFiles.size();
    }

    @Override
    public WdFile getItem(int position) {
        return wdFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new item layout is inflated on each call; the recycled convertView is not used.
        View mView = context.getLayoutInflater().inflate(R.layout.share_file_grid_item,null);
        WdFile mWdFile = getItem(position);

        //layout
        LinearLayout ll = (LinearLayout)mView.findViewById(R.id.file_icon_layout);
        // Sizes the icon area to mWidth by mWidth so every tile is square; the image then fills
        // that area.
        ll.setLayoutParams(new LinearLayout.LayoutParams(mWidth,mWidth));
        SimpleDraweeView iconImageView = (SimpleDraweeView) mView.findViewById(R.id.file_icon);
        iconImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        initLeftTypeImage(iconImageView, mWdFile);
        
        TextView textView = (TextView)mView.findViewById(R.id.file_name_text);
        textView.setText(mWdFile.name);
        
        // The listener is told after the tile is built, once per getView call.
        if(mListener != null)
            mListener.onGetViewCalled();
        
        return mView;
    }

    /**
     * Redraws every tile at the new width, which also sizes thumbnails requested from then on.
     */
    public void setWidth(int width) {
        this.mWidth = width;
        notifyDataSetChanged(); 
    }
    
    public void initLeftTypeImage(SimpleDraweeView image,WdFile wdFile) {
            if(wdFile.isFolder){
                image.setImageResource(R.drawable.mob_img_share_thumb_folder);
                return;
            }else{
                String mimeType = MimeTypeUtils.getMimeType(wdFile.fullPath);
                Device device = wdFile.getDevice();
                boolean isImage = MimeTypeUtils.isImage(mimeType);
                // Thumbnails are tried only for media types on a file with a known device.
                boolean useThumbnail = MimeTypeUtils.isMediaType(mimeType) && device != null;
                // On an Orion device a thumbnail needs cover art support for this MIME type; any
                // other device passes this step.
                if (useThumbnail) {
                    // still draw default resource if cover art not supported.
                    useThumbnail = !device.isOrionDevice() || 
                        (device.isOrionDevice() && device.isOrionMediaCoverArtSupported(mimeType));
                    // Images on an Orion device also need a media crawler thumbnail type; for
                    // example, an Orion image with cover art support but no crawler thumbnail type
                    // falls back to the photo icon.
                    useThumbnail = useThumbnail && 
                        (!device.isOrionDevice() || !isImage || MimeTypeUtils.isMediacrawlerSupportedImageThumbnailType(wdFile.fullPath));
                }
                if (useThumbnail) {
                    // One ThumbnailWorker is made on first use and kept for later tiles; share
                    // mode and the current width are set before every load.
                    if(mThumbnailWorker==null)
                        mThumbnailWorker = new ThumbnailWorker((WdFilesApplication)context.getApplication()); 
                    mThumbnailWorker.set4Share(true, mWidth);
                    mThumbnailWorker.loadImage(wdFile, image);
                } else {
                    if(MimeTypeUtils.isImage(mimeType))
                        image.setImageResource(R.drawable.mob_img_share_thumb_media_photo);
                    else if(MimeTypeUtils.isAudio(mimeType))
                        image.setImageResource(R.drawable.mob_img_share_thumb_media_music);
                    else if(MimeTypeUtils.isVideo(mimeType))
                        image.setImageResource(R.drawable.mob_img_share_thumb_media_movie);
                    else if(MimeTypeUtils.isTXT(mimeType)||MimeTypeUtils.isPDF(mimeType)||MimeTypeUtils.isDOC(mimeType))
                        image.setImageResource(R.drawable.mob_img_share_thumb_media_doc);
                    else{
                        // Other files use the icon registered for their path; when that is the
                        // unknown icon, an icon from an installed application for the file is
                        // shown instead.
                        int imgId = MimeTypeUtils.getMimeResourceId(context, wdFile.fullPath);
                        if(imgId != R.drawable.ic_mm_unknown_selector)
                            image.setImageResource(imgId);
                        else
                            image.setImageDrawable(MimeTypeUtils.getIconFromThirdApplication(context, new File(wdFile.fullPath)));
                    }
                }
            }
    }
    
    
}
