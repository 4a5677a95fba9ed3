/*
 * Runs the main screen's file loaders against a NAS server that serves a temporary folder, and
 * checks each result through the loader's callbacks or directly on disk. setUp builds
 * Public/Photos and Public/report.txt, starts NasServer on that tree, takes the application's
 * WdFileManager, makes a device for the server and logs in, and only then starts MyDeviceActivity,
 * which every loader gets as its screen. The folder, child and childOf helpers find WdFile objects
 * by reloading each folder from the device's file system, so a test always acts on what the server
 * currently lists. run executes a loader and idles the main looper until it reports cancelled, and
 * waitFor polls the disk for changes that show up after that. tearDown stops the server.
 */
package com.selrovik.wd2go.ui.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.selrovik.host.NasStandIn;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The file loaders of the main screen (open folder, new folder, rename, delete) through the real
 * WdFileManager and NAS agent against the stand-in NAS.
 */
@RunWith(RobolectricTestRunner.class)
public class NasLoadersTest {
    /**
     * JUnit's TemporaryFolder gives each test a fresh directory and deletes it afterwards, so no
     * test sees files left by another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Root of the served tree; tests check renames, new folders and deletes by looking here
     * instead of asking the server.
     */
    private File mRoot;
    private NasServer mServer;
    /**
     * Taken from the running application rather than built here, so the lookups in childOf go
     * through the instance the application holds.
     */
    private WdFileManager mManager;
    private Device mDevice;
    private MyDeviceActivity mMain;

