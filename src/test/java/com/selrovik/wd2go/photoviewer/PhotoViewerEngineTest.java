/*
 * Exercises parts of the photo viewer without a full screen. It covers the ThreadPool with blocked
 * jobs and a FutureListener, ImageCacheRequest scaling and cancellation over a decode that only
 * makes blank bitmaps, Exif orientation read from JPEG bytes built in place, and PhotoView swipes
 * driven through a GLRoot. Gestures go to GLRoot as MotionEvents, and drag then draws frames while
 * advancing the main looper, so animations settle before any assert. StripModel stands in for the
 * photo list, and host gives PhotoView a BaseGalleryInterface that is real only for its
 * context-backed getters.
 */
package com.selrovik.wd2go.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selrovik.wd2go.photoviewer.app.BaseGalleryInterface;
import com.selrovik.wd2go.photoviewer.data.Exif;
import com.selrovik.wd2go.photoviewer.data.ImageCacheRequest;
import com.selrovik.wd2go.photoviewer.data.MediaItem;
import com.selrovik.wd2go.photoviewer.ui.GLRoot;
import com.selrovik.wd2go.photoviewer.ui.GLView;
import com.selrovik.wd2go.photoviewer.ui.PhotoView;
import com.selrovik.wd2go.photoviewer.ui.PositionRepository;
import com.selrovik.wd2go.photoviewer.util.Future;
import com.selrovik.wd2go.photoviewer.util.FutureListener;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoViewerEngineTest {

    @Test
    public void jobsReportToListenersAndWaitingJobsLeaveTheCpuToOthers() throws Exception {
        ThreadPool pool = new ThreadPool();
        final CountDownLatch release = new CountDownLatch(1);
        // two jobs wait like the slideshow's nextSlide, having given up the CPU
        for (int i = 0; i < 2; i++) {
            pool.submit(new ThreadPool.Job<Void>() {
                public Void run(ThreadPool.JobContext jc) {
                    // Each blocking job switches to MODE_NONE before waiting on release; the test
                    // expects the third job to complete while both of these are still blocked.
                    jc.setMode(ThreadPool.MODE_NONE);
                    try {
                        // release opens only after the third job's result has arrived, so both
                        // jobs stay blocked for the whole wait.
                        release.await();
                    } catch (InterruptedException e) {
                        // ends the job
                    }
                    return null;
                }
            });
        }
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> result = new AtomicReference<String>();
        // The listener may run off the test thread, so the result and the finish signal reach the
        // test thread through the AtomicReference and the latch.
        pool.submit(new ThreadPool.Job<String>() {
            public String run(ThreadPool.JobContext jc) {
                return "decoded";
            }
        }, new FutureListener<String>() {
            public void onFutureDone(Future<String> future) {
                result.set(future.get());
                done.countDown();
            }
        });
        // Fails if the third job is not done within five seconds; the blocked jobs are let go only
        // afterwards.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        release.countDown();
        assertEquals("decoded", result.get());
    }

    @Test
    public void cacheRequestsScaleThumbnailsAndCropMicroThumbnails() throws Throwable {
        ThreadPool.JobContext running = jobContext(false);
        // A 1280x960 original comes back as 640x480: halved, with its 4:3 shape kept.
        Bitmap thumb = request(1280, 960, MediaItem.TYPE_THUMBNAIL, MediaItem.THUMBNAIL_TARGET_SIZE).getBitmap(running);
        assertEquals(640, thumb.getWidth());
        assertEquals(480, thumb.getHeight());
        // An 800x400 original gives a 200x200 microthumbnail, a square cut instead of a scaled 2:1
        // image.
        Bitmap micro = request(800, 400, MediaItem.TYPE_MICROTHUMBNAIL, MediaItem.MICROTHUMBNAIL_TARGET_SIZE)
                .getBitmap(running);
        assertEquals(200, micro.getWidth());
        assertEquals(200, micro.getHeight());
        // With a cancelled context the request returns null, even though the decode itself would
        // succeed.
        assertNull(request(800, 400, MediaItem.TYPE_THUMBNAIL, 640).getBitmap(jobContext(true)));
    }

    @Test
    public void exifOrientationTurnsThePhoto() throws Exception {
        // The little-endian header with value 6 must read as 90 degrees, the big-endian one with
        // value 3 as 180, and a stream that does not start with the JPEG start marker as 0.
        assertEquals(90, Exif.getOrientation(new ByteArrayInputStream(jpegWithOrientation(6, true))));
        assertEquals(180, Exif.getOrientation(new ByteArrayInputStream(jpegWithOrientation(3, false))));
        assertEquals(0, Exif.getOrientation(new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G'})));
    }

    @Test
    public void swipePastAThirdStepsToTheNextPhotoButNotPastTheLastNorWhileZoomed() {
        Context context = RuntimeEnvironment.getApplication();
        GLRoot root = new GLRoot(context);
        final PhotoView view = new PhotoView(host(context));
        StripModel model = new StripModel();
        view.setModel(model);
        // The pane lays the PhotoView out over its whole area, so the view gets the root's full
        // 900x600.
        GLView pane = new GLView() {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                view.layout(0, 0, right - left, bottom - top);
            }
        };
        pane.addComponent(view);
        root.layout(0, 0, 900, 600);
        root.setContentPane(pane);

        // A drag from 800 to 300 moves 500 px, more than a third of the 900 px width, so the model
        // steps to photo 1; the 100 px drag after it leaves the model there.
        drag(root, 800, 300);
        assertEquals(1, model.current);
        drag(root, 800, 700);
        assertEquals(1, model.current);
        // With last set, offset 1 reports IMAGE_NONE, so the same 500 px drag can no longer step.
        model.last = true;
        drag(root, 800, 300);
        assertEquals(1, model.current);
        // a double tap zooms in: the same drag now pans the photo up to its edge
        model.last = false;
        long t = SystemClock.uptimeMillis();
        // Two taps at the centre, 150 ms apart and each 50 ms long, make a double tap.
        for (long down : new long[] {t, t + 150}) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 450, 300, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 450, 300, 0));
        }
        drag(root, 800, 300);
        assertEquals(1, model.current);
    }

    /**
     * A drag is a down, ten moves 400 ms apart and an up at 4500 ms. Twenty frames follow, each
     * with 50 ms of main-looper time, one second in all for the view to settle.
     */
    private static void drag(GLRoot root, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move covers a tenth of the way: from 800 to 300 the x values run 750, 700 and
            // so on down to 300.
            float x = fromX + (toX - fromX) * i / 10;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 * i, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 4500, MotionEvent.ACTION_UP, toX, 300, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Photos in a row; the one after the current exists until last is set.
     */
    private static class StripModel implements PhotoView.Model {
        int current;
        boolean last;
        /**
         * One 300x200 bitmap serves every offset and the backup image.
         */
        final Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);

        public void next() {
            current++;
        }

        public void previous() {
            current--;
        }

        public void jumpTo(int index) {
            current = index;
        }

        public Bitmap getImage(int offset) {
            return image;
        }

        public int getImageRotation(int offset) {
            return 0;
        }

        public int getImageState(int offset) {
            // Read as (offset > 0 && last) || current + offset < 0. With current 0, offset -1 is
            // IMAGE_NONE; with last set, offset 1 is IMAGE_NONE; every other offset is
            // IMAGE_READY.
            return offset > 0 && last || current + offset < 0 ? PhotoView.IMAGE_NONE : MediaItem.IMAGE_READY;
        }

        public Bitmap getBackupImage() {
            return image;
        }
    }

    private static ImageCacheRequest request(final int width, final int height, int type, int size) {
        // onDecodeOriginal is overridden to return a blank bitmap of the chosen size, so
        // getBitmap's scaling runs without any file.
        return new ImageCacheRequest(null, "/photo.jpg", type, size) {
            @Override
            public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type) {
                return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        };
    }

    private static ThreadPool.JobContext jobContext(final boolean cancelled) {
        // isCancelled returns the fixed flag, and setMode always reports true.
        return new ThreadPool.JobContext() {
            public boolean isCancelled() {
                return cancelled;
            }

            public boolean setMode(int mode) {
                return true;
            }
        };
    }

    /**
     * SOI, an APP1 Exif segment whose first IFD holds only the orientation, then EOI.
     */
    private static byte[] jpegWithOrientation(int orientation, boolean little) {
        // Both header arrays are 28 bytes long, and the orientation is cast to a single byte.
        byte[] tiff = little
                ? new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, (byte) orientation, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                : new byte[] {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0, 0, 0};
        // The APP1 length counts its own two bytes, the six-byte Exif header and the 28 TIFF
        // bytes, giving 36; the whole array is then 2 + 2 + 36 + 2 = 42 bytes.
        int length = 2 + 6 + tiff.length;
        byte[] jpeg = new byte[2 + 2 + length + 2];
        jpeg[0] = (byte) 0xFF;
        jpeg[1] = (byte) 0xD8;
        jpeg[2] = (byte) 0xFF;
        jpeg[3] = (byte) 0xE1;
        // The length is stored high byte first, so 36 gives 0 and then 36.
        jpeg[4] = (byte) (length >> 8);
        jpeg[5] = (byte) length;
        System.arraycopy(new byte[] {'E', 'x', 'i', 'f', 0, 0}, 0, jpeg, 6, 6);
        // The TIFF data starts at offset 12: two bytes of start marker, two of APP1 marker, two of
        // length and six of header.
        System.arraycopy(tiff, 0, jpeg, 12, tiff.length);
        jpeg[jpeg.length - 2] = (byte) 0xFF;
        jpeg[jpeg.length - 1] = (byte) 0xD9;
        return jpeg;
    }

    private static BaseGalleryInterface host(final Context context) {
        // Only the context, content resolver, resources and main looper are real. The main
        // activity, GLRoot, ThreadPool and position repository are null, and the UI callbacks do
        // nothing.
        return new BaseGalleryInterface() {
            public Context getAndroidContext() {
                return context;
            }

            public Activity getMainActivity() {
                return null;
            }

            public ContentResolver getContentResolver() {
                return context.getContentResolver();
            }

            public GLRoot getGLRoot() {
                return null;
            }

            public Resources getResources() {
                return context.getResources();
            }

            public Looper getMainLooper() {
                return context.getMainLooper();
            }

            public ThreadPool getThreadPool() {
                return null;
            }

            public void fullScreen() {
            }

            public PositionRepository getPositionRepository() {
                return null;
            }

            public void enableHDMenu(boolean enable, boolean showBottomPanel) {
            }

            public void showHDImageLoadingProgress(boolean showProgress) {
            }
        };
    }
}
