package com.selrovik.wd2go.ui.widget.phototouchbrowser;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StopWatch;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single worker thread that takes tasks from a bounded queue, most recent first, and runs each one
 * with retries through the subclass hooks. Every task is tracked by its getTaskUUID key while it
 * runs, so a second copy of a running task is not processed again.
 */
public abstract class AbstractTaskManager<T>
{
	/**
	 * <p/> Task Manager's tag.<br/>
	 */
	private static final String tag = "AbstractTaskManager";
	
	private static final boolean DEBUG = false;
	/**
	 * <p/> Task thread delay interval constrain.<br/>
	 */
	private static final int TASK_DELAY = 50;
	/**
	 * <p/> Max task Count constrain.<br/>
	 */
	public static final int MAX_TASK_COUNT = 128;
	/**
	 * <p/> Task processing thread.<br/>
	 */
	private Thread taskThread;
	/**
	 * 
	 * <p/> Max task count.<br/>
	 */
	public int mMaxTaskCount = MAX_TASK_COUNT;
	
	/**
	 * While this is true, runTask polls every 2 seconds and does not count those passes as
	 * attempts.
	 */
	public AtomicBoolean      mAppBusy         = new AtomicBoolean(false);
	/**
	 * <p/> Task stack for processing thread.<br/>
	 */
	private final LinkedList<T> downloadTaskStack = new LinkedList<T>();
	/**
	 * <p/> Task being processing.<br/>
	 */
	private final HashMap<String, T> downloadingTaskStack = new HashMap<String, T>();
	/**
	 * <p/> Task processing thread definition.<br/>
	 */
	private Runnable taskRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				//Initialize the subclass.
				initialize();
				//Retrieve task until it is interrupted.
				taskLoop:
				while(!Thread.currentThread().isInterrupted())
				{
					//set thread priority for each loop.
					android.os.Process.setThreadPriority(getThreadPriority());
					T task = null;
					//Retrieve task.
					synchronized(downloadTaskStack)
					{
						//Check if this thread is interrupted.
						if(Thread.currentThread().isInterrupted())
						{
							break;
						}
						//Wait while the task stack is empty.
						while(downloadTaskStack.isEmpty())
						{
							try
							{
								//Wait for notification.
								downloadTaskStack.wait();
							}
							catch(InterruptedException e)
							{
								Log.w(tag, Thread.currentThread().toString() + " Interrupted the wait for empty task");
								Thread.currentThread().interrupt();
							}
							//Check if this thread is interrupted.
							if(Thread.currentThread().isInterrupted())
							{
								break taskLoop;
							}
						}
						//Take the first task that is not already being processed.
						while(!downloadTaskStack.isEmpty())
						{
							task = downloadTaskStack.removeFirst();
							// Queued copies of a task that is already running are dropped, not put
							// back.
							if(!downloadingTaskStack.containsKey(getTaskUUID(task)))
							{
								break;
							}
							task = null;
						}
						if(task != null)
						{
							// Registered under the queue lock so a concurrent addTask finds it
							// through findRunningTask.
							downloadingTaskStack.put(getTaskUUID(task), task);
						}
					}
					try
					{
						//Process a new task.
						if(task != null && !Thread.currentThread().isInterrupted())
						{
							// When isRunTask is false, the task is still consumed and never
							// retried.
							if(isRunTask()){
								runTask(task);
							}
						}
					}
					finally
					{
						if(task != null)
						{
							synchronized(downloadTaskStack)
							{
								downloadingTaskStack.remove(getTaskUUID(task));
							}
						}
						// If the thread is interrupted, this sleep throws and the exception
						// handler below ends the thread.
						Thread.sleep(TASK_DELAY);
					}
				}
			}
			catch(IllegalArgumentException e)
			{
				Log.e(tag, "task thread", e);
			}
			catch(SecurityException e)
			{
				Log.e(tag, "task thread", e);
			}
			catch(Exception e)
			{
				Log.e(tag, "task thread", e);
			}
			finally
			{
				Log.i(tag, "stop...." + Thread.currentThread().toString());
			}
		}
	};
	/**
	 * <p/> Start the process thread.<br/>
	 */
	public synchronized void start(String name)
	{
		if(this.taskThread == null || this.taskThread.isInterrupted() || !this.taskThread.isAlive())
		{
			// A new Thread is built on each start because a finished thread cannot be restarted.
			this.taskThread = new Thread(taskRunnable);
			this.taskThread.setName("AbstractTaskManager--> task thread : " + name);
			this.taskThread.start();
			Log.w(tag, "start download image thread --> " + this.taskThread.toString());
		}
	}
	/**
	 * <p/> Stop the process thread.<br/>
	 */
	public synchronized void stop()
	{
		if(this.taskThread != null)
		{
			if(this.taskThread.isAlive() && !this.taskThread.isInterrupted())
			{
				Log.d(tag, "interrupt " + this.taskThread.toString());
				this.taskThread.interrupt();
			}
		}
	}
	/**
	 * <p/> Clear the stack of task.<br/>
	 */
	public void clearTasks()
	{
		synchronized(downloadTaskStack)
		{
			downloadTaskStack.clear();
		}
	}
	/**
	 * <p/> Get the unique ID for the task.<br/>
	 * 
	 * @param task
	 */
	protected abstract String getTaskUUID(T task);
	/**
	 * <p/> Get the processing thread's name.<br/>
	 */
	protected abstract String getTaskThreadName();
	/**
	 * <p/> Add a new task.<br/>
	 * 
	 * @param task
	 */
	public boolean addTask(T task)
	{
		T runningTask = findRunningTask(task);
		if(runningTask != null)
		{
			onAddRunningTask(task, runningTask);
			// A duplicate of a running task is passed to onAddRunningTask and never queued, and
			// the call still returns true.
			return true;
		}
		else
		{
			synchronized(downloadTaskStack)
			{
				// Matching uses T.equals, so adding a task again moves it to the front instead of
				// queuing it twice.
				if(downloadTaskStack.contains(task))
				{
					downloadTaskStack.remove(task);
				}
				downloadTaskStack.addFirst(task);
				//Delete old tasks if the task stack size exceeds the max task amount.
				while(downloadTaskStack.size() > mMaxTaskCount)
				{
					// The queue is capped by evicting from the tail. With the maximum queued, adding
					// one exceeds it, and the oldest is dropped.
					downloadTaskStack.removeLast();
				}
				//Wake up the waiting task thread.
				downloadTaskStack.notify();
			}
			if(this.taskThread == null || !this.taskThread.isAlive())
			{
				start(getTaskThreadName());
			}
			return true;
		}
	}
	/**
	 * <p/> Add task to the last.<br/>
	 * 
	 * @param task
	 */
	public boolean addTaskToLast(T task)
	{
		synchronized(downloadTaskStack)
		{
			// Unlike addTask, this refuses a new task when the queue is full instead of evicting
			// one.
			if(downloadTaskStack.size()>= MAX_TASK_COUNT){
				Log.d(tag, "downloadTaskStack.size() >= 128 addTaskToLast: " + (task == null ? "Empty" : task.toString()));
				return false;
			}
			if(downloadTaskStack.contains(task))
			{
				downloadTaskStack.remove(task);
			}
			downloadTaskStack.addLast(task);
			//Wake up the waiting task thread.
			downloadTaskStack.notify();
		}
		if(this.taskThread == null || !this.taskThread.isAlive())
		{
			start(getTaskThreadName());
		}
		return true;
	}
	/**
	 * <p/> Add a task list.<br/>
	 * 
	 * @param taskList
	 */
	public int addTaskList(List<T> taskList)
	{
		int count = 0;
		for(T task : taskList)
		{
			// addTask always returns true, so the count equals the list size.
			if(addTask(task))
			{
				count++;
			}
		}
		return count;
	}
	/**
	 * <p/> Get the task in processing.<br/>
	 * @return
	 */
	public T findRunningTask(T task)
	{
		T runningTask = null;
		String uuid = getTaskUUID(task);
		synchronized(downloadTaskStack)
		{
			if(downloadingTaskStack.containsKey(uuid))
			{
				runningTask = downloadingTaskStack.get(uuid);
			}
		}
		return runningTask;
	}
	/**
	 * <p/> Subclass initialize operation.<br/>
	 */
	protected abstract void initialize();
	/**
	 * <p/> Check whether the task is valid to be process by processing thread.<br/>
	 */
	protected abstract boolean isRunTask();
	/**
	 * <p/> When the task is added to be processing, but it is already being processing, 
	 *     implements how you what you want to do.<br/>
	 * @param task
	 * @param runningTask
	 */
	protected abstract boolean onAddRunningTask(T task, T runningTask);
	/**
	 * <p/> Get the thread's priority.<br/>
	 */
	protected abstract int getThreadPriority();
	/**
	 * <p/> Implement a process before run the task.<br/>
	 */
	protected abstract void onBeforeRun(T task);
	/**
	 * <p/> Implement a process after run the task.<br/>
	 */
	protected abstract void onAfterRun(T task);
	/**
	 * <p/> The real function that process the task.<br/>
	 * @param task
	 * @throws ResponseException
	 */
	protected abstract void doProcess(T task) throws ResponseException;
	/**
	 * <p/> If the process is interrupt, implement how you what you want to do.<br/>
	 * @param task
	 */
	protected abstract void onInterrupt(T task);
	/**
	 * <p/> Based on the exception of the process, implement how do you want to do.<br/>
	 * @param ex
	 */
	protected abstract boolean onException(T task, Exception ex);
	/**
	 * <p/> Check whether the specific task can be ignored.<br/>
	 * @param task
	 */
	protected abstract boolean needIgnore(T task);
	/**
	 * <p/> Get retry times for the task.<br/>
	 */
	protected abstract int getRetryTimes();
	/**
	 * <p/> Get the interval seconds while waiting for retry.<br/>
	 */
	protected abstract int getIntervalSeconds();
	/**
	 * <p/> Get the timeout seconds value for waiting for retry.<br/>
	 */
	protected abstract int getTimeoutSeconds();
	/**
	 * <p/> Implement how you want to do after the task is complete considering the retry count.<br/>
	 * @param task
	 */
	protected abstract void onOverRetryTimes(T task);
	/**
	 * <p/> If the task success, implement how you want to continue.<br/>
	 * @param task
	 */
	protected abstract void onTaskSuccess(T task);
	/**
	 * <p/> If fail, implement how you want to continue.<br/>
	 * @param task
	 */
	protected abstract void onTaskFailure(T task);
	
	
	/**
	 * <p/> Run the process command for the task.<br/>
	 * 
	 * @param task
	 */
	private void runTask(T task)
	{
		boolean doSomething = false;
		int times = 0;
		boolean taskSuccess = false;

		if (needIgnore(task))
		{
			// Ignored tasks get no callbacks. The worker loop still clears their running entry.
			return;
		}

		while ((doSomething || isRunTask()) && 
			        (!Thread.currentThread().isInterrupted()))
		{
			try
			{
				//Back off while the app is busy.
				if (mAppBusy.get())
				{
					try
					{
						Thread.sleep(2000); 
					} catch (Exception e) {
						Log.w(tag, e.getMessage());
						Thread.currentThread().interrupt();
					}
					
					continue;
				}
				
				if (Thread.currentThread().isInterrupted())
				{
					break;
				}
				// Counts attempts: the first attempt is 1 and each scheduled retry adds 1.
				if (doSomething)
				{
					times++;
					doSomething = false;
				}
				else
				{
					times = 1;
				}
				
				onBeforeRun(task);
				StopWatch stopWatch = null;
				if("true".equals(StopWatch.appStopWatch))
				{
					stopWatch = new StopWatch("download_file");
					stopWatch.begin();
				}
				
				if (Thread.currentThread().isInterrupted())
				{
					// The finally block sees the interrupt, calls onInterrupt and returns, so this
					// continue ends the task.
					continue;
				}
				
				// run the task ...
				doProcess(task);
				// Set right after doProcess, so a failure in the stopwatch or onAfterRun still
				// reports onTaskSuccess.
				taskSuccess = true;
				if (stopWatch != null)
				{
					stopWatch.end(task == null ?
					          "Empty" : task.toString());
				}
				
				onAfterRun(task);
			}
			catch (Exception ex)
			{
				// handle the  exception here
				if(!onException(task, ex))
				{
					Log.d(tag, "task failure times : " + times + " for " + 
					    (task == null ? "Empty" : task.toString()) + " at " + 
						Thread.currentThread().toString());
	
					if (Thread.currentThread().isInterrupted())
					{
						continue;
					}

					// give up once the retry limit is reached.
					if (times >= getRetryTimes())
					{
						onOverRetryTimes(task);
						break;
					}

					long lastTime = System.currentTimeMillis();
					// wait before retrying until the task may run again or the timeout expires.
					while (!Thread.currentThread().isInterrupted())
					{
						// Each wait is bounded by the timeout. With a 10 s timeout and a 2 s
						// interval, it makes about 5 or 6 sleeps before giving up.
						int timeout = getTimeoutSeconds() * 1000;
						if ((System.currentTimeMillis() - lastTime) > timeout)
						{
							Log.d(tag, 
							    "wait task time out (" + timeout + "ms) for " + 
							        (task == null ? "Empty" : task.toString()) + 
							        " at " + Thread.currentThread().toString());
							break;
						}
						else
						{
							int interval = getIntervalSeconds() * 1000;
							// sleep for certain time.
							try
							{						
								Log.d(tag, 
								    "wait task on " + interval + "ms for " + 
									    (task == null ?
									            "Empty" : task.toString())+ 
									        " at " + Thread.currentThread().toString());
								
								Thread.sleep(interval);
							}
							catch (InterruptedException e)
							{
								Thread.currentThread().interrupt();
								if (Thread.currentThread().isInterrupted())
								{
									break;
								}
							}
							// keep waiting while the task is not allowed to run.
							if ((Thread.currentThread().isInterrupted()) || 
							    (isRunTask()))
							{
								break;
							}
						}
					}
					if (Thread.currentThread().isInterrupted())
					{
						break;
					}
					else
					{
						if (isRunTask())
						{
							Log.d(tag, "retry download task for " + (task == null ? "Empty" : task.toString()) + 
							    " at " + Thread.currentThread().toString());
		
							// sleep and retry.
							doSomething = true;
						}
						else
						{
							// The task was still not allowed to run after waiting, so this attempt
							// ends as a failure.
							onTaskFailure(task);
						}
					}
				}
				else
				{
					// When onException returns true, the exception is treated as handled and there
					// is no retry.
					break;
				}
			}
			finally
			{
				if (!Thread.currentThread().isInterrupted())
				{
					// doSomething is true only when a retry was scheduled. Otherwise the task is
					// finished and its running entry is released.
					if (!doSomething)
					{
						if(taskSuccess)
						{
							onTaskSuccess(task);
						}
						synchronized(downloadTaskStack)
						{
							downloadingTaskStack.remove(getTaskUUID(task));
						}
					}
					else
					{
						// A continue in finally overrides the break below, which starts the retry.
						continue;
					}
				}
				else
				{
					// Any interrupt seen here ends the task through onInterrupt, whatever happened
					// in the try.
					onInterrupt(task);
					return;
				}
			}
			// Reached only when no retry was scheduled, so each task ends after success, a handled
			// exception or a final failure.
			break;
		}
	}
}