    @Before
    public void setUp() throws Exception {
        // The shadow reports external storage as mounted, so code that checks the storage state
        // treats it as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mRoot = mFolder.newFolder("nas");
        new File(mRoot, "Public/Photos").mkdirs();
        Files.write(new File(mRoot, "Public/report.txt").toPath(), "quarterly report".getBytes(StandardCharsets.UTF_8));
        mServer = new NasServer(mRoot);
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        mDevice = NasStandIn.device(mServer);
        mDevice.deviceOrionVersion = "2.7";
        NasStandIn.logIn(mDevice);
        // The activity is built only after logging in, and setup() takes it through create, start
        // and resume.
        mMain = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void openFolderListsItsFiles() throws Exception {
        final List<WdFile> listed = new ArrayList<WdFile>();
        run(new OpenCloudFolderLoader(false, mMain, false) {
            @Override
            protected void onPostExecute(ReleasableList<WdFile> result) {
                // onPostExecute runs on the main looper, which run() idles, so the list is filled
                // before run() returns.
                listed.addAll(result);
                super.onPostExecute(result);
            }
        }, folder("/Public"));

        List<String> names = new ArrayList<String>();
        for (WdFile file : listed) {
            names.add(file.name);
        }
        // Sorted so the check does not depend on the order in which the server lists entries.
        Collections.sort(names);
        // Uppercase "P" sorts before lowercase "r", so the folder comes first.
        assertEquals("[Photos, report.txt]", names.toString());
    }

    @Test
    public void newFolderIsMadeInTheFolder() throws Exception {
        // The parent folder goes to the constructor and the new name is the loader's single
        // parameter.
        run(new NewFolderRefactorLoader(mMain, folder("/Public")), "Trips");
        assertTrue(new File(mRoot, "Public/Trips").isDirectory());
    }

    @Test
    public void renameAndDeleteReachTheDevice() throws Exception {
        WdFile report = child("/Public", "report.txt");
        run(new RenameFileLoader(mMain, report), "summary.txt");
        // The rename may reach the disk only after the loader is done, so this polls instead of
        // checking once.
        waitFor(new File(mRoot, "Public/summary.txt"), true);
        assertFalse(new File(mRoot, "Public/report.txt").exists());

        // Looked up again because the report WdFile still describes the old name.
        WdFile summary = child("/Public", "summary.txt");
        run(new DeleteFilesLoader(mMain, Collections.singletonList(summary)));
        waitFor(new File(mRoot, "Public/summary.txt"), false);
    }

    @Test
    public void copyingTwoItemsIntoTheirOwnFolderReportsBoth() throws Exception {
        WdFile photos = child("/Public", "Photos");
        WdFile report = child("/Public", "report.txt");
        // The target is the items' own folder, given by path and objectId, so both items must be
        // refused.
        run(new CopyFilesLoader(mMain, Arrays.asList(photos, report)), "/Public", folder("/Public").objectId);

        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The dialog numbers its messages, and a folder and a file are reported with different
        // strings.
        assertTrue(shown, shown.startsWith("1. " + mMain.getString(R.string.can_not_move_or_copy_folder_to_child, "Photos")));
        assertTrue(shown, shown.contains("\n2. " + mMain.getString(R.string.can_not_move_or_copy_file_to_child, "report.txt")));
    }

    @Test
    public void aFolderMayMoveIntoASiblingWhoseNameBeginsWithItsOwn() throws Exception {
        // "/Public/Photos 2019" begins with "/Public/Photos", so the move is accepted only if the
        // target is compared by whole path parts and not as a text prefix.
        new File(mRoot, "Public/Photos 2019").mkdirs();
        WdFile photos = child("/Public", "Photos");
        final List<ResponseException> refused = new ArrayList<ResponseException>();
        run(new MoveFilesLoader(mMain, Collections.singletonList(photos)) {
            @Override
            protected void onPostExecute(Boolean result) {
                // mExceptions is the loader's list of refused items, copied here before the
                // loader's own handling runs.
                refused.addAll(mExceptions);
                super.onPostExecute(result);
            }
        }, "/Public/Photos 2019", folder("/Public/Photos 2019").objectId);
        assertEquals("[]", refused.toString());
    }

    @Test
    public void savingThreeGigabytesIntoOneFreeGigabyteIsRefused() throws Exception {
        // Robolectric's ShadowStatFs uses 4096-byte blocks: 524288 blocks total is 2 GiB, and
        // 262144 free and available is 1 GiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 262144, 262144);
        final List<Boolean> results = new ArrayList<Boolean>();
        // Two videos of 1.5 GiB each need 3 GiB, three times the free space, so the loader should
        // deliver false.
        run(new SaveAsLoader(mMain, Arrays.asList(video("a.mp4"), video("b.mp4")), null) {
            @Override
            protected void onPostExecute(Boolean result) {
                results.add(result);
                super.onPostExecute(result);
            }
        }, mFolder.newFolder("saved").getPath());
        // Exactly one result must arrive, and it must be false.
        assertEquals("[false]", results.toString());
    }

    private WdActivity video(String name) {
        WdActivity video = new WdActivity(mDevice, "/Public/" + name, "Download");
        video.name = name;
        // 1536 MiB, which is 1.5 GiB.
        video.size = 1536L * 1024 * 1024;
        return video;
    }

    private WdFile folder(String path) throws Exception {
        WdFile folder = mDevice.getRootFile();
        // The leading slash is dropped before splitting, so "/Public/Photos 2019" gives Public,
        // then "Photos 2019"; the path must start with "/" and name at least one folder.
        for (String name : path.substring(1).split("/")) {
            folder = childOf(folder, name);
        }
        return folder;
    }

    private WdFile child(String path, String name) throws Exception {
        return childOf(folder(path), name);
    }

    private WdFile childOf(WdFile folder, String name) throws Exception {
        // The folder is reloaded from the device on every lookup, so entries added or renamed
        // earlier in a test are found.
        for (WdFile file : mManager.getWdFileSystem(mDevice).reload(folder)) {
            if (name.equals(file.name)) {
                return file;
            }
        }
        // Fails the test with the missing name and the folder searched.
        throw new AssertionError(name + " not in " + folder.fullPath);
    }

    /**
     * Runs the loader as the screens do and waits until its result has been handed on.
     */
    @SafeVarargs
    private final <P> void run(AsyncLoader<P, ?, ?> loader, P... params) throws InterruptedException {
        loader.execute(params);
        // At most 400 rounds of 25 ms, about ten seconds; each round idles the main looper so
        // callbacks posted from the loader's work thread can run.
        for (int i = 0; i < 400 && !loader.isCancelled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Fails the test if the loader has not finished within those ten seconds.
        assertTrue(loader.isCancelled());
    }

    private void waitFor(File file, boolean exists) throws InterruptedException {
        // At most 100 rounds of 100 ms, about ten seconds, stopping as soon as the file is in the
        // expected state.
        for (int i = 0; i < 100 && file.exists() != exists; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(file.getPath(), exists, file.exists());
    }
}
