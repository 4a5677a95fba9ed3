/*
 * Base class for download callbacks that keeps a continue flag, initially true, and an associated
 * WdFile, initially null; subclasses implement onProgress to receive a boxed total size.
 */
package com.selrovik.wd2go.core;

import com.selrovik.wd2go.model.WdFile;

public abstract class  DownloadListener {
    private boolean downloadFlag = true;
    private WdFile wdfile = null;


    public WdFile getWdfile() {
        return wdfile;
    }

    public void setWdfile(WdFile wdfile) {
        this.wdfile = wdfile;
    }

    public boolean isDownloadFlag() {
        return downloadFlag;
    }

    public void setDownloadFlag(boolean downloadFlag) {
        this.downloadFlag = downloadFlag;
    }

    public abstract void onProgress(Long totalSize);

}
