/*
 * Callback interface for reporting that content has become dirty.
 */
package com.selrovik.wd2go.photoviewer.data;

public interface ContentListener {
    public void onContentDirty();
}
