/*
 * Shares a selection of files by e-mail in the background, choosing the mode from the activity's
 * current tab. On the cloud tab each file becomes a link in the message body; on the downloads tab
 * local copies are attached, with folders zipped first. onPreExecute counts usable accounts,
 * doInBackground builds and launches the send intent, and onPostExecute reports a missing account
 * or e-mail permission problems. getEmailUrl serves both modes and records files refused for
 * permission in noPermissionFiles, which onPostExecute reads after the task ends, while sendIntent
 * narrows the chooser to mail apps when it finds any.
 */
package com.selrovik.wd2go.ui.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import com.selrovik.wd2go.AsyncLoader;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesFileZip;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.CryptoUtils;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class EMailFilesLoader extends AsyncLoader<WdFile, Integer, Boolean> {
    private static final String tag = Log.getTag(EMailFilesLoader.class);
    /**
     * Count of device accounts other than the type compared in onPreExecute; zero or less makes
     * doInBackground return false and onPostExecute show the no-account alert.
     */
    private int account = 0;
    private List<WdFile> mWdFiles;
    /**
     * Holds a permission error from doInBackground so that onPostExecute, on the UI thread, can
     * show the matching toast; it is cleared once shown.
     */
    private ResponseException mException = null;
    private MyDeviceActivity mActivity;
    /**
     * Files whose link request was refused for missing e-mail permission, filled by getEmailUrl
     * and listed by name in onPostExecute when the task still returns true.
     */
    private List<WdActivity> noPermissionFiles;

    public EMailFilesLoader(MyDeviceActivity activity, List<WdFile> wdfiles) {
        super(activity, true);
        setMessage(R.string.Emailing);
        mActivity = activity;
        // The field has no initializer, so a fresh list is made here and the caller's files are
        // copied into it; later changes to the caller's list do not change what gets sent.
        if (mWdFiles == null)
            mWdFiles = new ArrayList<WdFile>();
        else if (!mWdFiles.isEmpty() || mWdFiles.size() > 0) {
            mWdFiles.clear();
        }
        mWdFiles.addAll(wdfiles);
        noPermissionFiles = new ArrayList<WdActivity>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Counts every account, then subtracts one for each account of the type compared below:
        // with three accounts of which one has that type, account ends at 2. If getAccounts
        // returns null the count stays 0.
        AccountManager manager = AccountManager.get(mActivity.getApplicationContext());
        Account[] accounts  = manager.getAccounts();
        if (accounts != null) {
            account = accounts.length;
            for (Account ac : accounts) {
                String acName = ac.name;
                String accountType = ac.type;
                Log.i(tag, acName + "<-Name---------Type->" + accountType);
                if (StringUtils.isEquals("com.dropbox.android.account", accountType)) {
                    /* this is dropbox account */
                    account--;
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(WdFile... params) {
        try {
            // With no usable account nothing is sent, and false makes onPostExecute show the
            // no-account alert.
            if (account <= 0)
                return false;
            // Any tab other than cloud or downloads sends nothing, yet the task still returns
            // true.
            int tabIndex = mActivity.getTabIndex();
            if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_CLOUD) {
                startEmailLink(mWdFiles);
            } else if (tabIndex == GlobalConstant.MDActivity.TAB_INDEX_DOWNLOADS) {
                startEmailFile(mWdFiles);
            }
        } catch (ResponseException e) {
            Log.e(tag, e.getMessage(), e);
            // Only the permission error becomes a false result; other response errors and any
            // other exception are logged and the task still returns true.
            if (e.getStatusCode() == GlobalConstant.StatusCodeConstant.NO_EMAIL_PERMISSION) {
                mException = e;
                return false;
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            // False comes from either no account or a permission error; both checks run, so each
            // cause shows its own message.
            if (!result) {
                if (account <= 0) {
                    DialogUtils.alert(mActivity, null, mActivity.getString(R.string.no_account), null);
                }
                if (mException != null && mException.getStatusCode() == GlobalConstant.StatusCodeConstant.NO_EMAIL_PERMISSION) {
                    Toast.makeText(mActivity, R.string.set_email_permission,Toast.LENGTH_SHORT).show();
                    mException = null;
                }

            } else {
                // A true result can still carry files skipped for permission in link mode; their
                // names are joined as "a; b; " into the long toast.
                if (noPermissionFiles != null && (!noPermissionFiles.isEmpty())) {
                    StringBuilder fileName = new StringBuilder();
                    for (WdActivity t : noPermissionFiles) {
                        fileName.append(t.name + "; ");
                    }
                    Toast.makeText(mActivity, mActivity.getString(R.string.set_email_permission, fileName.toString()),Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        finally {
            // Runs on every outcome, including an exception above, so the activity always leaves
            // edit mode.
            mActivity.setEditEnable(false);
        }
    }

    /**
     * send both files and folders email link;
     *
     * @param wdActivity
     * @return
     */
    public String getEmailUrl(WdActivity wdActivity) throws UnsupportedEncodingException, ResponseException {
        Device orionDevice = wdActivity.getDevice();
        if (orionDevice == null)
            throw new IllegalArgumentException(mActivity.getString(R.string.device_is_null));

        // Devices that are neither Orion devices nor in demo mode get their link from the file
        // manager. A failed request returns the empty string, which callers skip, and a permission
        // refusal also queues the file for the post-execute toast.
        if (!orionDevice.isOrionDevice() && !mActivity.isDemo()) {
            String emailLink = "";
            try {
                emailLink = mWdFileManager.getEmailLink(wdActivity);
                Log.i(tag, "emailLink " + emailLink);
            } catch (ResponseException e) {
                Log.i(tag, e.getMessage(), e);
                if (e.getStatusCode() == GlobalConstant.StatusCodeConstant.NO_EMAIL_PERMISSION) {
                    noPermissionFiles.add(wdActivity);
                }
            }
            return emailLink;
        }

        // Orion and demo devices get a signed link built locally: a REST path on the device's WAN
        // address, using file_contents for files and dir_contents for folders.
        String wanUrl = orionDevice.getWanUrl(false);// wan url

        String relativePath = UrlConstant.encodePath(wdActivity.fullPath);// relative path
        String relativeURL = UrlConstant.format("%s/api/1.0/rest/file_contents%s?format=${FORMAT}", wanUrl, relativePath);
        if (wdActivity.isFolder) {
            relativeURL = UrlConstant.format("%s/api/1.0/rest/dir_contents%s?format=${FORMAT}", wanUrl, relativePath);
        }

        // The signature covers the decoded URL from "/api/" onward, prefixed with the device user
        // auth value and suffixed with "&device_user_id=<id>", then hashed by CryptoUtils. For
        // example, auth X, id 7 and path /api/1.0/rest/file_contents/a?format=${FORMAT} hash
        // "X/api/1.0/rest/file_contents/a?format=${FORMAT}&device_user_id=7".
        String decodedURL = URLDecoder.decode(relativeURL, "UTF-8");
        StringBuffer userAuth = new StringBuffer(orionDevice.deviceUserAuth);// user_auth

        int pos = decodedURL.indexOf("/api/");
        String taggingUrl = decodedURL.substring(pos);// uri
        taggingUrl = userAuth.append(taggingUrl).append("&").append("device_user_id=").append(orionDevice.deviceUserId).toString();

        String device_auth = CryptoUtils.getSHADigestString(taggingUrl);// device auth

        // get the real url(with authorization)
        String fileURLWithAuth = UrlConstant.appendRequestAuth(relativeURL, orionDevice.deviceUserId, device_auth);

        // get the redirect_url with deviceUserId and uri
        String orionServerUrl = mWdFileManager.getOrionServerUrl();

        // Drops everything up to and including the slash before "api", leaving "api/..." with its
        // auth parameters. This is then URL-encoded so it travels as one device_uri query value in
        // the redirect link on the server.
        String deviceUri = fileURLWithAuth.substring(pos + 1);
        deviceUri = URLEncoder.encode(deviceUri, "UTF-8");

        fileURLWithAuth = UrlConstant.format("https://%s/api/1.0/rest/device_redirect?device_user_id=%s&device_uri=%s", orionServerUrl,
                orionDevice.deviceUserId, deviceUri);

        Log.i(tag, "Email URL " + fileURLWithAuth);
        return fileURLWithAuth;
    }

    public void startEmailLink(final List<WdFile> wdFiles) throws ResponseException {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            /* multiple files email */
            try {
                // Link mode sends one plain-text message whose body holds each non-empty link
                // followed by a blank line.
                emailIntent.setType("text/*");
                emailIntent.putExtra(
                        android.content.Intent.EXTRA_SUBJECT,
                        mActivity.getString(R.string.EmailSubjectFromWD));
                StringBuilder url = new StringBuilder();
                for (WdFile wdFile : wdFiles) {
                    WdActivity wdActivity = wdFile.getWdActivity();
                    String postLink = getEmailUrl(wdActivity);
                    if (!StringUtils.isEmpty(postLink)) {
                        url.append(postLink).append("\r\n\r\n");
                    }
                }
                // If every link came back empty, for example because all were refused for
                // permission, no e-mail app is opened.
                if (StringUtils.isEmpty(url.toString())) {
                    return;
                }
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, url.toString());

                Intent intent = sendIntent(emailIntent);
                if (intent == null) {
                    intent = emailIntent;
                }
                mActivity.startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_EMAIL);
            } catch (ResponseException e) {
                Log.e(tag, e.getMessage(), e);
                // Rethrown so doInBackground can turn it into a false result and the permission
                // toast; other response errors only stop this send.
                if (e.getStatusCode() == GlobalConstant.StatusCodeConstant.NO_EMAIL_PERMISSION) {
                    throw new ResponseException(e);
                }
            } catch (ActivityNotFoundException ex) {
                Log.d(tag, "ActivityNotFoundException and try with text/plain mine type for :");
                emailIntent.setType("text/plain");
                mActivity.startActivityForResult(emailIntent, GlobalConstant.MDActivity.REQUEST_EMAIL);
            }
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    public void startEmailFile(final List<WdFile> wdFiles) {

        List<Uri> fileUris = new ArrayList<Uri>();
        // Attachments are gathered in fileUris while the body lists names or links. One
        // ACTION_SEND_MULTIPLE intent is launched after the loop, even when nothing was attached.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        StringBuilder url = new StringBuilder();
        for (WdFile file : wdFiles) {
            // Local files, and remote files on other kinds of device, add their name to the body
            // and then go on to be attached.
            if (file.isLocalFile) {
                url.append(file.name + "\r\n\r\n");
            } else {
                Device device = file.getDevice();
                /* remote files on orion or demo devices are sent as links only */
                if (device != null && (device.isOrionDevice() || device.isDemoDevice(mActivity.getWdApplication())))
                {
                    try {
                        String postLink = getEmailUrl(file.getWdActivity());
                        if (!StringUtils.isEmpty(postLink)) {
                            url.append(postLink).append("\r\n\r\n");
                        }
                        // Linked files are never attached, so the loop moves to the next file
                        // here, also when the link could not be built.
                        continue;
                    } catch (Exception e) {
                        Log.e(tag, "startEmailFile getEmailLink url exception ", e);
                        continue;
                    }
                } else {
                    url.append(file.name + "\r\n\r\n");
                }
            }

            WdActivity wdActivity = file.getWdActivity();
            if (wdActivity == null)
                continue;

            File fileToAttach = null;
            String mimeType = null;
            if (wdActivity.isFolder) {
                WdFilesFileZip zipFile = null;
                try {
                    // The zip is placed beside the folder's download location: downloadPath
                    // /sd/Share/Pics with name Pics gives /sd/Share/Pics.zip.
                    String fileName = wdActivity.downloadPath.substring(0, wdActivity.downloadPath.lastIndexOf(File.separator)) + File.separator
                            + wdActivity.getName() + ".zip";

                    zipFile = new WdFilesFileZip(fileName, 16 * 1024);
                    // Entries recorded under the folder's path for the Download kind are read from
                    // the database, so only what was downloaded is zipped.
                    List<WdActivity> files = mWdFileManager.getDatabaseAgent().getWdActivitiesUnderPath(wdActivity.getDevice(), wdActivity.fullPath,
                            "Download");
                    for (WdActivity act : files) {
                        // skip entries with status -1 and -6
                        if (act.status != GlobalConstant.WdActivityStatus.CANCELED && act.status != GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS) {
                            // Entry paths inside the zip are relative to the folder: folder
                            // /Share/Pics and entry /Share/Pics/a/b.jpg give /a/b.jpg. Non-empty
                            // subfolders need no entry of their own, since their files carry the
                            // path.
                            String relativePath = act.fullPath.substring(wdActivity.fullPath.length());
                            if (!act.isFolder)
                                zipFile.zip(act.downloadPath, relativePath, false);
                            else if (act.isEmptyFolder())
                                zipFile.zipEmptyFolder(act.downloadPath, relativePath);
                        }
                    }
                    fileToAttach = zipFile.getFinishedZipFile();
                    mimeType = MimeTypeUtils.getMimeType(fileToAttach.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    Log.e(tag, e.getMessage(), e);
                } finally {
                    // finishZip runs even when a file was missing, so the zip writer is finished
                    // on every path.
                    if (zipFile != null)
                        zipFile.finishZip();
                }
            }
            /* if single file */
            else {
                mimeType = MimeTypeUtils.getMimeType(wdActivity.fullPath);
                fileToAttach = wdActivity.getCurrentCacheFile();
            }

            // && binds before ||, so an existing file is attached, and so is an empty folder even
            // when no file was made.
            if (fileToAttach != null && fileToAttach.exists() || wdActivity.isEmptyFolder()) {
                try {
                    // Files the media scanner handles are registered in MediaStore and attached by
                    // the returned content uri; others are attached by a file uri. DATE_ADDED is
                    // stored in seconds, hence the division by 1000.
                    if (MimeTypeUtils.canScanBySystemFile(fileToAttach)) {
                        // add file to system database.
                        ContentValues values = new ContentValues(3);
                        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                        values.put(MediaStore.Video.Media.DATA, fileToAttach.getPath());
                        Uri uri = mActivity.getBaseContext().getContentResolver().insert(MimeTypeUtils.getMediaStoreUri(mimeType), values);
                        fileUris.add(uri);
                    } else {
                        fileUris.add(Uri.fromFile(fileToAttach));
                    }
                } catch (ActivityNotFoundException ex) {
                    Log.d(tag, "ActivityNotFoundException and try with text/plain mine type for file:" + fileToAttach);
                    emailIntent.setType("text/plain");
                    emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, (ArrayList<Uri>) fileUris);
                    mActivity.startActivityForResult(Intent.createChooser(emailIntent, "Send Email with multiple attachments"), GlobalConstant.MDActivity.REQUEST_EMAIL);
                }
            }
        }
        // The wildcard type lets attachments of mixed kinds go in one message.
        emailIntent.setType("*/*");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mActivity.getString(R.string.EmailSubjectFromWD));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, url.toString());
        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, (ArrayList<Uri>) fileUris);
        Intent intent = sendIntent(emailIntent);
        if (intent == null) {
            intent = emailIntent;
        }
        mActivity.startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_EMAIL);
    }

    /**
     * send the intent only to mail applications.
     *
     * @param emailIntent
     * @return
     */
    private Intent sendIntent(Intent emailIntent) {
        // Mail apps are found by querying handlers for a bare intent with the same action, type
        // and default category. Only those whose package name contains "mail", or whose package or
        // class name contains the id below, are kept.
        Intent intent = null;
        List<Intent> intentList = null;
        try {
            Intent dummy = new Intent(emailIntent.getAction());
            dummy.addCategory(Intent.CATEGORY_DEFAULT);
            dummy.setType(emailIntent.getType());
            List<ResolveInfo> launchables = mActivity.getPackageManager().queryIntentActivities(dummy, 0);

            if (!launchables.isEmpty()) {
                intentList = new ArrayList<Intent>();
                for (ResolveInfo info : launchables) {
                    ActivityInfo ai = info.activityInfo;
                    if (ai.packageName.contains("mail") ||
                            ai.packageName.contains("com.google.android.gm") ||
                            ai.name.contains("com.google.android.gm")) {
                        // Each match gets its own copy of the full intent, pinned to that package,
                        // so extras and attachments go with it.
                        Intent targetIntent = new Intent(emailIntent);
                        targetIntent.setPackage(ai.packageName);
                        intentList.add(targetIntent);
                    }
                }
                if (!intentList.isEmpty()) {
                    // The first match is the chooser's main target and the rest are added as
                    // initial intents, so the chooser lists just those apps. Null is returned when
                    // nothing matches or the query fails, and callers then launch the original
                    // intent.
                    Intent firstIntent = intentList.remove(0);
                    intent = Intent.createChooser(firstIntent, mActivity.getResources().getString(R.string.edit_email_tab));

                }
                if (intent != null)
                    intent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return intent;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
