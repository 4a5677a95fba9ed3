/*
 * Runs each Baidu Netdisk job against a CloudServer over a temporary folder and checks the result
 * on the server's files, not through the API. setUp writes report.txt and Photos/beach.jpg into
 * cloud/baidu, starts the server over cloud and signs a device in through CloudStandIn, so every
 * test begins with a two-entry root and stored tokens. Tests get a WdFileSystem or device agent
 * from WdFileManager for that device, run one job, then read or check files under mBaidu. tearDown
 * stops the server after each test.
 */
package com.selrovik.wd2go.core.impl;

import static com.selrovik.wd2go.core.impl.CloudStandIn.activity;
import static com.selrovik.wd2go.core.impl.CloudStandIn.find;
import static com.selrovik.wd2go.core.impl.CloudStandIn.names;
import static com.selrovik.wd2go.core.impl.CloudStandIn.read;
import static com.selrovik.wd2go.core.impl.CloudStandIn.root;
import static com.selrovik.wd2go.core.impl.CloudStandIn.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.selrovik.stub.CloudServer;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.AbstractProgressBarListener;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Baidu Netdisk jobs through WdFileManager and BaiduNetdiskDeviceAgentImpl against the Baidu
 * PCS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduNetdiskDeviceAgentImplTest {
    /**
     * A new empty folder for each test, deleted by JUnit afterwards; it holds both the server's
     * files and the phone-side files.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The device's folder on the server side; assertions read it directly to see what a job
     * changed.
     */
    private File mBaidu;
    private CloudServer mServer;
    private WdFileManager mManager;
    private Device mDevice;

    @Before
    public void setUp() throws Exception {
        File root = mFolder.newFolder("cloud");
        // files seeds the folder and returns it unchanged; report.txt holds "quarterly report".
        mBaidu = CloudStandIn.files(new File(root, "baidu"));
        // start first closes the process-wide DeviceManager, so no file system from an earlier
        // test is reused.
        mServer = CloudStandIn.start(root);
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        // sign-in, as AddBaiduNetdiskActivity does with the code its WebView is sent back with
        mDevice = CloudStandIn.signIn(mManager, "BaiduNetdisk", "https://www.vendor.example/oauth_redirect");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private WdFileSystem fs() {
        return mManager.getWdFileSystem(mDevice);
    }

    /**
     * The test expects the access token in deviceUserId and the refresh token in deviceUserAuth.
     */
    @Test
    public void signInStoresTheTokens() {
        Device stored = mManager.getDatabaseAgent().getDeviceById("BaiduNetdisk");
        assertTrue(stored.deviceUserId.startsWith("access-"));
        assertTrue(stored.deviceUserAuth.startsWith("refresh-"));
    }

    @Test
    public void listsTheRootAndAFolder() throws Exception {
        List<WdFile> root = root(fs());
        // names sorts the listed names, so the check does not depend on the order the listing
        // returns.
        assertEquals(Arrays.asList("Photos", "report.txt"), names(root));
        // openFolder is handed the Photos entry from the root listing and returns its single
        // child.
        assertEquals(Arrays.asList("beach.jpg"), names(fs().openFolder(find(root, "Photos"), true, false)));
    }

    @Test
    public void downloadsAFile() throws Exception {
        WdActivity download = new WdActivity(find(root(fs()), "report.txt"));
        File local = new File(mFolder.newFolder("phone"), "report.txt");
        download.setDownloadedFile(local);
        // 16 is the byte length of "quarterly report" (9 + 1 + 6), which downloadFile returns; no
        // progress listener is passed.
        assertEquals(16, mManager.getDeviceAgent(mDevice).downloadFile(download, null));
        assertEquals("quarterly report", read(local));
    }

    @Test
    public void uploadsAFile() throws Exception {
        // 600 * 1024 = 614400 bytes from a fixed seed, so every run uploads the same data and can
        // compare it byte for byte.
        byte[] data = new byte[600 * 1024];
        new Random(7).nextBytes(data);
        File local = new File(mFolder.newFolder("phone"), "video.bin");
        Files.write(local.toPath(), data);
        // A Copy job from the local file to /Uploads/video.bin, a folder that does not yet exist
        // under mBaidu.
        WdActivity upload = activity(mDevice, local.getAbsolutePath(), "/Uploads/video.bin");
        upload.name = "video.bin";
        upload.downloadPath = local.getAbsolutePath();
        upload.setUploadDevice(mDevice);
        // An anonymous listener with no overrides; uploadFile is expected to report success as
        // true.
        assertTrue(fs().uploadFile(upload, new AbstractProgressBarListener() { }));
        assertArrayEquals(data, Files.readAllBytes(new File(mBaidu, "Uploads/video.bin").toPath()));
    }

    @Test
    public void renamesAFile() throws Exception {
        // Rename here takes the old path as fullPath and the new path as uploadPath.
        fs().renameFile(activity(mDevice, "/report.txt", "/summary.txt"));
        assertEquals("quarterly report", read(new File(mBaidu, "summary.txt")));
        assertFalse(new File(mBaidu, "report.txt").exists());
    }

    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        // The folder still holds beach.jpg, so the delete has to take a non-empty folder.
        fs().deleteFile(activity(mDevice, "/Photos", null));
        assertFalse(new File(mBaidu, "Photos").exists());
    }

    @Test
    public void makesANewFolder() throws Exception {
        fs().newFolder(activity(mDevice, "/Taxes", null));
        assertTrue(new File(mBaidu, "Taxes").isDirectory());
    }

    @Test
    public void anExpiredTokenIsRefreshed() throws Exception {
        // Kept to compare with the token stored after the refresh.
        String token = mDevice.deviceUserId;
        // From here the server rejects current access tokens, so the listing below only succeeds
        // if the agent refreshes first.
        mServer.expireAccessTokens();
        // Two entries, Photos and report.txt, as seeded.
        assertEquals(2, root(fs()).size());
        // The refreshed token has been written back to the database under the id BaiduNetdisk.
        assertNotEquals(token, mManager.getDatabaseAgent().getDeviceById("BaiduNetdisk").deviceUserId);
    }

    @Test
    public void aFileDeletedOnTheDriveIsNotDownloaded() throws Exception {
        WdActivity download = new WdActivity(find(root(fs()), "report.txt"));
        download.setDownloadedFile(new File(mFolder.newFolder("phone"), "report.txt"));
        // Removed after listing, so the job points at a file that no longer exists.
        assertTrue(new File(mBaidu, "report.txt").delete());
        try {
            mManager.getDeviceAgent(mDevice).downloadFile(download, null);
            fail("downloaded a deleted file");
        } catch (ResponseException e) {
            // The missing file is expected to surface as a ResponseException with HTTP status 404.
            assertEquals(404, e.getStatusCode());
        }
    }
}
