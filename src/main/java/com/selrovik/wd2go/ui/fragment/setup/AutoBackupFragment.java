/*
 * Runs the auto-backup step of first-time device setup: a prompt pane offers Wi-Fi-only or
 * mobile-data backup and lets the user continue later or enable backup, and enabling leads through
 * a device list and folder list in one ListView to pick a target folder. Device choice is kept in
 * the shared DeviceManager host and guest devices, and the folder browser works on the
 * WdFileManager move file system for the current guest device, with scroll positions also stored
 * in WdFileManager. FileListLoader lists folders in the background and redraws the title, button
 * and new-folder row. onAutoBackupBtnClicked saves the chosen path on the guest device and moves
 * on to the device screen. setDeviceList should be called before the user clicks, and
 * onActivityCreated must have run before any click or loader, because it sets mActivity,
 * mWdFileManager and the adapter.
 */
package com.selrovik.wd2go.ui.fragment.setup;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.ui.elevatedflatbutton.ElevatedFlatButton;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.autobackup.AutoBackupManager;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.push.LocalStorage;
import com.selrovik.wd2go.ui.activity.AbstractFragmentActivity;
import com.selrovik.wd2go.ui.activity.setup.DeviceFirstSetupActivity;
import com.selrovik.wd2go.ui.adapter.DeviceFolderListAdapter;
import com.selrovik.wd2go.ui.loader.DeviceLoginLoader;
import com.selrovik.wd2go.ui.loader.MoveDeviceLoginLoader;
import com.selrovik.wd2go.ui.loader.NewFolderLoader;
import com.selrovik.wd2go.ui.widget.font.RobotoRegularTextView;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.PhoneInfoUtils;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoBackupFragment extends AbsSetupFragment implements
		AdapterView.OnItemClickListener {
    private static final String TAG = Log.getTag(AutoBackupFragment.class);
	
	/**
	 * Folder names that FileListLoader always removes from listings. The list is static and
	 * mutable, so a change made here is seen by every instance.
	 */
	public static final List<String> mShareExcludes = new ArrayList<String>(
			Arrays.asList(
					new String[] { "SmartWare", "TimeMachineBackup" }));

	/**
	 * The backup prompt pane. Its visibility decides isBackupLayoutShowing and which branch
	 * changeLayout styles.
	 */
	private View mBackupLayout;
	private View mCancelButton;
	private ListView mListView;
	/**
	 * This mark and mUseDataPlanMark are kept mutually exclusive by onClick. Their selected state
	 * is the only record of the network choice inside this fragment.
	 */
	private ImageView mUseWifiOnlyMark;
	private ImageView mUseDataPlanMark;
	
	private CardView mAutoBackupButtonCardView;
	private ElevatedFlatButton mAutoBackupButton;
	private TextView mTitle;
	private DeviceFolderListAdapter mBackupAdapter;
	/**
	 * The most recently chosen device. FileListLoader checks isKorraDevice on it when no folder is
	 * passed, and createNewFolder creates folders on it.
	 */
	private Device mCurrentDevice;
	private View mListDivider;
	private View mNewFolderLayout;
	private EditText mNewFolderEditText;
	private ImageView mCreateNewFolderImageView;
	
	/**
	 * Refreshed from the guest device at the start of every onClick. onAutoBackupBtnClicked reads
	 * it, so it reflects the guest device at the time of the last click.
	 */
	private WdFileSystem moveFileSystem;
	/**
	 * Set to true only by loadDeviceList when there are no attached devices. removeDevice reads it
	 * so that cancelWindow does not run a second time.
	 */
	private AtomicBoolean mHasNoDevice = new AtomicBoolean(false);
	private WdFileManager mWdFileManager;
	private DeviceFirstSetupActivity mActivity;
	/**
	 * Supplied by setDeviceList and stored by reference. It may be null, which several branches
	 * check before using it.
	 */
	private List<Device> mAttachedDevices;
	
	/**
	 * Passed to showResponseError after a 401. It removes mCurrentDevice from local storage and
	 * redraws the device list. When host and guest share an orionDeviceId, it also closes the move
	 * browser, unless loadDeviceList found no devices and has already called cancelWindow.
	 */
	private Runnable removeDevice = new Runnable() {
		public void run() {
			Device hostDevice = DeviceManager.getInstance().getHostDevice();
			Device guestDevice = DeviceManager.getInstance().getGuestDevice();
			boolean isMoveOprLogin = hostDevice.orionDeviceId
					.equals(guestDevice.orionDeviceId);
			//清理掉出错的Device
			mActivity.getWdFileManager().removeLocalDevice(mCurrentDevice);
			loadDeviceList();
			if (isMoveOprLogin && !mHasNoDevice.get()) {
				cancelWindow();
			}
		}
	};
	
	public static final AutoBackupFragment newInstance() {
		return new AutoBackupFragment();
	}
	
	@Override
	public View setContentView() {
		return getViewFromLayout(R.layout.auto_backup_fragment);
	}
	
	/**
	 * Looks up views and registers this fragment as the click listener for every control and as
	 * the text watcher for the new-folder field. No network setting is written here; the Wi-Fi
	 * mark is only preselected visually, and AutoBackupManager is updated only when a choice is
	 * clicked.
	 */
	@Override
	public void initView(){
		
		this.mListView = (ListView) this.findViewById(R.id.shares_list);
		
		//backup layout
		this.mBackupLayout = this.findViewById(R.id.device_1st_setup_backup_layout);
		this.mBackupLayout.setVisibility(View.VISIBLE);
		this.mBackupLayout.findViewById(R.id.enable).setOnClickListener(this);
		this.mBackupLayout.findViewById(R.id.contuine).setOnClickListener(this);

		this.mListView.setOnItemClickListener(this);
		
		this.mCancelButton = this.findViewById(R.id.cancel);
		this.mCancelButton.setOnClickListener(this);
		// Large tablets never show the cancel button.
		if(DisplayUtils.isLargePad(getActivity())){
			this.mCancelButton.setVisibility(View.GONE);
		}
		
		this.mTitle = (TextView) this.findViewById(R.id.choose_backup_location);
		this.mAutoBackupButton = (ElevatedFlatButton) this.findViewById(R.id.auto_backup_button);
		this.mAutoBackupButtonCardView = (CardView)this.findViewById(R.id.auto_backup_button_cardview);
		this.mAutoBackupButton.setOnClickListener(this);

		this.mListDivider = this.findViewById(R.id.shares_list_divider);
		this.mNewFolderLayout =  this.findViewById(R.id.new_folder_layout);
		this.mNewFolderEditText = (EditText)this.findViewById(R.id.new_folder_edittext);
		this.mNewFolderEditText.addTextChangedListener(this);
		this.mCreateNewFolderImageView = (ImageView)this.findViewById(R.id.auto_upload_new_folder);
		this.mCreateNewFolderImageView.setOnClickListener(this);

		View mDataPlanLayout = this.findViewById(R.id.use_data_plan);
		View mWifiOnlyLayout = this.findViewById(R.id.use_wifi_only);
		
		this.mUseDataPlanMark = (ImageView)mDataPlanLayout.findViewById(R.id.choice_backup_use_data_im);
		this.mUseWifiOnlyMark = (ImageView)mWifiOnlyLayout.findViewById(R.id.choice_backup_use_wifi_im);
		this.mUseWifiOnlyMark.setSelected(true);
		
		// Both the whole row and its check mark are registered. onClick groups their ids, so
		// either one triggers the same branch.
		mDataPlanLayout.setOnClickListener(this);
		mWifiOnlyLayout.setOnClickListener(this);
		this.mUseDataPlanMark.setOnClickListener(this);
		this.mUseWifiOnlyMark.setOnClickListener(this);
	}
	
	/**
	 * The cast means the fragment only works inside DeviceFirstSetupActivity; any other host
	 * throws ClassCastException here. The adapter is created only when an application object
	 * exists. changeLayout runs last, because it reads mActivity, which is set just above.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mActivity = (DeviceFirstSetupActivity) this.getActivity();
		this.mWdFileManager = this.mActivity.getWdFileManager();
		WdFilesApplication application = (WdFilesApplication)getActivity().getApplication();
        if (application != null) {
            this.mBackupAdapter = new DeviceFolderListAdapter(application);
        }
		this.mListView.setAdapter(mBackupAdapter);
		this.changeLayout();
	}
	
	/**
	 * The top icon container is hidden both when the keyboard appears and when it goes away;
	 * nothing in this method shows it again.
	 */
	@Override
	public void onSoftInputChange(boolean isSoftInputShow) {
		super.onSoftInputChange(isSoftInputShow);
		if (mRootView != null) {
			View iconContainerLayout = findViewById(R.id.top_icon_container);
			if (iconContainerLayout != null) {
				iconContainerLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The move file system is fetched before the switch, so each branch sees the file system of
	 * the current guest device. Any exception is logged at info level and swallowed, which leaves
	 * the screen as it was.
	 */
	@Override
	public void onClick(View view) {
		try
		{
			moveFileSystem = this.getMoveFileSystem();
			switch (view.getId())
			{
	    		// Continue later. With one attached device for which isKorraDevice is true, that
	    		// device is saved and opened directly. With one device for which isAvatarDevice is
	    		// true, localLogin handles it. Otherwise the sorted first device becomes the guest
	    		// device, and the host too if none is set. With no attached list, a host device
	    		// can still trigger korraLogin or localLogin.
	    		case R.id.contuine:
	    			//Choose backup location & continue later label 
	    			Toast.makeText(this.mActivity, R.string.setup_auto_backup_prompt,  Toast.LENGTH_SHORT).show();
	    			if (mAttachedDevices != null && !mAttachedDevices.isEmpty()) {
	    				//如果已连接并登录的设备只有一台korra设备，直接登上,且直接进到当前device
		    			if (mAttachedDevices.size() == 1 && this.mAttachedDevices.get(0).isKorraDevice()) {
		    				mCurrentDevice = this.mAttachedDevices.get(0);
		    				mActivity.saveLoginDeviceId(mCurrentDevice.getId());
		    				mActivity.gotoDeviceActivity();
		    				return;
		    			} else if (mAttachedDevices.size() == 1 && this.mAttachedDevices.get(0).isAvatarDevice()) {
		    				mActivity.localLogin(null);
		    				return;
		    			}
		    			// Sorting first makes get(0) the first device in CompareUtils order, not
		    			// the first in the order they were attached.
		    			CompareUtils.sortDeviceList(this.mAttachedDevices);
		    			mCurrentDevice = mAttachedDevices.get(0);
		    			// The host is set only when it is missing, while the guest is always
		    			// replaced, so an existing host survives this choice.
		    			if (DeviceManager.getInstance().getHostDevice() == null) {
		    				DeviceManager.getInstance().setHostDevice(mCurrentDevice);
		    				DeviceManager.getInstance().setGuestDevice(mCurrentDevice);
		    			} else {
		    				DeviceManager.getInstance().setGuestDevice(mCurrentDevice);
		    			}
		    			mActivity.saveLoginDeviceId(mCurrentDevice.getId());
		    		} else if (DeviceManager.getInstance().getHostDevice() != null) {
		    			Device device = DeviceManager.getInstance().getHostDevice();
		    			if (device != null && device.isKorraDevice()) {
		    				mActivity.korraLogin(null);
		    				return;
		    			} else if (device != null && device.isAvatarDevice()) {
		    				mActivity.localLogin(null);
		    				return;
		    			}
		    		}
	    			// Reached when several devices are attached, or when there is no list and the
	    			// host is missing or is neither kind of device handled above.
	    			checkPushNotification(mActivity);
	    			mActivity.gotoDeviceActivity();
	    			break;
	    			
	    		// Enable backup. A single device for which isAvatarDevice is true skips the
	    		// browser: after local login the listener turns on autoUpload with a path under
	    		// /Public named after the phone and saves the device.
	    		case R.id.enable:
    			if (mAttachedDevices.size() == 1 && this.mAttachedDevices.get(0).isAvatarDevice()) {
    				mActivity.localLogin(new AbstractFragmentActivity.AbstractFragmentActivityListener() {
						
						@Override
						public void onLocalLoginCompleted(Device device) {
							if (device == null)
								return;
							device.autoUploadPath = "/Public/" + PhoneInfoUtils.getDeviceName(mActivity.getWdFileManager());
							device.autoUpload = true;
							mWdFileManager.getDatabaseAgent().update(device);
						}
					});
    				return;
    			} else {
    				// With one device, the browser opens that device's root right away, preferring
    				// the guest, then the host, then the attached device, and makes host and guest
    				// the same device. With several devices, the device list is shown instead.
    				this.setVisible(this.mBackupLayout,View.GONE, false);
	    			if (mAttachedDevices != null && mAttachedDevices.size() == 1) {
	    				if (DeviceManager.getInstance().getGuestDevice() != null) {
	    					mCurrentDevice = DeviceManager.getInstance().getGuestDevice();
	    					DeviceManager.getInstance().setHostDevice(mCurrentDevice);
	    	    		} else if (DeviceManager.getInstance().getHostDevice() != null) {
	    	    			mCurrentDevice = DeviceManager.getInstance().getHostDevice();
	    	    			DeviceManager.getInstance().setGuestDevice(mCurrentDevice);
	    	    		} else {
	    	    			mCurrentDevice = mAttachedDevices.get(0);
	                        DeviceManager.getInstance().setHostDevice(mCurrentDevice);
	                        DeviceManager.getInstance().setGuestDevice(mCurrentDevice);
	    	    		}
		    			// Clearing the current folder and both positions means loadFileList with
		    			// no folder makes FileListLoader work out the starting folder itself.
		    			if (moveFileSystem != null)
		                    moveFileSystem.setCurrentFolder(null);
		                this.mWdFileManager.setMoveListParentPosition(0);
		                this.mWdFileManager.setMoveListCurrentPosition(0);
		    			loadFileList(false, 0);
	    			} else {
	    				loadDeviceList();
	    			}
    			}
	    		break;
	    		
	    		case R.id.auto_backup_button:
	    			//对临时生成的文件夹动作
	    			if (!isPermissionsCheckDone()) return;
	    			onAutoBackupBtnClicked();
	    			break;
	    			
	    		case R.id.auto_upload_new_folder:
	    			createNewFolder();
	    			break;
	    		case R.id.cancel:
					this.hideSoftInput();
	    			this.setVisible(this.mBackupLayout, View.GONE, false);
	    			break;
	    		case R.id.use_data_plan:
	    		case R.id.choice_backup_use_data_im:
	    			// Writes the setting only when the choice changes; clicking the option that is
	    			// already selected does nothing.
	    			if (!this.mUseDataPlanMark.isSelected()) {
	    				AutoBackupManager.setBackupNetworkSetting(this.getActivity(), AutoBackupManager.MOBILE_DATA);
		    			this.mUseWifiOnlyMark.setSelected(false);
		    			this.mUseDataPlanMark.setSelected(true);
		    		}
	    			break;
	    		case R.id.use_wifi_only:
	    		case R.id.choice_backup_use_wifi_im:
		    		if (!this.mUseWifiOnlyMark.isSelected()) {
		    			AutoBackupManager.setBackupNetworkSetting(this.getActivity(), AutoBackupManager.WIFI_ONLY);
		    			this.mUseWifiOnlyMark.setSelected(true);
		    			this.mUseDataPlanMark.setSelected(false);
		    		}
		    		break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			Log.i(Log.getTag(AutoBackupFragment.class), e.getMessage(), e);
		}
	}
	
	/**
	 * Below API 23 this always returns true. From API 23 it returns true only when
	 * READ_EXTERNAL_STORAGE is granted; otherwise it starts the permission request with the
	 * auto-backup request code and returns false.
	 */
	private boolean isPermissionsCheckDone() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			this.mActivity
					.checkAndRequestPermission(GlobalConstant.PermissionConstant.REQUEST_CODE_PERMISSION_AUTOBACKUP);
			return false;
		}
		return true;
	}
	
	/**
	 * Clears autoUpload on every device the manager knows and saves each one, so only the guest
	 * device ends up flagged. It expects moveFileSystem to have a current folder and a guest
	 * device to be set. If that folder is a share, the target is a new subfolder named after the
	 * phone; otherwise the open folder is used as is.
	 */
	public void onAutoBackupBtnClicked() {
		for (Device device : this.mWdFileManager.getDevices()) {
			device.autoUpload = false;
			this.mWdFileManager.getDatabaseAgent().update(device);
		}
		final Device deviceToSelectFolderFor= DeviceManager.getInstance().getGuestDevice();
		WdFile folder = this.moveFileSystem.getCurrentFolder();
		final WdActivity newFolder = new WdActivity();
		boolean generate = folder.isShare(mApplication);
		newFolder.setDevice(deviceToSelectFolderFor);
	    //用于保存新建的文件夹,然后,保存AUTO-BACKUP请求
		String name = folder.fullPath + "/" + PhoneInfoUtils.getDeviceName(this.mWdFileManager);//为upload临时分配的名字
		newFolder.fullPath = generate ? name : folder.fullPath;//新创建的临时文件的路径
		newFolder.name = !generate ? folder.name : name;
		newFolder.uploadPath = newFolder.fullPath;
		newFolder.parentObjectId = folder.uploadPathObjectId;
		newFolder.activityType = folder.activityType;
		newFolder.isFolder = true;
		newFolder.uploadRootParentFullpath = newFolder.fullPath;
		newFolder.uploadRootParentObjectId = folder.parentObjectId;
		newFolder.setUploadDevice(deviceToSelectFolderFor);
		// The loop above cleared the guest device's flag in the database too, so it is marked and
		// written back every time; its path is replaced only when the chosen path differs.
		deviceToSelectFolderFor.autoUpload = true;
		if (!TextUtils.equals(deviceToSelectFolderFor.autoUploadPath, newFolder.fullPath)) {//如果看到的文件跟要备份的文件不是同一个,则需重新生成
			deviceToSelectFolderFor.autoUploadPath = newFolder.fullPath;
		}
		this.mWdFileManager.getDatabaseAgent().update(deviceToSelectFolderFor);
		// Creates the folder on a short pool task without waiting for it. The database already
		// holds the new path before it is created, and a ResponseException is only printed, so
		// navigation goes ahead either way.
		if (generate) {
			ThreadPool.excuteShortTask(new Runnable() {
				@Override
				public void run() {
					try {
						mWdFileManager.getDeviceAgent(deviceToSelectFolderFor).newFolder(newFolder);
					} catch (ResponseException ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		// Marks the folder dirty, then clears and closes the move file system, since the browser
		// is left after this point.
		if(this.moveFileSystem != null){
			this.moveFileSystem.setDirty(folder);
			this.moveFileSystem.clearCurrentData();
			this.moveFileSystem.close();
		}
		mActivity.saveLoginDeviceId(deviceToSelectFolderFor.getId());
		checkPushNotification(mActivity);
		mActivity.gotoDeviceActivity();
	}
	
	/**
	 * 每次登陆成功后都要更新一下
	 */
	private void checkPushNotification(final Activity activity) {
		// Runs on its own thread so that navigation is not blocked. Nothing is sent when no
		// registration key is stored, and failures are only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = LocalStorage.getRegistrationKey(activity);
					if (!StringUtils.isEmpty(token)) {
						mWdFileManager.updatePushToken(token, 1);
					}
				} catch (Exception e) {
					Log.i(TAG, e.getMessage(), e);
				}
			}
		}).start();
	}
	
	/**
	 * What a row means depends on the adapter's current list type, so the same row position is
	 * read as a device or as a folder.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		try
		{
			switch (this.mBackupAdapter.getListType())
			{
				case DEVICE_LIST:
					// With no host yet, the tapped device becomes host and guest and a
					// MoveDeviceLoginLoader logs in, after which mLoginListener loads the root
					// listing. With a host already set, only the guest changes and the listing
					// loads without a login.
					Device device = this.mBackupAdapter.getDevice(position);
					mCurrentDevice = device;
	                if (DeviceManager.getInstance().getHostDevice() == null) {
	                	DeviceManager.getInstance().setHostDevice(device);
	                	DeviceManager.getInstance().setGuestDevice(device);
	                	MoveDeviceLoginLoader loader = new MoveDeviceLoginLoader(this.mActivity, this.mLoginListener);
		    			loader.setShowProgress(true);
		    			loader.execute(device);
	                    return;
	                } else {
	                	DeviceManager.getInstance().setGuestDevice(device);
	                	this.getMoveFileSystem().setCurrentFolder(null);
	                    this.mWdFileManager.setMoveListParentPosition(0);
	                    this.mWdFileManager.setMoveListCurrentPosition(0);
	                	loadFileList(false, 0);
	                	return;
	                }
				case FOLDER_LIST:
					WdFile folder = this.mBackupAdapter.getFolder(position);
					// Only folders can be opened. The tapped row's position is saved as the parent
					// position, so going back can scroll to it, and the current position starts at
					// 0.
					if (folder.isFolder) {
	                	this.mWdFileManager.setMoveListParentPosition(mListView != null ? adapterView.getPositionForView(view) : 0);
	                	this.mWdFileManager.setMoveListCurrentPosition(0);
	                	loadFileList(false, 0, folder);
					}
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			Log.i(Log.getTag(AutoBackupFragment.class), e.getMessage(), e);
		}
	}

	/**
	 * Dimensions can depend on configuration, so the sizes are applied again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		this.changeLayout();
	}
	
	/**
	 * Only the icon's look changes here. createNewFolder checks the name again and also rejects
	 * whitespace-only names and names starting with a dot: a single space marks the icon selected,
	 * yet creating the folder reports that a name is required.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if (TextUtils.isEmpty(s) || StringUtils.containsInvalidCharacters(s.toString())) {
			this.mCreateNewFolderImageView.setSelected(false);
		} else {
			this.mCreateNewFolderImageView.setSelected(true);
		}
	}
	
	/**
	 * Called by onBackPressed at a root folder when only one device is attached, so that back
	 * returns to the prompt pane.
	 */
	public void showAutoBackupLayout() {
        if (this.mBackupLayout != null) {
        	this.mBackupLayout.setVisibility(View.VISIBLE);
        }
        this.changeLayout();
    }
	
	/**
	 * Asks the manager each time, so after the guest device changes, later calls get that device's
	 * file system.
	 */
	public WdFileSystem getMoveFileSystem() {
        return this.mWdFileManager.getMoveFileSystem(DeviceManager.getInstance().getGuestDevice());
    }
	
	public boolean isBackupLayoutShowing() {
        if (this.mBackupLayout != null && this.mBackupLayout.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }
	
	/**
	 * Needs mBackupAdapter, which exists only after onActivityCreated and only when an application
	 * object was found.
	 */
	public boolean isDeviceListShowing() {
        return this.mBackupAdapter.getListType().equals(DeviceFolderListAdapter.ListType.DEVICE_LIST);
    }
	
	public void setDeviceList(List<Device> deviceList) {
		this.mAttachedDevices = deviceList;
	}
	
	public List<Device> getDeviceList() {
		return this.mAttachedDevices;
	}
	
	public void setCurrentDevice(Device device) {
		this.mCurrentDevice = device;
	}
	
	public Device getCurrentDevice() {
		return this.mCurrentDevice;
	}
	
	/**
	 * Runs only from FileListLoader's error worker after a failed reload. At a share it goes back
	 * to the device list. Otherwise the stored parent position becomes the current one, so the
	 * parent listing scrolls back to the row that was opened, and the parent position is reset.
	 */
	private void goToParent(){
		WdFile currentFolder = null;
		WdFileSystem wdFileSystem = this.getMoveFileSystem();
		if (wdFileSystem != null) {
			currentFolder = wdFileSystem.getCurrentFolder();
		}
		if (currentFolder == null) {
			return;
		}
		boolean isRoot = currentFolder.isShare(mActivity.getWdApplication());
		if (isRoot) {
			this.loadDeviceList();
		}else{
			int pos = this.mWdFileManager.getMoveListParentPosition();
			this.mWdFileManager.setMoveListCurrentPosition(pos);	//存一下进来时的POSITION
			this.mWdFileManager.setMoveListParentPosition(0);
			WdFile parent = null;
			// Google Drive folders get their parent from the file system; others use
			// WdFile.getParent.
			if(currentFolder.getDevice() != null && currentFolder.getDevice().isGoogleDrive()){
				parent = wdFileSystem.getParent(currentFolder);
			}else{
				parent = currentFolder.getParent();
			}
			this.loadFileList(false, pos, parent);
		}
	}
	
	private void changeTitle(CharSequence curName){
		this.mTitle.setText(curName);
	}
	
	/**
	 * A selected state enables the button, makes the title bold with the first font color, and
	 * names the folder on the button. The text is then measured: for a 400 px wide button, a 650
	 * px text is more than 600 px and is ellipsized at the end, while a 550 px text scrolls as a
	 * marquee. A button that has not been laid out yet, with width 0, always gets the marquee.
	 */
	private void changeButtonAndTitle(boolean selected, String optionName) {
		this.mTitle.setTextColor(this.getResources().getColor(selected ? R.color.font1_color : R.color.font2_color));
		this.mTitle.getPaint().setFakeBoldText(selected);
		
		this.setState(selected, this.mAutoBackupButton,this.mAutoBackupButtonCardView);
		if (selected && !TextUtils.isEmpty(optionName) && this.mActivity != null) {
			this.mAutoBackupButton.setText(this.mActivity.getResources().getString(R.string.auto_backup_to, optionName));
		} else {
			this.mAutoBackupButton.setText(R.string.auto_backup_now_button_title);
		}
		Rect bounds = new Rect();
		Paint textPaint = this.mAutoBackupButton.getPaint();
		String sAutoBackupTo = this.mAutoBackupButton.getText().toString();
		textPaint.getTextBounds(sAutoBackupTo, 0, sAutoBackupTo.length(), bounds);
		int textWidth = bounds.width();
		int btnWidth = this.mAutoBackupButton.getWidth();
		
		if (btnWidth != 0 && textWidth > ((btnWidth * 3) / 2)) {
			this.mAutoBackupButton.setEllipsize(TextUtils.TruncateAt.END);
		}
		else {
			this.mAutoBackupButton.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		}
	}
	
	/**
	 * Hardware back inside the folder browser. A device for which isKorraDevice is true counts as
	 * at root when the folder path equals its root upload folder; other devices use isRoot.
	 */
	public void onBackPressed() {
		WdFile currentFolder = null;
		WdFileSystem wdFileSystem = this.getMoveFileSystem();
		if (wdFileSystem != null) {
			currentFolder = wdFileSystem.getCurrentFolder();
		}
		if (currentFolder == null) {
			return;
		}
		Device device = currentFolder.getDevice();
		boolean isRoot = false;
		if ((!device.isKorraDevice() && currentFolder.isRoot())
				|| (device.isKorraDevice() && StringUtils
						.isEquals(device.getRootUploadFolder().fullPath,
								currentFolder.fullPath))) {
			isRoot = true;
		}
		if (isRoot) {
			// 如果只登陆一台设备, 则点击返回后直接显示自动备份界面
			if (this.mAttachedDevices != null
					&& this.mAttachedDevices.size() == 1) {
				this.showAutoBackupLayout();
			} else {
				wdFileSystem.clearCurrentData();
				wdFileSystem.close();
				DeviceManager.getInstance().setGuestDevice(null);
				this.loadDeviceList();
			}
		} else if(currentFolder.getParent().name.equals("")){
			int pos = this.mWdFileManager.getMoveListParentPosition();
			this.mWdFileManager.setMoveListParentPosition(0);
			this.mWdFileManager.setMoveListCurrentPosition(pos);
			this.loadFileList(false, pos );
			
		}else {
			int pos = this.mWdFileManager.getMoveListParentPosition();
			this.mWdFileManager.setMoveListCurrentPosition(pos);
			this.mWdFileManager.setMoveListParentPosition(0);
			WdFile parent = null;
			// Same parent lookup as goToParent: the file system for Google Drive, WdFile.getParent
			// for other devices.
			if(currentFolder.getDevice() != null && currentFolder.getDevice().isGoogleDrive()){
				parent = wdFileSystem.getParent(currentFolder);
			}else{
				parent = currentFolder.getParent();
			}
			this.loadFileList(false, pos, parent);
		}
	}

	/**
	 * 退出autobackups功能
	 */
	private void cancelWindow() {
		WdFileSystem wdFileSystem = this.getMoveFileSystem();
		if (wdFileSystem != null) {
			if (wdFileSystem.getCurrentFolder() != null) {
				wdFileSystem.setDirty(wdFileSystem.getCurrentFolder());
			}
			wdFileSystem.clearCurrentData();
			wdFileSystem.close();
		}
        this.mWdFileManager.setCurrentSDCardFullPath(null);
        this.mWdFileManager.setMoveListParentPosition(0);
        this.mWdFileManager.setMoveListCurrentPosition(0);
	}
	
	/**
	 * Calling with no folder lets FileListLoader pick the starting folder. The progress indicator
	 * is always shown.
	 */
	private void loadFileList(boolean isReload, int position, WdFile... files) {
		FileListLoader loader = new FileListLoader(isReload, position);
		loader.setShowProgress(true);
		loader.execute(files);
	}
	
	/**
	 * Disables the backup button and hides the new-folder row before showing devices. A null or
	 * empty list sets mHasNoDevice and closes the browser instead. The title is set in both cases,
	 * and errors are logged and swallowed.
	 */
	private void loadDeviceList(){
		try{
			CompareUtils.sortDeviceList(this.mAttachedDevices);
			this.setState(false, this.mAutoBackupButton, this.mAutoBackupButtonCardView);
			this.mNewFolderLayout.setVisibility(View.GONE); 
			if (this.mAttachedDevices != null && this.mAttachedDevices.size() > 0) {
				this.mBackupAdapter.setDeviceList(this.mAttachedDevices);
			}else{
				this.mHasNoDevice.set(true);
				this.cancelWindow();
			}
			this.changeTitle(this.getText(R.string.choose_backup_device));
		}catch (Exception e) {
			Log.i(Log.getTag(AutoBackupFragment.class), e.getMessage(), e);
		}
	}
	
	//跟设备连接
    private DeviceLoginLoader.OnLoginResultListener mLoginListener = new DeviceLoginLoader.OnLoginResultListener() {

		// Any nonzero statusCode that arrives here is treated as a failed login and shown as a
		// long toast. Status 0 loads the starting listing of the new guest device.
		@Override
		public void onLoginSuccess(int statusCode,String message,
				List<Device> devices, ReleasableList<WdFile> files) {
			if (statusCode == 0) {
				loadFileList(false, 0);
            	return;
            } else {
            	Toast.makeText(mActivity, R.string.LoginFailed,  Toast.LENGTH_LONG).show();
            }
			
		}

		// removeDevice runs after the error is shown, dropping the device that failed to log in.
		@Override
		public void on401Exception(ResponseException e, boolean isFirst) {
			mActivity.showResponseError(e, removeDevice);
		}
    	
    };
	
	/**
	 * Checks in order and reports only the first rule that fails: a blank name, then invalid
	 * characters, then a leading dot. For example, .cache is rejected with the invalid-name
	 * message.
	 */
	private void createNewFolder() {
		String name = "";
		int errorMessage = -1;
		if (this.mNewFolderEditText.getText() != null) {
			name = this.mNewFolderEditText.getText().toString();
		}
		if(name == null || name.trim().length() == 0) {
			errorMessage = R.string.folder_name_required;
		} else if (StringUtils.containsInvalidCharacters(name)) {
			errorMessage = R.string.contains_invaild_characters;
		} else if(name != null && name.startsWith(".")){
			errorMessage = R.string.folder_name_invaild;
		}
		if (errorMessage != -1) {
			Toast.makeText(this.getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
		} else {
			final String newName = name;
			NewFolderLoader loader = new NewFolderLoader(mActivity, this.mCurrentDevice){
				@Override
				protected void onPostExecute(Boolean bool) {
	                // On success the open folder object itself is renamed and its path extended,
	                // for example /Public/Photos plus Trips gives /Public/Photos/Trips. It is then
	                // reloaded through FileListLoader as the new current folder.
	                if(bool) {
	                	if(this.checkResult) {
	                		Toast.makeText(this.mActivity, AutoBackupFragment.this.getString(R.string.folder_exists, newName), Toast.LENGTH_SHORT).show();
	                	} else {
		                    this.mNewName = newName;
		                    mNewFolderEditText.setText("");
		                    WdFile newFolder = getMoveFileSystem().getCurrentFolder();
		                    newFolder.name = newName;
		                    newFolder.fullPath = newFolder.fullPath + "/" + newName;
	                    	AutoBackupFragment.this.loadFileList(true, 0, newFolder);
	                	}
	                } else {
	                	Toast.makeText(this.mActivity, R.string.wd_activity_failed, Toast.LENGTH_SHORT).show();
	                }
	            }
			};
			loader.setShowProgress(true);
			loader.execute(name);
		}
	}
	
	/**
	 * Does nothing when the view is null or already has the requested visibility.
	 */
	private void setVisible(final View view, final int visibility,
			boolean changeScreen) {
		if (view != null) {
			if (view.getVisibility() == visibility) {
				return;
			}
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * Lists folders on a background thread. It keeps the folder it opened in mFolder and any
	 * failure in re for onPostExecute, which shows either the listing or an error.
	 */
	private class FileListLoader extends AsyncLoader<WdFile, Integer, ReleasableList<WdFile>>
	{
		private int mPosition;
		private WdFile mOldFolder, mFolder;
		private ResponseException re;
		private boolean mReload, mIsReadOnly;
		private WdFileSystem wdFileSystem;
		
		/**
		 * Progress is off by default; loadFileList turns it on.
		 */
		public FileListLoader(boolean isReload)
		{
			super(AutoBackupFragment.this.mActivity);
			this.mPosition = 0;
			this.mIsReadOnly = false;
			this.mReload = isReload;
			this.setShowProgress(false);
		}
		
		public FileListLoader(boolean isReload, int position)
		{
			this(isReload);
			this.mPosition = position;
		}
		/**
		 * The button stays disabled until onPostExecute enables it for a folder that is not a
		 * root.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			AutoBackupFragment.this.setState(false, mAutoBackupButton, mAutoBackupButtonCardView);
		}
		/**
		 * A reload re-reads the current folder. With no folder passed, it starts from the current
		 * folder, or from the root upload folder of a device for which isKorraDevice is true,
		 * which counts as root. Otherwise it opens the current folder's parent, and bool tells
		 * openFolder whether a root is opened.
		 */
		@Override
		protected ReleasableList<WdFile> doInBackground(WdFile... files)
		{
			ReleasableList<WdFile> list = null;
			Device device = null;
			try
			{
				this.wdFileSystem = getMoveFileSystem();
				if (this.wdFileSystem == null) {
					Log.i(TAG, "FileListLoader mWdFileSystem is NULL!!!");
					return null;
				}
				this.mOldFolder = this.wdFileSystem.getCurrentFolder();
				if (this.mReload)
				{
				    this.mFolder = this.mOldFolder;
					list = this.wdFileSystem.reload(this.mFolder);
				}
				else
				{
					boolean isRootKorra = false;
					boolean bool = false;
					if (files == null || files.length == 0 || files[0] == null)
					{
						this.mFolder = this.wdFileSystem.getCurrentFolder();
						if(AutoBackupFragment.this.mCurrentDevice.isKorraDevice()){
							this.mFolder = AutoBackupFragment.this.mCurrentDevice.getRootUploadFolder();
							isRootKorra = true;
						}
						bool = this.mFolder.isRoot();
						if (!bool && !isRootKorra) {
							this.mFolder = this.mFolder.getParent();
						} else {
							bool = true;
						}
					}
					else
					{
						this.mFolder = files[0];
					}
					device = this.mFolder.getDevice();
					// A Google Drive folder that is not a root and has no parentObjectId is
					// fetched again from the device. If it cannot be found, a 404 is raised and
					// shown by onPostExecute.
					if(device != null && device.isGoogleDrive() && StringUtils.isEmpty(this.mFolder.parentObjectId) && !this.mFolder.isRoot()){
						WdFile refresh = this.wdFileSystem.getWdFileFromDevice(this.mFolder);
						if(refresh != null){
							this.mFolder = refresh;
						}else{
							throw new ResponseException(404);
						}
					}
					Log.d(TAG, "mFolder = "+this.mFolder);
					list = this.wdFileSystem.openFolder(this.mFolder, bool,true);
				}
				this.mIsReadOnly = this.wdFileSystem.isReadOnly(this.mFolder.fullPath);
				boolean isReadOnly, isExclude;
				// PageList results are not sorted here; other lists are sorted with the cloud
				// comparator.
				if (!(list instanceof PageList)) {
					CompareUtils.sort(list, CompareUtils.currentCloudComparator);
				}
				if (list != null && !list.isEmpty())
				{
					// 只保留可写且未被排除的文件夹
					for (Iterator<WdFile> iter = list.iterator(); iter.hasNext();)
					{
						WdFile f = iter.next();
						isReadOnly = this.wdFileSystem.isReadOnly(f.fullPath);
						isExclude = mShareExcludes.contains(f.name);
						// Keeps only writable folders whose names are not in mShareExcludes.
						// Files, read-only folders and excluded names are removed in place with
						// the iterator.
						if (!isReadOnly && !isExclude && f.isFolder) continue;
						iter.remove();
					}
				}
			}
			catch (ResponseException e)
			{
			    Log.e(TAG, e.getMessage(), e);
				// A 401 from a device for which isMediaSupported is true becomes AVATAR_EXCEPTION,
				// so onPostExecute does not take its 401 branch for it. device is still null if
				// the failure happened before a folder was chosen, and then the error is kept as
				// it is.
				if (device != null && device.isMediaSupported() && e.getStatusCode()==401) {
					this.re = new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_EXCEPTION);
				} else {
					this.re = e;
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
				this.re = new ResponseException(e);
			}
			return list;
		}
		
		/**
		 * Runs when the not-found dialog closes. It reloads the current folder and, when this
		 * loader was itself a reload, also goes to the parent and checks the current folder again
		 * in the background.
		 */
		Runnable worker = new Runnable() { 
	        @Override 
	        public void run() { 
	            try
	            {
	            	loadFileList(true, 0);
		            if(mReload) {
		            	goToParent();
		            	new AsyncLoader<Boolean, Integer, WdFile>(FileListLoader.this.mActivity) {
		    	    		
		    	    		@Override
		    	    		protected WdFile doInBackground(Boolean... params) {
		    	    			try {
		    	    				WdFileSystem wdFileSystem = getMoveFileSystem();
		    	    				if (wdFileSystem != null) {
		    	    					return wdFileSystem.getVerifiedCurrentFolder();
		    	    				}
		    	    			} catch (Exception e) {
		    	    				Log.i(TAG, e.getMessage(), e);
		    	    			}
		    	    			return null;
		    	    		}
		    	    	}.execute();
		            }
	            }
	            catch (Exception e)
	    		{
	    			Log.i(TAG, e.getMessage(), e);
	    		}
	        } 
	    };
		
	    @Override 
	    protected void onCancelled() {
	    	super.onCancelled();
	    }
		
		
		/**
		 * Runs on the UI thread. A non-null list fills the adapter and redraws the header. A null
		 * list with an error shows it: a 404 names the folder and runs worker, a 401 goes through
		 * removeDevice, and other codes show their description.
		 */
		@Override
		protected void onPostExecute(ReleasableList<WdFile> list)
		{
			try
			{
				if (list != null)
				{
					AutoBackupFragment.this.mBackupAdapter.setFolderList(list, this.mFolder.isRoot());
					AutoBackupFragment.this.mListView.setSelection(0);
					if (this.mFolder != null && !this.mFolder.isRoot()) {
						AutoBackupFragment.this.mNewFolderLayout.setVisibility(View.VISIBLE);
						AutoBackupFragment.this.mNewFolderLayout.requestFocus();
						AutoBackupFragment.this.mListDivider.setVisibility(View.GONE);
						AutoBackupFragment.this.changeTitle(this.mFolder.name);
						AutoBackupFragment.this.changeButtonAndTitle(true, this.mFolder.name);
					} else if (this.mFolder.isRoot()) {
						AutoBackupFragment.this.changeButtonAndTitle(false,null);
						AutoBackupFragment.this.changeTitle(AutoBackupFragment.this.getText(R.string.choose_backup_location));
						// At a root, a device for which isAvatarDevice is true still allows new
						// folders. For other devices the new-folder row is hidden only when the
						// root path has no last segment.
						String name = FileUtils.getName(this.mFolder.fullPath);
						if(this.mFolder.getDevice().isAvatarDevice()){
							AutoBackupFragment.this.mNewFolderLayout.setVisibility(View.VISIBLE);
							AutoBackupFragment.this.mNewFolderLayout.requestFocus();
							AutoBackupFragment.this.mListDivider.setVisibility(View.GONE);
						}else{
							if(TextUtils.isEmpty(name)){
								AutoBackupFragment.this.mNewFolderLayout.setVisibility(View.GONE);
								AutoBackupFragment.this.mListDivider.setVisibility(View.VISIBLE);
							}
						}
					} else {
						Log.d(TAG, "mFolder is NULL");
					}
					
					final Runnable restoreRun = new Runnable()
					{
						public void run(){
							AutoBackupFragment.this.mListView.setSelection(FileListLoader.this.mWdFileManager.getMoveListCurrentPosition());
						}
					};
					// Posting waits for a later turn of the UI loop after the adapter update, so
					// this stored scroll position replaces the setSelection(0) made above.
					new Handler().post(restoreRun);
				}
				else if (this.re != null)
				{
					if (re.getStatusCode() == 404){
						DialogUtils.error(AutoBackupFragment.this.mActivity, null,
								AutoBackupFragment.this.mActivity.getString(R.string.given_file_not_exists, this.mFolder.fullPath), worker);
					}
					else if(this.re.getStatusCode() == 401){
						AutoBackupFragment.this.mActivity.showResponseError(re, removeDevice);
					}
					else
					{
						DialogUtils.error(AutoBackupFragment.this.mActivity, null,
                                ResponseException.getDescription(re.getStatusCode()), null);
						// A 403 at a root also returns to the device list, so the user can pick
						// another device.
						if (this.mFolder.isRoot() && this.re.getStatusCode() == 403) {
							AutoBackupFragment.this.loadDeviceList();
						}
					}
				}
				super.onPostExecute(list);
			}
			catch (Exception e)
			{
				Log.i(TAG, e.getMessage(), e);
			}
		}
	}

    @Override
    public boolean getScreenResize() {
        return true;
    }
    
	
	/**
	 * When the prompt pane is showing, it sizes the pane's texts, logo and network rows. Otherwise
	 * it sizes the list header, title and new-folder row. Exceptions are logged and swallowed.
	 */
	private void changeLayout() {
		try {
			if (this.mBackupLayout == null) {
				return;
			}
			if (this.isBackupLayoutShowing()) {
				// Both horizontal paddings come from the same dimension; top and bottom padding
				// are zero.
				int padding = this.getResources().getDimensionPixelSize(R.dimen.backup_texts_pane_padding);
				int bottomPadding = this.getResources().getDimensionPixelSize(R.dimen.backup_texts_pane_padding);
				this.mBackupLayout.findViewById(R.id.texts_pane).setPadding(
						padding,
						0,
						bottomPadding,
						0);
				RobotoRegularTextView title = (RobotoRegularTextView) this.mBackupLayout.findViewById(R.id.backup_title);
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.backup_title_size));
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)title.getLayoutParams();
				lp.setMargins(0,0,0,this.getResources().getDimensionPixelSize(R.dimen.backup_title_margin));
				title.setLayoutParams(lp);
				RobotoRegularTextView description = (RobotoRegularTextView) this.mBackupLayout.findViewById(R.id.backup_description);
				description.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.backup_description_size));
				lp = (LinearLayout.LayoutParams)description.getLayoutParams();
				lp.setMargins(0,0,0,this.getResources().getDimensionPixelSize(R.dimen.backup_title_margin));
				description.setLayoutParams(lp);
				
				// On phones whose reported width is below 800, for example 720, the smaller title
				// and description sizes replace the ones set above.
				if(this.mActivity.isPhone() && this.mActivity.getWdApplication().getWidth() < 800){
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.backup_title_size_small));
					description.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.backup_description_size_small));
				}
				int backup_qrcode_padding = this.getResources().getDimensionPixelSize(R.dimen.backup_logo_layout_padding);
				View logoView = this.mBackupLayout.findViewById(R.id.logo_layout);
				logoView.setPadding(backup_qrcode_padding, backup_qrcode_padding, backup_qrcode_padding,
						backup_qrcode_padding);
				ViewGroup.LayoutParams params = logoView.getLayoutParams();
				params.height = this.getResources().getDimensionPixelSize(R.dimen.backup_logo_layout_height);
				logoView.setLayoutParams(params);
				
				// network choice
				Device hostDevice = DeviceManager.getInstance().getHostDevice();
				View networkView = this.mBackupLayout.findViewById(R.id.choice_backup_network);
			    // Hidden when the only attached device, or the host, is one for which
			    // isKorraDevice is true. This method never shows the network view again.
			    if ((this.mAttachedDevices != null && this.mAttachedDevices.size() == 1 && this.mAttachedDevices.get(0).isKorraDevice())
			    		|| (hostDevice != null && hostDevice.isKorraDevice())) {
			    	networkView.setVisibility(View.GONE);
	            }
				RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) networkView.getLayoutParams();
				lps.setMargins(0,0,0,this.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_margin));
				networkView.setLayoutParams(lps);
				
				View useWifiOnly = networkView
						.findViewById(R.id.use_wifi_only);
				params = useWifiOnly.getLayoutParams();
				params.height = this.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_height);
				useWifiOnly.setLayoutParams(params);
				RobotoRegularTextView wifiOnly = (RobotoRegularTextView) networkView.findViewById(R.id.choice_backup_use_wifi_text);
				wifiOnly.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_size));
				
				View useDataPlan = networkView
						.findViewById(R.id.use_data_plan);
				params = useDataPlan.getLayoutParams();
				params.height = this.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_height);
				useDataPlan.setLayoutParams(params);
				RobotoRegularTextView dataPlan = (RobotoRegularTextView) networkView.findViewById(R.id.choice_backup_use_data_text);
				dataPlan.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_size));
				
				RobotoRegularTextView datePlanTip = (RobotoRegularTextView) networkView.findViewById(R.id.choice_backup_use_data_tip_text);
				datePlanTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_size_small));
			} else {
				if (this.mRootView != null) {
					int backup_qrcode_padding = this.getResources().getDimensionPixelSize(R.dimen.backup_logo_layout_padding);
					View logoView = this.mRootView.findViewById(R.id.top_icon_container);
					logoView.setPadding(backup_qrcode_padding, backup_qrcode_padding, backup_qrcode_padding,
							backup_qrcode_padding);
					ViewGroup.LayoutParams params = logoView.getLayoutParams();
					params.height = this.getResources().getDimensionPixelSize(R.dimen.backup_logo_layout_height);
					logoView.setLayoutParams(params);
					//title
					params = this.mTitle.getLayoutParams();
					params.height = this.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_height);
					this.mTitle.setLayoutParams(params);
					this.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_size));
					
					//new folder
					View view = this.mRootView.findViewById(R.id.auto_upload_new_folder_parent);
					params = view.getLayoutParams();
					params.height = this.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_height);
					view.setLayoutParams(params);
					this.mNewFolderEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.backup_network_choice_size));
				}
				
			}
		} catch (Exception e) {
			Log.e(TAG, "screenOrientationChanged", e);
		}
	}
    
}
