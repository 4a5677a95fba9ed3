/*
 * Contract for a push notification service: recipient ids are created, updated and deleted on a
 * configurable push server, kept locally through a Configuration, and used to send titled messages
 * to groups.
 */
package com.selrovik.wd2go.core;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;

import java.util.List;

public interface IPushServerAgent {

    public static final String PUSH_TYPE_GOOGLE = "android";
    public static final String PREF_PUSH_RECIPIENT_KEY = "pref_push_rec_key";
    public static final String PREF_PUSH_REG_TOKEN = "pref_push_reg_token";
    /**
     * Registration operation codes: 1 for new, 2 for update and 3 for delete.
     */
    public static final int REG_TYPE_NEW = 1;
    public static final int REG_TYPE_UPDATE = 2;
    public static final int REG_TYPE_DELETE = 3;

    public abstract void setPushServer(String pushServer);

    public abstract String createRecipientID(String appId, String userId, String orionDeviceId, String registrationKey) throws ResponseException;
    
    public abstract boolean deleteRecipientID(String recipientID, String hash) throws ResponseException;
    
    public abstract boolean updateRecipientID(String orionDeviceId, String recipientID, String hash) throws ResponseException;
    
    /**
     * Reads the recipient from the given Configuration and, unlike the server calls, declares no
     * ResponseException.
     */
    public abstract String getRecipientID(Configuration config);
    
    public abstract void setRecipientID(String orionDeviceId, Configuration config);
    
    public abstract boolean sendPushNotification(List<String> groups, String title, String message, String apiKey) throws ResponseException;
}
