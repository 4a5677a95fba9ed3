/*
 * Fetches a remote device-support index (the info JSON) and a message catalog (the message JSON),
 * compares the index's counters with those saved in the "GodzilaNotification" preferences, and may
 * open NotificationDisplayActivity for the user's devices. Control runs checkUpdates → doCheck →
 * doRestApiCall → NotificationNetworkManager, which answers through onInfoUpdate; compareVersion
 * may then request messages, and onMessageUpdate saves both texts and runs displayNotification →
 * findMessage → showMessage. Badge taps take a separate path: displayBadge reads the cached files
 * and calls showBadgeMessage. The same fields hold the latest device list, JSON texts,
 * classification and message text, so each path overwrites what the previous one left.
 * checkForEOSDevices uses the same info text to delete devices whose model numbers are listed for
 * EOS.
 */
package com.selrovik.wd2go.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;

import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.activity.SplashActivity;
import com.selrovik.wd2go.util.AesCryptoUtils;
import com.selrovik.wd2go.util.CompareUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is created on the first getInstance call, and the context given then is
 * kept; later calls ignore their argument. The class receives network results through the
 * UpdateApiResult callbacks.
 */
public class NotificationManager implements NotificationNetworkManager.UpdateApiResult {

    private static final String TAG = Log.getTag(NotificationManager.class);
    /**
     * Raw info JSON text, set by onInfoUpdate or reloaded from the "InfoJson" file; every parse in
     * this class reads from it.
     */
    String infoJson;
    /**
     * Raw message JSON text, set by onMessageUpdate or reloaded from the "MessageJson" file;
     * showMessage and showBadgeMessage parse it.
     */
    String messageJson;
    /**
     * Created by doRestApiCall and reused by compareVersion for the message request, so
     * compareVersion needs doRestApiCall to have run first.
     */
    NotificationNetworkManager abstractNetworkCall;
    /**
     * Singleton holder, filled lazily by getInstance.
     */
    private static NotificationManager inappNotificationManager;
    private Context context;
    protected WdFilesApplication mApplication;
    WdFileManager mWdFileManager;
    /**
     * Preferences file holding the stored counters, "isShown", "timeStamp" and one boolean per
     * model number for EOL badges; the single editor below is shared by every writer.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    List<Device> deviceList;
    /**
     * EOS model list taken from the info JSON by checkForEOSDevices; null until that runs.
     */
    private  JSONArray eosDeviceArray;
    private List<Device> eosDeviceList;
    /**
     * Recomputed on each doCheck from the stored encrypted user name.
     */
    private boolean signedIn;
    /**
     * Message text fields are overwritten by each show method, so they hold the most recently
     * shown message.
     */
    String descriptions = "";
    String title = "";
    boolean isShown;
    /**
     * Set in compareVersion when the info version rises; nothing here clears it, so it stays true
     * for the rest of the instance's life and changes how onMessageUpdate behaves.
     */
    boolean isMajorVersonUpdate;
    /**
     * Classification result of displayNotification: 0 means unclassified, otherwise one of the
     * constants below. It is also sent to the display screen as "notification_type".
     */
    public int GODZILA_VALUE = 0;
    /**
     * Values: FULL_SUPPORT 1, NO_RELEASE 2, PARTIAL_SUPPORT 3, EOL_SUPPORT 4. findMessage shows
     * nothing for 0 or NO_RELEASE.
     */
    public final int FULL_SUPPORT = 1;
    public final int PARTIAL_SUPPORT = 3;
    public final int NO_RELEASE = 2;
    public final int EOL_SUPPORT = 4;
    /**
     * Device whose badge was tapped last; set in displayBadge and read by badgeEolFlagUpdate.
     */
    Device badgeClickedDevice;
    String descriptionUrl;
    String learnMoreUrl;
    String learnMoreTitle;
    private JSONObject hyperlinks;

    /**
     * Model-number lists filled by updateGZAAndNonGZAList: the non-Godzilla list gets the user's
     * models from the "EOL" group, and the Godzilla list gets those from every other group.
     */
    NotificationInfo notificationInfObjectNonGodzilla = new NotificationInfo();
    NotificationInfo notificationInfObjectGodzilla = new NotificationInfo();
    /**
     * Rebuilt and sorted by filterDevices; the intents and badgeClickEvent read it, so it is null
     * until a show method has run.
     */
    List<String> applicableModelNames = null;
    /**
     * Last activity registered through setMyDeviceActivity or setSplashActivity.
     */
    private Activity mCurrentActivity;
    /**
     * Device that isGodzillaDevice checks; set only through setSelectedDevice.
     */
    Device selectedDevice;




