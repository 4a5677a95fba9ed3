/*
 * Runs queued tasks one at a time on a single lazily started background thread, passing each
 * through the abstract hooks with retries. addTask pushes to the front of a bounded deque and
 * drops the oldest from the back, while addTaskToLast appends and refuses when full; both notify
 * the waiting worker. The worker moves each taken task into a UUID-keyed running map under the
 * deque's lock, so a task whose UUID is already running is not queued or started again. runTask
 * repeats doProcess until success, the retry limit, a timeout, an onException veto or
 * interruption; mAppBusy pauses work, and stop interrupts the thread.
 */
package com.selrovik.wd2go.photoviewer.app;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.photoviewer.util.Log;
import com.selrovik.wd2go.photoviewer.util.StopWatch;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractTaskManager<T> {
	
	private static final String TAG = Log.getTag(AbstractTaskManager.class);
	
	public static final int MAX_TASK_COUNT = 128;
	
	private static final boolean DEBUG = false;
	
	/**
	 * Only addTask trims to this limit; addTaskToLast checks the fixed MAX_TASK_COUNT instead.
	 */
	public int mMaxTaskCount = MAX_TASK_COUNT;
	
	/**
	 * While true, runTask sleeps 2 s per loop without counting an attempt.
	 */
	public AtomicBoolean mAppBusy = new AtomicBoolean(false);
	
	protected abstract boolean isRunTask();
	protected abstract void initialize();
	protected abstract String getTaskUUID(T object);
	protected abstract void onInterrupt(T data);
	protected abstract boolean needIgnore(T runningTask);
	protected abstract void doProcess(T toDownload) throws ResponseException;
	
	protected abstract String getTaskThreadName();
	protected abstract int getThreadPriority();
	
	protected abstract int getRetryTimes();
	protected abstract int getTimeoutSeconds();
	protected abstract int getIntervalSeconds();
	
	protected abstract void onBeforeRun(T toDownload);
	protected abstract void onAfterRun(T toDownload);
	
	protected abstract void onTaskSuccess(T runningTask);
	protected abstract void onTaskFailure(T runningTask);
	protected abstract void onOverRetryTimes(T runningTask);
	
	/**
	 * Returning true ends runTask at once, with no retry and no failure or over-retry callback.
	 */
	protected abstract boolean onException(T runningTask, Exception ex);
	
	/**
	 * Called instead of queueing when a task with the same UUID is running; its result is ignored.
	 */
	protected abstract boolean onAddRunningTask(T toDownload, T runningTask);
	
	/**
	 * Drops only pending tasks; tasks in the running map keep going.
	 */
	public void clearTasks() { 
		synchronized(downloadTaskStack) { 
			downloadTaskStack.clear(); 
		}
	}
	
	/**
	 * Its monitor guards both collections and carries the worker's wait/notify.
	 */
	private final LinkedList<T> downloadTaskStack = new LinkedList<T>();
	/**
	 * Holds the tasks the worker has taken and not yet finished, keyed by getTaskUUID.
	 */
	private final HashMap<String, T> downloadingTaskStack = new HashMap<String, T>();
	
	private Thread taskThread;
	
	/**
	 * Returns true on every path. Example: with mMaxTaskCount 128 and 128 queued, the new task
	 * goes to the front and the oldest at the back is dropped, leaving 128.
	 */
	public boolean addTask(T toDownload) {
		boolean succeed = true;
		T runningTask = findRunningTask(toDownload);
		if (runningTask != null) {
			onAddRunningTask(toDownload, runningTask);
			return succeed;
		}
		synchronized(downloadTaskStack) {
			// Matching uses equals, so a queued duplicate is moved to the front instead of being
			// kept twice.
			if (downloadTaskStack.contains(toDownload)) {
				downloadTaskStack.remove(toDownload);
			}
			downloadTaskStack.addFirst(toDownload);
			while (downloadTaskStack.size() > mMaxTaskCount) {
				downloadTaskStack.removeLast();
			}
			downloadTaskStack.notify();
		}
		if (taskThread == null || !taskThread.isAlive()) {
			this.start(this.getTaskThreadName());
		}
		return succeed;
	}
	
	/**
	 * Returns false without adding when 128 or more tasks are queued, whatever mMaxTaskCount
	 * holds.
	 */
	public boolean addTaskToLast(T toDownload) {
		boolean succeed = true;
		synchronized(downloadTaskStack) {
			if (downloadTaskStack.size() >= MAX_TASK_COUNT) {
				Log.d(TAG, "downloadTaskStack.size() >= 128 addTaskToLast: " + (toDownload == null ? "Empty" : toDownload.toString()));						
				return succeed = false;
			}
			if (downloadTaskStack.contains(toDownload)) {
				downloadTaskStack.remove(toDownload);
			}
			downloadTaskStack.addLast(toDownload);
			downloadTaskStack.notify();
		}
		if (taskThread == null || !taskThread.isAlive()) {
			this.start(this.getTaskThreadName());
		}
		return succeed;
	}
	
	/**
	 * Because each addTask pushes to the front, the list ends up in reverse order: for [a, b, c],
	 * c runs first. The count equals the list size.
	 */
	public int addTaskList(List<T> tobeAddedTasks) {
		int count = 0;
		clearTasks();
		for (T task : tobeAddedTasks) {
			if (this.addTask(task)) {
				count++;
			}
		}
		return count;
	}
	
	public T findRunningTask(T toDownload) {
		String uuid = getTaskUUID(toDownload);
		synchronized(downloadTaskStack) {
			if (downloadingTaskStack.containsKey(uuid)) {
				return downloadingTaskStack.get(uuid);
			}
		}
		return null;
	}
	
	/**
	 * A new thread replaces one that is missing, dead or flagged as interrupted; synchronized so
	 * two adders cannot start two workers.
	 */
	public synchronized void start(String name) {
		if (taskThread == null || taskThread.isInterrupted() || !taskThread.isAlive()) {
			this.taskThread = new Thread(taskRunnable);
			this.taskThread.setName(TAG + "--> task thread : " + name);
			this.taskThread.start();
			Log.w(TAG, "start download image thread --> " + taskThread.toString());
		}
	}
	
	/**
	 * The worker sees the flag at its next check; a blocked wait or sleep throws and ends the
	 * loop.
	 */
	public synchronized void stop() {
		if (taskThread != null && taskThread.isAlive() && !taskThread.isInterrupted()) {
			Log.d(TAG, "interrupt " + taskThread.toString());
			taskThread.interrupt();
		}
	}
	
	private Runnable taskRunnable = new Runnable() {
        @Override
        public void run() {
            try {
            	initialize();
            	while (!Thread.currentThread().isInterrupted()) {
                	android.os.Process.setThreadPriority(getThreadPriority());
                	T toDownload = null;
	            	synchronized (downloadTaskStack) {
	            		if (Thread.currentThread().isInterrupted()){
	            			break;
	            		}
	            		// wait for a queued task; stop the thread if interrupted meanwhile
	            		while (downloadTaskStack.isEmpty()) {
	            			try {
	            				downloadTaskStack.wait();
	            			} catch(InterruptedException e) {
	            				Log.w(TAG, Thread.currentThread().toString() + " Interrupted the wait for empty task");
	            				// Catching InterruptedException clears the flag, so it is set
	            				// again for the check below.
	            				Thread.currentThread().interrupt();
	            			}
	            			if (Thread.currentThread().isInterrupted()) {
	            				return;
	            			}
	            		}
	            		// take the first task that is not already running
	            		while (true) {
	            			if (downloadTaskStack.isEmpty()) {
	            				toDownload = null;
	            				break;
	            			} else {
		            			toDownload = downloadTaskStack.removeFirst();
		            			// A task whose UUID is already running is discarded, not requeued.
		            			if (downloadingTaskStack.containsKey(getTaskUUID(toDownload))) {
		            				continue;
		            			}
		            			break;
	            			}
	            		}
    	            	if (toDownload != null) {
    	            		// Registered before the lock is released, so a concurrent addTask sees
    	            		// it as running.
    	            		downloadingTaskStack.put(getTaskUUID(toDownload), toDownload);
    	            	}
	            	}
	            	try {
	            		// When isRunTask is false, the taken task is dropped with no callback.
	            		if (toDownload != null && !Thread.currentThread().isInterrupted() && isRunTask()) {
	            			runTask(toDownload);
	            		}
	            	} finally {
	            		// Removal happens even if runTask throws.
	            		if (toDownload != null) {
	            			synchronized(downloadTaskStack) {
	            				downloadingTaskStack.remove(getTaskUUID(toDownload));
	            			}
	            		}
	            		// An interrupt during this pause throws InterruptedException, which the
	            		// outer catch logs before the thread ends.
	            		Thread.sleep(50);
	            	}
            	}
            } catch(java.lang.IllegalArgumentException ex) {
            	Log.e(TAG, "task thread", ex);
            } catch(java.lang.SecurityException ex) {
            	Log.e(TAG, "task thread", ex);
            } catch(Exception ex) {
            	Log.e(TAG, "task thread", ex);
            } finally {
            	Log.i(TAG, "stop...." + Thread.currentThread().toString());
            }
        }
    };
    
    /**
     * Returns without callbacks if needIgnore is true.
     */
    private void runTask(T toDownload) {
		if (needIgnore(toDownload)) {
			return;
		}
		
		int fails = 0;
		boolean isBeginRetrying = false;
		boolean isSuccess = false;

		// isBeginRetrying lets a retry start without asking isRunTask again.
		while ((isBeginRetrying || isRunTask()) && !Thread.currentThread().isInterrupted()) {
			try {
				// wait while the app is busy
				if (mAppBusy.get()) {
					try {
						Thread.sleep(2000);
					} catch(Exception e) {
						Log.w(TAG, e.getMessage());
						Thread.currentThread().interrupt();
					}
					continue;
				}
				
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				// Example with getRetryTimes 3: attempts count 1, 2, 3; the third failure reaches
				// fails >= 3 and calls onOverRetryTimes, so doProcess runs at most three times.
				if (isBeginRetrying) {
					fails++;
					isBeginRetrying = false;
				} else {
					fails = 1;
				}
			
				onBeforeRun(toDownload);
				
				StopWatch stopWatch = null;
				if ("true".equals(StopWatch.appStopWatch)) {
					stopWatch = new StopWatch("download_file");
					stopWatch.begin();
				}
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				// download image
				doProcess(toDownload);
				// Set only when doProcess returns normally; a throw skips the stopwatch and
				// onAfterRun.
				isSuccess = true;
				// record the time info for performance
				if (stopWatch != null) {
					String tag = toDownload == null ? "Empty" : toDownload.toString();
					stopWatch.end(tag);
				}
				onAfterRun(toDownload);
			} catch(Exception exception) {
				if (onException(toDownload, exception)) {
					break;
				}
				Log.d(TAG, "task failure times : " + fails +
							" for " + (toDownload == null ? "Empty" : toDownload.toString()) +
							" at " + Thread.currentThread().toString());

				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				
				if (fails >= getRetryTimes()) {
					onOverRetryTimes(toDownload);
					break;
				}
				
				// Sleeps one interval, then repeats while isRunTask stays false. Example: timeout
				// 30 s, interval 5 s gives seven sleeps (35000 ms > 30000) before the timeout
				// break.
				long bgTime = System.currentTimeMillis();
				do {
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					// if the wait task time out.
					int tBeginRetryTime = getTimeoutSeconds() * 1000;
					if (System.currentTimeMillis() - bgTime > tBeginRetryTime) {
						Log.d(TAG, "wait task time out (" + tBeginRetryTime + "ms) for " + 
											(toDownload == null ? "Empty" : toDownload.toString()) +
											" at " + Thread.currentThread().toString());
						break;
					}
					// begin to wait
					int tIntervalTime = getIntervalSeconds() * 1000;
					try {
						Log.d(TAG, "wait task on " + tIntervalTime + 
											"ms for " + (toDownload == null ? "Empty" : toDownload.toString()) +
											" at " + Thread.currentThread().toString());
						Thread.sleep(tIntervalTime);
					} catch(InterruptedException ex) {
						Thread.currentThread().interrupt();
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
					}
					
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
				} while (!isRunTask());
				
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				// Still not runnable after the wait means the timeout was hit, so the task fails
				// without retrying.
				if (!isRunTask()) {
					onTaskFailure(toDownload);
					break;
				}
				Log.d(TAG, "retry download task for " + 
						(toDownload == null ? "Empty" : toDownload.toString()) +
						" at " + Thread.currentThread().toString());
				isBeginRetrying = true;
			} finally {
				// Runs on every exit from the try, including breaks, so an interrupt always
				// reaches onInterrupt.
				if (Thread.currentThread().isInterrupted()) {
					onInterrupt(toDownload);
					break;
				}
				
				// Only the retry path reaches the next loop pass; every other path falls through
				// to the final break.
				if (isBeginRetrying) {
					continue;
				}
				
				if (isSuccess) {
					onTaskSuccess(toDownload);
				}
				
				// The worker's own finally removes this UUID again, which does nothing to a
				// HashMap.
				synchronized(downloadTaskStack) {
					downloadingTaskStack.remove(getTaskUUID(toDownload));
				}
			}
			break;
		}
	}
}
