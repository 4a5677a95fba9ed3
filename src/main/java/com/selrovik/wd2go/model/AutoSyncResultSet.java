/*
 * Mutable result of an auto-sync pass: the activity entries gathered as clipped files, a reset
 * flag and a start time.
 */
package com.selrovik.wd2go.model;

import java.util.ArrayList;
import java.util.List;

public class AutoSyncResultSet {

	/**
	 * Starts as an empty list, but the getter hands out this live list and the setter replaces it
	 * by reference, so it can become null.
	 */
	private List<WdActivity> ClippedFiles = new ArrayList<WdActivity>();
	private boolean reset;
	private long startTime;

	public boolean isReset() {
		return reset;
	}

	public void setReset(boolean reset) {
		this.reset = reset;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public List<WdActivity> getClippedFiles() {
		return ClippedFiles;
	}

	public void setClippedFiles(List<WdActivity> clippedFiles) {
		ClippedFiles = clippedFiles;
	}

}
