package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;

import com.selrovik.wd2go.BuildConfig;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share operations for a device: deleting a share, listing shares, and asking the web API for
 * share links and share emails.
 */
public class ShareLinkingAgentImpl extends Orion35GDeviceAgentImpl implements ShareLinkingAgent {

    private final static String tag = Log.getTag(ShareLinkingAgentImpl.class);

    @Override
    public boolean deleteShare(final Device device, final String shareName) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity()) return false;

        WdHttpResponse httpResponse = null;
        try {
            RetryTask task = new RetryTask(device) {

                @Override
                public WdHttpResponse doExecute(WdHttpClient httpClient,
                        Device device, String apiPath, boolean isLongConnection)
                        throws IOException {
                    apiPath = UrlConstant
                            .format("%s/api/2.1/rest/shares/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    apiPath, shareName, device.deviceUserId, device.deviceUserAuth);

                    return httpClient.executeDelete(apiPath, isLongConnection);
                }
            };

            // An interrupt before or after the request returns false instead of throwing.
            if (Thread.currentThread().isInterrupted()) return false;

            httpResponse = task.execute();

            // 900 marks a missing response from the retry task.
            if (httpResponse == null) {
                throw new ResponseException(900);
            }

            if (Thread.currentThread().isInterrupted()) return false;

            httpResponse.getAndCheckStatusCode(2, device.deviceType);

            if (!httpResponse.isSuccess()) return false;

            String jsonString = httpResponse.getSimpleString();
            // 668 marks an empty response body.
            if (TextUtils.isEmpty(jsonString)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(668);
            }

            JSONObject sharesJSON = new JSONObject(jsonString);
            JSONObject shareJSONObject = sharesJSON.getJSONObject("shares");
            String deleteStatus = shareJSONObject.getString("status");

            // Only a "status" of "success", in any letter case, counts as deleted. A missing
            // "shares" or "status" key throws JSONException, which is wrapped below.
            return "success".equalsIgnoreCase(deleteStatus);
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            // The response is released on every path, including early returns and exceptions.
            if (httpResponse != null) {
                httpResponse.release();
            }
        }
    }

    @Override
    public String createShareEvent(Device device, String apiDomain, String sharePath,
            String shareName) throws ResponseException {

        WdHttpClient httpClient = getHttpConnector();
        if (httpClient == null) {
            Log.w(tag, "httpClient is NULL!!!");
            return null;
        }
        if (device == null) {
            return null;
        }

        HttpResponse httpResponse = null;
        String seuuid = null;
        try {
            String apiPath = UrlConstant.format("https://%s/api/1.0/rest/share_event", apiDomain);

            HttpPost httpPost = new HttpPost(apiPath);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("device_user_id", device.deviceUserId);
            jsonParams.put("device_user_auth", device.deviceUserAuth);
            jsonParams.put("path", sharePath);
            jsonParams.put("name", shareName);
            httpPost.setEntity(new StringEntity(jsonParams.toString(), "UTF-8"));
            httpResponse = httpClient.getHttpClient().execute(httpPost);

            if (httpResponse == null) {
                return null;
            }

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only 201 Created counts as success; every other status gives null.
            if (statusCode != 201) {
                return null;
            }

            HttpEntity entity = httpResponse.getEntity();
            if (entity == null) {
                return null;
            }

            String jsonString = EntityUtils.toString(entity, "UTF-8");
            if (jsonString == null) {
                return null;
            }

            // getString throws when "seuuid" or "name" is missing. The catch below turns that into
            // a null result.
            JSONObject jsonObject = new JSONObject(jsonString);

            seuuid = jsonObject.getString("seuuid");
            String name = jsonObject.getString("name");

            // The files host is derived from the API domain
            String filesHost;
            // Order matters: the fixed "stage6web" and "betaweb." checks must run before the
            // generic fallback. Otherwise the fallback would rewrite "stage6web.x" to
            // "stage6files.x" and "betaweb.x" to "betafiles.x".
            if (apiDomain.contains("stage6web"))
                filesHost = "staging-files.example";
            else if (apiDomain.contains("api."))
                filesHost = "files.example";
            else if (apiDomain.contains("apia"))
                filesHost = apiDomain.replaceFirst("apia\\.", "files.");
            else if (apiDomain.contains("betaweb."))
                filesHost = "beta-files.example";
            else
                filesHost = apiDomain.replaceFirst("web(.{1})?\\.", "files.");

            String url = UrlConstant.format("https://%s/home.php?seuuid=%s&name=%s", filesHost, seuuid, name);

            // The jp flavor adds the brand parameter to the returned link.
            if(BuildConfig.FLAVOR.equals("jp") &&!StringUtils.isEmpty(url)){
                url += "&brand=wdcloud-jp";
            }
            return url;
        } catch (Exception e) {
            Log.i(tag, "createShareEvent", e);
        }

        return null;
    }

    @Override
    public boolean createEmailEvent(Device device, String apiDomain, String email_template_name, String email_to, String shareName, String emailMessage ,List<WdFile> files, String deviceUserId, String deviceUserAuth) throws ResponseException
    {
        WdHttpClient httpClient = getHttpConnector();
        if (httpClient == null) {
            Log.w(tag, "httpClient is NULL!!!");
            return false;
        }
        if (device == null) {
            return false;
        }

        HttpResponse httpResponse = null;
        try
        {
            // A single folder selects the folder wording ("viewFolder", folder subject and signup
            // texts). Anything else, including null or several items, selects the content wording.
            boolean readOnly = ((files != null) && files.size() == 1 && files.get(0).isFolder);
            String encodedShareName = UrlConstant.encodeName(shareName);
            String apiPath = UrlConstant.format("https://%s/api/1.0/rest/email", apiDomain);
            StringBuffer sb = new StringBuffer("?REQUESTOR_URL_WD2GO=http%3A%2F%2F");
            sb.append(apiDomain);
            sb.append("&REQUESTOR_TEXT_CONTENT_DESCRIPTION=");
            sb.append(UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_text_content_description)));
            sb.append("&REQUESTOR_URL_PARAM_ACTION=action%3Dshared");

            sb.append("&REQUESTOR_URL_PARAM_SHARED_ACTION=shared_action%3D");
            if (readOnly) {
                sb.append("viewFolder");
            } else {
                sb.append("viewFiles");
            }

            // A null or empty message leaves out the custom message parameter entirely.
            if (emailMessage != null) {
                if (!emailMessage.isEmpty()) {
                    sb.append("&REQUESTOR_TEXT_CUSTOM_MESSAGE=" + UrlConstant.encodeName(emailMessage));
                }
            }

            sb.append("&REQUESTOR_URL_PARAM_SHARE_NAME=share_name%3D");
            sb.append(encodedShareName);
            sb.append("&REQUESTOR_URL_PARAM_SHARE_DEVICE_NAME=device_name%3D");
            sb.append(device.deviceName);

            sb.append("&REQUESTOR_TEXT_SUBJECT_DESCRIPTION=");
            sb.append(
                    UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_text_subject_description_collaborative)));
            sb.append("&REQUESTOR_TEXT_SHARE_DESCRIPTION=");
            if (readOnly) {
                sb.append(
                        UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_text_share_description_collaborative)));
            } else {
                sb.append(
                        UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_text_share_description_private)));
            }

            sb.append("&REQUESTOR_TEXT_SUBJECT_SHARED_DESCRIPTION=");
            if (readOnly) {
                sb.append(
                        UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_subject_description_folder)));
                sb.append("&REQUESTOR_TEXT_CONTENT_SIGNUP_DESCRIPTION=");
                sb.append(
                        UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_folder_signup)));
                sb.append("&REQUESTOR_TEXT_CONTENT_LOGIN_DESCRIPTION=");
                sb.append(
                        UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_view_folder)));
            } else {
                sb.append(
                        UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_subject_description_content)));
                sb.append("&REQUESTOR_TEXT_CONTENT_SIGNUP_DESCRIPTION=");
                sb.append(
                        UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_content_signup)));
                sb.append("&REQUESTOR_TEXT_CONTENT_LOGIN_DESCRIPTION=");
                sb.append(
                        UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_view_content)));
            }


            sb.append("&REQUESTOR_URL_PARAM_SHARE_SUBDOMAIN=subdomain%3D");
            sb.append("device");
            sb.append(device.orionDeviceId);



            if (files != null) {
                // Numbering starts at 1 and pairs each URL with its name. Two files give
                // REQUESTOR_URL_CONTENT_1, REQUESTOR_TEXT_CONTENT_1_NAME, REQUESTOR_URL_CONTENT_2,
                // REQUESTOR_TEXT_CONTENT_2_NAME.
                int idx = 1;
                for (WdFile wdFile : files) {

                    String name = wdFile.name;
                    String key = getContentURL(device, wdFile.fullPath, apiDomain);
                    String argUrl = "REQUESTOR_URL_CONTENT_" + idx;
                    String argName = "REQUESTOR_TEXT_CONTENT_" + idx + "_NAME";

                    sb.append("&");
                    sb.append(argUrl);
                    sb.append("=");
                    sb.append(key);
                    sb.append("&");
                    sb.append(argName);
                    sb.append("=");
                    sb.append(UrlConstant.encodeName(name));
                    idx++;
                }
            }

            apiPath = apiPath + sb.toString();
            HttpPost httpPost = new HttpPost(apiPath);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            String lang = Locale.getDefault().getLanguage();
            if (lang != null) {
                httpPost.setHeader("Accept-Language", lang);
            }

            JSONObject jsonParams = new JSONObject();
            // Integer.valueOf throws NumberFormatException for a non-numeric or null id. The catch
            // below then returns false.
            jsonParams.put("device_user_id", Integer.valueOf(deviceUserId));
            jsonParams.put("device_user_auth", deviceUserAuth);
            jsonParams.put("template_name", email_template_name);
            jsonParams.put("to", email_to);
            if(BuildConfig.FLAVOR.equals("jp"))
            {
                jsonParams.put("brand", "wdcloud-jp");
            }
            httpPost.setEntity(new StringEntity(jsonParams.toString(), "UTF-8"));
            Log.i(tag, "createEmailEvent, url = " + apiPath);
            httpResponse = httpClient.getHttpClient().execute(httpPost);
            if (httpResponse == null) {
                Log.d(tag, "Email failed with sharename " + shareName);
                return false;
            }

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only 201 counts as sent. Every other status returns false.
            if (statusCode != 201) {
                Log.d(tag, "Email failed with Error code" + statusCode);
                return false;
            }
            Log.d(tag, "Email was sent sucessfully with sharename " + shareName);
        } catch (Exception e) {
            Log.i(tag, "Email failed with exception", e);
            return false;
        } finally {
            // The response body is consumed so the connection can be reused. An error here is only
            // logged and does not change the result.
            if (httpResponse != null) {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) try {
                    entity.consumeContent();
                } catch (IOException e) {
                    Log.w(tag, e.getMessage());
                }
            }

        }

        return true;
    }


    @Override
    public List<WdFile> getShares(final Device device, final String parentPath)
            throws ResponseException {
        try {
            // Null device, no connectivity or an empty parent path all give null, not an empty
            // list.
            if (device == null || !mNetworkManager.hasConnectivity() || TextUtils.isEmpty(parentPath))
                return null;

            WdHttpResponse httpResponse = null;
            try {

                RetryTask task = new RetryTask(device) {

                    @Override
                    public WdHttpResponse doExecute(WdHttpClient httpClient,
                            Device device, String apiPath, boolean isLongConnection)
                            throws IOException {

                        String requestPath = UrlConstant.encodePath(parentPath);

                        apiPath = UrlConstant
                                .format("%s/api/2.6/rest/shares%s?public_access=false&format=${FORMAT}",
                                        apiPath,
                                        (requestPath.equals("/") ? "" : requestPath)
                                        );
                        // The auth parameters are added only when the device has a domain address.
                        if (!TextUtils.isEmpty(device.domainAddress))
                            apiPath = UrlConstant.appendAuth(apiPath, device.deviceUserId,
                                    device.deviceUserAuth);

                        return httpClient.executeGet(apiPath, isLongConnection);
                    }
                };

                if (Thread.currentThread().isInterrupted()) return null;

                httpResponse = task.execute();

                if (httpResponse == null) {
                    throw new ResponseException(900);
                }

                if (Thread.currentThread().isInterrupted()) return null;

                httpResponse.getAndCheckStatusCode(2, device.deviceType);

                if (!httpResponse.isSuccess()) return null;

                String jsonString = httpResponse.getSimpleString();
                if (TextUtils.isEmpty(jsonString)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(668);
                }

                JSONObject sharesJsonObject = new JSONObject(jsonString);
                JSONObject shareJsonObject = sharesJsonObject.getJSONObject("shares");
                JSONArray shareJSONArray = shareJsonObject.getJSONArray("share");
                OrionDeviceAgent.ArrayReleasableList<WdFile> files = new OrionDeviceAgent.ArrayReleasableList<WdFile>(parentPath);
                for (int i = 0; i < shareJSONArray.length(); i++) {

                    // An interrupt mid-loop returns null and drops the shares gathered so far.
                    if (Thread.currentThread().isInterrupted()) return null;

                    JSONObject jsonObj = shareJSONArray.getJSONObject(i);
                    boolean publicAccess = jsonObj.optBoolean("public_access");
                    boolean sambaAvailable = jsonObj.optBoolean("samba_available");

                    // Shares with public access or Samba are skipped, so every returned entry has
                    // publicAccess and isSMBAvailable false.
                    if (publicAccess || sambaAvailable) {
                        continue;
                    }

                    WdFile file = new WdFile();
                    String shareName = jsonObj.getString("share_name");
                    file.name = shareName;
                    file.publicAccess = publicAccess;
                    if (parentPath.equals("/")) {
                        file.fullPath = FileUtils.packageWdFilePath(parentPath, shareName);
                    } else {
                        file.fullPath = FileUtils.packageWdFilePath("/", shareName);
                    }
                    file.isFolder = true;
                    file.setDevice(device);
                    file.mDatabaseAgent = mDatabaseAgent;
                    file.shareAccessLocked = jsonObj.optBoolean("share_access_locked");
                    file.isSMBAvailable = sambaAvailable;
                    // optString gives "" for a missing key, so the isEmpty check below never sees
                    // null.
                    file.targetPath = jsonObj.optString("target_path");

                    // A locked share is "Public" whatever its target path. Only unlocked shares
                    // are split into Collaborative (has a target path) and Private.
                    if (file.shareAccessLocked) {
                        file.shareTypeDescription = "Public";
                        file.activityType = "Share_Public";
                    } else if (!file.targetPath.isEmpty()) {
                        file.shareTypeDescription = "Collaborative";
                        file.activityType = "Share_Collaborative";
                    } else {
                        file.shareTypeDescription = "Private";
                        file.activityType = "Share_Private";
                    }

                    files.add(file);

                }

                return files;
            } catch (IOException e) {
                throw new ResponseException(e);
            } catch (JSONException e) {
                throw new ResponseException(e);
            } catch (ResponseException e) {
                throw e;
            } catch (Exception e) {
                throw new ResponseException(e);
            } finally {
                // Released on every exit path, including the null returns on interrupt.
                if (httpResponse != null) httpResponse.release();
            }
        } catch (Throwable undeclared) {
            // Rethrows anything thrown above unchanged
            throw rethrow$(undeclared);
        }
    }

}
