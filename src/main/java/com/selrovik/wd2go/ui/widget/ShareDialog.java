/*
 * Shows a dialog that offers public or private/collaborative sharing for a list of files and
 * carries out whichever option is tapped. The dialog's content comes from getLeftShareLayout
 * through the ShareDialogManager.init override, so the view fields used by the click handlers are
 * filled only once showDialog has run. A public share runs a PublicShareLoader and passes the
 * resulting link to a system chooser. A private or collaborative share goes through Controller,
 * which may first ask Manager to log in by email and refresh the host device's collaborative
 * credentials before opening the share screen. Manager reports each asynchronous result through
 * ManagerStateListener, which Controller implements, so each step of that chain starts the next
 * one.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.share.ShareCollaborativeActivity;
import com.selrovik.wd2go.ui.activity.share.SharePrivateActivity;
import com.selrovik.wd2go.ui.loader.EmailLoginLoader;
import com.selrovik.wd2go.ui.loader.share.PublicShareLoader;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.CryptoUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Acts as its own dismiss listener, so closing the dialog by any route cancels a public-share load
 * that is still running.
 */
public class ShareDialog implements DialogInterface.OnDismissListener {
    private static final String TAG = Log.getTag(ShareDialog.class);

    /**
     * Request code used when the public-share chooser is started on MyDeviceActivity.
     */
    public static final int PUBLIC_SHARE_REQUEST_CODE = 20;
    /**
     * Set only by the longer constructors. Either flag makes a private-share click switch the
     * device activity into edit mode, and this one also changes how the private share screen is
     * opened.
     */
    private boolean mIsFromPhotoPage = false;
    private boolean mIsShareParentFolder = false;
    private MyDeviceActivity mMyDeviceActivity;
    private DialogManager mShareDialog;
    private View mPublicShare;
    private View mPrivateShare;
    private Activity mActivityToPutDialogOn;
    /**
     * Kept so onDismiss can cancel it. It stays null until a public-share click with a non-empty
     * file list.
     */
    private PublicShareLoader mPublicShareLoader;
    private List<WdFile> mFilesToShare;
    private View mProgressBar;
    /**
     * When true, the second option is labelled as collaborative sharing instead of private
     * sharing.
     */
    private boolean mSharingOnlyFolder;

    private Controller mInternalController;
    private Manager mInternalManager;

    /**
     * Controller is created before Manager because Manager keeps it as the listener for its
     * asynchronous results. Both are inner classes that read this instance's fields directly.
     */
    public ShareDialog(Activity putMeOn, MyDeviceActivity myDeviceActivity, List<WdFile> filesToShare, boolean sharingOnlyFolder) {
        mMyDeviceActivity = myDeviceActivity;
        mActivityToPutDialogOn = putMeOn;
        mFilesToShare = filesToShare;
        mSharingOnlyFolder = sharingOnlyFolder;
        mInternalController = new Controller();
        mInternalManager = new Manager(mInternalController);
    }

    public ShareDialog(Activity putMeOn, MyDeviceActivity myDeviceActivity, List<WdFile> filesToShare,
                       boolean sharingOnlyFolder, boolean comingFromPhotoPage) {
        this(putMeOn, myDeviceActivity, filesToShare, sharingOnlyFolder);
        mIsFromPhotoPage = comingFromPhotoPage;
    }

    /**
     * The parent-folder flag only affects edit mode on click and the mIsSharingCurrentFolder value
     * passed to the private share screen.
     */
    public ShareDialog(Activity putMeOn, MyDeviceActivity myDeviceActivity, List<WdFile> filesToShare,
                       boolean shareParentFolder, boolean sharingOnlyFolder, boolean comingFromPhotoPage) {
        this(putMeOn, myDeviceActivity, filesToShare, sharingOnlyFolder);
        mIsFromPhotoPage = comingFromPhotoPage;
        mIsShareParentFolder = shareParentFolder;
    }

    /**
     * Builds a new dialog on each call. Its init override inflates the layout and fills
     * mPublicShare, mPrivateShare and mProgressBar, which later clicks depend on.
     */
    public void showDialog() {
        mShareDialog = new ShareDialogManager(mActivityToPutDialogOn)
                .setStyle(android.R.style.Theme_Holo_Light_Dialog).setOnDismissListener(this);
        mShareDialog.show();
    }

