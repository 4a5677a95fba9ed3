/*
 * Searches a device's metadata database over HTTP and turns the JSON reply into a list of
 * WdFileMedia entries. Both public search methods pass their arguments to searchFiles. searchFiles
 * builds the query URL through CreateSearchUrl inside a RetryTask, which supplies the LAN URL and
 * HTTP client, and then appends the device credentials. It parses folder entries before file
 * entries. Failure paths yield an empty or partly filled list rather than an exception, and a
 * response, when one exists, is reported to analytics and released once per call.
 */
package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;

import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.analytics.WDAnalytics;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.SearchAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds no instance fields; the network manager, database agent and RetryTask support used below
 * come from Orion35GDeviceAgentImpl.
 */
public class SearchAgentImpl extends Orion35GDeviceAgentImpl implements SearchAgent {

    private static final String tag = Log.getTag(SearchAgentImpl.class);

    public SearchAgentImpl(WdFilesApplication application) {
        super(application);
    }

    /**
     * By Default constructor
     */
    public SearchAgentImpl() {
        super();
    }
    /**
     * Searches by name with no date filter. Because of argument positions, the caller's order
     * fills searchFiles' orderBy slot and becomes the URL's order parameter. The caller's orderBy
     * fills the fileFilter slot and is appended verbatim after an ampersand, and order_by is left
     * out.
     */
    @Override
    public ReleasableList<WdFileMedia> searchByKeyword(Device device,
            String rootDir, String category, int limit, String name,
            String order, String orderBy, int rowOffset, boolean isDir) {

        return searchFiles(device, rootDir, category, "search_name", name,
                null, order, null, null, orderBy, rowOffset, isDir);
    }

    /**
     * Same name search plus date_year and date_month filters. Here order and orderBy keep their
     * own slots, so order is sent as order_by and orderBy as order, and no file filter is added.
     */
    @Override
    public ReleasableList<WdFileMedia> searchByKeywordAndDate(Device device,
            String rootDir, String category, int limit, String name,
            String year, String month, String order, String orderBy,
            int rowOffset, boolean isDir) {

        return searchFiles(device, rootDir, category, "search_name", name,
                order, orderBy, year, month, null, rowOffset, isDir);
    }

