/*
 * Shows a password-recovery fragment that fills a plain frame, and locks the orientation by device
 * class: portrait on phones, landscape otherwise. On non-phones it also resizes the window into a
 * centred box. Both the back key and back clicks go to the fragment, which either steps back
 * inside itself or lets the activity stop loading and finish.
 */
package com.selrovik.wd2go.ui.activity.setup;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.fragment.setup.ForgetPasswordFragment;
import com.selrovik.wd2go.util.Log;

public class ForgetPasswordActivity extends AbstractActivity {
	private static final String TAG = Log.getTag(ForgetPasswordActivity.class);
	private ForgetPasswordFragment mForgetPasswordFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isPhone()) {
			setTheme(R.style.WdFilesTheme);
			// mOrientation is inherited and is kept so that later size calculations know the
			// current orientation.
			mOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		} else {
			mOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		setRequestedOrientation(mOrientation);
		
		FrameLayout frame = new FrameLayout(this);
        // The id 20 must match the container id passed to replaceFragment below, or the fragment
        // has nowhere to attach.
        frame.setId(20);
        frame.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentView(frame);
		
		mForgetPasswordFragment = ForgetPasswordFragment.newInstance();
        replaceFragment(20, mForgetPasswordFragment);

		if (!isPhone()) {
			onConfigurationChangedFullScreen(mOrientation);
		}
	}
	
	@Override
	public void onConfigurationChangedFullScreen(int orientation) {
		mOrientation = orientation;
		boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
		// Any failure is only logged, so the window keeps its previous size.
		try {
			Display display = getWindowManager().getDefaultDisplay();
			int height = display.getHeight();
			int width = display.getWidth();
			if (isPhone()) {
				if (!isPortrait) {
					height = height / 2;
				}
			} else if(isLargePad()){
				if (!isPortrait) {
					// Integer division truncates first: on a landscape large pad of 1920x1200,
					// height is 1200/10*9 = 1080 and width is 1920*4/9 = 853.
					height = height/10*9;
					width = width*4/9;
				}
			} else {
				if (isPortrait) {
					height = height / 2;
					width = width / 2;
				} else {
					height = height/10*9;
					// On a 1280x800 landscape pad this gives 720 x 426.
					width = width/3;
				}
			}
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = height;
			params.width = width;
			params.gravity = Gravity.CENTER;
			getWindow().setAttributes(params);
		} catch (Exception e) {
			Log.e(TAG, "screenOrientationChanged", e);
		}
	}
	
	@Override
	public void onBackClick() {
		// The fragment decides whether it is on its first page; if not, the back press stays
		// inside the fragment.
		if (mForgetPasswordFragment.closeThisWindow()) {
			mForgetPasswordFragment.stopLoading();
			finish();
		} else {
			mForgetPasswordFragment.goBack();
		}
	}

	@Override
	public void onMenuClick() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the back key is consumed; other keys return false without reaching the superclass
	    // handler.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	onBackClick();
	        return true;
	    } else {
	        return false;
	    }
	}

}
