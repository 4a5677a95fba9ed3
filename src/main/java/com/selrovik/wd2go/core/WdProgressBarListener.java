/*
 * Receives callbacks about a WdActivity as it is prepared, progresses, warns, completes or fails;
 * each returns a boolean.
 */
package com.selrovik.wd2go.core;

import com.selrovik.wd2go.model.WdActivity;

public interface WdProgressBarListener {

	public boolean onCompleted(WdActivity upta);
	public boolean onFailed(WdActivity upta);
	public boolean onPrepare(WdActivity upta);
	public boolean onProgress(WdActivity upta, long length);
	public boolean onWarning(WdActivity upta);
	/**
	 * The only callback without a boolean result; it passes an int task count and a WdActivity.
	 */
	public void onTaskCountUpdate(int actTaskNumber,WdActivity upwa);
}
