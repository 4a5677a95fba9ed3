package com.selrovik.wd2go.core.impl;

import static com.selrovik.wd2go.core.impl.CloudStandIn.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selrovik.wd2go.ResponseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Google Drive jobs through WdFileManager and GoogleDriveDeviceAgentImpl against the Google
 * Drive stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveDeviceAgentImplTest extends CloudDriveJobs {

    public GoogleDriveDeviceAgentImplTest() {
        super("GoogleDrive", "googledrive", null, "root", "New folder", true);
    }

    @Test
    public void anExpiredTokenIsDeniedUntilItIsRefreshed() throws Exception {
        mServer.expireAccessTokens();
        try {
            root(fs());
            fail("listed with an expired token");
        } catch (ResponseException e) {
            assertEquals(401, e.getStatusCode());
        }
        // a token older than its lifetime is refreshed before the next request
        mDevice.createdDate = 0;
        assertEquals(2, root(fs()).size());
    }
}
