/*
 * Pairs a list of WdFile entries with a long start time; the list is stored by reference as given,
 * and the no-argument constructor leaves the list null and the time zero.
 */
package com.selrovik.android.domain.model;

import java.util.List;

public class ClippedResultSet {
    private List<WdFile> fileInfoList;
    private long startTime;

    public ClippedResultSet(){

    }
    public ClippedResultSet(List<WdFile> fileInfoList, long startTime) {
        this.fileInfoList = fileInfoList;
        this.startTime = startTime;
    }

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
