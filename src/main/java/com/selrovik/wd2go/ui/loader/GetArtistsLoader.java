/*
 * Loads the artist list and each artist's tracks from the database agent, then gives both to the
 * ArtistsAdapter passed to execute. doInBackground keeps the adapter and fills mArtists and
 * mArtistChildren in step, so entry i of the children list belongs to artist i. onPostExecute sets
 * both lists on the adapter and refreshes it only when the background step returned true.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.ui.adapter.ArtistsAdapter;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GetArtistsLoader extends AsyncLoader<ArtistsAdapter, Integer, Boolean>{

	private static final String tag = Log.getTag(GetArtistsLoader.class);
	
	// input
	private ArtistsAdapter mAdapter;
	// output
	private List<MusicInfo> mArtists;
	private List<List<MusicInfo>> mArtistChildren;
	
	public GetArtistsLoader(Activity activity) {
		super(activity, false);
		setShowProgress(false);
	}

	@Override
	protected Boolean doInBackground(ArtistsAdapter... params) {
		 // The adapter must be the first execute argument; this read is outside the try, so an
		 // empty argument list throws instead of returning false.
		 mAdapter = params[0];
		 try {
			 mArtists = mWdFileManager.getDatabaseAgent().getArtists();
			 // A null or empty artist list returns false, leaving the adapter's existing data as
			 // it was.
			 if (mArtists == null || mArtists.size() <= 0) {
	            return false;
	        }
			 mArtistChildren = new ArrayList<List<MusicInfo>>();
	        // One children query per artist, appended in artist order so both lists stay
	        // index-aligned.
	        for(MusicInfo artist : mArtists){
	            List<MusicInfo> children =  mWdFileManager.getDatabaseAgent().getArtistChildren(artist.getArtist());
	            mArtistChildren.add(children);
	        }
	        if (mArtistChildren.size() <= 0){
	            return false;
	        }
		 } catch (Exception e) {
			 Log.e(tag, "getAlbums", e);
			 return false;
		 }
	        
	     return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(result && mAdapter != null){
			mAdapter.setArtists(mArtists);
			mAdapter.setArtistChildren(mArtistChildren);
            mAdapter.notifyDataSetChanged();
		}
	}

}
