package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareLinkingAgentImpl extends Orion35GDeviceAgentImpl implements ShareLinkingAgent {

    private final int MAX_SHARE_LENGTH = 32;
    private static final String tag = Log.getTag(ShareLinkingAgentImpl.class);
    private String legacyUserId = null;
    public static final int POST_USERS_ERROR_ID_USER_NAME_EXISTS = 54;

    public ShareLinkingAgentImpl(WdFilesApplication application) {
        super(application);
    }

    @Override
    public String postShares(Device device, String shareName, String targetPath, final boolean samba_available,
                             final boolean share_access_locked, final boolean grant_share_access) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return null;

        final String originalShareName = shareName;
        WdHttpResponse httpResponse = null;
        boolean success;

        int counter = 0;
        // next free numeric suffix, kept across retries
        long available = 1;
        try {
            // Up to four POSTs are sent: the first with the given name, two with a numeric suffix,
            // then one with a timestamp suffix. If the fourth also gets 403, it falls through to
            // the status check below.
            do {
                counter++;

                // Sanitizing runs on every pass, because the retry names are rebuilt from the
                // unsanitized original.
                if (StringUtils.containsInvalidCharacters(shareName)) {
                    shareName = StringUtils.replaceInvalidCharacter(shareName);
                }

                if (StringUtils.containsSpaceChar(shareName)) {
                    shareName = shareName.replace(" ", "");
                }


                // An overlong name is cut to 31 characters, one below MAX_SHARE_LENGTH. A
                // 40-character name becomes 31.
                if (shareName.length() > MAX_SHARE_LENGTH) {
                    shareName = shareName.substring(0, MAX_SHARE_LENGTH - 1);
                }

                final String finalShareName = shareName;
                final String finalTargetPath = targetPath;
                AbstractOrionDeviceAgent.RetryTask retryTask
                        = new AbstractOrionDeviceAgent.RetryTask(device) {
                    @Override
                    public WdHttpResponse doExecute(WdHttpClient httpClient, Device device, String baseUrl, boolean retry) throws IOException {

                        String target_path = (null != finalTargetPath) ? UrlConstant.encodePath(finalTargetPath) : "";
                        String uri = UrlConstant.format("%s/api/2.1/rest/shares?rest_method=POST&share_name=%s&public_access=false&samba_available=%s&target_path=%s&share_access_locked=%s&grant_share_access=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                baseUrl, UrlConstant.encodeName(finalShareName),
                                String.valueOf(samba_available), target_path, String.valueOf(share_access_locked),
                                String.valueOf(grant_share_access),
                                device.deviceUserId, device.deviceUserAuth);
                        return httpClient.executePost(uri, retry);
                    }
                };
                // An interrupted thread gets null before any request is sent on that pass.
                if (Thread.currentThread().isInterrupted())
                    return null;
                httpResponse = retryTask.execute();
                // Only a 403 counts as a name clash worth retrying. Any other status, success or
                // error, ends the loop and is judged by the status check after it.
                success = httpResponse.getStatusCode() != 403;
                if (!success) {
                    // share name is taken: pick another one and retry

                    if (counter < 3) {

                        // The suffix is the highest existing "<name>_<digits>" number plus one.
                        // For example, with shares "Photos_1" and "Photos_3" the next try is
                        // "Photos_4". Tails that are not numbers are logged and ignored. If none
                        // match, the previous value of available is reused.
                        List<WdFile> shares = this.getShares(device, "/");
                        String check = shareName + "_";
                        List<Long> numbers = new ArrayList<Long>();
                        for (WdFile share : shares) {
                            String name = share.name;
                            if (name.indexOf(check) == 0) {
                                String last = name.substring(check.length());
                                try {
                                    long number = Long.parseLong(last);
                                    numbers.add(number);
                                } catch (NumberFormatException e) {
                                    Log.d(tag, "Post Shares NumberFormatException is " + e.toString());
                                }
                            }
                        }

                        if (numbers.size() > 0) {
                            Collections.sort(numbers);
                            available = numbers.get(numbers.size() - 1) + 1;
                        }

                        // The suffix goes on the caller's name rather than on the last attempted
                        // one, so suffixes do not stack. The next pass sanitizes this name again.
                        shareName = originalShareName + "_" + available;


                        String util = "_" + available;
                        // When the name is too long it is cut so the "_n" suffix stays at the end
                        // and the result is MAX_SHARE_LENGTH characters.
                        if ((shareName.length() + util.length()) > MAX_SHARE_LENGTH) {
                            shareName = shareName.substring(0, (MAX_SHARE_LENGTH - util.length())) + util;
                        }

                    } else {
                        Date date = new Date();
                        // The timestamp suffix is 15 characters, "_" plus 14 digits. A longer name
                        // is cut to 17 characters so the result fits in 32.
                        String name = "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                        if ((shareName.length() + name.length()) > MAX_SHARE_LENGTH) {
                            shareName = shareName.substring(0, (MAX_SHARE_LENGTH - name.length()));
                        }
                        shareName = shareName + name;
                    }
                }
            } while (!success && counter <= 3);

            // Error 900 means no response was obtained at all.
            if (httpResponse == null)
                throw new ResponseException(900);

            if (Thread.currentThread().isInterrupted())
                return null;

            httpResponse.getAndCheckStatusWithErrorCode(2, "shares");
            if (httpResponse.isSuccess()) {
                String jsonString = httpResponse.getSimpleString();
                // An empty success body is reported as error 668, not as a failed post.
                if (TextUtils.isEmpty(jsonString)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(668);
                }
                JSONObject jobj = new JSONObject(jsonString).getJSONObject("shares");
                String result = jobj.getString("status");
                if ("success".equalsIgnoreCase(result))
                {
                    // The returned name can differ from the one passed in, because it may carry a
                    // retry suffix or be sanitized or truncated.
                    return shareName;
                }
            }
            return null;
        } catch (IOException e) {
            Log.w(tag, "postShares failed for Share Name " + originalShareName + " exception is " + e.toString());
            throw new ResponseException(e);
        } catch (JSONException e) {
            Log.w(tag, "postShares failed for Share Name " + originalShareName + " exception is " + e.toString());
            throw new ResponseException(e);
        } catch (ResponseException e) {
            Log.w(tag, "postShares failed for Share Name " + originalShareName + " exception is " + e.toString());
            throw e;
        } catch (Exception e) {
            Log.w(tag, "postShares failed for Share Name " + originalShareName + " exception is " + e.toString());
            throw new ResponseException(e);
        } finally {
            // Releases the last response on every exit path, including the null returns inside the
            // try.
            if (httpResponse != null)
                httpResponse.release();
        }
    }

    @Override
    public boolean putLinks(Device device, List<ShareLink> links) throws ResponseException {
        boolean success = false;

        WdHttpClient httpClient = getHttpConnector();
        if (httpClient == null) {
            Log.w(tag, "httpClient is NULL!!!");
            return success;
        }

        HttpPut putRequest = null;
        HttpResponse response = null;

        try {
            // The body has the form {"links":[{"target_path":...,"link_path":...}]}.
            JSONArray jLinks = new JSONArray();
            for (ShareLink link : links) {
                JSONObject jLink = new JSONObject();
                jLink.put("target_path", link.getTargetPath());
                jLink.put("link_path", link.getLinkPath());
                jLinks.put(jLink);
            }
            JSONObject jLinksObj = new JSONObject();
            jLinksObj.put("links", jLinks);
            StringEntity jsonEntity = new StringEntity(jLinksObj.toString(), "UTF-8");


            String lanUrl = device.getLanUrl();
            // This request does not go through RetryTask, so there is no retry. The URL is picked
            // once from the LAN/WAN state of the device.
            String baseUrl = mDeviceStatusMap.getNetworkState(device).isLan()
                    ? lanUrl : device.getWanUrl();

            String uri = UrlConstant.format("%s/api/2.1/rest/links?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    baseUrl, device.deviceUserId, device.deviceUserAuth);

            putRequest = new HttpPut(uri);
            putRequest.setEntity(jsonEntity);
            putRequest.setHeader("Accept", "application/json");
            putRequest.setHeader("Content-type", "application/json");

            // Any null response, non-200 status, missing body, or JSON or IO error yields false
            // instead of an exception.
            response = httpClient.getHttpClient().execute(putRequest);
            if (response == null)
                return success;

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();

                if (entity == null)
                    return success;

                String jsonString = null;
                jsonString = EntityUtils.toString(entity);

                if (jsonString == null)
                    return success;
                JSONObject jobj = new JSONObject(jsonString).getJSONObject("links");
                // True only when links.status is "success", compared case-insensitively.
                success = "success".equalsIgnoreCase(jobj.getString("status"));
            } else {
                String jsonString = null;
                int statusCode = response.getStatusLine().getStatusCode();
                jsonString = EntityUtils.toString(response.getEntity());

                if (jsonString == null)
                    return success;
                JSONObject jobj = new JSONObject(jsonString).getJSONObject("links");
            }
        } catch (JSONException e) {
            Log.w(tag, "putLinks failed exception is " + e.toString());
        } catch (IOException e) {
            Log.w(tag, "putLinks failed exception is " + e.toString());
        }

        return success;
    }

    @Override
    public List<ShareLink> getLinks(Device device, String path) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return null;

        List<ShareLink> links = null;
        WdHttpResponse httpResponse = null;
        final String finalPath = path;

        try {
            AbstractOrionDeviceAgent.RetryTask retryTask = new AbstractOrionDeviceAgent.RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient httpClient, Device device, String baseUrl, boolean retry) throws IOException {
                    // The path is appended directly after "/links" with no encoding or separator
                    // added, so it must already begin with "/" and be URL-safe.
                    String uri = UrlConstant.format("%s/api/2.1/rest/links%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            baseUrl, finalPath, device.deviceUserId, device.deviceUserAuth);
                    return httpClient.executeGet(uri, retry);
                }
            };
            if (Thread.currentThread().isInterrupted())
                return null;
            httpResponse = retryTask.execute();
            if (httpResponse != null) {
                // An interrupt at any point returns null and drops any links already parsed.
                if (Thread.currentThread().isInterrupted())
                    return null;
                httpResponse.getAndCheckStatusCode(2, device.deviceType);
                if (httpResponse.isSuccess()) {
                    String jsonString = httpResponse.getSimpleString();
                    if (TextUtils.isEmpty(jsonString)) {
                        Log.w(tag, "JSON string is null!");
                        throw new ResponseException(668);
                    }
                    JSONArray jLinks = new JSONObject(jsonString).getJSONObject("links").getJSONArray("link");
                    links = new ArrayList<ShareLink>();
                    for (int i = 0; i < jLinks.length(); i++) {
                        if (Thread.currentThread().isInterrupted())
                            return null;
                        JSONObject jLink = jLinks.getJSONObject(i);
                        ShareLink link = new ShareLink();
                        // optString gives "" for a missing key, so links always have non-null
                        // paths.
                        link.setTargetPath(jLink.optString("target_path"));
                        link.setLinkPath(jLink.optString("link_path"));
                        JSONObject jOwner = jLink.optJSONObject("owner");
                        // The user stays unset when the entry has no owner object.
                        if (jOwner != null) {
                            link.setUser(jOwner.optString("username"));
                        }
                        links.add(link);
                    }
                }
            } else {
                // A missing response is error 900, the same as in postShares.
                throw new ResponseException(900);
            }
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (httpResponse != null) {
                httpResponse.release();
            }
        }
        return links;
    }


}
