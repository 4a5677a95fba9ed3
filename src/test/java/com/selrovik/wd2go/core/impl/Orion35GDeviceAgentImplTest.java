/*
 * Runs the NAS jobs through the app's WdFileManager against a NasServer that serves a temporary
 * folder as the NAS: login, listing, transfers, file operations, search, free space, firmware and
 * share links. Before each test the folder is rebuilt with the shares Public and Documents and a
 * 16-byte Public/report.txt, and most results are checked directly on disk in that folder. It also
 * feeds StreamProxyProcessor a raw request over a loopback socket, and it checks WdHttpResponse
 * parsing on hand-built responses.
 */
package com.selrovik.wd2go.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrovik.host.NasStandIn;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.http.StreamProxyProcessor;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The NAS jobs through WdFileManager and the NAS agent against the stand-in NAS server.
 */
@RunWith(RobolectricTestRunner.class)
public class Orion35GDeviceAgentImplTest {
    /**
     * The rule makes a new folder before every test and deletes it afterwards, so no file is left
     * for the next test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mRoot;
    private NasServer mServer;
    private WdFileManager mManager;
    private Device mDevice;

    @Before
    public void setUp() throws Exception {
        // The top-level folders under mRoot are what the login test lists as shares.
        mRoot = mFolder.newFolder("nas");
        new File(mRoot, "Public/Photos").mkdirs();
        new File(mRoot, "Documents").mkdirs();
        // "quarterly report" is 16 bytes in UTF-8, the size the download and range tests expect.
        write("Public/report.txt", "quarterly report");
        mServer = new NasServer(mRoot);
        mManager = ((WdFilesApplication) RuntimeEnvironment.getApplication()).getWdFileManager();
        // The Device points at this test's server and is stored before any job runs, and every
        // call below passes it.
        mDevice = NasStandIn.store(NasStandIn.device(mServer));
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so the one started there is stopped here.
        mServer.stop();
    }

    /**
     * Writes UTF-8 text relative to mRoot and replaces any existing file; the parent folder must
     * already exist or Files.write throws.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(mRoot, path);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(mRoot, path).toPath()), StandardCharsets.UTF_8);
    }

    private WdFileSystem fs() {
        return mManager.getWdFileSystem(mDevice);
    }

    /**
     * Builds a "Copy" activity from fullPath to uploadPath whose name is the last segment of
     * uploadPath, or of fullPath when uploadPath is null; for example ("/Public/report.txt",
     * "/Public/summary.txt") gives "summary.txt", and ("/Documents/Taxes", null) gives "Taxes".
     */
    private WdActivity activity(String fullPath, String uploadPath, boolean isFolder) {
        WdActivity activity = new WdActivity(mDevice, fullPath, "Copy");
        activity.uploadPath = uploadPath;
        activity.isFolder = isFolder;
        activity.name = new File(uploadPath != null ? uploadPath : fullPath).getName();
        return activity;
    }

    /**
     * Sorting makes the assertions independent of the order in which the server returns entries.
     */
    private List<String> names(List<WdFile> files) {
        List<String> names = new ArrayList<String>();
        for (WdFile file : files) {
            names.add(file.name);
        }
        Collections.sort(names);
        return names;
    }

    /**
     * A minimal WdFile for a folder path, the form that openFolder and getSearchResultList are
     * given here.
     */
    private WdFile folder(String path) {
        WdFile folder = new WdFile(mDevice, path, null, null);
        folder.isFolder = true;
        return folder;
    }

    @Test
    public void loginOpensTheShares() throws Exception {
        // login returns 0 here, and openFolder with a null folder lists the top level, which holds
        // the two shares.
        assertEquals(0, mManager.login(mDevice));
        assertEquals(Arrays.asList("Documents", "Public"), names(fs().openFolder(null, false, false)));
    }

    @Test
    public void loginWithAWrongAuthCodeIsRefused() {
        // Only the auth code is wrong, and the server's 403 reaches the caller as a
        // ResponseException carrying that status.
        mDevice.deviceUserAuth = "wrong";
        try {
            mManager.login(mDevice);
            fail("logged in with a wrong auth code");
        } catch (ResponseException e) {
            assertEquals(403, e.getStatusCode());
        }
    }

