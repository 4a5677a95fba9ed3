package com.selrovik.wd2go.photoviewer.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread handler whose messages run under the GLRoot's render lock, so they never overlap
 * a frame or a state being torn down. Messages may be sent from any thread.
 */
public class SynchronizedHandler extends Handler {
    private final GLRoot mRoot;

    public SynchronizedHandler(GLRoot root) {
        super(Looper.getMainLooper());
        mRoot = root;
    }

    @Override
    public void dispatchMessage(Message message) {
        mRoot.lockRenderThread();
        try {
            super.dispatchMessage(message);
        } finally {
            mRoot.unlockRenderThread();
        }
    }
}
