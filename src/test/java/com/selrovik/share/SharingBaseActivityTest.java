/*
 * Checks the account-sharing handshake between apps. A caller activity starts the sharing provider
 * for a result, and Provider, a SharingBaseActivity subclass, answers with one fixed account. The
 * answer is then read back through onReceiveResult. The second test runs under the full
 * WdFilesApplication and checks that the app's own WDFilesSharingActivity stores an account from
 * the same server as a device.
 */
package com.selrovik.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.WdFileManager;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharingBaseActivityTest {

    public static class Provider extends SharingBaseActivity {
        /**
         * Holds deviceName and deviceUserAuth joined by a slash, so the test can see that the
         * secret survived the round trip.
         */
        String mImported;

        public void setSendAccount() throws JSONException {
            // The account offered to callers; "auth1" is the value that must not appear in plain
            // text in the reply.
            putOrionAccount("https://server", "1.0", "nas", "id1", "user1", "auth1", "sub", "help");
        }

        public void showNoAccountDialog(Activity ct) {
        }

        public void showImportFailureDialog(Activity ct) {
        }

        public boolean onReceiveOrionAccount(Activity ct, String orionServer, String technologyVersion,
                String deviceName, String deviceID, String deviceUserID, String deviceUserAuth,
                String subdomain, String helpLink) {
            mImported = deviceName + "/" + deviceUserAuth;
            return true;
        }
    }

    @Test
    public void accountsPassEncryptedToTheCallingApp() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 1; the started intent is recorded on the caller's shadow rather than
        // launched.
        assertTrue(SharingBaseActivity.callWdcSharingProvider(caller, 1, "content://other"));
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;

        // Built with the caller's request intent; create alone is enough for the provider to set
        // its result.
        Provider provider = Robolectric.buildActivity(Provider.class, request).create().get();
        ShadowActivity shadow = shadowOf(provider);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent answer = shadow.getResultIntent();
        // The reply's data bytes must not contain the auth value as readable text.
        assertFalse(new String(answer.getByteArrayExtra("data")).contains("auth1"));
        // Reading the reply back hands the account to onReceiveOrionAccount, which fills
        // mImported.
        assertTrue(provider.onReceiveResult(caller, 1, Activity.RESULT_OK, answer));
        assertEquals("nas/auth1", provider.mImported);

        // An intent that carries no request is answered with RESULT_CANCELED, and the activity
        // finishes.
        Provider stranger = Robolectric.buildActivity(Provider.class, new Intent()).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stranger).getResultCode());
        assertTrue(stranger.isFinishing());
    }

    @Test
    @Config(application = WdFilesApplication.class)
    public void anAccountOfTheSameServerIsImported() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WdFileManager manager = ((WdFilesApplication) caller.getApplication()).getWdFileManager();
        // Passing the manager's own Orion server URL makes this an account of the same server,
        // which is imported.
        assertTrue(new WDFilesSharingActivity().onReceiveOrionAccount(caller, manager.getOrionServerUrl(), "2.0",
                "nas", "id1", "user1", "auth1", "device1.example", "help"));
        assertEquals("nas", manager.getDatabaseAgent().getDeviceByOrionDeviceId("id1").deviceName);
    }
}