    /**
     * Inflates with the device activity as context and no parent view. It stores the three views
     * that the controller later toggles, and points both options at one listener that dispatches
     * by view id.
     */
    public ViewGroup getLeftShareLayout() {
        ViewGroup leftShareLayout = (ViewGroup) LayoutInflater
                .from(mMyDeviceActivity).inflate(R.layout.share_dialog_left_child,
                        null);

        mPublicShare = leftShareLayout.findViewById(R.id.share_public);
        mPrivateShare = leftShareLayout.findViewById(R.id.share_private);
        mProgressBar = leftShareLayout.findViewById(R.id.progress_bar);

        TextView itemTextView = (TextView) mPrivateShare.findViewById(R.id.share_private_text);
        TextView itemDescriptionTextView = (TextView) mPrivateShare.findViewById(R.id.share_private_description);
        // Folder-only shares relabel the second option as collaborative, but its click still goes
        // to the same handler.
        if (mSharingOnlyFolder) {
            itemTextView.setText(R.string.share_dialog_item_collaborative_title);
            itemDescriptionTextView.setText(R.string.share_dialog_item_collaborative_description);

        } else {
            itemTextView.setText(R.string.share_dialog_item_private_title);
            itemDescriptionTextView.setText(R.string.share_dialog_item_private_description);
        }

        ShareViewOnClickListener viewListener = new ShareViewOnClickListener();
        mPublicShare.setOnClickListener(viewListener);
        mPrivateShare.setOnClickListener(viewListener);

        return leftShareLayout;
    }

