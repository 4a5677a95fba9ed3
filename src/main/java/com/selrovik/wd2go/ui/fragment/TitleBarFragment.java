/*
 * Title bar with back and menu areas, built on the shared fields and showView helper of
 * AbstractTitleFragment. onCreateView binds the views and registers this fragment as their click
 * listener. onActivityCreated then applies the base class's mShowBack and mShowMenu flags once the
 * views exist. changeBackIcon and changeTitlePos restyle the bar afterwards.
 */
package com.selrovik.wd2go.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

public class TitleBarFragment extends AbstractTitleFragment implements View.OnClickListener {

	static final String tag = Log.getTag(TitleBarFragment.class);
	private View mBackIcon;
	private ImageView mAppIcon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// With a null parent, the root's layout parameters from the XML are not applied
			// against a container.
			View rootView = inflater.inflate(
					R.layout.title_bar_fragment, null);
			mBackLayout = rootView.findViewById(R.id.back_layout);
			mBackLayout.setOnClickListener(this);
			mMenuLayout = rootView.findViewById(R.id.menu_layout);
			mMenuLayout.setOnClickListener(this);
			mBackIcon = rootView.findViewById(R.id.back_icon);
			mAppIcon = (ImageView) rootView.findViewById(R.id.app_icon);
			mTitle = (TextView) rootView.findViewById(R.id.title);
			return rootView;
		} catch (Exception e) {
			Log.e(tag, "onCreateView()", e);
		}
		// If binding fails, the base class's view is returned instead.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * Places the title to the right of the back area and centres it vertically within it: a back
	 * area 48 pixels high and a title 20 high give a top margin of 14. It must run after layout,
	 * because both sizes are 0 before measuring.
	 */
	public void changeTitlePos() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = mBackLayout.getWidth();
		layoutParams.topMargin = (mBackLayout.getHeight() - mTitle.getHeight())/2;
		mTitle.setLayoutParams(layoutParams);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flags are applied here because the views do not exist until onCreateView has run.
		showBack(mShowBack);
		showMenu(mShowMenu);

	}
	
	/**
	 * Hides the separate back icon and turns the app icon into a left arrow with its own margins,
	 * then switches the title to medium white text.
	 */
	public void changeBackIcon() {
		showView(mBackIcon, false);
		if (mAppIcon != null) {
			mAppIcon.setImageResource(R.drawable.ic_menu_left_arrow_selector);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.title_bar_fragment_back_button_margin_right);
			layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.title_bar_fragment_back_button_margin_left);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			mAppIcon.setLayoutParams(layoutParams);
		}
		
		if (mTitle != null && getActivity() != null) {
			mTitle.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
			mTitle.setTextColor(Color.WHITE);
		}
	}

	@Override
	public void showBack(boolean show){
		showView(mBackLayout, show);

	}

	@Override
	public void showMenu(boolean show){
		showView(mMenuLayout, show);

	}


}
