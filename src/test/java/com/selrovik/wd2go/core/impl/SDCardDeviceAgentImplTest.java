/*
 * Runs the SD card jobs through WdFileManager on a folder under Robolectric's external storage
 * directory, which CloudStandIn.files fills with Photos/beach.jpg and a 16-byte report.txt. Before
 * each test an "SDCard" device is generated and its authentication must succeed. Each activity
 * carries absolute paths under that folder, and the results are checked directly on disk.
 */
package com.selrovik.wd2go.core.impl;

import static com.selrovik.wd2go.core.impl.CloudStandIn.find;
import static com.selrovik.wd2go.core.impl.CloudStandIn.names;
import static com.selrovik.wd2go.core.impl.CloudStandIn.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SD card jobs through WdFileManager and SDCardDeviceAgentImpl on the phone's own storage.
 */
@RunWith(RobolectricTestRunner.class)
public class SDCardDeviceAgentImplTest {
    /**
     * The temporary folder only provides a download target outside the card.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mCard;
    private WdFileManager mManager;
    private Device mDevice;

    @Before
    public void setUp() throws Exception {
        // The listing test expects Photos and report.txt in this folder, with beach.jpg inside
        // Photos.
        mCard = CloudStandIn.files(Environment.getExternalStorageDirectory());
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        mDevice = mManager.generateCloudDevice("SDCard");
        // Authentication is asserted here, so a failure shows up in setUp instead of inside each
        // job.
        assertTrue(mManager.startAuthentication(mDevice));
    }

    private WdFileSystem fs() {
        return mManager.getWdFileSystem(mDevice);
    }

    /**
     * isFolder is read from disk when the activity is built, so a path that does not exist yet,
     * such as "Taxes", gets false; uploadPath stays null for delete and new folder.
     */
    private WdActivity activity(String name, String newName) {
        WdActivity activity = new WdActivity(mDevice, new File(mCard, name).getAbsolutePath(), "Copy");
        activity.uploadPath = newName == null ? null : new File(mCard, newName).getAbsolutePath();
        activity.isFolder = new File(mCard, name).isDirectory();
        return activity;
    }

    @Test
    public void listsTheCardAndAFolder() throws Exception {
        // A null folder lists the card's root.
        List<WdFile> root = fs().openFolder(null, true, false);
        // the app keeps its own download folder on the card too
        assertTrue(names(root).containsAll(Arrays.asList("Photos", "report.txt")));
        assertEquals(Arrays.asList("beach.jpg"), names(fs().openFolder(find(root, "Photos"), true, false)));
    }

    @Test
    public void downloadsAFileToAnotherPlace() throws Exception {
        WdActivity download = activity("report.txt", null);
        File local = new File(mFolder.newFolder("elsewhere"), "report.txt");
        download.setDownloadedFile(local);
        // 16 is the byte length of "quarterly report" and the count that downloadFile returns.
        assertEquals(16, mManager.getDeviceAgent(mDevice).downloadFile(download, null));
        assertEquals("quarterly report", read(local));
    }

    @Test
    public void renamesAFile() throws Exception {
        fs().renameFile(activity("report.txt", "summary.txt"));
        assertEquals("quarterly report", read(new File(mCard, "summary.txt")));
        assertFalse(new File(mCard, "report.txt").exists());
    }

    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        // Photos holds beach.jpg, so the delete removes a folder that is not empty.
        fs().deleteFile(activity("Photos", null));
        assertFalse(new File(mCard, "Photos").exists());
    }

    @Test
    public void makesANewFolder() throws Exception {
        // Taxes does not exist when activity() runs, so the folder is made from an activity whose
        // isFolder is false.
        fs().newFolder(activity("Taxes", null));
        assertTrue(new File(mCard, "Taxes").isDirectory());
    }
}
