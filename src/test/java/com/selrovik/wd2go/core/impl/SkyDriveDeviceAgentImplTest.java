package com.selrovik.wd2go.core.impl;

import static com.selrovik.wd2go.core.impl.CloudStandIn.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selrovik.wd2go.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The OneDrive (SkyDrive) jobs through WdFileManager and SkyDriveDeviceAgentImpl against the
 * OneDrive stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyDriveDeviceAgentImplTest extends CloudDriveJobs {

    public SkyDriveDeviceAgentImplTest() {
        super("SkyDrive", "skydrive", "https://login.live.com/oauth20_desktop.srf?", Device.SYK_DRIVE_ROOT_ID,
                "NewFolder", false);
    }

    @Test
    public void anExpiredTokenIsRefreshed() throws Exception {
        String token = mDevice.deviceUserId;
        mServer.expireAccessTokens();
        assertEquals(2, root(fs()).size());
        assertNotEquals(token, mManager.getDatabaseAgent().getDeviceById("SkyDrive").deviceUserId);
    }
}
