package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share queries and share-access updates against the device REST API. Each call runs through a
 * RetryTask, and any response obtained is released in the finally block on every exit path,
 * including early interrupt returns.
 */
public class ShareLinkingAgentImpl extends Orion35GDeviceAgentImpl implements ShareLinkingAgent {
    
    private static final String tag = Log.getTag(ShareLinkingAgentImpl.class);
    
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
            
            // An interrupted thread gets null rather than an exception, here, after the request
            // and between entries.
            if (Thread.currentThread().isInterrupted())
                    return null;
            response = tk.execute();
            
            if (response != null) {
                if (Thread.currentThread().isInterrupted())
                    return null;
                
                response.getAndCheckStatusCode(2, device.deviceType);
                
                if (response.isSuccess()) {
                    String responseJsonString = response.getSimpleString();
                    if (TextUtils.isEmpty(responseJsonString)) {
                        Log.w(tag, "JSON string is null!");
                        throw new ResponseException(668);
                    }
                   
                    JSONObject jsonObj = new JSONObject(responseJsonString);
                    JSONObject dirs = null;
                    boolean hasDir = jsonObj.has("dir");
                    boolean hasDirs = jsonObj.has("dirs");
                    if (hasDir || hasDirs) {
                        // "dir" wins when both keys are present.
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
                        
                        // Only the first entry is rewritten. With containSize, its fullPath
                        // becomes whatever getShareData returns, and every later entry keeps the
                        // path built from path and name.
                        if (i == 0 && containSize)
                            f.fullPath = getShareData(device, shareName, containSize);
                        
                        if (i == 0 && !containSize) {
                            // The path is URL-encoded before the link lookup. If links exist, the
                            // first link's target path replaces fullPath. With no links, the
                            // packaged path stays.
                            List<ShareLinkingAgent.ShareLink> shareLinks = getLinks(device, UrlConstant.encodePath(f.fullPath));   
                            if ((shareLinks != null) && (!shareLinks.isEmpty()))
                                f.fullPath = shareLinks.get(0).getTargetPath();
                            
                            // The share data is expected to be a number here and, when parsed,
                            // replaces the entry's mtime as the modified date.
                            String shareCreateDate = getShareData(device, shareName, containSize);
                            try {
                                f.modifiedDate = Long.parseLong(shareCreateDate);
                            }
                            catch (Exception e) {
                                // keep mtime when the share data is not a number
                            }
                        }
                          
                        f.name = name;
                        // Size is read only for files, so folders keep the WdFile default and need
                        // no "size" key.
                        if (!f.isFolder)
                            f.size = entry.getLong("size");
                        list.add(f);
                    }
                    
                    return list;
                }
            }
            else {
                // A missing response is reported as error 900, unlike a non-success response,
                // which falls through to the final return null.
                throw new ResponseException(900);
            }
        }
        catch (IOException e) {
            throw new ResponseException(e);
        }
        catch (JSONException e) {
            throw new ResponseException(e);
        } 
        catch (ResponseException e) {
            // Rethrown unchanged so codes like 668 and 900 keep their value instead of being
            // wrapped by the generic handler below.
            throw e;
        }
        catch (Exception e) {
            throw new ResponseException(e);
        }
        finally {
            if (response != null)
                response.release();
        }
        
        // Reached only when a response arrived but was not successful.
        return null;
    }

    
    @Override
    public List<String> getShareAccessList(final Device device,
                                           final String shareName) throws ResponseException {
        // No device or no connectivity gives an empty list, while an interrupt below gives null.
        // Callers must handle both.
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
                
                response.getAndCheckStatusCode(2, device.deviceType);
                
                if (response.isSuccess()) {
                    String responseJsonString = response.getSimpleString();
                    if (TextUtils.isEmpty(responseJsonString)) {
                        Log.w(tag, "JSON string is null!");
                        throw new ResponseException(668);
                    }
                   
                    JSONObject jsonObj = new JSONObject(responseJsonString);
                    JSONObject shares = jsonObj.getJSONObject("shares");
                    if (shares == null)
                        return Collections.emptyList();
                    
                    JSONArray share = shares.getJSONArray("share");
                    if (share == null)
                        return Collections.emptyList();
                    
                    // Only the first share in the array is read.
                    JSONObject shareObj = share.getJSONObject(0);
                    JSONArray shareInfoArr = shareObj.getJSONArray("share_access");
                    
                    String owner = null;
                    // The owner is looked up only for shares with a non-empty target_path, and it
                    // is excluded from the result.
                    if (!StringUtils.isEmpty(shareObj.optString("target_path")))  {
                        JSONObject oObj = shareObj.getJSONObject("owner");
                        if (oObj != null) {
                            owner = oObj.optString("username");
                        }
                    }
                    ArrayList<String> list = new ArrayList<String>();
                    boolean ignoreRW = false;
                    for (int i = 0; i < shareInfoArr.length(); i++) {
                        if (Thread.currentThread().isInterrupted())
                            return null;
                        
                        JSONObject entry = shareInfoArr.getJSONObject(i);
                        String userName = entry.getString("username");
                        // without an owner, the first RW entry is skipped
                        if (!ignoreRW && StringUtils.isEmpty(owner) && StringUtils.isEquals("RW", entry.optString("access")))
                            ignoreRW = true;
                        else {
                            // Example: with no owner and entries alice RW, bob RO, carol RW, alice
                            // is skipped and the result is bob, carol. With owner alice, entries
                            // alice RW and bob RW give bob only.
                            if (userName != null && !StringUtils.isEquals(owner, userName))
                                list.add(userName);
                        }
                    } 
                    return list;
                }
            }
            else {
                throw new ResponseException(900);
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
                    // The share name and user name are encoded, but access is inserted as given,
                    // so it must already be URL-safe.
                    String urlStr = UrlConstant.format("%s/api/2.1/rest/share_access/%s?username=%s&access=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                           baseUrl,
                                           UrlConstant.encodeName(name),
                                           UrlConstant.encodeName(userName),
                                           access,
                                           device.deviceUserId,
                                           device.deviceUserAuth
                          );
                    // A 60 000 ms read timeout for the PUT, set inside doExecute so it applies
                    // again on each retry.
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
                
                // Unlike the GET calls, this checks status against the "share_access" error code
                // rather than the device type.
                response.getAndCheckStatusWithErrorCode(2, "share_access");
                
                if (response.isSuccess()) {
                    String responseJsonString = response.getSimpleString();
                    if (TextUtils.isEmpty(responseJsonString)) {
                        Log.w(tag, "JSON string is null!");
                        throw new ResponseException(668);
                    }
                   
                    JSONObject jsonObj = new JSONObject(responseJsonString);
                    JSONObject shareAccess = jsonObj.getJSONObject("share_access");
                    // True only when share_access.status equals "success", ignoring case. Any
                    // other status is false, and a missing key raises JSONException, which becomes
                    // a ResponseException.
                    return "success".equalsIgnoreCase(shareAccess.getString("status"));
                }
                else {
                    // A non-successful response gives false here instead of throwing, while a
                    // missing response still throws 900.
                    return false;
                }
            }
            else {
                throw new ResponseException(900);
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
    
}
