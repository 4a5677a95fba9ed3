/*
 * Serves Fresco network fetches for thumbnails from files registered in advance. addFile maps a
 * Fresco URI to a WdFile. fetch looks that file up, opens its thumbnail stream through the
 * application's file manager and hands the stream to the callback. A URI with no registered file,
 * or whose stream can't be opened, is reported through onFailure, so addFile has to be called
 * before the fetch for that URI.
 */
package com.selrovik.wd2go.ui.thumbs;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.WdFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ThumbnailNetworkFetcher extends BaseNetworkFetcher {
    
    private static final String TAG = "ThumbnailNetworkFetcher";

	private WdFilesApplication mApplication;
	private Map<String, WdFile> mFileMap;
	
	public ThumbnailNetworkFetcher(WdFilesApplication application){
		mApplication = application;
	}

	@Override
	public FetchState createFetchState(Consumer consumer,
			ProducerContext context) {
		return new FetchState(consumer, context);
	}

	@Override
	public void fetch(FetchState state, NetworkFetcher.Callback callback) {
		String fresco_uri = state.getUri().toString();
		
		// remove, not get: each addFile serves exactly one fetch. A second fetch for the same URI
		// finds nothing and is reported as a failure.
		WdFile file = getFileMap().remove(fresco_uri);
		InputStream in = null;
		if(file !=null){
			in = mApplication.getWdFileManager().downloadThumbnailStream(file);
		}
		if(in == null){
			callback.onFailure(new IOException("No thumbnail stream for " + fresco_uri));
			return;
		}
		int size = 0;
				try {
					// available() only estimates the bytes that can be read; if it throws, the
					// size stays 0 and the stream is still handed on.
					size = in.available();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
	        
		try {
			callback.onResponse(in, size);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			callback.onFailure(e);
		} finally {
			// The stream is closed as soon as onResponse returns, so the consumer has to finish
			// reading inside that call.
			try {
				in.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Created on first use, by either addFile or fetch.
	 */
	private Map<String, WdFile> getFileMap(){
		if(mFileMap == null){
			mFileMap = new ArrayMap<>();
		}
		return mFileMap;
	}
	
	public void addFile(String uri, WdFile file){
		getFileMap().put(uri, file);
	}

}
