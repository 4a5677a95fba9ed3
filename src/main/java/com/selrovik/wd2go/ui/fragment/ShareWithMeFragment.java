/*
 * Shows, in a sticky-header list, what other users have shared with the signed-in account, and
 * opens a tapped share in the cloud tab. loadData either passes a given device list straight to
 * GetSharesLoader or, when the list is null or empty, decrypts the stored credentials, fetches
 * shared devices with SharedWithMeLoader and then runs GetSharesLoader on those. Each
 * GetSharesLoader reports back through onSharesLoaded, which fills the adapter or shows the empty
 * placeholder. Nearly every step goes through the host MyDeviceActivity, so activity must be set
 * by onAttach or setActivity first. A ShareContentWindow is created once, reused, and dismissed in
 * onDestroy.
 */
package com.selrovik.wd2go.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.ui.progresscloud.ProgressCloud;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.adapter.ShareMeAdapter;
import com.selrovik.wd2go.ui.loader.SharedWithMeLoader;
import com.selrovik.wd2go.ui.loader.share.GetSharesLoader;
import com.selrovik.wd2go.ui.widget.ShareContentWindow;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ShareWithMeFragment extends Fragment implements
		AdapterView.OnItemClickListener , GetSharesLoader.OnSharesLoadedCallBack{

	private static final String TAG = Log
			.getTag(ShareWithMeFragment.class);
	private StickyListHeadersListView listView;
	private ShareMeAdapter adapter;

	private View mNoContentView;
	public ProgressCloud mProgressBar;
	private ShareContentWindow mShareContentWindow;

	/**
	 * Host activity that handles visibility, titles, the drawer and navigation; assigned by a cast
	 * in onAttach or through setActivity.
	 */
	private MyDeviceActivity activity;

	public static ShareWithMeFragment newInstance() {
		return new ShareWithMeFragment();
	}

	public ShareWithMeFragment() {
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// Attaching to any other activity type throws ClassCastException here.
		activity = (MyDeviceActivity) a;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_share_with_me, container, false);
		// Only Resources.NotFoundException from the color or dimension lookups is caught; any view
		// assigned after the failing line stays null, and showNoContent then skips its work
		// because mNoContentView is null.
		try {
			listView = (StickyListHeadersListView) view.findViewById(R.id.header_listview);
			listView.setDivider(new ColorDrawable(getResources().getColor(
					R.color.listview_divider_color)));
			listView.setDividerHeight(getResources().getDimensionPixelSize(
					R.dimen.list_divider_height));
			listView.setFastScrollEnabled(false);
			listView.setVerticalScrollBarEnabled(true);
			listView.setOnItemClickListener(this);
			// onSharesLoaded and onItemClick use this adapter, so they rely on the view having
			// been created.
			adapter = new ShareMeAdapter(activity);
			listView.setAdapter(adapter);

			mProgressBar = (ProgressCloud) view.findViewById(R.id.spinning_wheel);
			mNoContentView = view.findViewById(R.id.no_content_view);
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The title changes only when the page becomes visible; hiding it leaves the title
		// unchanged.
		if (isVisibleToUser) {
			activity.setDrawerTitle(R.string.shared_with_me);
		}
	}

	public void loadData(List<Device> devicelist) {

		if (activity != null) {
			activity.showTabCursorLayout(false);
			activity.toggleNavigationSpinner(false);
		}
		// The placeholder is hidden and the list shown before loading, so an earlier empty message
		// does not linger while data loads.
		showNoContent(false);

		if(devicelist != null && !devicelist.isEmpty()){
			GetSharesLoader loader = new GetSharesLoader(devicelist,activity);
			loader.setDataLoadedCallBack(this);
			loader.execute();
		}else{

			// The return value is ignored; the device list arrives later through
			// onReceiveDevicesList.
			getSharedDevicesWithMe();

		}

	}

	/**
	 * Returns false when the press was used to close the drawer, and true otherwise.
	 */
	public boolean onBackPressed() {

		if (activity.isDrawerOpen()) {
			activity.closeDrawer();
			return false;
		}

		return true;
	}

	@Override
	public void onSharesLoaded(List<WdActivity> result) {

		// Hides the spinner that onReceiveDevicesList started before the second loader ran.
		showProgressBar(false);
		// On a null or empty result the adapter keeps its previous items; only the placeholder
		// covers them.
		if(result != null && !result.isEmpty()){
			showNoContent(false);
			adapter.setActivities(result);
		}else{
			showNoContent(true);
		}

	}

	/**
	 * Always returns null; the devices are delivered asynchronously to onReceiveDevicesList by the
	 * loader subclass below.
	 */
	private List<Device> getSharedDevicesWithMe() {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String encryptedEmail = sp.getString("wdmycloud.input1", "");
		String encryptedPwd = sp.getString("wdmycloud.input2", "");

		// Both stored values are decrypted with AesCryptoUtils; an email that is missing from
		// preferences falls back to the default empty string before decryption.
		String email = AesCryptoUtils.decrypt(encryptedEmail);
		String pwd = AesCryptoUtils.decrypt(encryptedPwd);
		
		// An empty email switches the placeholder to the sign-in prompt. The loader below is not
		// started.
		if (email.isEmpty()) {
			showEmptyEmail(true);			
			return null;
		}
		
		// The anonymous subclass keeps the base onPostExecute and then hands the loaded devices to
		// onReceiveDevicesList.
		new SharedWithMeLoader(activity, email, pwd, true, true) {

			@Override
			protected void onPostExecute(List<Device> devices) {
				super.onPostExecute(devices);
				onReceiveDevicesList(devices);
			}

		}.execute();
		
		return null;
	}

	/**
	 * Receives the shared devices and starts the share lookup on them, or shows the placeholder
	 * when none were found.
	 */
	private void onReceiveDevicesList(List<Device> devices) {

		if (devices == null || devices.isEmpty()) {

			showNoContent(true);

		} else {

			SharedPreferences sessionPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			// The SharedWithMeDevices flag is written only when it is not already true, so
			// repeated loads do not commit again; commit writes synchronously.
			boolean isFirst = sessionPreferences.getBoolean("SharedWithMeDevices", false);
			if(!isFirst){
				SharedPreferences.Editor editor = sessionPreferences.edit();
				editor.putBoolean("SharedWithMeDevices", true);
				editor.commit();				
			}
			// The spinner stays visible until onSharesLoaded hides it.
			showProgressBar(true);
			GetSharesLoader loader = new GetSharesLoader(devices,activity,true);
			loader.setDataLoadedCallBack(this);
			loader.execute();			
		}
	}
	
	/**
	 * Uses the same placeholder as showNoContent but with the sign-in text instead of the
	 * no-shared-files text.
	 */
	private void showEmptyEmail(boolean visible) {
		
		if (mNoContentView != null) {
			activity.setVisibility(mNoContentView, (visible ? View.VISIBLE : View.GONE));
			activity.setVisibility(listView, (visible ? View.GONE : View.VISIBLE));
			
			if (visible) {

				ImageView image = (ImageView) mNoContentView.findViewById(R.id.no_content_image);
				TextView title = (TextView) mNoContentView.findViewById(R.id.no_content_text);
				
				image.setImageResource(R.drawable.empty_shared);
				title.setText(R.string.shared_with_me_signin);
			}
		}
	}

	/**
	 * Keeps the spinner animation matched to its visibility: start when shown, reset when hidden.
	 */
	private void showProgressBar(boolean visible) {

		activity.setVisibility(mProgressBar, (visible ? View.VISIBLE
				: View.GONE));

		if (visible) {
			mProgressBar.start();
		} else {
			mProgressBar.reset();
		}

	}

	/**
	 * Hides the placeholder, list and spinner together; nothing happens if no activity is set yet.
	 */
	public void cleanAll() {

		if(activity != null){
			activity.setVisibility(mNoContentView, View.GONE);
			activity.setVisibility(listView, View.GONE);
			activity.setVisibility(mProgressBar, View.GONE);
		}

	}
	
	private void showNoContent(boolean visible) {
		
		if (mNoContentView != null) {
			activity.setVisibility(mNoContentView, (visible ? View.VISIBLE : View.GONE));
			activity.setVisibility(listView, (visible ? View.GONE : View.VISIBLE));
			
			if (visible) {

				ImageView image = (ImageView) mNoContentView.findViewById(R.id.no_content_image);
				TextView title = (TextView) mNoContentView.findViewById(R.id.no_content_text);
				
				image.setImageResource(R.drawable.empty_shared);
				title.setText(R.string.no_shared_file_with_me);
			}
		}
	}

	/**
	 * When not in edit mode, opening the drawer hides the menu, cast, search and share items and
	 * shows the app name, and closing it restores the shared-with-me title; any exception is only
	 * logged.
	 */
	public void onSlideDrawerChanged(boolean opened){
		try {
			if (opened){

				if(!activity.getEditEnable()){
					activity.showMenuIcon(false);
					activity.showCastLayout(false);
					activity.showSearch(false);
					activity.showShare(false);
					activity.setDrawerTitle(R.string.new_app_name);
				}

			}else{
				if(!activity.getEditEnable()){
					activity.showShare(false);
					activity.showMenuIcon(false);
					activity.setDrawerTitle(R.string.shared_with_me);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "onSlideDrawerChange exception " + e.getMessage());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {

			// The order matters: host device first, then the file system's current folder and
			// breadcrumb, then the tab switch, and only then the cloud load.
			WdActivity wdactivity = adapter.getItem(position);
			if(wdactivity != null){
				WdFile folder = wdactivity.getWdFile();
				Device host = wdactivity.getDevice();
				DeviceManager.getInstance().setHostDevice(host);
				activity.setCurrentDevice(host);
				WdFileSystem wdfilesystem = activity.getWdFileManager().getWdFileSystem(null);
				wdfilesystem.setCurrentFolder(folder);
				// Clearing before rebuilding makes the breadcrumb trail begin at the shared folder
				// rather than continue the previous path.
				wdfilesystem.getBreadcrumDataForCloudTab().clear();
				wdfilesystem.buildOrUpdateBreadcrumbForCloudTab(folder, activity);
				activity.updateBreadcrumbAdapterData();
				activity.jumpTo(GlobalConstant.MDActivity.TAB_INDEX_CLOUD, false, false, false);

				FolderListFragment flfragment = activity.getFolderListFragment();
				if(flfragment != null){
					flfragment.setListAnimationAdapter();
					flfragment.setIsLastDeviceListShow(false);
					flfragment.getFileSystemAdapter().setWdFiles(null);	//clear the list
				}
				activity.loadCloudFileSystem(true, true, false, folder);
			}

		} catch (Exception e) {
			Log.e(TAG, "onItemClick " + e.getMessage());
		}

	}


	/**
	 * The window is created on first use and refreshed with updateWindow on later calls; the guest
	 * device and the move file system's folder are set before show so the window opens on this
	 * file.
	 */
	public void showShareContentWindow(View view, Device device, WdFile file) throws ResponseException{
		if (mShareContentWindow == null) {
			mShareContentWindow = new ShareContentWindow(activity);
		}else{
			mShareContentWindow.updateWindow();
		}
		DeviceManager.getInstance().setGuestDevice(device);
		activity.getMoveFileSystem().setCurrentFolder(file);
		mShareContentWindow.show(view, file,true);

	}

	/**
	 * The base class is called before the window is dismissed; any exception in either is logged
	 * and swallowed.
	 */
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			dismissWindow();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}


	public void dismissWindow() {
		if (mShareContentWindow != null) {
			mShareContentWindow.dismissWhenRotate();
		}

	}

	/**
	 * Lets an open share window adjust to the new configuration, such as a rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mShareContentWindow != null) {
			mShareContentWindow.updateWindow();
		}
	}

	/**
	 * Does nothing when no share window exists, since the media list comes from that window's
	 * URIs.
	 */
	public void generatePlayList(String mPath, String fileName, int openType){

		if(mShareContentWindow == null){
			return;
		}

		String parentPath = FileUtils.getParent(mPath);
		// The play list is cleared before the new one is built, so a failed or empty build leaves
		// no play list.
		activity.clearPlayList();

		// media type 11 is streamed through the proxy server
		if (openType == MimeTypeUtils.OPEN_AUDIO) {			
			activity.getWdFileManager().startStreamProxyServer();
		}

		MediaList ml = mShareContentWindow.getOpenUriList(openType, parentPath);
		// Only a non-empty list replaces the activity's media list, and the stored music info is
		// cleared only in that case.
		if(ml != null && ml.getSize()!=0){
			activity.getWdFileManager().getDatabaseAgent().clearMusicInfo();
			ml.setListPath(parentPath);
			ml.setTabIndex(4);
			ml.showList();
			activity.setMediaList(ml);

		}else{
			Log.d(TAG,"~~~~~~~~~~~~~>>> Generate null Playlist");
		}

	}

	public void setActivity(MyDeviceActivity activity){
		this.activity = activity;
	}


}
