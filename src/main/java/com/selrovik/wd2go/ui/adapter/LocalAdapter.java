/*
 * Lists WdActivity items in FileItemView rows for a MyDeviceActivity tab. It tracks the selected
 * row by path in mLastSelectionPath and whether that row is playing in mPlayed. As
 * LoadMoreDataListener for the MediaList built in getOpenUriList, it takes setSelection and
 * updateMusicPlayState callbacks, which repaint the affected rows and notify the list. getView
 * asks the activity for edit mode, busy state and edit selection every time it draws a row.
 * getClippeds, setClippeds and getOpenUriList use the adapter's lock when they read or replace the
 * list.
 */
package com.selrovik.wd2go.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.media.listener.LoadMoreDataListener;
import com.selrovik.wd2go.model.CloudMediaData;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.fragment.DownloadFragment;
import com.selrovik.wd2go.ui.widget.FileItemView;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalAdapter extends BaseAdapter implements LoadMoreDataListener {
	private static final String tag = Log.getTag(LocalAdapter.class);
	private List<WdActivity> mClippeds;
	private WdActivity mCurrentClipped;
	/**
	 * Starts true, so the first getTabChangeLoad after construction returns true.
	 */
	private boolean mChanged = true;
	private MediaList mList = null;
	/**
	 * Path of the highlighted row, null when none; mPlayed tells whether that item is currently
	 * playing.
	 */
	String mLastSelectionPath = null;
	boolean mPlayed = false;
	private MyDeviceActivity mMyDeviceActivity;
	private DownloadFragment downloadFragment;

	public LocalAdapter(MyDeviceActivity myDeviceActivity, DownloadFragment downloadFragment) {
		mMyDeviceActivity = myDeviceActivity;
		this.downloadFragment = downloadFragment;
	}

	@Override
	public int getCount() {
		List<WdActivity> clips = getClippeds();

		if (clips == null) {

			return 0;
		} else {

			return clips.size();
		}
	}

	@Override
	public WdActivity getItem(int position) {
		List<WdActivity> clips = getClippeds();
		if (clips == null) {
			return null;
		} else {
			return clips.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes recycled views are FileItemViews created by this method.
		FileItemView fileItemView = (FileItemView) convertView;
		try {
			if (fileItemView == null) {
				fileItemView = new FileItemView(mMyDeviceActivity, true);// true isLocalTab

			}

			WdActivity clipped = getItem(position);

			boolean isEditing = mMyDeviceActivity.getEditEnable();
			if (clipped == null) {
				Log.i(tag, "clipped wdfile is null for position:" + position);

				fileItemView.reset(isEditing);

				return fileItemView;
			}
			boolean isListBusy = mMyDeviceActivity.isListBusy();

			fileItemView.setClipped(clipped, isListBusy, isEditing);

			//init select status 
			fileItemView.updateEditingSelectStatus(false);
			fileItemView.updateSelectStatus(false, false);

			// While the list is busy, only the rotate view is reset; type, icon and selection are
			// left untouched.
			if (!isListBusy) {

				if (clipped.isLocalFile()) {
					clipped.activityType = "Local";
				} else {
					clipped.activityType = "Sync";
				}

				// No activity icon is set for canceled, local link-broken or deleted-download
				// items.
				if (clipped.status != GlobalConstant.WdActivityStatus.CANCELED && clipped.status != GlobalConstant.WdActivityStatus.LINK_BREAK_LOCAL && clipped.status != GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS) {
					fileItemView.setActivityIcon(clipped.activityType);
				}

				if (isEditing) {
					boolean updateStatus = mMyDeviceActivity.isLocalSelect(clipped);
					fileItemView.updateRotateView(updateStatus);
					fileItemView.updateEditingSelectStatus(updateStatus);

				} else {
					
					fileItemView.resetRotateView();
					
					// The row is highlighted only when its path equals the last selection and the
					// fragment still accepts it.
					fileItemView.updateSelectStatus(clipped.fullPath.equals(mLastSelectionPath) && downloadFragment.verifySelection(clipped), mPlayed);
				}

			} else {

				fileItemView.resetRotateView();
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

		// Called after every row is drawn; its return value is not used.
		mMyDeviceActivity.isDownLoadWorking();

		return fileItemView;
	}

	public WdActivity getCurrentWdActivity(int position) {
		WdActivity ret = null;
		MediaList list = mMyDeviceActivity.getWdApplication().getPlayList();
		if (list != null) {
			// -1 means the play list's current index; the item comes from the application's play
			// list, not from mClippeds.
			if (position == -1) {
				position = list.getCurrentIndex();
			}

			ret = list.getData(position).getWdActivity();
		}

		return ret;
	}

	public void removeList(List<WdActivity> list) {
		if (null != mClippeds && !mClippeds.isEmpty()) {
			for (WdActivity acticity : list) {
				// If no row has that path, findClippedItem returns null and nothing matching is
				// removed.
				WdActivity at = findClippedItem(acticity.fullPath);
				mClippeds.remove(at);
			}
			notifyDataSetChanged();
		}
	}

	public void removeItem(WdActivity activity) {
		mClippeds.remove(findClippedItem(activity.fullPath));
		notifyDataSetChanged();

	}

	private WdActivity findClippedItem(String fullPath) {
		WdActivity ret = null;
		if (null != mClippeds && !mClippeds.isEmpty()) {
			for (WdActivity wdFile : mClippeds) {
				// The loop does not stop on a match, so with duplicate paths the last one is
				// returned.
				if (wdFile.fullPath.equals(fullPath)) {
					ret = wdFile;
				}
			}
		}
		return ret;
	}

	public synchronized List<WdActivity> getClippeds() {
		return mClippeds;
	}

	public MediaList getOpenUriList(WdFileManager servicce, int openType, String openPath) {
		synchronized(this){
			// On an empty list null is returned and mList keeps its previous value.
			if (mClippeds == null || mClippeds.size() == 0 || mClippeds.isEmpty()) {
				return null;
			} else {

				mList = new MediaList(servicce, openType, mMyDeviceActivity, this);
				CloudMediaData currentMeidaData = null;
				List<MediaData> list = new ArrayList<MediaData>();
				for (WdActivity activity : mClippeds) {

					String mimeType = MimeTypeUtils.getMimeType(activity.fullPath);
					boolean isAccept = true;

					// Only items with the requested open type are kept; images must be a built-in
					// or supported raw type, audio must suit the OS version, and any other
					// matching type is accepted.
					if (openType == MimeTypeUtils.getOpenType(mimeType)) {
						if (MimeTypeUtils.isImage(mimeType)) {
							// only accept images of a built-in or raw type the media crawler supports
							if (MimeTypeUtils.isAndroidBuildInImageType(activity.fullPath) || MimeTypeUtils.isMediaCrawlerSupportedRawImageType(activity.fullPath)) {
								isAccept = true;
							} else {
								isAccept = false;
							}
						} else if (MimeTypeUtils.isAudio(mimeType)) {
							// skip audio types the current OS version cannot play
							if (mMyDeviceActivity.isJellyBeanOrAbove()) {
								isAccept = MimeTypeUtils.isJellyBeanOrAboveSupportAudioType(activity.fullPath);
							} else {
								isAccept = MimeTypeUtils.isMP3(activity.fullPath);
							}
						}

						if (isAccept) {
							CloudMediaData multimedia = new CloudMediaData(activity, mimeType);

							// This is an exact, case-sensitive match, whereas setSelection
							// compares paths ignoring case.
							if (activity.fullPath.equals(openPath)){
								currentMeidaData = multimedia;
							}
							list.add(multimedia);
						}
					}
				}

				mList.setList(list);

				// If openPath matched no accepted item, the MediaList's current index is left as
				// it is.
				if (currentMeidaData != null) {
					mList.setCurrentIndex(currentMeidaData);
				}
			}
			return mList;
		}
	}

	public synchronized void setClippeds(List<WdActivity> clippeds) {
		mClippeds = clippeds;
		notifyDataSetChanged();
	}

	public synchronized WdActivity getCurrentClipped() {
		return mCurrentClipped;
	}

	public synchronized void setCurrentClipped(WdActivity currentClipped) {
		mCurrentClipped = currentClipped;
	}

	public void setTabChangeLoad(boolean on) {
		mChanged = on;
	}

	/**
	 * One-shot flag: after setTabChangeLoad(true) the first call returns true and the next returns
	 * false.
	 */
	public boolean getTabChangeLoad() {
		boolean ret = mChanged;

		mChanged = false;

		return ret;
	}

	@Override
	public void setSelection(int position) {
		WdActivity clipped = getCurrentWdActivity(position);
		// Nothing changes unless the item exists, has an id and is accepted by the fragment.
		if (clipped != null && clipped.id != null && downloadFragment.verifySelection(clipped)) {
			if (mLastSelectionPath != null) {
				// getItemView can return null when the old row is not on screen; that row is then
				// repainted by notifyDataSetChanged below.
				FileItemView oldSelectedItemView = (FileItemView) mMyDeviceActivity.getItemView(FileUtils.generateWdFileItemId(mLastSelectionPath));

				if (oldSelectedItemView != null) {
					oldSelectedItemView.updateSelectStatus(false, false);
					oldSelectedItemView.invalidate();
				}
			}
			ListView lv = mMyDeviceActivity.getListView();

			if(lv !=null){
				// Scrolls to the first row whose path matches, ignoring case.
				for (int i = 0; i < getCount(); i++) {

					WdActivity op = getItem(i);

					if (op != null && op.fullPath != null && op.fullPath.equalsIgnoreCase(clipped.fullPath)) {
						lv.smoothScrollToPosition(i);
						break;
					}
				}
			}

			Log.i(tag, "current WdActivity id=" + clipped.id);

			FileItemView itemView = (FileItemView) mMyDeviceActivity.getItemView(FileUtils.generateWdFileItemId(clipped.fullPath));

			mLastSelectionPath = clipped.fullPath;
			// A newly selected item starts as not playing.
			mPlayed = false;

			if (itemView != null) {
				itemView.updateSelectStatus(true, mPlayed);

				itemView.invalidate();
			}

			// Rows not repainted directly pick up the new selection in getView.
			notifyDataSetChanged();

		}
	}

	@Override
	public void updateMusicPlayState(PlayState playState) {
		if (mLastSelectionPath != null) {
			FileItemView oldSelectedItemView = (FileItemView) mMyDeviceActivity.getItemView(FileUtils.generateWdFileItemId(mLastSelectionPath));
			// Only PLAY sets mPlayed; CLOSE also drops the selection, so no row stays highlighted.
			mPlayed = playState == PlayState.PLAY ? true : false;
			if (oldSelectedItemView != null) {
				oldSelectedItemView.updateMusicPlayState(playState);
				oldSelectedItemView.invalidate();
			}

			if (playState == PlayState.CLOSE) {
				mLastSelectionPath = null;
			}
		}
	}

	@Override
	public MediaList fetchMoreData(int count) {
		// No paging is done; the listener never supplies more data.
		return null;
	}

	public void setLastSelectFullPath(int position) {
		WdActivity clipped = getCurrentWdActivity(position);
		// Only the path is recorded; no row is repainted until the next getView.
		if (clipped != null && clipped.fullPath != null) {
			mLastSelectionPath = clipped.fullPath;
		}
	}

	public void cleanSelection() {
		if (mLastSelectionPath != null) {

			FileItemView fileItemView = (FileItemView) mMyDeviceActivity.getItemView(FileUtils.generateWdFileItemId(mLastSelectionPath));

			if (fileItemView != null) {
				fileItemView.updateSelectStatus(false, false);
				fileItemView.invalidate();
			}

			mLastSelectionPath = null;
			// Notify so rows that were not on screen lose the highlight when redrawn.
			notifyDataSetChanged();
		}
	}

}
