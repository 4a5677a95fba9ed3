/*
 * Drives an SD card import screen: switches for automatic import and transfer mode, a button that
 * starts an import, and a progress area updated as job status arrives. onCreateView picks the mode
 * switch from the host device: a copy-new switch on Korra devices at firmware 1.04.10 or later,
 * and a delete-after-import switch otherwise. Switch changes map to the mode strings "copy",
 * "copy_all" or "move" and are sent through SetStorageTransferLoader, while mChangeSwitch stops
 * that when initImport sets the switches itself. updateSDCardProgress, updateSDCardFailed and
 * jobStatusReceived take import results; they hide the settings while an import runs and restore
 * them on completion or failure. The static showWarning flag keeps the in-progress dialog from
 * reappearing on every progress update.
 */
package com.selrovik.wd2go.ui.fragment.avatar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.AvatarSettingsActivity;
import com.selrovik.wd2go.ui.loader.avatar.SetStorageTransferLoader;
import com.selrovik.wd2go.ui.widget.CustomProgressBar;
import com.selrovik.wd2go.ui.widget.CustomToggleView;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SDCardFragment extends AbstractAvatarFragment implements  View.OnClickListener,
	CustomToggleView.CustomToggleOnCheckedChangeListener {
	
	static final String tag = Log.getTag(SDCardFragment.class);
	
	/**
	 * Static, so all instances share it. It is cleared after the dialog is shown and by
	 * checkOngoingImports, and set again by the import button and on completion.
	 */
	static boolean showWarning = true;
	
	/**
	 * True only while initImport sets the switches, so onCheckedChanged neither forwards nor saves
	 * those changes.
	 */
	boolean mChangeSwitch = false;
	
	TextView mImport, mImportTitle, mImportInfo;
	View mDeleteLayout, mCopyNewAllLayout;			//Pre 1.04.10 FW, use delete mode, >= 1.04.10 FW use copy all new mode
	CustomToggleView mDeleteSwitch;					//Pre 1.04.10 FW
	CustomToggleView mCopySwitch;					//>= 1.04.10 FW SD transfer new files only mode
	View mAutoImportLayout;
	CustomToggleView mAutoImportSwitch;
	/**
	 * The mode string last received or chosen; it is null until one exists, and while it is null
	 * onCheckedChanged sends nothing.
	 */
	String mTransferMode;
	/**
	 * Decides which of mCopySwitch and mDeleteSwitch is looked up; the other stays null, so every
	 * use branches on this flag first.
	 */
	boolean isCopyAllSupported = false;
	
	//progress bar
    CustomProgressBar mProgressBar;
    
    //views on the top
    View iv_complete;
    TextView complete_percent;
    TextView complete_size;
    LinearLayout ly_percent_layout;
    
	public static final SDCardFragment newInstance(String autoImport, String transferMode) {
		SDCardFragment sdf = new SDCardFragment();
		Bundle b = new Bundle();
		if(!StringUtils.isEmpty(autoImport)) {
			b.putString("Auto Transfer", autoImport);
		}
		
		if(!StringUtils.isEmpty(transferMode)) {
			b.putString("Transfer Mode", transferMode);
		}
		
		sdf.setArguments(b);
		return sdf;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle b = getArguments();
		if(b != null) {
			// Runs after onCreateView, so the switches already exist.
			initImport(b.getString("Auto Transfer"), b.getString("Transfer Mode"));
		}
		checkOngoingImports();
	}
	
	public void checkOngoingImports() {
		if(mActivity instanceof AvatarSettingsActivity) {
			// With the flag cleared, progress from an import that is already running shows no
			// warning dialog until the flag is set again.
			showWarning = false;
			((AvatarSettingsActivity)mActivity).checkOngoingImportStatus("sdcard");
		}
	}
	/**
	 * show progress bar before module creates new job
	 */
	public void showProgress(boolean show) {
		changeProgressBar(show);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		try {
			Device hostDevice = DeviceManager.getInstance().getHostDevice();
			if (hostDevice != null) {
				// With no host device the flag stays false and the delete-after-import switch is
				// used.
				isCopyAllSupported = isCopyAllSupportedVersion(hostDevice);
			}
			
			mMain = (ViewGroup) inflater.inflate(R.layout.avatar_setting_sdcard, null);
			
			mDeleteLayout = mMain.findViewById(R.id.delete_after_import_layout);
			mAutoImportLayout = mMain.findViewById(R.id.auto_import_layout);
			
			mImport = (TextView) mMain.findViewById(R.id.import_status);
			mImport.setOnClickListener(this);
			
			mImportTitle = (TextView) mMain.findViewById(R.id.import_title);
			
			if (isCopyAllSupported) {
				// Copy-all firmware replaces the delete-after-import row with the copy-new row.
				mDeleteLayout.setVisibility(View.GONE);
				mCopyNewAllLayout = mMain.findViewById(R.id.copy_all_new_layout);
				mCopyNewAllLayout.setVisibility(View.VISIBLE);
				mCopySwitch = (CustomToggleView) mMain.findViewById(R.id.copy_all_new_switch);
				mCopySwitch.setOnCheckedChangeListener(this);
			} else {
				mDeleteSwitch = (CustomToggleView) mMain.findViewById(R.id.delete_after_import_switch);
				mDeleteSwitch.setOnCheckedChangeListener(this);
			}

			mAutoImportSwitch = (CustomToggleView) mMain.findViewById(R.id.auto_import_switch);
			mAutoImportSwitch.setOnCheckedChangeListener(this);
			
			mImportInfo = (TextView) mMain.findViewById(R.id.import_info);
			mProgressBar = (CustomProgressBar)mMain.findViewById(R.id.progressbar);
			//extra views
			iv_complete = mMain.findViewById(R.id.iv_complete);
			complete_percent = (TextView)mMain.findViewById(R.id.complete_percent);
			complete_size = (TextView)mMain.findViewById(R.id.complete_size);
			ly_percent_layout = (LinearLayout)mMain.findViewById(R.id.ly_percent_layout);
			
			mProgressBar.setForegroundColor(getResources().getColor(R.color.blue_progress_bar));
			mProgressBar.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
			// updateSDCardProgress feeds it whole percentages, so 100 is the full bar.
			mProgressBar.setMax(100);
			return mMain;
			
		} catch (Exception e) {
			Log.e(tag, "onCreateView()", e);
		}
		// Reached only when setup threw, and it returns the base fragment's view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public void onCheckedChanged(View view, boolean checked) {
		// autoImport defaults to the auto switch's current state, so a change of mode sends that
		// state along with it.
		boolean isAutoImport = mAutoImportSwitch.isChecked();
		String autoImport = isAutoImport ? "true" : "false";
		switch(view.getId()) {
		case R.id.auto_import_switch:
			if(!mChangeSwitch) {
				// Only the local value is replaced by the new state; mTransferMode stays as it
				// was.
				autoImport = checked ? "true" : "false";
				if(mActivity instanceof AvatarSettingsActivity) {
					((AvatarSettingsActivity)mActivity).initMoveCopyNow(autoImport, mTransferMode);
				}
			}
			break;

		case R.id.copy_all_new_switch:
		case R.id.delete_after_import_switch:
			if (!mChangeSwitch) {
				// Copy-all firmware maps on to "copy" (new files only) and off to "copy_all";
				// older firmware maps on to "move" (delete after import) and off to "copy".
				if (checked) {
					mTransferMode = isCopyAllSupported ? "copy" : "move";
				} else {
					mTransferMode = isCopyAllSupported ? "copy_all" : "copy";
				}
				if (mActivity instanceof AvatarSettingsActivity) {
					((AvatarSettingsActivity)mActivity).initMoveCopyNow(autoImport, mTransferMode);
				}
			}
			break;
			
		}
		
		if(!mChangeSwitch) {
			// Nothing is saved until a mode is known, for example when the arguments carried none
			// and no mode switch has changed yet.
			if(mTransferMode == null) return;
			new SetStorageTransferLoader(mActivity, autoImport, mTransferMode).execute();
		}
	}
	

	public void onClick(View v) {
		if(v.getId() == R.id.import_status) {
			// Re-arms the warning for the import that is about to start.
			SDCardFragment.showWarning = true;
			changeProgressBar(true);
			// The settings rows are hidden while the import runs and come back on completion or
			// failure.
			mActivity.setVisibility(isCopyAllSupported ? mCopyNewAllLayout : mDeleteLayout, View.GONE);
			mActivity.setVisibility(mAutoImportLayout, View.GONE);
			mImport.setEnabled(false);
			mActivity.importSDCard(true);
		}
	}

	public void initImport(String autoImport, String transferMode) {
		this.mTransferMode = transferMode;
		
		boolean checked = false;
		boolean copy = false;
		// This is the reverse of the mapping in onCheckedChanged: "move" turns on the delete
		// switch, "copy" turns on the copy-new switch, and "copy_all", null or any other value
		// leave the switch in use off.
		if ("move".equalsIgnoreCase(transferMode)) {
			checked = true;
		} else if ("copy".equalsIgnoreCase(transferMode)) {
			copy = true;
		}
		
		mChangeSwitch = true;
		mAutoImportSwitch.setChecked(StringUtils.isEquals(autoImport, "true"));
		if (isCopyAllSupported) {
			// Comparing String.valueOf(copy) with "true" gives copy itself.
			mCopySwitch.setChecked(StringUtils.isEquals(String.valueOf(copy), "true"));
		} else {
			mDeleteSwitch.setChecked(StringUtils.isEquals(String.valueOf(checked), "true"));
		}
		mChangeSwitch = false;
	}


	public void jobStatusReceived() {
		//remove progress bar
		changeProgressBar(false);
	}

	/**
	 * A null obj means show. Otherwise obj's text is parsed by Boolean.valueOf, which is true only
	 * for "true" in any letter case, so any other text hides the settings rows.
	 */
	protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				boolean show = true;;
				if (msg.obj != null) {
					show = Boolean.valueOf(msg.obj.toString());
				}
				
				mActivity.setVisibility(isCopyAllSupported ? mCopyNewAllLayout : mDeleteLayout, show ? View.VISIBLE : View.GONE);
				mActivity.setVisibility(mAutoImportLayout, show ? View.VISIBLE : View.GONE);
			} catch (Exception e) {
				Log.e(tag, "handleMessage()", e);
			}
		};
	};
	
	
	public void updateSDCardProgress(WdActivity job) {
		//stop progress bar
		changeProgressBar(false);
    	
        // Rounded to a whole percent so it can drive both the bar and the percent label.
        int percent = Math.round(FileUtils.toProgress(job.downloadSize, job.size));
       
        if(mImport != null && mActivity != null) {
        
	        // The dialog appears only while the import is unfinished and the flag is set, and
	        // clearing the flag afterwards keeps later updates from repeating it.
	        if (showWarning && percent < 100) {
	        	
	        	//Show an overlay warning for transferring files to/from Korra devices
	        	boolean isKorraDevice = job.getDevice() != null && job.getDevice().isKorraDevice();
	        	String msg = mActivity.getString(R.string.sd_card_msg);
	        	if (isKorraDevice) {
	        		Device device = job.getDevice();
	        		// The label inside the message depends on the device type, "SSD" or "Pro".
	        		String type = device.deviceType.isKorraPlus() ? "SSD" : "Pro"; 
	        		msg = mActivity.getString(R.string.transfer_in_progress, getString(R.string.sd_card_transfer), type);
	        	}
	            DialogUtils.info(mActivity, mActivity.getString(R.string.import_file_titile), msg, null);
	            showWarning = false;
	        }
	        
	        mImportTitle.setText(percent >= 100 ? R.string.import_complete : R.string.import_progress);
	        
	        // Completion needs both at least 100 percent and a positive activityDate; otherwise
	        // the in-progress branch runs, even at 100 percent.
	        if (percent >= 100 && job.activityDate > 0) {
	        	// The shown time is the phone's current time, not the job's activityDate.
	        	String completeDate = getTimeNow();
	        	StringBuilder info = new StringBuilder(mActivity.getString(R.string.import_status, completeDate))
					.append("\n").append(mActivity.getString(R.string.import_located));
	        	mImportInfo.setText(info);
	        	mImport.setText(R.string.import_title);
	            mImport.setEnabled(true);
	            mImportTitle.setText(R.string.import_title);
	            mActivity.setVisibility(isCopyAllSupported ? mCopyNewAllLayout : mDeleteLayout, View.VISIBLE);
	    		mActivity.setVisibility(mAutoImportLayout, View.VISIBLE);
	        	mActivity.setVisibility(iv_complete, View.VISIBLE);
	        	mActivity.setVisibility(mImport, View.VISIBLE);
	        	mActivity.setVisibility(complete_percent, View.GONE);
	        	mActivity.setVisibility(ly_percent_layout, View.GONE);
	            
	            showWarning = true;
	            // Returns early so the progress bar and labels below are not updated again for a
	            // finished job.
	            return;
	        } else {
	        	mActivity.setVisibility(iv_complete, View.GONE);
	        	mActivity.setVisibility(complete_percent, View.VISIBLE);
	        	mActivity.setVisibility(isCopyAllSupported ? mCopyNewAllLayout : mDeleteLayout, View.GONE);
	    		mActivity.setVisibility(mAutoImportLayout, View.GONE);
	            mImport.setEnabled(false);
	        }
        }
        
        // Reached for jobs still in progress, and also when mImport or mActivity is null.
        mProgressBar.setProgress(percent);
        //update text views
        String completed = getCompletedString(job.downloadSize, job.size);
        complete_size.setText(completed);
        complete_percent.setText(percent + "%");
        
        mActivity.setVisibility(mImport, View.GONE);
        
        mActivity.setVisibility(ly_percent_layout, View.VISIBLE);
        mActivity.setVisibility(mProgressBar, View.VISIBLE);
        
	}
	
	/**
	 * The unit is chosen from total alone and size is shown in the same unit. For example, a total
	 * of 15,440,000,000 bytes gives about 14.38 GB, so a size of 0 shows "0.00 / 14.38 GB". A
	 * total of exactly 1073741824 bytes is not above 1 GB, so it shows in MB as "... / 1024.00
	 * MB".
	 */
	private String getCompletedString(long size, long total) {
		String str = "";
		double kb = total/1024.0;
		double mb = total/1048576.0;
		double gb = total/1073741824.0;
		// 0.00/14.38GB
		DecimalFormat  df  =  new  DecimalFormat  ( "0.00");  
		if (gb > 1) {
			//GB
			double sizeGB = size/1073741824.0;
			try {
				str = df.format(sizeGB).concat(" / ") + df.format(gb).concat(" GB");
			} catch (Exception e) {
				Log.i(tag, "handleMessage()", e);
			}
		
		} else if (mb > 1) {
			//MB
			double sizeMB = size/1048576.0;
			try {
				str = df.format(sizeMB).concat(" / ") + df.format(mb).concat(" MB");
			} catch (Exception e) {
				Log.i(tag, "handleMessage()", e);
			}
			
		} else {
			//KB
			double sizeKB = size/1024.0;
			try {
				str = df.format(sizeKB).concat(" / ") + df.format(kb).concat(" KB");
			} catch (Exception e) {
				Log.i(tag, "handleMessage()", e);
			}
		}
		return str;
	}
	
	private static String getTimeNow() {
		// Month/day/year with a 12-hour clock and an AM/PM marker, formatted in the default
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy, hh:mm a", Locale.getDefault());
		return sdf.format(new Date());
	}

	/**
	 * Puts back the idle screen (import button, settings rows and complete icon) so the user can
	 * retry.
	 */
	public void updateSDCardFailed() {
		//remove progress bar
		changeProgressBar(false);
		if (mImport != null && mImportTitle != null && mActivity != null) {
			mImport.setText(R.string.import_title);
			mImport.setEnabled(true);
			mImportTitle.setText(R.string.import_title);
			mActivity.setVisibility(mImport, View.VISIBLE);
    		mActivity.setVisibility(isCopyAllSupported ? mCopyNewAllLayout : mDeleteLayout, View.VISIBLE);
    		mActivity.setVisibility(mAutoImportLayout, View.VISIBLE);
        	mActivity.setVisibility(iv_complete, View.VISIBLE);
        	mActivity.setVisibility(complete_percent, View.GONE);
        	mActivity.setVisibility(ly_percent_layout, View.GONE);
		}
	}
	
	/**
	 * For Korra platform, 1.04.10 FW supports copy_all flag
	 * If the fw version is >= 1.04.10, use new copy all new mode(fw tag = copy)
	 */
	private boolean isCopyAllSupportedVersion(Device device) {
		// Devices that are not Korra devices never get copy-all mode, whatever their firmware.
		if (!device.isKorraDevice()) {
			return false;
		}
		
		 // A versionCompare result of zero or more enables copy-all mode.
		 return StringUtils.versionCompare(device.firmwareVersion, "1.04.10") >= 0;
	}
}
