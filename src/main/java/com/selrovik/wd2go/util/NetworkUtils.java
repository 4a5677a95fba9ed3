/*
 * Static network helpers: a TCP reachability probe, readers for the status and body of an Apache
 * HttpClient response, and the decision whether a video is streamed through a proxy. Wi-Fi and
 * cellular state come from ConnectivityManager in checkNetworkStatus, which hasWiFi reads. The
 * proxy check uses ConnectivityUtils instead.
 */
package com.selrovik.wd2go.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.selrovik.android.domain.util.ConnectivityUtils;
import com.selrovik.wd2go.model.DatabaseBean;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {

    private static final String TAG = Log.getTag(NetworkUtils.class);

    private static final String DEFAULT_ENCODE = "UTF-8";

    private NetworkUtils() {

    }

    /**
     * Opens a plain socket with a 10-second connect timeout and closes it right away. true means
     * the connect finished. Any failure, such as an unknown host or a timeout, is logged as a
     * warning and gives false.
     */
    public static boolean access(String host, int port) {
        boolean ret = false;
        Socket so = null;
        try {
            so = new Socket();
            so.connect(new InetSocketAddress(host, port), 10 * 1000);
            ret = so.isConnected();
            if (Log.DEBUG.get()) {
                Log.d(TAG, host + ":" + port + " >>> " + ret);
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        } finally {
            if (so != null) {
                try {
                    so.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }
        return ret;
    }
    
	public static int getStatusCode(HttpResponse resp) {
        StatusLine statusLine = resp.getStatusLine();
        return statusLine.getStatusCode();
    }

    /**
     * Reads the whole entity body as text, line by line, and ends every line with '\n', the last
     * one included. CRLF endings therefore become LF, and a non-empty body gains a trailing
     * newline. Returns null when reading throws IOException or IllegalStateException.
     */
    public static String getSimpleString(HttpResponse resp) {

        String ret = null;

        BufferedReader reader = null;

        try {
            final HttpEntity entity = resp.getEntity();

            // get content charset
            String contentEncoding = DEFAULT_ENCODE;
            // The charset name comes from the entity's content-type header and defaults to
            // UTF-8 when the header names none.
            String charset = EntityUtils.getContentCharSet(entity);
            if (charset != null) {
                contentEncoding = charset;
            }

            InputStream is = entity.getContent();

            // If the reader cannot be built, for example because the charset name is unsupported,
            // the raw stream is closed here, since the finally block closes only reader.
            try {
                reader = new BufferedReader(new InputStreamReader(is, contentEncoding));
            } catch (IOException e) {
                is.close();
                throw e;
            }
            StringBuilder builder = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }

            ret = builder.toString();
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        return ret;
    }
    
    /**
     * True only when the item is a WdFile or WdActivity that is not yet downloaded and has a
     * device, that device reports isKorraDevice or isAvatarDevice, and the phone is on Wi-Fi and
     * cellular at once. Every other case returns false, including other DatabaseBean types and
     * null.
     */
    public static boolean shouldUseStreamingProxyForVideo(final Context context, final DatabaseBean file) {
        
        boolean useProxy = false;
        boolean isFileDownLoaded = false;
        Device device = null;
        if (file instanceof WdFile)
        {
            WdFile wdFile = ((WdFile) file);
            isFileDownLoaded = wdFile.isFileDownLoaded();
            device = wdFile.getDevice();
        }
        else if (file instanceof WdActivity)
        {
            WdActivity a = ((WdActivity) file);
            isFileDownLoaded = a.isFileDownloaded();
            device = a.getDevice();
        }
        else
        {
            return false;
        }

        if (!isFileDownLoaded && device != null)
        {
            if (device.isKorraDevice() || device.isAvatarDevice())
            {
                if (ConnectivityUtils.isConnectedToBothWiFiAndCellular(context))
                {
                    useProxy = true;
                }
            }
        }
        
        return useProxy;
    }
    
    /**
     * Below Lollipop checkNetworkStatus reports nothing, so this returns false there whatever the
     * connection.
     */
    public static boolean hasWiFi(final Context context) {
        return checkNetworkStatus(context)[0];
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean[] checkNetworkStatus(final Context context) {
        boolean isWiFiConnected = false;
        boolean isCellularConnected = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityService = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : connectivityService.getAllNetworks()) {
                final NetworkInfo networkInfo = connectivityService.getNetworkInfo(network);
                if (networkInfo == null) {
                    continue;
                }
                final int networkType = networkInfo.getType();
                if (ConnectivityManager.TYPE_WIFI == networkType && networkInfo.isConnectedOrConnecting()) {
                    isWiFiConnected = true;
                } else if (networkType == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnectedOrConnecting()) {
                    isCellularConnected = true;
                }

                if (isWiFiConnected && isCellularConnected) {
                    break;
                }
            }
        }
        return new boolean[] { isWiFiConnected, isCellularConnected };
    }
}
