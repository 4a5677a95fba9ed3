/*
 * Plays the host's media list as a slideshow state. onCreate reads the slideshow settings, builds
 * the SlideshowView and a SlideshowDataAdapter model, and seeds the result with the starting
 * photo. Two handler messages drive a loop. loadNextBitmap asks the model for a slide, and the
 * listener stores it in mPendingSlide and posts MSG_SHOW_PENDING_BITMAP. showPendingBitmap passes
 * the slide to the view, records it in the result and posts MSG_LOAD_NEXT_BITMAP after the
 * duration. Pausing removes both messages and pauses the model; resuming shows a slide that
 * arrived meanwhile or requests one, and a null slide finishes the state.
 */
package com.selrovik.wd2go.photoviewer.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import com.selrovik.wd2go.photoviewer.anim.Animation;
import com.selrovik.wd2go.photoviewer.data.MediaItem;
import com.selrovik.wd2go.photoviewer.ui.GLCanvas;
import com.selrovik.wd2go.photoviewer.ui.GLView;
import com.selrovik.wd2go.photoviewer.ui.SynchronizedHandler;
import com.selrovik.wd2go.photoviewer.util.Future;
import com.selrovik.wd2go.photoviewer.util.FutureListener;

/**
 * Shows the host's photo list one slide after another, fading from each to the next, for the
 * duration set in the slideshow settings; with the pan-and-zoom effect each slide also grows
 * slowly while shown (the other effects show as the fade). Unless the settings allow the screen
 * to lock, it stays on. A
 * tap or the back key ends it, and the result names the photo shown last (KEY_MEDIA_ITEM_PATH and
 * "photo-index"), where the photo page goes on.
 */
public class SlideshowPage extends ActivityState {
    /**
     * Read from the start data and written back into the result, so the photo page can reopen at
     * the last slide.
     */
    private static final String KEY_PHOTO_INDEX = "photo-index";
    private static final int MSG_LOAD_NEXT_BITMAP = 1;
    private static final int MSG_SHOW_PENDING_BITMAP = 2;
    /**
     * Milliseconds, the same unit as mDuration, which is also passed to sendEmptyMessageDelayed.
     */
    private static final int FADE_DURATION = 600;
    /**
     * With pan and zoom the scale rises from 1 to 1.15 over a slide's grow animation; halfway
     * through it is 1.075.
     */
    private static final float PAN_AND_ZOOM_GROWTH = 0.15f;

    public interface Model {
        public void pause();

        public void resume();

        /**
         * The listener gets the next slide, or null when the model has none to give.
         */
        public Future<Slide> nextSlide(FutureListener<Slide> listener);
    }

    public static class Slide {
        public final MediaItem item;
        public final int index;
        public final int rotation;
        /**
         * Not final because recycle nulls it; the view keeps its own reference, and draw skips a
         * recycled bitmap.
         */
        public Bitmap bitmap;

        /**
         * Reads the item's rotation, so build it off the main thread.
         */
        public Slide(MediaItem item, int index, Bitmap bitmap) {
            this.item = item;
            this.index = index;
            this.bitmap = bitmap;
            this.rotation = item.getRotation();
        }

        public void recycle() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    private final Intent mResultIntent = new Intent();
    private Handler mHandler;
    private Model mModel;
    private SlideshowView mSlideshowView;
    /**
     * Volatile because the future's listener writes it from whichever thread completes the slide,
     * while the handler reads it.
     */
    private volatile Slide mPendingSlide;
    /**
     * True between onResume and onPause; showPendingBitmap finishes the state only while it is
     * set.
     */
    private boolean mIsActive;
    /**
     * Milliseconds that each slide stays before the next one is requested.
     */
    private int mDuration;
    private boolean mKeepScreenOn;

    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The slideshow view always fills the whole root pane.
            mSlideshowView.layout(0, 0, right - left, bottom - top);
        }

