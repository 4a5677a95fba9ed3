/*
 * Downloads a remote file through a local HTTP endpoint on port 9999 into a local file, resuming
 * with Range requests. downloadFile issues repeated GETs. Each GET continues at the byte offset
 * reached so far and writes at that offset in the file. The loop ends when the file's reported
 * size is reached, when a request returns no bytes, or when the listener clears its download flag.
 */
package com.selrovik.wd2go.http;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.DownloadListener;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class StreamProxyClient {

	private static final String tag = Log.getTag(StreamProxyClient.class);

	private WdHttpClient mHttpClient;

	public StreamProxyClient(WdHttpClient httpClient) {
		this.mHttpClient = httpClient;
	}

	public void downloadFile(WdFile file, File localFile, DownloadListener listener) throws ResponseException {
		long totalSize = file.size;
		long currentSize = 0;

		String url;

		try {
			// The path is URL-encoded; an encoding failure ends the download with a
			// ResponseException of status 0.
			url = "http://127.0.0.1:9999" + UrlConstant.encodePath(file.fullPath);
		} catch (UnsupportedEncodingException e) {
			Log.e(tag, e.getMessage(), e);
			throw new ResponseException(0);
		}

		while ((currentSize < totalSize)) {
			long received = downloadFile(url, localFile, currentSize, listener, true);
			currentSize += received;
			// Stopping on zero bytes keeps a short server reply from looping forever; e.g. size
			// 10000 with 6000 received leads to a second request from offset 6000.
			if (received <= 0 || (listener != null && !listener.isDownloadFlag())) {
				break;
			}
			Log.DEBUG.get();
		}
	}

	private long downloadFile(String myUrl, File desFile, long currentSize, DownloadListener listener, boolean bAuth) throws ResponseException {
		BufferedInputStream is = null;
		RandomAccessFile outputStream = null;

		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Accept-Ranges", "bytes");
			// Range goes only on resumed requests; at offset 6000 it reads "bytes=6000-", asking
			// for everything from there on.
			if (currentSize > 0) {
				headers.put("Range", "bytes=" + currentSize + "-");
			}
			WdHttpResponse httpResponse = mHttpClient.executeGet(myUrl, null, headers, bAuth);
			httpResponse.getAndCheckStatusCode(null);

			is = new BufferedInputStream(httpResponse.getInputStream());
			outputStream = new RandomAccessFile(desFile, "rw");
			// Opening with "rw" keeps earlier bytes, and seeking to currentSize places resumed
			// data right after them.
			outputStream.seek(currentSize);

			byte[] buffer = new byte[1024 * 4];
			int receivedCount = 0;
			// bytes received during this call
			long size = 0;
			boolean bWriting = true;

			// The read runs before bWriting is tested, so after the flag clears, one further
			// buffer is read and not written.
			while ((receivedCount = is.read(buffer)) >= 0 && bWriting) {
				if (receivedCount > 0) {
					outputStream.write(buffer, 0, receivedCount);
					size += receivedCount;
					if (listener != null) {
						bWriting = listener.isDownloadFlag();
						// onProgress gets the bytes from this call only, not the total including
						// earlier passes.
						listener.onProgress(size);
					}
				}
			}

			return size;
		} catch (IOException e) {
			Log.e(tag, "writeFile", e);
			// Any IO failure, on the network or the local file, becomes a LOCAL_IO_EXCEPTION
			// status.
			throw new ResponseException(GlobalConstant.StatusCodeConstant.LOCAL_IO_EXCEPTION);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		}
	}
}
