/*
 * Backs an expandable list of albums. Each group row is an album MusicInfo, and its children are
 * the songs held at the same index of a parallel children list. Callers fill the two lists through
 * the lazily created getters or replace them with the setters, then notify. The list view reads
 * counts and rows through the BaseExpandableListAdapter callbacks. Group rows show album art from
 * a PNG in the download directory, or a random color block when no such file exists, plus the name
 * and artist. Child rows show only the song name.
 */
package com.selrovik.wd2go.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.ui.widget.MusicTextView;
import com.selrovik.wd2go.ui.widget.phototouchbrowser.ThumbnailUtils;
import com.selrovik.wd2go.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AlbumsAdapter extends BaseExpandableListAdapter {
	private static final String tag = Log.getTag(AlbumsAdapter.class);

	private List<MusicInfo> mAlbums;
	/**
	 * Index i of this list holds the songs of album i in mAlbums. The two lists must stay the same
	 * length, because getChildrenCount and getChild index one list by a position taken from the
	 * other.
	 */
	private List<List<MusicInfo>> mAlbumChildren;
	private Activity mActivity;
	/**
	 * Base context of the activity, used to get the layout inflater and dimension resources.
	 */
	private Context  mContext;

	public AlbumsAdapter(Activity activity) {
		this.mActivity = activity;
		this.mContext = this.mActivity.getBaseContext();
	}

	/**
	 * Never returns null: a missing list is replaced by an empty one stored in the field, so
	 * callers can add to the returned list in place.
	 */
	public List<MusicInfo> getAlbums() {
		if (null == mAlbums) {
			mAlbums = new ArrayList<MusicInfo>();
		}
		return mAlbums;
	}

	public void setAlbums(List<MusicInfo> albums) {
		this.mAlbums = albums;
	}

	public List<List<MusicInfo>> getAlbumChildren() {
		if (null == mAlbumChildren) {
			mAlbumChildren = new ArrayList<List<MusicInfo>>();
		}
		return mAlbumChildren;
	}

	public void setAlbumChildren(List<List<MusicInfo>> albumChildren) {
		this.mAlbumChildren = albumChildren;
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return this.getAlbums().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws IndexOutOfBoundsException when the children list has fewer entries than the
		// albums list.
		return this.getAlbumChildren().get(groupPosition).size();
	}

	@Override
	public MusicInfo getGroup(int groupPosition) {
		return this.getAlbums().get(groupPosition);
	}

	@Override
	public MusicInfo getChild(int groupPosition, int childPosition) {
		return this.getAlbumChildren().get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves, so a group's id follows its current place in mAlbums.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child id is only its index within its group, so children of different groups share
		// ids.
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

			// A null album entry yields a null row view.
			if (model == null) {
				return null;
			} else {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) this.mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(
							R.layout.album_list_group_item, null);
				}
				// Inflating with a null parent drops the layout root's own parameters, so every
				// bind sets full width and the fixed item height explicitly.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, (int) this.mContext
								.getResources().getDimension(
										R.dimen.mydevice_item_height)));
				convertView.setTag(model);

				ImageView albumIcon = (ImageView)convertView.findViewById(R.id.album_icon);
				Random r = new Random();
				// album art is cached in the download dir as "<name>-<artist>-<album>.png"; otherwise use a random color
				File fileAlbumImg = new File(WdActivityManagerImpl.getInstance().getDownloadDir(), model.getName()+"-"+model.getArtist()+"-"+model.getAlbum()+".png");
				// String concatenation turns a null field into the text null. For example, name X,
				// artist Y and album Z map to X-Y-Z.png, and a missing artist maps to
				// X-null-Z.png.
				if (fileAlbumImg != null && fileAlbumImg.exists()) {
					albumIcon.setBackgroundDrawable(new BitmapDrawable(
							ThumbnailUtils.getOriginalBitmap(fileAlbumImg)));
				} else {
					// nextInt(255) yields 0 to 254 per channel. A new color is picked on every
					// bind, so a row without art can change color when it is rebound.
					albumIcon.setBackgroundColor(Color.rgb(r.nextInt(255), r.nextInt(255), r.nextInt(255)));
				}

				MusicTextView tview = (MusicTextView) convertView
						.findViewById(R.id.album_name);
				tview.setText( model.getName() );
				tview = (MusicTextView) convertView.findViewById(R.id.album_artist);
				// The artist line is removed when the artist is null or empty. It is set visible
				// again otherwise, because a recycled view may still carry GONE from an earlier
				// row.
				if (null == model.getArtist() || model.getArtist().length() <= 0) {
					tview.setVisibility(View.GONE);
				} else {
					tview.setText(model.getArtist());
					tview.setVisibility(View.VISIBLE);
				}

				return convertView;
			}
		} catch (Exception e) {
			// Any failure while binding is logged and the view as far as it got is returned, which
			// is null if inflation itself failed on a fresh row.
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
					convertView = inflater.inflate(R.layout.album_list_child_item, null);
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
