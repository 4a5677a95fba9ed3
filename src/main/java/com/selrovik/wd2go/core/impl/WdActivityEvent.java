/*
 * Base for the progress events of a running WdActivityTask. On construction it looks up the
 * activity's group folder and walks the parent chain up to the root through the DatabaseAgent.
 * Prepare and completed events save the activity and notify the listener unless the subclass's
 * pleaseStop returns true. release writes the collected ancestors back unless the event was marked
 * completed.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class WdActivityEvent {
	protected static final String tag = Log.getTag(WdActivityEvent.class);
	protected static final long TIMEOUT = 1L * 1000;
	protected List<WdActivity> mParentFolders;
	protected WdActivity mGroupFolder;
	protected long mLastUpdate = System.currentTimeMillis();
	protected final WdActivityTask mWdActivityTask;
	protected WdProgressBarListener mWdProgressBarListener;
	protected DatabaseAgent mDatabaseAgent;
	protected volatile boolean isCompleted = false;

	public WdActivityEvent(WdActivityTask activityTask,
			DatabaseAgent databaseAgent, WdProgressBarListener listener) {
		mWdActivityTask = activityTask;
		mWdProgressBarListener = listener;
		mDatabaseAgent = databaseAgent;
		// With no database agent, the group folder and parent list stay null, which also keeps
		// release from calling the agent.
		if(mDatabaseAgent == null){
			return;
		}
		WdActivity curFolder = mWdActivityTask.mWdActivity;
		mGroupFolder = mDatabaseAgent.getWdActivityById(
				curFolder.getDevice(), curFolder.groupId);
		if (curFolder.isRoot()) {
			return;
		}
		// For an activity two levels below the root, the loop adds its parent and then the root,
		// then stops. A failed lookup ends the walk early and leaves a partial list.
		do {
			if (mParentFolders == null) {
				mParentFolders = new ArrayList<WdActivity>();
			}
			curFolder = mDatabaseAgent.getWdActivityById(
					curFolder.getDevice(), curFolder.parentId);
			if(curFolder == null){
				return;
			}
			mParentFolders.add(curFolder);
			
		} while (!curFolder.isRoot());
	}

	public void onPrepareEvent() {
		if (pleaseStop()) {
			return;
		}
		WdActivity wdActivity = mWdActivityTask.mWdActivity;
		if(mDatabaseAgent != null){
			mDatabaseAgent.update(wdActivity);
		}
		mWdProgressBarListener.onPrepare(wdActivity);
	}

	public void onCompletedEvent(WdActivity activity) {
		Log.i(tag, "onCompletedEvent -> father ->"+ activity);
		if (pleaseStop()) {
			return;
		}
		if(mDatabaseAgent != null){
			mDatabaseAgent.update(activity);
		}
		mWdProgressBarListener.onCompleted(activity);
	}
	
	abstract public boolean onProgressEvent(WdActivity child, long byteTransferred);

	abstract public boolean pleaseStop();
	
	/**Updates the parent folders if not completed, then clears them.**/
	public void release() {
		if (mParentFolders != null) {
			if (!isCompleted) {
				for (WdActivity folder : mParentFolders) {
					Log.d(tag, "release folder->" + folder);
					mDatabaseAgent.update(folder);
				}
			}
			// Clearing the list means a second release call writes nothing.
			mParentFolders.clear();
		}
	}
}
