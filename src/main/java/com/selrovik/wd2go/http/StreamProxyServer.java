/*
 * Runs a local accept loop on a pool thread. start stores the file manager and submits serverTask
 * once. serverTask binds a ServerSocket to the configured port and hands each accepted connection
 * to a new StreamProxyProcessor on its own pool task, recording it in processors. stop cancels the
 * task and closes the server socket, which makes the blocked accept throw and ends the loop. The
 * loop's finally clears the shared file map and resets mServerSocket and mFuture under the
 * instance lock, so start can submit again.
 */
package com.selrovik.wd2go.http;

import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

public class StreamProxyServer {

    private static final String tag = Log.getTag(StreamProxyServer.class);
    private ServerSocket mServerSocket;
    private Future<?> mFuture;
    private int mPort;
    /**
     * Guarded by its own monitor; entries are added on each accept and removed only by
     * shutdownAllClient, so finished processors stay listed until then.
     */
    private final List<StreamProxyProcessor> processors = new ArrayList<StreamProxyProcessor>();
    private WdFileManager wdFileManager;


    public StreamProxyServer(int port) {
        mPort = port;
    }


    /**
     * Submits the task only when none is pending, but always replaces the file manager, which
     * later connections pick up because serverTask reads it on each accept.
     */
    public synchronized void start(WdFileManager wdFileManager2) {
        wdFileManager = wdFileManager2;
        if (mFuture == null) {
            mFuture = ThreadPool.excuteLongTask(serverTask);
        }
    }

    /**
     * Closing the server socket unblocks accept even if cancelling alone does not stop the thread.
     */
    public synchronized void stop() {
        if (mFuture != null) {
            mFuture.cancel(true);
        }
        try {
            if (mServerSocket != null && !mServerSocket.isClosed()) {
                mServerSocket.close();
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        mFuture = null;

    }

    /**
     * Clears each processor's running flag and drops it from the list; each processor closes its
     * own socket when its run ends.
     */
    public void shutdownAllClient() {
        try {
            synchronized (processors) {
                Iterator<StreamProxyProcessor> it = processors.iterator();
                while (it.hasNext()) {
                    StreamProxyProcessor process = it.next();
                    process.stop();
                    it.remove();
                }
            }
        } catch (Exception e) {
            Log.e(tag, "shutdown socket execption", e);
        }
    }


    private Runnable serverTask = new Runnable() {

        @Override
        public void run() {
            try {
                mServerSocket = new ServerSocket(mPort);
                if (Log.DEBUG.get()) Log.d(tag, ">>> Start " + mServerSocket.getLocalSocketAddress());
                // The loop ends on interrupt or on the first IOException, including the one raised
                // when stop closes the server socket.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Socket socket = mServerSocket.accept();
                        if (Log.DEBUG.get())
                            Log.i(tag, "accepted a socket: " + socket.getInetAddress().getHostAddress() + "/" + socket.getPort());
                        if (socket != null) {
                            StreamProxyProcessor processor = new StreamProxyProcessor(socket, wdFileManager);
                            synchronized (processors) {
                                processors.add(processor);
                            }
                            ThreadPool.excuteLongTask(processor);
                        }
                    } catch (IOException e) {
                        Log.w(tag, e.getMessage());
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            } finally {
                StreamProxyProcessor.fileMap.clear();
                if (mServerSocket != null && !mServerSocket.isClosed()) {
                    try {
                        mServerSocket.close();
                    } catch (IOException e) {
                        Log.e(tag, "", e);
                    }
                }
                // Resetting under the instance lock keeps this from interleaving with start or
                // stop.
                synchronized (StreamProxyServer.this) {
                    mServerSocket = null;
                    mFuture = null;
                }
            }
        }
    };


    public boolean isStreamProxyRunning() {
        // Copied to a local so the null check and isCancelled see the same reference.
        Future<?> future = mFuture;
        return future != null ? !future.isCancelled() : false;
    }
}
