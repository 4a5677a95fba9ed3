/*
 * Declares browsing and changing the files of one device, whose Device is given by getDevice.
 * Folder contents come back as ReleasableList of WdFile, and changes such as upload, move, copy,
 * delete and rename are passed in as WdActivity objects. Implementations keep breadcrumb data and
 * the current folder and child folder between calls, so navigation calls and the getters that read
 * this state work together.
 */
package com.selrovik.wd2go.core;

import android.content.Context;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

import java.util.List;

public interface WdFileSystem{
        
        public List<WdFile> getBreadcrumData();
        /**
         * Needs an Android Context and may throw ResponseException.
         */
        public void buildOrUpdateBreadcrumbForCloudTab(final WdFile wdFile, Context context)
                throws ResponseException;
        public List<WdFile> getBreadcrumDataForCloudTab();
        public WdFile getCloudTabParent(final WdFile wfCheck);
        
        public ReleasableList<WdFile> reload(WdFile folderObj) throws ResponseException;
        public WdFile getParent(WdFile wfCheck);
        /**
         * Of the listing calls, only openFolderCache declares no ResponseException; reload,
         * openFolder, loadFolder and reloadChildFolder all may throw it.
         */
        public ReleasableList<WdFile> openFolderCache(WdFile targetFile);
        public ReleasableList<WdFile> openFolder(WdFile targetFile,
                boolean isVerifyInLoop,boolean usingBackStack) throws ResponseException;        
        
        /**
         * Declares both ResponseException and plain Exception, so callers need a broad catch.
         */
        public boolean uploadFile(WdActivity uploadFile,WdProgressBarListener l) throws ResponseException,Exception;
        public boolean isReadOnly(String path);
        public boolean moveFile(WdActivity moveFile) throws ResponseException;
        public boolean copyFile(WdActivity copyFile) throws ResponseException;
        public void deleteFile(WdActivity fda) throws ResponseException;
        public void renameFile(WdActivity fda) throws ResponseException;
        public void unlinkActivity(WdActivity dac);        
        public void deleteWdActivity(WdActivity oriDac,int status);
        public WdActivity changeRenameWdActivity(WdActivity oldDac,String newPath);
        public WdFile getWdFileFromDevice(WdFile finalWf) throws ResponseException;
        public String newFolder(WdActivity wda) throws ResponseException;
        
        public boolean checkCopyFileLimitation(WdActivity fd) throws ResponseException;
        public ReleasableList<WdFile> loadFolder(WdFile parentFolder) throws ResponseException;
        public void removeWdFile(WdFile changeCandidate);
        public void deleteAllWdActivities(boolean isSchedule);
        public Device getDevice();
        
        /**
         * Getter and setter pairs for the current folder and current child folder.
         */
        public WdFile getCurrentFolder();
        public void setCurrentFolder(WdFile currentAbsolutePath);
        public WdFile getCurrentChildFolder();
        public void setCurrentChildFolder(WdFile wf);
        public long getFolderSize(final WdFile fromFolder) throws ResponseException;
        public void clearLruCache();
        
        public void addToWdActivity(WdActivity ca);
        public void setDirty(WdFile wf);
        public void removeClipped(WdActivity dac);
        public void clearCurrentData();
        public void close();
        public WdFile getVerifiedCurrentFolder();
        public void freeMemory();        
        public void updateFileCaches(WdFile file);
        public WdFile reloadWdFileFromDevice(WdFile target)
                throws ResponseException;
        public ReleasableList<WdFile> reloadChildFolder(final WdFile reloadingFolder)
                throws ResponseException;
        public void flushParent(String parentId);
        /**
         * Counts media for a type string and device id string and may throw ResponseException.
         */
        public int getMediaCount(String type, String deviceid)
                throws ResponseException;
        public void buildOrUpdateBreadcrumbData(final WdFile wdFile, Context context)
                throws ResponseException;
}
