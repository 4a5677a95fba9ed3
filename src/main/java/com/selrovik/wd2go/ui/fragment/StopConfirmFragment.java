/*
 * Confirmation screen inside ShareInfoActivity for stopping a share, either with one email address
 * or with everyone. setEmail stores the address and onResume writes the title and description from
 * it, so setEmail must be called before the fragment resumes. The stop button is gray when
 * connectivity is reported and disabled otherwise, both when the activity is created and on each
 * onConnectionChanged call. Stop and cancel clicks are passed to the activity.
 */
package com.selrovik.wd2go.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovik.ui.convexbutton.ConvexButton;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.ui.activity.share.ShareInfoActivity;
import com.selrovik.wd2go.util.Log;

public class StopConfirmFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = Log.getTag(StopConfirmFragment.class);

	private TextView mStopSharinTitle;
	private TextView mStopSharinDesc;

	private ShareInfoActivity mActivity;
	private ConvexButton mStopShareButton;
	private String mEmail;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Any exception while inflating or binding is logged and the fragment is left with no
		// view.
		try {

			View myFragmentView = inflater.inflate(R.layout.stop_share_confirm, container, false);

			mStopSharinTitle = (TextView) myFragmentView.findViewById(R.id.confirm_title);
			mStopSharinDesc = (TextView) myFragmentView.findViewById(R.id.confirm_content);

			mStopShareButton = (ConvexButton) myFragmentView.findViewById(R.id.stop_share_button);
			mStopShareButton.setOnClickListener(this);
			myFragmentView.findViewById(R.id.cancel).setOnClickListener(this);

			return myFragmentView;
		} catch (Exception e) {
			Log.e(TAG, "onCreateView", e);
		}


		return null;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mActivity is assigned only here, so onClick relies on onActivityCreated having run; the
		// host must be a ShareInfoActivity.
		this.mActivity = (ShareInfoActivity) getActivity();

		WdFileManager mWdFileManager = ((WdFilesApplication) mActivity.getApplication()).getWdFileManager();
		mStopShareButton.setState(mWdFileManager.getNetworkManager().hasConnectivity() ? ConvexButton.ButtonState.GRAY : ConvexButton.ButtonState.DISABLE);
	}


	@Override
	public void onResume() {
		super.onResume();
		changeTextDesc(mEmail);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.stop_share_button:
			mActivity.clickStopShareButton();
			break;
		case R.id.cancel:
			mActivity.onBackPressed();
			break;
		default:
			break;
		}

	}


	public void onConnectionChanged(Boolean mConnection){
		if (mStopShareButton != null) {
			// A null connection state is treated the same as no connection and disables the
			// button.
			mStopShareButton.setState(mConnection == null ? ConvexButton.ButtonState.DISABLE : (mConnection.booleanValue() ? ConvexButton.ButtonState.GRAY  : ConvexButton.ButtonState.DISABLE));
		} 
	}


	public void setEmail(String email) {
		mEmail = email;
	}


	public void changeTextDesc(String email) {
		// A null or empty email selects the everyone wording, so after setEmail(null) the title
		// and description address everyone.
		mStopSharinTitle.setText(getString(R.string.stop_sharing_with_title, (TextUtils.isEmpty(email) ? getString(R.string.stop_sharing_with_title_everyone) : email)));
		mStopSharinDesc.setText(getString(R.string.stop_sharing_with_desc, (TextUtils.isEmpty(email) ? getString(R.string.stop_sharing_with_desc_everyone) : email)));
	}
}
