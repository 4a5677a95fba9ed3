/*
 * Builds a secondary title bar with back, check and send-email controls, and forwards clicks on
 * them to the host activity. Each handler runs only when the activity implements the matching
 * type. The show helpers toggle each control's visibility. The send-email control can also be
 * shown but disabled.
 */
package com.selrovik.wd2go.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.share.ShareCollaborativeActivity;
import com.selrovik.wd2go.util.Log;

/**
 * Secondary Title Fragment with back, check and send email buttons.
 * 
 */
public class TitleSecondaryFragment extends AbstractTitleFragment implements View.OnClickListener {

	static final String tag = Log.getTag(TitleSecondaryFragment.class);
	protected View checkLayout = null;
	protected View sendEmailLayout = null;
	private ImageView mSendEmailImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Any failure while finding views is logged and falls back to the base class's view,
			// leaving later fields null.
			View view = inflater.inflate(R.layout.title_bar_secondary_fragment, null);
			mBackLayout = view.findViewById(R.id.back_layout);
			mBackLayout.setOnClickListener(this);

			checkLayout = view.findViewById(R.id.check_layout);
			checkLayout.setOnClickListener(this);
			
			mTitle = (TextView) view.findViewById(R.id.title);

			//Email view
			sendEmailLayout = view.findViewById(R.id.send_email_layout);
			sendEmailLayout.setOnClickListener(this);
			mSendEmailImageView = (ImageView) view.findViewById(R.id.send_email_image_view);
			
			return view;
		} catch (Exception e) {
			Log.e(tag, "onCreateView()", e);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void showMenu(boolean show) {
		showView(mMenuLayout, show);
	}
	
	@Override
	public void onClick(View v) {
		// Each click, including check and send-email, is still passed to the base onClick
		// afterwards. Any exception from the handlers is logged and swallowed.
		try {
			if(v.getId() == R.id.check_layout) {
				// The check button is treated as "back" only inside ShareCollaborativeActivity; in
				// other hosts it does nothing here.
				if(getActivity() instanceof ShareCollaborativeActivity) {
					((ShareCollaborativeActivity)getActivity()).onBackClick();
				}											
			} else if(v.getId() == R.id.send_email_layout) {
				if (mActivity instanceof SharePrivateFragment.SharePrivateFragmentListener) {
					((SharePrivateFragment.SharePrivateFragmentListener) mActivity).onSendShareClick();
				}
			}
			super.onClick(v);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * Only the title is toggled; the other controls keep their state.
	 */
	public void showAll(boolean show) {
		showTitle(show);
	}

	public void showCloseIcon(boolean show) {
		showView(mBackLayout, show);
	}

	public void showSendEmailIcon(boolean show) {
		// Shorthand that keeps the button enabled.
		showSendEmailIcon(show, true);
	}

	public void showSendEmailIcon(boolean show, boolean enable) {
		// Visibility and enabled state are set separately, so the button can be visible but greyed
		// out. The layout and its image are both disabled, and the background is reset to
		// transparent each time.
		showView(sendEmailLayout, show);
		sendEmailLayout.setEnabled(enable);
		mSendEmailImageView.setEnabled(enable);
		sendEmailLayout.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
	}
	
	public void showCheckIcon(boolean show) {
		showView(checkLayout, show);
	}
}
