/*
 * Backs a flat list of song files shown by the music player tab. The constructor seeds the list
 * from the application's play list. Later, setWdFiles swaps in a new ReleasableList, acquiring the
 * new list and releasing the old one. When the new list is a PageList, setWdFiles registers this
 * adapter as its listener, so onSizeChanged can refresh the view on the UI thread. removeItem and
 * removeList delete entries by matching fullPath and then notify. getWdFiles and setWdFiles share
 * the adapter's lock.
 */
package com.selrovik.wd2go.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.selrovik.musicplayer.MusicPlayerTabActivity;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.pagelist.PageList;
import com.selrovik.wd2go.pagelist.PageListChangeListener;
import com.selrovik.wd2go.ui.widget.MusicTextView;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;

import java.util.List;

public class SongsAdapter extends BaseAdapter implements PageListChangeListener {
	private final static String TAG = Log.getTag(SongsAdapter.class);
	
	private ReleasableList<WdFile> mWdFiles;
    private Context mContext;
    private MusicPlayerTabActivity mActivity;

    /**
     * Each play-list entry contributes the WdFile of its activity. The list is created on the
     * first entry, passing that entry's fullPath to ArrayReleasableList. An empty or missing play
     * list leaves mWdFiles null, which getCount reports as 0.
     */
    public SongsAdapter(MusicPlayerTabActivity activity) {
    	this.mActivity = activity;
    	this.mContext = this.mActivity.getBaseContext();
    	MediaList pmList = this.mActivity.getWdApplication().getPlayList();
    	if ( (null != pmList) && (null != pmList.getList()) && (pmList.getList().size() > 0) ) {
    		for(MediaData one : pmList.getList()) {
    			if ( null == mWdFiles ) {
    				mWdFiles = 
	    		new OrionDeviceAgent.ArrayReleasableList<WdFile>(one.getWdActivity().fullPath);
	    		}
    			mWdFiles.add(one.getWdActivity().getWdFile());
    		}
    	}
    }

    public int getCount() {
    	List<WdFile> items = this.getWdFiles();
        return (items == null ? 0 : items.size());
    }

    public WdFile getItem(int position) {
    	List<WdFile> items = this.getWdFiles();
        return (items == null ? null : items.get(position));
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
        	
        	WdFile model = getItem(position);
            if (model == null) {
                return null;
            }
            
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.song_list_item, null);
            }
            // Inflated without a parent, so each bind sets full width and the fixed item height.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, (int) mContext
                            .getResources().getDimension(
                                    R.dimen.mydevice_item_height)));
            convertView.setTag(model);
            
            MusicTextView tview = (MusicTextView) convertView.findViewById(R.id.song_name);
        	tview.setText(model.name);
        	tview = (MusicTextView) convertView.findViewById(R.id.song_artist);
        	// The artist line is always hidden here; only the file name is shown.
        	tview.setVisibility(View.GONE);
            
            return convertView;
        } catch (Exception e) {
            Log.e("WdFileAdapter", e.getMessage(), e);
        }
        return convertView;
    }
    
    public void removeList( List<WdFile> wfs ) {
    	// Nothing happens when the current list is null or empty. Otherwise each file is removed
    	// by path, and the view is notified once after all removals.
    	if ( (null != mWdFiles) && (!this.mWdFiles.isEmpty()) ) {
    		for( WdFile one : wfs ) {
    			this.mWdFiles.remove( this.findWdActivityItem(one.fullPath) );
	    	}
    		this.notifyDataSetChanged();
    	}
    }
    
    public void removeItem( WdFile wa ) {
    	// Unlike removeList, this does not check mWdFiles. It passes whatever findWdActivityItem
    	// returns, which is null when no path matches.
    	this.mWdFiles.remove( this.findWdActivityItem(wa.fullPath) );
		this.notifyDataSetChanged();
    }

    /**
     * Scans the whole list without stopping, so with duplicate paths the last match is returned.
     * Returns null when nothing matches or the list is null or empty.
     */
    private WdFile findWdActivityItem( String fp ) {
    	WdFile match = null;
    	if ( (null != mWdFiles) && (!this.mWdFiles.isEmpty()) ) {
	    	for( WdFile wa : this.mWdFiles ) {
	    		if ( wa.fullPath.equals(fp) ) {
	    			//find it
	    			match = wa;
	    		}
	    	}
    	}
    	return match;
    }

	public synchronized ReleasableList<WdFile> getWdFiles() {
		return mWdFiles;
	}
	
	public void setWdFiles( ReleasableList<WdFile> items ) {
		synchronized (this) {
			// tempWdActivitys holds the list shown before this call; it loses this adapter's
			// listener and is released in finally.
			ReleasableList<WdFile> tempWdActivitys = this.mWdFiles;
			// sort
			if (items == null || items.size() <= 0) {
				// A null or empty input clears the current list in place before the swap below.
				if (this.mWdFiles != null) {
					this.mWdFiles.clear();
				}
			} else {
				// A PageList keeps its own order; any other list is sorted with the current cloud
				// comparator before display.
				if (!(items instanceof PageList<?>)) {
					CompareUtils.sort(items, CompareUtils.currentCloudComparator);
				}
				if (this.mWdFiles != null) {
					this.mWdFiles.clear();
				}
				this.mWdFiles = items;
			}

			try {
				// add pagelistChangeListener
				removePageListChangeListener(tempWdActivitys);
				// The new list, possibly null or empty, becomes current. It takes a hold through
				// acquire, balanced by the release of the old list in finally.
				synchronized (this) {
					this.mWdFiles = items;
				}
				if (null != mWdFiles) {
					mWdFiles.acquire();
				}
				this.notifyDataSetChanged();
			} finally {
				// Runs even if notifying throws, so registering the listener on the current list
				// and releasing the old one are not skipped by that failure.
				addPageListChangeListener(this.mWdFiles);
				if (null != tempWdActivitys) {
					tempWdActivitys.release();
				}
			}
		}
    }

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void onSizeChanged(PageList<?> pageList, int newSize) {
		List<WdFile> items = this.getWdFiles();
		// Reference comparison: events from a page list that is no longer shown are ignored.
		if ((items == pageList)) {
			Log.d(TAG, ">> pageList.newSize >> " + newSize);
			// Posted through runOnUiThread so the notification runs on the activity's UI thread,
			// whatever thread reported the size change.
			this.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						notifyDataSetChanged();
					} catch (Exception e) {
						Log.i(TAG, e.getMessage(), e);
					}
				}
			});
		}
	}

	private void addPageListChangeListener(List<?> items) {
		// Only PageList instances carry listeners; null and other lists are ignored.
		if ((items != null) && (items instanceof PageList<?>)) {
			((PageList<?>) items).addPageListChangeListener(SongsAdapter.this);
		}
	}

	private void removePageListChangeListener(List<?> items) {
		if ((items != null) && (items instanceof PageList<?>)) {
			((PageList<?>) items)
					.removePageListChangeListener(SongsAdapter.this);
		}
	}
}
