/*
 * Shows a scrollable, cancelable message dialog with a single OK button; the text comes from
 * getMessageBody for a pair of version codes. onCreateDialog builds the text view inside a padded
 * ScrollView and sets mNeedsToBeDismissed when the body is empty. onActivityCreated, which runs
 * later in the fragment lifecycle, reads that flag and dismisses, so an empty body never stays on
 * screen. Subclasses can override getMessageBody to choose text per version range.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.DialogUtils;

public class UpgradeDialogFragment extends DialogFragment {
	private int mFromVersionCode;
	private int mToVersionCode;
	private boolean mNeedsToBeDismissed;

	/**
	 * Both codes get the same value, so newInstance(12) behaves like newInstance(12, 12).
	 */
	public static UpgradeDialogFragment newInstance(int versionCode) {
		UpgradeDialogFragment df = new UpgradeDialogFragment();
		df.mFromVersionCode = versionCode;
		df.mToVersionCode = versionCode;
		return df;
	}

	public static UpgradeDialogFragment newInstance(int from,int to) {
		UpgradeDialogFragment df = new UpgradeDialogFragment();
		df.mFromVersionCode = from;
		df.mToVersionCode = to;
		return df;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = DialogUtils.getBuilder(getActivity())
				.setTitle(getString(R.string.ao_dialog_title_upgrade))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User clicked OK button
							}
						});
		TextView messageView;
		// Only API level 16 exactly gets the JellyBeanSpanFixTextView subclass; every other level
		// uses a plain TextView.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			messageView = new JellyBeanSpanFixTextView(getActivity());
		} else {
			messageView = new TextView(getActivity());
		}

		CharSequence message = getMessageBody(mFromVersionCode,mToVersionCode);
		// Null or empty text only sets the flag here, because the dialog is still being built; the
		// dismiss happens in onActivityCreated.
		if (TextUtils.isEmpty(message)) {
			messageView.setText("");
			mNeedsToBeDismissed = true;
		} else {
			messageView.setText(message);
		}
		messageView.setTextAppearance(getActivity(),android.R.style.TextAppearance_Medium);
		messageView.setTextColor(Color.BLACK);
		messageView.setBackgroundResource(R.drawable.ao_eula_selector);
		builder.setCancelable(true);

		ScrollView sv = new ScrollView(getActivity());
		sv.setPadding(20, 20, 20, 20);
		sv.setVerticalScrollBarEnabled(true);
		sv.setHorizontalScrollBarEnabled(false);
		sv.addView(messageView);
		builder.setView(sv);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is set only by onCreateDialog, so this relies on that method having run first.
		if (mNeedsToBeDismissed) {
			dismiss();
		}
	}

	/**
	 * Gets the string to be used for the message body. An empty result
	 * dismisses the dialog.
	 */
	public CharSequence getMessageBody(int fromVersionCode,int toVersionCode) {
		// This default ignores both version codes and always returns the onboarding string.
		return  getString(R.string.ao_app_onboarding);
	}
}
