package com.selrovik.wd2go.photoviewer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.selrovik.wd2go.photoviewer.R;
import com.selrovik.wd2go.photoviewer.anim.Animation;
import com.selrovik.wd2go.photoviewer.app.BaseGalleryInterface;
import com.selrovik.wd2go.photoviewer.data.MediaItem;
import com.selrovik.wd2go.photoviewer.util.GalleryUtils;
import com.selrovik.wd2go.photoviewer.util.Utils;

/**
 * Shows the model's current photo fitted to the screen, turned upright, with its neighbours beside
 * it while the user swipes. A swipe past a third of the width (or a fling) moves to the neighbour;
 * a double tap zooms in to twice the fitted size or back, two fingers zoom up to MAX_SCALE, and a
 * zoomed photo pans until its edge, after which the swipe takes over.
 */
public class PhotoView extends GLView {
    /**
     * getImageState of an offset with no item.
     */
    public static final int IMAGE_NONE = -2;

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final int SWITCH_ANIMATION_DURATION = 250;

    /**
     * The photos around the current one, by offset: -1 previous, 0 current, 1 next.
     */
    public interface Model {
        public void next();

        public void previous();

        public void jumpTo(int index);

        /**
         * The best decoded image at the offset, or null while there is none.
         */
        public Bitmap getImage(int offset);

        public int getImageRotation(int offset);

        /**
         * MediaItem.IMAGE_READY, IMAGE_WAIT while decoding or downloading, IMAGE_ERROR, or
         * IMAGE_NONE when no item is at the offset.
         */
        public int getImageState(int offset);

        /**
         * The screen-sized image of the current photo, or null while it is loading.
         */
        public Bitmap getBackupImage();
    }

    public interface PhotoTapListener extends UserInteractionListener {
        public void onSingleTapUp(int x, int y);

        /**
         * A swipe begins.
         */
        public void hidePathInfo();

        /**
         * The current photo's MediaItem.IMAGE_* state changed.
         */
        public void onLoadStatusChange(int status);
    }

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final String mFailText;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mGap;
    private final SwitchAnimation mSwitchAnimation = new SwitchAnimation();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Model mModel;
    private PhotoTapListener mTapListener;
    private String mOpenedItem;
    private int mLoadStatus = IMAGE_NONE;

    // The zoom over the fitted size, the shift of the current photo's centre from the screen's,
    // and the shift of the whole row of photos while swiping.
    private float mScale = 1f;
    private float mCenterX;
    private float mCenterY;
    private float mSwipeOffset;
    private boolean mFlung;

