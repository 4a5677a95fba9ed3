package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share-linking calls against a device's REST API. Each public method returns null or false when
 * there is no device or no connectivity, and throws ResponseException for a missing or empty
 * response.
 */
public class ShareLinkingAgentImpl extends Orion35GDeviceAgentImpl implements
		ShareLinkingAgent {
    private static final String tag = Log.getTag(ShareLinkingAgentImpl.class);

    /**
     * gets the list of users of the given device by calling
     * "/api/2.1/rest/device_user/" + device.deviceUserId using the GET command
     * 
     * @return an ArrayList or null
     */
    @Override
    public List<ShareUser> getDeviceUserList(Device device)
            throws ResponseException {
        List<ShareUser> list = null;

        if (device == null || !mNetworkManager.hasConnectivity()) {
            return list;
        }

        WdHttpResponse response = null;
        try {
        	// The URL is built inside doExecute from the endpoint and reauthentication flag the
        	// task passes in, so every attempt uses what the task supplies for that attempt.
        	RetryTask task = new RetryTask(device) {
        		
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String deviceEndpoint, boolean shouldReauthenticateOnFail) throws IOException {
                    String url = UrlConstant.format(
                            "%s/api/2.1/rest/device_user/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            deviceEndpoint, device.deviceUserId, device.deviceUserId, device.deviceUserAuth);
                    return client.executeGet(url, shouldReauthenticateOnFail);
                }
                
            };
        	
        	// An interrupted thread gets the same null result as no connectivity, without sending
        	// a request.
        	if (Thread.currentThread().isInterrupted()) {
        		return list;
        	}
        	
        	// Once response is assigned, every later return still passes through the finally
        	// block, which releases it.
        	response = task.execute();
        	
        	// A missing response is thrown as an error rather than returned as null, so callers
        	// can tell it apart from "no users".
        	if (response == null) {
        		throw new ResponseException(900);
        	}
        	
        	// Interruption after the request returns null without parsing; the response is still
        	// released in finally.
        	if (Thread.currentThread().isInterrupted()) {
        		return null;
        	}
            
        	response.getAndCheckStatusCode(2, device.deviceType);
            if (!response.isSuccess()) {
                return null;
            }
            
            // An empty body is an error here, while a body with no usable users gives an empty
            // list.
            String jsonStr = response.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(668);
            }

            JSONObject rootObj = new JSONObject(jsonStr);
            JSONObject obj = rootObj.getJSONObject("device_users");
            if (obj == null) {
                return null;
            }

            JSONArray deviceUserJArray = obj.getJSONArray("device_user");
            // The list is created only after the JSON parses, so null means the call never got
            // this far and an empty list means the device listed no usable users.
            list = new ArrayList<ShareUser>();

            // for each user
            for (int i = 0 ; i < deviceUserJArray.length(); i++) {
                // Each user costs one more request through getUsersFullName, so interruption is
                // checked per user. The result is null, never a partial list.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
            	
                JSONObject userObject = deviceUserJArray.getJSONObject(i);
                // optString gives an empty string for a missing key, so users without an email are
                // skipped rather than failing the whole list.
                String userEmail = userObject.optString("email");
                // we need the user's email in order to add the user to our list
                if (userEmail == null || userEmail.isEmpty()) {
                    continue;
                }

                ShareUser user = new ShareUser();
                user.setEmail(userEmail);

                // A failure in this lookup throws and aborts the whole list, not just this user.
                String userFullName = getUsersFullName(device, userEmail);
                // getUsersFullName could return null or an empty name - in
                // that case the user is still added, without a name
                if (userFullName == null || userFullName.isEmpty()) {
                } else {

                    // split the full name on the space
                    String firstName, lastName;
                    // Only the first two space-separated parts are used: "Ann Marie Lee" gives
                    // first "Ann" and last "Marie", and "Lee" is dropped. A name of only spaces
                    // splits to an empty array, so neither name is set.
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
        	// The response is released on every path, including returns from inside the try.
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
        String fullName = null;

        WdHttpResponse response = null;
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return fullName;
        }

        try {
        	// The email is placed into the URL exactly as passed in.
        	RetryTask task = new RetryTask(device) {
        		
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String deviceEndpoint, boolean shouldReauthenticateOnFail) throws IOException {
                	
                    String url = UrlConstant.format(
                            "%s/api/2.1/rest/users?email=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            deviceEndpoint, userEmail, device.deviceUserId, device.deviceUserAuth);
                    return client.executeGet(url, shouldReauthenticateOnFail);
                	
                }
                
            };
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return fullName;
        	}
        	
        	response = task.execute();
        	
        	if (response == null) {
        		throw new ResponseException(900);
        	}
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return null;
        	}

        	// A non-success status returns null, so callers treat it like a user with no name.
        	response.getAndCheckStatusCode(2, device.deviceType);
            if (!response.isSuccess()) {
                return null;
            }
            
            String jsonStr = response.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(668);
            }
            
            JSONObject rootObj = new JSONObject(jsonStr);
            JSONObject obj = rootObj.getJSONObject("users");
            if (obj == null) {
                return null;
            }

            JSONArray userListJArray = obj.getJSONArray("user");
            // Only the first matching user is read. An empty "user" array makes getJSONObject
            // throw JSONException, which surfaces as ResponseException.
            JSONObject jObj = userListJArray.getJSONObject(0);
            if (obj == jObj) {
                return null;
            }

            // A missing "fullname" key yields an empty string, not null.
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
        	// Looks up device users by user name; the response has the same device_users shape as
        	// getDeviceUserList.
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
        		throw new ResponseException(900);
        	}
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return null;
        	}

        	response.getAndCheckStatusCode(2, device.deviceType);
            if (!response.isSuccess()) {
                return null;
            }
            
            String jsonStr = response.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(668);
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
                        // optString gives an empty string for a missing "dac" key, so an element
                        // without one counts as having no DAC value.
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
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return false;
        }

        WdHttpResponse response = null;

        try {
        	// The link name goes into the URL path as passed in.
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
        		throw new ResponseException(900);
        	}
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return false;
        	}

        	response.getAndCheckStatusCode(2, device.deviceType);
            if (!response.isSuccess()) {
                return false;
            }
            
            String jsonStr = response.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(668);
            }

            JSONObject rootObj = new JSONObject(jsonStr);
            // The result depends on the body, not only the HTTP status. A missing "links" object
            // or "status" key throws JSONException and becomes ResponseException.
            JSONObject deviceUserJObject = rootObj.getJSONObject("links");
            // The status is compared case-insensitively, so "SUCCESS" also counts; any other value
            // returns false.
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
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return false;
        }

        WdHttpResponse response = null;

        try {
        	RetryTask task = new RetryTask(device) {
        		
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String deviceEndpoint, boolean shouldReauthenticateOnFail) throws IOException {
                	
                    // Share name and user name are inserted into the path and query as passed in.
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
        		throw new ResponseException(900);
        	}
        	
        	if (Thread.currentThread().isInterrupted()) {
        		return false;
        	}

        	response.getAndCheckStatusCode(2, device.deviceType);
            if (!response.isSuccess()) {
                return false;
            }
            
            String jsonStr = response.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(668);
            }

            JSONObject rootObj = new JSONObject(jsonStr);
            // As in deleteLink, only a "status" of success in any letter case returns true. A
            // missing object or key is thrown as ResponseException.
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

}