    private String CreateSearchUrl(String lanUrl, String rootDir,
            String category, String searchBy,
            String order, String orderBy, String year, String month,
            String fileFilter, String rowOffset, boolean isDir) {
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(lanUrl + "/api/1.0/rest/metadb_info"
                    + UrlConstant.encodePath(rootDir) + "?format=json");

            if (!StringUtils.isEmpty(category)) {
                sbUrl.append("&category=" + category);
            }

            if (!StringUtils.isEmpty(searchBy)) {
                sbUrl.append("&" + searchBy);
            }

            if (!StringUtils.isEmpty(orderBy)) {
                sbUrl.append("&order=" + orderBy);
            }

            if (!StringUtils.isEmpty(year)) {
                sbUrl.append("&date_year=" + year);
            }
            if (!StringUtils.isEmpty(month)) {
                sbUrl.append("&date_month=" + month);
            }
            if (!StringUtils.isEmpty(fileFilter)) {
                sbUrl.append("&" + fileFilter);
            }
            if (!StringUtils.isEmpty(order)) {
                sbUrl.append("&order_by=" + order);
            }
            // The same offset pages both files and directories; searchFiles passes String.valueOf
            // of an int, so the value is never blank.
            if (!StringUtils.isEmpty(rowOffset)) {
                sbUrl.append("&file_row_offset=" + rowOffset);
            }
            if (!StringUtils.isEmpty(rowOffset)) {
                sbUrl.append("&dir_row_offset=" + rowOffset);
            }

            // dirs is sent explicitly as either true or false on every URL.
            if (isDir == true) {
                sbUrl.append("&dirs=true");
            } else {
                sbUrl.append("&dirs=false");
            }

            return sbUrl.toString();
        } catch (Exception e) {
            return null;
        }

    }
    /**
     * Returns the list it creates on every path, including failures; entries added before a parse
     * error stay in it.
     */
    private ReleasableList<WdFileMedia> searchFiles(Device device,
            final String rootDir, final String category, final String searchBy,
            final String searchByValue, final String order,
            final String orderBy, final String year, final String month,
            final String fileFilter, final int rowOffset, final boolean isDir) {     
        ReleasableList<WdFileMedia> files = new OrionDeviceAgent.ArrayReleasableList<WdFileMedia>(
                "/");
        // A null device, or a network manager reporting no connectivity, ends the call before any
        // request; with no network manager the connectivity check is skipped.
        if (device == null) {
            return files;
        }

        if (mNetworkManager != null && !mNetworkManager.hasConnectivity()) {
            return files;
        }

        WdHttpResponse response = null;
        // Collects analytics fields across both blocks: the catch adds the failure class name and
        // the finally adds the status code.
        Map<String, String> stringMap = new HashMap<String, String>();
        try {
            if (mNetworkManager != null) {
                setNetworkManager(mNetworkManager);
            }
            
            response = new AbstractOrionDeviceAgent.RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient httpClient,
                        final Device d, String lanUrl,
                        boolean authenticatedSessionRequired)
                        throws IOException {

                    // Missing credentials produce a null response, which leads to an empty list
                    // and no analytics event.
                    if (d.deviceUserId == null || d.deviceUserAuth == null) {
                        return null;
                    }
                    
                    // Only the search value is URL-encoded as UTF-8; e.g. search_name with value
                    // my file gives search_name=my+file.
                    String sSearch = searchBy + "="
                            + URLEncoder.encode(searchByValue, "UTF-8");

                    String sUrl = CreateSearchUrl(lanUrl, rootDir, category,
                            sSearch, order, orderBy, year, month, fileFilter,
                            String.valueOf(rowOffset), isDir);

                    if (StringUtils.isEmpty(sUrl)) {
                        return null;
                    }

                    sUrl = UrlConstant.appendAuth(sUrl, d.deviceUserId,
                            d.deviceUserAuth);
                    return httpClient.executeGet(sUrl, null,
                            authenticatedSessionRequired);
                }
            }.execute();

            // A null response also skips analytics, because the finally block only acts on a
            // non-null response.
            if (response == null) {
                return files;
            }
           
            // A non-success reply leaves the list empty, but its status code is still sent to
            // analytics.
            if (response.isSuccess()) {

                String jsonString = response.getSimpleString();
                if (TextUtils.isEmpty(jsonString)) {
                    Log.w(tag, "JSON string is null!");
                    return files;
                }
                if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + jsonString);
                }
                JSONObject jObjTemp = new JSONObject(jsonString);
                // getJSONObject throws when metadb_info is missing, so that case ends in the catch
                // block with an empty list.
                JSONObject DirsObject = jObjTemp.getJSONObject("metadb_info");
                if (DirsObject != null) {
                    boolean bIsDir = DirsObject.has("dir");
                    boolean bIsDirs = DirsObject.has("dirs");
                    // When both keys exist, dir is read and dirs is ignored.
                    if (bIsDir || bIsDirs) {
                        
                        String dir = "dirs";
                        
                        if (bIsDir) {
                            dir = "dir";
                        }
                        
                        JSONArray arrFilesAndFolders = DirsObject
                                .getJSONArray(dir);
                        if (arrFilesAndFolders != null) {

                            for (int j = 0; j < arrFilesAndFolders.length(); j++) {

                                JSONObject jsonObject = arrFilesAndFolders
                                        .getJSONObject(j);

                                // getBoolean throws if deleted is absent, aborting the rest of the
                                // parse, though entries already added are kept.
                                if (jsonObject.getBoolean("deleted")) {
                                    continue;
                                }
                                
                                String path = jsonObject.getString("path");
                                // Folders with an empty path fall back to /Public, so an empty
                                // path and name Photos give fullPath /Public/Photos; file entries
                                // get no such fallback.
                                if (path == null || path.length() <= 0) {
                                    path = "/Public";
                                }
                                String name = jsonObject.getString("name");
                                long modifiedDate = jsonObject
                                        .optLong("modified");

                                WdFileMedia folderMedia = new WdFileMedia();
                                // Entries with an empty name are dropped; optLong yields 0 when
                                // modified is absent.
                                if (!StringUtils.isEmpty(name)) {
                                    folderMedia.isFolder = true;

                                    folderMedia.fullPath = path
                                            + "/"
                                            + name;
                                    folderMedia.name = name;
                                    folderMedia.modifiedDate = modifiedDate;
                                    folderMedia.setDevice(device);
                                    folderMedia.setDatabaseAgent(mDatabaseAgent);

                                    files.add(folderMedia);
                                }
                            }
                        }
                    }
                    
                    // Files are read after folders, so within one call every folder precedes every
                    // file in the returned list.
                    if (DirsObject.has("files")) {

                        JSONArray arrFilesAndFolders = DirsObject
                                .getJSONArray("files");
                        
                        if (arrFilesAndFolders != null) {

                            for (int j = 0; j < arrFilesAndFolders.length(); j++) {
                                
                                JSONObject jsonObject = arrFilesAndFolders
                                        .getJSONObject(j);
                                
                                if (jsonObject.getBoolean("deleted")) {
                                    continue;
                                }
                                
                                // Files path.
                                String path = jsonObject.getString("path");
                                // Name
                                String name = jsonObject.getString("name");
                                
                                String mediaType = jsonObject
                                        .getString("media_type");
                                long fileSize = jsonObject.optLong("size");
                                long modifiedDate = jsonObject
                                        .optLong("modified");

                                WdFileMedia fileMedia = new WdFileMedia();
                                // The server's media_type is kept only when MimeTypeUtils finds no
                                // MIME type for the full path.
                                fileMedia.setMediaType(mediaType);
                                String mimeType = null;
                                if (!StringUtils.isEmpty(name)) {
                                    fileMedia.isFolder = false;
                                    fileMedia.fullPath = path
                                            + "/"
                                            + name;
                                    fileMedia.name = name;
                                    fileMedia.size = fileSize;
                                    fileMedia.modifiedDate = modifiedDate;
                                    // Duration is set only when the entry carries one.
                                    if (jsonObject.has("duration")) {
                                        String duration = jsonObject
                                                .getString("duration");
                                        fileMedia.setDuration(duration);
                                    }
                                    
                                    mimeType = MimeTypeUtils.getMimeType(fileMedia
                                            .fullPath);
                                    // A known MIME type replaces the server value with audio,
                                    // video or image, or with an empty string for any other type.
                                    if (StringUtils.isEmpty(mimeType) == false) {
                                        if (MimeTypeUtils.isAudio(mimeType)) {
                                            fileMedia
                                                    .setMediaType("audio");
                                        } else if (MimeTypeUtils
                                                .isVideo(mimeType)) {
                                            fileMedia
                                                    .setMediaType("video");
                                        } else if (MimeTypeUtils
                                                .isImage(mimeType)) {
                                            fileMedia
                                                    .setMediaType("image");
                                        } else {
                                            fileMedia.setMediaType("");
                                        }
                                    }
                                    
                                    fileMedia.setDevice(device);
                                    fileMedia.setDatabaseAgent(mDatabaseAgent);

                                    files.add(fileMedia);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including JSON errors, is logged and its class name recorded; the
            // list built so far is still returned.
            Log.w(tag, "Failed to get  getFolders" + e.getMessage());
            stringMap.put("SearchResultFailure", e.getClass()
                    .getName());
        } finally {
            // The status code is read for analytics before the response is released.
            if (response != null) {
                stringMap.put("SearchResultsResponseCode",
                        String.valueOf(response.getStatusCode()));
                fireAnalyticsForSearchResult(device, stringMap);
                response.release();
            }
        }

        return files;
    }
    
    /**
     * No event is logged for a null device or one whose isPassportDevice returns true.
     */
    private void fireAnalyticsForSearchResult(final Device device, Map<String, String> stringMap) {
        if (device != null && !device.isPassportDevice() ) {
            WDAnalytics.logEvent("SearchResult", stringMap);
        }
    }
}
