/*
 * Renders one row of the local file list from a WdActivity, with a check box, an icon, the name,
 * and a line holding size and date for files or only the date for folders. setWdActivity fills
 * every part and must run before isFolder or getWdActivity return anything meaningful. setSelected
 * and showCheckBox afterwards change only the check box and the info line.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SDCardFileItem extends LinearLayout {

    private ImageView mCheckBox;
    private ImageView mFileIcon;
    private TextView mFileName;
    private TextView mFileInfo;
    /**
     * Copied from the WdActivity in setWdActivity; decides both the info format and the icon.
     */
    private boolean mIsFolder;

    private WdActivity mWdActivity;

    public SDCardFileItem(Context context) {
        super(context);
        init(context);
    }

    public SDCardFileItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.sdcard_file_item, this, true);
        mCheckBox = (ImageView) findViewById(R.id.sdcard_check_box);
        mFileIcon = (ImageView) findViewById(R.id.sdcard_file_icon);
        mFileName = (TextView) findViewById(R.id.sdcard_file_name);
        mFileInfo = (TextView) findViewById(R.id.sdcard_file_info);
    }

    public void setFileName(CharSequence fileName) {
        this.mFileName.setText(fileName);
    }

    public CharSequence getFileName() {
        return this.mFileName.getText().toString();
    }

    public void setFileInfo(CharSequence info) {
        this.mFileInfo.setText(info);
    }

    /**
     * date is in seconds and is scaled to milliseconds, shown in the device's short date and time
     * format. Example: 1000000000 becomes 1000000000000 ms. A null date throws when it is unboxed.
     * type is the text before the dash; setWdActivity passes the formatted size there.
     */
    public void setFileInfo(String type, Long date) {
        String info = SimpleDateFormat
                .getDateTimeInstance(
                        SimpleDateFormat.SHORT,
                        SimpleDateFormat.SHORT)
                .format(
                        new Date(date.longValue() * 1000));
        String finalResult = type + " - " + info;

        this.mFileInfo.setText(finalResult);
    }

    /**
     * Same date conversion as setFileInfo, without a size prefix.
     */
    public void setFolderInfo(Long date) {
        String info = SimpleDateFormat
                .getDateTimeInstance(
                        SimpleDateFormat.SHORT,
                        SimpleDateFormat.SHORT)
                .format(new Date(date.longValue() * 1000));

        this.mFileInfo.setText(info);
    }

    public CharSequence getFileDate() {
        return this.mFileInfo.getText().toString();
    }

    public boolean isFolder() {
        return mIsFolder;
    }

    public WdActivity getWdActivity() {
        return this.mWdActivity;
    }

    /**
     * When isFinishing is true nothing changes and the row keeps its previous contents.
     */
    public void setWdActivity(WdActivity activity, boolean isFinishing,
            OnClickListener listener) {
        if (isFinishing) {
            return;
        }
        this.mWdActivity = activity;
        setFileName(this.mWdActivity.name);
        this.mIsFolder = this.mWdActivity.isFolder;
        if (mIsFolder) {
            setFolderInfo(this.mWdActivity.modifiedDate);
        } else {
            setFileInfo(StringUtils.toFileSize(this.mWdActivity.size),
                    this.mWdActivity.modifiedDate);
        }

        // The check box is always shown and tagged with the activity, so one shared listener can
        // tell which row was tapped.
        mCheckBox.setVisibility(View.VISIBLE);
        mCheckBox.setTag(activity);
        if (listener != null) {
            mCheckBox.setOnClickListener(listener);
        }
        // The icon is sized to a square the width of the image_up bitmap, decoded on every call,
        // and uses the dimension value only when decoding returns null. The same width is passed
        // to the fallback icon lookup.
        Bitmap bitmap = BitmapFactory.decodeResource(getContext()
                .getResources(), R.drawable.ic_mm_image_up);
        int width = getContext().getResources().getDimensionPixelSize(
                R.dimen.file_icon_container_width);

        if (bitmap != null) {
            width = bitmap.getWidth();
            mFileIcon.setLayoutParams(new RelativeLayout.LayoutParams(width,
                    width));
        }

        if (isFolder()) {
            mFileIcon.setImageResource(R.drawable.ic_mm_folder_selector);
        } else {
            int resourceId = MimeTypeUtils.getMimeResourceId(getContext(),
                    mWdActivity.fullPath);

            // Types without their own icon get a drawable from
            // MimeTypeUtils.getIconFromThirdApplication for the actual file.
            if (resourceId != R.drawable.ic_mm_unknown_selector) {
                mFileIcon.setImageResource(resourceId);
            } else {
                File f = new File(mWdActivity.fullPath);
                Drawable icon = MimeTypeUtils.getIconFromThirdApplication(
                        getContext(), f, width);

                mFileIcon.setImageDrawable(icon);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection is shown only through the check box background.
        if (selected) {
            mCheckBox.setBackgroundResource(R.drawable.ic_checkbox_down);
        } else {
            mCheckBox
                    .setBackgroundResource(R.drawable.check_box_unchecked_selector);
        }
        mCheckBox.invalidate();
        this.invalidate();
    }

    /**
     * The check box and file info are shown and hidden together. Showing is skipped only when
     * both are already visible; hiding is skipped when the check box is already gone.
     */
    public void showCheckBox(boolean show) {
        if (mCheckBox.getVisibility() == View.VISIBLE
                && mFileInfo.getVisibility() == View.VISIBLE && show) {
            return;
        }
        // Example: a visible check box with a hidden info line and show true still sets both
        // visible.
        if (mCheckBox.getVisibility() == View.GONE && !show) {
            return;
        }
        mCheckBox.setVisibility(show ? View.VISIBLE : View.GONE);
        mFileInfo.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
