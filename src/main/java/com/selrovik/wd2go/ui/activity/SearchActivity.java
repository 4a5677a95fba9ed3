/*
 * A search screen that opens the system search dialog as soon as it starts. Queries that arrive
 * through onNewIntent run on a background loader against the current folder of the host device's
 * file system. While there are no results the list area stays hidden; results fill the inner
 * adapter and show it, and an empty result gives a toast and reopens the dialog. Tapping a result
 * hands the file to MyDeviceActivity, which opens it as a folder or file, and then this screen
 * closes. A touch or a cancelled dialog also closes the screen when the list has no rows.
 */
package com.selrovik.wd2go.ui.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.pagelist.PageListChangeListener;
import com.selrovik.wd2go.ui.widget.MoveListViewHelper;
import com.selrovik.wd2go.ui.widget.SelectedTextView;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Listens for its own list's item clicks and for the search dialog being cancelled.
 */
public class SearchActivity extends AbstractActivity implements
		AdapterView.OnItemClickListener, SearchManager.OnCancelListener {
	private final static String TAG = SearchActivity.class.getSimpleName();

	private LinearLayout mListViewLinearLayout;
	private ListView mListView;
	private SearchWdFileListAdapter mWdFileAdapter;
	private MoveListViewHelper mListViewHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_view);

		getWindow().setBackgroundDrawableResource(R.layout.search_background);

		mListViewLinearLayout = (LinearLayout) findViewById(R.id.search_listview_layout);
		// The list area stays hidden until a search returns at least one result.
		mListViewLinearLayout.setVisibility(View.GONE);
		mListView = (ListView) mListViewLinearLayout
				.findViewById(R.id.search_listview);
		mWdFileAdapter = new SearchWdFileListAdapter();
		mListView.setAdapter(mWdFileAdapter);
		mListView.setOnItemClickListener(this);

		mListViewHelper = (MoveListViewHelper) mListViewLinearLayout
				.findViewById(R.id.search_list_view_helper);
		// Tells the helper to fill the rows the results leave free, out of 14, never below zero: 3
		// results gives 11, 20 gives 0. The adapter is still empty here, so this always gives 14.
		int n = 14 - mWdFileAdapter.getCount();
		if (n < 0)
			n = 0;
		mListViewHelper.setItemCount(n);

		// Typing on the screen starts a local search, and onSearchRequested opens the dialog at
		// once without waiting for the user.
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		this.onSearchRequested();
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Registering for cancel lets a dismissed dialog close the screen through onCancel.
		searchManager.setOnCancelListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so that later getIntent calls return it instead of the launch
		// intent.
		setIntent(intent);
		final String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			if (Log.DEBUG.get()) {
				Log.i(TAG, "query = " + query);
			}
			// Null or empty queries are ignored, and the previous results stay.
			if (!StringUtils.isEmpty(query)) {
				search(query);
			}
		}
	}

	private void search(final String query) {
		// Clears the old results first; setWdFiles(null) unregisters and releases the previous
		// list.
		mWdFileAdapter.setWdFiles(null);
		mWdFileAdapter.notifyDataSetChanged();

		AsyncLoader<String, Integer, ReleasableList<WdFile>> loader = new AsyncLoader<String, Integer, ReleasableList<WdFile>>(
				this, true) {
			@Override
			protected void onPostExecute(ReleasableList<WdFile> result) {
				// A null or empty result hides the list, shows a not-found toast and reopens the
				// search dialog so the user can try again.
				if (result != null && result.size() > 0) {
					mListViewLinearLayout.setVisibility(View.VISIBLE);
					mWdFileAdapter.setWdFiles(result);
					mWdFileAdapter.notifyDataSetChanged();
				} else {
					mListViewLinearLayout.setVisibility(View.GONE);
					mWdFileAdapter.setWdFiles(null);
					Toast.makeText(SearchActivity.this,
							mResources.getString(R.string.search_not_found),
							Toast.LENGTH_SHORT).show();
					SearchActivity.this.onSearchRequested();
				}
			}

			@Override
			protected void onCancelled() {
				// Reopens the dialog so a cancelled search still leaves a way to enter a new
				// query.
				SearchActivity.this.onSearchRequested();
				super.onCancelled();
			}

			@Override
			protected ReleasableList<WdFile> doInBackground(String... params) {
				try {
					if (query != null && query.length() != 0) {
						Device device = DeviceManager.getInstance()
								.getHostDevice();
						// A missing device or file system returns null, which ends in the
						// not-found path.
						if (device == null) {
							return null;
						}
						WdFileSystem wdFileSystem = mWdFileManager
								.getWdFileSystem(device);
						if (wdFileSystem == null) {
							return null;
						}
						WdFile parent = wdFileSystem.getCurrentFolder();
						// On a landscape pad at the root, search in the current child folder instead.
						if (parent.isRoot() && isLandscapePad()) {
							wdFileSystem = mWdFileManager.getWdFileSystem((Device)null);
							WdFile childFolder = wdFileSystem.getCurrentChildFolder();
							// With no current child folder the search stays at the root.
							if (childFolder != null) {
								parent = childFolder;
							}
						}
						// The search itself runs through the device agent of the folder's own
						// device.
						ReleasableList<WdFile> wdFiles = mWdFileManager
								.getDeviceAgent(parent.getDevice())
								.getSearchResultList(parent, query);
						if (wdFiles == null) {
							return null;
						}
						// Only lists that are not paged are sorted here; a PageList keeps its own
						// order. setWdFiles sorts non-paged lists again with
						// currentCloudComparator before they are shown.
						if (!(wdFiles instanceof PageList<?>)) {
							CompareUtils.sort(wdFiles,
									CompareUtils.SEARCH_WDFILE_NAME_COMPARATOR);
						}
						return wdFiles;
					}
				} catch (ResponseException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return null;
			}
		};
		loader.execute();
	}

	/**
	 * Reads the file from the row view's tag set in getView, not from the position. Folders are
	 * loaded into MyDeviceActivity's file system view, and files are opened after setCurrentAction
	 * with -1. The screen finishes only when that activity exists and the tag holds a file; a
	 * ResponseException is logged and leaves the screen open.
	 */
	public void onItemClick(final AdapterView<?> parent, final View v,
			final int position, final long id) {
		try {
			MyDeviceActivity mydeviceActivity = mApplication
					.getMyDeviceActivity();
			if (mydeviceActivity != null) {
				WdFile wdFile = (WdFile) v.getTag();
				if (wdFile != null) {
					if (wdFile.isFolder) {
						mydeviceActivity.loadCloudFileSystem(true, false,
								wdFile);
					} else {
						mydeviceActivity.setCurrentAction(
								wdFile,
								-1);
						mydeviceActivity.openWdFile(wdFile);
					}					
					SearchActivity.this.finish();
				}
			}
		} catch (ResponseException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch closes the screen and is consumed when the list is gone or has no rows;
		// otherwise it goes to the default handling.
		if (mListView != null
				&& (mListView.getVisibility() == View.GONE || (mListView
						.getVisibility() == View.VISIBLE && mListView.getCount() <= 0))) {
			SearchActivity.this.finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Holds the current result list and counts as one of its holders: it acquires each new list
	 * and releases the one it replaces. For a PageList it also listens for size changes.
	 */
	public class SearchWdFileListAdapter extends BaseAdapter implements
			PageListChangeListener {
		private ReleasableList<WdFile> mWdFiles;

		public int getCount() {
			List<WdFile> wdFiles = getWdFiles();
			return wdFiles == null ? 0 : wdFiles.size();
		}

		public WdFile getItem(final int pos) {
			List<WdFile> wdFiles = getWdFiles();
			return wdFiles == null ? null : wdFiles.get(pos);
		}

		/**
		 * Every row reports id 0.
		 */
		public long getItemId(final int pos) {
			return 0;
		}

		public View getView(final int position, final View convertView_,
				final ViewGroup viewGroup) {
			View convertView = convertView_;
			try {
				WdFile wdFile = this.getItem(position);
				// A position with no item yields a null view.
				if (wdFile == null) {
					return null;
				}
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) SearchActivity.this
							.getBaseContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.search_list_item,
							null);
				}
				// Every row, reused or new, gets the fixed height from mydevice_item_height.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, (int) SearchActivity.this
								.getBaseContext().getResources()
								.getDimension(R.dimen.mydevice_item_height)));
				// onItemClick reads this tag to find the tapped file.
				convertView.setTag(wdFile);

				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.search_wdfile_icon);
				if (wdFile.isFolder) {
					imageView
							.setImageResource(R.layout.listview_item_folder_selector);
				} else {
					int resourceId = MimeTypeUtils.getMimeResourceId(
							SearchActivity.this.getBaseContext(),
							wdFile.fullPath);
					// When the MIME lookup gives the unknown icon, the icon comes from another
					// installed app that can handle the path.
					if (resourceId != R.drawable.ic_mm_unknown) {
						imageView.setImageResource(resourceId);
					} else {
						Drawable drawable = MimeTypeUtils
								.getIconFromThirdApplication(
										SearchActivity.this.getBaseContext(),
										new File(wdFile.fullPath));
						imageView.setImageDrawable(drawable);
					}
				}

				SelectedTextView textView = (SelectedTextView) convertView
						.findViewById(R.id.search_wdfile_name);
				textView.setText(wdFile.name);

				SelectedTextView textView_info = (SelectedTextView) convertView
						.findViewById(R.id.search_wdfile_info);
				// modifiedDate is in seconds; multiplying by the long 1000L gives the milliseconds
				// Date expects without int overflow, so 1,000,000 becomes 1,000,000,000 ms.
				textView_info.setText(SimpleDateFormat.getDateTimeInstance(
						SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(
						new Date(wdFile.modifiedDate * 1000L)));
			} catch (final Exception e) {
				// Errors are logged and the view is returned even if only part of it was filled
				// in.
				Log.e("WdFileAdapter", e.getMessage(), e);
			}
			return convertView;
		}

		/**
		 * Matches each given file by fullPath; nothing happens when the current list is null or
		 * empty.
		 */
		public void removeList(List<WdFile> wdFiles) {
			if (mWdFiles != null && !mWdFiles.isEmpty()) {
				for (WdFile wdFile : wdFiles) {
					mWdFiles.remove(findWdActivityItem(wdFile.fullPath));
				}
				notifyDataSetChanged();
			}
		}

		public void removeItem(WdFile files) {
			mWdFiles.remove(findWdActivityItem(files.fullPath));
			notifyDataSetChanged();
		}

		/**
		 * Returns the last item whose fullPath equals the argument, or null if none does.
		 */
		private WdFile findWdActivityItem(final String fullpath) {
			WdFile findedItem = null;
			if (mWdFiles != null && !mWdFiles.isEmpty()) {
				for (WdFile item : mWdFiles) {
					if (item.fullPath.equals(fullpath)) {
						findedItem = item;
					}
				}
			}
			return findedItem;
		}

		synchronized public ReleasableList<WdFile> getWdFiles() {
			return mWdFiles;
		}

		/**
		 * Swaps in a new list. A non-empty, non-paged list is sorted first. The old list's
		 * contents are cleared in both branches, then mWdFiles takes the argument, null included.
		 * The listener moves from the old list to the new, the new list is acquired, and the old
		 * one is released last, even if a step fails. For example, search() calls this with null:
		 * the old list is cleared, unregistered and released, and mWdFiles becomes null.
		 */
		synchronized public void setWdFiles(ReleasableList<WdFile> wdFiles) {
			ReleasableList<WdFile> oldWdFiles = mWdFiles;
			if (wdFiles != null && wdFiles.size() > 0) {
				if (!(wdFiles instanceof PageList<?>)) {
					CompareUtils.sort(wdFiles,
							CompareUtils.currentCloudComparator);
				}
				if (mWdFiles != null) {
					mWdFiles.clear();
				}
				mWdFiles = wdFiles;
			} else {
				if (mWdFiles != null) {
					mWdFiles.clear();
				}
			}
			try {
				removePageListChangeListener(oldWdFiles);
				synchronized (this) {
					mWdFiles = wdFiles;
				}
				if (mWdFiles != null) {
					mWdFiles.acquire();
				}
				notifyDataSetChanged();
			} finally {
				addPageListChangeListener(mWdFiles);
				if (oldWdFiles != null) {
					oldWdFiles.release();
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public void onSizeChanged(PageList<?> pageList, int newSize) {
			List<WdFile> wdFiles = getWdFiles();
			if (wdFiles == pageList) {
				Log.d(TAG, ">> pageList.newSize >> " + newSize);
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							SearchWdFileListAdapter.this.notifyDataSetChanged();
						} catch (Exception e) {
							Log.i(TAG, e.getMessage(), e);
						}
					}
				});
			}
		}

		private void addPageListChangeListener(List<?> list) {
			if (list != null && list instanceof PageList<?>) {
				((PageList<?>) list).addPageListChangeListener(this);
			}
		}

		private void removePageListChangeListener(List<?> list) {
			if (list != null && list instanceof PageList<?>) {
				((PageList<?>) list).removePageListChangeListener(this);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Works out the helper's free-row count again for the new configuration and redraws the
		// rows.
		if (mWdFileAdapter != null && mListViewHelper != null) {
			int n = 14 - mWdFileAdapter.getCount();
			if (n < 0)
				n = 0;
			mListViewHelper.setItemCount(n);
			mWdFileAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCancel() {
		// Uses the same empty-list test as onTouchEvent, so a cancelled dialog closes the screen
		// only when no results are listed.
		if (mListView != null
				&& (mListView.getVisibility() == View.GONE || (mListView
						.getVisibility() == View.VISIBLE && mListView.getCount() <= 0))) {
			SearchActivity.this.finish();
		}
	}
}
