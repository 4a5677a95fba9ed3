/*
 * Callback a paged media list calls to load more items, move its selection and show music playback
 * state.
 */
package com.selrovik.wd2go.media.listener;

import com.selrovik.wd2go.model.MediaList;

public interface LoadMoreDataListener {
    public static enum PlayState{PLAY,PAUSE,CLOSE};
	
	public MediaList fetchMoreData(int page);
	public void setSelection(int position);
	public void updateMusicPlayState(PlayState playState);
}
