/*
 * Row view for one WdFile in a move list, with an icon, a name and an info line. setWdFile drives
 * everything else: it sets the view tag from the file path, shows the size and date for files or
 * only the date for folders, and hides the info line for shared files. It then chooses between a
 * thumbnail loaded through the hosting activity and a static type icon.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MoveFileItem extends LinearLayout {
    private AbstractActivity activity;
    private SimpleDraweeView mFileIcon;
    private TextView mFileName;
    private TextView mFileInfo;
    private boolean mIsFolder;
    private WdFile mWdFile;

    public MoveFileItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MoveFileItem(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The context must be an AbstractActivity; any other context makes the cast throw.
        activity = (AbstractActivity) context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view lets the findViewById calls below locate its
        // children.
        inflater.inflate(R.layout.move_file_item, this, true);

        mFileIcon = (SimpleDraweeView) findViewById(R.id.move_file_icon);
        mFileName = (TextView) findViewById(R.id.move_file_name);
        mFileInfo = (TextView) findViewById(R.id.move_file_info);

    }

    public void setFileName(CharSequence name) {
        mFileName.setText(name);
    }

    public CharSequence getFileName() {
        return mFileName.getText().toString();
    }

    public void setFileInfo(CharSequence info) {
        mFileInfo.setText(info);
    }

    public void showFileSize() {

    }

    /**
     * modifiedDate is in seconds and must not be null. It is multiplied by 1000 to get the
     * milliseconds that Date expects, then shown in the locale's short date and time format after
     * the size, as "size - date".
     */
    public void setFileInfo(String size, Long modifiedDate) {
        DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
        Date dateNow = new Date(modifiedDate * 1000);
        String nowTime = format.format(dateNow);
        mFileInfo.setText(size + " - " + nowTime);
    }

    /**
     * Same seconds-to-milliseconds conversion as setFileInfo, without the size part.
     */
    public void setFolderInfo(Long modifiedDate) {
        DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
        Date dateNow = new Date(modifiedDate * 1000);
        String nowTime = format.format(dateNow);
        mFileInfo.setText(nowTime);
    }

    public CharSequence getFileDate() {
        return mFileInfo.getText().toString();
    }

    public boolean isFolder() {
        return mIsFolder;
    }

    public WdFile getWdFile() {
        return mWdFile;
    }

    /**
     * wdFile must not be null. The tag built from its full path lets this row be found again by
     * the path-derived id.
     */
    public void setWdFile(WdFile wdFile) {
        mWdFile = wdFile;
        String itemId = FileUtils.generateWdFileItemId(mWdFile.fullPath);
        this.setTag(itemId);
        this.setFileName(mWdFile.name);
        this.mIsFolder = mWdFile.isFolder;
        // Shared items hide the info line completely.
        if (mWdFile.isShare((WdFilesApplication) this.activity.getApplication())) {
            mFileInfo.setVisibility(GONE);
        } else {
            if (mIsFolder) {
                this.setFolderInfo(mWdFile.modifiedDate);
            } else
                this.setFileInfo(StringUtils.toFileSize(mWdFile.size), mWdFile.modifiedDate);
            mFileInfo.setVisibility(VISIBLE);
        }

        if (isFolder()) {
            mFileIcon.setImageResource(R.drawable.ic_mm_folder_selector);
        } else {
            String mimeType = MimeTypeUtils.getMimeType(mWdFile.fullPath);
            Device device = mWdFile.getDevice();

            boolean isImage = MimeTypeUtils.isImage(mimeType);
            boolean isMedia = MimeTypeUtils.isMediaType(mimeType);
            // Media only gets a thumbnail when the file has a device. On non-Orion devices, any
            // media type qualifies. On Orion devices, the type must have cover-art support, and an
            // image must also be a type whose thumbnail the media crawler supports; both checks
            // must pass.
            if (isMedia && device != null) {
                boolean isThumbNail = !device.isOrionDevice() || (device.isOrionDevice() && (device.isOrionMediaCoverArtSupported(mimeType)));
                boolean isMediaCrawlerThumbNail = !(device.isOrionDevice() && isImage) || MimeTypeUtils.isMediacrawlerSupportedImageThumbnailType(mWdFile.fullPath);
                isMedia = isThumbNail && isMediaCrawlerThumbNail;
            } else {
                isMedia = false;
            }

            if (isMedia) {
                // The activity loads the thumbnail into the icon itself. This view does not set
                // any placeholder first.
                if (activity != null)
                    activity.loadThumbnail(mWdFile, mFileIcon);
            } else {
                int rsId = MimeTypeUtils.getMimeResourceId(this.getContext(), mWdFile.fullPath);
                // Falls back to the icon another installed application provides when only the
                // unknown icon matches.
                if (rsId != R.drawable.ic_mm_unknown_selector) {
                    mFileIcon.setImageResource(rsId);
                } else {
                    Drawable icon_drawable = MimeTypeUtils.getIconFromThirdApplication(this.getContext(), new File(mWdFile.fullPath));
                    mFileIcon.setImageDrawable(icon_drawable);
                }
            }
        }
    }
}
