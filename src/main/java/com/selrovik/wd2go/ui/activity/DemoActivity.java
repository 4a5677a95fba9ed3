/*
 * A screen that runs the base activity's setup and then locks the orientation to portrait.
 */
package com.selrovik.wd2go.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class DemoActivity extends AbstractActivity {

	private static final String tag = "DemoActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

}
