/*
 * Renders one row of a list of file activities: a name, a status line with date, a type badge, a
 * file or folder icon and a progress bar. setWdActivity binds a WdActivity to the row, fills the
 * text and icons, and decides whether the progress panel or the status panel is shown.
 * updateProgress and showCompleted then move the row between those two panels as the transfer
 * runs. The status text comes from getActivityStatusInfo, which also hides the progress panel for
 * finished states. A failed activity makes its badge clickable, which opens an error dialog whose
 * retry runnable resets the activity, saves it and queues it again.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WdActivityItemView extends LinearLayout {
	private static final String tag = Log.getTag(WdActivityItemView.class);
	private ViewGroup mPanel;
	private SimpleDraweeView mLeftTypeIcon;
	private ImageView mShareTypeIcon;

	private TextView mActivityInfo;
	private TextView mFileSize;
	private TextView mLabel;
	private TextView mFileDate;
	private CustomProgressBar mProgressBar;
	private ViewGroup mFileIconContainer;
	private RotateView mRotateView;
	private LinearLayout mProgressBarPanel;
	private FrameLayout mActivityIconPanel;
	private Resources mResources;

	private boolean mShowThunbnail = true;

	/**
	 * The activity bound to this row; set by setWdActivity or showCompleted, and most display
	 * methods return early while it is null.
	 */
	private WdActivity mWdActivity;
	private Context mContext;
	/**
	 * The hosting screen, taken by casting the constructor's context, so this view can only be
	 * created inside a MyDeviceActivity.
	 */
	private MyDeviceActivity mMyDeviceActivity;

	public WdActivityItemView(Context context) {
		super(context);
		init(context);
	}

	public WdActivityItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// Throws ClassCastException if the view is inflated under any other Context type.
		mMyDeviceActivity = (MyDeviceActivity) context;
		LayoutInflater layout = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout.inflate(R.layout.cloud_list_item, this, true);
		mResources = getResources();
		mFileIconContainer = (ViewGroup) findViewById(R.id.file_icon_type);
		// The rotate helper is given the icon container, and selection handling later consults it
		// through isShowed and updateSelected.
		mRotateView = new RotateView(mMyDeviceActivity, this, mFileIconContainer);
		mShareTypeIcon = (ImageView) findViewById(R.id.share_type_image);
		mShareTypeIcon.setVisibility(View.VISIBLE);
		mLabel = (TextView) findViewById(R.id.folder_label);
		mPanel = (ViewGroup) findViewById(R.id.file_panel);
		mFileSize = (TextView) findViewById(R.id.file_size);
		mFileDate = (TextView) findViewById(R.id.file_date);
		mActivityInfo = (TextView) findViewById(R.id.activity_info);
		mProgressBar = (CustomProgressBar) findViewById(R.id.progressbar);
		mProgressBarPanel = (LinearLayout) findViewById(R.id.progressbar_panel);
		mLeftTypeIcon = (SimpleDraweeView) findViewById(R.id.file_icon_image_type);
		// On the share tab the left icon is made non-clickable.
		if (mMyDeviceActivity.getTabIndex() == GlobalConstant.MDActivity.TAB_INDEX_SHARE) {
			mLeftTypeIcon.setClickable(false);
		}
		mProgressBar.setForegroundColor(getResources().getColor(R.color.blue_progress_bar));
		mProgressBar.setBackgroundDrawable((getResources().getDrawable(android.R.drawable.progress_horizontal)));
		// With a maximum of 100, every value passed to setProgress is a percentage.
		mProgressBar.setMax(100);
		// At this point mWdActivity is still null, so after the storage check this call returns
		// without changing the panels.
		this.showProgressBar(false);
		updateTextViewColor(false);
	}
	
	public void refresh() {
		// isShown is false when this view or any ancestor is hidden, so no redraw is requested for
		// an off-screen bar.
		if (mProgressBar.isShown()) {
			mProgressBar.invalidate();
		}
	}

	/**
	 * Picks the status that matters for the activity's direction: downloadStatus by default,
	 * uploadStatus for uploads (case-insensitive match) and moves. An overall FAILED status
	 * overrides both. For example, an upload with uploadStatus COMPLETED but status FAILED yields
	 * the failed text. Besides returning the text, the finished states also hide the progress
	 * panel and show the status panel. A status matching no case returns an empty string.
	 */
	public String getActivityStatusInfo(WdActivity activityItem ) {
		String activityStatusVal = "";
		int status = activityItem.downloadStatus;
		if (activityItem.activityType.equalsIgnoreCase("Upload") || activityItem.isMove()) {
			status = activityItem.uploadStatus;
		}
		if (activityItem.status == GlobalConstant.WdActivityStatus.FAILED) {
			status = GlobalConstant.WdActivityStatus.FAILED;
		}
		try {
			switch (status) {
			case GlobalConstant.WdActivityStatus.IN_PROGRESS:
			// CANCELED shares the in-progress text and leaves the panels untouched.
			case GlobalConstant.WdActivityStatus.CANCELED:
				activityStatusVal = mResources.getString(R.string.wd_activity_in_progress);
				break;
			case GlobalConstant.WdActivityStatus.COMPLETED:
				activityStatusVal = mResources.getString(R.string.wd_activity_completed);
				mProgressBarPanel.setVisibility(View.GONE);
				mPanel.setVisibility(View.VISIBLE);
				break;
			case GlobalConstant.WdActivityStatus.FAILED:
				activityStatusVal = mResources.getString(R.string.wd_activity_failed);
				mProgressBarPanel.setVisibility(View.GONE);
				mPanel.setVisibility(View.VISIBLE);
				break;
			case GlobalConstant.WdActivityStatus.AUTO_UPLOAD_CANCELED:
				activityStatusVal = mResources.getString(R.string.wd_activity_canceled);
				mProgressBarPanel.setVisibility(View.GONE);
				mPanel.setVisibility(View.VISIBLE);
				break;
			}
		} catch (Resources.NotFoundException e) {
			Log.e(tag, "setActivityIcon", e);
		}
		return activityStatusVal;
	}

	/**
	 * Builds the info line from the status text, appending the transferred and total sizes when
	 * both are positive. With size 1000 and downloadedSize 250, the line reads the status, " - ",
	 * the formatted 250, " of " and the formatted 1000. A size of zero hides the bar itself while
	 * the panel keeps its state.
	 */
	public void updateActivityInfoText(long downloadedSize) {
		if (mWdActivity == null)
			return;

		String activityStatusVal = getActivityStatusInfo(mWdActivity);

		if (mWdActivity.size > 0 && downloadedSize > 0)
			activityStatusVal += " - " + StringUtils.toFileSize(downloadedSize) + " of " + StringUtils.toFileSize(mWdActivity.size);
		if(downloadedSize==0)
			mProgressBar.setVisibility(View.GONE);
		else 
			mProgressBar.setVisibility(View.VISIBLE);
		mProgressBarPanel.invalidate();
		mActivityInfo.setText(activityStatusVal);
		mActivityInfo.setVisibility(View.VISIBLE);
		mActivityInfo.invalidate();
	}

	public void setFileDate(Long datetime) {
		// Default-locale short date and time, used unless the locale is exactly US.
		String fileDateStr = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date(datetime.longValue()));
		Locale locale = Locale.getDefault();
		boolean isEnglish = (locale != null && locale.equals(Locale.US));
		if( isEnglish ){
			// For US English the app's own date string replaces the formatted date.
			fileDateStr = StringUtils.getDateString(mMyDeviceActivity, datetime.longValue());	
		}
		// Prefixed with a separator because the date is shown after the size/status text.
		fileDateStr = " - " + fileDateStr;
		mFileDate.setText(fileDateStr);
	}

	/**
	 * When external storage cannot be written, the progress panel is made INVISIBLE, so it keeps
	 * its layout space. Callers return without touching the other views.
	 */
	private boolean checkSDCard(){
		if( ! WdActivityManagerImpl.getInstance().isExternalStorageWriteable()) {
			mProgressBarPanel.setVisibility(View.INVISIBLE);
			mProgressBarPanel.invalidate();
			return false;
		}
		return true;
	}
	
	/**
	 * Switches the row between the progress panel (on) and the status panel (off). Order matters:
	 * the storage check runs first, then the null check, then share activities, which hide both
	 * panels regardless of on.
	 */
	public void showProgressBar(boolean on) {
		if (!checkSDCard()) {
			return ;
		}
		
		if (mWdActivity == null)
			return;

		if(mWdActivity.isShare()){
			if (mPanel.getVisibility() != View.GONE) {
				mPanel.setVisibility(View.GONE);
			}
			if (mProgressBarPanel.getVisibility() != View.GONE) {
				mProgressBarPanel.setVisibility(View.GONE);
			}
			return;
		}
		
		if (on) {
			if (mPanel.getVisibility() != View.GONE) {
				mPanel.setVisibility(View.GONE);
			}
			if (mProgressBarPanel.getVisibility() != View.VISIBLE) {
				mProgressBarPanel.setVisibility(View.VISIBLE);
			}
			// Raising the panel keeps it above the status panel in the layout's drawing order.
			mProgressBarPanel.bringToFront();
			mProgressBar.invalidate();
			// The figure passed on is the transferred byte count. For a move it is the mean of
			// both legs: downloadSize 400 and uploadSize 200 give 300. For an upload it is
			// uploadSize.
			long downloadedSize =  mWdActivity.downloadSize;
			if(mWdActivity.isMove()){
				downloadedSize = (mWdActivity.downloadSize + mWdActivity.uploadSize)/2;
			} else{
				if(StringUtils.isEquals(mWdActivity.activityType, "Upload")){
					downloadedSize = mWdActivity.uploadSize;
				}
			}
			updateActivityInfoText(downloadedSize);
		} else {
			// Off path: the file-size view is reused to show the status text, and the date and
			// status panel are made visible again.
			if (mProgressBarPanel.getVisibility() != View.GONE) {
				mProgressBarPanel.setVisibility(View.GONE);
			}
			if (mFileSize.getVisibility() != View.VISIBLE ){
				mFileSize.setVisibility(View.VISIBLE);
			}
			
			if (mWdActivity != null){
				mFileSize.setText(getActivityStatusInfo(mWdActivity));
			}
			if (mFileDate.getVisibility() != View.VISIBLE ){
				mFileDate.setVisibility(View.VISIBLE);
			}
			if (mPanel.getVisibility() != View.VISIBLE){
				mPanel.setVisibility(View.VISIBLE);
			}
			mPanel.bringToFront();
			mPanel.invalidate();
		}
		invalidate();
	}
	
	/**
	 * A null item keeps the currently bound activity, and the row is still switched to its status
	 * panel.
	 */
	public void showCompleted(WdActivity item ){
		if(item != null){
			mWdActivity = item;
		}
		showProgressBar(false);
	}

	/**
	 * Shows the progress panel first if it is hidden. A value of 100 ends with the status panel
	 * instead of a full bar. Any other value updates the bar and the byte counts.
	 */
	public void updateProgress(int progress, long downloadedSize) {
		if (!checkSDCard()) {
			return;
		}
		if (mProgressBarPanel.getVisibility() != View.VISIBLE) {
			showProgressBar(true);
		}
		if(progress == 100){
			showProgressBar(false);
		}else {
			mProgressBar.setProgress(progress);
			mProgressBar.invalidate();
			updateActivityInfoText(downloadedSize);
			invalidate();
		}
	}

	/**
	 * Clears the tag set by setWdActivity, returns to the status panel and reapplies the badge for
	 * the bound activity.
	 */
	public void reset(boolean reloadIcon) {
		setTag(null);
		showProgressBar(false);
		setActivityIcon(mWdActivity);
	}

	/**
	 * Binds the row to an activity. The tag becomes the activity id. With reset set, only the tag,
	 * label and badge are refreshed through reset. Otherwise the status text and colour, date,
	 * badge and left icon are filled, and then the progress state is decided.
	 */
	public void setWdActivity(WdActivity activityItem, boolean reset, boolean selectMode) {
		mWdActivity = activityItem;
		if (mRotateView != null)
			mRotateView.setWdActivity(mWdActivity);
		setTag(activityItem.id);
		mLabel.setText(activityItem.name);
		if (reset) {
			reset(selectMode);
			return;
		}
		
		mFileSize.setText((getActivityStatusInfo(activityItem)));
		if(activityItem.status == GlobalConstant.WdActivityStatus.FAILED){
			mFileSize.setTextColor(mMyDeviceActivity.getResources().getColor(R.color.activity_failed_color));
		} else {
			mFileSize.setTextColor(mMyDeviceActivity.getResources().getColor(R.color.font2_color));	
		}
		setFileDate(activityItem.activityDate);
		setActivityIcon(activityItem);
		initLeftTypeImage(activityItem);

		// Decides whether a bar is needed. Download and Save as hide it once downloadSize equals
		// size and the download is not in progress. Moves hide it when source and target device
		// match or both legs are complete. Uploads hide it when uploadSize equals size and the
		// upload is not in progress. All other types never show a bar.
		long downloadedSize = activityItem.downloadSize;
		boolean showProgressBar = true;
		if(StringUtils.isEquals(activityItem.activityType, "Download") || 
				StringUtils.isEquals(activityItem.activityType, "Save as") ){
			// Example: size 1000, downloadSize 1000 and downloadStatus COMPLETED gives no bar.
			if(activityItem.downloadSize == activityItem.size && activityItem.downloadStatus != GlobalConstant.WdActivityStatus.IN_PROGRESS){
				showProgressBar = false;
			}
			downloadedSize = activityItem.downloadSize;
		}else{
				if(activityItem.isMove()){
					if(StringUtils.isEquals(activityItem.deviceId, activityItem.uploadDeviceId) || 
						(activityItem.downloadSize == activityItem.size && 
						activityItem.uploadSize == activityItem.size &&
						activityItem.downloadStatus != GlobalConstant.WdActivityStatus.IN_PROGRESS && 
						activityItem.uploadStatus != GlobalConstant.WdActivityStatus.IN_PROGRESS)){
						showProgressBar = false;
					}
					downloadedSize = (activityItem.downloadSize + activityItem.uploadSize)/2;
				}else {
					if(StringUtils.isEquals(activityItem.activityType, "Upload")){
						if (activityItem.uploadSize == activityItem.size && activityItem.uploadStatus != GlobalConstant.WdActivityStatus.IN_PROGRESS)
							showProgressBar = false;
						downloadedSize = activityItem.uploadSize;
					}else{
						showProgressBar = false;
					}
				}
		}
		showProgressBar(showProgressBar);
		float percentFloat = FileUtils.toProgress(downloadedSize, activityItem.size);
		// Rounding means a ratio of 99.6 becomes 100, and updateProgress then switches to the
		// status panel.
		int percent = Math.round(percentFloat);
		if (showProgressBar) {
			updateProgress(percent, downloadedSize);
		}
		// A failed activity always ends on the status panel, even if the progress path above
		// showed the bar.
		if(mWdActivity.status == GlobalConstant.WdActivityStatus.FAILED){
			showProgressBar(false);
		}
	}
	
	/**
	 * Resource ids chosen by setActivityIcon. They are fields, so a type matching no branch keeps
	 * the ids from the previous call on this row.
	 */
	private int defDrawableId = 0;
	private int selectDrawableId = 0;
	public void setActivityIcon(WdActivity activity){
		try{
			if(activity != null && !TextUtils.isEmpty(activity.activityType)){
				// Failed activities use one error badge for both ids. Share and Share_Public both
				// map to the publicly-shared error badge.
				if (activity.status == GlobalConstant.WdActivityStatus.FAILED) {
					if(activity.activityType.equalsIgnoreCase("Download")){
						defDrawableId = R.drawable.mob_badge_error_exported_up;
						selectDrawableId = R.drawable.mob_badge_error_exported_up;
					} else if(activity.activityType.equalsIgnoreCase("Upload")){
						defDrawableId = R.drawable.mob_badge_error_uploaded_up;
						selectDrawableId = R.drawable.mob_badge_error_uploaded_up;
					} else if(activity.activityType.equalsIgnoreCase("Cut")){
						defDrawableId = R.drawable.mob_badge_error_moved_up;
						selectDrawableId = R.drawable.mob_badge_error_moved_up;
					} else if(activity.activityType.equalsIgnoreCase("Copy")){
						defDrawableId = R.drawable.mob_badge_error_copied_up;
						selectDrawableId = R.drawable.mob_badge_error_copied_up;
					} else if(activity.activityType.equalsIgnoreCase("Rename")){
						defDrawableId = R.drawable.mob_badge_error_renamed_up;
						selectDrawableId = R.drawable.mob_badge_error_renamed_up;
					} else if(activity.activityType.equalsIgnoreCase("Delete")){
						defDrawableId = R.drawable.mob_badge_error_deleted_up;
						selectDrawableId = R.drawable.mob_badge_error_deleted_up;
					} else if(activity.activityType.equalsIgnoreCase("View")){
						defDrawableId = R.drawable.mob_badge_error_viewed_up;
						selectDrawableId = R.drawable.mob_badge_error_viewed_up;
					} else if(activity.activityType.equalsIgnoreCase("EMail")){
						defDrawableId = R.drawable.mob_badge_error_emailed_up;
						selectDrawableId = R.drawable.mob_badge_error_emailed_up;
					} else if(activity.activityType.equalsIgnoreCase("Share")){
						defDrawableId = R.drawable.mob_badge_error_shared_publicly_up;
						selectDrawableId = R.drawable.mob_badge_error_shared_publicly_up;
					} else if(activity.activityType.equalsIgnoreCase("Save as")){
						defDrawableId = R.drawable.mob_badge_error_saved_to_sd_card_up;
						selectDrawableId = R.drawable.mob_badge_error_saved_to_sd_card_up;
					} else if(activity.activityType.equalsIgnoreCase("New folder")){
						defDrawableId = R.drawable.mob_badge_error_new_folder_created_up;
						selectDrawableId = R.drawable.mob_badge_error_new_folder_created_up;
					} else if(activity.activityType.equalsIgnoreCase("Share_Private")){
						defDrawableId = R.drawable.mob_badge_error_shared_privatlely_up;
						selectDrawableId = R.drawable.mob_badge_error_shared_privatlely_up;
					} else if(activity.activityType.equalsIgnoreCase("Share_Public")){
						defDrawableId = R.drawable.mob_badge_error_shared_publicly_up;
						selectDrawableId = R.drawable.mob_badge_error_shared_publicly_up;
					} else if(activity.activityType.equalsIgnoreCase("Share_Collaborative")){
						defDrawableId = R.drawable.mob_badge_error_shared_collaberatively_up;
						selectDrawableId = R.drawable.mob_badge_error_shared_collaberatively_up;
					}
				} else {
					// For other statuses, the default id is a selector and the second id is the
					// pressed badge. The three Share_ variants set only the default id.
					if(activity.activityType.equalsIgnoreCase("Download")){
						defDrawableId = R.drawable.activity_download_selector;
						selectDrawableId = R.drawable.mob_badge_exported_down;
					} else if(activity.activityType.equalsIgnoreCase("Upload")){
						defDrawableId = R.drawable.activity_upload_selector;
						selectDrawableId = R.drawable.mob_badge_uploaded_down;
					} else if(activity.activityType.equalsIgnoreCase("Cut")){
						defDrawableId = R.drawable.activity_cut_selector;
						selectDrawableId = R.drawable.mob_badge_moved_down;
					} else if(activity.activityType.equalsIgnoreCase("Copy")){
						defDrawableId = R.drawable.activity_copy_selector;
						selectDrawableId = R.drawable.mob_badge_copied_down;
					}  else if(activity.activityType.equalsIgnoreCase("Rename")){
						defDrawableId = R.drawable.activity_rename_selector;
						selectDrawableId = R.drawable.mob_badge_renamed_down;
					} else if(activity.activityType.equalsIgnoreCase("Delete")){
						defDrawableId = R.drawable.activity_delete_selector;
						selectDrawableId = R.drawable.mob_badge_deleted_down;
					} else if(activity.activityType.equalsIgnoreCase("View")){
						defDrawableId = R.drawable.activity_view_selector;
						selectDrawableId = R.drawable.mob_badge_viewed_down;
					} else if(activity.activityType.equalsIgnoreCase("EMail")){
						defDrawableId = R.drawable.activity_email_selector;
						selectDrawableId = R.drawable.mob_badge_emailed_down;
					} else if(activity.activityType.equalsIgnoreCase("Share")){
						defDrawableId = R.drawable.mob_badge_shared_public_selector;
						selectDrawableId = R.drawable.mob_badge_shared_publicly_down;
					} else if(activity.activityType.equalsIgnoreCase("Save as")){
						defDrawableId = R.drawable.activity_save_as_selector;
						selectDrawableId = R.drawable.mob_badge_saved_to_sd_card_down;
					} else if(activity.activityType.equalsIgnoreCase("New folder")){
						defDrawableId = R.drawable.activity_new_folder_selector;
						selectDrawableId = R.drawable.mob_badge_new_folder_created_down;
					} else if(activity.activityType.equalsIgnoreCase("Share_Private")){
						defDrawableId = R.drawable.mob_badge_shared_private_selector;
					} else if(activity.activityType.equalsIgnoreCase("Share_Public")){
						defDrawableId = R.drawable.mob_badge_shared_public_selector;
					} else if(activity.activityType.equalsIgnoreCase("Share_Collaborative")){
						defDrawableId = R.drawable.mob_badge_shared_collaberative_selector;
					}
				}
			}

			// Zero means no branch has matched on this row yet, so the badge keeps whatever image
			// it had.
			if(defDrawableId != 0) {
				mShareTypeIcon.setImageResource(defDrawableId);
				// Only failed activities get a click handler, which opens the error dialog. Every
				// other status removes the handler and clickability.
				if(activity != null && activity.status == GlobalConstant.WdActivityStatus.FAILED)
					mShareTypeIcon.setOnClickListener(mOnClickListener);
				else {
					mShareTypeIcon.setOnClickListener(null);
					mShareTypeIcon.setClickable(false);
					isGroupFolder(activity);
				}
			}
		}catch(Exception e){
			Log.e(tag, "setActivityIcon", e);
		}
	}
	
	/**
	 * True only when the activity date, written as a decimal string, equals fullPath and groupId
	 * is "root". For example, activityDate 12345 with fullPath "12345" and groupId "root".
	 */
	public boolean isGroupFolder(WdActivity activity){
		return activity != null 
				&& StringUtils.isEquals(String.valueOf(activity.activityDate), activity.fullPath) 
				&& StringUtils.isEquals(activity.groupId, "root") ;
	}
	
	OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mWdActivity == null) return ;
			// The second button label is the retry string unless the error is 403 or 404. In that
			// case the negated code is passed, for example -404.
			int tryagainmatchid = !(mWdActivity.errorCode == 403 || mWdActivity.errorCode == 404) ? R.string.task_try_again:  -mWdActivity.errorCode;
			DialogUtils.confirm((Activity)WdActivityItemView.this.getContext(),
					R.drawable.ic_dialog_alert_holo_light, WdActivityItemView.this
					.getResources().getString(R.string.error), getErrorMessage(),
					tryAgain(), null, tryagainmatchid, R.string.ok);
		}

		// Retry only runs with network connectivity. It clears the error code and sets fresh
		// statuses, then saves the activity through the database agent, queues it again and
		// reloads the screen, in that order.
		private Runnable tryAgain() {
			return new Runnable(){
				@Override
				public void run() {
					try {
						MyDeviceActivity activity = (MyDeviceActivity)WdActivityItemView.this.getContext();
						if(! activity.getWdFileManager().getNetworkManager().hasConnectivity()){
							return;
						}
						
						if( mWdActivity.isRoot()){
							if(mWdActivity.isMove() || StringUtils.isEquals(mWdActivity.activityType, "Download")){
								mWdActivity.errorCode = 0;
								mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
								mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
								// Bytes already downloaded put the root task back in progress.
								// With none, it returns to ASSIGNED.
								if(mWdActivity.downloadSize > 0){
									mWdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
								} else{
									mWdActivity.status = GlobalConstant.WdActivityStatus.ASSIGNED;
								}
							} else if(StringUtils.isEquals(mWdActivity.activityType, "Upload")){
								mWdActivity.errorCode = 0;
								mWdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
								mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
								// For a root upload, only the upload leg is set in progress, and
								// the download leg is marked completed.
								mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
							} else {
								mWdActivity.errorCode = 0;
								mWdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
							}
						} else {
							mWdActivity.errorCode = 0;
							mWdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
						}
						activity.getWdFileManager().getDatabaseAgent().update(mWdActivity);
						activity.getWdFileManager().addTask(mWdActivity);
						activity.reload();
					} catch (Exception e) {
						Log.e(tag, "try again task error: " + e.getMessage(), e);
					}
				}};
		}
	};

	/**
	 * A true argument sets the badge to GONE and false sets it VISIBLE. The visibility is only
	 * changed when it differs.
	 */
	public void showTypeIcon(boolean show) {
		int visible = View.VISIBLE;
		if (show) {
			visible = View.GONE;
		}
		if (mShareTypeIcon.getVisibility() != visible) {
			mShareTypeIcon.setVisibility(visible);
		}
	}

	public void updateEditingSelectStatus(boolean selected) {
		if (selected) {
			setBackgroundResource(R.drawable.listview_item_selected);
		} else {
			setBackgroundResource(R.drawable.listview_item_selector);
		}
		updateTextViewColor(selected);
	}

	/**
	 * Selected rows use white text and unselected rows use the host's colour state lists. A failed
	 * activity keeps the failed colour on its status text in both cases.
	 */
	private void updateTextViewColor(boolean selected) {
		if (selected) {
			mLabel.setTextColor(mMyDeviceActivity.WHITE_COLOR);
			mFileDate.setTextColor(mMyDeviceActivity.WHITE_COLOR);
			if(mWdActivity != null && (mWdActivity.status == GlobalConstant.WdActivityStatus.FAILED)){
				mFileSize.setTextColor(mMyDeviceActivity.getResources().getColor(R.color.activity_failed_color));
			} else {
				mFileSize.setTextColor(mMyDeviceActivity.WHITE_COLOR);	
			}
			
			mActivityInfo.setTextColor(mMyDeviceActivity.WHITE_COLOR);
		} else {
			mLabel.setTextColor(mMyDeviceActivity.COLORSTATELIST_FONT1);
			mFileDate.setTextColor(mMyDeviceActivity.COLORSTATELIST_FONT2);
			if(mWdActivity != null && (mWdActivity.status == GlobalConstant.WdActivityStatus.FAILED)){
				mFileSize.setTextColor(mMyDeviceActivity.getResources().getColor(R.color.activity_failed_color));
			} else {
				mFileSize.setTextColor(mMyDeviceActivity.COLORSTATELIST_FONT2);	
			}
			
			mActivityInfo.setTextColor(mMyDeviceActivity.COLORSTATELIST_FONT2);
		}
	}

	/**
	 * The host can veto selection, which forces the unselected look. A selected music item gets no
	 * highlight. Deselection is skipped while the rotate view reports itself shown.
	 */
	public void updateSelectStatus(boolean selected, boolean inAlbumListView) {
		if (!mMyDeviceActivity.needShowSelection())
			selected = false;
		if (mWdActivity != null) {
			if (selected) {
				if (!mWdActivity.isMusic())
					updateEditingSelectStatus(selected);
			} else {
				if (!mRotateView.isShowed())
					updateEditingSelectStatus(selected);
			}
		}
	}

	public void resetRotateView() {
		if (mRotateView != null) {
			mRotateView.reset();
		}
	}
	
	public void updateRotateView(boolean beforeSelected) {
			if(mRotateView != null ){
				mRotateView.updateSelected(beforeSelected);
			}
	}

	public void doRotate(boolean show) {
		if(mRotateView != null ){
			mRotateView.doRotate(show);
		}
	}
	
	/**
	 * Maps the bound activity's error code to text. The upload-size-limit code gets a
	 * provider-specific message for Dropbox, SkyDrive or Baidu Netdisk; other providers fall
	 * through to the generic lookup. Codes 400 to 600 inclusive use the device-specific
	 * descriptions, and 404 names the missing path when known. Everything else, including code 0
	 * when no activity is bound, uses ResponseException's description.
	 */
	public String getErrorMessage(){
		int errorcode = mWdActivity != null ? mWdActivity.errorCode : 0;
		if( errorcode == GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE ){
			if(mWdActivity != null && mWdActivity.getUploadDevice() != null){
				if(mWdActivity.getUploadDevice().isDropbox()){
					return this.getContext().getString(R.string.dropbox_upload_file_size_exceeded_limit);
				}else if(mWdActivity.getUploadDevice().isSkyDrive()){
					return this.getContext().getString(R.string.skydrive_upload_file_size_exceeded_limit);
				} else if(mWdActivity.getUploadDevice().isBaiduNetdisk()){
					return this.getContext().getString(R.string.baidu_netdisk_upload_file_size_exceeded_limit);
				}
			}
		} else if ( errorcode >= 400 && errorcode <= 600 ) {
			if ( errorcode == 404 ) {
				if(mWdActivity != null && mWdActivity.fullPath != null){
					return  mContext.getString(R.string.given_file_not_exists, mWdActivity.fullPath);	
				}
				return mContext.getString(R.string.file_not_exists);
			} else {
				return OrionDeviceResponseException.getDescription(errorcode);	
			}
		}

		return ResponseException.getDescription(errorcode);
	}
	
	/**
	 * Share activities pick a shared-folder, shared-files or single-folder icon from the folder
	 * and file counts. For example, folderCount 1 with fileCount 2 gives the shared-folders icon.
	 * A share with one file and no folders matches none of these and falls through to the file
	 * path.
	 */
	public void initLeftTypeImage(WdActivity item){
		int iconDrawableId = -1;
		if( item != null && item.isShare()){
			if(item.folderCount > 1 || (item.folderCount == 1 && item.fileCount > 0)){
				iconDrawableId = R.drawable.mob_icn_shared_folders_selector;
			}else if(item.fileCount > 1 ){
				iconDrawableId = R.drawable.mob_icn_shared_files_selector;
			}else if(item.folderCount == 1 && item.fileCount == 0){
				iconDrawableId = R.drawable.ic_mm_folder_selector;
			}
			if( iconDrawableId != -1 ) {
				mLeftTypeIcon.setImageResource(iconDrawableId);
				return ;
			}
		}
		
		if(item.isFolder){
			boolean isGroupFolder = isGroupFolder(item);
			// Group folders show the upload icon only for type "Upload", and the download icon
			// otherwise.
			if (isGroupFolder) {
				
				if (! StringUtils.isEquals(item.activityType, "Download")
						&& StringUtils.isEquals(item.activityType, "Upload")) {
					iconDrawableId = R.drawable.ic_activity_upload_selector;
				} else {
					iconDrawableId = R.drawable.ic_activity_download_selector;
				}
				mLeftTypeIcon.setImageResource(iconDrawableId);
			} else {
				mLeftTypeIcon.setImageResource(R.drawable.ic_mm_folder_selector);
			}
		} else{
			String type = MimeTypeUtils.getMimeType(item.fullPath);
			Device device = item.getDevice();
			boolean isImage = MimeTypeUtils.isImage(type);
			// A thumbnail is only tried for media types on a known device. On Orion devices it
			// also needs cover-art support for the type, and for images a thumbnail type the media
			// crawler supports.
			boolean showImage = MimeTypeUtils.isMediaType(type) && device != null && mShowThunbnail ;

			if( showImage ){
				boolean isImagesSupported = !(device.isOrionDevice()&& !device.isOrionMediaCoverArtSupported(type));
				isImagesSupported &= !(device.isOrionDevice() && isImage && !MimeTypeUtils.isMediacrawlerSupportedImageThumbnailType(item.fullPath));
				showImage = isImagesSupported;
			}

			if (showImage) {
				if( mMyDeviceActivity != null ){
					mMyDeviceActivity.loadThumbnail(item, mLeftTypeIcon);
				}
			} else {
				iconDrawableId = MimeTypeUtils.getMimeResourceId(getContext(), item.fullPath);
				// For types with no icon of their own, the icon is taken from another installed
				// application's handling of the file path.
				if( iconDrawableId == R.drawable.ic_mm_unknown_selector ){
					Drawable drawable = MimeTypeUtils.getIconFromThirdApplication(getContext(), new File(item.fullPath));
					mLeftTypeIcon.setImageDrawable(drawable);
				}else{
					mLeftTypeIcon.setImageResource(iconDrawableId);
				}
			}
		}
	}

	/**
	 * False when no activity is bound.
	 */
	public boolean isShare() {
		return mWdActivity != null && mWdActivity.isShare();
	}
}
