/*
 * Runs the shared CloudDriveJobs tests against the OneDrive server with OneDrive's settings, and
 * adds a token-refresh test and a thumbnail test. The refresh test reads the device back from the
 * database to see that a new token was saved.
 */
package com.selrovik.wd2go.core.impl;

import static com.selrovik.wd2go.core.impl.CloudStandIn.find;
import static com.selrovik.wd2go.core.impl.CloudStandIn.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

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
        // The value kept in deviceUserId is used as the token, so a different value after listing
        // shows that a refresh took place.
        String token = mDevice.deviceUserId;
        mServer.expireAccessTokens();
        // Listing still returns the root's two entries after the tokens expire, with no error
        // reaching the caller.
        assertEquals(2, root(fs()).size());
        // The device is read again from the database, so the new token must have been saved there
        // and not only on the in-memory Device.
        assertNotEquals(token, mManager.getDatabaseAgent().getDeviceById("SkyDrive").deviceUserId);
    }

    @Test
    public void aPhotoThumbnailStreamCanBeRead() throws Exception {
        // Overwrites Photos/beach.jpg with a real 40×30 JPEG, so the thumbnail has image data that
        // can be decoded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(mDrive, "Photos/beach.jpg"));
        WdFile photo = find(fs().openFolder(find(root(fs()), "Photos"), true, false), "beach.jpg");
        InputStream in = mManager.downloadThumbnailStream(photo);
        try {
            // ImageIO.read returns null for bytes it cannot decode, so a non-null result means a
            // readable image; finally closes the stream even when the check fails.
            assertNotNull(ImageIO.read(in));
        } finally {
            in.close();
        }
    }
}
