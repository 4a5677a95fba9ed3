/*
 * Builds the main title bar from its layout, wires each control's click to this fragment, and
 * routes clicks on the type, search and cast controls to the host activity or the cast dialog. All
 * other clicks go to the base fragment. The cast dialog depends on the cast views, so it is built
 * in onActivityCreated after onCreateView has found them. It is unregistered from the shared
 * CastManager in onDestroy. Title helpers switch the title between a breadcrumb style with a
 * spinner icon and a plain drawer style.
 */
package com.selrovik.wd2go.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.chromecast.CastDeviceDialog;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

/**
 * Common Title Fragment with back, menu, type, search, share and cast controls.
 * 
 */
public class TitleNormalFragment extends AbstractTitleFragment implements View.OnClickListener {

	static final String tag = Log.getTag(TitleNormalFragment.class);
	
	/**
	 * Enabled only in breadcrumb mode and disabled in drawer mode; see setBreadscrumb and
	 * setDrawerTitle.
	 */
	View mTitleParent;
	View mNavIcon;
	View mTypeLayout;
	View mTypeIcon;
	/**
	 * Search layout
	 */
	View mSearchLayout;
	
	/**
	 * Disabled when the view is created.
	 */
	View mTitleLayout;
	
	/**
	 * Cast layout
	 */
	View mCastLayout;
	/**
	 * Cast button
	 */
	ImageView mCastButton;
	
	/**
	 * Cast dialog
	 */
	CastDeviceDialog mCastDialog;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The null check keeps one dialog per fragment instance, even if onActivityCreated runs
		// again. mCastLayout and mCastButton must already be set by onCreateView; if that failed,
		// they are passed as null.
		if (mCastDialog == null) {
			mCastDialog = new CastDeviceDialog(mActivity, mCastLayout, mCastButton);
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the dialog from the CastManager singleton before teardown.
		CastManager.getInstance().removeConsumer(mCastDialog);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any failure while finding or wiring views is logged, and the base class's view is
		// returned instead, so some fields may stay null.
		try {
			View view = inflater.inflate(R.layout.title_bar_normal_fragment, null);
			mBackLayout = view.findViewById(R.id.back_layout);
			mBackLayout.setOnClickListener(this);

			mMenuLayout = view.findViewById(R.id.menu_layout);
			mMenuLayout.setOnClickListener(this);

			mTitleLayout = view.findViewById(R.id.title_layout);
			mTitleLayout.setEnabled(false);
			mTitleParent = view.findViewById(R.id.title_parent);
			mNavIcon = view.findViewById(R.id.nav_icon);

			mTypeLayout = view.findViewById(R.id.type_layout);
			mTypeLayout.setOnClickListener(this);
			mTypeIcon = view.findViewById(R.id.type_icon);

			mSearchLayout = view.findViewById(R.id.search_layout);
			mSearchLayout.setOnClickListener(this);
			
			mShareLayout = view.findViewById(R.id.share_layout);
			mShareLayout.setOnClickListener(this);

			mCastLayout = view.findViewById(R.id.cast_layout);
			
			mCastLayout.setOnClickListener(this);
			mCastButton = (ImageView) view.findViewById(R.id.cast_button);

			mTitle = (TextView) view.findViewById(R.id.title);
			// A TextView runs marquee scrolling only while it is selected, so this lets a long
			// title scroll if its layout asks for marquee.
			mTitle.setSelected(true);
			return view;
		} catch (Exception e) {
			Log.e(tag, "onCreateView()", e);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Breadcrumb mode: the title parent becomes enabled and a spinner icon is drawn to the right
	 * of the title text.
	 */
	public void setBreadscrumb(String title) {
		setTitle(title);
		mTitleParent.setEnabled(true);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.breadscrumb_spinner, 0);
	}

	/**
	 * Drawer mode undoes setBreadscrumb by disabling the title parent and clearing every compound
	 * drawable.
	 */
	public void setDrawerTitle(String title) {
		setTitle(title);
		mTitleParent.setEnabled(false);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	public View getTitleLayout() {
		return mTitleLayout;
	}

	public View getNavIcon() {
		return mNavIcon;
	}

	public View getTypeIcon() {
		return mTypeIcon;
	}

	public View getTypeLayout() {
		return mTypeLayout;
	}

	public void showTypeIcon(boolean show) {
		showView(mTypeLayout, show);
	}

	public void showShare(boolean show) {
		showView(mShareLayout, show);
	}
	
	public void showSearch(boolean show) {
		showView(mSearchLayout, show);
	}
	
	/**
	 * Show cast layout.
	 * Note: the layout is only shown when the cast dialog reports it can show its menu.
	 * @param show is show
	 */
	public void showCastLayout(boolean show) {
		// The cast control is shown only if the caller asks for it, the dialog exists and the
		// dialog allows its menu. For example, showCastLayout(true) still hides it before
		// onActivityCreated has built the dialog.
		showView(mCastLayout, show && mCastDialog != null && mCastDialog.canShowMenu());
	}

	@Override
	public void onClick(View v) {
		// Cases that are not handled here, such as back, menu and share, fall through to the base
		// class.
		switch (v.getId()) {
		case R.id.title_layout:
			if (mActivity != null) {
				((MyDeviceActivity) mActivity).onMediaBackPressed();
			}
			break;
		case R.id.type_layout:
			if (mActivity != null) {
				mActivity.onMenuClick();
			}
			break;
		case R.id.search_layout:
			if (mActivity != null) {
				mActivity.onSearchRequested();
			}
			break;
		case R.id.cast_layout:
			if (mCastDialog != null) {
				mCastDialog.show();
			}
			break;
		default:
			super.onClick(v);
		}
	}
	
	public void setTitleMaxWidth(int max) {
		mTitle.setMaxWidth(max);
	}
}