    /**
     * Any dismissal cancels the loader if it is not already cancelled, including the dismissal
     * after a successful public share. Errors thrown while cancelling are only logged.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            if (mPublicShareLoader != null && !mPublicShareLoader.isCancelled()) {
                mPublicShareLoader.cancel(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "on cancel", e);
        }
    }

    class ShareDialogManager extends DialogManager {
        public ShareDialogManager(Context context) {
            super(context);
        }

        @Override
        protected View init() {
            return getLeftShareLayout();
        }

        /**
         * Phones use the full screen width. As an example, take a 1200 px wide screen. A large pad
         * uses 1200*2/3 = 800 in portrait and 1200*2/5 = 480 in landscape. Any other pad uses
         * 1200*2/4 = 600 in portrait and 2400/7 = 342 in landscape, because integer division
         * truncates.
         */
        @Override
        public void setDialogSize() {
            int screenWidth = getScreenWidth(context);
            if (isPhone()){
                width = screenWidth;
            } else if (isLargePad()){
                width = screenWidth * 2 / (isPort() ? 3 : 5);
            } else {
                width =  screenWidth * 2 / (isPort() ? 4 : 7);
            }
        }
    }

    private class ShareViewOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.share_public:
                    mInternalController.processPublicSharingClick();
                    break;
                case R.id.share_private:
                    // Editing is switched on before the controller runs, but only for photo-viewer
                    // or parent-folder shares, and only if it is not already on.
                    if((mIsFromPhotoPage || mIsShareParentFolder) && !mMyDeviceActivity.getEditEnable())
                        mMyDeviceActivity.setEditEnable(true);

                    mInternalController.processOnPrivateCollaborativeClick();
                    break;
            }
        }
    }

    /**
     * Holds the data and network steps of the private-share flow. Methods that finish
     * asynchronously report back through mStateListener rather than returning a value.
     */
    public class Manager {
        private ManagerStateListener mStateListener;

        public Manager(ManagerStateListener stateListener) {
            mStateListener = stateListener;
        }

        /**
         * The preference key is the host device's orionDeviceId followed by a fixed suffix, so
         * each device has its own stored name. It returns an empty string when nothing is stored.
         */
        public String getUserFullName() {
            String userFullName = mMyDeviceActivity.getWdFileManager().getConfiguration().getDefaultSharedPreferences().
                    getString(DeviceManager.getInstance().getHostDevice().orionDeviceId + "SHARING_USER_FULL_NAME", "");
            return userFullName;
        }

        /**
         * Decrypts the same stored value that requestEmailDevices uses as the login user name.
         */
        public String getEmailAddress(){
            String userEmailAddresss = null;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mMyDeviceActivity);
            userEmailAddresss = AesCryptoUtils.decrypt(sp.getString("wdmycloud.input1", ""));
            return userEmailAddresss;
        }

        /**
         * Logs in with the decrypted stored user name and password, showing progress. The returned
         * device list, together with the device passed in here, goes to onEmailDevicesResponse
         * when the loader finishes.
         */
        public void requestEmailDevices(final Device currentDevice){

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mMyDeviceActivity);
            final String userName = AesCryptoUtils.decrypt(sp.getString("wdmycloud.input1", ""));
            final String userPassword = AesCryptoUtils.decrypt(sp.getString("wdmycloud.input2", ""));
            EmailLoginLoader loader = new EmailLoginLoader(mMyDeviceActivity, userName, userPassword) {
                @Override
                protected void onPostExecute(List<Device> resultDevices) {
                    mStateListener.onEmailDevicesResponse(resultDevices, currentDevice);
                }
            };
            loader.setShowProgress(true);
            loader.execute();
        }

        /**
         * Finds the first returned device equal to currentDevice and copies its collaborative user
         * id and auth onto it. The database is written only when one of them differs.
         */
        public void requestUpdateCurrentDeviceWithCsData(List<Device> resultDevices, Device currentDevice){
            boolean dataExists = false;
            boolean mayBeChanged = false;

            if(resultDevices != null){
                for(Device device : resultDevices){
                    // A null currentDevice never matches, so the loop ends with dataExists still
                    // false.
                    if(currentDevice != null && currentDevice.equals(device)){
                        dataExists = true;

                        if (!StringUtils.isEquals(currentDevice.deviceCSUserId, device.deviceCSUserId)) {
                            currentDevice.deviceCSUserId = device.deviceCSUserId;
                            mayBeChanged = true;
                        }
                        if (!StringUtils.isEquals(currentDevice.deviceCSUserAuth, device.deviceCSUserAuth)) {
                            currentDevice.deviceCSUserAuth = device.deviceCSUserAuth;
                            mayBeChanged = true;
                        }

                        if (mayBeChanged) { // compare that something important is changed ( but not device name )
                            mMyDeviceActivity.getWdFileManager().getDatabaseAgent().update(currentDevice);
                        }
                        break;
                    }
                }
            }
            // This is reached even for a null list or when nothing matches. Both flags are then
            // false, which makes the controller show a warning.
            mStateListener.onUpdateCurrentDeviceWithCsDataResponse(dataExists, mayBeChanged);
        }

        /**
         * Builds a signed URL for the item: a file_contents request for a file or a dir_contents
         * request for a folder, on the device's WAN address.
         */
        public String getPublicLink(Device device, WdActivity wdActivity) {
            String publicLink = null;
            try {
                String urlPrefix = device.getWanUrl(false);
                String requestPath = UrlConstant.encodePath(wdActivity.fullPath);
                publicLink = UrlConstant.format("%s/api/1.0/rest/file_contents%s?format=${FORMAT}", urlPrefix, requestPath);
                if (wdActivity.isFolder) {
                    publicLink = UrlConstant.format("%s/api/1.0/rest/dir_contents%s?format=${FORMAT}", urlPrefix, requestPath);
                }

                // the signature is computed over the decoded request, but appended to the encoded link
                String decodedLink = URLDecoder.decode(publicLink, "UTF-8");
                // Only the part from /api/ onward goes into the signature, so the host prefix is
                // left out of the signed text.
                int apiIndex = decodedLink.indexOf("/api/");
                // The signed text is the user auth value, then the decoded request path and query,
                // then &device_user_id= and the user id. The digest of that text is added to the
                // encoded link with the user id.
                StringBuffer unsignedRequest = new StringBuffer(device.deviceUserAuth)
                        .append(decodedLink.substring(apiIndex))
                        .append("&")
                        .append("device_user_id=")
                        .append(device.deviceUserId);

                String sign = CryptoUtils.getSHADigestString(unsignedRequest.toString());
                publicLink = UrlConstant.appendRequestAuth(publicLink,
                        device.deviceUserId, sign);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return publicLink;
        }
    }

    /**
     * Runs the user-facing steps: the two option clicks, the public-share loader callbacks, and
     * the replies from Manager that decide which private share screen opens.
     */
    public class Controller implements ManagerStateListener
    {
        public void processOnPrivateCollaborativeClick()
        {
            // The dialog is closed at once. Any later outcome, whether a progress display, a
            // warning or a new screen, appears without it.
            mShareDialog.dismiss();

            Device currentDevice = DeviceManager.getInstance().getHostDevice();
            boolean shouldBeSignedIn = true;
            // With no host device, sign-in is treated as needed. Otherwise it is needed only when
            // the device has no collaborative user id yet.
            if(currentDevice != null)
                shouldBeSignedIn = StringUtils.isEmpty(currentDevice.deviceCSUserId);

            // The email login round trip runs only after the initial sharing setup is done. Before
            // setup, the collaborative screen is opened directly by
            // startPrivateCollaborativeIntent.
            if(mMyDeviceActivity.getWdFileManager().getConfiguration().getDefaultSharedPreferences().
                    getBoolean("INITIAL_SHARING_SETUP_DONE", false)
                    && shouldBeSignedIn){
                mInternalManager.requestEmailDevices(currentDevice);
            }
            else{
                startPrivateCollaborativeIntent();
            }
        }

        public void processPublicSharingClick(){
            // Both options are disabled while the link is loading, so a second tap cannot start
            // another loader. restoreShareItems turns them back on for every path where the dialog
            // stays open.
            mProgressBar.setVisibility(View.VISIBLE);
            mPublicShare.setClickable(false);
            mPrivateShare.setClickable(false);

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            String subjectText;
            if (mFilesToShare != null && !mFilesToShare.isEmpty()) {

                // One file uses its own name as the subject. Several files use the name of the
                // first file's parent folder.
                if (mFilesToShare.size() == 1) {
                    WdFile file = mFilesToShare.get(0);
                    subjectText = file.name;
                } else {
                    WdFile file = mFilesToShare.get(0);
                    WdFile parent = file.getParent();
                    subjectText = parent.name;
                }

                mPublicShareLoader = new PublicShareLoader(mMyDeviceActivity, mFilesToShare, subjectText) {

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        // The chooser is started only on success. Otherwise the dialog stays open
                        // and usable again, and a toast is shown when no chooser target exists.
                        if (!success) {
                            restoreShareItems();
                            return;
                        }

                        // A null or empty link is sent as an empty string, so the chooser still
                        // receives text.
                        String url = TextUtils.isEmpty(linkURL) ? "" : linkURL;
                        emailIntent.putExtra(Intent.EXTRA_TEXT, url);
                        try {
                            mMyDeviceActivity
                                    .startActivityForResult(Intent.createChooser(emailIntent, null),
                                            PUBLIC_SHARE_REQUEST_CODE);
                            // The dialog is dismissed only after the chooser has started. This
                            // triggers onDismiss on a loader that has already finished.
                            mShareDialog.dismiss();
                        } catch (Exception e) {
                            restoreShareItems();
                            Toast.makeText(mMyDeviceActivity, R.string.no_email_clients_installed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                mPublicShareLoader.setShowProgress(false);
                mPublicShareLoader.execute();
            } else {
                // With nothing to share, the options are simply re-enabled and no loader is
                // created.
                restoreShareItems();
            }
        }

        private void restoreShareItems() {
            mProgressBar.setVisibility(View.GONE);
            mPublicShare.setClickable(true);
            mPrivateShare.setClickable(true);
        }

        /**
         * Builds the share data and then chooses between an in-activity fragment,
         * SharePrivateActivity and ShareCollaborativeActivity, based on setup state, stored
         * credentials, device type and orientation.
         */
        public void startPrivateCollaborativeIntent() {
            Intent intent = new Intent();
            SharePrivateActivity.ShareIntentData intentData = new SharePrivateActivity.ShareIntentData();
            int shareItemCount = 0;
            if (mFilesToShare != null) {

                shareItemCount = mFilesToShare.size();
                // A link is prefilled only for a single non-folder item. Folders and multiple
                // items leave the body text unset.
                if (shareItemCount == 1) {
                    WdFile wdFile = mFilesToShare.get(0);
                    if (wdFile != null && !wdFile.isFolder) {
                        intentData.mBodyText = mInternalManager.getPublicLink(wdFile
                                        .getDevice(),
                                wdFile.getWdActivity());
                    }
                }
            }

            boolean showAsFragment = true;
            intentData.mIsSharingFromPhotoViewer = mIsFromPhotoPage;
            intentData.mIsSharingCurrentFolder = mIsShareParentFolder;
            intentData.mShareItemCount = shareItemCount;
            intent.putExtra("com.selrovik.wd2go.ui.activity.extra.EXTRA_SHARE_INTENT_DATA", intentData);

            if (mMyDeviceActivity.getWdFileManager().getConfiguration()
                    .getDefaultSharedPreferences().getBoolean(
                            "INITIAL_SHARING_SETUP_DONE", false)) {
                // After setup, a pad that is not a portrait large pad, outside the photo viewer,
                // gets the fragment right away and skips the credential check.
                if (!mIsFromPhotoPage && !mMyDeviceActivity.isPhone()
                        && !(mMyDeviceActivity.isLargePad() && mMyDeviceActivity.isPortraitPad())) {
                    mMyDeviceActivity.showPrivateShareFragment(intentData);
                    return;
                }
                intent.setClass(mMyDeviceActivity, SharePrivateActivity.class);
            } else {
                intent.setClass(mMyDeviceActivity, ShareCollaborativeActivity.class);
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mMyDeviceActivity);
            String username = AesCryptoUtils.decrypt(sp.getString("wdmycloud.input1", ""));
            String password = AesCryptoUtils.decrypt(sp.getString("wdmycloud.input2", ""));

            // The fragment is used everywhere except on phones and on large pads in portrait.
            showAsFragment = mMyDeviceActivity.isPhone() || (mMyDeviceActivity.isLargePad() && mMyDeviceActivity.isPortraitPad()) ? false : true;
            // From the photo viewer on a fragment-capable device, the activity the dialog sat on
            // is finished so the fragment can show on the device activity.
            if (mIsFromPhotoPage && showAsFragment) {
                mActivityToPutDialogOn.finish();
            }

            // Missing stored credentials always lead to the collaborative screen, whatever class
            // was chosen above. With credentials, the fragment or SharePrivateActivity is used.
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                intent.setClass(mMyDeviceActivity, ShareCollaborativeActivity.class);
            } else if (showAsFragment) {
                mMyDeviceActivity.showPrivateShareFragment(intentData);
                return;
            } else {
                intent.setClass(mMyDeviceActivity, SharePrivateActivity.class);
            }
            mMyDeviceActivity.startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_SHARE_PRIVATE);
        }

        //---------------------ShareDialog.ManagerStateListener------------------------------------------------

        @Override
        public void onEmailDevicesResponse(List<Device> resultDevices, Device currentDevice) {
            // Passes the login result straight on, so the device update runs on the loader's
            // completion callback.
            mInternalManager.requestUpdateCurrentDeviceWithCsData(resultDevices, currentDevice);
        }

        @Override
        public void onUpdateCurrentDeviceWithCsDataResponse(boolean accountExists, boolean collaborativeAuthMayBeChanged) {

            // A device found in the account opens the share screen even when its credentials were
            // unchanged. Otherwise the user is warned that the device must first be added to the
            // account.
            if(accountExists){
                startPrivateCollaborativeIntent();
            }
            else{
                mShareDialog.dismiss();
                DialogUtils.warn(mMyDeviceActivity,
                        mMyDeviceActivity.getString(R.string.warn),
                        mMyDeviceActivity.getString(R.string.warn_add_nas_to_account), null);
            }
        }
    }

    /**
     * The callbacks that Manager's asynchronous steps use to hand results back. Controller is the
     * only implementation this class creates.
     */
    public interface ManagerStateListener {
        public void onEmailDevicesResponse(List<Device> resultDevices, Device currentDevice);
        public void onUpdateCurrentDeviceWithCsDataResponse(boolean accountExists, boolean collaborativeAuthMayBeChanged);
    }
}
