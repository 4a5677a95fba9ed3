/*
 * Asks the media scanner to index one path, labeled with the image/jpg MIME type, and disconnects
 * once the scan ends. The constructor only creates the connection and scanFile connects it. The
 * scan request itself is sent from onMediaScannerConnected.
 */
package com.selrovik.wd2go.util;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanUtility {
    private static final String tag = "MediaScanUtility";
    
    private Activity activity;
    private MediaScannerConnection mConnection;
    
    public MediaScanUtility(String path, Activity activity){
        
        this.activity = activity;
        
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient(){

            @Override
            public void onMediaScannerConnected() {
                // A null path, or any error while requesting the scan, disconnects without
                // scanning.
                if (mConnection != null) {
                    try {
                        if (path != null)
                        {
                            mConnection.scanFile(path, "image/jpg");
                        }
                        else
                        {
                            shutdown("");
                        }
                    }
                    catch(Exception e) {
                        Log.e(tag, "MediaScanUtility", e);
                        shutdown("");
                    }
                }
                
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // uri is null when the scan failed
                shutdown(String.valueOf(uri));
            }
            
            // String.valueOf above turns a null uri into "null", so uri.toString() here does not
            // throw after a failed scan. Clearing mConnection means repeated calls disconnect only
            // once.
            public void shutdown(String uri)
            {
                Log.i(tag, uri.toString() + " is scanned by MediaScanner");

                if(mConnection != null)
                {
                    mConnection.disconnect();
                    mConnection = null;
                }
            }
            
        };
        
        mConnection = new MediaScannerConnection(this.activity, client);
    }
    
    public void scanFile() {
        mConnection.connect();
    }

}
