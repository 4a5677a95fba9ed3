package com.selrovik.wd2go.photoviewer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The view (gl_root_view in the photo layout) that shows the viewer's GLView tree: it lays the
 * content pane out over its whole area, draws it on each frame and hands it the touches. Drawing,
 * touches and SynchronizedHandler messages run under one lock, so a state torn down between
 * lockRenderThread and unlockRenderThread is never drawn half way.
 */
public class GLRoot extends View {
    private final ReentrantLock mRenderLock = new ReentrantLock();
    private final GLCanvas mCanvas = new GLCanvas();
    private GLView mContentView;

    public GLRoot(Context context) {
        this(context, null);
    }

    public GLRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentPane(GLView content) {
        if (mContentView == content) {
            return;
        }
        if (mContentView != null) {
            mContentView.onDetachFromRoot();
        }
        mContentView = content;
        if (content != null) {
            content.onAttachToRoot(this);
            layoutContentPane();
        }
        requestRender();
    }

    /**
     * May be called from any thread.
     */
    public void requestRender() {
        postInvalidateOnAnimation();
    }

    public void lockRenderThread() {
        mRenderLock.lock();
    }

    public void unlockRenderThread() {
        mRenderLock.unlock();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutContentPane();
    }

    private void layoutContentPane() {
        if (mContentView != null && getWidth() > 0 && getHeight() > 0) {
            mContentView.layout(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRenderLock.lock();
        try {
            if (mContentView != null) {
                mCanvas.setCanvas(canvas);
                mContentView.render(mCanvas);
            }
        } finally {
            mRenderLock.unlock();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mRenderLock.lock();
        try {
            return mContentView != null && mContentView.dispatchTouchEvent(event);
        } finally {
            mRenderLock.unlock();
        }
    }
}
