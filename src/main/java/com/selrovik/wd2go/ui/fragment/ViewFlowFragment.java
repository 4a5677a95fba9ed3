/*
 * Shows either a view-flow panel or a placeholder with a media-type icon, depending on the tab
 * index passed in the arguments. Without arguments it defaults to the cloud tab, which shows the
 * view flow. Other code can call showViewFlow later to switch panels.
 */
package com.selrovik.wd2go.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

/**
 * Fragment for content view flow.
 * 
 */
public class ViewFlowFragment extends Fragment {

	static final String tag = Log.getTag(ViewFlowFragment.class);

	View mViewFlowLayout;
	View mDefaultMediaTypeLayout;
	ImageView mDefaultMediaTypeHolder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View view = inflater.inflate(R.layout.view_flow_fragment, null);
			mViewFlowLayout = view.findViewById(R.id.view_flow_layout);
			mDefaultMediaTypeLayout = view.findViewById(R.id.media_holder_layout);
			mDefaultMediaTypeHolder = (ImageView) view.findViewById(R.id.defalut_media_holder);

			// These defaults apply when no arguments bundle is given.
			int tabIndex = GlobalConstant.MDActivity.TAB_INDEX_CLOUD;
			boolean isPortial = false;
			Bundle args = getArguments();
			if (args != null) {
				tabIndex = args.getInt("tabIndex");
				isPortial = args.getBoolean("isPortraitPad");
			}

			showViewFlow(tabIndex, isPortial);
			return view;
		} catch (Exception e) {
			Log.e(tag, "onCreateView()", e);
		}
		// A failure while building the view is logged, and the fragment then has no view.
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}

	public void showViewFlow(int tabIndex, boolean isPortraitPad) {
		// Before onCreateView has found the views, this call does nothing.
		if (mDefaultMediaTypeHolder == null || mViewFlowLayout == null) {
			return;
		}

		// The cloud tab shows the view flow. Every other tab shows the placeholder, and the icon
		// depends only on the tab because both orientation branches set the same drawable. A tab
		// not listed here shows the placeholder with its current image.
		if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
			mDefaultMediaTypeLayout.setVisibility(View.GONE);
			mViewFlowLayout.setVisibility(View.VISIBLE);
		} else {
			mDefaultMediaTypeLayout.setVisibility(View.VISIBLE);
			mViewFlowLayout.setVisibility(View.GONE);
			if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_PHOTOS) {
				if (isPortraitPad) {
					mDefaultMediaTypeHolder.setImageResource(R.drawable.ic_right_panel_photo);
				} else {
					mDefaultMediaTypeHolder.setImageResource(R.drawable.ic_right_panel_photo);
				}
			} else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_MUSIC) {
				if (isPortraitPad) {
					mDefaultMediaTypeHolder.setImageResource(R.drawable.ic_right_panel_music);
				} else {
					mDefaultMediaTypeHolder.setImageResource(R.drawable.ic_right_panel_music);
				}
			} else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_VIDEO) {
				if (isPortraitPad) {
					mDefaultMediaTypeHolder.setImageResource(R.drawable.ic_right_panel_video);
				} else {
					mDefaultMediaTypeHolder.setImageResource(R.drawable.ic_right_panel_video);
				}
			}
		}
	}

	public void release() {
	}
}
