/*
 * Provides the settings screen for importing files from a USB drive on the host device, with an
 * auto-import switch, a transfer-mode switch and an import button that shows progress. The host
 * device's firmware decides which mode switch exists: one picks "copy" or "copy_all", the other
 * picks "move" or "copy". Changes to a switch go to the owning activity and are saved through
 * SetStorageTransferLoader. The activity drives the import and reports back through
 * updateUSBProgress, updateUSBFailed and jobStatusReceived, which move the views between idle,
 * running and complete states. The static showWarning flag, shared by every instance, makes the
 * in-progress warning dialog appear at most once per import.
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

public class USBFragment extends AbstractAvatarFragment implements View.OnClickListener, CustomToggleView.CustomToggleOnCheckedChangeListener {

    static final String tag = Log.getTag(USBFragment.class);
    View                mDeleteLayout, mAutoImportLayout, mCopyNewAllLayout;
    TextView            mImport, mImportTitle, mImportInfo;
    String              mTransferMode;
    CustomProgressBar   mProgressBar;
    CustomToggleView    mDeleteSwitch, mAutoImportSwitch, mCopySwitch;
    /**
     * True only while initImport sets the switches from stored values, so onCheckedChanged ignores
     * those changes and does not send them back to the device.
     */
    boolean             mChangeSwitch = false;
    View                iv_complete;
    TextView            complete_percent;
    TextView            complete_size;
    LinearLayout        ly_percent_layout;
    /**
     * Static, so it is shared across all instances. The import button and a finished import set it
     * to true. The warning dialog and checkOngoingImports set it to false, so an import that is
     * already running does not raise the dialog.
     */
    static boolean showWarning = true;
    /**
     * Set in onCreateView from the host device's firmware. When true, only mCopyNewAllLayout and
     * mCopySwitch are set up. Otherwise only mDeleteSwitch is, and the other two stay null.
     */
    boolean isCopyAllSupported = false;

    // shows or hides the import option layouts; a null obj counts as "show"
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // The message object is compared by its string form through Boolean.valueOf, so
                // only a case-insensitive "true" or a null object shows the layouts, and any other
                // value hides them.
                boolean show = msg.obj == null || Boolean.valueOf(msg.obj.toString());
                mActivity.setVisibility(isCopyAllSupported ? mCopyNewAllLayout : mDeleteLayout, show ? View.VISIBLE : View.GONE);
                mActivity.setVisibility(mAutoImportLayout, show ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                Log.e(tag, "handleMessage()", e);
            }
        }
    };


    /**
     * Empty or null values are left out of the bundle, so onActivityCreated then reads null for
     * that key.
     */
    public static final USBFragment  newInstance(String autoTransfer, String transferMode) {
        final USBFragment f = new USBFragment();
        final Bundle args = new Bundle();
        if(!StringUtils.isEmpty(autoTransfer)) args.putString("Auto Transfer", autoTransfer );
        if(!StringUtils.isEmpty(transferMode)) args.putString("Transfer Mode", transferMode );
        f.setArguments( args );
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so the switches used by initImport already exist when it
        // is called below.
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        if(args != null) {
            String autoTransfer = args.getString("Auto Transfer");
            String transferMode = args.getString("Transfer Mode");
            initImport(autoTransfer, transferMode);
        }
        checkOngoingImports();
    }

    public void checkOngoingImports() {
        if ((mActivity instanceof AvatarSettingsActivity)) {
            // The warning is turned off before the activity is asked about a running USB import,
            // so progress reported for that import fills in the views without the dialog.
            showWarning = false;
            ((AvatarSettingsActivity)mActivity).checkOngoingImportStatus("usb");
        }
    }

    public void showProgress(boolean show){changeProgressBar(show);}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        try {
            final Device device = DeviceManager.getInstance().getHostDevice();
            if( device != null ){
                // With no host device the flag stays false, and the delete-after-import switch is
                // used.
                isCopyAllSupported = isCopyAllSupportedVersion( device );
            }

            mMain = (ViewGroup) inflater.inflate(R.layout.korra_setting_usb, null);
            mDeleteLayout = mMain.findViewById(R.id.delete_after_import_layout);
            mAutoImportLayout = mMain.findViewById(R.id.auto_import_layout);
            mImport = ((TextView) mMain.findViewById(R.id.import_status));
            mImport.setOnClickListener(this);
            mImportTitle = ((TextView) mMain.findViewById(R.id.import_title));

            if( isCopyAllSupported ) {
                mDeleteLayout.setVisibility(View.GONE);
                mCopyNewAllLayout = mMain.findViewById(R.id.copy_all_new_layout);
                mCopyNewAllLayout.setVisibility(View.VISIBLE);
                mCopySwitch = ((CustomToggleView) mMain.findViewById(R.id.copy_all_new_switch));
                mCopySwitch.setOnCheckedChangeListener(this);
            } else {
                mDeleteSwitch = ((CustomToggleView) mMain.findViewById(R.id.delete_after_import_switch));
                mDeleteSwitch.setOnCheckedChangeListener(this);
            }

            mAutoImportSwitch = ((CustomToggleView) mMain.findViewById(R.id.auto_import_switch));
            mAutoImportSwitch.setOnCheckedChangeListener(this);
            mImportInfo = ((TextView) mMain.findViewById(R.id.import_info));
            mProgressBar = ((CustomProgressBar) mMain.findViewById(R.id.progressbar));
            iv_complete = mMain.findViewById(R.id.iv_complete);
            complete_percent = (TextView) mMain.findViewById(R.id.complete_percent);
            complete_size = (TextView) mMain.findViewById(R.id.complete_size);
            ly_percent_layout = (LinearLayout)mMain.findViewById(R.id.ly_percent_layout);
            mProgressBar.setForegroundColor(getResources().getColor(R.color.blue_progress_bar));
            mProgressBar.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
            // The bar's range matches the whole-number percentage computed in updateUSBProgress.
            mProgressBar.setMax(100);
            return mMain;
        } catch (Exception e) {
            Log.e(tag, "onCreateView()", e);
            // If any lookup or cast above throws, the superclass view is returned in place of this
            // layout.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onCheckedChanged(View view, boolean isChecked) {

        // Starts from the current auto-import state, so a change to the mode switch is saved
        // together with the existing auto-import choice.
        String autoImport = (mAutoImportSwitch.isChecked()) ? "true" : "false";
        switch (view.getId()) {
            case R.id.auto_import_switch:
                if (mChangeSwitch ) return;
                autoImport = (isChecked) ? "true" : "false";
                if (mActivity instanceof AvatarSettingsActivity) {
                    ((AvatarSettingsActivity)mActivity).initMoveCopyNow(autoImport, mTransferMode);
                }
                break;
            case R.id.copy_all_new_switch:
            case R.id.delete_after_import_switch:
                if( mChangeSwitch ) return;
                if( isCopyAllSupported) {
                    // The checked state maps to the mode string. With copy-all support, checked
                    // gives "copy" and unchecked gives "copy_all". Without it, checked gives
                    // "move" and unchecked gives "copy".
                    mTransferMode = (isChecked) ? "copy" : "copy_all";
                } else {
                    mTransferMode = (isChecked) ? "move" : "copy";
                }

                if (mActivity instanceof AvatarSettingsActivity) {
                    ((AvatarSettingsActivity)mActivity).initMoveCopyNow(autoImport, mTransferMode);
                }
        }
        // Both cases reach this point and save the settings, unless the change came from
        // initImport. The save is skipped while no transfer mode is known, for example when
        // auto-import is toggled before any mode arrived.
        if(!mChangeSwitch){
            if(mTransferMode == null) return;
            new SetStorageTransferLoader(mActivity, autoImport, mTransferMode, true).execute();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.import_status: {
                // Re-enabling the warning lets the first progress update below 100 show the dialog
                // for this import. The options and the button stay hidden or disabled until the
                // import finishes or fails.
                showWarning = true;
                changeProgressBar(true);
                mActivity.setVisibility(isCopyAllSupported?mCopyNewAllLayout:mDeleteLayout, View.GONE);
                mActivity.setVisibility(mAutoImportLayout, View.GONE);
                mImport.setEnabled(false);
                mActivity.importUSB(true);
                break;
            }
        }
    }

    /**
     * Only clears the loading indicator. The views themselves change in the progress and failure
     * callbacks.
     */
    public void jobStatusReceived() {
        changeProgressBar(false);
    }

    /**
     * The mode match ignores case. "move" turns on the delete switch and "copy" turns on the copy
     * switch. Any other value, such as "copy_all" or null, leaves the visible mode switch off,
     * while mTransferMode still keeps the given value.
     */
    public void initImport(String autoTransfer, String transferMode) {
        mTransferMode = transferMode;
        String copy = "false";
        String move = copy;
        if ("move".equalsIgnoreCase(transferMode)) move = "true";
        else if ("copy".equalsIgnoreCase(transferMode)) copy = "true";
        // This must come before the setChecked calls so their change events are ignored. It is
        // cleared afterwards so that changes made by the user are sent again.
        mChangeSwitch = true;
        mAutoImportSwitch.setChecked(StringUtils.isEquals(autoTransfer, "true"));
        if( isCopyAllSupported ) { //version support copy_new, copy_all
            mCopySwitch.setChecked(StringUtils.isEquals(copy, "true"));
        } else {
            mDeleteSwitch.setChecked(StringUtils.isEquals(move, "true"));
        }
        mChangeSwitch = false;
    }

    public void updateUSBProgress(final WdActivity device) {
        changeProgressBar(false);
        // Whole-number percentage of bytes received, used for the title, the bar and the percent
        // label.
        int progress = Math.round(FileUtils.toProgress(device.downloadSize, device.size));

        if (mImport != null && mActivity != null) {
            // The warning appears once, on the first unfinished update after it was enabled, and
            // then the flag is cleared.
            if(showWarning && progress < 100){
                String message;

                //device is korra?
                boolean  isKorra = device.getDevice() != null && device.getDevice().isKorraDevice();
                message = mActivity.getString(R.string.import_usb_warning);
                if(isKorra){
                    // For a Korra device the message names the model: "SSD" for the Plus type and
                    // "Pro" otherwise.
                    String type = device.getDevice().deviceType.isKorraPlus() ? "SSD" : "Pro";
                    message = mActivity.getString(R.string.transfer_in_progress, getString(R.string.usb_device), type );
                }

                DialogUtils.info(mActivity, mActivity.getString(R.string.import_file_titile), message, null);
                showWarning = false;
            }

            mImportTitle.setText( progress >= 100 ? R.string.import_complete : R.string.import_progress);

            // A finished import also needs a positive activityDate. Reaching 100 with activityDate
            // 0 takes the else branch and shows a full progress bar. The date shown is the current
            // time, not activityDate.
            if(progress >= 100 && device.activityDate > 0){
                String date = getTimeNow();
                StringBuilder info = new StringBuilder(mActivity.getString(R.string.import_status, date));
                info.append("\n").append(mActivity.getString(R.string.import_located_usb));
                mImportInfo.setText(info);
                mImport.setText(R.string.import_title);
                mImport.setEnabled(true);
                mImportTitle.setText(R.string.import_title);
                mActivity.setVisibility( isCopyAllSupported?mCopyNewAllLayout:mDeleteLayout, View.VISIBLE);
                mActivity.setVisibility(mAutoImportLayout, View.VISIBLE);
                mActivity.setVisibility(iv_complete, View.VISIBLE);
                mActivity.setVisibility(mImport, View.VISIBLE);
                mActivity.setVisibility(complete_percent, View.GONE);
                mActivity.setVisibility(ly_percent_layout, View.GONE);
                // Re-armed so that the next import started by the button warns again.
                showWarning = true;
                // Returning here skips the progress-bar and size updates below, which are only for
                // the running state.
                return;
            }else{
                mActivity.setVisibility( iv_complete, View.GONE);
                mActivity.setVisibility(complete_percent, View.VISIBLE);
                mActivity.setVisibility( isCopyAllSupported ? mCopyNewAllLayout:mDeleteLayout, View.GONE);
                mActivity.setVisibility(mAutoImportLayout, View.GONE);
                mImport.setEnabled(false);
            }
        }

        mProgressBar.setProgress(progress);

        //size show
        long downloadedSize = device.downloadSize;
        long totalSize = device.size;
        String size = getCompletedString(downloadedSize,totalSize);
        complete_size.setText(size);
        complete_percent.setText(progress+"%");
        mActivity.setVisibility(mImport, View.GONE);
        mActivity.setVisibility(ly_percent_layout, View.VISIBLE);
        mActivity.setVisibility(mProgressBar, View.VISIBLE);
    }

    /**
     * The unit is chosen from the total size alone, and both figures use it. A total of 3221225472
     * bytes with 1610612736 received gives "1.50 / 3.00 GB". The checks are strictly greater than
     * 1.0, so a total of exactly 1073741824 bytes shows as "… / 1024.00 MB".
     */
    private String getCompletedString(long downloadedByte , long totalSizeByte){
        double totalSizekb = totalSizeByte/1024.0;
        double totalSizeMb =  (double)totalSizeByte/ (1024*1024);
        double totalSizeGb = (double) totalSizeByte / (1024*1024*1024);

        // Always two decimal places, with the decimal separator of the default locale.
        DecimalFormat format = new DecimalFormat("0.00");
        String size = "";
        try{
            if(totalSizeGb>1.0){
                double downloadedSizeGb = (double)downloadedByte/(1024*1024*1024);
                size = format.format(downloadedSizeGb).concat(" / ");
                size += format.format(totalSizeGb).concat(" GB");
            }
            else if(totalSizeMb>1.0){
                double downloadedSizeMb = (double)downloadedByte/(1024*1024);
                size = format.format(downloadedSizeMb).concat(" / ");
                size += format.format(totalSizeMb).concat(" MB");
            }
            else{
                size = format.format(downloadedByte/1024.0).concat(" / ");
                size += format.format(totalSizekb).concat(" KB");
            }
        }catch(Exception e){
            size = "";
            Log.i(tag, "handleMessage()", e);
        }
        return size;
    }

    private static String getTimeNow(){
        // Month/day/year with a 12-hour clock and AM/PM marker, in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy, hh:mm a", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Puts the screen back in its idle state so the import can be started again. Like a finished
     * import, it shows the complete icon and hides the percentage views.
     */
    public void updateUSBFailed() {
        changeProgressBar(false);
        if (mImport == null || mImportTitle == null || mActivity == null) return;
        mImport.setText(R.string.import_title);
        mImport.setEnabled(true);
        mImportTitle.setText(R.string.import_title);
        mActivity.setVisibility(mImport, View.VISIBLE);
        mActivity.setVisibility( isCopyAllSupported ? mCopyNewAllLayout:mDeleteLayout, View.VISIBLE);
        mActivity.setVisibility(mAutoImportLayout, View.VISIBLE);
        mActivity.setVisibility(iv_complete, View.VISIBLE);
        mActivity.setVisibility(complete_percent, View.GONE);
        mActivity.setVisibility(ly_percent_layout, View.GONE);
    }


    /**
     * Copy-all is supported only on a Korra device whose firmware compares at or above "1.04.10".
     * The do-while(false) lets each failed check break out with the result left false.
     */
    private boolean isCopyAllSupportedVersion( Device device ){
        boolean ret = false;

        do {
            if( !device.isKorraDevice() )  break;
            if( StringUtils.versionCompare(device.firmwareVersion, "1.04.10") < 0 ) break;
            ret = true;
        }while(false);

        return ret;
    }
}
