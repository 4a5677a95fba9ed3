/*
 * Shows and edits media-server settings for a device: a streaming toggle, an automatic-transfer
 * toggle and a copy/move mode toggle, plus scan status and photo, video and music counts.
 * onCreateView inflates the views and starts a GetMediaServerDatabaseLoader, then
 * onActivityCreated seeds the transfer toggles from the arguments given to newInstance.
 * show(boolean, MediaServerDatabase) fills in the streaming state and the counts. User toggles
 * start loaders that send the new settings, and the mRefresh flag keeps programmatic setChecked
 * calls from sending them back. The text of the copy/move title also decides which mode a manual
 * transfer uses when it is tapped.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.MediaServerDatabase;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.loader.avatar.GetMediaServerDatabaseLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetManualStorageTransferLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetMediaServerConfigurationLoader;
import com.selrovik.wd2go.ui.loader.avatar.SetStorageTransferLoader;
import com.selrovik.wd2go.ui.widget.CustomToggleView;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class MediaFragment extends AbstractAvatarFragment implements  View.OnClickListener,
CustomToggleView.CustomToggleOnCheckedChangeListener {
	
	static final String tag = Log.getTag(MediaFragment.class);
	
	TextView copyMoveTitle, scanning, photosCount, videosCount, musicCount;
	RelativeLayout copyMoveNow;
	CustomToggleView mMediaSteaming;
	CustomToggleView mAutoTransfer;
	CustomToggleView mTransferMode;
	View divider;
	View progress, photosProgress, videosProgress, musicProgress;
	
	/**
	 * True only while a show method sets toggles from stored values; onCheckedChanged checks it so
	 * those programmatic changes start no loader request.
	 */
	boolean mRefresh = false;
	boolean isKorraDevice = false;
	
	/**
	 * An empty autoTransfer or transferMode and a false isKorra are left out of the bundle, so
	 * readers get null or false for them.
	 */
	public static final MediaFragment newInstance(String autoTransfer, String transferMode, boolean isKorra) {
		MediaFragment f = new MediaFragment();
		Bundle args = new Bundle();
		if(!StringUtils.isEmpty(autoTransfer)) {
			args.putString("Auto Transfer", autoTransfer);
		}
		if(!StringUtils.isEmpty(transferMode)) {
			args.putString("Transfer Mode", transferMode);
		}
		if(isKorra) {
			args.putBoolean("Korra Device", isKorra);
		}
		
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			// Runs after onCreateView, so the toggles already exist; show sets them with mRefresh
			// on, so nothing is sent back.
			show(args.getString("Auto Transfer"), args.getString("Transfer Mode"));
		}
		
		if(mActivity != null) {
			// The off state labels copy and the on state labels move, matching the
			// checked-means-move mapping in show and onCheckedChanged.
			mTransferMode.setOffText(mActivity.getString(R.string.edit_copy_tab));
			mTransferMode.setOnText(mActivity.getString(R.string.move));
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		if(args != null) {
			// Read before inflating because it chooses which title strings are set below.
			isKorraDevice = args.getBoolean("Korra Device");
		}
		try {
			View layout = inflater.inflate(R.layout.avatar_setting_media, null);
			
			mMain = (ViewGroup) layout.findViewById(R.id.avatar_setting_media_layout);
			
			if(isKorraDevice) {
				TextView title = (TextView) layout.findViewById(R.id.streaming_server_title);
				if (title != null) {
					title.setText(R.string.twonky_server);
				}
			}
			progress = layout.findViewById(R.id.scanning_progress);
			scanning = (TextView) layout.findViewById(R.id.scanning);
			photosCount = (TextView) layout.findViewById(R.id.photos_count);
			videosCount = (TextView) layout.findViewById(R.id.videos_count);
			musicCount = (TextView) layout.findViewById(R.id.music_count);
			photosProgress = layout.findViewById(R.id.photos_count_progress);
			videosProgress = layout.findViewById(R.id.videos_count_progress);
			musicProgress = layout.findViewById(R.id.music_count_progress);
			
			divider = layout.findViewById(R.id.copy_move_divider);
			
			copyMoveNow = (RelativeLayout) layout.findViewById(R.id.copy_move_now);
			copyMoveTitle = (TextView) layout.findViewById(R.id.copy_move_title);
			copyMoveTitle.setOnClickListener(this);
			
			mMediaSteaming = (CustomToggleView) layout.findViewById(R.id.media_streaming);
			mMediaSteaming.setOnCheckedChangeListener(this);
			mAutoTransfer = (CustomToggleView) layout.findViewById(R.id.automatic_transfer);
			mAutoTransfer.setOnCheckedChangeListener(this);
			mTransferMode = (CustomToggleView) layout.findViewById(R.id.transfer_mode);
			mTransferMode.setOnCheckedChangeListener(this);
			
			final TextView title = (TextView) mMain.findViewById(R.id.dlna_title);
			if(isKorraDevice && title != null) {
				title.setText(R.string.media_streaming_twonky);
			}
			
			//Select the texts so that long ones scroll as marquee
			if (title != null) {
				title.setSelected(true);
			}
			if (scanning != null) {
				scanning.setSelected(true);
			}
			
			new GetMediaServerDatabaseLoader(this).execute();
			return layout;
		} catch (Exception e) {
			Log.e(tag, "onCreateView()", e);
			// If inflation or any lookup throws, the base fragment's view is returned instead;
			// fields assigned before the failure stay set and the later ones stay null.
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}

	/**
	 * The transfer toggles update the title and the activity's import settings even during a
	 * refresh; only the save request at the end, and the streaming request, are skipped while
	 * mRefresh is true.
	 */
	public void onCheckedChanged(View view, boolean checked) {
		switch(view.getId()) {
		case R.id.automatic_transfer:
			initMoveCopyNow(checked);
			break;
		case R.id.media_streaming:
			if(!mRefresh) {
				new SetMediaServerConfigurationLoader(this, checked).execute();
			}
			break;
			
		case R.id.transfer_mode:
			initMoveCopy(checked);
			break;
		}
		
		if( !mRefresh && (view.getId() == R.id.automatic_transfer || view.getId() == R.id.transfer_mode)) {
			// Example: auto on and mode on send "true" and "move"; both off send "false" and
			// "copy".
			final String transferType = mAutoTransfer.isChecked() ? "true" : "false";
			final String transferMode = mTransferMode.isChecked() ? "move" : "copy";
			new SetStorageTransferLoader(mActivity, transferType, transferMode).execute();
		}
	}
	
	
	/**
	 * The title follows the mode toggle's current state, while checked is the auto-transfer state
	 * passed on to the activity.
	 */
	public void initMoveCopyNow(boolean checked) {
		copyMoveTitle.setText(mTransferMode.isChecked() ? R.string.move_now : R.string.copy_now);
		if(mActivity instanceof AvatarSettingsActivity) {
			((AvatarSettingsActivity)mActivity).initImport(checked ? "true" : "false", mTransferMode.isChecked() ? "move" : "copy");
		}
	}

	public void initMoveCopy(boolean checked) {
		copyMoveTitle.setText(checked ? R.string.move_now : R.string.copy_now);
		if(mActivity instanceof AvatarSettingsActivity) {
			((AvatarSettingsActivity)mActivity).initImport(mAutoTransfer.isChecked() ? "true" : "false", checked ? "move" : "copy");
		}
	}
	public void onClick(View v) {
		if(v.getId() == R.id.copy_move_title) {
			String transferMode = "copy";
			// The mode comes from the visible title: the move-now text, compared
			// case-insensitively, means move, and anything else means copy.
			if(copyMoveTitle.getText().toString().equalsIgnoreCase(getString(R.string.move_now))) {
				transferMode = "move";
			}
			new SetManualStorageTransferLoader(mActivity, transferMode).execute();
		}
	}
	
	/**
	 * Any autoTransfer other than "true" leaves the toggle off, and only "move" in any letter case
	 * turns the mode toggle on, so null or unknown values mean copy.
	 */
	public void show(String autoTransfer, String transferMode) {
		mRefresh = true;
		mAutoTransfer.setChecked(StringUtils.isEquals(autoTransfer, "true"));
		boolean checked = false;
		if("move".equalsIgnoreCase(transferMode)) {
			checked = true;
		}
		
		mTransferMode.setChecked(checked);
		// Brings the title and the activity's import settings in line with the restored toggles.
		initMoveCopyNow(mAutoTransfer.isChecked());
		mRefresh = false;
	}
	
	
	/**
	 * mRefresh covers only the streaming toggle here. A null database leaves the scan status and
	 * counts as they were.
	 */
	public void show(boolean enabled, MediaServerDatabase database) {
		mRefresh = true;
		mMediaSteaming.setChecked(enabled);
		mRefresh = false;
		if(database != null) {
			mActivity.setVisibility(progress, database.isScanning() ? View.VISIBLE : View.GONE);
			scanning.setText(database.isScanning() ? R.string.scanning : R.string.scan_complete);
			
			photosCount.setText(String.valueOf(database.getPictures()));
			videosCount.setText(String.valueOf(database.getVideos()));
			musicCount.setText(String.valueOf(database.getMusic()));
			
			mActivity.setVisibility(photosCount, View.VISIBLE);
			mActivity.setVisibility(videosCount, View.VISIBLE);
			mActivity.setVisibility(musicCount, View.VISIBLE);
			
			// The per-type spinners are hidden once the counts are filled in.
			mActivity.setVisibility(photosProgress, View.GONE);
			mActivity.setVisibility(videosProgress, View.GONE);
			mActivity.setVisibility(musicProgress, View.GONE);
		}
	}
}
