/*
 * Creates a private or collaborative share on the current device for a list of files and a
 * recipient list passed as the first task parameter. In the background it creates the share and,
 * for private shares, links each item into it. It then makes sure recipients exist as device
 * users, grants access, sends one invitation email per distinct address, records the share in the
 * local database, pushes a notification and logs analytics. Any exception is turned into a
 * ResponseException for the base loader plus a failure event, but a run that already set success
 * still returns true. Cancelling clears the shared isContinue flag, which the link loop checks
 * between items.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.core.impl.DeviceManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PrivateAndCollaborativeShareLoader extends BasePrivateShareLoader<List, Integer, Boolean> {

    private static final String tag = Log.getTag(PrivateAndCollaborativeShareLoader.class);

    private List<WdFile> mWdFiles;
    private MyDeviceActivity mActivity;
    private String mShareName;
    private String mCustomMessage;
    /**
     * Component code of a caught ResponseException, carried into the exception reported to the
     * base loader.
     */
    private String compErrorCode;

    /**
     * Chooses the target path, whether links are made, RW versus RO access, and the label stored
     * in the DB activity.
     */
    boolean mIsCollaborativeShare = false;

    public PrivateAndCollaborativeShareLoader(MyDeviceActivity activity, List<WdFile> wdFiles, String shareName, boolean isCollaborativeShare, String customMessage)
    {
        super(activity, true);

        mActivity = activity;
        // Copies the given files into a list owned by this loader, so later changes to the
        // caller's list do not affect the share; addAll needs wdFiles to be non-null.
        if (mWdFiles == null) {
            mWdFiles = new ArrayList<WdFile>();
        } else if (!mWdFiles.isEmpty() || mWdFiles.size() > 0) {
            mWdFiles.clear();
        }
        mWdFiles.addAll(wdFiles);
        mShareName = shareName;
        mIsCollaborativeShare = isCollaborativeShare;
        setShowProgress(false);
        mCustomMessage = customMessage;
    }

    @Override
    protected Boolean doInBackground(final List... params)
    {
        Boolean success = false;
        final long startTime = System.nanoTime();

        try {
            // params[0] holds the recipients; a missing or empty list returns false before
            // anything is created on the device.
            if ((params != null) && (params.length != 0)) {
                List<ShareLinkingAgent.CreateUser> users = params[0];
                if ((users == null) || users.isEmpty()) return false;

                // Set before the link loop, which returns null as soon as onCancelled clears it.
                isContinue.set(true);

                if (!mWdFiles.isEmpty() || mWdFiles.size() > 0) {
                    if (mWdFileManager == null) {
                        mWdFileManager = mActivity.getWdFileManager();
                    }

                    if (mWdFileManager == null) return false;

                    Device device = mWdFileManager.getCurrentDevice();

                    ShareLinkingAgent shareLinkingAgent = mWdFileManager.getShareLinkAgent();

                    String targetPath = null;

                    if (mIsCollaborativeShare)
                    {
                        // A collaborative share is created directly on the first item's path
                        targetPath = mWdFiles.get(0).fullPath;
                    }

                    // Returns the share name actually created, which all later paths and calls
                    // use; null stops the run with false.
                    String shareName = shareLinkingAgent.postShares(device, mShareName, targetPath, false, false, true);
                    if (shareName == null) return false;

                    // For example, share name Holiday gives /Holiday/, and a file named a.jpg is
                    // linked at /Holiday/a.jpg.
                    String basePath = "/"+shareName+"/";
                    List<ShareLinkingAgent.ShareLink> linkList = new ArrayList<ShareLinkingAgent.ShareLink>(mWdFiles.size());

                    // Links are only needed for private shares; folders are counted for analytics
                    int folderCount = 0;
                    // For a collaborative share, linkList stays empty, so putLinks is skipped and
                    // folderCount stays 0; every item then counts as a file in analytics.
                    if (!mIsCollaborativeShare) {
                        for (WdFile wdFile : mWdFiles) {
                            // A cancel between items returns null rather than false, and links
                            // built so far are never sent.
                            if (!isContinue.get()) return null;
                            ShareLinkingAgent.ShareLink linkingPath = new ShareLinkingAgent.ShareLink();
                            linkingPath.setTargetPath(wdFile.fullPath);
                            linkingPath.setLinkPath(basePath + wdFile.name);
                            linkList.add(linkingPath);
                            if (wdFile.isFolder) {
                                folderCount++;
                            }
                        }
                    }

                    // putLinks runs only when there are links, so a collaborative share skips it;
                    // a false result aborts before any user or access is set up.
                    if ( (!linkList.isEmpty())&& (!shareLinkingAgent.putLinks(device, linkList)))
                    {
                        return false;
                    }

                    // Check Device User
                    if (device.isMyCloudOS21Supported ())
                    {
                        // Devices reporting MyCloud OS 2.1 support hand the whole recipient list
                        // to createUsers.
                        createUsers (shareLinkingAgent, device, users);
                    }
                    else
                    {
                        // A failure to create the device user is only logged
                        Set<String> deviceEmails = shareLinkingAgent.getDeviceUsersEmail(device);
                        for (ShareLinkingAgent.CreateUser user : users) {
                            // A recipient counts as existing if any of their emails is already a
                            // device user. For example, emails [a, b] against device emails {b, c}
                            // leave [b], so no user is created.
                            List<String> intersection = new ArrayList<String>(user.getEmails());
                            intersection.retainAll(deviceEmails);

                            // if no users is existed, then creates device user
                            if (intersection.isEmpty()) {
                                // Only the first email is used to create the user, so getEmails()
                                // must be non-empty here or get(0) throws.
                                String email = user.getEmails().get(0);
                                boolean ok = shareLinkingAgent.postDeviceUser(device, email, user.getUserName(), user.getFullName(), null) != null;
                                if (!ok) {
                                    Log.i(tag, "Could not create Device User for email " + email);
                                }
                            }
                        }
                    }

                    // Private shares grant read-only access; collaborative shares upgrade it to
                    // read-write below.
                    String permission = "RO";

                    if (mIsCollaborativeShare)
                    {
                        permission = "RW";
                    }

                    for (ShareLinkingAgent.CreateUser user : users) {
                        // Access is granted by user name whether or not user creation above
                        // succeeded; the results are not checked.
                        shareLinkingAgent.postShareAccess(device, shareName, user.getUserName(), permission);
                    }

                    String serverUrl = mWdFileManager.getOrionServerUrl();

                    String orionDeviceId = device.deviceCSUserId;
                    String deviceCSUserAuth = device.deviceCSUserAuth;

                    // When the current device has no cloud user id, the id and auth are taken from
                    // a stored device with the same Orion device id. If no such device is found,
                    // both stay as read.
                    if (orionDeviceId == null) {
                        Device tmpDevice = mWdFileManager.getDeviceByOrionDeviceId(device.orionDeviceId);
                        if (tmpDevice != null) {
                            orionDeviceId = tmpDevice.deviceCSUserId;
                            deviceCSUserAuth = tmpDevice.deviceCSUserAuth;
                        }
                    }

                    // Collects each address once across all recipients. Two users listing the same
                    // address send one event, and the list also drives the push targets and the
                    // recipient count in analytics.
                    List<String> emails = new ArrayList<String>(users.size());
                    // Send one sharing email event per address to the Orion server
                    for (ShareLinkingAgent.CreateUser user : users) {
                        if ((user.getEmails() != null) && !user.getEmails().isEmpty()) {
                            for (String email : user.getEmails()) {
                                if (!emails.contains(email)) {
                                    shareLinkingAgent.createEmailEvent(device, serverUrl, "invitation2", email, shareName, mCustomMessage, mWdFiles, orionDeviceId, deviceCSUserAuth);
                                    emails.add(email);
                                }
                            }
                        }
                    }

                    // The share is created; later failures are reported but still count as success
                    success = true;

                    // Record the share in the local DB once it is complete
                    shareLinkingAgent.addToDBActivity(shareName, device, mIsCollaborativeShare ? "Collaborative" : "Private", mWdFileManager);

                    // Push notification to the share recipients
                    try
                    {
                        SharedPreferences preferences =
                                PreferenceManager.getDefaultSharedPreferences(mActivity);
                        // The sender email is read from default preferences and decrypted. Any
                        // failure in this block is logged and does not change success.
                        String encodedSenderEmail = preferences.getString("wdmycloud.input1", "");
                        String senderEmail = AesCryptoUtils.decrypt(encodedSenderEmail);

                        //Prepare the msg and cntx for notification
                        JSONObject msg = new JSONObject();
                        msg.put("template", "privateShare");
                        msg.put("sender_email", senderEmail);

                        JSONObject cntx = new JSONObject();
                        String deviceSerial = device.serial_no;
                        // Falls back to asking the device for its serial when the model has none.
                        if (deviceSerial == null || deviceSerial.isEmpty())
                        {
                            deviceSerial = shareLinkingAgent.getDeviceSerial(device);
                        }
                        cntx.put("device_serial", deviceSerial);
                        cntx.put("share_name", shareName);
                        mWdFileManager.getPushServerAgent().sendPushNotification(emails, null, msg.toString(), cntx.toString());
                    }
                    catch(Exception ex)
                    {
                        Log.e(tag, ex.getMessage(), ex);
                    }

                    long stopTime = System.nanoTime();
                    // Nanoseconds are converted to milliseconds with truncation, for example
                    // 2,500,000,000 ns gives 2500 ms.
                    long timeTaken = TimeUnit.MILLISECONDS.convert(stopTime - startTime,
                                                                   TimeUnit.NANOSECONDS);
                    if (mWdFiles != null)
                    {
                        // Files are items minus folders, for example 5 items with 2 folders report
                        // 3 files and 2 folders.
                        fireAnalyticsEvent(mWdFiles.size() - folderCount, folderCount, emails.size(), timeTaken, mIsCollaborativeShare);
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            // A ResponseException is wrapped again with status 405, keeping its error code,
            // component code and description. Any other exception becomes a bare
            // ResponseException(0).
            if (e instanceof ResponseException) {
                ResponseException re = (ResponseException) e;
                compErrorCode = re.getCompCode();
                addException(null, new ResponseException(405, re.getErrorCode(), compErrorCode, re.getDescription()));
            } else {
                addException(null, new ResponseException(0));
            }
            fireFailureAnalyticsEvent(e.getMessage(), mIsCollaborativeShare);
        }

        // False on early exits and on exceptions before success was set, and true once the share
        // flow got that far.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        try {
            // Base handling runs first, then collected exceptions are shown against the host
            // device. A generic failure toast follows when the result is false or exceptions were
            // shown, and neverShowException is set.
            super.onPostExecute(result);
            String errorCode = compErrorCode;
            boolean exceptionsShown = false;
            exceptionsShown = showExceptions(DeviceManager.getInstance().getHostDevice(), mActivity);
            if (( !result || exceptionsShown ) && neverShowException) {
                Toast.makeText(mActivity, R.string.wd_activity_failed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }


    }

    @Override
    protected void onCancelled() {
        // Clears isContinue so the background link loop stops at the next item, and leaves edit
        // mode before the base cancel handling.
        isContinue.set(false);
        mActivity.setEditEnable(false);
        super.onCancelled();
    }

    /**
     * Counts are grouped by StringUtils.groupCount, and time by groupTime in whole seconds, so
     * 2500 ms becomes 2. Both share kinds log under PrivateShare.
     */
    public void fireAnalyticsEvent(int files, int folders, int shareRecipients, long TimeTaken, boolean isCollaborativeShare)
    {
        Map<String, String> logEventParam = new HashMap<>();
        logEventParam.put("FileCount", StringUtils.groupCount(files));
        logEventParam.put("FolderCount", StringUtils.groupCount(folders));
        logEventParam.put("SharingRecipients", StringUtils.groupCount(shareRecipients));
        logEventParam.put("TimeTaken", StringUtils.groupTime(TimeTaken / 1000));
        WDAnalytics.logEvent("PrivateShare", logEventParam);
    }

    /**
     * The raw exception message, possibly null, is logged under the same event name as successes.
     */
    public void fireFailureAnalyticsEvent(String failureMessage, boolean isCollaborativeShare)
    {
        Map<String, String> logEventParam = new HashMap<>();
        logEventParam.put("SharingFailed", failureMessage);
        WDAnalytics.logEvent("PrivateShare", logEventParam);
    }
}
