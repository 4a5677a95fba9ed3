/*
 * Runs the full-screen photo viewer end to end against a NasServer serving three 1200x800 JPEG
 * files. openPhoto starts MyDeviceActivity and clicks its Photos tab; tapPhoto taps a grid cell
 * and builds PhotoViewerActivity from the intent that the tap started; showsPhoto waits on the
 * action bar title and the decoded image. Gestures go to the viewer's GLRoot as MotionEvents, and
 * frames advances the main looper so animations finish before any check. Each viewer controller is
 * kept in mViewers so tearDown destroys it before the server stops, and a test that destroys one
 * itself removes it from the list first.
 */
package com.selrovik.wd2go.photoviewer;

import static com.selrovik.host.NasStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.host.NasStandIn;
import com.selrovik.stub.NasServer;
import com.selrovik.ui.pulltorefresh.PullToRefreshGridView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.media.LocalMediaBrowser;
import com.selrovik.wd2go.media.LocalMediaController;
import com.selrovik.wd2go.media.fragment.AbstractFragment;
import com.selrovik.wd2go.photoviewer.app.PhotoPage;
import com.selrovik.wd2go.photoviewer.app.PhotoViewerActivity;
import com.selrovik.wd2go.photoviewer.app.SlideShowManager;
import com.selrovik.wd2go.photoviewer.app.SlideshowPage;
import com.selrovik.wd2go.photoviewer.data.MediaItem;
import com.selrovik.wd2go.photoviewer.ui.GLRoot;
import com.selrovik.wd2go.photoviewer.ui.PhotoView;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.SlideshowSettingActivity;
import com.selrovik.wd2go.ui.widget.NumberPicker;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The full-screen photo viewer opened from the Photos tab of a NAS (the stand-in NAS server):
 * swiping, zooming, the info panel, deleting, the slideshow and its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerScreenTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private WdFilesApplication mApp;
    private File mRoot;
    private ActivityController<MyDeviceActivity> mScreen;
    /**
     * Holds the controllers of every viewer opened, in order; tearDown destroys each one still
     * here.
     */
    private final List<ActivityController<PhotoViewerActivity>> mViewers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance fields drops any browser or controller that an earlier test
        // left behind.
        ReflectionHelpers.setStaticField(LocalMediaBrowser.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalMediaController.class, "instance", null);
        mRoot = mFolder.newFolder("nas");
        new File(mRoot, "Public").mkdirs();
        // photos the stand-in can make thumbnails of
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            // These are real JPEG files holding blank 1200x800 images, so the server has something
            // to serve and the viewer something to decode.
            ImageIO.write(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "jpg", new File(mRoot, "Public/" + name));
        }
        mServer = new NasServer(mRoot);
        // free storage for the downloaded photos
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        mApp = (WdFilesApplication) RuntimeEnvironment.getApplication();
        // Sign-in comes last, after the server exists and ShadowStatFs reports 100000 blocks for
        // external storage, with 50000 free and 50000 available.
        NasStandIn.logIn(NasStandIn.device(mServer));
    }

    @After
    public void tearDown() {
        // a viewer that is left ends its download thread, which would go on retrying the stopped NAS
        // and reach the next test's storage
        for (ActivityController<PhotoViewerActivity> viewer : mViewers) {
            viewer.destroy();
        }
        // The host device is cleared before the server stops.
        DeviceManager.getInstance().setHostDevice(null);
        mServer.stop();
    }

    /** Taps the photo at position in the Photos tab and opens the viewer it starts. */
    private PhotoViewerActivity tapPhoto(int position) throws Exception {
        // Fragment index 1 is the Photos tab; the wait holds until it lists all three files.
        final AbstractFragment tab = mScreen.get().getMediaFragmentManager().getMediaFragment(1);
        waitFor(() -> tab.getWdFiles() != null && tab.getWdFiles().size() == 3);
        // The grid sits in the private gridview field; getRefreshableView returns the inner grid
        // that takes item clicks.
        AdapterView<?> grid = ReflectionHelpers.<PullToRefreshGridView>getField(tab, "gridview").getRefreshableView();
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        final Intent[] started = new Intent[1];
        // The lambda stores each result in the array, because getNextStartedActivity hands out a
        // start only once and a local variable cannot be assigned from a lambda.
        waitFor(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals(PhotoViewerActivity.class.getName(), started[0].getComponent().getClassName());
        // The controller is added to mViewers before any wait, so tearDown destroys the viewer
        // even if showsPhoto times out.
        ActivityController<PhotoViewerActivity> controller = Robolectric.buildActivity(PhotoViewerActivity.class, started[0]).setup();
        mViewers.add(controller);
        PhotoViewerActivity viewer = controller.get();
        showsPhoto(viewer, position);
        return viewer;
    }

    private PhotoViewerActivity openPhoto(int position) throws Exception {
        // mScreen is kept in a field so a test can pause, stop and restart the main screen later.
        mScreen = Robolectric.buildActivity(MyDeviceActivity.class).setup();
        mScreen.get().enableViewPageScroll(true);
        mScreen.get().findViewById(R.id.tab_photos).performClick();
        return tapPhoto(position);
    }

    private static PhotoPage page(PhotoViewerActivity viewer) {
        // The cast holds only while a PhotoPage is the top state; during a slideshow the top state
        // is a SlideshowPage.
        return (PhotoPage) viewer.getStateManager().getTopState();
    }

    /** The name of the photo at index in the viewer's list. */
    private static String name(PhotoViewerActivity viewer, int index) {
        return page(viewer).getMediaList().getData(index).getName();
    }

    /** Waits until the action bar names the photo at index and the photo is decoded. */
    private static void showsPhoto(final PhotoViewerActivity viewer, final int index) throws Exception {
        waitFor(() -> {
            // The model is read from PhotoPage's private mModel field on each poll.
            PhotoView.Model model = ReflectionHelpers.getField(page(viewer), "mModel");
            // String.valueOf turns the CharSequence title, or null, into a String, so a missing
            // title simply does not match.
            return name(viewer, index).equals(String.valueOf(viewer.getSupportActionBar().getTitle()))
                    && model.getImageState(0) == MediaItem.IMAGE_READY;
        });
    }

    /** Draws the viewer's frames for a second of the main looper's clock. */
    private static void frames(PhotoViewerActivity viewer) {
        // Twenty frames, each followed by 50 ms of looper time, make one second of animation time.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            viewer.getGLRoot().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** One finger across the photo from fromX to toX, then the frames that settle it. */
    private static void drag(PhotoViewerActivity viewer, float fromX, float toX) {
        GLRoot root = viewer.getGLRoot();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 10; i++) {
            // The ten moves are equal steps: from 280 to 40 each step is 24 px, so x runs 256, 232
            // and so on down to 40, with moves 400 ms apart.
            float x = fromX + (toX - fromX) * i / 10;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 * i, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 4500, MotionEvent.ACTION_UP, toX, 200, 0));
        frames(viewer);
    }

    private static void tap(PhotoViewerActivity viewer) {
        long t = SystemClock.uptimeMillis();
        // A press and release at the same point, 50 ms apart.
        viewer.getGLRoot().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        viewer.getGLRoot().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 200, 0));
    }

    /** Two fingers spreading apart around the middle of the photo. */
    private static void pinchOut(PhotoViewerActivity viewer) {
        GLRoot root = viewer.getGLRoot();
        long t = SystemClock.uptimeMillis();
        // Shifting pointer index 1 into the action bits makes POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger lands at 140, which is 160 minus the half span of 20 that twoFingers
        // gives finger 0 next.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 200, 0));
        root.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 20));
        for (int i = 1; i <= 10; i++) {
            // The half span grows by 12 per step, from 32 to 140, so the fingers spread from 128
            // and 192 out to 20 and 300.
            root.dispatchTouchEvent(twoFingers(t, t + 10 + 50 * i, MotionEvent.ACTION_MOVE, 20 + 12 * i));
        }
        // The second finger lifts at a half span of 140, at x 300, and the first then lifts where
        // it stands, at 20.
        root.dispatchTouchEvent(twoFingers(t, t + 600, MotionEvent.ACTION_POINTER_UP | second, 140));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 610, MotionEvent.ACTION_UP, 20, 200, 0));
        frames(viewer);
    }

    private static MotionEvent twoFingers(long down, long time, int action, float halfSpan) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits halfSpan to the left of x 160 and finger 1 halfSpan to the right, both
            // at y 200.
            coords[i].x = 160 + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The long form of obtain takes a pointer count of 2, meta and button state 0, x and y
        // precision 1, device id 0, edge flags 0, the touchscreen source and flags 0.
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Under native graphics, as the start draws screens, the photos are decoded from the files the app fetched. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoOpensFromThePhotosTabSwipesToTheNextAndBackAndOpensAgain() throws Exception {
        // Photo 1 is the middle of three, so both a step forward and a step back are possible.
        PhotoViewerActivity viewer = openPhoto(1);
        assertEquals(3, page(viewer).getMediaList().getSize());
        // Dragging 240 px to the left steps to photo 2, and the same drag back returns to photo 1.
        drag(viewer, 280, 40);
        showsPhoto(viewer, 2);
        drag(viewer, 40, 280);
        showsPhoto(viewer, 1);
        // back on the tab, the same photo opens again
        mScreen.pause().stop();
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
        // once gone, the viewer's download thread ends
        final Thread downloads = ReflectionHelpers.getField(viewer.getDownloadMediaTaskManager(), "taskThread");
        mViewers.remove(0).destroy();
        waitFor(() -> !downloads.isAlive());
        // Restarting the main screen brings the Photos tab back, and the same photo must open in a
        // new viewer.
        mScreen.restart().start().resume();
        tapPhoto(1);
    }

    @Test
    public void aPinchZoomsInSoThatADragPansThePhoto() throws Exception {
        PhotoViewerActivity viewer = openPhoto(1);
        // unzoomed, this drag steps to the next photo
        pinchOut(viewer);
        // After the pinch, a drag of 160 px to the left must leave photo 1 showing.
        drag(viewer, 240, 80);
        showsPhoto(viewer, 1);
    }

    @Test
    public void theInfoButtonShowsTheNameAndPathOfThePhoto() throws Exception {
        PhotoViewerActivity viewer = openPhoto(1);
        viewer.findViewById(R.id.btn_info).performClick();
        View info = viewer.findViewById(R.id.info_layout);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(name(viewer, 1), ((TextView) viewer.findViewById(R.id.info_image_name)).getText().toString());
        // The path shown is the NAS path under /Public, and the date line begins with "Created on
        // ".
        assertEquals("/Public/" + name(viewer, 1), ((TextView) viewer.findViewById(R.id.image_path)).getText().toString());
        assertTrue(((TextView) viewer.findViewById(R.id.modified_date)).getText().toString().startsWith("Created on "));
        viewer.findViewById(R.id.info_close).performClick();
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void aDeletedPhotoLeavesTheNasAndTheViewerShowsTheNextOne() throws Exception {
        // the NAS holds its answer for the second photo fetched (the next one, queued behind the
        // photo opened) until the delete is confirmed, so that download ends after the list shifted
        final HttpHandler nas = (HttpHandler) ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), NasServer.class.getName() + "$Handler"),
                ClassParameter.from(NasServer.class, mServer));
        final AtomicInteger fetched = new AtomicInteger();
        final String[] held = new String[1];
        final CountDownLatch release = new CountDownLatch(1);
        // nas is NasServer's inner Handler, built by reflection with mServer as its outer
        // instance. The wrapper counts file-content requests. The second request records its path
        // and blocks until release opens, and every request is then passed on to nas. An interrupt
        // is rethrown as IOException, the only checked exception HttpHandler.handle declares.
        ReflectionHelpers.<HttpServer>getField(mServer, "mServer").createContext("/api/1.0/rest/file_contents/", exchange -> {
            if (fetched.incrementAndGet() == 2) {
                held[0] = exchange.getRequestURI().getPath();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            nas.handle(exchange);
        });
        PhotoViewerActivity viewer = openPhoto(1);
        final File deleted = new File(mRoot, "Public/" + name(viewer, 1));
        String next = name(viewer, 2);
        waitFor(() -> held[0] != null);
        // The held request names the photo after the opened one, so the second fetch is the
        // neighbour's download.
        assertTrue(held[0].endsWith("/" + next));
        // The delete is chosen from the menu and then confirmed with the dialog's positive button.
        shadowOf(viewer).clickMenuItem(R.id.single_menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The held download is released only once the file is gone from the NAS folder, so it ends
        // after the delete.
        waitFor(() -> !deleted.exists());
        release.countDown();
        // Two photos remain; the one that was at index 2 now sits at index 1 and is the one shown.
        assertEquals(2, page(viewer).getMediaList().getSize());
        assertEquals(next, name(viewer, 1));
        showsPhoto(viewer, 1);
    }

    @Test
    public void theSlideshowEndsOnThePhotoItShowedLast() throws Exception {
        PhotoViewerActivity viewer = openPhoto(0);
        shadowOf(viewer).clickMenuItem(R.id.action_slideshow);
        // The top state is held as an Object and read through its private mResultIntent field.
        // getIntExtra falls back to 0 while no photo-index is set, so the wait ends once the
        // slideshow reports the second photo.
        final Object slideshow = viewer.getStateManager().getTopState();
        assertTrue(slideshow instanceof SlideshowPage);
        // the second slide comes after the time a slide is shown
        waitFor(() -> ReflectionHelpers.<Intent>getField(slideshow, "mResultIntent").getIntExtra("photo-index", 0) == 1);
        // A tap ends the slideshow, and the viewer must then show photo 1, the last slide shown.
        tap(viewer);
        showsPhoto(viewer, 1);
    }

    /** Taps the settings row of the preference with the given key. */
    private static void tapRow(SlideshowSettingActivity settings, String key) {
        ListView list = settings.getListView();
        // Scans the adapter rows for the Preference with the key; rows of any other type are
        // skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Idling the main looper runs any work the click posted before the caller looks
                // for a dialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing key fails the test instead of passing silently.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void slideshowSettingsKeepTheDurationTransitionAndScreenLock() throws Exception {
        PhotoViewerActivity viewer = openPhoto(0);
        shadowOf(viewer).clickMenuItem(R.id.single_menu_slidesetting);
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SlideshowSettingActivity.class.getName(), started.getComponent().getClassName());
        SlideshowSettingActivity settings = Robolectric.buildActivity(SlideshowSettingActivity.class, started).setup().get();
        // A separate SlideShowManager on the app reads the values the settings screen stores.
        SlideShowManager saved = new SlideShowManager(mApp);

        tapRow(settings, SlideShowManager.SlideshowDuration);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.slideshow_setting_second_picker)).setCurrent(2);
        // With the picker at position 2, confirming must store a duration of 10 seconds and show
        // "10 Seconds" as the summary.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, saved.getSlideshowDuration());
        assertEquals("10 Seconds", settings.findPreference(SlideShowManager.SlideshowDuration).getSummary().toString());

        tapRow(settings, SlideShowManager.AnimationMode);
        // The mode choice uses the framework AlertDialog, not the support one, so it is cast
        // differently; row 1 must store PAN_AND_ZOOM.
        ListView modes = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SlideShowManager.PAN_AND_ZOOM, saved.getAnimationMode());
        assertEquals("Pan and zoom", settings.findPreference(SlideShowManager.AnimationMode).getSummary().toString());

        // One tap on the lock-screen row must leave the stored setting true.
        tapRow(settings, SlideShowManager.IsLockScreen);
        assertTrue(saved.getIsLockScreen());
    }
}
