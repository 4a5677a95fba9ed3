/*
 * Shows a dialog listing three upload sources: gallery, music and SD card. The constructor fills
 * mIds with string resource ids; the same list is the adapter's data and the click lookup, so row
 * order equals mIds order. A tap maps the id at that position to a MyDeviceActivity operation,
 * calls doOperation and dismisses. onCreate runs initDialogParams to inflate the content and size
 * the list before calling super.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UploadItemDialog extends Dialog implements DialogInterface.OnDismissListener {

	private static final String tag = Log.getTag(UploadItemDialog.class);
	private ListView mListView;
	MyDeviceActivity mActivity;
	private UploadItemAdapter mAdapter = new UploadItemAdapter();
	/**
	 * Each entry is a string resource id that serves both as the row label and as the key the
	 * click listener switches on.
	 */
	private List<Integer> mIds = new ArrayList<Integer>();

	public AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int pos, long id) {
			try {
				// An id that matches no case does nothing but still dismisses; any exception, such
				// as an out-of-range position, is logged and leaves the dialog open.
				int op = mIds.get(pos);
				switch (op) {
				case R.string.upload_gallery: {
					mActivity.doOperation(GlobalConstant.MDActivity.EDIT_UPLOAD_GALLERY);
					break;
				}
				case R.string.upload_music: {
					mActivity.doOperation(GlobalConstant.MDActivity.EDIT_UPLOAD_MUSIC);
					break;
				}
				case R.string.upload_sdcard: {
					mActivity.doOperation(GlobalConstant.MDActivity.EDIT_UPLOAD_SDCARD);
					break;
				}
				}

				dismiss();
			} catch (Exception e) {
				Log.w(tag, "onItemClick -> mListener", e);
			}

		}
	};
    
	public UploadItemDialog(MyDeviceActivity activity) {
		super(activity, R.style.move_file_dialog);
		mActivity = activity;

		if (mIds == null) {
			mIds = new ArrayList<Integer>();
		}
		mIds.clear();
		mIds.add(R.string.upload_gallery);
		mIds.add(R.string.upload_music);
		mIds.add(R.string.upload_sdcard);
		mAdapter.notifyDataSetChanged();

		this.setOnDismissListener((OnDismissListener) this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		try {

			// Any exception from the setup or from super.onCreate is logged and not rethrown.
			initDialogParams();
			super.onCreate(savedInstanceState);

		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);

		}

	}
	
	private void initDialogParams() {
		// Phone example: getHeight 1280 and getWidth 720 give dialogWidth 720*2/3 = 480 and
		// dialogHeight 1280*3/5 = 768. On non-phones, desireWidth is half the larger of the two
		// values (640), giving dialogWidth 426 and dialogHeight 384.
		int width = mActivity.getWdApplication().getHeight();
		int height = mActivity.getWdApplication().getWidth();
		int adjustHeight = (int) mActivity.getResources().getDimension(
				R.dimen.breadcrumb_list_item_height);
		int listViewsHeight = mIds.size() * adjustHeight;
		int dialogWidth = height * 2 / 3;
		int dialogHeight = width * 3 / 5;

		int desireWidth = height / 2;
		if (width > height) {
			desireWidth = width / 2;
		}

		if (!mActivity.isPhone()) {
			dialogWidth = desireWidth * 2 / 3;
			dialogHeight = desireWidth * 3 / 5;
		}
		// adjustHeight becomes the smaller of the list's natural height and dialogHeight. For
		// example, 3 rows of 48 px give 144, which is under 768, so the list keeps its inflated
		// height.
		if (listViewsHeight > dialogHeight) {
			adjustHeight = dialogHeight;
		} else {
			adjustHeight = listViewsHeight;
		}

		boolean isPhone = mActivity.isPhone();

		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER);

		window.setAttributes(wl);

		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.add_file_layout, null);

		setContentView(view);

		TextView title = (TextView) view.findViewById(R.id.add_title);
		title.setText(R.string.choose_from);
		mListView = (ListView) view.findViewById(R.id.add_file_list);
		mListView.setOnItemClickListener(mListener);
		mListView.setAdapter(mAdapter);
		// These change the layout params created by inflation in place; the list height is fixed
		// only when the capped value equals dialogHeight.
		mListView.getLayoutParams().width = dialogWidth;
		if (adjustHeight == dialogHeight) {
			mListView.getLayoutParams().height = dialogHeight;
		}

	}

	/**
	 * getItem returns the boxed resource id; getItemId always returns 0.
	 */
	private class UploadItemAdapter extends BaseAdapter {

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				if (view == null) {
					view = mActivity.getLayoutInflater().inflate(
							R.layout.choose_item_dialog, null);
				}
				TextView tv = (TextView) view.findViewById(R.id.choose_item_title);

				// The Integer unboxes into setText(int), so it is loaded as a string resource; a
				// null item throws there, and the exception is logged.
				tv.setText(getItem(position));
			} catch (Exception e) {
				Log.e(tag, "getView", e);
			}
			return view;
		}

		@Override
		public Integer getItem(int position) {
			try {

				if (mIds == null)
					return null;
				return mIds.get(position);
			} catch (Exception e) {
				Log.e(tag, "getItem", e);
			}
			return null;

		}

		@Override
		public int getCount() {
			try {
				if (mIds == null)
					return 0;
				return mIds.size();
			} catch (Exception e) {
				Log.e(tag, "getCount", e);
			}
			return 0;

		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {

	}
}
