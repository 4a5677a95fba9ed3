/*
 * Hosts the private-share screen. On creation it reads a ShareIntentData from the launching
 * intent, or uses defaults if the extra is missing, and adds a title-bar fragment and a share
 * fragment that reports back through the listener callbacks. The fragment's input validation turns
 * the send icon on or off, and that state is cached so onResume can restore it. A send click
 * checks that there is something to share before asking the fragment to post, and the post result
 * closes the screen. Opening recipients first makes sure the contacts permission is held on
 * Android M and later; a direct grant or a return from the settings screen then leads to
 * populating contacts.
 */
package com.selrovik.wd2go.ui.activity.share;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.fragment.SharePrivateFragment;
import com.selrovik.wd2go.ui.fragment.TitleSecondaryFragment;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.PermissionsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharePrivateActivity extends AbstractActivity implements SharePrivateFragment.SharePrivateFragmentListener {

    /**
     * Key under which callers put a ShareIntentData; onCreate reads it back with
     * getSerializableExtra.
     */
    public static final String EXTRA_SHARE_INTENT_DATA = "com.selrovik.wd2go.ui.activity.extra.EXTRA_SHARE_INTENT_DATA";

    private static final String TAG = Log.getTag(SharePrivateActivity.class);

    // Request code used when asking for the contacts permission
    private static final int REQUEST_READ_CONTACTS = 777;

    private SharePrivateFragment mSharePrivateFragment;
    private TitleSecondaryFragment mTitleSecondaryFragment;

    /**
     * Never null once onCreate has run, because a missing extra is replaced with a default
     * instance, so onResume and onSendShareClick can read its flags without checks.
     */
    private ShareIntentData mShareIntentData;

    /**
     * Last value passed to onValidateShareInputResult. It is kept so onResume can reapply it to
     * the title bar even when the title fragment was null when the callback arrived.
     */
    private boolean showSendShareIcon = false;

    /**
     * Travels as a serializable intent extra. The defaults describe a one-item share with empty
     * body text, and mShareItemCount drives the plural in the private-share title.
     */
    public static class ShareIntentData implements Serializable {
        public int mShareItemCount = 1;
        public boolean mIsSharingFromPhotoViewer = false;
        public boolean mIsSharingCurrentFolder = false;
        public String mBodyText = "";
    }

    public enum ShareType {
        Private,
        Collaborative
    }

    @Override
    public void onValidateShareInputResult(boolean showSendEmailIcon) {
        // Cached before the null check, so the state is not lost if the title fragment is not yet
        // created.
        showSendShareIcon = showSendEmailIcon;

        if (mTitleSecondaryFragment != null) {
            mTitleSecondaryFragment.showSendEmailIcon(showSendEmailIcon);
        }
    }

    @Override
    public void onSendShareClick() {

        try {
            // The file list is only used to decide whether posting should happen; the fragment
            // itself performs the share through postShare.
            List<WdFile> wdFiles = getWdFileManager().getSelectedWdFiles();

            if (mShareIntentData != null) {

                // When sharing from the photo viewer or the current folder, the selection is
                // replaced by a single-element list holding the stored share photo file.
                if (mShareIntentData.mIsSharingFromPhotoViewer || mShareIntentData.mIsSharingCurrentFolder) {
                    wdFiles = Arrays.asList(new WdFile[]{getWdFileManager().getSharePhotoFile()});
                }

                // The stored share photo file is cleared once it has been read, so a later share
                // does not pick it up.
                getWdFileManager().setSharePhotoFile(null);
            }

            // With nothing to share the method returns quietly: nothing is posted and the screen
            // stays open.
            if (wdFiles == null || wdFiles.isEmpty()) {
                return;
            }

            mSharePrivateFragment.postShare();

        } catch (Exception e) {
            // Any failure while collecting files or posting is only logged, and the activity stays
            // open.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onSendShareResult(boolean successful) {
        // Closes the screen whether or not the share succeeded.
        finish();
    }

    @Override
    public void onRecipientsButtonClicked() {
        // If the permission is missing, a request is started and contacts are populated later from
        // onRequestPermissionsResult instead of here.
        if (isPermissionsCheckDone())
            mSharePrivateFragment.populateContacts();
    }

    /**
     * Below Android M, permissions are granted at install time, so this returns true at once.
     * Otherwise it returns false after starting a runtime request.
     */
    private boolean isPermissionsCheckDone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                checkAndRequestPermission(REQUEST_READ_CONTACTS);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen opened from the denial dialog is started with this same request
        // code. Returning from it re-checks the permission and populates contacts if it was
        // granted there.
        switch (requestCode) {
            case REQUEST_READ_CONTACTS: {
                if (isPermissionGranted()) mSharePrivateFragment.populateContacts();
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            // grantResults and permissions are paired by index, so each permission gets its own
            // grant or denial handling.
            for (int i = 0; i < grantResults.length; i++) {
                switch (grantResults[i]) {
                    case PackageManager.PERMISSION_GRANTED:
                        // Granted permissions leave the pending list, so a later re-request from
                        // the rationale dialog asks only for those still missing.
                        mRequiredPermissions.remove(permissions[i]);
                        switch (requestCode) {
                            case REQUEST_READ_CONTACTS:
                                if (permissions[i].equals(Manifest.permission.READ_CONTACTS))
                                    mSharePrivateFragment.populateContacts();
                                break;
                        }
                        break;
                    case PackageManager.PERMISSION_DENIED:
                        // A false rationale flag after a denial means the system will not show the
                        // prompt again, so the only way left is the app's settings page.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            final int reqCode = requestCode;
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.permission_required)
                                    .setMessage(getText(R.string.navigate_to_settings_info_contacts))
                                    .setPositiveButton(getString(R.string.settings_tab), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens this package's details page in system
                                            // settings. Its result comes back through
                                            // onActivityResult with the original request code.
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent, reqCode);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            // The rationale dialog is built only for READ_CONTACTS; other denied
                            // permissions that still allow a rationale get no dialog.
                            if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                                CharSequence permissionMessage = PermissionsUtils.getMessage(this, REQUEST_READ_CONTACTS);
                                AlertDialog.Builder dialogOptionsBuilder = new AlertDialog.Builder(this)
                                        .setTitle(R.string.permission_required)
                                        .setMessage(permissionMessage)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Re-requests every permission still pending, using
                                                // the original request code, so the result returns
                                                // to this same handler.
                                                ActivityCompat.requestPermissions(SharePrivateActivity.this, mRequiredPermissions.toArray(new String[mRequiredPermissions.size()]), requestCode);
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                dialogOptionsBuilder.show();
                            }
                        }
                        break;
                }
            }
        }
    }

    private boolean isPermissionGranted() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Keeps the pending list in step with a grant made outside the request flow, such as
            // in settings.
            mRequiredPermissions.remove(Manifest.permission.READ_CONTACTS);
            return true;
        } else return false;
    }

    /**
     * Adds READ_CONTACTS at most once, then requests the whole pending list under the given code.
     */
    public void checkAndRequestPermission(int requestCode) {
        if (!mRequiredPermissions.contains(Manifest.permission.READ_CONTACTS))
            mRequiredPermissions.add(Manifest.permission.READ_CONTACTS);
        ActivityCompat.requestPermissions(this, mRequiredPermissions.toArray(new String[mRequiredPermissions.size()]), requestCode);
    }

    /**
     * Permissions still wanted. It grows in checkAndRequestPermission and shrinks on each grant.
     */
    private List<String> mRequiredPermissions = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            // A missing extra yields null, which the next check replaces with defaults.
            mShareIntentData = (ShareIntentData) intent.getSerializableExtra(EXTRA_SHARE_INTENT_DATA);
        }

        if (mShareIntentData == null) {
            mShareIntentData = new ShareIntentData();
        }

        setContentView(R.layout.activity_share_private_tablet, -66, true);

        mTitleSecondaryFragment = new TitleSecondaryFragment();
        addFragment(R.id.title_bar, mTitleSecondaryFragment, null);

        mSharePrivateFragment = SharePrivateFragment.getInstance(mShareIntentData);
        mSharePrivateFragment.setStateListener(this);
        addFragment(R.id.left_panel, mSharePrivateFragment, null);

        // On large tablets the right panel is hidden for the current orientation, the same as on
        // later configuration changes.
        if (isLargePad()) {
            onConfigurationChangedHideRight(mOrientation);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Uses the collaborative title when sharing the current folder or when exactly one folder
        // is selected, and otherwise the private title with a lowercased item count. Example:
        // count 3 with two files selected gives the private title using the plural string for 3; a
        // single selected folder gives the collaborative title.
        if (!mShareIntentData.mIsSharingCurrentFolder && (getWdFileManager().getSelectedWdFiles().size() != 1 || !getWdFileManager().getSelectedWdFiles().get(0).isFolder)) {
            mTitleSecondaryFragment.setTitle(getString(R.string.share_privately_title, getResources().getQuantityString(R.plurals.items_count, mShareIntentData.mShareItemCount, mShareIntentData.mShareItemCount).toLowerCase()));
        } else {
            mTitleSecondaryFragment.setTitle(getString(R.string.share_collaborative_title));
        }

        mTitleSecondaryFragment.showCloseIcon(true);
        mTitleSecondaryFragment.showSendEmailIcon(showSendShareIcon);
    }

    @Override
    public void onBackClick() {
        // Hides the keyboard before the activity goes away.
        mSharePrivateFragment.hiddenInputMethod();
        finish();
    }

    @Override
    public void onMenuClick() {
        // DO NOTHING
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Large tablets redo the hide-right layout for the new orientation; other devices pass the
        // change on to the share fragment.
        if (isLargePad()) {
            onConfigurationChangedHideRight(newConfig.orientation);
        } else {
            mSharePrivateFragment.onConfigurationChanged(newConfig);
        }
    }

}
