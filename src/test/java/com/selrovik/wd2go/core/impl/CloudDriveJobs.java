/*
 * Holds the setup and the seven tests shared by the Box, Google Drive and OneDrive classes, set by
 * six constructor values. setUp seeds cloud/<folderName> with report.txt and Photos/beach.jpg,
 * starts the server over cloud and signs in a device of the given type; subclasses use the
 * protected fields and fs() for their own tests. Rename, delete and download build their
 * WdActivity from a WdFile the listing returned. Upload and new folder name their parent by
 * mRootId. Each test checks its result on the files under mDrive.
 */
package com.selrovik.wd2go.core.impl;

import static com.selrovik.wd2go.core.impl.CloudStandIn.find;
import static com.selrovik.wd2go.core.impl.CloudStandIn.names;
import static com.selrovik.wd2go.core.impl.CloudStandIn.read;
import static com.selrovik.wd2go.core.impl.CloudStandIn.root;
import static com.selrovik.wd2go.core.impl.CloudStandIn.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs that Box, Google Drive and OneDrive share, through WdFileManager and the drive's agent
 * against its stand-in: sign-in, list, download, upload, rename, delete and new folder. A drive's
 * test class names the drive and adds its own token test.
 */
public abstract class CloudDriveJobs {
    /**
     * A new folder for each test, deleted by JUnit afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Server-side folder of the drive; subclass tests also change it directly, behind the agent's
     * back.
     */
    protected File mDrive;
    protected CloudServer mServer;
    protected WdFileManager mManager;
    protected Device mDevice;

    /**
     * Also the id the device is looked up by in signInStoresTheTokens.
     */
    private final String mType;
    /**
     * The subfolder of cloud that setUp seeds and the tests read.
     */
    private final String mFolderName;
    private final String mRedirect;
    /**
     * Object id of the drive's root, given as the parent of uploads and new folders.
     */
    private final String mRootId;
    /**
     * Activity type given to the WdActivity built for a new folder.
     */
    private final String mNewFolderType;
    /**
     * When true, uploadsAFile sets upload.size to the local file's length.
     */
    private final boolean mUploadSized;

    /**
     * @param type the device type, as the Add*Activity generates it
     * @param redirect the start of the address sign-in is sent back to, or null not to check it
     * @param uploadSized whether an upload carries the file's size, as the drive's agent reads it
     */
    protected CloudDriveJobs(String type, String folderName, String redirect, String rootId,
            String newFolderType, boolean uploadSized) {
        mType = type;
        mFolderName = folderName;
        mRedirect = redirect;
        mRootId = rootId;
        mNewFolderType = newFolderType;
        mUploadSized = uploadSized;
    }

    @Before
    public void setUp() throws Exception {
        File root = mFolder.newFolder("cloud");
        mDrive = CloudStandIn.files(new File(root, mFolderName));
        mServer = CloudStandIn.start(root);
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        // sign-in, as the drive's Add*Activity does with the code its WebView is sent back with
        mDevice = CloudStandIn.signIn(mManager, mType, mRedirect);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    protected WdFileSystem fs() {
        return mManager.getWdFileSystem(mDevice);
    }

    @Test
    public void signInStoresTheTokens() {
        // Looked up by the type string, which these tests expect to be the stored device's id.
        Device stored = mManager.getDatabaseAgent().getDeviceById(mType);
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
        // 16 is the byte length of "quarterly report", returned by downloadFile.
        assertEquals(16, mManager.getDeviceAgent(mDevice).downloadFile(download, null));
        assertEquals("quarterly report", read(local));
    }

    @Test
    public void uploadsAFile() throws Exception {
        File local = write(mFolder.newFolder("phone"), "notes.txt", "meeting notes");
        WdActivity upload = new WdActivity(mDevice, local.getAbsolutePath(), "Upload");
        upload.name = "notes.txt";
        upload.downloadPath = local.getAbsolutePath();
        // The target is given both as a path at the root and as the root's object id.
        upload.uploadPath = "/notes.txt";
        upload.uploadPathObjectId = mRootId;
        // Left unset for drives whose agent does not read the size.
        if (mUploadSized) {
            upload.size = local.length();
        }
        upload.setUploadDevice(mDevice);
        // An anonymous listener with no overrides; success is reported as true.
        assertTrue(fs().uploadFile(upload, new AbstractProgressBarListener() { }));
        assertEquals("meeting notes", read(new File(mDrive, "notes.txt")));
    }

    @Test
    public void renamesAFile() throws Exception {
        // Built from the listed entry so it carries that file's details, with the new name in
        // name.
        WdActivity rename = new WdActivity(find(root(fs()), "report.txt"));
        rename.name = "summary.txt";
        fs().renameFile(rename);
        assertEquals("quarterly report", read(new File(mDrive, "summary.txt")));
        assertFalse(new File(mDrive, "report.txt").exists());
    }

    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        // Photos still holds beach.jpg, so the delete must take the folder's contents too.
        fs().deleteFile(new WdActivity(find(root(fs()), "Photos")));
        assertFalse(new File(mDrive, "Photos").exists());
    }

    @Test
    public void makesANewFolder() throws Exception {
        WdActivity folder = new WdActivity(mDevice, "/Taxes", mNewFolderType);
        folder.name = "Taxes";
        // The folder's parent is given only by object id; newFolder's result is only checked for
        // null.
        folder.parentObjectId = mRootId;
        assertTrue(fs().newFolder(folder) != null);
        assertTrue(new File(mDrive, "Taxes").isDirectory());
    }
}
