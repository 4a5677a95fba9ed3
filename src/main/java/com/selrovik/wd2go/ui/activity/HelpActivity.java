/*
 * Opens a WebActivity page whose address is the INTENT_PARAM_LINK extra of the starting intent,
 * and answers false to isEnableScale. Any options item closes the screen, and the help menu is
 * inflated only when noActionBar() is true.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

public class HelpActivity extends WebActivity {
	/**
	 * Extra key that GuideMeActivity fills with the help link.
	 */
	public static final String INTENT_PARAM_LINK = "url_help";
	private static final String tag = Log.getTag(HelpActivity.class);

	public String url;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		try {
			super.onCreate( savedInstanceState );
		} catch ( Exception e ) {
			Log.e( tag, e.getMessage(), e );
		}
	}

	@Override
	protected String getUrl() {
		Intent helpIntent = getIntent();
		// Returns null when the starting intent has no such extra.
		return helpIntent.getStringExtra( INTENT_PARAM_LINK );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		try {
			// Every item, home included, closes the screen and is reported as handled.
			this.finish();
			return true;
		} catch ( Exception e ) {
			Log.e( tag, e.getMessage(), e );
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(noActionBar()) {
			try {
				getMenuInflater().inflate( R.menu.app_help_menu, menu );
				return true;
			} catch ( Exception e ) {
				Log.e( tag, e.getMessage(), e );
			}
		}
		// Returning false shows no options menu, which is the result whenever the action bar is
		// present or inflation fails.
		return false;
	}

	@Override
	protected boolean isEnableScale() {
		return false;
	}


}
