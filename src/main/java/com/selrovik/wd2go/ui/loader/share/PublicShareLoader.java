/*
 * Creates a public share for a list of files on the current device. It cleans the requested name,
 * creates the share and links every item into it. It then fetches an hmac for the share and
 * registers a share event on the Orion server, keeping the returned link in linkURL. After success
 * it records the share locally and logs counts and timing; an exception before that returns false
 * with a ResponseException(0) added to the base loader. onPostExecute leaves edit mode and shows a
 * success toast, and cancelling clears isContinue so the link loop stops.
 */
package com.selrovik.wd2go.ui.loader.share;

import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PublicShareLoader extends AsyncLoader<Void, Integer, Boolean> {

    private static final String tag = Log.getTag(PublicShareLoader.class);

    private List<WdFile> mWdFiles;
    private MyDeviceActivity mActivity;
    private String compErrorCode;
    private String publicShareName;
    /**
     * Set from createShareEvent only after the links are stored; it stays null on failure or
     * cancel.
     */
    protected String linkURL;

    public PublicShareLoader(MyDeviceActivity activity, List<WdFile> wdFiles, String shareName)  {
        super(activity, true);
        // The files are copied into a list owned by this loader; wdFiles must be non-null for
        // addAll.
        mActivity = activity;
        if (mWdFiles == null) {
            mWdFiles = new ArrayList<WdFile>();
        } else if (!mWdFiles.isEmpty() || mWdFiles.size() > 0) {
            mWdFiles.clear();
        }
        mWdFiles.addAll(wdFiles);
        publicShareName = shareName;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        Boolean success = false;
        final long startTime = System.nanoTime();

        try {
            isContinue.set(true);

            if (!mWdFiles.isEmpty() || mWdFiles.size() > 0) {
                if (mWdFileManager == null) {
                    mWdFileManager = mActivity.getWdFileManager();
                }

                if (mWdFileManager == null ) return false;

                Device device = mWdFileManager.getCurrentDevice();

                ShareLinkingAgent shareLinkingAgent = mWdFileManager.getShareLinkAgent();
                // Strip characters that are not allowed in a share name
                publicShareName = publicShareName.replaceAll("[\\[\\]/]", "");
                // For example, "[Trip]/a" becomes "Tripa" before FileUtils.getNameWithoutExtension
                // is applied.
                publicShareName = FileUtils.getNameWithoutExtension(publicShareName);
                String shareName = shareLinkingAgent.postShares(device, publicShareName, null, false, true, true);
                if (shareName == null) {
                    return false;
                } else {
                    // The server may return a different name; from here on that name is used for
                    // the base path, hmac and share event.
                    publicShareName = shareName;
                }

                String basePath = "/" + publicShareName + "/";

                List<ShareLinkingAgent.ShareLink> linkList = new ArrayList<ShareLinkingAgent.ShareLink>(mWdFiles.size());
                int folderCount = 0;

                for (WdFile wdFile : mWdFiles) {
                    // A cancel between items returns null, and no links are sent.
                    if (!isContinue.get()) return null;
                    ShareLinkingAgent.ShareLink linkingPath = new ShareLinkingAgent.ShareLink();
                    linkingPath.setTargetPath(wdFile.fullPath);
                    linkingPath.setLinkPath(basePath + wdFile.name);
                    linkList.add(linkingPath);
                    if (wdFile.isFolder) {
                        folderCount++;
                    }
                }

                String hmac = null;
                // mWdFiles is non-empty here, so the link list always has an entry for each item;
                // a false result aborts before the hmac is fetched.
                if (!shareLinkingAgent.putLinks(device, linkList)) {
                    return false;
                }
                hmac = shareLinkingAgent.getHmac(device, publicShareName);
                // For example, share Tripa with hmac h gives the path /Tripa/?hmac=h.
                StringBuffer linkURLPath = new StringBuffer().append(basePath).append("?hmac=").append(hmac);
                linkURL = shareLinkingAgent.createShareEvent(device, mWdFileManager.getOrionServerUrl(), linkURLPath.toString(), publicShareName);

                // The share is created; later failures are reported but still count as success
                success = true;

                // The DB record uses basePath, for example /Tripa/, rather than the bare share
                // name.
                shareLinkingAgent.addToDBActivity(basePath, device, "Public", mWdFileManager);

                long stopTime = System.nanoTime();
                long timeTaken = TimeUnit.MILLISECONDS.convert(stopTime - startTime,
                                                               TimeUnit.NANOSECONDS);
                fireSuccessAnalyticsEvent(mWdFiles.size() - folderCount, folderCount, timeTaken);
            } else {
                return false;
            }

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            // The component code is kept, but the exception added is always a plain
            // ResponseException(0), whatever the cause.
            if (e instanceof ResponseException) {
                ResponseException re = (ResponseException) e;
                compErrorCode = re.getCompCode();
            }
            addException(null, new ResponseException(0));
            fireFailureAnalyticsEvent(e.getMessage());
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            super.onPostExecute(result);
            mActivity.setEditEnable(false);
            // Only a true result shows the success toast; on false nothing more is shown here.
            if (result) {
                Toast.makeText(mActivity, R.string.success, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    @Override
    protected void onCancelled() {
        // Clears isContinue so the link loop returns at its next check, and leaves edit mode
        // before the base cancel handling.
        isContinue.set(false);
        mActivity.setEditEnable(false);
        super.onCancelled();
    }

    /**
     * TimeTaken in milliseconds is divided by 1000 before grouping, so 1999 ms counts as 1 second.
     */
    public void fireSuccessAnalyticsEvent(int files, int folders, long TimeTaken)
    {
        Map<String, String> logEventParam = new HashMap<>();
        logEventParam.put("FileCount", StringUtils.groupCount(files));
        logEventParam.put("FolderCount", StringUtils.groupCount(folders));
        logEventParam.put("TimeTaken", StringUtils.groupTime(TimeTaken / 1000));
        WDAnalytics.logEvent("PublicShare", logEventParam);
    }

    /**
     * Logs the raw exception message, possibly null, under the same PublicShare event name.
     */
    public void fireFailureAnalyticsEvent(String failureMessage)
    {
        Map<String, String> logEventParam = new HashMap<>();
        logEventParam.put("SharingFailed", failureMessage);
        WDAnalytics.logEvent("PublicShare", logEventParam);
    }
}
