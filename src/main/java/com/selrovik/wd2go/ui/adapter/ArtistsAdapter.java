/*
 * Backs an expandable list of artists. Each group is a MusicInfo whose artist name heads the row,
 * and its children are the songs held at the same index of a parallel children list. Lists are
 * filled through the lazily created getters or swapped with the setters, and the list view reads
 * them through the BaseExpandableListAdapter callbacks. Rows are inflated once, recycled, and
 * given a fixed height on every bind.
 */
package com.selrovik.wd2go.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.ui.widget.MusicTextView;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ArtistsAdapter extends BaseExpandableListAdapter {
	private static final String tag = Log.getTag(ArtistsAdapter.class);

	private List<MusicInfo> mArtists;
	/**
	 * Entry i holds the songs of artist i in mArtists. Both lists must have the same length, or
	 * getChildrenCount and getChild fail for the extra groups.
	 */
	private List<List<MusicInfo>> mArtistChildren;
	private Activity mActivity;
	private Context  mContext;

	public ArtistsAdapter(Activity activity) {
		this.mActivity = activity;
		this.mContext = this.mActivity.getBaseContext();
	}

	/**
	 * Never returns null: an empty list is created and stored on first use, so callers can fill it
	 * in place.
	 */
	public List<MusicInfo> getArtists() {
		if (null == mArtists) {
			mArtists = new ArrayList<MusicInfo>();
		}
		return mArtists;
	}

	public void setArtists(List<MusicInfo> artists) {
		this.mArtists = artists;
	}

	public List<List<MusicInfo>> getArtistChildren() {
		if (null == mArtistChildren) {
			mArtistChildren = new ArrayList<List<MusicInfo>>();
		}
		return mArtistChildren;
	}

	public void setArtistChildren(List<List<MusicInfo>> artistChildren) {
		this.mArtistChildren = artistChildren;
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return this.getArtists().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws IndexOutOfBoundsException when groupPosition has no matching children list.
		return this.getArtistChildren().get(groupPosition).size();
	}

	@Override
	public MusicInfo getGroup(int groupPosition) {
		return this.getArtists().get(groupPosition);
	}

	@Override
	public MusicInfo getChild(int groupPosition, int childPosition) {
		return this.getArtistChildren().get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are just positions in mArtists.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child id is its index inside its own group only, so children under different artists
		// share ids.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		try {
			final MusicInfo model = this.getGroup(groupPosition);

			// A null group entry yields a null view.
			if (model == null) {
				return null;
			} else {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) this.mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.artist_list_group_item, null);
				}
				// The view is inflated without a parent, so the full-width, fixed-height list
				// parameters are applied here on each bind.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, (int) this.mContext
								.getResources().getDimension(
										R.dimen.mydevice_item_height)));
				convertView.setTag(model);

				MusicTextView tview = (MusicTextView) convertView.findViewById(R.id.artist_name);
				// The group row shows getArtist of the entry, not getName.
				tview.setText(model.getArtist());

				return convertView;
			}
		} catch (Exception e) {
			// Failures are logged and the partly bound or recycled view is returned, which is null
			// if inflation failed.
			Log.e(tag, e.getMessage(), e);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		try {
			final MusicInfo model = this.getChild(groupPosition, childPosition);

			if (model == null) {
				return null;
			} else {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) this.mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.artist_list_child_item, null);
				}
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, (int) this.mContext
								.getResources().getDimension(
										R.dimen.mydevice_item_height)));
				convertView.setTag(model);

				MusicTextView tview = (MusicTextView) convertView.findViewById(R.id.song_name);
				tview.setText( model.getName() );

				return convertView;
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
