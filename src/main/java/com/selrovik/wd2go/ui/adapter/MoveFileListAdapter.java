/*
 * Fills a list with MoveFileItem rows for WdFile entries and highlights the row whose fullPath
 * matches the selected path. It holds one ReleasableList at a time: setWdFiles acquires the new
 * one, swaps it in, then releases the old one. If the list is a PageList, the adapter listens for
 * size changes and posts a refresh to the UI thread. The list and the selected path are read and
 * written under the adapter's monitor.
 */
package com.selrovik.wd2go.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.pagelist.PageListChangeListener;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.widget.MoveFileItem;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class MoveFileListAdapter extends BaseAdapter implements PageListChangeListener {
	private String tag = Log.getTag(MoveFileListAdapter.class);

	private ReleasableList<WdFile>mWdFiles;
	/**
	 * 0 is a fully transparent ARGB colour, so rows that are not selected show no background.
	 */
	private int UNSELECTED_COLOR = 0;
	private int SELECTED_COLOR = 0;

	private String mSelectedWdFile;

	private AbstractActivity mMyDeviceActivity;

	public MoveFileListAdapter(AbstractActivity myDeviceActivity) {
		SELECTED_COLOR = myDeviceActivity.getResources().getColor(R.color.background_selected);
		this.mMyDeviceActivity = myDeviceActivity;
	}

	@Override
	public int getCount() {
		List<WdFile>wdFiles = getWdFiles();
		if (wdFiles == null) {
			return 0;
		}
		return wdFiles.size();
	}

	@Override
	public WdFile getItem(int position) {
		List<WdFile>wdFiles = getWdFiles();
		// Out-of-range or missing positions are logged and give null instead of throwing.
		if (wdFiles == null || position < 0 || position >= wdFiles.size()) {
			Log.i(tag, "wdFiles:" + wdFiles);
			return null;
		}
		return wdFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MoveFileItem view = (MoveFileItem)convertView;

		try {

			// mydevice item
			if (view == null) {
				view = new MoveFileItem(mMyDeviceActivity);
			}
			WdFile wdFile = getItem(position);
			if (wdFile == null) {
				Log.i(tag, "mydevice wdfile is null for position:" + position);
				return view;
			}

			view.setWdFile(wdFile);

			// When no path is selected the comparison is false, so every row gets the unselected
			// colour.
			if (wdFile.fullPath.equals(getSelectedWdFile())) {
				view.setBackgroundColor(SELECTED_COLOR);
			} else {
				view.setBackgroundColor(UNSELECTED_COLOR);
			}

		} catch (Exception e) {
			Log.e(tag, e.getMessage() + " >>> position=" + position, e);
		}

		return view;
	}

	public synchronized ReleasableList<WdFile> getWdFiles() {
		return mWdFiles;
	}

	/**
	 * Order matters: detach the listener from the old list, swap, acquire the new one, then attach
	 * the listener and refresh. The old list is released last, so it is still held while the
	 * adapter switches over; passing the same list again acquires it before it is released.
	 */
	public void setWdFiles(ReleasableList<WdFile> wdFiles) {
		synchronized (this) {
			ReleasableList<WdFile>temp = mWdFiles;
			try {
				removePageListChangeListener(temp);

				synchronized (this) {
					mWdFiles = wdFiles;
				}
				// acquire it
				if (mWdFiles != null) {
					mWdFiles.acquire();
				}
			} finally {
				//add listener for pagelist change
				addPageListChangeListener(mWdFiles);
				notifyDataSetChanged();

				// release the old one
				if (temp != null) {
					temp.release();
				}
			}
		}
	}

	/**
	 * Detaches the listener and empties the current list but keeps and does not release it, so a
	 * later setWdFiles still releases it.
	 */
	public synchronized void clear() {
		if (mWdFiles != null) {
			removePageListChangeListener(mWdFiles);
			mWdFiles.clear();
			notifyDataSetChanged();
		}
	}

	public synchronized String getSelectedWdFile() {
		return mSelectedWdFile;
	}

	public void setSelectedWdFile(String selectedWdFile) {
		synchronized (this) {
			this.mSelectedWdFile = selectedWdFile;
		}
		notifyDataSetChanged();
	}

	@Override
	public void onSizeChanged(PageList<?> pageList, int newSize) {
		// Callbacks from a list that is no longer current are ignored.
		if (getWdFiles() != pageList) {
			//It is possible that an old pagelist will call this method even then listener has been removed from it!
		    return;
		}
		Log.d(tag,">> pageList.newSize >> " + newSize);

		// The refresh is posted with runOnUiThread, so notifyDataSetChanged runs on the UI thread
		// whatever thread reported the change.
		mMyDeviceActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					notifyDataSetChanged();
				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void addPageListChangeListener(List wdFiles) {
		if (wdFiles == null) {
			return;
		}
		if (!(wdFiles instanceof PageList<?>)) {
			return;
		}
		PageList<?>wdFileList = (PageList<?>)wdFiles;
		wdFileList.addPageListChangeListener(this);
	}

	@SuppressWarnings("unchecked")
	private void removePageListChangeListener(List wdFiles) {
		if (wdFiles == null) {
			return;
		}
		if (!(wdFiles instanceof PageList<?>)) {
			return;
		}
		PageList<?>wdFileList = (PageList<?>)wdFiles;
		wdFileList.removePageListChangeListener(this);
	}
}
