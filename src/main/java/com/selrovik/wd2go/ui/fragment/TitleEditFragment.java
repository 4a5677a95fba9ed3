/*
 * Title bar for edit mode with menu, title, download, share and email areas. onClick turns
 * download and email clicks into edit operation codes for MyDeviceActivity.doOperation. Every
 * other click, including share and menu, goes to AbstractTitleFragment.onClick.
 */
package com.selrovik.wd2go.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

public class TitleEditFragment extends AbstractTitleFragment implements View.OnClickListener {
	static final String tag = Log.getTag(TitleEditFragment.class);

	View mDownloadLayout = null;
	View mEmailLayout = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// With a null parent, the root's layout parameters from the XML are not applied
			// against a container.
			View view = inflater.inflate(
					R.layout.title_bar_edit_fragment, null);
			mMenuLayout = view.findViewById(R.id.menu_layout);
			mMenuLayout.setOnClickListener(this);
			mTitle = (TextView) view.findViewById(R.id.title);
			mDownloadLayout = view.findViewById(R.id.download_layout);
			mDownloadLayout.setOnClickListener(this);
			mShareLayout = view.findViewById(R.id.share_layout);
			mShareLayout.setOnClickListener(this);
			mEmailLayout = view.findViewById(R.id.email_layout);
			mEmailLayout.setOnClickListener(this);
			return view;
		} catch (Exception e) {
			Log.e(tag, "onCreateView()", e);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	public void showDownload(boolean show){
		showView(mDownloadLayout, show);
	}

	public void showShare(boolean show){
		showView(mShareLayout, show);
	}

	public void showEmail(boolean show){
		showView(mEmailLayout, show);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// operation codes passed to MyDeviceActivity.doOperation
		int operation = -999;
		switch (id) {
		case R.id.download_layout:
			operation = GlobalConstant.MDActivity.EDIT_DOWNLOAD;
			break;
		case R.id.email_layout:
			operation = GlobalConstant.MDActivity.EDIT_EMAIL;
			break;

		default:
			break;
		}
		// -999 means the click was not a download or email click; a share_layout click, for
		// example, reaches the base handler.
		if(operation == -999){
			super.onClick(v);
		}else{
			// If the host is not a MyDeviceActivity, a download or email click does nothing.
			if(mActivity != null && mActivity instanceof MyDeviceActivity ){
				((MyDeviceActivity)mActivity).doOperation(operation);
				return;
			}		
		}

	}

	/**
	 * Toggles only the title and download area; share and email keep their current visibility.
	 */
	public void showAll(boolean show){
		showTitle(show);
		showDownload(show);
	}

}
