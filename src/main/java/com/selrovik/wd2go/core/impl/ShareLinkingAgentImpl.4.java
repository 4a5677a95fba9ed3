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
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds users to a device and queries its user list through the device REST API, with each call
 * made through a RetryTask.
 */
public class ShareLinkingAgentImpl extends Orion35GDeviceAgentImpl implements ShareLinkingAgent{



    private static final String tag = Log.getTag(ShareLinkingAgentImpl.class);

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
        // Every failure in this method is logged and reported as false, including
        // ResponseException. The postLinuxUser method rethrows instead.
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

                    // The group_names parameter is sent only when groups is non-null. User name
                    // and full name go through encodeName, but groups and emailId are inserted as
                    // given.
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
            // An interrupt before or after the request returns false without throwing. The finally
            // block still releases any response.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            response = task.execute();
            if (response == null) {
                // A null response becomes ResponseException(900). Here the catch below turns it
                // into false.
                throw new ResponseException(900);
            }

            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            response.getAndCheckStatusWithErrorCode(2, "users");
            if (!response.isSuccess()) {
                return false;
            }

            result = response.getSimpleString();
            if (TextUtils.isEmpty(result)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(668);
            }
            // The result is true only when users.status equals "success", ignoring case. A missing
            // users object or status key throws JSONException, which is logged and gives false.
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
            // This also runs on the early interrupt and non-success returns, so every obtained
            // response is released exactly once.
            if (response != null) {
                response.release();
            }
        }
        return status;
    }

    /**
     * Returns false without any request when device or linuxUser is null or there is no
     * connectivity. Failures after the request are rethrown as ResponseException rather than
     * swallowed.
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
                throw new ResponseException(900);
            }
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            // A 403 counts as success. It is tested before the generic status check and the body
            // parse, so a 403 body is never read.
            if(response.getStatusCode() == 403) {
                return true;
            }

            response.getAndCheckStatusWithErrorCode(2, "users");
            if (!response.isSuccess()) {
                return false;
            }

            result = response.getSimpleString();
            if (TextUtils.isEmpty(result)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(668);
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
     * Returns null on a null device, no connectivity, an interrupt or a non-success status.
     * Otherwise it returns a set, which is empty when no entry carries an email. Repeated
     * addresses collapse into one entry.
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
                    return client.executeGet(UrlConstant.format("%s/api/2.1/rest/device_user?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            serviceUrl, device.deviceUserId, device.deviceUserAuth), isSocialSharing);
                }
            };
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            response = task.execute();
            if(response == null){
                throw new ResponseException(900);
            }
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            response.getAndCheckStatusCode(2, device.deviceType);
            if (!response.isSuccess()) {
                return null;
            }
            result = response.getSimpleString();
            if (TextUtils.isEmpty(result)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(668);
            }
            // getJSONObject throws when device_users is missing, so that case surfaces as a
            // ResponseException.
            JSONObject obj = new JSONObject(result).getJSONObject("device_users");
            if (obj == null) {
                return null;
            }
            JSONArray objArray = obj.getJSONArray("device_user");
            emailList = new HashSet<>();
            for(int i = 0; i < objArray.length(); i++) {
                // An interrupt mid-loop returns null, so a partial set is never returned.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                JSONObject user = objArray.getJSONObject(i);
                // optString yields "" for an entry without email, and the check below skips it.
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
     * Uses API version 2.6, unlike the 2.1 user calls above. Returns false when the user has no
     * group_names, or when any group matches a holder or admin group.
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
                            serviceUrl, user, device.deviceUserId, device.deviceUserAuth);
                    return client.executeGet(url, isSocialSharing);
                }
            };
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            response = task.execute();
            if(response == null){
                throw new ResponseException(900);
            }
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            response.getAndCheckStatusCode(2, device.deviceType);
            if (!response.isSuccess()) {
                return false;
            }
            result = response.getSimpleString();
            if (TextUtils.isEmpty(result)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(668);
            }

            JSONObject obj = new JSONObject(result).getJSONObject("users");
            // Only the first returned user is examined. An empty user array throws JSONException,
            // which is rethrown as ResponseException.
            obj = obj.getJSONArray("user").getJSONObject(0);
            obj = obj.optJSONObject("group_names");
            if (obj == null) {
                return false;
            }
            // The matching below is a substring test on the serialized array. For example, a group
            // named "cloudholders_x" also counts as cloudholders.
            JSONArray objArray = obj.getJSONArray("group_name");
            // Members of cloudholders or administrators do not count as shared users
            if(objArray != null && objArray.toString().contains("cloudholders"))
                return false;
            if(objArray != null && objArray.toString().contains("administrators"))
                return false;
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
}
