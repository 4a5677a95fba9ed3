package com.selrovik.wd2go.photoviewer.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.selrovik.wd2go.photoviewer.ui.GLView;

/**
 * One screen of the photo viewer (the photo page, the slideshow), kept on the host's StateManager
 * stack. A state started for a result hands setStateResult's values to the state below it when it
 * finishes.
 */
public abstract class ActivityState {
    protected GalleryInterface mGalleryInterface;
    protected Bundle mData;
    protected ResultEntry mReceivedResults;
    protected ResultEntry mResult;

    protected static class ResultEntry {
        public int requestCode;
        public int resultCode = Activity.RESULT_CANCELED;
        public Intent resultData;
    }

    protected ActivityState() {
    }

    void initialize(GalleryInterface galleryInterface, Bundle data) {
        mGalleryInterface = galleryInterface;
        mData = data;
    }

    protected void setContentPane(GLView content) {
        mGalleryInterface.getGLRoot().setContentPane(content);
    }

    protected void onBackPressed() {
        mGalleryInterface.getStateManager().finishState(this);
    }

    /**
     * Kept only when the state was started for a result.
     */
    protected void setStateResult(int resultCode, Intent data) {
        if (mResult == null) {
            return;
        }
        mResult.resultCode = resultCode;
        mResult.resultData = data;
    }

    protected void onSaveState(Bundle outState) {
    }

    protected void onStateResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onCreate(Bundle data, Bundle storedState) {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected boolean onCreateActionBar(Menu menu) {
        return true;
    }

    protected boolean onItemSelected(MenuItem item) {
        return false;
    }

    protected void onDestroy() {
    }
}
