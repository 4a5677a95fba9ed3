package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.http.HttpDeleteWithBody;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareLinkingAgentImpl extends Orion35GDeviceAgentImpl implements ShareLinkingAgent
{

  private static final String tag = Log.getTag(ShareLinkingAgentImpl.class);

  /**
   * Looks up a share on the device and returns one string field of its first entry. Returns null
   * when there is no device, no connectivity, an interrupt, a non-success status, or no share.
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

      // The interrupt is checked before and after the network call. It yields null instead of an
      // exception, and isInterrupted() leaves the flag set for the caller.
      if (Thread.currentThread().isInterrupted()) { return ret; }

      httpResponse = retryTask.execute();

      // No response after the retry task counts as error 900, not as a null result.
      if (httpResponse == null) { throw new ResponseException(900); }

      if (Thread.currentThread().isInterrupted()) { return ret; }

      httpResponse.getAndCheckStatusCode(2, device.deviceType);

      if (httpResponse.isSuccess())
      {
        String jsonString = httpResponse.getSimpleString();
        if (TextUtils.isEmpty(jsonString))
        {
          Log.w(tag, "JSON string is null!");
          throw new ResponseException(668);
        }
        else
        {
          // ---------------------------------------
          // parse results
          // ---------------------------------------
          JSONObject jSONObject = new JSONObject(jsonString);
          // A missing "shares" or "share" key throws JSONException, which is wrapped into
          // ResponseException.
          JSONArray shares =
              jSONObject.getJSONObject("shares").getJSONArray("share");

          // An empty share array falls through and the method returns null.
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
      // ResponseException is rethrown as is, so codes such as 900 or 668 are not wrapped again by
      // the generic catch below.
      throw e;
    }
    catch (Exception e)
    {
      throw new ResponseException(e);
    }
    finally
    {
      // Runs on every exit, including the early returns after an interrupt, so the response is
      // always released once it has been obtained.
      if (httpResponse != null)
      {
        httpResponse.release();
      }
    }

    return ret;
  }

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
      // The URL is always built from the WAN address and sent directly, not through RetryTask.
      String url =
          UrlConstant
              .format(
                  "%s/api/2.1/rest/links?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                  device.getWanUrl(), device.deviceUserId, device.deviceUserAuth);

      HttpDeleteWithBody delete = new HttpDeleteWithBody(url);

      JSONArray jsonArray = new JSONArray();
      // An empty list still sends {"links":[]}; a null list throws inside the try and ends as
      // false.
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
      // Only status 200 with a "success" status in the "links" object counts as deleted; any other
      // status returns false.
      if (responseCode == 200)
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
          String url =
              UrlConstant
                  .format(
                      "%s/api/2.1/rest/hmac%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                      hostName, UrlConstant.encodePath(path), device.deviceUserId,
                      device.deviceUserAuth);

          // The HMAC is requested with a POST that carries only query parameters.
          return httpClient.executePost(url, lan);
        }
      };

      if (Thread.currentThread().isInterrupted()) { return ret; }

      httpResponse = retryTask.execute();

      if (httpResponse != null)
      {
        if (Thread.currentThread().isInterrupted()) { return ret; }

        httpResponse.getAndCheckStatusCode(2, device.deviceType);

        if (httpResponse.isSuccess())
        {
          String jsonString = httpResponse.getSimpleString();
          if (TextUtils.isEmpty(jsonString))
          {
            Log.w(tag, "JSON string is null!");
            throw new ResponseException(668);
          }

          JSONObject rootObject = new JSONObject(jsonString);
          JSONObject fileObject = rootObject.getJSONObject("hmac");
          // optString gives an empty string, not null, when the "hmac" field is absent.
          ret = fileObject.optString("hmac");
        }
      }
      else
      {
        // A missing response after retries is reported as error 900.
        throw new ResponseException(900);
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

          String url =
              UrlConstant
                  .format(
                      "%s/api/2.1/rest/share_access/%s?username=%s&access=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                      hostName, UrlConstant.encodeName(shareName), UrlConstant.encodeName(userName), access,
                      device.deviceUserId, device.deviceUserAuth);
          // Sharing a user can be slow, so the socket timeout is raised to 180000 ms (3 minutes)
          // on the client before every attempt.
          httpClient.setSoTimeout(180000);
          return httpClient.executePost(url, lan);
        }
      };

      boolean interrupted = Thread.currentThread().isInterrupted();
      if (interrupted)
        return false;

      // a 404 means the user is unknown: create it once, then retry without checking the status again
      boolean create = false;
      do
      {
        httpResponse = retryTask.execute();

        if (httpResponse == null)
          throw new ResponseException(900);

        if (Thread.currentThread().isInterrupted())
          return false;

        if (!create)
        {
          try
          {
            // Only the first response is checked here, with "share_access" as the error context; a
            // non-404 failure is rethrown to the caller.
            httpResponse.getAndCheckStatusWithErrorCode(2, "share_access");
          }
          catch (ResponseException e)
          {
            if (e.getStatusCode() == 404)
            {
              // The user name serves as both name arguments. If creation fails, the method returns
              // false rather than throwing.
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
          // This is the retry after the user was created; clearing the flag ends the loop after a
          // single extra request, and isSuccess() below decides the result.
          create = false;
        }
      }
      while (create);

      if (httpResponse.isSuccess())
      {
        String jsonString = httpResponse.getSimpleString();
        if (TextUtils.isEmpty(jsonString))
        {
          Log.w(tag, "JSON string is null!");
          throw new ResponseException(668);
        }

        JSONObject jSONObject = new JSONObject(jsonString);
        jSONObject = jSONObject.getJSONObject("share_access");

        // The share access counts as applied only when the nested status equals "success",
        // ignoring case.
        return "success".equalsIgnoreCase(jSONObject.getString("status"));
      }
    }
    catch (IOException e)
    {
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
}
