package com.selrovik.wd2go.core.impl;

import static com.selrovik.wd2go.core.impl.CloudStandIn.find;
import static com.selrovik.wd2go.core.impl.CloudStandIn.names;
import static com.selrovik.wd2go.core.impl.CloudStandIn.read;
import static com.selrovik.wd2go.core.impl.CloudStandIn.root;
import static com.selrovik.wd2go.core.impl.CloudStandIn.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selrovik.stub.CloudServer;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.AbstractProgressBarListener;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The OneDrive (SkyDrive) jobs through WdFileManager and SkyDriveDeviceAgentImpl against the
 * OneDrive stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyDriveDeviceAgentImplTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mSkyDrive;
    private CloudServer mServer;
    private WdFileManager mManager;
    private Device mDevice;

    @Before
    public void setUp() throws Exception {
        File root = mFolder.newFolder("cloud");
        mSkyDrive = CloudStandIn.files(new File(root, "skydrive"));
        mServer = CloudStandIn.start(root);
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        // sign-in, as AddSkyDriveActivity does with the code its WebView is sent back with
        mDevice = CloudStandIn.signIn(mManager, "SkyDrive", "https://login.live.com/oauth20_desktop.srf?");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private WdFileSystem fs() {
        return mManager.getWdFileSystem(mDevice);
    }

    @Test
    public void signInStoresTheTokens() {
        Device stored = mManager.getDatabaseAgent().getDeviceById("SkyDrive");
        assertTrue(stored.deviceUserId.startsWith("access-"));
        assertTrue(stored.deviceUserAuth.startsWith("refresh-"));
    }

    @Test
    public void listsTheRootAndAFolder() throws Exception {
        List<WdFile> root = root(fs());
        assertEquals(Arrays.asList("Photos", "report.txt"), names(root));
        assertEquals(Arrays.asList("beach.jpg"), names(fs().openFolder(find(root, "Photos"), true, false)));
    }

    @Test
    public void downloadsAFile() throws Exception {
        WdActivity download = new WdActivity(find(root(fs()), "report.txt"));
        File local = new File(mFolder.newFolder("phone"), "report.txt");
        download.setDownloadedFile(local);
        assertEquals(16, mManager.getDeviceAgent(mDevice).downloadFile(download, null));
        assertEquals("quarterly report", read(local));
    }

    @Test
    public void uploadsAFile() throws Exception {
        File local = write(mFolder.newFolder("phone"), "notes.txt", "meeting notes");
        WdActivity upload = new WdActivity(mDevice, local.getAbsolutePath(), "Upload");
        upload.name = "notes.txt";
        upload.downloadPath = local.getAbsolutePath();
        upload.uploadPath = "/notes.txt";
        upload.uploadPathObjectId = Device.SYK_DRIVE_ROOT_ID;
        upload.setUploadDevice(mDevice);
        assertTrue(fs().uploadFile(upload, new AbstractProgressBarListener() { }));
        assertEquals("meeting notes", read(new File(mSkyDrive, "notes.txt")));
    }

    @Test
    public void renamesAFile() throws Exception {
        WdActivity rename = new WdActivity(find(root(fs()), "report.txt"));
        rename.name = "summary.txt";
        fs().renameFile(rename);
        assertEquals("quarterly report", read(new File(mSkyDrive, "summary.txt")));
        assertFalse(new File(mSkyDrive, "report.txt").exists());
    }

    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        fs().deleteFile(new WdActivity(find(root(fs()), "Photos")));
        assertFalse(new File(mSkyDrive, "Photos").exists());
    }

    @Test
    public void makesANewFolder() throws Exception {
        WdActivity folder = new WdActivity(mDevice, "/Taxes", "NewFolder");
        folder.name = "Taxes";
        folder.parentObjectId = Device.SYK_DRIVE_ROOT_ID;
        assertTrue(fs().newFolder(folder) != null);
        assertTrue(new File(mSkyDrive, "Taxes").isDirectory());
    }

    @Test
    public void anExpiredTokenIsRefreshed() throws Exception {
        String token = mDevice.deviceUserId;
        mServer.expireAccessTokens();
        assertEquals(2, root(fs()).size());
        assertNotEquals(token, mManager.getDatabaseAgent().getDeviceById("SkyDrive").deviceUserId);
    }
}
