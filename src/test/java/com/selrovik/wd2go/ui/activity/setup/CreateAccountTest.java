/*
 * Runs the create-account path of DeviceFirstSetupActivity against a local NAS server rooted in a
 * temporary folder, plus the catalog that AccountStandIn starts for it. Setup resets the
 * process-wide port scan service, builds the NAS tree with a Public share, starts both servers and
 * switches to home Wi-Fi. The test then waits for each page, fills the form, waits for the
 * check-email page and the new user's folder. Finally it reads the server's REST users and
 * device_user lists to confirm the account.
 */
package com.selrovik.wd2go.ui.activity.setup;

import static com.selrovik.host.AccountStandIn.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.selrovik.discovery.wd.services.WDPortScanFinderService;
import com.selrovik.host.AccountStandIn;
import com.selrovik.stub.CatalogServer;
import com.selrovik.stub.NasServer;
import com.selrovik.wd2go.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Creates an account on a new NAS found on the LAN, through the create-account pages of the
 * device setup screens, against the stand-in NAS.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private CatalogServer mCatalog;
    private File mRoot;

    @Before
    public void setUp() throws Exception {
        // The LAN port scan service lives as long as the process, with the context of its first use:
        // here an earlier test's application. It gets this one's, and a scan left running stops.
        Context context = RuntimeEnvironment.getApplication();
        // The scan service is a single instance per process, so each test must retarget it.
        WDPortScanFinderService scan = WDPortScanFinderService.GetInstance(context);
        // The private "_context" field has no setter, so it is written by reflection.
        Field scanContext = WDPortScanFinderService.class.getDeclaredField("_context");
        scanContext.setAccessible(true);
        scanContext.set(scan, context);
        // Stopping the scan clears any scan started by an earlier test before this test's servers
        // appear.
        scan.Stop();
        mRoot = mFolder.newFolder("nas");
        // The NAS starts with one share, Public, so a new user folder is the only change the test
        // looks for.
        new File(mRoot, "Public").mkdirs();
        mServer = new NasServer(mRoot);
        mCatalog = AccountStandIn.start(mServer, 80, 443);
        AccountStandIn.onHomeWifi();
    }

    @After
    public void tearDown() {
        // Both servers are stopped after each test, whether it passed or failed.
        mServer.stop();
        mCatalog.stop();
    }

    @Test
    public void createsAnAccountOnTheNewNas() throws Exception {
        // The extra opens the setup screens directly on the create-account page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceFirstSetupActivity.class)
                .putExtra(DeviceFirstSetupActivity.EXT_SHOW_PAGE, DeviceFirstSetupActivity.EXT_SHOW_CREATE_ACCOUNT);
        final DeviceFirstSetupActivity activity = Robolectric.buildActivity(DeviceFirstSetupActivity.class, intent).setup().get();
        // waitFor receives a condition and the test goes on once it holds; here the top button
        // must be shown and labelled with the create_account string.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View button = activity.findViewById(R.id.top_btn);
                return button != null && button.isShown()
                        && activity.getString(R.string.create_account).equals(((android.widget.TextView) button).getText().toString());
            }
        });
        activity.findViewById(R.id.top_btn).performClick();
        // The fragment's root view is the ViewPager used below, so page positions are read from
        // it.
        final View page = activity.getCreateAccountFragment().getView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.email_edittext) != null;
            }
        });
        ((EditText) page.findViewById(R.id.firstName_edittext)).setText("Ada");
        ((EditText) page.findViewById(R.id.lastName_edittext)).setText("Lovelace");
        ((EditText) page.findViewById(R.id.email_edittext)).setText("ada@example.com");
        // The first name, last name and e-mail are filled in before the submit is clicked.
        page.findViewById(R.id.create_account_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the check-email page (PageType.CHECK_EMAIL_PAGE)
                return ((ViewPager) page).getCurrentItem() == 3;
            }
        });
        // The account is the device's user with that e-mail, with a share of its own.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The new user's folder is created under the NAS root.
                return new File(mRoot, "ada").isDirectory();
            }
        });
        // Asking the server itself confirms that the account was stored as well as shown.
        String users = read("/api/2.1/rest/users?format=json");
        assertTrue(users, users.contains("\"username\":\"ada\"") && users.contains("\"fullname\":\"Ada Lovelace\""));
        assertTrue(read("/api/2.1/rest/device_user?format=json").contains("\"email\":\"ada@example.com\""));
    }

    private String read(String path) throws Exception {
        // try-with-resources closes the stream, and the body is decoded as UTF-8.
        try (java.io.InputStream in = new java.net.URL(mServer.getBaseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
