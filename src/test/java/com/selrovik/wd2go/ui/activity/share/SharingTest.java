/*
 * Exercises the app's sharing features against a NasServer served over HTTPS, whose port is also
 * set as the Orion staging address so account-side requests reach the same server. setUp writes
 * Public/report.txt and Public/Photos/notes.txt, logs the device in through NasStandIn and builds
 * MyDeviceActivity, which then lists the device's one share. Tests cover public and e-mailed
 * links, a private share with a contacts provider supplying Ann, the share info screen and
 * stopping a share, what is shared with the signed-in user, creating device users, and numbering
 * of share names. The local waitFor idles the main looper between polls, so posted UI work runs
 * while background requests finish.
 */
package com.selrovik.wd2go.ui.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.host.AccountStandIn;
import com.selrovik.host.NasStandIn;
import com.selrovik.stub.CatalogServer;
import com.selrovik.stub.NasServer;
import com.selrovik.ui.pulltorefresh.PullToRefreshListView;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.adapter.CloudAdapter;
import com.selrovik.wd2go.ui.fragment.ShareInfoFragment;
import com.selrovik.wd2go.ui.loader.EMailFilesLoader;
import com.selrovik.wd2go.ui.widget.CustomRecipientEditTextView;
import com.selrovik.wd2go.ui.widget.ShareDialog;
import com.selrovik.wd2go.util.AesCryptoUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The sharing jobs through the share screens against the stand-in NAS (which also answers the
 * account side's share events and invitation e-mails).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WdFilesApplication.class)
public class SharingTest {
    /**
     * A fresh NAS root per test, removed afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private NasServer mServer;
    private WdFileManager mManager;
    /**
     * The device for the NAS, logged in during setUp; every share and file in the tests belongs to
     * it.
     */
    private Device mDevice;
    private MyDeviceActivity mMain;
    /**
     * Only set by the test that lists shares with the signed-in user, hence the null check in
     * tearDown.
     */
    private CatalogServer mCatalog;

    @Before
    public void setUp() throws Exception {
        File root = mFolder.newFolder("nas");
        // Public holds one folder, Photos, and one file, report.txt; Photos holds only notes.txt,
        // so later list counts are one.
        new File(root, "Public/Photos").mkdirs();
        Files.write(new File(root, "Public/Photos/notes.txt").toPath(), "trip notes".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "Public/report.txt").toPath(), "quarterly report".getBytes(StandardCharsets.UTF_8));
        mServer = new NasServer(root);
        mDevice = NasStandIn.device(mServer);
        // The certificate path is relative to the working directory the tests run from.
        mServer.startHttps(0, new File("stubs/cloud/stand-in.p12"));

        WdFilesApplication app = (WdFilesApplication) RuntimeEnvironment.getApplication();
        mManager = app.getWdFileManager();
        mManager.getConfiguration().setOrionStagingConfiguration("127.0.0.1:" + mServer.getHttpsPort());
        // The CS user id and auth are copied from the device user, so account-side calls run as
        // the device user.
        mDevice.deviceCSUserId = mDevice.deviceUserId;
        mDevice.deviceCSUserAuth = mDevice.deviceUserAuth;
        mDevice.deviceOrionVersion = "2.7";
        NasStandIn.logIn(mDevice);
        // Built after login so its first load lists the logged-in device's shares.
        mMain = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Stopped only by the one test that creates it.
        if (mCatalog != null) {
            mCatalog.stop();
        }
    }

    /**
     * The phone's contacts: Ann.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns the same single row for any query; the projection must have five columns or
            // addRow throws IllegalArgumentException, and the values fill the columns in
            // projection order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"Ann", "ann@example.com", 1L, 1L, null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert returns no uri, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Polls up to 500 times: each round idles the main looper so posted callbacks run, then
     * evaluates the condition, then sleeps 20 ms; that is about 10 s of sleeping before "timed
     * out". An exception from the condition ends the wait at once.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            // Any non-null value other than Boolean.FALSE counts as done, so a Boolean condition
            // stops on TRUE and an object condition, such as a started Intent, is returned to the
            // caller.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Once the device's folder list (Public) is shown, opens Shared with others and waits for its one
     * row, the share.
     */
    private ListView sharedWithOthers(String share) throws Exception {
        // The pull-to-refresh wrapper is unwrapped to the ListView that actually holds the rows.
        ListView rows = ((PullToRefreshListView) mMain.findViewById(R.id.my_device_list)).getRefreshableView();
        // One row means the share list has loaded; the root holds only Public.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        mMain.findViewById(R.id.navigation_shared_with_others_tab).performClick();
        // The same ListView is reused for the tab, so the wait also checks the row type and name,
        // not only the count.
        waitFor(() -> rows.getAdapter().getCount() == 1 && rows.getAdapter().getItem(0) instanceof WdActivity
                && share.equals(((WdActivity) rows.getAdapter().getItem(0)).name));
        return rows;
    }

    private WdFile file(String path, boolean folder) {
        // The two other constructor arguments are left null.
        WdFile file = new WdFile(mDevice, path, null, null);
        // For example, "/Public/report.txt" gives the name "report.txt".
        file.name = new File(path).getName();
        file.isFolder = folder;
        return file;
    }

    @Test
    public void aPublicLinkOpensTheSharedFile() throws Exception {
        // A single existing file; the last argument is false here and true in the private share
        // test.
        new ShareDialog(mMain, mMain, Collections.singletonList(file("/Public/report.txt", false)), false).showDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_public).performClick();

        // The share chooser is started for result; the link sits in the EXTRA_TEXT of the intent
        // wrapped inside it.
        Intent chooser = waitFor(() -> shadowOf(mMain).getNextStartedActivityForResult()).intent;
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://127.0.0.1:" + mServer.getHttpsPort() + "/home.php?seuuid="));
        // The host and port in the link are replaced with the server's base URL so the page can be
        // fetched directly; the query string is kept.
        URL page = new URL(link.replace("https://127.0.0.1:" + mServer.getHttpsPort(), mServer.getBaseUrl()));
        try (InputStream in = page.openStream()) {
            // The "\A" delimiter makes Scanner read the whole stream as one token, the JSON
            // document.
            JSONObject home = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("home");
            assertEquals("report.txt", home.getJSONArray("entry").getJSONObject(0).getString("name"));
        }
    }

    @Test
    public void aFailedPublicLinkLeavesTheDialogUsable() throws Exception {
        // gone.txt was never written to the NAS, so creating the link fails.
        new ShareDialog(mMain, mMain, Collections.singletonList(file("/Public/gone.txt", false)), false).showDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.share_public).performClick();

        // A hidden progress bar marks the end of the request; the share button must then still be
        // clickable.
        waitFor(() -> dialog.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertTrue(dialog.findViewById(R.id.share_public).isClickable());
    }

    @Test
    public void anEmailedLinkServesTheFile() throws Exception {
        // An account is added to the AccountManager for the e-mail loader to use.
        shadowOf(AccountManager.get(mMain)).addAccount(new Account("owner@example.com", "com.google"));
        new EMailFilesLoader(mMain, Collections.singletonList(file("/Public/report.txt", false))).execute();

        // The mail intent is started for result; its text carries the link.
        Intent mail = waitFor(() -> shadowOf(mMain).getNextStartedActivityForResult()).intent;
        String link = mail.getStringExtra(Intent.EXTRA_TEXT).trim();
        assertTrue(link, link.startsWith("https://127.0.0.1:" + mServer.getHttpsPort() + "/api/1.0/rest/device_redirect?"));
        // Unlike the public link, this one is fetched as is and returns the file's contents.
        try (InputStream in = new URL(link).openStream()) {
            assertEquals("quarterly report", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void aFolderIsSharedPrivatelyWithTwoPeopleAndADuplicateIsRefused() throws Exception {
        WdFile photos = file("/Public/Photos", true);
        // The folder is also put in the manager's selection, which the share screens read.
        mManager.getSelectedWdFiles().add(photos);
        // Set before the dialog opens; the private share click must then start
        // SharePrivateActivity, as asserted below.
        mManager.getConfiguration().getDefaultSharedPreferences().edit().putBoolean("INITIAL_SHARING_SETUP_DONE", true).commit();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mMain);
        // The signed-in owner's e-mail and password, stored encrypted with AesCryptoUtils under
        // these preference keys.
        prefs.edit().putString("wdmycloud.input1", AesCryptoUtils.encrypt("owner@example.com"))
                .putString("wdmycloud.input2", AesCryptoUtils.encrypt("secret")).commit();
        new ShareDialog(mMain, mMain, Collections.singletonList(photos), true).showDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_private).performClick();
        // This consumes the started intent, which then builds SharePrivateActivity.
        Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        assertEquals(SharePrivateActivity.class.getName(), intent.getComponent().getClassName());

        // Permission and provider are in place before the activity is built, so its contact lookup
        // reaches Contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SharePrivateActivity share = Robolectric.buildActivity(SharePrivateActivity.class, intent).setup().get();
        CustomRecipientEditTextView recipients = (CustomRecipientEditTextView) share.findViewById(R.id.recipients_edit_text);
        share.findViewById(R.id.recipients_button).performClick();
        waitFor(() -> recipients.getAdapter().getCount() == 1);
        // Picks position 0 of the suggestions, Ann from Contacts.
        recipients.onItemClick(null, null, 0, 0);
        recipients.append("bob@example.com,");
        recipients.append("ann@example.com,");
        // bob and Ann are taken; the second Ann is refused with the recipient_exist error.
        assertEquals(2, recipients.getRecipients().length);
        assertEquals(share.getString(R.string.recipient_exist), String.valueOf(recipients.getError()));
        recipients.getText().delete(recipients.length() - "ann@example.com,".length(), recipients.length());

        share.findViewById(R.id.send_email_layout).performClick();
        // The send is asynchronous; the success toast marks its end.
        waitFor(() -> share.getString(R.string.share_email_sent).equals(ShadowToast.getTextOfLatestToast()));
        // One e-mail per recipient, and both were given access to Photos.
        assertEquals(2, mServer.getSentEmails().size());
        assertEquals(Arrays.asList("ann", "bob"), mManager.getShareLinkAgent().getShareAccessList(mDevice, "Photos"));
    }

    @Test
    public void theShareInfoShowsTheInviteeAndStopSharingRemovesTheShare() throws Exception {
        ShareLinkingAgent agent = mManager.getShareLinkAgent();
        // postShares returns the name the share was created under.
        String name = agent.postShares(mDevice, "Photos", "/Public/Photos", false, false, true);
        // carol gets an empty password.
        mServer.addUser("carol", "", "Carol", "carol@example.com", false);
        // Read-only access for carol.
        agent.postShareAccess(mDevice, name, "carol", "RO");
        ListView rows = sharedWithOthers(name);
        View row = rows.getAdapter().getView(0, null, rows);
        // The share was just created, so its row's date must contain today's date, formatted with
        // date, year and abbreviated month.
        String today = DateUtils.formatDateTime(mMain, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        String date = ((TextView) row.findViewById(R.id.file_date)).getText().toString();
        assertTrue(date, date.contains(today));
        // The click starts ShareInfoActivity, which is built from the intent started by the main
        // screen.
        rows.performItemClick(row, 0, 0);
        ShareInfoActivity info = Robolectric.buildActivity(ShareInfoActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
        date = ((TextView) info.findViewById(R.id.share_data_text)).getText().toString();
        // The info screen shows the date in the default locale's short date format.
        assertTrue(date, date.contains(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())));
        ListView people = (ListView) info.findViewById(R.id.share_with_people);
        waitFor(() -> people.getAdapter().getCount() == 1);
        assertEquals("carol", ((ShareInfoFragment.InviteeEntity) people.getAdapter().getItem(0)).username);
        ListView contents = (ListView) info.findViewById(R.id.share_content_list);
        // One entry: notes.txt, the only file in Photos.
        waitFor(() -> contents.getAdapter().getCount() == 1);

        // The first button shows a confirmation, whose stop button then does the removal, so the
        // test waits for it to appear.
        info.findViewById(R.id.stop_share_btn).performClick();
        waitFor(() -> info.findViewById(R.id.stop_share_button) != null);
        info.findViewById(R.id.stop_share_button).performClick();
        // Polls the server until no share is left at the root.
        waitFor(() -> agent.getShares(mDevice, "/").isEmpty());
    }

    @Test
    public void stopSharingWhileTheNasIsUnreachableKeepsTheShareInfo() throws Exception {
        // The share is created and its info opened while the server still runs.
        ListView rows = sharedWithOthers(mManager.getShareLinkAgent().postShares(mDevice, "Photos", "/Public/Photos", false, false, true));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShareInfoActivity info = Robolectric.buildActivity(ShareInfoActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();

        // Stopped only after the info screen is built, so just the stop request fails.
        mServer.stop();
        info.findViewById(R.id.stop_share_btn).performClick();
        waitFor(() -> info.findViewById(R.id.stop_share_button) != null);
        info.findViewById(R.id.stop_share_button).performClick();
        // The failure toast is shown and the screen must stay open instead of finishing.
        waitFor(() -> info.getString(R.string.failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(info.isFinishing());
    }

    @Test
    public void whatIsSharedWithTheSignedInUserIsListedAndOpens() throws Exception {
        ShareLinkingAgent agent = mManager.getShareLinkAgent();
        String name = agent.postShares(mDevice, "Photos", "/Public/Photos", false, false, true);
        mServer.addUser("bob", "secret", "Bob", "bob@example.com", false);
        // bob[0] is compared with the user id of the opened folder's device below.
        String[] bob = mServer.addDeviceUser("bob");
        agent.postShareAccess(mDevice, name, "bob", "RO");
        // This test needs the catalog, which tearDown stops.
        mCatalog = AccountStandIn.catalog();
        // Replaces the stored sign-in with bob's, so the shared-with-me tab lists what was shared
        // with bob.
        PreferenceManager.getDefaultSharedPreferences(mMain).edit()
                .putString("wdmycloud.input1", AesCryptoUtils.encrypt("bob@example.com"))
                .putString("wdmycloud.input2", AesCryptoUtils.encrypt("secret")).commit();

        mMain.findViewById(R.id.navigation_shared_with_me_tab).performClick();
        StickyListHeadersListView list = (StickyListHeadersListView) mMain.findViewById(R.id.header_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(name, ((WdActivity) list.getAdapter().getItem(0)).name);

        // The sticky-header list wraps a plain ListView, which takes the item click.
        ListView rows = list.getWrappedList();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Opening the entry makes the share the current folder, reached as bob rather than as the
        // device owner.
        WdFile opened = mMain.getWdFileManager().getWdFileSystem(null).getCurrentFolder();
        assertEquals("/" + name, opened.fullPath);
        assertEquals(bob[0], opened.getDevice().deviceUserId);
        CloudAdapter files = mMain.getFolderListFragment().getFileSystemAdapter();
        // Photos holds only notes.txt.
        waitFor(() -> files.getCount() == 1);
        assertEquals("notes.txt", files.getItem(0).name);
    }

    @Test
    public void aRecipientIsCreatedAndFoundWithTheirNameAndAddress() throws Exception {
        ShareLinkingAgent agent = mManager.getShareLinkAgent();
        // The e-mail contains a "+" and the name a non-ASCII letter; both must survive creation
        // and lookup.
        agent.postMultipleDeviceUsers(mDevice, Collections.singletonList(
                new ShareLinkingAgent.CreateUser("lukasz+photos@example.com", "Łukasz", null)));
        assertEquals("Łukasz", agent.getUsersFullName(mDevice, "lukasz+photos@example.com"));
    }

    @Test
    public void aTakenShareNameGetsTheNextFreeNumber() throws Exception {
        ShareLinkingAgent agent = mManager.getShareLinkAgent();
        assertEquals("Photos", agent.postShares(mDevice, "Photos", "/Public/Photos", false, false, true));
        // The name is taken by the first share, so the same request gets "Photos_1".
        assertEquals("Photos_1", agent.postShares(mDevice, "Photos", "/Public/Photos", false, false, true));
    }
}
