/*
 * Fetches JSON text with HTTPS GET requests to a settable base URL on a background AsyncTask and
 * hands the body to an UpdateApiResult callback. versionTask and messageTask each start a fresh
 * task tagged with a type string. The task makes up to three attempts, and on an HTTP 200 it reads
 * the whole body, sends it to onInfoUpdate or onMessageUpdate according to that tag, and stops.
 * The callback runs inside doInBackground, so it runs on the worker thread. baseUrl is read when a
 * task starts, so setBaseUrl only affects tasks started after it.
 */
package com.selrovik.wd2go.notification;

import android.os.AsyncTask;

import com.selrovik.wd2go.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NotificationNetworkManager {
    private static final String TAG = Log.getTag(NotificationNetworkManager.class);
    /**
     * Receives the fetched body; its methods are called from the worker thread.
     */
    UpdateApiResult updateApiResult;
    String baseUrl;
    /**
     * Upper bound on attempts per task; each loop pass in doInBackground is one full HTTPS
     * request.
     */
    int RETRY_TIMES = 3;
    private final int SUCCESS = 200;
    /**
     * Timeouts in milliseconds (15 s read, 30 s connect), applied anew to each attempt.
     */
    private int CONN_READ_TIMEOUT = 15*1000;
    private int CONN_TIMEOUT = 30 * 1000;


    public NotificationNetworkManager(String url, UpdateApiResult updateApiResult) {
        this.baseUrl = url;
        this.updateApiResult = updateApiResult;
    }


    public void versionTask() {
        RestApiAsyncTask apiTask = new RestApiAsyncTask("InfoJson");
        try{
            // A failure to start the task is logged here rather than thrown to the caller.
            apiTask.execute(baseUrl);
        } catch (Exception e) {
          Log.e(TAG, "versionTask exception:" +  e.getLocalizedMessage());
        }
    }

    public void messageTask() {
        RestApiAsyncTask apiTask = new RestApiAsyncTask("MessageJson");
        try{
            apiTask.execute(baseUrl);
        } catch (Exception e) {
            Log.e(TAG, "messageTask exception:" +  e.getLocalizedMessage());
        }
    }


    /**
     * Single-use task: the first parameter is the URL, and the result is the body or null. The url
     * and conn fields are reassigned on every attempt.
     */
    private class RestApiAsyncTask extends AsyncTask<String, String, String>
    {

        URL url = null;
        HttpsURLConnection conn;
        String jsonType =null;
        RestApiAsyncTask( String jsonType){
            this.jsonType = jsonType;

        }

        @Override
        protected String doInBackground(String... params) {

            String response  =  null;
            for(int index=0; index < RETRY_TIMES; index++) {

                try{

                     this.url = new URL(params[0]);
                     Log.d("RestApiURL", String.valueOf(url));
                     // A URL that is not HTTPS fails this cast; the catch below handles that like
                     // any other failure.
                     conn = (HttpsURLConnection)this.url.openConnection();
                     conn.setReadTimeout(CONN_READ_TIMEOUT);
                     conn.setConnectTimeout(CONN_TIMEOUT);
                     conn.setRequestProperty("Content-Type", "application/json");
                     conn.setRequestMethod("GET");
                     // This call sends the request; only 200 counts as success, and any other code
                     // leads to another attempt.
                     int responseCode = conn.getResponseCode();
                     if(responseCode == SUCCESS) {
                         InputStream is =  conn.getInputStream();
                         BufferedReader  reader = new BufferedReader(new InputStreamReader(is));
                         StringBuilder  builder = new StringBuilder();
                         String body;
                         // readLine drops line terminators, so the body is joined into one line
                         // with no newlines.
                         while((body=reader.readLine())!=null){
                             builder.append(body);
                         }
                         response  = builder.toString();
                         // A tag other than these two still reads the body but calls no callback.
                         if(jsonType.equals("InfoJson")) {
                             updateApiResult.onInfoUpdate(response);
                         } else if(jsonType.equals("MessageJson")) {
                             updateApiResult.onMessageUpdate(response);
                         }
                         break;
                     } else {
                         if (index < RETRY_TIMES) {
                             continue;
                         } else {
                             break;
                         }
                     }
                } catch (Exception e) {
                    // Failures on earlier attempts are retried silently; with three attempts,
                    // indexes 0 and 1 continue and only index 2 logs and stops.
                    if (index < RETRY_TIMES - 1) {
                        continue;
                    } else {
                        Log.e(TAG, "RestApiAsyncTask exception:" +  e.getLocalizedMessage());
                        break;
                    }
                } finally {
                    // Runs on continue and break as well, so each attempt's connection is released
                    // before the next one.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            // Null unless some attempt returned 200.
            return response;
        }
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }


    interface  UpdateApiResult {
        void onInfoUpdate(String jsonStr);
        void onMessageUpdate(String jsonStr);
    }

}
