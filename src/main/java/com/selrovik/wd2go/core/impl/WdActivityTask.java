/*
 * Abstract unit of work around one WdActivity and its progress listener, whose subclasses do the
 * actual work in execTask. The atomic flags can be set from other threads. Equality and hashing
 * depend only on the activity, so two tasks of the same class for equal activities count as the
 * same task.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WdActivityTask {
	final WdActivity mWdActivity;
	final WdProgressBarListener mWdProgressBarListener;
	final AtomicBoolean isCancelled = new AtomicBoolean(false);
	final AtomicBoolean isProcessingParserTree = new AtomicBoolean(false);
	int mWdActivityCount = 0;
	
	public WdActivityTask(WdActivity WdActivity,
			WdProgressBarListener WdProgressBarListener) {
		mWdActivity = WdActivity;
		mWdProgressBarListener = WdProgressBarListener;
	}

	protected abstract long execTask();
	
	public void preDownloadCheckFileIsExist(OrionDeviceAgent deviceAgent, WdActivity wdActivity)
			throws ResponseException {
		WdFile wdFile = null;
		// A null agent, or a file the device does not return, ends in a 404 ResponseException;
		// otherwise the activity is passed to the found file's verifyAndChangeClipped.
		if(deviceAgent!= null){
			wdFile = deviceAgent.getFile(wdActivity.getWdFile());
		}
		
		if (wdFile == null) {
			throw new ResponseException(404);
		} else {
			wdFile.verifyAndChangeClipped(wdActivity);
		}
	}

	public void checkWdActivityCount(long byteTransferred) {
		// Counts consecutive calls that moved no bytes: three calls with 0 leave the count at 3,
		// and a following call with 512 resets it to 0.
		if (byteTransferred > 0) {
			mWdActivityCount = 0;
		} else {
			mWdActivityCount++;
		}
	}
	
	@Override    
	public int hashCode() {    
	    final int prime = 31;    
	    // A null activity gives 31 * 31 = 961.
	    int result = prime;    
	    result = prime * result   
	    		+ ((mWdActivity == null) ? 0 : mWdActivity.hashCode());
	    return result;    
	}

	@Override    
	public boolean equals(Object obj) {    
	    if (this == obj)    
	        return true;    
	    if (obj == null)    
	        return false;    
	    try{
	    	if (getClass() != obj.getClass())    
	            return false;    
	        WdActivityTask other = (WdActivityTask) obj;    
	        if (mWdActivity == null) {    
	            if (other.mWdActivity != null)    
	                return false;    
	        } else if (!mWdActivity.equals(other.mWdActivity))    
	            return false;
	        	
	    }catch(Exception e){
			Log.e("WdActivityTask", e.getMessage(), e);
		}
	    return true;    
	}    
	
}
