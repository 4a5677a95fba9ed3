/*
 * Drives two cloud sign-ins end to end under Robolectric, against a local cloud server started
 * over a fresh temporary folder before each test and stopped after it. The Google Drive path
 * begins on the add-device screen, waits for its cloud grid to fill, clicks an entry and builds
 * the sign-in screen that click started; the Box path builds its sign-in screen directly. The
 * WebView loads nothing, so each test passes the loaded URL to signIn and feeds the redirect it
 * returns back into the screen's WebViewClient. Both then wait for the screen to finish and check
 * the stored device and the next started activity.
 */
package com.selrovik.wd2go.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;

import com.selrovik.stub.CloudServer;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.impl.CloudStandIn;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Adding a cloud drive from the add-device screen's cloud section through its sign-in screen
 * (AbstractAddCloudDeviceActivity), against the cloud stand-in's sign-in page and token endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCloudDeviceTest {
    /**
     * Each test gets its own folder, deleted afterwards, so no server state carries over between
     * tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CloudServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = CloudStandIn.start(mFolder.newFolder("cloud"));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void signingInAddsTheDevice() throws Exception {
        // The add-device screen lists the cloud services once its internet probe is answered.
        mServer.startWeb(80);
        AddDeviceActivity addDevice = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        GridView grid = (GridView) addDevice.findViewById(R.id.cloudDeviceGridViewGroup).findViewById(R.id.gridView);
        // Polls at most 200 times: each round sleeps 20 ms of real time for background work and
        // advances the main looper by 50 ms, so the wait is capped near 4 s of wall time and 10 s
        // of looper time.
        for (int i = 0; i < 200 && grid.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        int position = 0;
        // Scans from the first cell to the first service whose type is 2; the intent this click
        // starts is then built as AddGoogleDriveActivity.
        while (((WebService) grid.getItemAtPosition(position)).webServicType != 2) {
            position++;
        }
        // The cell view is made fresh from the adapter, and the position doubles as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        AddGoogleDriveActivity activity = Robolectric.buildActivity(AddGoogleDriveActivity.class,
                shadowOf(addDevice).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // The WebView loads nothing here: play the page, which approves and sends it on to the redirect.
        String redirect = CloudStandIn.signIn(shadowOf(webView).getLastLoadedUrl());
        // This screen reacts to the redirect when the page starts, unlike the Box screen below,
        // which catches it in shouldOverrideUrlLoading.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
        // The same bounded poll as above, ending as soon as the screen calls finish.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Device drive = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager()
                .getDatabaseAgent().getDeviceById("GoogleDrive");
        // The saved device's user id must begin with "access-", the prefix the assertion expects
        // from the server's token.
        assertTrue(drive.deviceUserId.startsWith("access-"));
        assertEquals(MyDeviceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingInToBoxAddsTheDevice() throws Exception {
        // No web server is started here: the Box screen is built directly, skipping the add-device
        // grid and its internet probe.
        AddBoxActivity activity = Robolectric.buildActivity(AddBoxActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // The sign-in page sends the WebView on to the redirect, which the screen keeps it from loading.
        String redirect = CloudStandIn.signIn(shadowOf(webView).getLastLoadedUrl());
        // True means the client consumes the redirect instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Device box = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager()
                .getDatabaseAgent().getDeviceById("Box");
        assertTrue(box.deviceUserId.startsWith("access-"));
        assertEquals(MyDeviceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