        @Override
        protected void renderBackground(GLCanvas canvas) {
            canvas.clearBuffer();
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            // The slideshow ends when a finger lifts. Returning true for every event keeps down
            // and move events from reaching anything else.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        mHandler = new SynchronizedHandler(mGalleryInterface.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_SHOW_PENDING_BITMAP:
                        showPendingBitmap();
                        break;
                    case MSG_LOAD_NEXT_BITMAP:
                        loadNextBitmap();
                        break;
                    default:
                        // Only the two loop messages are ever posted, so any other code is a
                        // programming error.
                        throw new AssertionError(message.what);
                }
            }
        };
        SlideShowManager settings = new SlideShowManager(mGalleryInterface.getAndroidContext());
        // For example, a setting of 3 gives 3000 ms between showing a slide and asking for the
        // next.
        mDuration = settings.getSlideshowDuration() * 1000;
        mKeepScreenOn = !settings.getIsLockScreen();
        // Only the PAN_AND_ZOOM mode turns on growth; every other mode shows just the cross-fade.
        mSlideshowView = new SlideshowView(mDuration,
                SlideShowManager.PAN_AND_ZOOM.equals(settings.getAnimationMode()));
        mRootPane.addComponent(mSlideshowView);

        int index = data.getInt(KEY_PHOTO_INDEX);
        String path = data.getString(PhotoPage.KEY_MEDIA_ITEM_PATH);
        // The model starts from the given index and path in the host's media list.
        mModel = new SlideshowDataAdapter(mGalleryInterface, mGalleryInterface.getMediaList(), index, path);
        // Ended before the first slide, the photo page stays on its photo.
        mResultIntent.putExtra(PhotoPage.KEY_MEDIA_ITEM_PATH, path);
        mResultIntent.putExtra(KEY_PHOTO_INDEX, index);
        // This result is replaced each time a slide is shown, so finishing at any point reports
        // the last photo displayed.
        setStateResult(Activity.RESULT_OK, mResultIntent);
    }

    @Override
    protected void onResume() {
        mIsActive = true;
        mModel.resume();
        setContentPane(mRootPane);
        // A slide that arrived while paused is shown first, rather than being dropped for a new
        // request.
        if (mPendingSlide != null) {
            showPendingBitmap();
        } else {
            loadNextBitmap();
        }
        if (mKeepScreenOn) {
            mGalleryInterface.getMainActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        mIsActive = false;
        mModel.pause();
        // Removing both messages stops the loop; resume restarts it.
        mHandler.removeMessages(MSG_LOAD_NEXT_BITMAP);
        mHandler.removeMessages(MSG_SHOW_PENDING_BITMAP);
        // Cleared unconditionally; clearing a flag that was never added does nothing.
        mGalleryInterface.getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void loadNextBitmap() {
        mModel.nextSlide(new FutureListener<Slide>() {
            @Override
            public void onFutureDone(Future<Slide> future) {
                // Null here means the model has no more slides, and showPendingBitmap turns that
                // into finishing the state.
                mPendingSlide = future.get();
                mHandler.sendEmptyMessage(MSG_SHOW_PENDING_BITMAP);
            }
        });
    }

    private void showPendingBitmap() {
        // Taking the slide and clearing the field keeps the same slide from being shown twice.
        Slide slide = mPendingSlide;
        mPendingSlide = null;
        if (slide == null) {
            // the model has nothing more to show
            if (mIsActive) {
                mGalleryInterface.getStateManager().finishState(this);
            }
            return;
        }
        mSlideshowView.next(slide.bitmap, slide.rotation);
        mResultIntent.putExtra(PhotoPage.KEY_MEDIA_ITEM_PATH, slide.item.getPath());
        mResultIntent.putExtra(KEY_PHOTO_INDEX, slide.index);
        setStateResult(Activity.RESULT_OK, mResultIntent);
        // The fade runs within this interval, so a 3000 ms duration leaves 2400 ms after the 600
        // ms fade completes, plus however long the model takes to load.
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_NEXT_BITMAP, mDuration);
    }

    /**
     * Fits each slide, turned upright, into the screen; a new slide fades in over the old one.
     */
    private static class SlideshowView extends GLView {
        private final boolean mPanAndZoom;
        private Bitmap mCurrent;
        private int mCurrentRotation;
        private Bitmap mPrevious;
        private int mPreviousRotation;
        /**
         * 1 means no fade is running, so before the first slide nothing previous is drawn.
         */
        private float mProgress = 1f;
        /**
         * Fraction from 0 to 1 of the current slide's growth.
         */
        private float mZoom;
        private float mPreviousZoom;
        private final Animation mFade = new Animation() {
            @Override
            protected void onCalculate(float progress) {
                mProgress = progress;
            }
        };
        private final Animation mGrow = new Animation() {
            @Override
            protected void onCalculate(float progress) {
                mZoom = progress;
            }
        };

        SlideshowView(int duration, boolean panAndZoom) {
            mPanAndZoom = panAndZoom;
            mFade.setDuration(FADE_DURATION);
            // Growth spans the display time plus one fade, so a slide keeps growing into the next
            // slide's fade-in; for 3000 ms that is 3600 ms.
            mGrow.setDuration(duration + FADE_DURATION);
        }

        void next(Bitmap bitmap, int rotation) {
            mPrevious = mCurrent;
            mPreviousRotation = mCurrentRotation;
            // The outgoing slide is frozen at the zoom it had reached, so it does not jump back to
            // full size while fading out; for example, mZoom 0.8 freezes it at 1.12.
            mPreviousZoom = mPanAndZoom ? 1f + PAN_AND_ZOOM_GROWTH * mZoom : 1f;
            mCurrent = bitmap;
            mCurrentRotation = rotation;
            mProgress = 0f;
            mFade.start();
            if (mPanAndZoom) {
                mZoom = 0f;
                mGrow.start();
            }
            invalidate();
        }

        @Override
        protected void render(GLCanvas canvas) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            // The non-short-circuit | makes both animations advance every frame; with || the grow
            // would stall while the fade runs.
            boolean more = mFade.calculate(now) | mGrow.calculate(now);
            // The previous slide is drawn under the current one with the complementary alpha, so
            // the two alphas always add up to 1 during the fade.
            if (mPrevious != null && mProgress < 1f) {
                draw(canvas, mPrevious, mPreviousRotation, 1f - mProgress, mPreviousZoom);
            }
            if (mCurrent != null) {
                draw(canvas, mCurrent, mCurrentRotation, mProgress,
                        mPanAndZoom ? 1f + PAN_AND_ZOOM_GROWTH * mZoom : 1f);
            }
            // The view keeps redrawing until both animations report they are done.
            if (more) {
                invalidate();
            }
        }

        private void draw(GLCanvas canvas, Bitmap bitmap, int rotation, float alpha, float zoom) {
            if (bitmap.isRecycled()) {
                return;
            }
            // For 90 or 270 degrees, width and height are swapped for fitting. For example, a
            // 4000x3000 bitmap at 90 degrees in a 1080x1920 view gives scale min(1080/3000,
            // 1920/4000) = 0.36.
            boolean turned = rotation % 180 != 0;
            float iw = turned ? bitmap.getHeight() : bitmap.getWidth();
            float ih = turned ? bitmap.getWidth() : bitmap.getHeight();
            float scale = Math.min(getWidth() / iw, getHeight() / ih) * zoom;
            // The drawn size uses the unrotated sides because the canvas itself is rotated; in the
            // example it is 1440x1080, which appears as 1080 wide and 1440 tall.
            float bw = bitmap.getWidth() * scale;
            float bh = bitmap.getHeight() * scale;
            canvas.save(GLCanvas.SAVE_FLAG_ALL);
            canvas.setAlpha(alpha);
            // Moving the origin to the view's center before rotating makes the bitmap turn about
            // its own center.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.rotate(rotation);
            canvas.drawBitmap(bitmap, -bw / 2, -bh / 2, bw, bh);
            canvas.restore();
        }
    }
}