    @Test
    public void listsAFolder() throws Exception {
        assertEquals(Arrays.asList("Photos", "report.txt"), names(fs().openFolder(folder("/Public"), true, false)));
    }

    @Test
    public void downloadsAFile() throws Exception {
        WdActivity download = new WdActivity(mDevice, "/Public/report.txt", "Download");
        // size is set to the file's 16 bytes, and downloadFile returns the count it wrote, also
        // 16.
        download.size = 16;
        File local = new File(mFolder.newFolder("phone"), "report.txt");
        download.setDownloadedFile(local);
        assertEquals(16, mManager.getDeviceAgent(mDevice).downloadFile(download, null));
        assertEquals("quarterly report", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadingAMissingFileFailsWith404() throws Exception {
        // gone.txt is never created, so the server answers 404.
        WdActivity download = new WdActivity(mDevice, "/Public/gone.txt", "Download");
        download.setDownloadedFile(new File(mFolder.newFolder("phone"), "gone.txt"));
        try {
            mManager.getDeviceAgent(mDevice).downloadFile(download, null);
            fail("downloaded a missing file");
        } catch (ResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void theStreamProxySendsTheRangeAPlayerAsksFor() throws Exception {
        // Port 0 takes any free port on the loopback address, and a backlog of 1 holds the
        // player's connection until accept picks it up.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket player = new Socket(proxy.getInetAddress(), proxy.getLocalPort())) {
            // The Range header asks for everything from byte offset 4 to the end of the file.
            player.getOutputStream().write(("GET /Public/report.txt?deviceId=nas&objectId=report HTTP/1.1\r\n"
                    + "Range: bytes=4-\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // run executes on the test thread, so the reply has been written in full before it is
            // read; readAllBytes reads up to the end of the stream.
            new StreamProxyProcessor(proxy.accept(), mManager).run();
            String reply = new String(player.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(reply, reply.startsWith("HTTP/1.1 206 "));
            // Worked range: in the 16-byte file, "bytes=4-" gives first byte 4 and last byte 15,
            // so the length is 15 - 4 + 1 = 12, and the body "terly report" starts at index 4 of
            // "quarterly report".
            assertTrue(reply, reply.contains("\r\nContent-Range: bytes 4-15/16\r\n"));
            assertTrue(reply, reply.contains("\r\nContent-Length: 12\r\n"));
            assertTrue(reply, reply.endsWith("\r\n\r\nterly report"));
        }
    }

    @Test
    public void uploadsAFileInChunks() throws Exception {
        // 1536 KiB (1,572,864 bytes) of random data from a fixed seed, so every run uploads the
        // same bytes and the byte-by-byte comparison catches a misplaced chunk.
        byte[] data = new byte[1536 * 1024];
        new Random(7).nextBytes(data);
        File local = new File(mFolder.newFolder("phone"), "video.bin");
        Files.write(local.toPath(), data);
        WdActivity upload = activity(local.getAbsolutePath(), "/Public/Uploads/video.bin", false);
        // downloadPath also names the local file, next to fullPath.
        upload.downloadPath = local.getAbsolutePath();
        upload.setUploadDevice(mDevice);
        assertTrue(fs().uploadFile(upload, null));
        // Public/Uploads did not exist before the upload, yet the file arrives there whole.
        assertArrayEquals(data, Files.readAllBytes(new File(mRoot, "Public/Uploads/video.bin").toPath()));
    }

    @Test
    public void renamesAFile() throws Exception {
        // The rename stays inside Public; the content arrives under the new name and the old name
        // is gone.
        fs().renameFile(activity("/Public/report.txt", "/Public/summary.txt", false));
        assertEquals("quarterly report", read("Public/summary.txt"));
        assertFalse(new File(mRoot, "Public/report.txt").exists());
    }

    @Test
    public void movesAFolder() throws Exception {
        // With isFolder set, the whole Photos folder moves from one share to the other.
        assertTrue(fs().moveFile(activity("/Public/Photos", "/Documents/Photos", true)));
        assertTrue(new File(mRoot, "Documents/Photos").isDirectory());
        assertFalse(new File(mRoot, "Public/Photos").exists());
    }

    @Test
    public void copiesAFile() throws Exception {
        // A copy leaves the source in place, as the second read shows.
        assertTrue(fs().copyFile(activity("/Public/report.txt", "/Documents/report.txt", false)));
        assertEquals("quarterly report", read("Documents/report.txt"));
        assertEquals("quarterly report", read("Public/report.txt"));
    }

    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        // A file is put inside Photos so that the delete has to remove a folder that is not empty.
        write("Public/Photos/a.jpg", "a");
        fs().deleteFile(activity("/Public/Photos", null, true));
        assertFalse(new File(mRoot, "Public/Photos").exists());
    }

    @Test
    public void makesANewFolder() throws Exception {
        // uploadPath is null, so the activity's name "Taxes" comes from fullPath.
        fs().newFolder(activity("/Documents/Taxes", null, true));
        assertTrue(new File(mRoot, "Documents/Taxes").isDirectory());
    }

    @Test
    public void searchesByName() throws Exception {
        // The search starts at "/", so matches come from both shares, and notes.txt does not
        // contain "report".
        write("Documents/old report.txt", "old");
        write("Documents/notes.txt", "notes");
        assertEquals(Arrays.asList("old report.txt", "report.txt"),
                names(mManager.getDeviceAgent(mDevice).getSearchResultList(folder("/"), "report")));
    }

    @Test
    public void reportsTheUnusedSpace() throws Exception {
        long unused = mManager.getUnusedSpace(mDevice);
        // The reported space must lie within 256 MiB of the disk's usable space, which leaves room
        // for free space to change between the two readings.
        assertTrue(Math.abs(unused - mRoot.getUsableSpace()) < 256L * 1024 * 1024);
    }

    @Test
    public void checksForNewFirmware() throws Exception {
        // null means no newer firmware is offered, and once the server offers one, its version
        // string comes back unchanged.
        assertEquals(null, mManager.getNewFirmwareVersion(mDevice));
        mServer.offerFirmware("2.31.200");
        assertEquals("2.31.200", mManager.getNewFirmwareVersion(mDevice));
    }

    @Test
    public void sharesALink() throws Exception {
        ShareLinkingAgent.ShareLink link = new ShareLinkingAgent.ShareLink();
        link.setTargetPath("/Public/report.txt");
        link.setLinkPath("/links/q3");
        // Stores one link for report.txt, then reads it back by target path; the first link
        // returned must carry the stored link path.
        assertTrue(mManager.getShareLinkAgent().putLinks(mDevice, Collections.singletonList(link)));
        List<ShareLinkingAgent.ShareLink> links = mManager.getShareLinkAgent().getLinks(mDevice, "/Public/report.txt");
        assertEquals("/links/q3", links.get(0).getLinkPath());
    }

    @Test
    public void readsABodyWhoseContentEncodingIsNoCharset() throws Exception {
        BasicHttpResponse resp = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The body is declared text/plain in UTF-8, but its Content-Encoding "identity" names no
        // charset; getSimpleString still decodes it and appends a trailing newline.
        StringEntity entity = new StringEntity("{\"status\":\"ok\"}", "text/plain", "UTF-8");
        entity.setContentEncoding("identity");
        resp.setEntity(entity);
        assertEquals("{\"status\":\"ok\"}\n", new WdHttpResponse(null, resp) { }.getSimpleString());
    }

    @Test
    public void anErrorStatusWhoseBodyIsNoJsonThrows() throws Exception {
        BasicHttpResponse resp = new BasicHttpResponse(HttpVersion.HTTP_1_1, 404, "Not Found");
        resp.setEntity(new StringEntity("Not Found", "text/plain", "UTF-8"));
        try {
            // An error body of plain text instead of JSON must still end in a ResponseException
            // that carries the HTTP status.
            new WdHttpResponse(null, resp) { }.getAndCheckStatusWithErrorCode(GlobalConstant.CONNECTION_TYPE_DEVICE, "share_access");
            fail("a 404 passed as a plain status");
        } catch (ResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
