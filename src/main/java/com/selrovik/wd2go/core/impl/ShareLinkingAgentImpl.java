/*
 * Wraps a device's REST endpoints for shares, links, share access and users, sending HTTP requests
 * and parsing the JSON replies. Most methods give up with null or false when the device is null or
 * connectivity is missing. They build the URL inside an anonymous RetryTask from the base URL
 * handed to doExecute, check for thread interruption around execute, validate the status, read the
 * JSON wrapper named after the resource, and release the response in finally. putLinks,
 * deleteLinks, createShareEvent, createEmailEvent and postDeviceUserList instead send Apache
 * HttpClient requests directly. postLegacyDeviceUser stores legacyUserId for
 * postLegacyDeviceShareAccess, so it must run first.
 */
package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.GlobalConstant;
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
import com.selrovik.wd2go.http.HttpDeleteWithBody;
import java.util.HashMap;
import java.util.Map;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import java.util.HashSet;
import java.util.Set;
import com.selrovik.wd2go.BuildConfig;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.util.FileUtils;
import java.util.Locale;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.CryptoUtils;
import com.selrovik.wd2go.util.MimeTypeUtils;
import java.net.ConnectException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The collaborators used below are not declared in this class and are inherited: mNetworkManager,
 * mDatabaseAgent, mDeviceStatusMap, mWdFilesApplication, CONNECTION_TYPE, getHttpConnector and
 * RetryTask. Its own fields are the share-name limit, the log tag, the legacyUserId handoff
 * between the two legacy calls, and a public constant.
 */
public class ShareLinkingAgentImpl extends Orion35GDeviceAgentImpl implements ShareLinkingAgent {

    /**
     * Upper bound on the share names postShares builds. Plain truncation cuts an over-long name to
     * MAX_SHARE_LENGTH - 1 characters. The numeric-suffix and timestamp paths fill up to exactly
     * MAX_SHARE_LENGTH.
     */
    private final int MAX_SHARE_LENGTH = 32;
    private static final String tag = Log.getTag(ShareLinkingAgentImpl.class);
    /**
     * Holds the user id last passed to postLegacyDeviceUser, and postLegacyDeviceShareAccess sends
     * it. It stays null until postLegacyDeviceUser runs. One agent instance keeps only the latest
     * id, so interleaved legacy flows on the same agent replace each other's value.
     */
    private String legacyUserId = null;
    public static final int POST_USERS_ERROR_ID_USER_NAME_EXISTS = 54;

    public ShareLinkingAgentImpl(WdFilesApplication application) {
        super(application);
    }

    /**
     * Creates a share and returns the name the device accepted. That name can differ from
     * shareName after invalid characters and spaces are cleaned, the length is capped, or a
     * collision forces a rename. A 403 reply is taken as a name collision and retried under a new
     * name, for at most four POSTs in total. Returns null without a device or connectivity, when
     * interrupted, or when the final reply is not a success whose status is "success".
     */
    @Override
    public String postShares(Device device, String shareName, String targetPath, final boolean samba_available,
                             final boolean share_access_locked, final boolean grant_share_access) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return null;

        // The untouched input is the base for numeric renames. The cleaning steps at the top of
        // the loop run again on each "original_N" candidate, so spaces and invalid characters are
        // removed before it is posted.
        final String originalShareName = shareName;
        WdHttpResponse httpResponse = null;
        boolean success;

        int counter = 0;
        // next free numeric suffix, kept across retries
        long available = 1;
        try {
            // Pass count: a 403 on pass 1 or 2 picks a numeric suffix, a 403 on pass 3 appends a
            // timestamp, and pass 4 posts that name. The loop condition stops once counter exceeds
            // 3, so a fourth 403 ends the loop with the response it got.
            do {
                counter++;

                // Cleaning runs on every pass, so a renamed candidate gets the same treatment as
                // the first name.
                if (StringUtils.containsInvalidCharacters(shareName)) {
                    shareName = StringUtils.replaceInvalidCharacter(shareName);
                }

                if (StringUtils.containsSpaceChar(shareName)) {
                    shareName = shareName.replace(" ", "");
                }


                // Example: a 40-character name becomes its first 31 characters, MAX_SHARE_LENGTH -
                // 1.
                if (shareName.length() > MAX_SHARE_LENGTH) {
                    shareName = shareName.substring(0, MAX_SHARE_LENGTH - 1);
                }

                // shareName changes between passes, so the anonymous task captures effectively
                // final copies made for this pass only.
                final String finalShareName = shareName;
                final String finalTargetPath = targetPath;
                AbstractOrionDeviceAgent.RetryTask retryTask
                        = new AbstractOrionDeviceAgent.RetryTask(device) {
                    @Override
                    public WdHttpResponse doExecute(WdHttpClient httpClient, Device device, String baseUrl, boolean retry) throws IOException {

                        // A null target path is sent as an empty target_path parameter rather than
                        // left out. The share name goes through encodeName, and the three flags
                        // are written as the text true or false.
                        String target_path = (null != finalTargetPath) ? UrlConstant.encodePath(finalTargetPath) : "";
                        String uri = UrlConstant.format("%s/api/2.1/rest/shares?rest_method=POST&share_name=%s&public_access=false&samba_available=%s&target_path=%s&share_access_locked=%s&grant_share_access=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                baseUrl, UrlConstant.encodeName(finalShareName),
                                String.valueOf(samba_available), target_path, String.valueOf(share_access_locked),
                                String.valueOf(grant_share_access),
                                device.deviceUserId, device.deviceUserAuth);
                        return httpClient.executePost(uri, retry);
                    }
                };
                // Checked before each attempt. isInterrupted does not clear the flag, so the later
                // interruption checks in this method see it as well.
                if (Thread.currentThread().isInterrupted())
                    return null;
                // finally releases only the last response, so the response of a failed pass must
                // be released here before the next execute overwrites the reference.
                if (httpResponse != null) {
                    httpResponse.release();
                    httpResponse = null;
                }
                httpResponse = retryTask.execute();
                // Only 403 marks a collision. Any other status ends the loop at once and is judged
                // by the status check after it.
                success = httpResponse.getStatusCode() != HttpStatus.SC_FORBIDDEN;
                if (!success) {
                    // share name is taken: pick another one and retry

                    if (counter < 3) {

                        // Lists the root shares to find names already taken. On the first
                        // collision the prefix is the cleaned name plus an underscore. On the
                        // second it is the current candidate up to and including its last
                        // underscore, which recovers the same prefix from "name_N".
                        List<WdFile> shares = this.getShares(device, "/");
                        String check = (counter == 1) ? shareName + "_" : shareName.substring(0, shareName.lastIndexOf('_') + 1);
                        List<Long> numbers = new ArrayList<Long>();
                        for (WdFile share : shares) {
                            String name = share.name;
                            // indexOf(check) == 0 is a prefix test, and the rest must parse
                            // entirely as a long. With prefix "Photos_", "Photos_3" and
                            // "Photos_12" count, while "Photos_old" and "Photos_2b" are logged and
                            // skipped.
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

                        // The next number is one above the largest found, not the first gap:
                        // existing suffixes 1 and 3 give 4. With no numeric match, available keeps
                        // its earlier value, which starts at 1.
                        if (numbers.size() > 0) {
                            Collections.sort(numbers);
                            available = numbers.get(numbers.size() - 1) + 1;
                        }

                        // Each candidate is rebuilt from originalShareName, so a new suffix
                        // replaces the old one instead of piling onto it.
                        shareName = originalShareName + "_" + available;


                        String util = "_" + available;
                        // Keeps the suffix whole by trimming the base instead. Example: a
                        // 31-character name with available 12 gives util "_12". 31 + 3 = 34
                        // exceeds 32, so the first 29 characters are kept and "_12" is appended,
                        // 32 characters in all.
                        if (shareName.length() > MAX_SHARE_LENGTH) {
                            shareName = originalShareName.substring(0, (MAX_SHARE_LENGTH - util.length())) + util;
                        }

                    } else {
                        // Third collision: the suffix is an underscore plus fourteen digits of
                        // local time in yyyyMMddHHmmss order, 15 characters in all. If adding it
                        // would pass 32, the current name is first cut to 17 characters, so the
                        // result is at most 32.
                        Date date = new Date();
                        String name = "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                        if ((shareName.length() + name.length()) > MAX_SHARE_LENGTH) {
                            shareName = shareName.substring(0, (MAX_SHARE_LENGTH - name.length()));
                        }
                        shareName = shareName + name;
                    }
                }
            } while (!success && counter <= 3);

            if (httpResponse == null)
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);

            if (Thread.currentThread().isInterrupted())
                return null;

