package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareLinkingAgentImpl extends Orion35GDeviceAgentImpl implements ShareLinkingAgent {
    private static final String tag = Log.getTag(ShareLinkingAgentImpl.class);
    @Override
    public Device postDeviceUser(final Device device, final String email, String deviceUserName, String fullName, String groupName) throws ResponseException {
        if (device == null || deviceUserName == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }

        // The cleaned name is what gets sent in the URL, passed to postLinuxUser and stored on the
        // returned device, so the dot removal must stay ahead of all three.
        if (deviceUserName.contains(".")) {
            // Remove all "."s from the username; the full name becomes the cleaned username.
            deviceUserName = deviceUserName.replace(".", "");
            fullName = deviceUserName;
        }
        // The Linux user is created first; if that fails, no device_user request is sent and the
        // result is null.
        if (!postLinuxUser(device, deviceUserName, fullName, groupName)) {
            return null;
        }
        WdHttpResponse response = null;
        try {
            // The anonymous RetryTask needs an effectively final copy because deviceUserName is
            // reassigned above.
            final String username = deviceUserName;
            AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String baseUrl,
                        boolean retryFlag) throws IOException {
                    return client.executePost(
                        UrlConstant.format("%s/api/2.1/rest/device_user?email=%s&username=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            baseUrl, email, username, device.deviceUserId, device.deviceUserAuth),
                        retryFlag);
                }
            };
            // An interrupted thread gets null, the same result as a failure, so callers cannot
            // tell a cancel from an error.
            if(Thread.currentThread().isInterrupted()){
                return null;
            }
            response = task.execute();
            if (response==null)
                throw new ResponseException(900);
            if(Thread.currentThread().isInterrupted()){
                return null;
            }
            // Forbidden: hand back the device unchanged
            if (response != null && response.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                return device;
            }
            response.getAndCheckStatusCode(2, device.deviceType);
            if (response.isSuccess()) {
                String str = response.getSimpleString();
                if (TextUtils.isEmpty(str)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(668);
                }
                JSONObject jObj = new JSONObject(str);
                JSONObject devUserObj = jObj.getJSONObject("device_user");
                String status = devUserObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    // The caller's device is saved and read back by id before the new name, id and
                    // auth are set, so those values are only on the returned copy and not in what
                    // this update wrote.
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

        // This is also reached when the response is not a success or its status is not "success".
        return null;
    }

    @Override
    public void postMultipleDeviceUsers(final Device device, final List<CreateUser> users) throws ResponseException
    {
        // An empty list returns before any request is made.
        if (device == null || users == null || users.isEmpty() || !mNetworkManager.hasConnectivity()) {
            return;
        }

        WdHttpResponse response = null;
        try {
            AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String baseUrl,
                        boolean retryFlag) throws IOException {
                    // The body is rebuilt on every doExecute call, so each retry posts the users
                    // as they are at that moment.
                    String url = UrlConstant.format(
                        "%s/api/2.7/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        baseUrl, device.deviceUserId, device.deviceUserAuth);

                    JSONArray usersJa = new JSONArray();
                    for (int i = 0; i < users.size(); i++) {
                        CreateUser currentUser = users.get(i);
                        String firstEmail = null;
                        // Only the first email of each user is sent.
                        if (currentUser.getEmails() != null && !currentUser.getEmails().isEmpty()) {
                            firstEmail = currentUser.getEmails().get(0);
                        }
                        String userName = currentUser.getUserName();
                        String fullName = currentUser.getFullName();
                        JSONObject currentUserJo = new JSONObject();
                        try {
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
                    post.setEntity(new StringEntity(usersJo.toString()));
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-type", "application/json");

                    return client.executePost(post, headers, retryFlag);
                }
            };
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
         // get created users
            response = task.execute();
            if (response==null)
                throw new ResponseException(900);

            // From here on ResponseException escapes to the caller, while any other exception is
            // logged and swallowed.
            response.getAndCheckStatusCode(2, device.deviceType);

            if (response.isSuccess()) {
                String str = response.getSimpleString();

                if (TextUtils.isEmpty(str)) {
                    Log.w(tag, "JSON string is null!");
                    throw new ResponseException(668);
                }

                if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + str);
                }


                JSONObject objUsers = new JSONObject(str);
                JSONArray arrayUser = objUsers.getJSONObject("users").getJSONArray("user");
                //update created users
                for (int i = 0, size = arrayUser.length(); i < size; i++) {
                    JSONObject obj = arrayUser.getJSONObject(i);
                    if(obj!=null){
                        // getString throws when a key is absent; that aborts the loop, leaves the
                        // remaining users unchanged and is only logged.
                        String username = obj.getString("username");
                        String email = obj.getString("email");
                        if(!TextUtils.isEmpty(username)&&!TextUtils.isEmpty(email)){
                            // Results are written back into the caller's CreateUser objects. A
                            // returned email is matched against every address of a user, and only
                            // the first matching user gets the username.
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
           
            // A null response becomes ResponseException 900, the same code the other methods use.
            if (response != null) {
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                response.getAndCheckStatusCode(2, device.deviceType);
                if (response.isSuccess()) {
                    String str = response.getSimpleString();
    
                    if (TextUtils.isEmpty(str)) {
                        Log.w(tag, "JSON string is null!");
                        throw new ResponseException(668);
                    }
                    JSONObject objUsers = new JSONObject(str);
                    JSONObject userObj = objUsers.getJSONObject("users");
                    if (userObj != null) {
                        final JSONArray arrayUser = userObj.getJSONArray("user");
                        users = new ArrayList<CreateUser>();
                        for (int i = 0; i < arrayUser.length(); i++) {
                            // An interrupt while parsing discards the list built so far and
                            // returns null.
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
                                // getJSONObject throws when "emails" is missing, so one user
                                // without it fails the whole call with a ResponseException.
                                JSONObject emailsObj = obj.getJSONObject("emails");
                                if(emailsObj!=null){
                                    JSONArray arrayEmail = emailsObj.getJSONArray("email");
                                    if(arrayEmail!=null){
                                        List<String> emails = new ArrayList<String>(arrayEmail.length());
                                        for(int j=0; j<arrayEmail.length(); j++){
                                            String email = arrayEmail.optString(j);
                                            // Blank and repeated addresses are dropped, so
                                            // ["a","a",""] becomes ["a"]. When nothing is left,
                                            // setEmails is not called.
                                            if(!TextUtils.isEmpty(email) && !emails.contains(email)){
                                                emails.add(email);
                                            }
                                        }
                                        if(!emails.isEmpty()){
                                            nUser.setEmails(emails);
                                        }
                                    }
                                }
                                users.add(nUser);
                            }
                        }
                    }
                }
            } else {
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
            if (response != null) {
                response.release();
            }
        }
        // This is null when the response was not a success and an empty list when the server
        // returned no users.
        return users;
    }

}
