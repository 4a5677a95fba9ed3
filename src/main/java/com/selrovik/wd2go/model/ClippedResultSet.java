/*
 * Pairs a list of WdFile results with a start time. The no-argument constructor leaves the list
 * null and the time 0 until the setters fill them.
 */
package com.selrovik.wd2go.model;

import java.util.List;

public class ClippedResultSet {

	public ClippedResultSet() {
		super();
	}

	/**
	 * Stores the caller's list by reference, so later changes to that list show up here.
	 */
	public ClippedResultSet(List<WdFile> fileInfoList, long startTime) {
		this.fileInfoList = fileInfoList;
		this.startTime = startTime;

	}

	private List<WdFile> fileInfoList;
	private long startTime;

	public List<WdFile> getFileInfoList() {
		return fileInfoList;
	}

	public void setFileInfoList(List<WdFile> fileInfoList) {
		this.fileInfoList = fileInfoList;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

}
