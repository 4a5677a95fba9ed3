package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent{
    private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);
    private WdFilesApplication mWdFilesApplication;
    private NetworkManager mNetworkManager;
    private GoogleDriveHttpClient httpClient;
    /**
     * Cached after the first successful lookup, so later calls return it without a request.
     */
    private String root_folder_id=null;

    private String getRootFolderId(Device device) throws ResponseException{
        WdHttpResponse response = null;
        try
        {
            int retry_times = 0;
            // retry_times runs 0 to 3, so at most four requests are made. Every failure on the
            // last pass throws, so the loop never ends with the id still unset.
            while(retry_times<=3)
            {
                try
                {
                    if(StringUtils.isEmpty(root_folder_id))
                    {
                        final String targetUrl = "https://www.googleapis.com/drive/v2/about";
                        HttpGet connect = new HttpGet(targetUrl);
                        HashMap<String, String> headers = new HashMap<String, String>();
                        // The device's deviceUserId is sent as the bearer token.
                        headers.put("Authorization", "Bearer "+device.deviceUserId);
                        response=httpClient.execute(connect, headers);
                        int statusCode=response.getStatusCode();
                        String result=response.getSimpleString();
                        if(response.isSuccess())
                        {
                            if(!StringUtils.isEmpty(result))
                            {
                                JSONObject connect_result=new JSONObject(result);
                                root_folder_id=connect_result.getString("rootFolderId");
                                // the next pass returns the id without counting a retry
                                continue;
                            }
                            else
                            {
                                throw new ResponseException(908);
                            }
                        }
                        else
                        {
                            // A 401 fails at once. Retrying with the same token cannot succeed.
                            if(statusCode==401)
                                throw new ResponseException(401,mWdFilesApplication.getString(R.string.access_denied));
                            else if(retry_times>=3)
                            {
                                throw new ResponseException(statusCode);
                            }
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                catch (ResponseException e)
                {
                    // This catch sits ahead of the generic one, so 401, 908 and final-status
                    // errors are rethrown unchanged instead of being retried or wrapped.
                    Log.e(TAG, "get root folder id responseException ",e);
                    throw e;
                }
                catch(SSLException e){
                    Throwable cause = e.getCause();
                    // A certificate failure whose message mentions the current time is reported as
                    // 909 with no retry, because repeating the request would fail the same way.
                    if(cause!=null && cause instanceof CertificateException){
                        String errorMsg = cause.getMessage();
                        if(!StringUtils.isEmpty(errorMsg) && errorMsg.toLowerCase(Locale.getDefault()).contains("current time")){
                            Log.e(TAG, "get root folder id SSLException ",e);
                            throw new ResponseException(909);
                        }
                    }
                    // Any other SSL failure is retried like a network error.
                    if(retry_times>=3)
                    {
                        throw new ResponseException(e);
                    }
                    else{
                        Log.e(TAG, "get root folder id SSLException retry time "+retry_times);
                    }
                }
                catch (SocketTimeoutException is) {
                    Log.e(TAG, "get root folder id SocketTimeoutException retry time "+retry_times);
                    if(retry_times>=3)
                    {
                        throw new ResponseException(is);
                    }
                }
                catch (SocketException se) {
                    Log.e(TAG, "get root folder idSocketException retry time "+retry_times);
                    if(retry_times>=3)
                    {
                        throw new ResponseException(se);
                    }
                }
                catch(ConnectTimeoutException cte){
                    Log.e(TAG, "get root folder id ConnectTimeoutException retry time "+retry_times);
                    if(retry_times>=3)
                    {
                        throw new ResponseException(cte);
                    }
                }
                catch (Exception e)
                {
                    // Anything else is retried until the last pass, for example a reply body
                    // lacking rootFolderId.
                    if(retry_times>=3)
                    {
                        Log.e(TAG, "get root folder id excetpion: ",e);
                        throw new ResponseException(e);
                    }
                    Log.e(TAG, "get root folder id Exception retry time "+retry_times);
                }
                // Reached only after a failed attempt. The success path skips it through the
                // continue above.
                retry_times++;
                try
                {
                    // Frees this attempt's response before the next request is made.
                    if (response != null)
                    {
                        response.release();
                    }
                }
                catch(Exception e){
                    Log.e(TAG,"release response exception "+e.getMessage());
                }
            }
        }
        finally
        {
            // Frees the last response on every exit, including the throws.
            try
            {
                if (response != null)
                {
                    response.release();
                }
            }
            catch(Exception e){
                Log.e(TAG,"release response exception "+e.getMessage());
            }
        }
        return root_folder_id;
    }
    @Override
    public ReleasableList<WdFile> getShares(WdFile wdFile)
            throws ResponseException {
        Device device = wdFile.getDevice();
        if(!doLogin(device)){
            return null;
        }
        // Pointing objectId at the drive root makes getFileList list the top level as the shares.
        wdFile.objectId = getRootFolderId(device);
        return getFileList(wdFile);
    }

    @Override
    public WdActivity parseAndGenerateSaveAs(WdFile wdFile,Map<String, String> params, String sdCardPath,
            AtomicBoolean isCancelled) throws ResponseException {
        // Returns null without any request when there is no file, no connectivity, no device or no
        // login.
        if(wdFile==null || !mNetworkManager.hasConnectivity()){
            return null;
        }else{
            Device device = wdFile.getDevice();
            if(device == null || !doLogin(device)){
                return null;
            }
        }

        // isCancelled is read after parsing, so it must not be null once the checks above pass.
        WdActivity saveAnsActivity = new GoogleDriverParserSaveAs (wdFile, isCancelled).parser();
        // A cancel that arrives during parsing discards the finished result.
        if (isCancelled.get())
            saveAnsActivity = null;

        return saveAnsActivity;
    }

    @Override
    public WdActivity parseAndGenerateClipped(WdFile wdFile,Map<String, String> params, AtomicBoolean isContinue, boolean isInOneDevice) throws ResponseException {
        //dummy
        return null;
    }

    /**
     * This is used to rename the target file/folder name to new name
     */
    @Override
    public void renameFile(WdActivity wdActivity) throws ResponseException {
        Device device = wdActivity.getDevice();
        if(!doLogin(device)){
            return;
        }
        final String newName = wdActivity.name;
        final String objectId = wdActivity.objectId;
        final String oldPath = wdActivity.fullPath;
        WdHttpResponse response = null;
        try {
            JSONObject renameJson =  new JSONObject();
            // Only the title is sent, so the PUT renames the item and leaves its other fields as
            // they are.
            renameJson.put("title", newName);
            final String targetUrl = "https://www.googleapis.com/drive/v2/files/" + objectId;
            HttpPut httpPut = new HttpPut(targetUrl);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer "+device.deviceUserId);
            headers.put("Content-Type", "application/json; charset=UTF-8");
            HttpEntity entity = new StringEntity(renameJson.toString(),"utf-8");
            httpPut.setEntity(entity);
            response=httpClient.execute(httpPut, headers);
            String result=response.getSimpleString();
            if(response.isSuccess()){
                // A success body that is not JSON or lacks "title" ends up as a ResponseException
                // even though the rename went through.
                JSONObject renameJonResult = new JSONObject(result);
                // Only folders clear cached ids under the old path, because a folder rename
                // changes the path of everything beneath it.
                if(wdActivity.isFolder){
                    cleanCachedObjectId(oldPath);
                }
                if(Log.DEBUG.get())Log.d(TAG, "rename file olderName: "+oldPath+" newName: "+renameJonResult.getString("title")+" successful");
            }else{
                Log.e(TAG, "rename failed result: "+result);
                throw new ResponseException(response.getStatusCode());
            }
        }catch(IOException ioe){
            // IOException and all other failures are both wrapped in ResponseException, so callers
            // see a single exception type.
            Log.e(TAG, "rename file fullPath:"+oldPath+",to newName: "+newName+",objectId: "+objectId+",exception "+ioe);
            throw new ResponseException(ioe);
        }catch(Exception e){
            Log.e(TAG, "rename file fullPath:"+oldPath+",to newName: "+newName+",objectId: "+objectId+",exception "+e);
            throw new ResponseException(e);
        }finally{
            try{
                if(response!=null){
                    response.release();
                }
            }catch(Exception ignoreException){}
        }
    }

}
