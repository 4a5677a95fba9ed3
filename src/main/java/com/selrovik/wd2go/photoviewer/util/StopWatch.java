/*
 * Times sections of code and records each result as a comma-separated line. An instance starts
 * with a begin overload and stops with the matching end overload. doEnd converts the readings to
 * milliseconds, logs runs over 500 ms and passes "prefix,start time,duration,extra" to
 * writeToCacheOrFile. That method batches lines in the shared cacheBuffer under its lock and hands
 * each snapshot to ThreadPool.excuteShortTask. The static ENABLE_PERFORMANCE_LOGGING switch gates
 * every step.
 */
package com.selrovik.wd2go.photoviewer.util;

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

    public static String appStopWatch = "true";
	
    /**
     * Null until the first constructor or setEnableStopWatch call; begin and end unbox it, so one
     * of those must run first.
     */
    private static Boolean ENABLE_PERFORMANCE_LOGGING = null;
	private static int MAX_WRITE = 20;
    private static int MAX_STOPWATCH_FILE_COUNT = 5;

    /**
     * elapsedTime caches the stopped duration in milliseconds; 0 means not computed yet, and each
     * begin resets it.
     */
    private long startTimeNano = 0, stopTimeNano = 0, elapsedTime = 0;
    private boolean running = false;
    /**
     * Set by the begin overloads that take times; only the end(long) overloads finish such a run,
     * and only the end() overloads finish the others.
     */
    private boolean withArgument;
    private String prefix = "";
    private Date startTime;
    private String extraProperties;
    
	private static SimpleDateFormat simpleTimeFormat;
	public static StringBuffer cacheBuffer;
	public static int writeCount;
    
    static {
    	// Math.random() is in [0, 1), so the batch size is 20 to 39; a draw of 0.5 gives 30.
    	MAX_WRITE = (int)(MAX_WRITE * (1 + Math.random()));
    	simpleTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    	cacheBuffer = new StringBuffer(MAX_WRITE);
    	writeCount = 0;
    }
    
	public StopWatch (String prefix)
	{
		if (prefix != null) {
			this.prefix = prefix.trim();
		}
		
		try {
			// Only the first construction decides: appStopWatch equal to "true" turns logging on,
			// and anything else leaves null for the finally block to turn off.
			if (ENABLE_PERFORMANCE_LOGGING == null) {

				if ("true".equals(appStopWatch)) {
					ENABLE_PERFORMANCE_LOGGING = new Boolean(true);
				}
			}
		}
		finally {
			if(ENABLE_PERFORMANCE_LOGGING == null) {
				ENABLE_PERFORMANCE_LOGGING = new Boolean(false);
			}
		}
	}

	public static void setEnableStopWatch(boolean enable) {
		ENABLE_PERFORMANCE_LOGGING = enable;
	}
	
	/**
	 * The field starts null until a StopWatch exists or setEnableStopWatch has run; null counts
	 * as disabled.
	 */
	public static boolean getEnableStopWatch() {
		return Boolean.TRUE.equals(ENABLE_PERFORMANCE_LOGGING);
	}

	public void begin ()
	{
		if (ENABLE_PERFORMANCE_LOGGING) {
			withArgument = false;
			startTime = new Date();
			startTimeNano = System.nanoTime();
			elapsedTime = 0;
			running = true;
		}
	}

	public void begin (long startTimeNano)
	{
		if (ENABLE_PERFORMANCE_LOGGING) {
			withArgument = true;
			startTime = new Date();
			this.startTimeNano = startTimeNano;
			running = true;
			elapsedTime = 0;
		}
	}

	public void begin (long startTime, long startTimeNano)
	{
		if (ENABLE_PERFORMANCE_LOGGING) {
			withArgument = true;
			this.startTime = new Date(startTime);
			this.startTimeNano = startTimeNano;
			running = true;
			elapsedTime = 0;
		}
	}
	
	public void end ()
	{
		if (ENABLE_PERFORMANCE_LOGGING) {
			if (withArgument) return ;
			this.doEnd(System.nanoTime());
		}
	}

	public void end (String extraProperties)
	{
		if (ENABLE_PERFORMANCE_LOGGING) {
			this.extraProperties = extraProperties;
			this.end();
		}
	}
	
	public void end (long stopTimeNano)
	{
		if (ENABLE_PERFORMANCE_LOGGING) {
			if (!withArgument) return ;
			this.doEnd(stopTimeNano);
		}
	}
	
	public void end (long stopTimeNano, String extraProperties)
	{
		this.extraProperties = extraProperties;
		this.end(stopTimeNano);
	}
	
	private void doEnd(long stopTimeNano)
	{
		try {
			this.stopTimeNano = stopTimeNano;

			// Cleared first so getElapsedTime returns milliseconds: a start of 1,000,000,000 ns
			// and a stop of 1,750,000,000 ns give 750, which is logged.
			running = false;
			long elapsedTime = this.getElapsedTime();
			if (elapsedTime > 500) {
			    String s = prefix + " -- : " + elapsedTime;
				Log.i(TAG, ">> END_" + s);
			}

            if (prefix == null || prefix.length() == 0) {
            	return ;
            }
			
			// end() works without any begin, so startTime may be null here; setting it keeps
			// getStartTime from formatting null.
			if(startTime == null) startTime = new Date();
			StringBuffer buffer = new StringBuffer(prefix)
	        .append(",").append(getStartTime())
	        .append(",").append(elapsedTime)
	        .append(",").append(((extraProperties == null) ? "" : extraProperties));
			extraProperties = null;
			
			StopWatch.writeToCacheOrFile(buffer.toString());

		} catch (Exception e) {
		}
	}

    public long getElapsedTime()
    {
    	long time;
        // While running this is the raw nanosecond difference; once stopped, the difference
        // divided by 1,000,000 is cached, so 2,500,000 ns reads 2.
        if (running) {
            time = System.nanoTime() - startTimeNano;
        }
        else {
        	if (elapsedTime == 0) {
        		elapsedTime = (stopTimeNano - startTimeNano) / 1000000;
        	}
        	time = elapsedTime;
        }
        return time;
    }

    public long getElapsedTimeSecs()
    {
        return getElapsedTime();
    }

    static public String getDate() {
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    	return df.format(new Date());
    }
    
    public String getStartTime() {
    	// SimpleDateFormat keeps mutable state and this one is shared by all instances, so
    	// formatting is serialized on it.
    	synchronized (simpleTimeFormat) {
    		return simpleTimeFormat.format(startTime);
    	}
    }

    public static void writeToCacheOrFile(String oriStr) {
    	writeToCacheOrFile(oriStr, true);
    }
    
    /**
     * With writeAtOnce true each call empties the buffer, even for a null line; with false, a
     * write happens only once writeCount passes MAX_WRITE, so at 30 the 31st line triggers it.
     */
    public static void writeToCacheOrFile(String oriStr, boolean writeAtOnce) {

		if (!getEnableStopWatch()) {
			return;
		}
		if (!writeAtOnce) { 
			if (oriStr == null ||  oriStr.length() == 0) {
				return ;
            }	
		}
		
		String currentFileStr = null;
		synchronized (cacheBuffer) {
			
			if (oriStr != null) {
				cacheBuffer.append(oriStr).append('\n');
			    writeCount++;
			}
			
			if (writeCount > MAX_WRITE || writeAtOnce) {
				try {
			        currentFileStr = cacheBuffer.toString();
					cacheBuffer.delete(0, cacheBuffer.length());
	        		writeCount = 0;
				} catch (Exception e) {
			        	Log.e(TAG, "",e);
				}
			}
		}
        if (currentFileStr == null) {
        	return;
        }
        
        final String fileInfo = currentFileStr;
			// Snapshot and clear happen under the append lock, and the write itself is handed to
			// the thread pool outside that lock.
			com.selrovik.wd2go.util.ThreadPool.excuteShortTask(new Runnable() {

			@Override
			public void run() {
				try
				{
					flushToFile(fileInfo);
				}
				catch (IOException e)
				{
					Log.w(TAG, "flushToFile", e);
					// put the content back so it is not lost
					try {
						synchronized (cacheBuffer) {
							// The failed batch returns as one entry, counting once toward
							// MAX_WRITE however many lines it holds.
							cacheBuffer.append(fileInfo).append('\n');
					        writeCount++;
						}
					}
					catch (Exception ex) {
						Log.w(TAG, "flushToFile", e);
					}
				}
				catch (Exception e) {
					Log.w(TAG, "flushToFile", e);
				}
			}

		});
	}
	    
	private synchronized static void flushToFile(String buf) throws IOException
	{
		if (!ENABLE_PERFORMANCE_LOGGING) return ;
	}

	private static void flushToWinFile(String buf) throws IOException
	{
        String fname = "StopWatch_" + getDate() + ".csv";
		String fileName = SDCARD_WDMYCLOUD + "/" + fname;
		RandomAccessFile file = null;
		FileLock lock = null;

		try
		{
			File fileObj = new File(fileName);

			if (!fileObj.exists()) {
				fileObj.createNewFile();
			}

			file = new RandomAccessFile(fileObj, "rwd");
			try {
				lock = file.getChannel().lock();
			} catch(Exception e) {
				Log.w(TAG, "", e);
			}
			String title = file.readLine();
			
			// A null first line means an empty file, so the header is written at position 0;
			// otherwise the pointer moves to the end to append.
			if (title == null) {
				file.writeBytes("Action, Time, Duration(ms), Comment\n");
			} else {
				file.seek(file.length());
			}

			file.writeBytes(buf);

		}
		finally
		{
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
			}
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
			}
		}
	}
    
    private static void rolloverLog(String logPath) {
    	try{
    		if (logPath == null || logPath.length() == 0)
    			return ;
    			
    		File dir = new File(logPath);
			if (!dir.isDirectory()) {
				return ;
			} 
			
			File[] files;
			files = dir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {

					if (!name.startsWith("StopWatch_")) {
						return false;
					}
					return true;
				}

			});

			// Nothing is deleted until more than MAX_STOPWATCH_FILE_COUNT files match; with 7, the
			// loop deletes files[0] and files[1] in listFiles order.
			if (files.length <= MAX_STOPWATCH_FILE_COUNT) {
				return;
			}

			for (int i = 0; i < (files.length - MAX_STOPWATCH_FILE_COUNT); i++) {
				Log.i(TAG, "delete file:" + files[i].getName());
				files[i].delete();
			}
    	}
    	catch(Exception e) {
    		Log.w(TAG, "", e);
    	}

    }
    
}
