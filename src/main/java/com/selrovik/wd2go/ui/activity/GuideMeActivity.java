/*
 * Shows a grid of device types that GetDeviceTypeLoader fetches in the background, with a progress
 * view visible until it finishes. On success the adapter gets the types and the progress view
 * fades out; on failure a no-network alert is shown, and closing it closes the screen. Tapping a
 * type builds a help link from its helpLink and the configured mionet server, appends fixed query
 * parameters, and opens HelpActivity with it.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selrovik.discovery.threading.events.EventTask;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.ui.adapter.DeviceTypeAdapter;
import com.selrovik.wd2go.ui.loader.GetDeviceTypeLoader;
import com.selrovik.wd2go.ui.widget.DeviceHScrollSelector;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class GuideMeActivity extends AbstractActivity{
	private static final String TAG = Log.getTag(GuideMeActivity.class);

	private GridView mGridView;
	private DeviceTypeAdapter mDeviceTypeAdapter;
	private int itemWidth;
	private int layoutHeight;
	private GetDeviceTypeLoader deviceTypeLoader;
	public View mProgressBar;
	private DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Appended right after the formatted help link, so it begins that link's query string.
	 */
	private final String APPEND_APP_NAME = "?app=wd2go";

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		setContentView(R.layout.act_guide_me, R.string.dac_demo);
		if( this.isLargePad() ) {
			// On large tablets the layout is set up with the portrait constant, whatever the real
			// orientation.
			onConfigurationChangedHideRight( Configuration.ORIENTATION_PORTRAIT );
		}
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		deviceTypeLoader = new GetDeviceTypeLoader( this );
		// The callback uses mDeviceTypeAdapter and mProgressBar, which are assigned only further
		// down in onCreate, so both must already be set when it runs.
		deviceTypeLoader.getFinishedEvent().AddListener( new EventTask<GetDeviceTypeLoader.DeviceTypeLoadFinishedArgs>() {

			@Override
			public void run( final GetDeviceTypeLoader.DeviceTypeLoadFinishedArgs args ) {
				if ( args.success ) {
					mDeviceTypeAdapter.setDeviceType( args.deviceTypes );
					mDeviceTypeAdapter.notifyDataSetChanged();
					Animation animation = getAnimationGone();
					animation.setAnimationListener( new Animation.AnimationListener() {

						@Override
						public void onAnimationStart( Animation animation ) {
						}

						@Override
						public void onAnimationRepeat( Animation animation ) {
						}

						@Override
						public void onAnimationEnd( Animation animation ) {
							// The progress view is hidden only when the fade has finished, so it
							// stays in the layout while it fades out.
							mProgressBar.setVisibility( View.GONE );
						}
					} );
					mProgressBar.startAnimation( animation );
				} else {
					String notice = GuideMeActivity.this.getResources().getString( R.string.alert_no_network_msg );
					// With an empty message no dialog appears and the screen stays open.
					if ( !StringUtils.isEmpty( notice ) ) {
						DialogUtils.alert( GuideMeActivity.this, null, notice, new Runnable() {
							@Override
							public void run() {
								GuideMeActivity.this.finish();
							}
						} );
					}
				}
			}
		} );
		// Starts loading only after the listener is registered, so the result event cannot arrive
		// before there is a listener.
		deviceTypeLoader.execute();
		mGridView = (GridView)findViewById(R.id.guide_me_grid_view);
		itemWidth = DeviceHScrollSelector.getItemSize( this, metrics );
		layoutHeight = DeviceHScrollSelector.getLayouHeight( itemWidth );
		mDeviceTypeAdapter = new DeviceTypeAdapter( this );
		mGridView.setAdapter( mDeviceTypeAdapter );
		int containerWidth = (int) getResources().getDimension( R.dimen.guide_me_grid_item_container_width );
		// The dimension is truncated to whole pixels before being used as the column width.
		mGridView.setColumnWidth( containerWidth );
		mGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// Read at each tap, so the current configured server is used.
				String mionetHost = mWdFileManager.getConfiguration().mionetServer;
				DeviceType deviceType = (DeviceType) parent.getAdapter().getItem( position );
				if ( deviceType != null ) {

					// If formatting yields null, no parameters are appended and HelpActivity
					// receives a null link.
					String helpLink = UrlConstant.format( deviceType.helpLink, mionetHost );

					if( helpLink != null ) {
						// The result is the formatted link, then "?app=wd2go&", then
						// UrlConstant.fixedKeyCode, then the brand parameter constant.
						helpLink = helpLink + APPEND_APP_NAME + "&" + UrlConstant.fixedKeyCode + UrlConstant.JpUrl.BRAND_PARAMETER_FOR_CATALOG_WITH_AMP;
					}

					Intent intent = new Intent();
					intent.putExtra( HelpActivity.INTENT_PARAM_LINK, helpLink );
					intent.setClass( GuideMeActivity.this, HelpActivity.class );
					startActivity( intent );
				}

			}
		} );
		mProgressBar = findViewById( R.id.loading_progress );
		mProgressBar.setVisibility(View.VISIBLE);

		mToolBar = (Toolbar) findViewById( R.id.title_bar );
		setSupportActionBar( mToolBar );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setDisplayShowHomeEnabled( true );
	}

	@Override
	public void onBackClick(){
		finish();
	}

	/**
	 * Back closes the screen and is consumed; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}
	private Animation getAnimationGone() {
		return AnimationUtils.loadAnimation( this, R.anim.anim_info_gone );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onMenuClick(){

	}
}
