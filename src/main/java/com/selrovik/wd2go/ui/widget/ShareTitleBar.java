/*
 * Fills a share detail header, held in the caller's view, with the share name, a creation-date
 * line qualified by share kind, the device name and the parent folder path. setCurrentActivity
 * must be called before setTitleInfo or setShareLocation, since both read strings from that
 * activity. getFileText is a standalone static helper that summarizes a share's folder and file
 * counts as plural strings.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShareTitleBar {
    private final static String TAG = Log.getTag(ShareTitleBar.class);
    
    private TextView mShareName;
    
    private TextView mShareDate;
    
    private TextView mShareDrive;
    
    private TextView mShareLocation;
    
    private Activity mCurrentActivity;
    
    /**
     * Looks up the four text views once, so the view passed in must contain all of them.
     */
    public ShareTitleBar(View view) {
        mShareName = (TextView)view.findViewById(R.id.share_name);
        mShareDate = (TextView)view.findViewById(R.id.share_data_text);
        mShareDrive = (TextView)view.findViewById(R.id.drive_text);
        mShareLocation = (TextView)view.findViewById(R.id.location_text);
    }
    
    /**
     * The name row is hidden for public shares, and a missing device shows an empty drive name.
     */
    public void setTitleInfo(WdActivity activity) {
        mShareName.setText(activity.getName());
        mShareName.setVisibility(activity.isPublicShare() ? View.GONE : View.VISIBLE);
        setTitleFileDate(activity);
        mShareDrive.setText(activity.getDevice() == null ? "" : activity.getDevice().deviceName);
    }
    
    /**
     * Shows the parent's full path, or the unknown-name string when the file is null or the path
     * is empty; a non-null file must have a non-null parent.
     */
    public void setShareLocation(WdFile file) {
        if (file != null) {
            String parentDir = file.getParent().fullPath;
            String locatePath = TextUtils.isEmpty(parentDir) ? mCurrentActivity.getString(R.string.unknownName) : parentDir;
            mShareLocation.setText(locatePath);
        } else {
            mShareLocation.setText(mCurrentActivity.getString(R.string.unknownName));
        }
    }
    
    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }
    
    /**
     * Under exactly Locale.US the line shows the short date and short time joined by " @ "; other
     * locales get the short date-time style, and the long millis value is formatted by DateFormat
     * as a Number. Public shares pass an empty qualifier, private shares the "privately" string,
     * and any other kind the collaborative string.
     */
    private void setTitleFileDate(WdActivity share) {
        String currentDate = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(share.activityDate));
        Locale locale = Locale.getDefault();
        boolean bUS = locale != null && locale.equals(Locale.US);
        if(bUS) {
            currentDate = SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(share.activityDate) + " @ " +
                    SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(share.activityDate);
        }
        if (share.isPublicShare()) {
            mShareDate.setText(mCurrentActivity.getString(R.string.share_info_create_date, "", currentDate));
        } else if (share.isPrivateShare()) {
            mShareDate.setText(mCurrentActivity.getString(R.string.share_info_create_date, mCurrentActivity.getString(R.string.share_info_privately), currentDate));
        } else {
            mShareDate.setText(mCurrentActivity.getString(R.string.share_info_create_date, mCurrentActivity.getString(R.string.common_collaborative), currentDate));
        }
    }
    
    
    /**
     * For example, 2 folders and 3 files join both plurals through the format string, and 0
     * folders with 1 file give only the file plural. Zero of each falls back to the share's name.
     */
    public static String getFileText(WdActivity share, Context context) {
        int fileCount = share.fileCount;
        int folderCount = share.folderCount;
        
        String txt = null;
        if (fileCount > 0 && folderCount > 0) {
            String folderText = context.getResources().getQuantityString(R.plurals.wd_folder_count, folderCount, folderCount);
            String fileText = context.getResources().getQuantityString(R.plurals.wd_file_count, fileCount, fileCount);
            txt = String.format(context.getString(R.string.file_count_format_str), folderText, fileText);
        } else if (fileCount > 0) {
            txt = context.getResources().getQuantityString(R.plurals.wd_file_count, fileCount, fileCount);
        } else if (folderCount > 0) {
            txt = context.getResources().getQuantityString(R.plurals.wd_folder_count, folderCount, folderCount);
        } else {
            txt = share.getName();
        }
        
        return txt;
    }
}