            // Statuses other than success are left to getAndCheckStatusWithErrorCode, tagged with
            // the "shares" resource name. If that returns without throwing on a failed reply, the
            // method falls through to null.
            httpResponse.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "shares");
            if (httpResponse.isSuccess()) {
                String jsonString = httpResponse.getSimpleString();
                if (TextUtils.isEmpty(jsonString)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }
                // The reply is wrapped in a "shares" object. A missing wrapper or status key
                // raises JSONException, which becomes a ResponseException below.
                JSONObject jobj = new JSONObject(jsonString).getJSONObject("shares");
                String result = jobj.getString("status");
                if ("success".equalsIgnoreCase(result))
                {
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
            // Releases the response of the last pass on every exit, including the early return on
            // interruption inside the loop.
            if (httpResponse != null)
                httpResponse.release();
        }
    }

    /**
     * Sends the given links in one PUT and returns true only when a 200 reply carries links.status
     * "success". It does not use RetryTask: one request goes through the raw HttpClient, and
     * connectivity is not checked first. JSON and I/O failures are logged and reported as false.
     */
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
            JSONArray jLinks = new JSONArray();
            // Body shape: {"links":[{"target_path":…,"link_path":…}, …]}, with one object per link
            // in list order. An empty list sends an empty array.
            for (ShareLink link : links) {
                JSONObject jLink = new JSONObject();
                jLink.put("target_path", link.getTargetPath());
                jLink.put("link_path", link.getLinkPath());
                jLinks.put(jLink);
            }
            JSONObject jLinksObj = new JSONObject();
            jLinksObj.put("links", jLinks);
            StringEntity jsonEntity = new StringEntity(jLinksObj.toString(), "UTF-8");


            // The base address follows the device's current network state: the LAN URL when
            // mDeviceStatusMap reports a LAN connection, the WAN URL otherwise.
            String lanUrl = device.getLanUrl();
            String baseUrl = mDeviceStatusMap.getNetworkState(device).isLan()
                    ? lanUrl : device.getWanUrl();

            String uri = UrlConstant.format("%s/api/2.1/rest/links?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    baseUrl, device.deviceUserId, device.deviceUserAuth);

            putRequest = new HttpPut(uri);
            putRequest.setEntity(jsonEntity);
            putRequest.setHeader("Accept", "application/json");
            putRequest.setHeader("Content-type", "application/json");

            // Executes on the underlying Apache client directly, so exactly one attempt is made.
            response = httpClient.getHttpClient().execute(putRequest);
            if (response == null)
                return success;

            // Only a 200 reply is parsed for success. The body is read as a string, and its
            // "links" wrapper must hold a "status" key; otherwise JSONException ends in false.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();

                if (entity == null)
                    return success;

                String jsonString = null;
                jsonString = EntityUtils.toString(entity);

                if (jsonString == null)
                    return success;
                JSONObject jobj = new JSONObject(jsonString).getJSONObject("links");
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

    /**
     * Lists the links for a path and maps each entry to a ShareLink with target path, link path
     * and, when an owner object is present, the owner's username. path is appended to /links
     * unencoded, so callers pass an already encoded path, as getShareInfo does with encodePath.
     * Returns null without a device or connectivity, on interrupt, or for a non-success reply.
     */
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
                    String uri = UrlConstant.format("%s/api/2.1/rest/links%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            baseUrl, finalPath, device.deviceUserId, device.deviceUserAuth);
                    return httpClient.executeGet(uri, retry);
                }
            };
            if (Thread.currentThread().isInterrupted())
                return null;
            httpResponse = retryTask.execute();
            if (httpResponse != null) {
                if (Thread.currentThread().isInterrupted())
                    return null;
                // Uses getAndCheckStatusCode with the device type, while the share-creation and
                // share-access calls pass a resource tag to getAndCheckStatusWithErrorCode.
                httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (httpResponse.isSuccess()) {
                    String jsonString = httpResponse.getSimpleString();
                    if (TextUtils.isEmpty(jsonString)) {
                        Log.w(tag, "JSON string is null!");
                        throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                    }
                    // The array sits at links.link. optString turns a missing target_path or
                    // link_path into an empty string rather than null.
                    JSONArray jLinks = new JSONObject(jsonString).getJSONObject("links").getJSONArray("link");
                    links = new ArrayList<ShareLink>();
                    for (int i = 0; i < jLinks.length(); i++) {
                        // An interrupt partway through discards the partly built list and returns
                        // null.
                        if (Thread.currentThread().isInterrupted())
                            return null;
                        JSONObject jLink = jLinks.getJSONObject(i);
                        ShareLink link = new ShareLink();
                        link.setTargetPath(jLink.optString("target_path"));
                        link.setLinkPath(jLink.optString("link_path"));
                        JSONObject jOwner = jLink.optJSONObject("owner");
                        if (jOwner != null) {
                            link.setUser(jOwner.optString("username"));
                        }
                        links.add(link);
                    }
                }
            } else {
                // A null response from the retry task is reported as a network access failure.
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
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

  /**
   * Reads one field of a share from the 2.6 shares endpoint with include_mtime=true. When getmtime
   * is true it returns the first share's target_path, when false its mtime, both as strings and ""
   * if the field is missing. Returns null without a device or connectivity, on interrupt, for a
   * non-success reply, or when the share array is empty. shareName goes into the path as given,
   * without encoding.
   */
  private String getShareData(final Device device, final String shareName, final boolean getmtime)
      throws ResponseException
  {
    String ret = null;
    WdHttpResponse httpResponse = null;

    try
    {
      if (device == null)
        return ret;

      if (!mNetworkManager.hasConnectivity())
        return ret;

      AbstractOrionDeviceAgent.RetryTask retryTask = new AbstractOrionDeviceAgent.RetryTask(device)
      {
        @Override
        public WdHttpResponse doExecute(WdHttpClient httpClient, Device device, String hostName,
            boolean lan) throws IOException
        {
          String url =
              UrlConstant.format(
                  "%s/api/2.6/rest/shares/%s?include_mtime=true&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                  hostName, shareName, device.deviceUserId, device.deviceUserAuth);

          return httpClient.executeGet(url, lan);
        }
      };

      if (Thread.currentThread().isInterrupted()) { return ret; }

      httpResponse = retryTask.execute();

      if (httpResponse == null) { throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS); }

      if (Thread.currentThread().isInterrupted()) { return ret; }

      httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);

      if (httpResponse.isSuccess())
      {
        String jsonString = httpResponse.getSimpleString();
        if (TextUtils.isEmpty(jsonString))
        {
          Log.w(tag, "JSON string is null!");
          throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
        }
        else
        {
          // ---------------------------------------
          // parse results
          // ---------------------------------------
          JSONObject jSONObject = new JSONObject(jsonString);
          JSONArray shares =
              jSONObject.getJSONObject("shares").getJSONArray("share");

          // Only the first share in the array is read. An empty array falls through to the final
          // null.
          if (shares.length() > 0)
          {
            if (Thread.currentThread().isInterrupted())
              return ret;

            JSONObject share = shares.getJSONObject(0);
            if (!getmtime)
              return share.optString("mtime");
            else
              return share.optString("target_path");
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new ResponseException(e);
    }
    catch (JSONException e)
    {
      throw new ResponseException(e);
    }
    catch (ResponseException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ResponseException(e);
    }
    finally
    {
      if (httpResponse != null)
      {
        httpResponse.release();
      }
    }

    return ret;
  }

  /**
   * Deletes the listed links in one DELETE that carries a JSON body of link paths. Returns true
   * only for a 200 reply whose links.status is "success". Any exception, including JSON or I/O
   * errors, is logged and reported as false.
   */
  @Override
  public boolean deleteLinks(Device device, List<ShareLink> shareLinks) throws ResponseException
  {
    if (device == null)
      return false;

    if (!mNetworkManager.hasConnectivity())
      return false;

    WdHttpClient client = getHttpConnector();
    if (client == null)
    {
      Log.w(tag, "httpClient is NULL!!!");
      return false;
    }

    try
    {
      device.getLanUrl();
      String url =
          UrlConstant
              .format(
                  "%s/api/2.1/rest/links?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                  device.getWanUrl(), device.deviceUserId, device.deviceUserAuth);

      // HttpDeleteWithBody is used because this request needs an entity, which Apache's plain
      // HttpDelete does not accept.
      HttpDeleteWithBody delete = new HttpDeleteWithBody(url);

      // Only link_path identifies a link to delete; target paths are not sent. Example body:
      // {"links":[{"link_path":"/a"},{"link_path":"/b"}]}.
      JSONArray jsonArray = new JSONArray();
      for (ShareLink shareLink : shareLinks)
      {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("link_path", shareLink.getLinkPath());
        jsonArray.put(jsonObject);
      }

      JSONObject linkObject = new JSONObject();
      linkObject.put("links", jsonArray);

      StringEntity postEntity = new StringEntity(linkObject.toString(), "UTF-8");

      delete.setEntity(postEntity);
      delete.setHeader("Accept", "application/json");
      delete.setHeader("Content-type", "application/json");

      HttpResponse httpResponse = client.getHttpClient().execute(delete);
      if (httpResponse == null) { return false; }

      int responseCode = httpResponse.getStatusLine().getStatusCode();
      // A non-200 body is consumed so the connection can be reused, and the method then falls
      // through to false.
      if (responseCode != HttpStatus.SC_OK && httpResponse.getEntity() != null)
      {
        httpResponse.getEntity().consumeContent();
      }
      if (responseCode == HttpStatus.SC_OK)
      {
        HttpEntity entity = httpResponse.getEntity();

        if (entity == null) { return false; }

        String responseString = EntityUtils.toString(entity);
        if (responseString == null) { return false; }

        JSONObject jobject = new JSONObject(responseString);

        jobject = jobject.getJSONObject("links");

        if ("success".equalsIgnoreCase(jobject.getString("status")))
        {
          return true;
        }

      }
    }
    catch (Exception e)
    {
      Log.w(tag, e.toString());
      return false;
    }

    return false;
  }

  /**
   * Asks the device for an HMAC of a path with a POST. Returns the "hmac" field of the reply's
   * hmac object, or "" if that field is absent. Returns null without a device or connectivity, on
   * interrupt, or for a non-success reply; a null response raises NETWORK_NOT_ACCESS.
   */
  @Override
  public String getHmac(Device device, final String path) throws ResponseException
  {
    String ret = null;
    WdHttpResponse httpResponse = null;
    try
    {
      if (device == null) { return ret; }

      if (!mNetworkManager.hasConnectivity()) { return ret; }

      RetryTask retryTask = new RetryTask(device)
      {
        @Override
        public WdHttpResponse doExecute(WdHttpClient httpClient, Device device, String hostName,
            boolean lan) throws IOException
        {
          // The path is encoded with encodePath and appended right after /hmac with no separator,
          // so a path such as "/Share/a.jpg" forms /hmac/Share/a.jpg before encoding.
          String url =
              UrlConstant
                  .format(
                      "%s/api/2.1/rest/hmac%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                      hostName, UrlConstant.encodePath(path), device.deviceUserId,
                      device.deviceUserAuth);

          return httpClient.executePost(url, lan);
        }
      };

      // Like the other checks in these methods, this reads the interrupt flag without clearing it,
      // so the caller still sees the interruption after the early return.
      if (Thread.currentThread().isInterrupted()) { return ret; }

      httpResponse = retryTask.execute();

      if (httpResponse != null)
      {
        if (Thread.currentThread().isInterrupted()) { return ret; }

        httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);

        if (httpResponse.isSuccess())
        {
          String jsonString = httpResponse.getSimpleString();
          if (TextUtils.isEmpty(jsonString))
          {
            Log.w(tag, "JSON string is null!");
            throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
          }

          JSONObject rootObject = new JSONObject(jsonString);
          JSONObject fileObject = rootObject.getJSONObject("hmac");
          // optString yields "" when the hmac object has no hmac field, so a success reply never
          // produces null here.
          ret = fileObject.optString("hmac");
        }
      }
      else
      {
        throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
      }
    }
    catch (IOException e)
    {
      throw new ResponseException(e);
    }
    catch (JSONException e)
    {
      throw new ResponseException(e);
    }
    catch (ResponseException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ResponseException(e);
    }
    finally
    {
      if (httpResponse != null)
      {
        httpResponse.release();
      }
    }
    return ret;
  }

  /**
   * Grants a user access to a share with a POST to share_access, and creates the user on the
   * device when the first reply is 404. Returns true only when the final reply succeeds with
   * share_access.status "success". Returns false without a device or connectivity, on interrupt,
   * when user creation fails, or when the final reply is not a success.
   */
  @Override
  public boolean postShareAccess(Device device, final String shareName, final String userName, final String access)
      throws ResponseException
  {
    if (device == null)
    {
      return false;
    }

    if (!mNetworkManager.hasConnectivity())
    {
      return false;
    }


    WdHttpResponse httpResponse = null;
    try
    {
      AbstractOrionDeviceAgent.RetryTask retryTask = new AbstractOrionDeviceAgent.RetryTask(device)
      {
        @Override
        public WdHttpResponse doExecute(WdHttpClient httpClient, Device device, String hostName,
            boolean lan) throws IOException
        {

          // Share and user names are encoded with encodeName. The access value is inserted as
          // given.
          String url =
              UrlConstant
                  .format(
                      "%s/api/2.1/rest/share_access/%s?username=%s&access=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                      hostName, UrlConstant.encodeName(shareName), UrlConstant.encodeName(userName), access,
                      device.deviceUserId, device.deviceUserAuth);
          // Sets a 180000 ms (three minute) socket timeout on the client each time doExecute
          // builds the request.
          httpClient.setSoTimeout(180000);
          return httpClient.executePost(url, lan);
        }
      };

      boolean interrupted = Thread.currentThread().isInterrupted();
      if (interrupted)
        return false;

      // a 404 means the user is unknown: create it once, then retry without checking the status again
      boolean create = false;
      // At most two requests are made. create turns true after one 404, and the else branch resets
      // it on the following pass, so the loop ends there.
      do
      {
        // Releases the 404 response before the retry overwrites the reference.
        if (httpResponse != null)
        {
          httpResponse.release();
          httpResponse = null;
        }
        httpResponse = retryTask.execute();

        if (httpResponse == null)
          throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);

        if (Thread.currentThread().isInterrupted())
          return false;

        if (!create)
        {
          try
          {
            // Tagged with "share_access". A 404 is caught here; any other failure propagates.
            httpResponse.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "share_access");
          }
          catch (ResponseException e)
          {
            // The missing user is created with userName as both user name and full name and with
            // no groups. If postLinuxUser reports false the method gives up with false. Any
            // non-404 error is rethrown unchanged.
            if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND)
            {
              if (postLinuxUser(device, userName, userName, null))
              {
                create = true;
              }
              else
                return false;
            }
            else
              throw e;
          }
        }
        else
        {
          create = false;
        }
      }
      while (create);

      // A second response that is not a success falls to the final false without an exception.
      if (httpResponse.isSuccess())
      {
        String jsonString = httpResponse.getSimpleString();
        if (TextUtils.isEmpty(jsonString))
        {
          Log.w(tag, "JSON string is null!");
          throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
        }

        JSONObject jSONObject = new JSONObject(jsonString);
        jSONObject = jSONObject.getJSONObject("share_access");

        return "success".equalsIgnoreCase(jSONObject.getString("status"));
      }
    }
    catch (IOException e)
    {
      // Each catch logs the share name. IOException, JSONException and other exceptions are
      // wrapped in ResponseException. A ResponseException, including one thrown by postLinuxUser,
      // is rethrown as is.
      Log.w(tag, "postShareAccess failed for Share Name=" + shareName + "&User Name="
          + "&exception is " + e.toString());
      throw new ResponseException(e);
    }
    catch (JSONException e)
    {
      Log.w(tag, "postShareAccess failed for Share Name=" + shareName + "&User Name="
          + "&exception is " + e.toString());
      throw new ResponseException(e);
    }
    catch (ResponseException e)
    {
      Log.w(tag, "postShareAccess failed for Share Name=" + shareName + "&User Name="
          + "&exception is " + e.toString());
      throw e;
    }
    catch (Exception e)
    {
      Log.w(tag, "postShareAccess failed for Share Name=" + shareName + "&User Name="
          + "&exception is " + e.toString());
      throw new ResponseException(e);
    }
    finally
    {
      if (httpResponse != null)
        httpResponse.release();
    }

    return false;
  }
    /**
     * Creates a user account and then a device user with an optional email. Returns a device copy
     * reloaded from the database that carries the new user name and any credentials the reply
     * supplies. Returns null on a null device or name, no connectivity, failed account creation,
     * interrupt, a non-success reply, or a logged exception. A 403 returns the passed device
     * unchanged.
     */
    @Override
    public Device postDeviceUser(final Device device, final String email, String deviceUserName, String fullName, String groupName) throws ResponseException {
        if (device == null || deviceUserName == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }

        if (deviceUserName.contains(".")) {
            // Remove all "."s from the username; the full name becomes the cleaned username.
            deviceUserName = deviceUserName.replace(".", "");
            // Example: "a.b.c" becomes "abc" for both the user name and the full name. A name
            // without dots keeps the caller's fullName.
            fullName = deviceUserName;
        }
        // This call comes before the try, so a ResponseException from postLinuxUser reaches the
        // caller instead of being logged. A false result stops here with null. postLinuxUser
        // returns true on a 403, so that case also continues.
        if (!postLinuxUser(device, deviceUserName, fullName, groupName)) {
            return null;
        }
        WdHttpResponse response = null;
        try {
            final String username = deviceUserName;
            AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String baseUrl,
                        boolean retryFlag) throws IOException {
                    // The email is URL-encoded as UTF-8 when present. The username is inserted in
                    // its cleaned form without encoding.
                    return client.executePost(
                        UrlConstant.format("%s/api/2.1/rest/device_user?email=%s&username=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            baseUrl, email == null ? null : URLEncoder.encode(email, "UTF-8"), username, device.deviceUserId, device.deviceUserAuth),
                        retryFlag);
                }
            };
            if(Thread.currentThread().isInterrupted()){
                return null;
            }
            response = task.execute();
            // The ResponseException raised here is caught by this method's own catch and logged,
            // so the caller gets null.
            if (response==null)
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            if(Thread.currentThread().isInterrupted()){
                return null;
            }
            // Forbidden: hand back the device unchanged
            if (response != null && response.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                return device;
            }
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (response.isSuccess()) {
                String str = response.getSimpleString();
                if (TextUtils.isEmpty(str)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }
                JSONObject jObj = new JSONObject(str);
                JSONObject devUserObj = jObj.getJSONObject("device_user");
                String status = devUserObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    // The passed device is written to the database and read back by id. The new
                    // user name and any returned device_user_id or device_user_auth are set only
                    // on that reloaded copy, and this method does not save them.
                    mDatabaseAgent.update(device);
                    Device updatedDevice = mDatabaseAgent.getDeviceById(device.id);
                    updatedDevice.deviceUserName = deviceUserName;
                    if (devUserObj.has("device_user_id")) {
                        updatedDevice.deviceUserId = devUserObj
                                .optString("device_user_id");
                    }
                    if (devUserObj.has("device_user_auth")) {
                        updatedDevice.deviceUserAuth = devUserObj
                                .optString("device_user_auth");
                    }
                    return updatedDevice;
                }
            }

        } catch (IOException e) {
            Log.w(tag, "postDeviceUser failed for user="+deviceUserName+"&Full Name="+fullName+"&Exception is "+e.toString());
        } catch (JSONException e) {
            Log.w(tag, "postDeviceUser failed for user="+deviceUserName+"&Full Name="+fullName+"&Exception is "+e.toString());
        } catch (ResponseException e) {
            Log.w(tag, "postDeviceUser failed for user="+deviceUserName+"&Full Name="+fullName+"&Exception is "+e.toString());
        } catch (Exception e) {
            Log.w(tag, "postDeviceUser failed for user="+deviceUserName+"&Full Name="+fullName+"&Exception is "+e.toString());
        } finally {
            if (response != null) {
                response.release();
            }
        }

        return null;
    }

    /**
     * Creates several users in one JSON POST to the 2.7 users endpoint, then writes each created
     * username back into the matching CreateUser of the caller's list. Returns quietly without a
     * device, with a null or empty list, without connectivity, or on interrupt. ResponseException
     * propagates. Any other exception, such as a JSON parse error, is only logged, and matches
     * made before it stay in place.
     */
    @Override
    public void postMultipleDeviceUsers(final Device device, final List<CreateUser> users) throws ResponseException
    {
        if (device == null || users == null || users.isEmpty() || !mNetworkManager.hasConnectivity()) {
            return;
        }

        WdHttpResponse response = null;
        try {
            AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String baseUrl,
                        boolean retryFlag) throws IOException {
                    String url = UrlConstant.format(
                        "%s/api/2.7/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        baseUrl, device.deviceUserId, device.deviceUserAuth);

                    // The body is built inside doExecute, so each attempt serialises the list as
                    // it stands. Only the first email of each user is sent.
                    JSONArray usersJa = new JSONArray();
                    for (int i = 0; i < users.size(); i++) {
                        CreateUser currentUser = users.get(i);
                        String firstEmail = null;
                        if (currentUser.getEmails() != null && !currentUser.getEmails().isEmpty()) {
                            firstEmail = currentUser.getEmails().get(0);
                        }
                        String userName = currentUser.getUserName();
                        String fullName = currentUser.getFullName();
                        JSONObject currentUserJo = new JSONObject();
                        try {
                            // On the platform's JSONObject, putting a null value removes the key,
                            // so a user without emails is sent with no "email" field. username and
                            // fullname are added only when non-empty.
                            currentUserJo.put("email", firstEmail);
                            if (!TextUtils.isEmpty(userName)) {
                                currentUserJo.put("username", userName);
                            }
                            if (!TextUtils.isEmpty(fullName)) {
                                currentUserJo.put("fullname", fullName);
                            }
                        } catch (JSONException e) {
                            Log.e(tag, e.getMessage());
                        }
                        usersJa.put(currentUserJo);
                    }
                    JSONObject usersJo = new JSONObject();
                    try {
                        usersJo.put("users", usersJa);
                    } catch (JSONException e) {
                        Log.e(tag, e.getMessage());
                    }

                    HttpPost post = new HttpPost(url);
                    post.setEntity(new StringEntity(usersJo.toString(), "UTF-8"));
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-type", "application/json");

                    // The JSON headers are passed as a map to the executePost overload that takes
                    // a prepared request.
                    return client.executePost(post, headers, retryFlag);
                }
            };
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
         // get created users
            response = task.execute();
            if (response==null)
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);

            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);

            if (response.isSuccess()) {
                String str = response.getSimpleString();

                if (TextUtils.isEmpty(str)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }

                if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + str);
                }


                JSONObject objUsers = new JSONObject(str);
                // Write-back example: a reply entry {username:"u2", email:"b@example"} sets
                // userName "u2" on the first input user whose email list contains "b@example".
                // Later users with the same email are left alone.
                JSONArray arrayUser = objUsers.getJSONObject("users").getJSONArray("user");
                //update created users
                for (int i = 0, size = arrayUser.length(); i < size; i++) {
                    JSONObject obj = arrayUser.getJSONObject(i);
                    if(obj!=null){
                        // getString throws when username or email is missing, which ends the loop.
                        // The generic catch then logs the exception.
                        String username = obj.getString("username");
                        String email = obj.getString("email");
                        if(!TextUtils.isEmpty(username)&&!TextUtils.isEmpty(email)){
                            for(CreateUser user:users){
                                if(user.getEmails() != null && user.getEmails().contains(email)){
                                    user.setUserName(username);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            Log.w(tag, e.getMessage());
        } finally {
            if (response != null) {
                response.release();
            }
        }
    }

    /**
     * Lists the device's users as CreateUser objects with user name, full name and de-duplicated
     * emails. Depending on a device capability check, it uses either the 2.7 endpoint with
     * show_emails=true or the 1.0 endpoint. Returns null without a device or connectivity, on
     * interrupt, or for a non-success reply.
     */
    @Override
    public List<CreateUser> getAllUsers(final Device device) throws ResponseException
    {
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        List<CreateUser> users = null;
        WdHttpResponse response = null;
        try {
            AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String baseUrl,
                        boolean retryFlag) throws IOException {
                    String url = UrlConstant.format(
                        device.isMyCloudOS21Supported() ?
                            "%s/api/2.7/rest/users/?show_emails=true&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}" : 
                            "%s/api/1.0/rest/users/?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        baseUrl, device.deviceUserId, device.deviceUserAuth);

                    return client.executeGet(url, retryFlag);
                }
            };
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
         // get created users
            response = task.execute();
           
            if (response != null) {
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    String str = response.getSimpleString();
    
                    if (TextUtils.isEmpty(str)) {
                        Log.w(tag, "JSON string is null!");
                        throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                    }
                    JSONObject objUsers = new JSONObject(str);
                    JSONObject userObj = objUsers.getJSONObject("users");
                    if (userObj != null) {
                        final JSONArray arrayUser = userObj.getJSONArray("user");
                        users = new ArrayList<CreateUser>();
                        for (int i = 0; i < arrayUser.length(); i++) {
                            if(Thread.currentThread().isInterrupted()){
                                return null;
                            }
                            JSONObject obj = arrayUser.getJSONObject(i);
                            if(obj!=null){
                                CreateUser nUser = new CreateUser();
                                String username = obj.optString("username");
                                if(!TextUtils.isEmpty(username)){
                                    nUser.setUserName(username);
                                }
                                String fullname = obj.optString("fullname");
                                if(!TextUtils.isEmpty(fullname)){
                                    nUser.setFullName(fullname);
                                }
                                // Every user entry must carry an "emails" object with an "email"
                                // array. getJSONObject and getJSONArray throw when either is
                                // absent, and the whole call then ends in ResponseException.
                                JSONObject emailsObj = obj.getJSONObject("emails");
                                if(emailsObj!=null){
                                    JSONArray arrayEmail = emailsObj.getJSONArray("email");
                                    if(arrayEmail!=null){
                                        // Empty strings and repeats are dropped while order is
                                        // kept: ["a@example", "", "a@example", "b@example"] gives
                                        // ["a@example", "b@example"]. If nothing is left,
                                        // setEmails is not called.
                                        List<String> emails = new ArrayList<String>(arrayEmail.length());
                                        for(int j=0; j<arrayEmail.length(); j++){
                                            String email = arrayEmail.optString(j);
                                            if(!TextUtils.isEmpty(email) && !emails.contains(email)){
                                                emails.add(email);
                                            }
                                        }
                                        if(!emails.isEmpty()){
                                            nUser.setEmails(emails);
                                        }
                                    }
                                }
                                // Users are added even when username, fullname and emails were all
                                // empty.
                                users.add(nUser);
                            }
                        }
                    }
                }
            } else {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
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
            if (response != null) {
                response.release();
            }
        }
        return users;
    }


    /**
     * Adds a user with the given e-mail address to the device.
     *
     * @param device The device
     * @param emailId email id
     * @param user user name
     * @param full_name full name of the user
     * @param groups group names, or null
     * @return status A boolean status indicating success or failure
     */
    boolean postDeviceUserWithEmail(final Device device, final String emailId,
                                    final String user,final String full_name,final String groups )
            throws ResponseException {
        // Creates a user with email, user name, full name and optional groups, and returns true
        // only when users.status is "success". Unlike postLinuxUser, any exception is logged and
        // turned into false, so network failures and refusals both come back as false.
        boolean status = false;
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return status;
        }
        WdHttpResponse response = null;
        String result = null;
        try {
            RetryTask task = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String serviceUrl,
                                                boolean isSocialSharing) throws IOException {
                    WdHttpResponse response = null;
                    String userName = UrlConstant.encodeName(user);
                    String fullName =  UrlConstant.encodeName(full_name);

                    // group_names is added only when groups is non-null. The user and full names
                    // pass through encodeName, while emailId and groups are inserted as given.
                    if(groups != null) {
                        response = client.executePost(UrlConstant.format("%s/api/2.1/rest/users?email=%s&username=%s&fullname=%s&group_names=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                serviceUrl, emailId, userName, fullName, groups, device.deviceUserId, device.deviceUserAuth), isSocialSharing);
                    }else{
                        response = client.executePost(UrlConstant.format("%s/api/2.1/rest/users?email=%s&username=%s&fullname=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                serviceUrl, emailId, userName,fullName, device.deviceUserId, device.deviceUserAuth), isSocialSharing);
                    }
                    return response;
                }
            };
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            response = task.execute();
            // The NETWORK_NOT_ACCESS raised here is caught by this method's own catch and ends as
            // false.
            if (response == null) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }

            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            // The "users" tag is passed to the status check. A non-success reply that does not
            // throw yields false.
            response.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "users");
            if (!response.isSuccess()) {
                return false;
            }

            result = response.getSimpleString();
            if (TextUtils.isEmpty(result)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }
            status = "success".equalsIgnoreCase(new JSONObject(result).getJSONObject("users").getString("status"));

        } catch (IOException e) {
            Log.w(tag, "postDeviceUserWithEmail failed for user=" + user+"&Full Name="+full_name+"&EMAIL="+emailId+"&Exception is "+ e.toString());
        } catch (JSONException e) {
            Log.w(tag, "postDeviceUserWithEmail failed for user=" + user+"&Full Name="+full_name+"&EMAIL="+emailId+"&Exception is "+ e.toString());
        } catch (ResponseException e) {
            Log.w(tag, "postDeviceUserWithEmail failed for user=" + user+"&Full Name="+full_name+"&EMAIL="+emailId+"&Exception is "+ e.toString());
        }catch (Exception e) {
            Log.w(tag, "postDeviceUserWithEmail failed for user=" + user+"&Full Name="+full_name+"&EMAIL="+emailId+"&Exception is "+ e.toString());
        } finally {
            if (response != null) {
                response.release();
            }
        }
        return status;
    }

    /**
     * Creates a user account without an email. Returns true when users.status is "success" or when
     * the device answers 403. Returns false without a device, connectivity or user name, on
     * interrupt, or for a non-success reply. Exceptions are wrapped and thrown. postDeviceUser and
     * postShareAccess both depend on it.
     */
    boolean postLinuxUser(final Device device, final String linuxUser,final String full_name,final String groups ) throws ResponseException {
        boolean status = false;
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return status;
        }

        if(linuxUser == null)
            return status;

        WdHttpResponse response = null;
        String result = null;
        try {
            RetryTask task = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String serviceUrl,
                                   boolean isSocialSharing) throws IOException {
                   WdHttpResponse response = null;
                    String userName = UrlConstant.encodeName(linuxUser);
                    String fullName =  UrlConstant.encodeName(full_name);

                    // group_names is sent only when groups is non-null. postShareAccess passes
                    // null, so the users it creates get no groups.
                    if(groups != null) {
                        response = client.executePost(UrlConstant.format("%s/api/2.1/rest/users?username=%s&fullname=%s&group_names=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                serviceUrl, userName, fullName, groups,device.deviceUserId, device.deviceUserAuth), isSocialSharing);
                    }else{
                        response = client.executePost(UrlConstant.format("%s/api/2.1/rest/users?username=%s&fullname=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                serviceUrl, userName, fullName, device.deviceUserId, device.deviceUserAuth), isSocialSharing);
                    }

                    return response;
                }
            };
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            response = task.execute();
            if (response == null) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            // 403 is tested before the status check, so that reply never reaches
            // getAndCheckStatusWithErrorCode and counts as success.
            if(response.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                return true;
            }

            response.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "users");
            if (!response.isSuccess()) {
                return false;
            }

            result = response.getSimpleString();
            if (TextUtils.isEmpty(result)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }
            status = "success".equalsIgnoreCase(new JSONObject(result).getJSONObject("users").getString("status"));

        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (ResponseException e) {
            throw e;
        }catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
        return status;
    }

    /**
     * Collects the email addresses of the device users into a HashSet, which removes repeats and
     * does not keep reply order. Returns null without a device or connectivity, on interrupt, or
     * for a non-success reply. Entries without an email are skipped, since optString yields "" for
     * a missing field.
     */
    @Override
    public Set<String> getDeviceUsersEmail(final Device device) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        WdHttpResponse response = null;
        String result = null;
        Set<String> emailList = null;
        try {
            RetryTask task = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String serviceUrl,
                        boolean isSocialSharing) throws IOException {
                    // The device_user endpoint is queried without a filter, so every device user
                    // in the reply is scanned.
                    return client.executeGet(UrlConstant.format("%s/api/2.1/rest/device_user?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            serviceUrl, device.deviceUserId, device.deviceUserAuth), isSocialSharing);
                }
            };
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            response = task.execute();
            if(response == null){
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!response.isSuccess()) {
                return null;
            }
            result = response.getSimpleString();
            if (TextUtils.isEmpty(result)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }
            JSONObject obj = new JSONObject(result).getJSONObject("device_users");
            if (obj == null) {
                return null;
            }
            JSONArray objArray = obj.getJSONArray("device_user");
            emailList = new HashSet<>();
            for(int i = 0; i < objArray.length(); i++) {
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                JSONObject user = objArray.getJSONObject(i);
                String email = user.optString("email");
                if (email != null && !email.isEmpty()) {
                    emailList.add(email);
                }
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
            if (response != null) {
                response.release();
            }
        }
        return emailList;
    }

    /**
     * Looks up the user with the given email and reports whether that user is a plain shared user.
     * Returns false when the first matching user has no group_names or is in a group whose text
     * matches cloudholders or administrators, and true otherwise. The email is URL-encoded for the
     * 2.6 users endpoint.
     */
    @Override
    public boolean isDeviceSharedWithMe(final Device device, final String user) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return false;
        }
        WdHttpResponse response = null;
        String result = null;
        try {
            RetryTask task = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String serviceUrl,
                                                   boolean isSocialSharing) throws IOException {
                    String url = UrlConstant.format("%s/api/2.6/rest/users?email=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            serviceUrl, user == null ? null : URLEncoder.encode(user, "UTF-8"), device.deviceUserId, device.deviceUserAuth);
                    return client.executeGet(url, isSocialSharing);
                }
            };
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            response = task.execute();
            if(response == null){
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!response.isSuccess()) {
                return false;
            }
            result = response.getSimpleString();
            if (TextUtils.isEmpty(result)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }

            JSONObject obj = new JSONObject(result).getJSONObject("users");
            // Only the first user is examined. An empty user array makes getJSONObject(0) throw,
            // which ends in ResponseException.
            obj = obj.getJSONArray("user").getJSONObject(0);
            obj = obj.optJSONObject("group_names");
            if (obj == null) {
                return false;
            }
            JSONArray objArray = obj.getJSONArray("group_name");
            // Members of cloudholders or administrators do not count as shared users
            if(objArray != null && objArray.toString().contains("cloudholders"))
                return false;
            // Both tests search the JSON text of the whole array, so any group name that contains
            // either word, such as "cloudholders_old", also yields false.
            if(objArray != null && objArray.toString().contains("administrators"))
                return false;
            // Any other group set, including an empty group_name array, yields true.
            return true;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (ResponseException e) {
            throw e;
        }catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
    }


    /**
     * gets the list of users of the given device by calling
     * "/api/2.1/rest/device_user/" + device.deviceUserId using the GET command
     * 
     * @return an ArrayList or null
     */
    @Override
    public List<ShareUser> getDeviceUserList(Device device)
            throws ResponseException {
        // Builds the list from the device_user entries and makes one extra users request per entry
        // through getUsersFullName. A ResponseException from any of those requests aborts the
        // whole list.
        List<ShareUser> list = null;

        if (device == null || !mNetworkManager.hasConnectivity()) {
            return list;
        }

        WdHttpResponse response = null;
        try {
        	RetryTask task = new RetryTask(device) {
        		
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String deviceEndpoint, boolean shouldReauthenticateOnFail) throws IOException {
                    // deviceUserId is placed twice: once as the path segment after device_user/
                    // and once as the device_user_id query parameter.
                    String url = UrlConstant.format(
                            "%s/api/2.1/rest/device_user/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            deviceEndpoint, device.deviceUserId, device.deviceUserId, device.deviceUserAuth);
                    return client.executeGet(url, shouldReauthenticateOnFail);
                }
                
            };
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return list;
        	}
        	
        	response = task.execute();
        	
        	if (response == null) {
        		throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
        	}
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return null;
        	}
            
        	response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!response.isSuccess()) {
                return null;
            }
            
            String jsonStr = response.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }

            JSONObject rootObj = new JSONObject(jsonStr);
            JSONObject obj = rootObj.getJSONObject("device_users");
            if (obj == null) {
                return null;
            }

            JSONArray deviceUserJArray = obj.getJSONArray("device_user");
            list = new ArrayList<ShareUser>();

            // for each user
            for (int i = 0 ; i < deviceUserJArray.length(); i++) {
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
            	
                JSONObject userObject = deviceUserJArray.getJSONObject(i);
                String userEmail = userObject.optString("email");
                // we need the user's email in order to add the user to our list
                if (userEmail == null || userEmail.isEmpty()) {
                    continue;
                }

                ShareUser user = new ShareUser();
                user.setEmail(userEmail);

                // One extra request per listed user. A null or empty name leaves the user with
                // only an email.
                String userFullName = getUsersFullName(device, userEmail);
                // getUsersFullName could return null or an empty name - in
                // that case the user is still added, without a name
                if (userFullName == null || userFullName.isEmpty()) {
                } else {

                    // split the full name on the space
                    String firstName, lastName;
                    // Splits on single spaces and keeps at most two parts. "A B C" gives first
                    // name "A" and last name "B", dropping "C". "A  B" with two spaces gives last
                    // name "" because split yields an empty middle token. A one-word name sets
                    // only the first name.
                    String[] split = userFullName.split(" ");
                    if (split.length > 0) {
                        firstName = split[0];
                        user.setFirstName(firstName);

                        if (split.length > 1) {
                            lastName = split[1];
                            user.setLastName(lastName);
                        }
                    }
                }

                list.add(user);
            }
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (ResponseException re) {
            throw re;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
        	if (response != null) {
        		response.release();
        	}
        }

        return list;
    }
    
    /**
     * Gets the full name (first name and last name) of the user represented by
     * the userEmail parameter
     * 
     * @param userEmail
     *            email address of the user
     * @return the user's full name or null
     * @throws ResponseException
     */
    @Override
    public String getUsersFullName(Device device, String userEmail)
            throws ResponseException {
        // Returns the fullname field of the first user matching the email, or "" when that field
        // is missing. Returns null without a device or connectivity, on interrupt, or for a
        // non-success reply. An empty user array makes getJSONObject(0) throw, which ends in
        // ResponseException.
        String fullName = null;

        WdHttpResponse response = null;
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return fullName;
        }

        try {
        	// The email is URL-encoded before it is placed into the URL.
        	RetryTask task = new RetryTask(device) {
        		
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String deviceEndpoint, boolean shouldReauthenticateOnFail) throws IOException {
                	
                    // The email is URL-encoded as UTF-8, so characters such as '+' and '@' arrive
                    // intact in the query.
                    String url = UrlConstant.format(
                            "%s/api/2.1/rest/users?email=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            deviceEndpoint, userEmail == null ? null : URLEncoder.encode(userEmail, "UTF-8"), device.deviceUserId, device.deviceUserAuth);
                    return client.executeGet(url, shouldReauthenticateOnFail);
                	
                }
                
            };
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return fullName;
        	}
        	
        	response = task.execute();
        	
        	if (response == null) {
        		throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
        	}
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return null;
        	}

        	response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!response.isSuccess()) {
                return null;
            }
            
            String jsonStr = response.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }
            
            JSONObject rootObj = new JSONObject(jsonStr);
            JSONObject obj = rootObj.getJSONObject("users");
            if (obj == null) {
                return null;
            }

            JSONArray userListJArray = obj.getJSONArray("user");
            JSONObject jObj = userListJArray.getJSONObject(0);
            if (obj == jObj) {
                return null;
            }

            fullName = jObj.optString("fullname");

        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (ResponseException re) {
            throw re;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
        	if (response != null) {
        		response.release();
        	}
        }

        return fullName;
    }

    // get the email address for a user name
    // the device_users JSON holds a device_user array; the email is taken
    // from the first device_user element that has no DAC value
    private String getEmail(Device device, String userName) throws ResponseException {
        String email = null;

        WdHttpResponse response = null;
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return email;
        }

        try {
        	RetryTask task = new RetryTask(device) {
        		
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String deviceEndpoint, boolean shouldReauthenticateOnFail) throws IOException {
                    String url = UrlConstant.format(
                            "%s/api/2.1/rest/device_user?username=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            deviceEndpoint, userName, device.deviceUserId,
                            device.deviceUserAuth);
                    return client.executeGet(url, shouldReauthenticateOnFail);
                }
                
            };
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return email;
        	}
        	
        	response = task.execute();
        	
        	if (response == null) {
        		throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
        	}
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return null;
        	}

        	response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!response.isSuccess()) {
                return null;
            }
            
            String jsonStr = response.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }

            JSONObject rootObj = new JSONObject(jsonStr);
            JSONObject obj = rootObj.getJSONObject("device_users");
            if (obj == null) {
                return null;
            }

            JSONArray deviceUserArray = obj.getJSONArray("device_user");
            if (deviceUserArray == null) {
                return null;
            }
            // Look for the first device_user element without a DAC value
            // and take its email address
            int length = deviceUserArray.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject jObj = deviceUserArray.getJSONObject(i);
                    if (jObj != null) {
                        if (StringUtils
                                .isEmpty(jObj.optString("dac"))) {
                            // Found the email address
                            email = jObj.optString("email");
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (ResponseException re) {
            throw re;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
        	if (response != null) {
        		response.release();
        	}
        }

        return email;
    }

    /**
     * deletes a link by calling "/api/2.1/rest/links/" using the DELETE command
     * 
     * @param linkName
     *            name of the link that should be deleted
     * @return true if the operation was executed successfully, false if not
     */
    @Override
    public boolean deleteLink(Device device, String linkName) throws ResponseException {
        // Deletes one link through the links endpoint and returns true only when links.status is
        // "success". linkName is placed in the path as given, so it must already be in the form
        // the URL needs. Returns false without a device or connectivity, on interrupt, or for a
        // non-success reply.
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return false;
        }

        WdHttpResponse response = null;

        try {
        	RetryTask task = new RetryTask(device) {
        		
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String deviceEndpoint, boolean shouldReauthenticateOnFail) throws IOException {
                	
                    String url = UrlConstant.format(
                            "%s/api/2.1/rest/links/%s?device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}",
                            deviceEndpoint,linkName,  device.deviceUserId,
                            device.deviceUserAuth);

                    return client.executeDelete(url, shouldReauthenticateOnFail);
                }
                
            };
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return false;
        	}
        	
        	response = task.execute();
        	
        	if (response == null) {
        		throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
        	}
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return false;
        	}

        	response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!response.isSuccess()) {
                return false;
            }
            
            String jsonStr = response.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }

            JSONObject rootObj = new JSONObject(jsonStr);
            JSONObject deviceUserJObject = rootObj.getJSONObject("links");
            return "success".equalsIgnoreCase(deviceUserJObject.getString("status"));
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (ResponseException re) {
            throw re;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
        	if (response != null) {
        		response.release();
        	}
        }
    }

    /**
     * deletes a user's share access by calling
     * "/api/2.1/rest/share_access/" using the DELETE command
     * 
     * @param shareName
     *            is the name of the share
     * @param userName
     *            is the name of the user whose access is removed
     * @return true if the operation was executed successfully, false if not
     */
    @Override
    public boolean deleteShareAccess(Device device, String shareName, String userName)
            throws ResponseException {
        // Removes a user's access to a share and returns true only when share_access.status is
        // "success". Unlike postShareAccess and updateShareAccess, this method places the share
        // and user names into the URL as given, without encodeName.
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return false;
        }

        WdHttpResponse response = null;

        try {
        	RetryTask task = new RetryTask(device) {
        		
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String deviceEndpoint, boolean shouldReauthenticateOnFail) throws IOException {
                	
                    String url = UrlConstant
                            .format("%s/api/2.1/rest/share_access/%s?username=%s&device_user_id=%s"
                            		+ "&device_user_auth_code=%s&format=${FORMAT}",
                            		deviceEndpoint, shareName, userName, device.deviceUserId,
                            		device.deviceUserAuth);

                    return client.executeDelete(url, shouldReauthenticateOnFail);
                }
                
            };
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return false;
        	}
        	
        	response = task.execute();
        	
        	if (response == null) {
        		throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
        	}
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return false;
        	}

        	response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!response.isSuccess()) {
                return false;
            }
            
            String jsonStr = response.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }

            JSONObject rootObj = new JSONObject(jsonStr);
            JSONObject deviceUserJObject = rootObj.getJSONObject("share_access");
            return ("success".equalsIgnoreCase(deviceUserJObject.getString("status")));
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (ResponseException re) {
            throw re;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
        	if (response != null) {
        		response.release();
        	}
        }
    }


    /**
     * Deletes a share by name and returns true only when shares.status is "success". Returns false
     * without a device or connectivity, on interrupt, or for a non-success reply. A null response
     * raises NETWORK_NOT_ACCESS.
     */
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
                    // The apiPath parameter arrives as the base URL and is overwritten with the
                    // full request URL. shareName is inserted as given.
                    apiPath = UrlConstant
                            .format("%s/api/2.1/rest/shares/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    apiPath, shareName, device.deviceUserId, device.deviceUserAuth);

                    return httpClient.executeDelete(apiPath, isLongConnection);
                }
            };

            if (Thread.currentThread().isInterrupted()) return false;

            httpResponse = task.execute();

            if (httpResponse == null) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }

            if (Thread.currentThread().isInterrupted()) return false;

            httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);

            if (!httpResponse.isSuccess()) return false;

            String jsonString = httpResponse.getSimpleString();
            if (TextUtils.isEmpty(jsonString)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }

            JSONObject sharesJSON = new JSONObject(jsonString);
            JSONObject shareJSONObject = sharesJSON.getJSONObject("shares");
            String deleteStatus = shareJSONObject.getString("status");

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
            if (httpResponse != null) {
                httpResponse.release();
            }
        }
    }

    /**
     * Registers a share event with the web API at apiDomain and turns the reply into a browser URL
     * for the shared item. It needs a 201 reply with seuuid and name; any other status, a missing
     * field or any exception gives null. It sends one direct request, without RetryTask or a
     * connectivity check, and checks the HTTP connector before the device.
     */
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
            // The device credentials travel in the JSON body here, not in the query string as in
            // the device calls.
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
            // Only 201 Created counts. Other replies have their body consumed so the connection is
            // freed.
            if (statusCode != HttpStatus.SC_CREATED) {
                if (httpResponse.getEntity() != null) {
                    httpResponse.getEntity().consumeContent();
                }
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

            JSONObject jsonObject = new JSONObject(jsonString);

            seuuid = jsonObject.getString("seuuid");
            String name = jsonObject.getString("name");

            // The files host is derived from the API domain
            String filesHost;
            // Checks run in order and the first match wins, so a domain containing "stage6web"
            // never reaches the later tests. The last branch replaces the first "web", an optional
            // single character and a dot with "files.": "abcweb.example" becomes
            // "abcfiles.example", and "web2.example" becomes "files.example".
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

            // seuuid and name are inserted as the reply gave them, without further encoding.
            String url = UrlConstant.format("https://%s/home.php?seuuid=%s&name=%s", filesHost, seuuid, name);

            // For the "jp" build flavor, a fixed brand parameter is appended to the URL.
            if(BuildConfig.FLAVOR.equals("jp") &&!StringUtils.isEmpty(url)){
                url += "&brand=wdcloud-jp";
            }
            return url;
        } catch (Exception e) {
            Log.i(tag, "createShareEvent", e);
        }

        return null;
    }

    /**
     * Asks the web API to send a share email to email_to, building a long query string of template
     * texts and one signed content link per file. Returns true only for a 201 reply. Returns false
     * without a connector or device, on any exception, or for any other status. The credentials in
     * the body come from the deviceUserId and deviceUserAuth parameters, not from the device.
     */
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
            // readOnly is true only for a list of exactly one folder. A single folder selects the
            // folder wording and viewFolder. Several items, one file, or a null list select the
            // content wording and viewFiles.
            boolean readOnly = ((files != null) && files.size() == 1 && files.get(0).isFolder);
            String encodedShareName = UrlConstant.encodeName(shareName);
            String apiPath = UrlConstant.format("https://%s/api/1.0/rest/email", apiDomain);
            // Each REQUESTOR_URL_PARAM_* value already holds an encoded key=value pair. "%3D" is
            // an encoded '=', so "share_name%3D" followed by the encoded name carries
            // share_name=<name> once decoded.
            StringBuffer sb = new StringBuffer("?REQUESTOR_URL_WD2GO=http%3A%2F%2F");
            sb.append(apiDomain);
            sb.append("&REQUESTOR_TEXT_CONTENT_DESCRIPTION=");
            // Text values come from localized string resources and are encoded with encodeName
            // before they are appended.
            sb.append(UrlConstant.encodeName(mWdFilesApplication.getString(R.string.email_text_content_description)));
            sb.append("&REQUESTOR_URL_PARAM_ACTION=action%3Dshared");

            sb.append("&REQUESTOR_URL_PARAM_SHARED_ACTION=shared_action%3D");
            if (readOnly) {
                sb.append("viewFolder");
            } else {
                sb.append("viewFiles");
            }

            // A null or empty message leaves out REQUESTOR_TEXT_CUSTOM_MESSAGE entirely.
            if (emailMessage != null) {
                if (!emailMessage.isEmpty()) {
                    sb.append("&REQUESTOR_TEXT_CUSTOM_MESSAGE=" + UrlConstant.encodeName(emailMessage));
                }
            }

            sb.append("&REQUESTOR_URL_PARAM_SHARE_NAME=share_name%3D");
            sb.append(encodedShareName);
            sb.append("&REQUESTOR_URL_PARAM_SHARE_DEVICE_NAME=device_name%3D");
            sb.append(UrlConstant.encodeName(device.deviceName));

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


            // The subdomain value is the word "device" followed by orionDeviceId, so an id of 42
            // gives subdomain%3Ddevice42.
            sb.append("&REQUESTOR_URL_PARAM_SHARE_SUBDOMAIN=subdomain%3D");
            sb.append("device");
            sb.append(device.orionDeviceId);



            // Files are numbered from 1 in list order. With two files, the query gains
            // REQUESTOR_URL_CONTENT_1, REQUESTOR_TEXT_CONTENT_1_NAME, REQUESTOR_URL_CONTENT_2 and
            // REQUESTOR_TEXT_CONTENT_2_NAME.
            if (files != null) {
                int idx = 1;
                for (WdFile wdFile : files) {

                    String name = wdFile.name;
                    // getContentURL returns a signed file URL that is already URL-encoded as a
                    // whole, so it is appended without further encoding. It computes the signature
                    // locally and sends no request.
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

            // The default locale's language code, such as "en", is sent as Accept-Language.
            String lang = Locale.getDefault().getLanguage();
            if (lang != null) {
                httpPost.setHeader("Accept-Language", lang);
            }

            JSONObject jsonParams = new JSONObject();
            // Integer.valueOf throws NumberFormatException for a non-numeric or null id, and the
            // catch below turns that into false.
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
            // Only 201 Created counts as sent. The body of any reply is consumed in finally.
            if (statusCode != HttpStatus.SC_CREATED) {
                Log.d(tag, "Email failed with Error code" + statusCode);
                return false;
            }
            Log.d(tag, "Email was sent sucessfully with sharename " + shareName);
        } catch (Exception e) {
            Log.i(tag, "Email failed with exception", e);
            return false;
        } finally {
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


    /**
     * Lists the shares under parentPath as folder WdFiles, leaving out shares with public_access
     * or samba_available set. Returns null without a device, connectivity or a non-empty
     * parentPath, on interrupt, or for a non-success reply. A null response raises
     * NETWORK_NOT_ACCESS. postShares calls it with "/" to find names already taken.
     */
    @Override
    public List<WdFile> getShares(final Device device, final String parentPath)
            throws ResponseException {
        try {
            if (device == null || !mNetworkManager.hasConnectivity() || TextUtils.isEmpty(parentPath))
                return null;

            WdHttpResponse httpResponse = null;
            try {

                RetryTask task = new RetryTask(device) {

                    @Override
                    public WdHttpResponse doExecute(WdHttpClient httpClient,
                            Device device, String apiPath, boolean isLongConnection)
                            throws IOException {

                        // "/" maps to an empty segment, so the root listing requests /shares
                        // itself. Any other path is encoded and appended.
                        String requestPath = UrlConstant.encodePath(parentPath);

                        apiPath = UrlConstant
                                .format("%s/api/2.6/rest/shares%s?public_access=false&format=${FORMAT}",
                                        apiPath,
                                        (requestPath.equals("/") ? "" : requestPath)
                                        );
                        // Credentials are appended only when the device has a domainAddress.
                        // Otherwise the request goes out without them.
                        if (!TextUtils.isEmpty(device.domainAddress))
                            apiPath = UrlConstant.appendAuth(apiPath, device.deviceUserId,
                                    device.deviceUserAuth);

                        return httpClient.executeGet(apiPath, isLongConnection);
                    }
                };

                if (Thread.currentThread().isInterrupted()) return null;

                httpResponse = task.execute();

                if (httpResponse == null) {
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
                }

                if (Thread.currentThread().isInterrupted()) return null;

                httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);

                if (!httpResponse.isSuccess()) return null;

                String jsonString = httpResponse.getSimpleString();
                if (TextUtils.isEmpty(jsonString)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                }

                JSONObject sharesJsonObject = new JSONObject(jsonString);
                JSONObject shareJsonObject = sharesJsonObject.getJSONObject("shares");
                JSONArray shareJSONArray = shareJsonObject.getJSONArray("share");
                // The result is an ArrayReleasableList bound to parentPath and is returned to
                // callers as a plain List.
                OrionDeviceAgent.ArrayReleasableList<WdFile> files = new OrionDeviceAgent.ArrayReleasableList<WdFile>(parentPath);
                for (int i = 0; i < shareJSONArray.length(); i++) {

                    if (Thread.currentThread().isInterrupted()) return null;

                    JSONObject jsonObj = shareJSONArray.getJSONObject(i);
                    // optBoolean yields false for a missing flag, so a share that lacks both flags
                    // is kept.
                    boolean publicAccess = jsonObj.optBoolean("public_access");
                    boolean sambaAvailable = jsonObj.optBoolean("samba_available");

                    // Public and samba-enabled shares are dropped here, so they are absent from
                    // every listing this method returns.
                    if (publicAccess || sambaAvailable) {
                        continue;
                    }

                    WdFile file = new WdFile();
                    String shareName = jsonObj.getString("share_name");
                    file.name = shareName;
                    file.publicAccess = publicAccess;
                    // Both branches root the path at "/", so a share's fullPath does not depend on
                    // parentPath.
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
                    file.targetPath = jsonObj.optString("target_path");

                    // Type order: share_access_locked wins and gives Public, then a non-empty
                    // target_path gives Collaborative, and anything else gives Private. optString
                    // supplies "" for a missing target_path, so isEmpty never sees null.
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
                if (httpResponse != null) httpResponse.release();
            }
        } catch (Throwable undeclared) {
            // Rethrows anything thrown above unchanged
            throw undeclared;
        }
    }

    
    /**
     * Lists the entries of a share's top directory as WdFiles with folder flag, path, mtime and,
     * for files, size. The first entry gets extra lookups. With containSize, its fullPath is
     * replaced by the share's target_path. Without it, its fullPath becomes the first link's
     * target path when links exist, and its date becomes the share's mtime. Returns null without a
     * device, connectivity or share name, on interrupt, or for a non-success reply.
     */
    @Override
    public List<WdFile> getShareInfo(final Device device, final String shareName, boolean containSize)
            throws ResponseException {
        if ((device == null) || (!mNetworkManager.hasConnectivity()) || TextUtils.isEmpty(shareName))
            return null;
        
        WdHttpResponse response = null;
        try {
            AbstractOrionDeviceAgent.RetryTask tk = new AbstractOrionDeviceAgent.RetryTask(device) {     
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String baseUrl, boolean closeConn) throws IOException {
                    return client.executeGet(
                        UrlConstant.format("%s/api/2.1/rest/dir/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                               baseUrl,
                               UrlConstant.encodeName(shareName),
                               device.deviceUserId,
                               device.deviceUserAuth
                              ), closeConn);
                }
            };
            
            if (Thread.currentThread().isInterrupted())
                    return null;
            response = tk.execute();
            
            if (response != null) {
                if (Thread.currentThread().isInterrupted())
                    return null;
                
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                
                if (response.isSuccess()) {
                    String responseJsonString = response.getSimpleString();
                    if (TextUtils.isEmpty(responseJsonString)) {
                        Log.w(tag, "JSON string is null!");
                        throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                    }
                   
                    JSONObject jsonObj = new JSONObject(responseJsonString);
                    JSONObject dirs = null;
                    boolean hasDir = jsonObj.has("dir");
                    boolean hasDirs = jsonObj.has("dirs");
                    // The listing may arrive under "dir" or "dirs". With neither key, dirs stays
                    // null, the "entry" lookup fails, and the generic catch reports that as a
                    // ResponseException.
                    if (hasDir || hasDirs) {
                        dirs = jsonObj.getJSONObject(hasDir ? "dir" : "dirs");
                    }
                    
                    JSONArray entryArr = dirs.getJSONArray("entry");
                    List<WdFile> list = new ArrayList<WdFile>();
                    for (int i = 0; i < entryArr.length(); i++) {
                        if (Thread.currentThread().isInterrupted())
                            return null;
                        
                        JSONObject entry = entryArr.getJSONObject(i);
                        
                        String path = entry.getString("path");
                        String name = entry.getString("name");
                        
                        WdFile f = new WdFile();
                        f.isFolder = entry.getBoolean("is_dir");
                        f.fullPath = FileUtils.packageWdFilePath(path, name);
                        f.modifiedDate = entry.getLong("mtime");
                        
                        // These lookups run only for index 0, and each costs one or two extra
                        // requests.
                        if (i == 0 && containSize)
                            f.fullPath = getShareData(device, shareName, containSize);
                        
                        if (i == 0 && !containSize) {
                            // The entry path is encoded here because getLinks appends its argument
                            // unencoded.
                            List<ShareLinkingAgent.ShareLink> shareLinks = getLinks(device, UrlConstant.encodePath(f.fullPath));   
                            if ((shareLinks != null) && (!shareLinks.isEmpty()))
                                f.fullPath = shareLinks.get(0).getTargetPath();
                            
                            String shareCreateDate = getShareData(device, shareName, containSize);
                            try {
                                // getShareData returns the mtime as a string. If that string is
                                // null, empty or not a number, the parse throws and the
                                // directory's own mtime from the entry is kept.
                                f.modifiedDate = Long.parseLong(shareCreateDate);
                            }
                            catch (Exception e) {
                                // keep mtime when the share data is not a number
                            }
                        }
                          
                        f.name = name;
                        // Folders keep the default size. Only files read a size, and a file entry
                        // without one throws JSONException.
                        if (!f.isFolder)
                            f.size = entry.getLong("size");
                        list.add(f);
                    }
                    
                    return list;
                }
            }
            else {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }
        }
        catch (IOException e) {
            throw new ResponseException(e);
        }
        catch (JSONException e) {
            throw new ResponseException(e);
        } 
        catch (ResponseException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ResponseException(e);
        }
        finally {
            if (response != null)
                response.release();
        }
        
        return null;
    }

    
    /**
     * Returns the user names with access to a share, leaving out the owner. The owner is known
     * only for a share with a non-empty target_path. Returns an empty list without a device or
     * connectivity, but null on interrupt or for a non-success reply.
     */
    @Override
    public List<String> getShareAccessList(final Device device,
                                           final String shareName) throws ResponseException {
        // Collections.emptyList is immutable, so a caller that adds to the result must copy it
        // first.
        if ((device == null) || (!mNetworkManager.hasConnectivity()))
            return Collections.emptyList();
        
        WdHttpResponse response = null;
        try {
            AbstractOrionDeviceAgent.RetryTask tk = new AbstractOrionDeviceAgent.RetryTask(device) {
                
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String baseUrl, boolean closeConn) throws IOException {
                    return client.executeGet(UrlConstant.format("%s/api/2.6/rest/shares/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                               baseUrl, UrlConstant.encodeName(shareName), device.deviceUserId, device.deviceUserAuth), closeConn);
                }
            };
            
            if (Thread.currentThread().isInterrupted())
                return null;
            response = tk.execute();
            
            if (response != null) {
                if (Thread.currentThread().isInterrupted())
                    return null;
                
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                
                if (response.isSuccess()) {
                    String responseJsonString = response.getSimpleString();
                    if (TextUtils.isEmpty(responseJsonString)) {
                        Log.w(tag, "JSON string is null!");
                        throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                    }
                   
                    JSONObject jsonObj = new JSONObject(responseJsonString);
                    JSONObject shares = jsonObj.getJSONObject("shares");
                    if (shares == null)
                        return Collections.emptyList();
                    
                    JSONArray share = shares.getJSONArray("share");
                    if (share == null)
                        return Collections.emptyList();
                    
                    // Only the first share in the array is read. An empty array makes
                    // getJSONObject(0) throw, ending in ResponseException.
                    JSONObject shareObj = share.getJSONObject(0);
                    JSONArray shareInfoArr = shareObj.getJSONArray("share_access");
                    
                    String owner = null;
                    // A share with a target_path must also carry an owner object; getJSONObject
                    // throws if it is missing.
                    if (!StringUtils.isEmpty(shareObj.optString("target_path")))  {
                        JSONObject oObj = shareObj.getJSONObject("owner");
                        if (oObj != null) {
                            owner = oObj.optString("username");
                        }
                    }
                    ArrayList<String> list = new ArrayList<String>();
                    boolean ignoreRW = false;
                    // Example with owner "carol": entries carol RW, dave RO and erin RW give
                    // [dave, erin], since only the owner's own name is dropped. The RW skip
                    // applies only while owner is empty.
                    for (int i = 0; i < shareInfoArr.length(); i++) {
                        if (Thread.currentThread().isInterrupted())
                            return null;
                        
                        JSONObject entry = shareInfoArr.getJSONObject(i);
                        String userName = entry.getString("username");
                        // without an owner, the first RW entry is skipped
                        if (!ignoreRW && StringUtils.isEmpty(owner) && StringUtils.isEquals("RW", entry.optString("access")))
                            ignoreRW = true;
                        else {
                            if (userName != null && !StringUtils.isEquals(owner, userName))
                                list.add(userName);
                        }
                    } 
                    return list;
                }
            }
            else {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }
        }
        catch (IOException e) {
            throw new ResponseException(e);
        }
        catch (JSONException e) {
            throw new ResponseException(e);
        } 
        catch (ResponseException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ResponseException(e);
        }
        finally {
            if (response != null)
                response.release();
        }
        
        return null;
    }
    
    /**
     * Changes a user's access level on a share with a PUT and returns true only when
     * share_access.status is "success". Names are encoded with encodeName and access is inserted
     * as given. Returns false without a device or connectivity, on interrupt, or for a non-success
     * reply.
     */
    @Override
    public boolean updateShareAccess(final Device device, 
                              final String name,
                              final String userName,
                              final String access) throws ResponseException {
        if ((device == null) || (!mNetworkManager.hasConnectivity()))
            return false;
        
        WdHttpResponse response = null;
        try {
            AbstractOrionDeviceAgent.RetryTask tk = new AbstractOrionDeviceAgent.RetryTask(device) {
                
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String baseUrl, boolean closeConn) throws IOException {
                    String urlStr = UrlConstant.format("%s/api/2.1/rest/share_access/%s?username=%s&access=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                           baseUrl,
                                           UrlConstant.encodeName(name),
                                           UrlConstant.encodeName(userName),
                                           access,
                                           device.deviceUserId,
                                           device.deviceUserAuth
                          );
                    // A 60000 ms socket timeout is set on the client before each PUT, a third of
                    // the timeout postShareAccess uses.
                    client.setSoTimeout(60000);
                    return client.executePut(urlStr, closeConn);
                }
            };
            
            if (Thread.currentThread().isInterrupted())
                return false;
            response = tk.execute();
            
            if (response != null) {
                if (Thread.currentThread().isInterrupted())
                    return false;
                
                // Tagged with "share_access" like postShareAccess, but here a 404 gets no
                // user-creation retry.
                response.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "share_access");
                
                if (response.isSuccess()) {
                    String responseJsonString = response.getSimpleString();
                    if (TextUtils.isEmpty(responseJsonString)) {
                        Log.w(tag, "JSON string is null!");
                        throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
                    }
                   
                    JSONObject jsonObj = new JSONObject(responseJsonString);
                    JSONObject shareAccess = jsonObj.getJSONObject("share_access");
                    return "success".equalsIgnoreCase(shareAccess.getString("status"));
                }
                else {
                    return false;
                }
            }
            else {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }
        }
        catch (IOException e) {
            throw new ResponseException(e);
        }
        catch (JSONException e) {
            throw new ResponseException(e);
        } 
        catch (ResponseException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ResponseException(e);
        }
        finally {
            if (response != null)
                response.release();
        }
    }

		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean isUserExists(final Device device, final String email) throws ConnectException, ResponseException {
		// Reports whether a user with the email exists. Returns TRUE when the users reply lists at
		// least one user, FALSE on 404, and null on interrupt or for a non-success reply. Unlike
		// the other methods, missing connectivity throws ConnectException instead of returning a
		// default.
		try {
			if (!mNetworkManager.hasConnectivity()) {
				throw new ConnectException("No network access available");
			}
			
			WdHttpResponse res = null;
			try {
				AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
					@Override
					public WdHttpResponse doExecute(
							WdHttpClient httpClient, Device device, String baseUrl, boolean https) throws IOException {
						// Legacy devices use the 1.0 users endpoint and others use 2.1. The email
						// is URL-encoded in both.
						String url = UrlConstant.format(
								device.isLegacyDevice() ? 
										"%s/api/1.0/rest/users?email=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}" : "%s/api/2.1/rest/users?email=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
										baseUrl,
										email == null ? null : URLEncoder.encode(email, "UTF-8"),
										device.deviceUserId,
										device.deviceUserAuth);
						return httpClient.executeGet(url, https);
					}
				};
				
				if (Thread.currentThread().isInterrupted())
					return null;
							
				res = task.execute();
				if (null == res) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
				}
				
				if (Thread.currentThread().isInterrupted())
					return null;
				
				// 404 is checked before getAndCheckStatusCode, so a missing user becomes FALSE
				// instead of reaching the status check.
				if (res.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
					// Not found user with this email address
					return Boolean.FALSE;
				}
				
				res.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				
				if (res.isSuccess()) {
					String strJSON = res.getSimpleString();
					if (TextUtils.isEmpty(strJSON)) {
						Log.w(tag, "JSON string is null!");
						throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
					}	
					
					// a non-empty user list means the user exists
					JSONObject json = new JSONObject(strJSON).getJSONObject("users");
					if (null == json)
						return null;
					
					// A users wrapper whose user array is empty yields FALSE. getJSONArray throws
					// if the key is missing, which ends in ResponseException.
					JSONArray userArray = json.getJSONArray("user");
					return userArray != null && userArray.length() > 0;									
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
				if (res != null) res.release();
			}		
			return null;
		} catch (Throwable thrown) {
			throw thrown;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean createShare(final Device device, final String shareName) throws ResponseException {
		// Creates a share in the cloudholders group with media serving off, and returns true only
		// when shares.status equals "success". Unlike most methods it has no interrupt checks, and
		// it returns false when the task gives no response. It logs any caught exception and
		// throws a new ResponseException around it.
		if (null == device || !mNetworkManager.hasConnectivity()) {
			return false;
		}
				
		WdHttpResponse res = null;
		try {
			AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
				@Override
				public WdHttpResponse doExecute(
						WdHttpClient httpClient, Device device, String baseUrl, boolean https) throws IOException {
					// Without stored credentials, the task sends nothing and returns null, which
					// the caller turns into false.
					if (device.deviceUserId == null || device.deviceUserAuth == null) {
						return null;
					}
					String url = UrlConstant.format(
							"%s/api/2.1/rest/shares/%s?device_user_id=%s&group_names=cloudholders&device_user_auth_code=%s&media_serving=none&format=${FORMAT}",
							baseUrl,
							URLEncoder.encode(shareName, "UTF-8"),
							device.deviceUserId,
							device.deviceUserAuth);
					return httpClient.executePost(url, https);
				}
			};			
			res = task.execute();
			if (null == res) {
				return false;
			}
			res.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
			
			if (res.isSuccess()) {
				String strJson = res.getSimpleString();
				// An empty or missing body fails during parsing and ends in ResponseException.
				JSONObject jsonShares = new JSONObject(strJson);
				JSONObject jsonAdd = jsonShares.getJSONObject("shares");
				String status = jsonAdd.getString("status");
				return StringUtils.isEquals(status, "success");
			}
		} catch (Exception e) {
			Log.d(tag, "createShare", e);
			throw new ResponseException(e);
		} finally {
			if (res != null) {
				res.release();
			}
		}
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean updateUserWithEmail(final Device device, final String userName, final String email) throws ResponseException {
		// Attaches an email to an existing user. Legacy devices look the user id up by name and
		// then post a legacy device user. Other devices post UPDATE_USER_WITH_EMAIL, where a 403
		// reply also counts as true. Returns false for a null device, an empty user name or no
		// connectivity.
		if (null == device
				|| StringUtils.isEmpty(userName)
				|| !mNetworkManager.hasConnectivity()) {
			return false;
		}

		if (device.isLegacyDevice()) {
			// If getUserId finds nothing, postLegacyDeviceUser returns null for the null id, and
			// the result is false.
			String userId = getUserId(device, userName);
			return postLegacyDeviceUser(device, userId, email) != null;
		} else {
			WdHttpResponse res = null;
			try {
				AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
					@Override
					public WdHttpResponse doExecute(
							WdHttpClient httpClient, Device device, String baseUrl, boolean https) throws IOException {
						// Both the user name and the email are URL-encoded as UTF-8. URLEncoder
						// throws on a null email, and the catch wraps that in ResponseException.
						String url = UrlConstant.format(
								UrlConstant.User.UPDATE_USER_WITH_EMAIL,
								baseUrl,
								URLEncoder.encode(userName, "UTF-8"),
								URLEncoder.encode(email, "UTF-8"),
								device.deviceUserId,
								device.deviceUserAuth);
						return httpClient.executePost(url, https);
					}
				};			
				res = task.execute();
				if (null == res) {
					return false;
				}
				
				int resCode = res.getStatusCode();
				if (resCode == HttpStatus.SC_FORBIDDEN) {
					return true;
				} else {
					res.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
					if (res.isSuccess()) {
						String strJson = res.getSimpleString();
						
						if (TextUtils.isEmpty(strJson)) {
							Log.w(tag, "JSON string is null!");
							throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
						} 
						
						if(Log.DEBUG.get()) Log.d(tag,"JSON: "+strJson);
							
						if(TextUtils.isEmpty(strJson)) {
							Log.e(tag, "json string is NULL!", new Exception());
							return false;
						}
						 
							JSONObject jsonAddUser = new JSONObject(strJson);
							JSONObject jsonAdd = jsonAddUser.getJSONObject("device_user");
						String status = jsonAdd.getString("status");
						// The comparison is exact and case-sensitive, unlike the equalsIgnoreCase
						// checks elsewhere, so "SUCCESS" gives false here.
						return TextUtils.equals(status, "success");
					}
				}
			} catch (Exception e) {
				Log.d(tag, "addUser", e);
				throw new ResponseException(e);
			} finally {
				if (res != null) {
					res.release();
				}
			}		
		}
		return false;
	}
	
	/**
	 * Builds a signed file_contents URL for a file on the device's WAN address and returns it
	 * URL-encoded as a whole, so createEmailEvent can use it as one query value. The signature is
	 * a SHA digest over the credentials and the decoded API path.
	 */
	private String getContentURL(Device device, String path, String type) throws Exception {
		String separator = "&";
		String postURL = device.getWanUrl(false);
		
		String baseUrl = UrlConstant.format("%s/api/1.0/rest/file_contents%s?format=${FORMAT}", postURL, UrlConstant.encodePath(path));
		// The signature covers the decoded form: the URL is decoded and cut at its first "/api/",
		// so the scheme and host are left out of the signed data.
		String decodedUrl = URLDecoder.decode(baseUrl, "UTF-8");

		// the request signature is computed over the decoded API path
		String apiPath = decodedUrl.substring(decodedUrl.indexOf("/api/"));
		// Signed data order: the auth code, then the decoded path with its query, then
		// "&device_user_id=" and the id. With auth "K" and id "7" it reads
		// "K/api/1.0/rest/file_contents/<path>?<query>&device_user_id=7".
		StringBuffer data = new StringBuffer(device.deviceUserAuth);
		data.append(apiPath).
			 append(separator).
			 append("device_user_id=").append(device.deviceUserId);

		String auth = CryptoUtils.getSHADigestString(data.toString());	
		String completeURL = UrlConstant.appendRequestAuth(baseUrl, device.deviceUserId , auth);
		
		if (!TextUtils.isEmpty(completeURL)) {
			// A thumbnail type parameter is added only for cover-art photos for which
			// isMediacrawlerSupportedImageThumbnailType also holds. It is appended after the
			// digest is computed.
			if(MimeTypeUtils.isCoverArtPhotoImage(device, path)) {
				if(MimeTypeUtils.isMediacrawlerSupportedImageThumbnailType(path)) {
					completeURL += String.format("&tn_type=%s", "tn96s1");
				}
			}
		}
		
		// The whole URL is encoded once more, so its own '?', '&' and '=' do not split the outer
		// email query.
		String fURL = URLEncoder.encode(completeURL, "UTF-8");
		
		Log.d(tag, "MyContentURL " + fURL);	
		return fURL;
	}
	
	private String getAccessDestination(String baseUrl){
		String accessDest = "webfiles";
		if(baseUrl.contains("jp".equals("defaultFlavor") ? "apia.wd2go.com" : "www.wd2go.com")){
			accessDest = "webfiles";
		} else if(baseUrl.contains("stage7web")){
			accessDest = "stage7webfiles";
		} else if(baseUrl.contains("stage6web")){
			accessDest = "stage6webfiles";
		} else if(baseUrl.contains("stage9web")){
			accessDest = "stage9webfiles";
		} else if(baseUrl.contains("stage10web")){
			accessDest = "stage10webfiles";
		}	
		return accessDest;
	}	
	
	/**
	 * Records a newly created top-level share as an activity: a folder WdFile at "/" + name. Its
	 * type description and activity type come from shareType, matched case-insensitively, and
	 * anything other than Public or Collaborative is treated as Private. The activity is stored
	 * through the file manager's database agent. Any exception, such as one from a null shareType,
	 * is only logged.
	 */
	@Override
	public void addToDBActivity(String name, Device device, String shareType, WdFileManager fileManager) {
		try {
			WdFile wdFile = new WdFile();
			wdFile.name = name;
			wdFile.fullPath = "/"+name;
			wdFile.isFolder = true;
			wdFile.setDevice(device);
			wdFile.mDatabaseAgent = mDatabaseAgent;
			if(shareType.equalsIgnoreCase("Public")) {
				wdFile.shareTypeDescription = "Public";
				wdFile.activityType = "Share_Public";
			} else if (shareType.equalsIgnoreCase("Collaborative")) {
				wdFile.shareTypeDescription = "Collaborative";
				wdFile.activityType = "Share_Collaborative";
			} else {
				wdFile.shareTypeDescription = "Private";
				wdFile.activityType = "Share_Private";
			}
			WdActivity wdActivity = wdFile.getWdActivity();
			fileManager.getDatabaseAgent().insertOrUpdateWdActivity(wdActivity);
		} catch (Exception e) {
			Log.d(tag, "addToDBActivity", e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String postLegacyCreateUser(final Device device, final String username, final String fullName) throws ResponseException {
		// Creates a user on a legacy device from a parameter map, always as a non-admin, and
		// returns users.user_id from the reply, or "" if absent. Returns null for a null device or
		// username, no connectivity, interrupt, or a non-success reply. Any exception is wrapped
		// in ResponseException.
		try {
			WdHttpResponse res = null;
			if (null == device || !mNetworkManager.hasConnectivity()
					|| username == null) {
				return null;
			}
			
			try {
				AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
					@Override
					public WdHttpResponse doExecute(
							WdHttpClient httpClient, Device device, String baseUrl, boolean https) throws IOException {
						String url = UrlConstant.format(
								"%s/api/1.0/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
								baseUrl,
								device.deviceUserId,
								device.deviceUserAuth);
						// Passed as a parameter map to executePost rather than placed in the URL.
						Map<String, String> params = new HashMap<String, String>(3);
						params.put("fullname", fullName);
						params.put("username", username);
						params.put("is_admin", "false");
						return httpClient.executePost(url, params, https);
					}
				};
				
				if (Thread.currentThread().isInterrupted())
					return null;
				
				res = task.execute();
				if (null == res) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
				}
				
				if (Thread.currentThread().isInterrupted())
					return null;
				
				res.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				
				if (res.isSuccess()) {
					String strJson = res.getSimpleString();
					if (TextUtils.isEmpty(strJson)) {
						Log.w(tag, "JSON string is null!");
						throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
					}
					JSONObject obj = new JSONObject(strJson);
					obj = obj.getJSONObject("users");
					
					return obj.optString("user_id");
				}
			} catch (Exception e) {
				throw new ResponseException(e);
			} finally {
				if (res != null) {
					res.release();
				}
			}
			return null;
		} catch (Throwable thrown) {
			throw thrown;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Device postLegacyDeviceUser(final Device device, final String userId, final String email) throws ResponseException {
		// Links an email to a legacy user id. Returns the device reloaded from the database with
		// any new credentials from the reply, or null when the status is not "success". Returns
		// null for a null device or id, no connectivity, or interrupt. Exceptions are wrapped in
		// ResponseException.
		try {
			if (null == device || !mNetworkManager.hasConnectivity()
					|| userId == null) {
				return null;
			}
			
			// Stored before the request, so postLegacyDeviceShareAccess sends this id even if the
			// request below fails.
			legacyUserId = userId;
			WdHttpResponse res = null;
			Device ret = null;
			try {
				AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
					@Override
					public WdHttpResponse doExecute(
							WdHttpClient httpClient, Device dev, String baseUrl, boolean https) throws IOException {
						String url = UrlConstant.format(
								"%s/api/1.0/rest/device_user?user_id=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
								baseUrl,
								userId,
								dev.deviceUserId,
								dev.deviceUserAuth);
						// send_email is fixed to true, and user_id is sent both in the URL and in
						// the parameter map.
						Map<String, String> params = new HashMap<String, String>(3);
						params.put("email", email);
						params.put("send_email", "true");
						params.put("user_id", userId);
						return httpClient.executePost(url, params, https);
					}
				};
				
				if (Thread.currentThread().isInterrupted())
					return null;
				
				res = task.execute();
				if (null == res) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
				}
				
				if (Thread.currentThread().isInterrupted())
					return null;
				
				res.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				
				if (res.isSuccess()) {
					String strJson = res.getSimpleString();
					if (TextUtils.isEmpty(strJson)) {
						Log.w(tag, "JSON string is null!");
						throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
					}				
					JSONObject obj = new JSONObject(strJson);
					obj = obj.getJSONObject("device_user");
					if ("success".equalsIgnoreCase(obj.getString("status"))) {
						// The passed device is saved and read back. The new credentials are set
						// only on the reloaded copy and are not saved here.
						mDatabaseAgent.update(device);
						ret = mDatabaseAgent.getDeviceById(device.id);
						
						if (obj.has("device_user_id")) {
							ret.deviceUserId = obj.optString("device_user_id");
							Log.w(tag, "deviceUserId " + ret.deviceUserId);
						}
							
						if (obj.has("device_user_auth")) {
							ret.deviceUserAuth = obj.optString("device_user_auth");
							
							Log.w(tag, "deviceUserAuth updated");
						}
					}
				}
			} catch (Exception e) {
				throw new ResponseException(e);
			} finally {
				if (res != null) {
					res.release();
				}
			}
			return ret;
		} catch (Throwable thrown) {
			throw thrown;
		}
	}

	/*
	 * Legacy share posting calls, the user and serial lookups, and the user list upload.
	 */
	
	@Override
	public boolean postLegacyDeviceShare(final Device dev, final String folderId) throws ResponseException{
		// Creates a share named folderId on a legacy device with public access off, media serving
		// off and remote access on. Returns true only when shares.status equals "success". Returns
		// false for a null device or folderId, no connectivity, interrupt, or a non-success reply;
		// exceptions are wrapped.
		if(dev == null || !mNetworkManager.hasConnectivity() || folderId == null){
			return false;
		}
		boolean flag = false;
		WdHttpResponse resp = null;
		
		try{
			AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(dev){
				@Override
				public WdHttpResponse doExecute(WdHttpClient client,
						Device device, String baseUrl, boolean isAuthRetry)
						throws IOException {

					// folderId serves both as the path segment and as the share_name value.
					String url = UrlConstant.format("%s/api/1.0/rest/shares/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
							baseUrl, folderId, device.deviceUserId, device.deviceUserAuth);
					Map<String, String> data = new HashMap<String, String>(4);
					data.put("public_access", "false");
					data.put("media_serving", "none");
					data.put("share_name", folderId);
					data.put("remote_access", "true");
					
					return client.executePost(url, data, isAuthRetry);
				}
			
			};
			 
			if(Thread.currentThread().isInterrupted()){
				return false;
			}
			
			resp = task.execute();
			if (resp == null) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
			}
			 		
			if(Thread.currentThread().isInterrupted()){
				return false;
			}
			
			resp.getAndCheckStatusCode(CONNECTION_TYPE, dev.deviceType);
			
			if (!resp.isSuccess()) {
				return false;
			}
			
			final String ret = resp.getSimpleString();
			if (TextUtils.isEmpty(ret)) {
				Log.w(tag, "JSON string is null!");
				throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
			}
			
			JSONObject jsonObject = new JSONObject(ret);
			jsonObject = jsonObject.getJSONObject("shares");
			final String status = jsonObject.getString("status");
			flag = StringUtils.isEquals(status, "success");
		}catch(Exception e){
			throw new ResponseException(e);
		}finally{
			if(resp != null){
				resp.release();
				resp = null;
			}
		}
		return flag;
	}
	
	@Override
	public boolean postLegacyDeviceShareAccess(final Device dev, final String folderId) throws ResponseException{
		// Grants rw access on the folderId share to the user stored in legacyUserId, so
		// postLegacyDeviceUser must have run on this instance first. Returns true only when
		// share_access.status equals "success".
		if(dev == null || !mNetworkManager.hasConnectivity() || folderId == null){
			return false;
		}
		boolean flag = false;
		WdHttpResponse resp = null;
		
		try{
			AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(dev){
				@Override
				public WdHttpResponse doExecute(WdHttpClient client,
						Device device, String baseUrl, boolean isAuthRetry)
						throws IOException {

					String url = UrlConstant.format("%s/api/1.0/rest/share_access/%s?&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
							baseUrl, folderId, device.deviceUserId, device.deviceUserAuth);
					Map<String, String> data = new HashMap<String, String>(2);
					// Holds null until postLegacyDeviceUser has run on this agent.
					data.put("user_id", legacyUserId);
					data.put("access", "rw");
					
					return client.executePost(url, data, isAuthRetry);
				}
			
			};
			
			if(Thread.currentThread().isInterrupted()){
				return false;
			}
			
			resp = task.execute();
			if (resp == null) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
			}
			
			if(Thread.currentThread().isInterrupted()){
				return false;
			}
			
			resp.getAndCheckStatusCode(CONNECTION_TYPE, dev.deviceType);
			
			if (!resp.isSuccess()) {
				return false;
			}
			final String ret = resp.getSimpleString();
			if (TextUtils.isEmpty(ret)) {
				Log.w(tag, "JSON string is null!");
				throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
			}
			
			JSONObject jsonObject = new JSONObject(ret);
			jsonObject = jsonObject.getJSONObject("share_access");
			final String status = jsonObject.getString("status");
			flag = StringUtils.isEquals(status, "success");

		}catch(Exception e){
			throw new ResponseException(e);
		}finally{
			if(resp != null){
				resp.release();
				resp = null;
			}
		}
		return flag;
	}
	
	/**
	 * Returns the user_id of the first user matching name on the 1.0 users endpoint, or "" if that
	 * field is missing. Returns null without a device or connectivity, on interrupt, or for a
	 * non-success reply. name is inserted as given. An empty user array makes getJSONObject(0)
	 * throw, ending in ResponseException.
	 */
	public String getUserId(final Device dev, final String name) throws ResponseException{
		if(dev == null || !mNetworkManager.hasConnectivity()){
			return null;
		}
		String userId = null;
		WdHttpResponse resp = null;
		try{
			AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(dev){
				@Override
				public WdHttpResponse doExecute(WdHttpClient client,
						Device device, String baseUrl, boolean isAuthRetry)
						throws IOException {
					String url = UrlConstant.format("%s/api/1.0/rest/users?username=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
							baseUrl, name, device.deviceUserId, device.deviceUserAuth);
					return client.executeGet(url, isAuthRetry);
				}
			};
			
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			
			resp = task.execute();
			if (resp == null) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
			}
			
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			
			resp.getAndCheckStatusCode(CONNECTION_TYPE, dev.deviceType);
			
			if (!resp.isSuccess()) {
				return null;
			}
			
			final String ret = resp.getSimpleString();
			if (TextUtils.isEmpty(ret)) {
				Log.w(tag, "JSON string is null!");
				throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
			}
			JSONObject jsonObject = new JSONObject(ret);
			jsonObject = jsonObject.getJSONObject("users");
			if(jsonObject == null )
				return null;
			JSONArray array = jsonObject.getJSONArray("user");
			JSONObject ja = array.getJSONObject(0);
			if(jsonObject == ja)
				return null;
			userId = ja.optString("user_id");
		}catch(Exception e){
			throw new ResponseException(e);
		}finally{
			if(resp != null){
				resp.release();
				resp = null;
			}
		}
		return userId;
	}
	
	/**
	 * Reads the device's serial_no from the 2.1 device endpoint. Gives "" if the field is missing,
	 * and null without a device or connectivity, on interrupt, or for a non-success reply.
	 */
	@Override
	public String getDeviceSerial(final Device dev) throws ResponseException {
		if(dev == null || !mNetworkManager.hasConnectivity()){
			return null;
		}
		String serial = null;
		WdHttpResponse resp = null;
		try{
			AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(dev){
				@Override
				public WdHttpResponse doExecute(WdHttpClient client,
						Device device, String baseUrl, boolean isAuthRetry)
						throws IOException {
					String url = UrlConstant.format("%s/api/2.1/rest/device?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
							baseUrl, device.deviceUserId, device.deviceUserAuth);
					return client.executeGet(url, isAuthRetry);
				}
			};
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			
			resp = task.execute();
			if (resp == null) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
			}
			
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			
			resp.getAndCheckStatusCode(CONNECTION_TYPE, dev.deviceType);
			
			if (!resp.isSuccess()) {
				return null;
			}
			
			final String ret = resp.getSimpleString();
			if (TextUtils.isEmpty(ret)) {
				Log.w(tag, "JSON string is null!");
				throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
			}
			
			JSONObject jsonObject = new JSONObject(ret);
			jsonObject = jsonObject.getJSONObject("device");
			if(jsonObject == null)
				return null;
			serial = jsonObject.optString("serial_no");
		}catch(IOException e){
			throw new ResponseException(e);
		}catch(JSONException e1){
			throw new ResponseException(e1);
		}catch(ResponseException e2){
			throw e2;
		}catch(Exception e3){
			throw new ResponseException(e3);
		}finally{
			if(resp != null){
				resp.release();
				resp = null;
			}
		}
		return serial;
	}
	
	/**
	 * Builds the body for postDeviceUserList. Each user becomes an object holding its email and
	 * empty strings for username, password, fullname, is_admin, group_names, first_name and
	 * last_name. Two users give {"users":[{"email":…,"username":"",…},{…}]}. Returns null if JSON
	 * building fails, which postDeviceUserList reports as false.
	 */
	private JSONObject makeJSONMultiUserArray(final List<CreateUser> user) {
		JSONArray endListJson = new JSONArray();
		JSONObject endJSONObject = new JSONObject();
		try {
			for (int i = 0; i < user.size(); i++) {
				JSONObject json = new JSONObject();
				json.put("email", user.get(i).getEmail());
				json.put("username", "");
				json.put("password", "");
				json.put("fullname", "");
				json.put("is_admin", "");
				json.put("group_names", "");
				json.put("first_name", "");
				json.put("last_name", "");
				endListJson.put(json);
			}
			endJSONObject.put("users", endListJson);
		} catch (JSONException e) {
			Log.w(tag, "makeJSONMultiUserArray failed Exception is "
					+ e.toString());
			return null;
		}
		return endJSONObject;
	}
	
	
	/**
	 * Uploads a list of users in one PUT to the 2.1 users endpoint and returns true only for 201
	 * Created. It does not use RetryTask and makes a single direct request. An empty list is still
	 * sent, as an empty array. Other statuses and JSON or I/O errors give false.
	 */
	@Override
	public boolean postDeviceUserList(final Device dev, final List<CreateUser> user)  throws ResponseException{
		if (dev == null || user == null || !mNetworkManager.hasConnectivity()) {
			return false;
		}
		
		WdHttpClient httpClient = getHttpConnector();
		if(httpClient == null){
			Log.w(tag, "httpClient is NULL!!!");
			return false;
		}
		try {
			JSONObject json = makeJSONMultiUserArray(user);
			if (json==null)
				return false;
			StringEntity entity = new StringEntity(json.toString(),
					"UTF-8");
			final String lanUrl = dev.getLanUrl();
			// The base address follows the network state as in putLinks: the LAN URL on a LAN
			// connection, the WAN URL otherwise.
			String baseUrl = mDeviceStatusMap.getNetworkState(dev).isLan() ? lanUrl
					: dev.getWanUrl();
			final String url = UrlConstant.format("%s/api/2.1/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
					baseUrl, dev.deviceUserId, dev.deviceUserAuth);
			HttpPut put = new HttpPut(url);
			put.setEntity(entity);
			put.setHeader("Accept", "application/json");
			put.setHeader("Content-type", "application/json");
			
			HttpResponse response = httpClient.getHttpClient().execute(put);
			if (response == null) {
				return false;
			}
			int statusCode = response.getStatusLine().getStatusCode();
			// The 201 body is consumed only to free the connection; its content is not read.
			if(statusCode == HttpStatus.SC_CREATED){
				HttpEntity createdEntity = response.getEntity();
				if (createdEntity != null) try {
					createdEntity.consumeContent();
				} catch (IOException e) {
					Log.w(tag, e.getMessage());
				}
				return true;
			}
			statusCode = response.getStatusLine().getStatusCode();
			final String postEntity = EntityUtils.toString(response
					.getEntity());
			if (postEntity == null) {
				return false;
			}
			json = new JSONObject(postEntity);
			json = json.getJSONObject("users");
		} catch (JSONException e) {
			Log.w(tag, "postDeviceUserList failed exception is " + e.toString());
		}catch (IOException e) {
			Log.w(tag, "postDeviceUserList failed exception is " + e.toString());
		}
		return false;
	}


}
