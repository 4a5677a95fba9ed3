/*
 * Extends the base gallery host with access to the media list, action bar, state manager and
 * download manager.
 */
package com.selrovik.wd2go.photoviewer.app;

import com.selrovik.wd2go.model.MediaList;
import com.selrovik.wd2go.ui.widget.actionbar.ActionBarHelper;

public interface GalleryInterface extends BaseGalleryInterface {
	MediaList getMediaList();
	void setMediaList(MediaList mediaList);
	ActionBarHelper getActionBarHelper();
	StateManager getStateManager();
	DownloadMediaTaskManager getDownloadMediaTaskManager();
}
