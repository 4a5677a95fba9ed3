/*
 * Lists the device types fetched from the file manager in a grid and opens DacActivity for the one
 * the user taps. onCreate builds the layout and an AsyncLoader, but only when the inherited
 * mWdFileManager is non-null. onResume runs that loader while the grid is still empty. The
 * loader's result either fills the adapter, shows the response error, or closes the screen when no
 * types come back. A hidden import button starts a sharing request whose answer arrives in
 * onActivityResult, which on success jumps to MyDeviceActivity.
 */
package com.selrovik.wd2go.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.selrovik.share.WDFilesSharingActivity;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.ui.adapter.DeviceTypeAdapter;
import com.selrovik.wd2go.util.Log;

import java.util.List;

/**
 * Show all available device types and let user select.
 */
public class SelectDeviceTypeActivity extends AbstractActivity implements AdapterView.OnItemClickListener {

	private static final String tag = "SelectDevicesActivity";
	private DeviceTypeAdapter mAdapter;
	private GridView mDeviceTypeGrid;
	private Button mImportButton;
	/**
	 * Request code passed to the sharing provider and matched in onActivityResult to recognise its
	 * answer.
	 */
	private static final int REQUEST_HANDLE_IMPORT_ACCOUNT = 17424;

	private AsyncLoader<Integer, Integer, List<DeviceType>> mDeviceTypeLoader;
	private android.view.View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Any failure to start the provider is only logged, and the screen stays as it is.
				WDFilesSharingActivity.callWdcSharingProvider(
						SelectDeviceTypeActivity.this,
						REQUEST_HANDLE_IMPORT_ACCOUNT,
						SelectDeviceTypeActivity.this.getString(R.string.app_name));
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			if (mWdFileManager != null) {
				// Landscape tablets get a title-less window and the pad layout;
				// requestWindowFeature has to run before setContentView.
				if (isLandscapePad()) {
					requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.act_select_devices_pad,
							R.string.select_devices);
				} else
					setContentView(R.layout.act_select_devices,
							R.string.select_devices);
				mAdapter = new DeviceTypeAdapter(this);
				mDeviceTypeGrid = (GridView) findViewById(R.id.device_type_grid);
				
				// Import device button
				mImportButton = (Button) findViewById(R.id.import_account);
				// The button is hidden here, though its click listener is still attached further
				// down.
				mImportButton.setVisibility(View.GONE);
				
				mDeviceTypeGrid.setAdapter(mAdapter);
				mDeviceTypeGrid.setOnItemClickListener(this);

				mDeviceTypeLoader = new AsyncLoader<Integer, Integer, List<DeviceType>>(
						this) {
					ResponseException re;

					@Override
					protected List<DeviceType> doInBackground(
							Integer... params) {
						// Cleared at the start of every run so that an error from an earlier run
						// is not reported again.
						re = null;
						List<DeviceType> result = null;
						try {
							result = mWdFileManager.getDeviceTypes();
						} catch (ResponseException e) {
							Log.e(tag, e.getMessage(), e);
							re = e;
						}
						return result;
					}

					@Override
					protected void onPostExecute(List<DeviceType> result) {
						if (re != null) {
							showResponseError(re);
						} else {
							if (result != null && !result.isEmpty()) {
								mAdapter.setDeviceType(result);
							} else {
								// A null or empty list without an error finishes the activity
								// rather than showing an empty grid.
								SelectDeviceTypeActivity.this.finish();
							}
						}
					};
				};
				mImportButton.setOnClickListener(mOnClickListener);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			// Any exception while building the screen sends the user to the device screen through
			// the inherited gotoDeviceActivity.
			gotoDeviceActivity();
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);		
		// Only an OK result for this request code is parsed. Any other result that is not
		// CANCELED, including OK with a different request code, falls through to the failure
		// dialog below.
		if (Activity.RESULT_OK == resultCode
				&& requestCode == REQUEST_HANDLE_IMPORT_ACCOUNT)
		{
			WDFilesSharingActivity wss = new WDFilesSharingActivity();
			boolean isSuccess = wss.onReceiveResult(this, requestCode, resultCode,
					data);
			if (isSuccess) {
				Intent intent = new Intent(this, MyDeviceActivity.class);
				// CLEAR_TOP reuses an existing MyDeviceActivity in the task and removes the
				// activities above it, and finish drops this screen as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
				this.finish();
			}
		}
		else if (Activity.RESULT_CANCELED != resultCode)
		{
			WDFilesSharingActivity wss = new WDFilesSharingActivity();
			wss.showImportFailureDialog(this);
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			if (mWdFileManager != null) {
				// Fetches only while the grid has no items, so coming back from DacActivity after
				// a successful load does not fetch again.
				if (mDeviceTypeGrid.getAdapter().getCount() <= 0) {
					mDeviceTypeLoader.execute();
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			List<DeviceType> deviceTypes = mAdapter.getDeviceTypes();
			if (deviceTypes != null) {
				// The grid position indexes the adapter's list directly; an out-of-range position
				// throws and is only logged.
				DeviceType deviceType = deviceTypes.get(position);
				Intent intent = new Intent(this, DacActivity.class);
				// The chosen DeviceType travels as the "deviceType" extra for DacActivity to read.
				intent.putExtra("deviceType", deviceType);
				startActivity(intent);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
