/*
 * Title bar fragment that inflates a layout with a title, a right-hand label and a menu area, and
 * passes menu taps to the host activity. It keeps its own mTitle and mActivity fields, which hide
 * the parent's fields of the same names, so its setTitle and showView overrides read these copies.
 */
package com.selrovik.android.korraonboarding.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovik.android.domain.util.Log;
import com.selrovik.android.korraonboarding.R;
import com.selrovik.android.korraonboarding.view.activity.AbstractFragmentActivity;

public class KorraTitleBarFragment extends AbstractTitleFragment implements View.OnClickListener {
	static final String tag = Log.getTag(KorraTitleBarFragment.class);

	TextView mRightTitle = null;
	TextView mTitle = null;
	AbstractFragmentActivity mActivity = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets this class's mActivity; the parent's copy is set separately in onActivityCreated.
		mActivity = (AbstractFragmentActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Inflate the custom title layout
            View titleView = inflater.inflate(R.layout.korra_title_bar_fragment, null);
            
			mMenuLayout = titleView.findViewById(R.id.menu_layout);
			mMenuLayout.setOnClickListener(this);

			mRightTitle = (TextView) titleView.findViewById(R.id.right_title);
			mTitle = (TextView) titleView.findViewById(R.id.title);

			// The right label starts with the continue string and the title with the app name,
			// until setTitle or setRight replaces them.
			mRightTitle.setText(R.string.common_continue);
			mTitle.setText(R.string.app_name);

			if(mRightTitle != null){
                mRightTitle.setSelected(true);
            }
            
			return titleView;
		} catch (Exception e) {
			Log.e(tag, "onCreateView()", e);
		}
		return null;
	}

	@Override
    public void setTitle(String t){
        if(mTitle != null && t != null){
            mTitle.setText(t);
        }
    }

	public void setRight(String t){
        if(mRightTitle != null && t != null){
            mRightTitle.setText(t);
        }
    }

	@Override
	public void showTitle(boolean show){
    	showView(mTitle, show);
    }
	
	@Override
	public void showView(View v, boolean show){
    	if (mActivity == null) return;
    }
	
	/**
	 * OnClickListener
	 */
	@Override
	public void onClick(View v) {
		if(mActivity == null){
            return;
        }
        // The soft keyboard is hidden before any click is handled.
        mActivity.hideSoftInput();
		if (v.getId() == R.id.menu_layout) {
			mActivity.onMenuClick();
		}
	}

	/**
	 * Toggle Right Title
	 */
	
	public void toggleRightTitle(boolean visable) {
		if (mTitle != null) {
			mRightTitle.setVisibility(visable ? View.VISIBLE : View.INVISIBLE);
		}
	}

}
