package com.selrovik.wd2go.photoviewer.ui;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A node of the viewer's drawing tree under a GLRoot: it has bounds in its parent, draws itself
 * and its components onto a GLCanvas, and receives the touches that start inside it.
 */
public class GLView {
    protected final Rect mBounds = new Rect();
    private GLRoot mRoot;
    private ArrayList<GLView> mComponents;
    private GLView mMotionTarget;

    public void addComponent(GLView component) {
        if (mComponents == null) {
            mComponents = new ArrayList<GLView>();
        }
        mComponents.add(component);
        if (mRoot != null) {
            component.onAttachToRoot(mRoot);
        }
    }

    public GLRoot getGLRoot() {
        return mRoot;
    }

    /**
     * Asks the root for a new frame; nothing happens while the view is not on screen.
     */
    public void invalidate() {
        GLRoot root = mRoot;
        if (root != null) {
            root.requestRender();
        }
    }

    public int getWidth() {
        return mBounds.width();
    }

    public int getHeight() {
        return mBounds.height();
    }

    public void layout(int left, int top, int right, int bottom) {
        boolean changed = right - left != mBounds.width() || bottom - top != mBounds.height();
        mBounds.set(left, top, right, bottom);
        onLayout(changed, left, top, right, bottom);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    protected void render(GLCanvas canvas) {
        renderBackground(canvas);
        if (mComponents != null) {
            for (GLView component : mComponents) {
                canvas.save(GLCanvas.SAVE_FLAG_ALL);
                canvas.translate(component.mBounds.left, component.mBounds.top);
                component.render(canvas);
                canvas.restore();
            }
        }
    }

    protected void renderBackground(GLCanvas canvas) {
    }

    protected boolean onTouch(MotionEvent event) {
        return false;
    }

    /**
     * A gesture goes, from its down event to its end, to the topmost component it started in that
     * took the down event, else to onTouch.
     */
    protected boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (mMotionTarget != null && action != MotionEvent.ACTION_DOWN) {
            GLView target = mMotionTarget;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mMotionTarget = null;
            }
            dispatchTo(target, event);
            return true;
        }
        mMotionTarget = null;
        if (action == MotionEvent.ACTION_DOWN && mComponents != null) {
            for (int i = mComponents.size() - 1; i >= 0; --i) {
                GLView component = mComponents.get(i);
                if (component.mBounds.contains((int) event.getX(), (int) event.getY())
                        && dispatchTo(component, event)) {
                    mMotionTarget = component;
                    return true;
                }
            }
        }
        return onTouch(event);
    }

    private boolean dispatchTo(GLView component, MotionEvent event) {
        event.offsetLocation(-component.mBounds.left, -component.mBounds.top);
        boolean handled = component.dispatchTouchEvent(event);
        event.offsetLocation(component.mBounds.left, component.mBounds.top);
        return handled;
    }

    void onAttachToRoot(GLRoot root) {
        mRoot = root;
        if (mComponents != null) {
            for (GLView component : mComponents) {
                component.onAttachToRoot(root);
            }
        }
    }

    void onDetachFromRoot() {
        if (mComponents != null) {
            for (GLView component : mComponents) {
                component.onDetachFromRoot();
            }
        }
        mRoot = null;
    }
}