    public PhotoView(BaseGalleryInterface activity) {
        Context context = activity.getAndroidContext();
        mGestureDetector = new GestureDetector(context, new MyGestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
        mFailText = context.getString(R.string.OpenImageFail);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(GalleryUtils.dpToPixel(16));
        mGap = GalleryUtils.dpToPixel(16);
    }

    public void setModel(Model model) {
        mModel = model;
        resetPosition();
        notifyImageInvalidated(0);
    }

    public void setPhotoTapListener(PhotoTapListener listener) {
        mTapListener = listener;
    }

    /**
     * A photo list other than the one shown before starts unzoomed.
     */
    public void setOpenedItem(String path) {
        if (!TextUtils.equals(mOpenedItem, path)) {
            mOpenedItem = path;
            resetPosition();
        }
    }

    /**
     * The image at the offset changed; for the current photo the listener hears of a new state.
     */
    public void notifyImageInvalidated(int offset) {
        if (offset == 0 && mModel != null) {
            int status = mModel.getImageState(0);
            if (status != mLoadStatus) {
                mLoadStatus = status;
                if (mTapListener != null) {
                    mTapListener.onLoadStatusChange(status);
                }
            }
        }
        invalidate();
    }

    /**
     * The model moved to another photo; it is shown unzoomed in the middle.
     */
    public void notifyOnNewImage() {
        resetPosition();
        notifyImageInvalidated(0);
    }

    public void resume() {
        invalidate();
    }

    /**
     * A running swipe is dropped, not finished.
     */
    public void pause() {
        mSwitchAnimation.forceStop();
        mHandler.removeCallbacks(mSwitchAnimation);
        mSwipeOffset = 0;
    }

    public void destroy() {
        pause();
        mModel = null;
        mTapListener = null;
    }

    private void resetPosition() {
        mSwitchAnimation.forceStop();
        mScale = 1f;
        mCenterX = 0;
        mCenterY = 0;
        mSwipeOffset = 0;
    }

    @Override
    protected void render(GLCanvas canvas) {
        boolean more = mSwitchAnimation.calculate(AnimationUtils.currentAnimationTimeMillis());
        if (mModel != null) {
            int w = getWidth();
            int h = getHeight();
            for (int offset = -1; offset <= 1; offset++) {
                if (offset != 0 && mSwipeOffset == 0) {
                    continue;
                }
                float cx = w / 2f + mSwipeOffset + offset * (w + mGap);
                if (offset == 0) {
                    drawImage(canvas, 0, cx + mCenterX, h / 2f + mCenterY, mScale);
                } else {
                    drawImage(canvas, offset, cx, h / 2f, 1f);
                }
            }
        }
        if (more) {
            invalidate();
        }
    }

    private void drawImage(GLCanvas canvas, int offset, float cx, float cy, float zoom) {
        Bitmap bitmap = mModel.getImage(offset);
        if (bitmap != null && !bitmap.isRecycled()) {
            int rotation = mModel.getImageRotation(offset);
            float scale = getFitScale(bitmap, rotation) * zoom;
            float bw = bitmap.getWidth() * scale;
            float bh = bitmap.getHeight() * scale;
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
            canvas.translate(cx, cy);
            canvas.rotate(rotation);
            canvas.drawBitmap(bitmap, -bw / 2, -bh / 2, bw, bh);
            canvas.restore();
        } else if (mModel.getImageState(offset) == MediaItem.IMAGE_ERROR) {
            canvas.getCanvas().drawText(mFailText, cx, cy, mTextPaint);
        }
    }

    /**
     * The scale that fits the turned bitmap into the view.
     */
    private float getFitScale(Bitmap bitmap, int rotation) {
        boolean turned = rotation % 180 != 0;
        int iw = turned ? bitmap.getHeight() : bitmap.getWidth();
        int ih = turned ? bitmap.getWidth() : bitmap.getHeight();
        return Math.min((float) getWidth() / iw, (float) getHeight() / ih);
    }

    /**
     * How far the current photo's centre may move from the screen's before its edge shows: [x, y].
     */
    private float[] getCenterLimits() {
        float[] limits = new float[2];
        Bitmap bitmap = mModel == null ? null : mModel.getImage(0);
        if (bitmap != null) {
            int rotation = mModel.getImageRotation(0);
            boolean turned = rotation % 180 != 0;
            float scale = getFitScale(bitmap, rotation) * mScale;
            float iw = (turned ? bitmap.getHeight() : bitmap.getWidth()) * scale;
            float ih = (turned ? bitmap.getWidth() : bitmap.getHeight()) * scale;
            limits[0] = Math.max(0, (iw - getWidth()) / 2);
            limits[1] = Math.max(0, (ih - getHeight()) / 2);
        }
        return limits;
    }

    private void clampCenter() {
        float[] limits = getCenterLimits();
        mCenterX = Utils.clamp(mCenterX, -limits[0], limits[0]);
        mCenterY = Utils.clamp(mCenterY, -limits[1], limits[1]);
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        if (mModel == null) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mFlung = false;
            mSwitchAnimation.forceStop();
            if (mTapListener != null) {
                mTapListener.onUserInteractionBegin();
            }
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!mFlung) {
                settleSwipe(0);
            }
            if (mTapListener != null) {
                mTapListener.onUserInteractionEnd();
            }
        }
        invalidate();
        return true;
    }

    /**
     * Finishes a swipe: to the neighbour when the row moved past a third of the width or was
     * flung toward it (direction 1 next, -1 previous), else back.
     */
    private void settleSwipe(int flingDirection) {
        if (mSwipeOffset == 0) {
            return;
        }
        int width = getWidth();
        int direction = flingDirection;
        if (direction == 0 && Math.abs(mSwipeOffset) > width / 3f) {
            direction = mSwipeOffset < 0 ? 1 : -1;
        }
        if (direction != 0 && mModel.getImageState(direction) == IMAGE_NONE) {
            direction = 0;
        }
        mSwitchAnimation.start(mSwipeOffset, -direction * (width + mGap), direction);
    }

    /**
     * Moves the row by the finger's travel; a zoomed photo pans first, up to its edge.
     */
    private void scrollBy(float dx, float dy) {
        if (mSwipeOffset == 0) {
            float limit = getCenterLimits()[0];
            float cx = mCenterX - dx;
            float clamped = Utils.clamp(cx, -limit, limit);
            mCenterX = clamped;
            dx = clamped - cx;
            if (dx != 0 && mTapListener != null) {
                mTapListener.hidePathInfo();
            }
            mSwipeOffset = -dx;
        } else {
            mSwipeOffset -= dx;
        }
        // Without a neighbour the row follows only a quarter of the width.
        int width = getWidth();
        if (mSwipeOffset < 0 && mModel.getImageState(1) == IMAGE_NONE) {
            mSwipeOffset = Math.max(mSwipeOffset, -width / 4f);
        } else if (mSwipeOffset > 0 && mModel.getImageState(-1) == IMAGE_NONE) {
            mSwipeOffset = Math.min(mSwipeOffset, width / 4f);
        }
        mCenterY -= dy;
        clampCenter();
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float ratio = scale / mScale;
        float fx = focusX - getWidth() / 2f;
        float fy = focusY - getHeight() / 2f;
        mCenterX = fx - (fx - mCenterX) * ratio;
        mCenterY = fy - (fy - mCenterY) * ratio;
        mScale = scale;
        clampCenter();
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mTapListener != null) {
                mTapListener.onSingleTapUp((int) e.getX(), (int) e.getY());
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mScale > 1f) {
                mScale = 1f;
                mCenterX = 0;
                mCenterY = 0;
            } else {
                // the tapped point comes to the middle
                float px = e.getX() - getWidth() / 2f;
                float py = e.getY() - getHeight() / 2f;
                mCenterX = -(px - mCenterX) * DOUBLE_TAP_SCALE / mScale;
                mCenterY = -(py - mCenterY) * DOUBLE_TAP_SCALE / mScale;
                mScale = DOUBLE_TAP_SCALE;
                clampCenter();
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            if (!mScaleDetector.isInProgress()) {
                scrollBy(dx, dy);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mSwipeOffset != 0 && Math.abs(velocityX) > Math.abs(velocityY)) {
                mFlung = true;
                settleSwipe(velocityX < 0 ? 1 : -1);
            }
            return true;
        }
    }

    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = Utils.clamp(mScale * detector.getScaleFactor(), 1f, MAX_SCALE);
            zoomTo(scale, detector.getFocusX(), detector.getFocusY());
            invalidate();
            return true;
        }
    }

    /**
     * Moves the row to its target. When the target is a neighbour, the model steps to it after the
     * frame (its listeners update other views), and the neighbour stays where it is on screen.
     */
    private class SwitchAnimation extends Animation implements Runnable {
        private float mFrom;
        private float mTo;
        private int mDirection;

        SwitchAnimation() {
            setDuration(SWITCH_ANIMATION_DURATION);
            setInterpolator(new DecelerateInterpolator());
        }

        void start(float from, float to, int direction) {
            mFrom = from;
            mTo = to;
            mDirection = direction;
            start();
        }

        @Override
        protected void onCalculate(float progress) {
            mSwipeOffset = mFrom + (mTo - mFrom) * progress;
            if (progress >= 1f) {
                if (mDirection == 0) {
                    mSwipeOffset = 0;
                } else {
                    mHandler.post(this);
                }
            }
        }

        @Override
        public void run() {
            mSwipeOffset = 0;
            if (mModel != null) {
                if (mDirection > 0) {
                    mModel.next();
                } else {
                    mModel.previous();
                }
            }
            invalidate();
        }
    }
}
