/*
 * Times operations and records them as comma-separated lines in a buffer shared by every instance.
 * The first constructor settles a global enable flag; a begin variant records the start, and the
 * matching end computes milliseconds, logs runs over 500 ms, and passes "prefix,start,ms,extra" to
 * writeToCacheOrFile. That method batches lines in cacheBuffer and hands each drained batch to a
 * ThreadPool short task that calls flushToFile. The static enable flag, cacheBuffer and writeCount
 * are shared across threads, with the buffer and count guarded by the buffer's own lock.
 */
package com.selrovik.wd2go.util;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StopWatch {
    private static final String TAG = Log.getTag(StopWatch.class);
    private static final String SDCARD_WDMYCLOUD = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Read by the constructor only while the enable flag is still null; once the flag is set,
     * changing this has no effect.
     */
    public static String appStopWatch = "true";

    /**
     * Stays null until a StopWatch is constructed or setEnableStopWatch is called. The static
     * methods treat null as disabled.
     */
    private static Boolean ENABLE_PERFORMANCE_LOGGING = null;
    /**
     * Batch size before a hand-off. The static block multiplies it by a random factor in [1, 2)
     * and the compound assignment truncates to int, so it ends between 20 and 39; cacheBuffer,
     * declared after the block, is sized with the scaled value.
     */
    private static int MAX_WRITE = 20;
    private static int MAX_STOPWATCH_FILE_COUNT = 5;
    static {
        MAX_WRITE *= Math.random() + 1;
    }

    private static SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    public static StringBuffer cacheBuffer = new StringBuffer(MAX_WRITE);
    public static int writeCount = 0;

    private String extraProperties;

    /**
     * The first instance decides the global flag: true if appStopWatch is "true", otherwise the
     * finally block sets false. Later constructors leave it alone, and only setEnableStopWatch
     * changes it after that.
     */
    public StopWatch(String prefix) {
        if (prefix != null) {
            this.prefix = prefix.trim();
        }
        try {
            if (ENABLE_PERFORMANCE_LOGGING == null && "true".equals(appStopWatch)) {
                ENABLE_PERFORMANCE_LOGGING = new Boolean(true);
            }
        } finally {
            if (ENABLE_PERFORMANCE_LOGGING == null) {
                ENABLE_PERFORMANCE_LOGGING = new Boolean(false);
            }
        }
    }

    public static void setEnableStopWatch(boolean enable) {
        ENABLE_PERFORMANCE_LOGGING = enable;
    }

    public static boolean getEnableStopWatch() {
        return Boolean.TRUE.equals(ENABLE_PERFORMANCE_LOGGING);
    }

    private long startTimeNano = 0;
    private long stopTimeNano = 0;
    private long elapsedTime = 0;
    private boolean running = false;
    private boolean withArgument;
    private String prefix = "";
    private Date startTime;

    /**
     * begin() pairs with end() and end(String); the begin variants that take times pair with
     * end(long). A mismatched end returns early, leaving the watch running and nothing recorded.
     */
    public void begin() {
        if (!ENABLE_PERFORMANCE_LOGGING) {
            return;
        }
        withArgument = false;
        startTime = new Date();
        startTimeNano = System.nanoTime();
        elapsedTime = 0;
        running = true;
    }

    public void begin(long startTime) {
        if (!ENABLE_PERFORMANCE_LOGGING) {
            return;
        }
        withArgument = true;
        this.startTime = new Date();
        this.startTimeNano = startTime;
        running = true;
        elapsedTime = 0;
    }

    /**
     * ms is the wall-clock time for the CSV time column and nanoSeconds the base for elapsed time,
     * so the caller's end(long) must pass a value on the same clock as nanoSeconds.
     */
    public void begin(long ms, long nanoSeconds) {
        if (!ENABLE_PERFORMANCE_LOGGING) {
            return;
        }
        withArgument = true;
        this.startTime = new Date(ms);
        this.startTimeNano = nanoSeconds;
        running = true;
        elapsedTime = 0;
    }

    public void end() {
        if (!ENABLE_PERFORMANCE_LOGGING) {
            return;
        }
        if (withArgument) return;
        doEnd(System.nanoTime());
    }

    public void end(String properties) {
        if (!ENABLE_PERFORMANCE_LOGGING) {
            return;
        }
        extraProperties = properties;
        end();
    }

    public void end(long eTime) {
        if (!ENABLE_PERFORMANCE_LOGGING) {
            return;
        }
        if (!withArgument) return;
        doEnd(eTime);
    }

    /**
     * Stores extraProperties before any enable check; end(long) then decides whether anything is
     * recorded.
     */
    public void end(long eTime, String properties) {
        extraProperties = properties;
        end(eTime);
    }

    /**
     * Marks the stop and computes milliseconds. For a non-empty prefix it queues the line
     * "prefix,MM-dd HH:mm:ss,ms,extra", then clears extraProperties so the next run does not reuse
     * it. Any error is swallowed.
     */
    private void doEnd(long eTime) {
        try {
            this.stopTimeNano = eTime;
            running = false;
            long eTimeMs = getElapsedTime();
            // With a start of 1,000,000,000 ns and a stop of 1,750,000,000 ns this is 750, logged
            // as ">> END_" plus prefix, " -- : " and 750.
            if (eTimeMs > 500) {
                String debugText = prefix + " -- : " + eTimeMs;
                Log.i(TAG, ">> END_" + debugText);
            }

            if (prefix == null || prefix.length() == 0) {
                return;
            }

            if (startTime == null) {
                startTime = new Date();
            }

            StringBuffer sb = new StringBuffer(prefix).append(",")
                    .append(getStartTime()).append(",").append(eTimeMs).append(",")
                    .append(extraProperties == null ? "" : extraProperties);
            extraProperties = null;
            writeToCacheOrFile(sb.toString());
        } catch (Exception e) {
        }
    }

    /**
     * After a stop, the nanosecond difference is divided by 1,000,000 once and cached; each begin
     * resets the cache to 0. A run under 1 ms stays 0 and is just recomputed on the next call.
     */
    public long getElapsedTime() {
        if (running) {
            return System.nanoTime() - startTimeNano;
        } else if (elapsedTime == 0) {
            elapsedTime = (stopTimeNano - startTimeNano) / (1000 * 1000);
        }
        return elapsedTime;
    }

    public long getElapsedTimeSecs() {
        return getElapsedTime();
    }

    public static String getDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(new Date());
    }

    public String getStartTime() {
        // SimpleDateFormat is not thread-safe, so the shared instance is locked while formatting.
        synchronized (simpleTimeFormat) {
            return simpleTimeFormat.format(startTime);
        }
    }

    /**
     * Always forces, so every call through here hands off the whole buffer at once.
     */
    public static void writeToCacheOrFile(String info) {
        writeToCacheOrFile(info, true);
    }

    /**
     * Lines collect in cacheBuffer and are handed off once writeCount exceeds MAX_WRITE, or at
     * once when force is true; with force, even null info drains whatever is buffered. The
     * snapshot is taken and the buffer cleared under the lock, while the write runs on a
     * ThreadPool task outside it.
     */
    public static void writeToCacheOrFile(String info, boolean force) {
        if (!getEnableStopWatch()) {
            return;
        }

        if (!force && (info == null || info.length() == 0)) {
            return;
        }

        String pendingInfo = null;

        synchronized (cacheBuffer) {
            if (info != null) {
                cacheBuffer.append(info)
                        .append('\n');
                ++writeCount;
            }
            if (writeCount > MAX_WRITE || force) {
                try {
                    pendingInfo = cacheBuffer.toString();
                    cacheBuffer.delete(0, cacheBuffer.length());
                    writeCount = 0;
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }

        if (pendingInfo == null) return;
        final String fileInfo = pendingInfo;
        ThreadPool.excuteShortTask(new Runnable() {
            @Override
            public void run() {
                try {
                    flushToFile(fileInfo);
                } catch (IOException e) {
                    Log.w(TAG, "flushToFile", e);
                    // On IOException the whole batch is appended back and counted as a single
                    // entry, so it goes out again with a later flush.
                    try {
                        synchronized (cacheBuffer) {
                            cacheBuffer.append(fileInfo)
                                    .append('\n');
                            ++writeCount;
                        }
                    } catch (Exception ee) {
                        Log.w(TAG, "flushToFile", e);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "flushToFile", e);
                }
            }
        });

    }

    private static synchronized void flushToFile(String info) throws IOException {
        if (!ENABLE_PERFORMANCE_LOGGING) {
            return;
        }
    }

    private static void flushToWinFile(String info) throws IOException {

        FileLock fl = null;
        String fileName = "StopWatch_" + StopWatch.getDate() + ".csv";

        String filePath = SDCARD_WDMYCLOUD + "/" + fileName;
        RandomAccessFile stopWatchStream = null;
        try {
            File stopWatchFile = new File(filePath);

            if (!stopWatchFile.exists()) {
                stopWatchFile.createNewFile();
            }
            stopWatchStream = new RandomAccessFile(stopWatchFile, "rwd");

            try {
                fl = stopWatchStream.getChannel().lock(); // block until file is not locked
            } catch (Exception ex) {
                Log.w(TAG, "", ex);
            }


            String line = stopWatchStream.readLine();
            if (line == null) {
                stopWatchStream.writeBytes("Action, Time, Duration(ms), Comment\n");
            } else {
                stopWatchStream.seek(stopWatchStream.length());
            }

            stopWatchStream.writeBytes(info);
        } finally {
            if (fl != null) {
                try {
                    fl.release();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
            if (stopWatchStream != null) {
                try {
                    stopWatchStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
        }
    }

    private static void rolloverLog(String logPath) {
        try {
            if (logPath == null || logPath.length() == 0) {
                return;
            }
            File dir = new File(logPath);
            if (dir.isDirectory()) {
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename.startsWith("StopWatch_")) {
                            return true;
                        }
                        return false;
                    }
                });

                if (files.length <= MAX_STOPWATCH_FILE_COUNT) {
                    return;
                }

                int filesToDelete = files.length - MAX_STOPWATCH_FILE_COUNT;
                for (int j = 0; j < filesToDelete; j++) {
                    Log.i(TAG, "delete file:" + files[j].getName());
                    files[j].delete();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
    }
}
