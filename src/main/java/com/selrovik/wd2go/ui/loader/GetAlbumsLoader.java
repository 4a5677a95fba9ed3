/*
 * Loads the album list and each album's tracks from the database agent, then gives both to the
 * AlbumsAdapter passed to execute. doInBackground keeps the adapter and fills mAlbums and
 * mAlbumChildren in step, so entry i of the children list belongs to album i. onPostExecute pushes
 * both lists to the adapter and refreshes it only when the background step returned true.
 */
package com.selrovik.wd2go.ui.loader;

import android.app.Activity;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.ui.adapter.AlbumsAdapter;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GetAlbumsLoader extends AsyncLoader<AlbumsAdapter, Integer, Boolean>{

	private static final String tag = Log.getTag(GetAlbumsLoader.class);
	
	// input
	private AlbumsAdapter mAdapter;
	// output
	private List<MusicInfo> mAlbums;
    private List<List<MusicInfo>> mAlbumChildren;
	
	public GetAlbumsLoader(Activity activity) {
		super(activity, false);
		setShowProgress(false);
	}

	@Override
	protected Boolean doInBackground(AlbumsAdapter... params) {
		 // The adapter must be the first execute argument; this read sits outside the try, so a
		 // call with no arguments throws here instead of returning false.
		 mAdapter = params[0];
		 try {
			 mAlbums = mWdFileManager.getDatabaseAgent().getAlbums();
			 // A null or empty album list ends the load with false, so onPostExecute leaves the
			 // adapter's current data untouched.
			 if (mAlbums == null || mAlbums.size() <= 0) {
	            return false;
	        }
	        mAlbumChildren = new ArrayList<List<MusicInfo>>();
	        // One children query per album, added in album order to keep the two lists
	        // index-aligned.
	        for(MusicInfo album : mAlbums){
	            List<MusicInfo> children =  mWdFileManager.getDatabaseAgent().getAlbumChildren(album.getAlbum());
	            mAlbumChildren.add(children);
	        }
	        if (mAlbumChildren.size() <= 0){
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
			mAdapter.setAlbums(mAlbums);
			mAdapter.setAlbumChildren(mAlbumChildren);
            mAdapter.notifyDataSetChanged();
		}
	}

}