    /**
     * mApplication is always null at this point, so the file manager is fetched on construction.
     * The context must be able to reach WdFilesApplication through getApplicationContext.
     */
    private NotificationManager(Context context) {
        this.context = context;
        if (mApplication == null) {
            mApplication = (WdFilesApplication) context.getApplicationContext();
            mWdFileManager = mApplication.getWdFileManager();
        }
        pref = context.getSharedPreferences("GodzilaNotification", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public static NotificationManager getInstance(Context context) {
        if (inappNotificationManager == null)
            inappNotificationManager = new NotificationManager(context);
        return inappNotificationManager;
    }


    //Do Rest Api Call
    public void doRestApiCall() {
        // A gzaServer value of "prod" selects the production host. Any other value becomes a path
        // segment on the staging host; for example "qa" yields the staging host followed by
        // "/qa/notifications_info.json".
        String buildType = mWdFileManager.getConfiguration().gzaServer;
        String url;
        if (!buildType.equals("prod")) {
            url = "https://notifications-staging.example/" + buildType + "/notifications_info.json";
        } else {
            url = "https://notifications.example/notifications_info.json";
        }
        // The result comes back asynchronously through onInfoUpdate; the helper is kept so
        // compareVersion can reuse it for the message request.
        abstractNetworkCall = new NotificationNetworkManager(url, this);
        abstractNetworkCall.versionTask();

    }

    /**
     * The template holds "%@" placeholders. The first one becomes the host (production, or staging
     * plus the gzaServer segment), and every remaining one becomes the language identifier. For
     * example, "%@/m/%@.json" on prod with language "en" gives the production host followed by
     * "/m/en.json". A null template gives "".
     */
    private String formMessageUrl(String messageBaseUrl) {
        if (messageBaseUrl != null) {
            String buildType = mWdFileManager.getConfiguration().gzaServer;
            String url = "";
            String prodUrl = messageBaseUrl.replaceFirst("%@", "https://notifications.example");
            if (!buildType.equals("prod")) {
                url = messageBaseUrl.replaceFirst("%@", "https://notifications-staging.example/" + buildType);
            } else {
                url = prodUrl;
            }
            return url.replace("%@", NotificationUtils.getLanguageIdentifier());
        }
        return "";
    }

    //compare the version
    private void compareVersion(String infoJson) {
        // The stored counters are kept as strings by storeInFile and parsed back here. The branch
        // order matters: a higher forced counter wins and wipes the preferences; otherwise a
        // higher version marks a major update. Both refetch messages. Example with stored force 2
        // and version 5: fetched 3/5 takes the first branch, 2/6 the second, 2/5 refetches only if
        // not yet shown, and 1/5 shows the cached copy.
        try {
            JSONObject info = new JSONObject(infoJson);
            String fileMsg = info.getString("message_base_URL");
            String msgUrl = formMessageUrl(fileMsg);
            int ver = info.getInt("version");
            int showForce = info.getInt("show_forced_notification");
            if (pref.contains("show_forced_notification") && pref.contains("version")) {
                int showForceStored = Integer.parseInt(pref.getString("show_forced_notification", ""));
                int verStored = Integer.parseInt(pref.getString("version", ""));

                if ((showForce > showForceStored)) {
                    // Clearing here also removes "isShown", the stored counters, the time stamp
                    // and every per-model EOL badge flag, so the notification can show again.
                    resetPref();
                    abstractNetworkCall.setBaseUrl(msgUrl);
                    abstractNetworkCall.messageTask();
                } else if (ver > verStored) {
                    isMajorVersonUpdate = true;
                    abstractNetworkCall.setBaseUrl(msgUrl);
                    abstractNetworkCall.messageTask();
                } else if ((showForce == showForceStored)) {
                    if (!getIsShown()) {
                        abstractNetworkCall.setBaseUrl(msgUrl);
                        abstractNetworkCall.messageTask();
                    }
                } else if (ver == verStored) {
                    boolean isBooleanValue = getIsShown();
                    if (!isBooleanValue) {
                        setInfoJson(NotificationUtils.readFromFile("InfoJson", context));
                        setMessageJson(NotificationUtils.readFromFile("MessageJson", context));
                        displayNotification();
                    }

                }
            } else {
                // There are no stored counters (first run, or after resetPref), so the messages
                // are always fetched.
                abstractNetworkCall.setBaseUrl(msgUrl);
                abstractNetworkCall.messageTask();
            }
        } catch (JSONException e) {
            Log.e(TAG, "compareVersion JSON exception:" + e.getLocalizedMessage());
        }
    }

    public void checkForEOSDevices() {
        // The EOS model list is read only when "devices_info" has exactly five entries, and it is
        // taken from the fifth. The configuration flag records whether that list is non-empty.
        // Matching devices are deleted only when a device list has been set.
        try {
            JSONObject info = new JSONObject(infoJson);
            JSONArray devicesInfo = info.getJSONArray("devices_info");
            if(devicesInfo!=null && devicesInfo.length() == 5){
                JSONObject eosObj = devicesInfo.getJSONObject(4);
                if (eosObj!=null) {
                    final JSONArray eosDeviceArray = eosObj.getJSONArray("devices");
                    mWdFileManager.getConfiguration().setEOSEnabledFlag(eosDeviceArray.length() > 0);
                    setEosDeviceArray(eosDeviceArray);
                    if(deviceList != null && deviceList.size() > 0 && eosDeviceArray.length() > 0){
                        checkAndRemoveEOSDevices();
                    }

                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Entries whose lookup throws are logged and skipped, so the result may be shorter than the
     * array.
     */
    public List<String> convertJSONArrayToList(JSONArray jsonArray){
        List<String> list = new ArrayList<>();
        for(int i=0; i<jsonArray.length();i++){
            try {
                list.add(jsonArray.getString(i));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    private void setEosDeviceArray(JSONArray eosDeviceArray){
        this.eosDeviceArray = eosDeviceArray;
    }

    private JSONArray getEosDeviceArray(){
        return this.eosDeviceArray;
    }

    /**
     * Matching is exact string equality on the model number, and the stored array is converted to
     * a list on each call.
     */
    public boolean isEOSDevice(String deviceModelNumber){
        if(getEosDeviceArray() != null && deviceModelNumber != null){
            // It returns false until checkForEOSDevices has stored an array.
            boolean exists = convertJSONArrayToList(getEosDeviceArray()).contains(deviceModelNumber);
            Log.d(TAG,"Current device Model Number " + deviceModelNumber);
            Log.d(TAG,"Is Eos Device: " +" " + exists);
            return exists;
        }
        return false;
    }


    /**
     * Deletes from the file manager every listed device whose model number appears in the EOS
     * array. It then reloads the devices, sorts them and, if any remain and MyDeviceActivity is
     * registered, clears the current device and saved login id and restarts the device login
     * loader.
     */
    public void checkAndRemoveEOSDevices(){
        if (getEosDeviceArray() == null){
            return;
        }
        for (int i = 0; i < deviceList.size(); i++) {
            if(getEosDeviceArray() != null && deviceList.get(i).deviceType.modelNumber != null) {
                if (convertJSONArrayToList(getEosDeviceArray()).contains(deviceList.get(i).deviceType.modelNumber)) {
                    if (mWdFileManager.deleteDevice(deviceList.get(i))) {
                        Log.d(TAG,"EOS Device deleted SUCCESSFULLY "+ deviceList.get(i).deviceType.modelNumber);
                    }
                }
            }
        }
        // The reloaded list is assigned directly rather than through setDeviceList, so the
        // skipPassport filtering is not applied to it.
        deviceList = mWdFileManager.getDevices();
        Log.d(TAG,"DeviceList Size " +" "+ deviceList.size());
        CompareUtils.sortDeviceList(deviceList);
        Device d = deviceList.isEmpty() ? null : deviceList.get(0);
        Log.d(TAG,"First device in the list " + d);
        if(d!=null && mApplication.getMyDeviceActivity() != null) {
            mApplication.getMyDeviceActivity().resetLastSelectedMediaIndex();
            mApplication.getMyDeviceActivity().saveLoginDeviceId(null);
            mApplication.getMyDeviceActivity().getSliderDrawer().setSelectedStatus4Device(true);
            mApplication.getMyDeviceActivity().setCurrentDevice(null);
            mApplication.getMyDeviceActivity().getDeviceLoginLoader().execute(new Device[0]);
        }
    }



    /**
     * Classifies the user's devices against the release groups. The first device sets FULL_SUPPORT
     * or NO_RELEASE, and the first device that disagrees turns the result into PARTIAL_SUPPORT and
     * stops the scan. Example: device A in a release group, then device B in none, gives 1 and
     * then 3. A null device list returns before any message; an empty one leaves 0, so nothing is
     * shown.
     */
    private void displayNotification() {
        try {
            // Reset on every call so that a previous classification cannot carry over.
            GODZILA_VALUE = 0;
            JSONObject info = new JSONObject(infoJson);
            JSONArray releaseInfo = info.getJSONArray("devices_info");
            if (deviceList == null) {
                return;
            }
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).deviceType.modelNumber != null) {
                    // deviceReleaseCheck ignores the "EOL" group, so a device listed only there
                    // counts as not released here.
                    boolean isGza = deviceReleaseCheck(deviceList.get(i), releaseInfo);
                    if (GODZILA_VALUE == 0) {
                        if (isGza) {
                            GODZILA_VALUE = FULL_SUPPORT;
                        } else {
                            GODZILA_VALUE = NO_RELEASE;
                        }

                    } else if (GODZILA_VALUE == FULL_SUPPORT) {
                        if (!isGza) {
                            GODZILA_VALUE = PARTIAL_SUPPORT;
                            break;
                        }

                    } else if (GODZILA_VALUE == NO_RELEASE) {
                        if (isGza) {
                            GODZILA_VALUE = PARTIAL_SUPPORT;
                            break;
                        }
                    }
                }
            }

            // Fills both NotificationInfo lists before a message is chosen; findMessage passes one
            // of them on to filterDevices.
            updateGZAAndNonGZAList(releaseInfo);
            JSONArray device_info = info.getJSONArray("devices_info");
            //Check for EOL Device
            if (GODZILA_VALUE == NO_RELEASE) {
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).deviceType.modelNumber != null) {
                        for (int j = 0; j < device_info.length(); j++) {
                            JSONObject data = device_info.getJSONObject(j);
                            String id = data.getString("id");
                            if (id.equals("EOL")) {
                                JSONArray details = data.getJSONArray("devices");
                                for (int ii = 0; ii < details.length(); ii++) {
                                    if (deviceList.get(i).deviceType.modelNumber.equals(details.get(ii).toString())) {
                                        GODZILA_VALUE = EOL_SUPPORT;
                                    }
                                }
                            }
                        }

                    }
                }

            }
        } catch (JSONException e) {
            Log.e(TAG, "displayNotification JSON exception:" + e.getLocalizedMessage());
        }
        // This runs even after a JSON error, using whatever value was reached. EOL messages list
        // the non-Godzilla models, and every other case lists the Godzilla ones.
        if (GODZILA_VALUE == EOL_SUPPORT) {
            findMessage(notificationInfObjectNonGodzilla);
        } else {
            findMessage(notificationInfObjectGodzilla);
        }
    }

    /**
     * Returns true when the model number appears in any group whose id is not "EOL". A malformed
     * group is logged and the next group is tried. Entries are compared as stored objects, so only
     * string entries can equal the model number.
     */
    private boolean deviceReleaseCheck(Device d, JSONArray releaseInfo) {
        for (int i = 0; i < releaseInfo.length(); i++) {
            try {
                JSONObject data = releaseInfo.getJSONObject(i);
                String id = data.getString("id");
                if (!id.equals("EOL")) {
                    JSONArray details = data.getJSONArray("devices");
                    for (int ii = 0; ii < details.length(); ii++) {
                        if (d.deviceType != null) {
                            if (details.get(ii).equals(d.deviceType.modelNumber)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "deviceReleaseCheck JSON exception:" + e.getLocalizedMessage());
            }
        }
        return false;
    }



    /**
     * Maps the classification to a message id in the "notification" array. 0 and NO_RELEASE match
     * no case, so they show nothing.
     */
    private void findMessage(NotificationInfo notificationInfo) {
        String msg = "";
        Log.d("Godzilla Value", String.valueOf(GODZILA_VALUE));
        switch (GODZILA_VALUE) {
            case FULL_SUPPORT:
                msg = "full_support_notification";
                showMessage(msg, notificationInfo);
                break;
            case PARTIAL_SUPPORT:
                msg = "partial_support_notification";
                showMessage(msg, notificationInfo);
                break;
            case EOL_SUPPORT:
                msg = "eol_notification";
                showMessage(msg, notificationInfo);
                break;
        }
    }

    /**
     * Uses the first "notification" entry whose id matches. The fields are cleared first so that
     * text from an earlier message cannot leak into this one. If an action has a "title", its
     * "url" is required; a missing url throws and is caught, and nothing is shown.
     */
    private void showMessage(String noti_id, NotificationInfo notificationInfo) {
        try {
            List<String> devices = filterDevices(notificationInfo);
            JSONObject messages = new JSONObject(messageJson);
            JSONArray messageArray = messages.getJSONArray("notification");
            descriptions = "";
            title = "";
            learnMoreTitle = null;
            learnMoreUrl = null;
            hyperlinks = null;
            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject msgObject = messageArray.getJSONObject(i);
                String id = msgObject.getString("id");
                if (id.equals(noti_id)) {
                    JSONObject componentObject = msgObject.getJSONObject("notification");
                    descriptions = componentObject.getString("description");
                    title = componentObject.getString("title");
                    if (componentObject.has("action")) {
                        JSONObject actionObject = componentObject.getJSONObject("action");
                        if (actionObject.has("title")) {
                            learnMoreTitle = actionObject.getString("title");
                            learnMoreUrl = actionObject.getString("url");
                        }
                    }
                    if(componentObject.has("hyperlinks")) {
                        hyperlinks = componentObject.getJSONObject("hyperlinks");
                    }

                    break;
                }
            }
            // The screen opens only when a description was found and the app is in the foreground.
            // NEW_TASK lets startActivity work from a context that is not an Activity.
            if (!descriptions.isEmpty() && NotificationUtils.isAppOnForeground(context)) {
                Intent intent = new Intent();
                intent.setClass(context, NotificationDisplayActivity.class);
                intent.setAction(NotificationDisplayActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Godzilla", "godzillaMessage");
                intent.putExtra("title", title);
                intent.putExtra("description", descriptions);
                intent.putExtra("devicelist", (Serializable) devices);
                intent.putExtra("hyperlink", descriptionUrl);
                intent.putExtra("learnMoreUrl", learnMoreUrl);
                intent.putExtra("id", noti_id);
                // True marks the automatic notification; showBadgeMessage sends false for the
                // badge path.
                intent.putExtra("firstTime", true);
                intent.putExtra("notification_type", GODZILA_VALUE);
                intent.putExtra("devices", (Serializable) applicableModelNames);
                intent.putExtra("Learn More", learnMoreTitle);
                if (hyperlinks != null) {
                  intent.putExtra("hyperlinks", hyperlinks.toString());
                }
                context.startActivity(intent);
            }

        } catch (JSONException e) {
            Log.e(TAG, "showMessage JSON exception:" + e.getLocalizedMessage());
        }

    }

    /**
     * For each device, the groups are scanned in order and the first group containing its model
     * decides: the "EOL" group adds it to the non-Godzilla list, and any other group adds it to
     * the Godzilla list. A model found in no group lands in neither. Both lists are replaced only
     * when the whole scan succeeds, so a JSON error keeps the previous lists.
     */
    private void updateGZAAndNonGZAList(JSONArray releaseInfo) {
        List<String> nonGzamodelNumbers = new ArrayList<>();
        List<String> gzamodelNumbers = new ArrayList<>();
        if (releaseInfo == null) {
            return;
        } else {
            try {
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).deviceType.modelNumber != null) {
                        // stop scanning the release groups once the device has been classified
                        releaseLoop:
                        for (int j = 0; j < releaseInfo.length(); j++) {
                            JSONObject data = releaseInfo.getJSONObject(j);
                            String id = data.getString("id");
                            if (id.equals("EOL")) {
                                JSONArray details = data.getJSONArray("devices");
                                for (int ii = 0; ii < details.length(); ii++) {
                                    if (deviceList.get(i).deviceType.modelNumber.equals(details.get(ii).toString())) {
                                        nonGzamodelNumbers.add(deviceList.get(i).deviceType.modelNumber);
                                        break releaseLoop;
                                    }
                                }

                            } else {
                                JSONArray details = data.getJSONArray("devices");
                                for (int ii = 0; ii < details.length(); ii++) {
                                    if (deviceList.get(i).deviceType.modelNumber.equals(details.get(ii).toString())) {
                                        gzamodelNumbers.add(deviceList.get(i).deviceType.modelNumber);
                                        break releaseLoop;
                                    }
                                }
                            }
                        }
                    }
                }
                notificationInfObjectNonGodzilla.setDeviceList(nonGzamodelNumbers);
                notificationInfObjectGodzilla.setDeviceList(gzamodelNumbers);
            } catch (JSONException e) {
                Log.e(TAG, "updateGZAAndNonGZAList JSON exception:" + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Returns the "badge_id" of the first group, including "EOL", whose devices contain the model
     * number. It returns "" when there is no match or a JSON error occurs.
     */
    private String getBadgeID(JSONObject jsonObject, Device d) {
        JSONArray info;
        try {
            info = jsonObject.getJSONArray("devices_info");
            for (int i = 0; i < info.length(); i++) {
                JSONObject res = info.getJSONObject(i);
                JSONArray devices = res.getJSONArray("devices");
                for (int j = 0; j < devices.length(); j++) {
                    if (d.deviceType.modelNumber.equals(devices.get(j).toString())) {
                        return res.getString("badge_id");
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getBadgeID JSON exception:" + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Returns "end_of_support" when the first group containing the model is "EOL", "update" for
     * any other group, and "" when nothing matches, the device type or model number is null, or
     * the JSON fails.
     */
    private String getBadgeUpdateAvailable(JSONObject jsonObject, Device d) {
        JSONArray info;
        try {
            info = jsonObject.getJSONArray("devices_info");
            for (int i = 0; i < info.length(); i++) {
                JSONObject res = info.getJSONObject(i);
                JSONArray devices = res.getJSONArray("devices");
                if (d.deviceType != null) {
                    if (d.deviceType.modelNumber != null) {
                        for (int j = 0; j < devices.length(); j++) {
                            if (d.deviceType.modelNumber.equals(devices.get(j).toString())) {
                                if (res.getString("id").equals("EOL")) {
                                    return "end_of_support";
                                } else {
                                    return "update";
                                }
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "getBadgeUpdateAvailable JSON exception:" + e.getLocalizedMessage());
            return "";
        }
        return "";
    }

    /**
     * Same lookup and launch as showMessage, but it reads the "badge" array, sends firstTime false
     * and adds no notification_type extra.
     */
    private void showBadgeMessage(String badgeId, NotificationInfo notificationInfo) {
        try {
            List<String> devices = filterDevices(notificationInfo);
            JSONObject messages = new JSONObject(messageJson);
            JSONArray messageBadge = messages.getJSONArray("badge");
            descriptions = "";
            title = "";
            learnMoreTitle = null;
            learnMoreUrl = null;
            hyperlinks = null;
            for (int i = 0; i < messageBadge.length(); i++) {
                JSONObject msgObject = messageBadge.getJSONObject(i);
                String id = msgObject.getString("id");
                if (id.equals(badgeId)) {
                    JSONObject componentObject = msgObject.getJSONObject("notification");
                    if (componentObject != null) {
                        descriptions = componentObject.getString("description");
                        title = componentObject.getString("title");
                        if (componentObject.has("action")) {
                            JSONObject actionObject = componentObject.getJSONObject("action");
                            if (actionObject.has("title")) {
                                learnMoreTitle = actionObject.getString("title");
                                learnMoreUrl = actionObject.getString("url");
                            }
                        }
                        if(componentObject.has("hyperlinks")) {
                            hyperlinks = componentObject.getJSONObject("hyperlinks");
                        }
                    }
                    break;
                }
            }
            if (!descriptions.isEmpty() && NotificationUtils.isAppOnForeground(context)) {
                Intent notificationIntent = new Intent();
                notificationIntent.setClass(context, NotificationDisplayActivity.class);
                notificationIntent.setAction(NotificationDisplayActivity.class.getName());
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.putExtra("Godzilla", "godzillaMessage");
                notificationIntent.putExtra("title", title);
                notificationIntent.putExtra("description", descriptions);
                notificationIntent.putExtra("devicelist", (Serializable) devices);
                notificationIntent.putExtra("hyperlink", descriptionUrl);
                notificationIntent.putExtra("learnMoreUrl", learnMoreUrl);
                notificationIntent.putExtra("id", badgeId);
                notificationIntent.putExtra("firstTime", false);
                notificationIntent.putExtra("devices", (Serializable) applicableModelNames);
                notificationIntent.putExtra("Learn More", learnMoreTitle);
                if (hyperlinks != null) {
                    notificationIntent.putExtra("hyperlinks", hyperlinks.toString());
                }
                context.startActivity(notificationIntent);
            }

        } catch (JSONException e) {
            Log.e(TAG, "showBadgeMessage JSON exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the cached message file rather than messageJson, and it looks in the "error" array.
     * Unlike the other show methods, it opens the screen even when no entry matched and the title
     * and description are empty. It uses the "Upgrade" and "learnmore" extras instead of the
     * message ones.
     */
    public void displayError(String errorId) {
        try {
            JSONObject messages = new JSONObject(NotificationUtils.readFromFile("MessageJson", context));
            JSONArray messageBadge = messages.getJSONArray("error");
            title = "";
            descriptions = "";
            learnMoreTitle = null;
            learnMoreUrl = "";
            for (int i = 0; i < messageBadge.length(); i++) {
                JSONObject msgObject = messageBadge.getJSONObject(i);
                String id = msgObject.getString("id");
                // With no break, the last entry with a matching id wins. learnMoreUrl is also
                // cleared when that entry has no action.
                if (id.equals(errorId)) {
                    JSONObject componentObject = msgObject.getJSONObject("notification");
                    title = componentObject.getString("title");
                    descriptions = componentObject.getString("description");
                    if (componentObject.has("action")) {
                        JSONObject actionObject = componentObject.getJSONObject("action");
                        if (actionObject.has("title")) {
                            learnMoreTitle = actionObject.getString("title");
                            learnMoreUrl = actionObject.getString("url");
                        }
                    } else {
                        learnMoreUrl = "";
                    }
                }
            }
            if (NotificationUtils.isAppOnForeground(context)) {
                Intent intent = new Intent();
                intent.setClass(context, NotificationDisplayActivity.class);
                intent.setAction(NotificationDisplayActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("Upgrade", "ErrorMessage");
                intent.putExtra("title", title);
                intent.putExtra("learnmore", learnMoreUrl);
                intent.putExtra("description", descriptions);
                intent.putExtra("Learn More", learnMoreTitle);
                context.startActivity(intent);
            }
        } catch (JSONException e) {
            Log.e(TAG, "displayError JSON exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * Returns display names, in device-list order, for the listed devices whose model number is in
     * notificationInfo's list. It also rebuilds applicableModelNames with the matching model
     * numbers. Any exception, including one from a null notificationInfo, is logged, and the
     * entries gathered so far are kept.
     */
    private List<String> filterDevices(NotificationInfo notificationInfo) {
        List<String> deviceNames = null;
        try {
            deviceNames = new ArrayList<>();
            applicableModelNames = new ArrayList<>();
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).deviceType.modelNumber != null) {
                    for (int j = 0; j < notificationInfo.getDeviceList().size(); j++) {
                        if (deviceList.get(i).deviceType.modelNumber.equals(notificationInfo.getDeviceList().get(j))) {
                            deviceNames.add(deviceList.get(i).getDeviceName(context));
                            applicableModelNames.add(deviceList.get(i).deviceType.modelNumber);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "filterDevices JSON exception:" + e.getLocalizedMessage());
        }
        // Only the model numbers are sorted; the returned names keep device order, so the two
        // lists can be in different orders.
        Collections.sort(applicableModelNames);
        return deviceNames;
    }

    private void setBadgeClickedDevice(Device badgeClickedDevice) {
        this.badgeClickedDevice = badgeClickedDevice;
    }

    private Device getBadgeClickedDevice() {
        return this.badgeClickedDevice;
    }

    /**
     * Reloads both cached files and the full device list, and remembers the tapped device for
     * badgeEolFlagUpdate. "badge_eol" selects the EOL group; any other non-empty id selects the
     * group with that badge id; an empty id does nothing. badgeClickEvent must come after
     * showBadgeMessage because it reads the applicableModelNames that filterDevices rebuilt.
     */
    public void displayBadge(Device d){
        setInfoJson(NotificationUtils.readFromFile("InfoJson", context));
        setMessageJson(NotificationUtils.readFromFile("MessageJson", context));
        setDeviceList(mWdFileManager.getDevices());
        setBadgeClickedDevice(d);
        try {
            JSONObject info = new JSONObject(infoJson);

            JSONArray badgeInfo = info.getJSONArray("devices_info");
            String badgeId = getBadgeID(info,d);
            if (!badgeId.isEmpty()) {
                if (!badgeId.equals("badge_eol")) {

                    showBadgeMessage(badgeId, getReleasedListById(badgeInfo, badgeId));
                    badgeClickEvent("UpdateNowBadgeClicked");
                } else {
                    showBadgeMessage(badgeId, getUnSupportedList(badgeInfo));
                    badgeClickEvent("EOLBadgeClicked");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "displayBadge JSON exception:" + e.getLocalizedMessage());
        }

    }

    /**
     * Collects the user's model numbers from the group whose "badge_id" matches. The
     * NotificationInfo is built from that group's id, all of its devices and its badge id, and its
     * device list is then replaced with only the user's matching models. It returns null when
     * badgeInfo is null.
     */
    private NotificationInfo getReleasedListById(JSONArray badgeInfo, String badgeId) {
        List<String> modelNumbers = new ArrayList<>();
        NotificationInfo initObj = null;
        if (badgeInfo != null) {
            try {
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).deviceType.modelNumber != null) {
                        // stop scanning the badge groups once the device has been matched
                        badgeLoop:
                        for (int j = 0; j < badgeInfo.length(); j++) {
                            JSONObject data = badgeInfo.getJSONObject(j);
                            String id = data.getString("badge_id");
                            if (id.equals(badgeId)) {
                                JSONArray details = data.getJSONArray("devices");
                                for (int ii = 0; ii < details.length(); ii++) {
                                    if (deviceList.get(i).deviceType.modelNumber.equals(details.get(ii).toString())) {
                                        modelNumbers.add(deviceList.get(i).deviceType.modelNumber);
                                        initObj = new NotificationInfo(data.getString("id"), NotificationUtils.getDevices(data.getJSONArray("devices")), data.getString("badge_id"));
                                        break badgeLoop;
                                    }
                                }
                            }
                        }
                    }
                }
                initObj.setDeviceList(modelNumbers);
            } catch (JSONException e) {
                Log.e(TAG, "getReleasedListById JSON exception:" + e.getLocalizedMessage());
            }
        }
        return initObj;
    }

    /**
     * Same as getReleasedListById but for the group whose id is "EOL"; without a label, the scan
     * of the remaining groups continues after a match.
     */
    private NotificationInfo getUnSupportedList(JSONArray badgeInfo) {
        List<String> modelNumbers = new ArrayList<>();
        NotificationInfo initObj = null;
        if (badgeInfo != null) {
            try {
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).deviceType.modelNumber != null) {
                        for (int j = 0; j < badgeInfo.length(); j++) {
                            JSONObject data = badgeInfo.getJSONObject(j);
                            String id = data.getString("id");
                            if (id.equals("EOL")) {
                                JSONArray details = data.getJSONArray("devices");
                                for (int ii = 0; ii < details.length(); ii++) {
                                    if (deviceList.get(i).deviceType.modelNumber.equals(details.get(ii).toString())) {
                                        modelNumbers.add(deviceList.get(i).deviceType.modelNumber);
                                        initObj = new NotificationInfo(data.getString("id"), NotificationUtils.getDevices(data.getJSONArray("devices")), data.getString("badge_id"));
                                    }
                                }
                            }
                        }
                    }
                }
                initObj.setDeviceList(modelNumbers);
            } catch (JSONException e) {
                Log.e(TAG, "getUnSupportedList JSON exception:" + e.getLocalizedMessage());
            }
        }
        return initObj;
    }

    /**
     * Reloads both cached files into the fields as a side effect, then classifies the device from
     * the info copy; any exception gives "".
     */
    public String isBadgeUpdateAvailable(Device d) {
        JSONObject info;
        setInfoJson(NotificationUtils.readFromFile("InfoJson", context));
        setMessageJson(NotificationUtils.readFromFile("MessageJson", context));
        try {
            info = new JSONObject(infoJson);
            return getBadgeUpdateAvailable(info, d);
        } catch (Exception e) {
            Log.e(TAG, "isBadgeUpdateAvailable JSON exception:" + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * The user counts as signed in when the decrypted stored user name is not empty. A request is
     * made only if the user is signed in or some device reports isOrionDevice. When a time stamp
     * is stored and devices exist, the configured period and the stored stamp first go to
     * NotificationUtils.checkForNotifications; doRestApiCall follows in both branches.
     */
    private void doCheck(List<Device> deviceList) {
        String encryptedUserName = PreferenceManager.getDefaultSharedPreferences(context).getString("wdmycloud.input1", "");
        String userName = AesCryptoUtils.decrypt(encryptedUserName);
        signedIn = !StringUtils.isEmpty(userName);
        if (pref != null && pref.contains("timeStamp") && deviceList.size() > 0) {
            if (signedIn || hasNasAdded(deviceList)) {
                Long processMillis = NotificationUtils.getNotificationsTimeInterval(Integer.parseInt(mWdFileManager.getConfiguration().gzaApiTimePeriod));
                Log.d("TimePeriod", String.valueOf(processMillis));
                long preStampValue4Notification = Long.parseLong(pref.getString("timeStamp", "345600000"));
                NotificationUtils.checkForNotifications(preStampValue4Notification, processMillis);
                doRestApiCall();
            }
        } else {
            if (signedIn || hasNasAdded(deviceList)) {
                doRestApiCall();
            }
        }
    }

    /**
     * True as soon as one device reports isOrionDevice; an empty list gives false.
     */
    public boolean hasNasAdded(List<Device> deviceList) {
        boolean hasNasAdded = false;
        if (deviceList.size() > 0) {
            for (Device d : deviceList) {
                if (d.isOrionDevice()) {
                    hasNasAdded = true;
                    break;
                }
            }
        }
        return hasNasAdded;
    }

    /**
     * Wipes all notification preferences when no device reports isOrionDevice, which includes an
     * empty list.
     */
    public void clearNotificationData(List<Device> deviceList) {
        if(!hasNasAdded(deviceList) || deviceList.size() == 0) {
            resetPref();
        }
    }

    /**
     * Entry point for a refresh: the list is filtered by setDeviceList first, so doCheck and
     * hasNasAdded see only the kept devices.
     */
    public void checkUpdates(List<Device> deviceList) {
        setDeviceList(deviceList);
        doCheck(getDeviceList());
    }

    public List<Device> getDeviceList() {
        return deviceList;
    }

    /**
     * Returns a new list without SD-card devices and without devices whose model number is null;
     * the stored device list is not changed.
     */
    public List<Device> getUpdatedDeviceList(WdFileManager wdFileManager) {
        List<Device> devices = wdFileManager.getDevices();
        return skipMobileDevice(devices);
    }
    /**
     * Stores a new list without Korra devices, Avatar devices and devices whose model number is
     * null; the caller's list is left as it is.
     */
    public void setDeviceList(List<Device> deviceList) {
        this.deviceList = skipPassport(deviceList);
    }

    /**
     * Appends each array entry, cast to Device, to the existing list; entries whose lookup throws
     * are logged and skipped.
     */
    public void setEosDeviceList(JSONArray eosDeviceList){
        for (int i = 0; i < eosDeviceList.length(); i++) {
            try {
                this.eosDeviceList.add((Device) eosDeviceList.get(i));
            }catch (JSONException e) {
                Log.d(TAG, "Exception occurred while setting EOS device list "+ e.getMessage());
            }
        }
    }

    public List<Device> getEosDeviceList(){
        return this.eosDeviceList;
    }

    public void setInfoJson(String infoJson) {
        this.infoJson = infoJson;
    }



    public void setMessageJson(String messageJson) {
        this.messageJson = messageJson;
    }

    /**
     * Reads the preference on each call, so a reset or saveData is seen at once; the result is
     * also cached in isShown.
     */
    private boolean getIsShown() {
        if (pref != null) {
            isShown = pref.getBoolean("isShown", false);
            return isShown;
        }
        return false;
    }

    /**
     * Clears every key in the file, including the time stamp and per-model EOL flags; apply writes
     * asynchronously.
     */
    public void resetPref(){
        if(editor!= null){
            editor.clear();
            editor.apply();
        }
    }

    /**
     * commit writes synchronously, so doCheck sees the stamp on its next run.
     */
    private void saveApiTimeStamp() {
        if (editor != null) {
            editor.putString("timeStamp", NotificationUtils.getCurrentTimeStamp());
            editor.commit();
        }
    }

    /**
     * Marks the current notification as shown; compareVersion then skips the refetch when the
     * forced counter is unchanged, and onMessageUpdate skips displaying after a major update.
     */
    public void saveData() {
        if (editor != null) {
            editor.putBoolean("isShown", true);
            editor.commit();
        }

    }

    /**
     * Saves true under the tapped device's model number, which isEolBadgeShown later reads. It
     * needs displayBadge to have run first and the registered activity to be a MyDeviceActivity,
     * because of the cast.
     */
    public void badgeEolFlagUpdate(){
        if (editor != null) {
            editor.putBoolean(getBadgeClickedDevice().deviceType.modelNumber, true);
            editor.commit();
            MyDeviceActivity myDeviceActivity = (MyDeviceActivity) mCurrentActivity;
            myDeviceActivity.hideGodzillaBadge();
        }

    }


    /**
     * Returns the value as text, or null when no info text is loaded or the key is missing.
     * Numeric counters come back in their text form, which compareVersion later parses.
     */
    private String getJsonVersion(String key){
        if(infoJson != null){
            JSONObject info;
            try {
                info = new JSONObject(infoJson);
                return info.getString(key);
            } catch (JSONException e) {
                Log.e(TAG, "getJsonVersion JSON exception:" + e.getLocalizedMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Saves the counters and both raw texts. The equal-version branch of compareVersion, the badge
     * methods, displayError and isErrorMessage all read these cached copies.
     */
    private void storeInFile() {
        if (editor != null) {
            editor.putString("show_forced_notification", getJsonVersion("show_forced_notification"));
            editor.putString("version", getJsonVersion("version"));
            editor.commit();
        }
        NotificationUtils.writeToFile("InfoJson", infoJson, context);
        NotificationUtils.writeToFile("MessageJson", messageJson, context);

    }


    /**
     * The order matters: the text is stored before compareVersion, which may start the message
     * request, and before checkForEOSDevices, which parses the same infoJson field.
     */
    @Override
    public void onInfoUpdate(String result) {
        Log.d("InfoJson", result);
        setInfoJson(result);
        saveApiTimeStamp();
        compareVersion(result);
        checkForEOSDevices();
    }

    /**
     * After a major version update the data is saved but displayed only if not shown yet;
     * otherwise it is saved and always displayed. A failure in either step is logged.
     */
    @Override
    public void onMessageUpdate(String message) {
        Log.d("MessageJson", message);
        setMessageJson(message);
        try {
            if (isMajorVersonUpdate) {
                storeInFile();
                if (!getIsShown()) {
                    displayNotification();
                }
            } else {
                storeInFile();
                displayNotification();
            }
        } catch (Exception e) {
            Log.e(TAG, "onMessageUpdate exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * The result is always a new list; devices with a null model number are dropped as well.
     */
    private List<Device> skipPassport(List<Device> deviceList) {
        List<Device> devices = new ArrayList<>();
        for (int i = 0; i < deviceList.size(); i++) {
            if (!deviceList.get(i).isKorraDevice() && !deviceList.get(i).isAvatarDevice() && deviceList.get(i).deviceType.modelNumber != null) {
                devices.add(deviceList.get(i));
            }

        }
        return devices;

    }

    private List<Device> skipMobileDevice(List<Device> deviceList) {
        List<Device> devices = new ArrayList<>();
        for (int i = 0; i < deviceList.size(); i++) {
            if (!deviceList.get(i).isSDCard() && deviceList.get(i).deviceType.modelNumber != null) {
                devices.add(deviceList.get(i));
            }
        }
        return devices;
    }


    /**
     * True when the cached message file has an "error" array; a parse error gives false.
     */
    public boolean isErrorMessage(){
        try {
            JSONObject messageObj = new JSONObject(NotificationUtils.readFromFile("MessageJson", context));
            return messageObj.has("error");
        }catch (JSONException e){
            Log.e(TAG, "isErrorMessage JSON exception:" + e.getLocalizedMessage());
           return false;
        }
    }

    /**
     * True only when the tapped model's flag was saved by badgeEolFlagUpdate and has not been
     * cleared by resetPref.
     */
    public boolean isEolBadgeShown(Device d){
        if (pref != null && pref.contains(d.deviceType.modelNumber)) {
            return pref.getBoolean(d.deviceType.modelNumber,false);
        }
        return false;
    }

    /**
     * A null argument is ignored, so the previous selection stays.
     */
    public void setSelectedDevice(Device d){
       if(d!=null) {
           selectedDevice = d;
       }
    }

    /**
     * Checks the selected device against the cached info file with the same non-EOL rule as
     * displayNotification; it gives false when nothing is selected or the file fails to parse.
     */
    public boolean isGodzillaDevice(){
        try {
            JSONObject info = new JSONObject(NotificationUtils.readFromFile("InfoJson", context));
            JSONArray releaseInfo = info.getJSONArray("devices_info");
            if(selectedDevice != null) {
                return deviceReleaseCheck(selectedDevice, releaseInfo);
            }
        }catch (JSONException e){
            Log.e(TAG,"isGodzillaDevice JSON exception:" +e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Both activity setters share one field, so the last registration wins.
     */
    public void setMyDeviceActivity(MyDeviceActivity activity){
         mCurrentActivity = activity;
    }

    public void setSplashActivity(SplashActivity activity){
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }


    /**
     * Logs the event with the applicable model numbers as one string in the list's toString form,
     * for example "[A, B]" for two models.
     */
    private void badgeClickEvent(String desc) {
        Map<String, String> params = new ArrayMap<>();
        String data = applicableModelNames.toString();
        params.put("ApplicableDeviceTypes", data);
        WDAnalytics.logEvent(desc, params);
    }

}
