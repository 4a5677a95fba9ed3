/*
 * Runs the shared CloudDriveJobs tests for Box and adds a token test and a missing-file test. The
 * constructor picks the "Box" device type, the "box" server folder, no redirect check,
 * Device.BOX_ROOT_ID as the root's object id, "NewFolder" as the new-folder job type and uploads
 * without a size.
 */
package com.selrovik.wd2go.core.impl;

import static com.selrovik.wd2go.core.impl.CloudStandIn.find;
import static com.selrovik.wd2go.core.impl.CloudStandIn.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Box jobs through WdFileManager and BoxDeviceAgentImpl against the Box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxDeviceAgentImplTest extends CloudDriveJobs {

    public BoxDeviceAgentImplTest() {
        super("Box", "box", null, Device.BOX_ROOT_ID, "NewFolder", false);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndARevokedOneFails() throws Exception {
        String token = mDevice.deviceUserId;
        // The first expiry is refreshed without error and the new access token is stored.
        mServer.expireAccessTokens();
        assertEquals(2, root(fs()).size());
        assertNotEquals(token, mManager.getDatabaseAgent().getDeviceById("Box").deviceUserId);
        mServer.expireAccessTokens();
        // With access tokens expired and refresh tokens revoked, there is no way to refresh, so
        // the next listing must fail.
        mServer.revokeRefreshTokens();
        try {
            root(fs());
            fail("listed with an expired token");
        } catch (ResponseException e) {
            // This failure is expected to carry status code 0, not an HTTP status.
            assertEquals(0, e.getStatusCode());
        }
    }

    @Test
    public void aFileDeletedOnTheDriveIsNotDownloaded() throws Exception {
        WdActivity download = new WdActivity(find(root(fs()), "report.txt"));
        download.setDownloadedFile(new File(mFolder.newFolder("phone"), "report.txt"));
        // mDrive is the box folder that setUp seeded.
        assertTrue(new File(mDrive, "report.txt").delete());
        try {
            mManager.getDeviceAgent(mDevice).downloadFile(download, null);
            fail("downloaded a deleted file");
        } catch (ResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
