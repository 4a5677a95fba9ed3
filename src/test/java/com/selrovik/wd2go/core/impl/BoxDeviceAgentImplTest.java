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
 * The Box jobs through WdFileManager and BoxDeviceAgentImpl against the Box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxDeviceAgentImplTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mBox;
    private CloudServer mServer;
    private WdFileManager mManager;
    private Device mDevice;

    @Before
    public void setUp() throws Exception {
        File root = mFolder.newFolder("cloud");
        mBox = CloudStandIn.files(new File(root, "box"));
        mServer = CloudStandIn.start(root);
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        // sign-in, as AddBoxActivity does with the code its WebView is sent back with
        mDevice = CloudStandIn.signIn(mManager, "Box", null);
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
        Device stored = mManager.getDatabaseAgent().getDeviceById("Box");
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
        upload.uploadPathObjectId = Device.BOX_ROOT_ID;
        upload.setUploadDevice(mDevice);
        assertTrue(fs().uploadFile(upload, new AbstractProgressBarListener() { }));
        assertEquals("meeting notes", read(new File(mBox, "notes.txt")));
    }

    @Test
    public void renamesAFile() throws Exception {
        WdActivity rename = new WdActivity(find(root(fs()), "report.txt"));
        rename.name = "summary.txt";
        fs().renameFile(rename);
        assertEquals("quarterly report", read(new File(mBox, "summary.txt")));
        assertFalse(new File(mBox, "report.txt").exists());
    }

    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        fs().deleteFile(new WdActivity(find(root(fs()), "Photos")));
        assertFalse(new File(mBox, "Photos").exists());
    }

    @Test
    public void makesANewFolder() throws Exception {
        WdActivity folder = new WdActivity(mDevice, "/Taxes", "NewFolder");
        folder.name = "Taxes";
        folder.parentObjectId = Device.BOX_ROOT_ID;
        assertTrue(fs().newFolder(folder) != null);
        assertTrue(new File(mBox, "Taxes").isDirectory());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndARevokedOneFails() throws Exception {
        String token = mDevice.deviceUserId;
        mServer.expireAccessTokens();
        assertEquals(2, root(fs()).size());
        assertNotEquals(token, mManager.getDatabaseAgent().getDeviceById("Box").deviceUserId);
        mServer.expireAccessTokens();
        mServer.revokeRefreshTokens();
        try {
            root(fs());
            fail("listed with an expired token");
        } catch (ResponseException e) {
            assertEquals(0, e.getStatusCode());
        }
    }
}
