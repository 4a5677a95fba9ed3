package com.selrovik.wd2go.analytics.performance;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Provide generic metric builder functionality that allows to capture 
 * performance metrics thread-safe.
 */
public abstract class BaseMetricBuilder<M extends BaseMetric, T extends BaseMetricBuilder> {

	private static final String SHARED_PREF_KEY_COMPLETE_TIMESTAMP = "_complete_timestamp";
	private static final String SHARED_PREF_KEY_CAPTURED_COUNT = "_captured_count";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86 400 000 ms.
	 */
	protected static final int CAPTURE_PERIOD_MS = 24 * 60 * 60 * 1000;
	/**
	 * Captures allowed per period. Reaching this number closes capturing until the period has
	 * elapsed.
	 */
	protected static final byte CAPTURE_COUNT_MAX = 5;

	protected MetricBuilderListener mListener;
	protected Map<String, M> mMetrics = new ConcurrentHashMap<String, M>();
	/**
	 * Binds each thread to the id it works on, so builder calls on that thread need no id
	 * argument.
	 */
	protected Map<Long, String> mThreadIdMapping = new ConcurrentHashMap<Long, String>();
	protected ExecutorService mExecutor;
	
	public BaseMetricBuilder(ExecutorService executor){
		mExecutor = executor;
	}
	
	@SuppressWarnings("unchecked")
	public T to(String id) {
		// Binds the calling thread to id and creates the metric on first use. If the metric exists
		// and this thread is not bound to it, the binding moves to this thread from any threads
		// that held it, and this thread is bound to it even if no thread held it.
		long threadId = Thread.currentThread().getId();
		if (mMetrics.containsKey(id)) {
			// check if id matches the ID of requested transfer metric
			if (!mThreadIdMapping.containsKey(threadId) ||
				!StringUtils.isEquals(mThreadIdMapping.get(threadId), id)) {
				// in case thread was started with transfer ID but now ID has changed -
				// remove all threads that related to such ID
				Set<Long> ids = mThreadIdMapping.keySet();
				List<Long> tbr = null;
				for(Long threadIds : ids){
					String mappedId = mThreadIdMapping.get(threadIds);
					if (mappedId != null) {
						if (StringUtils.isEquals(mappedId, id)) {
							if (tbr == null) {
								tbr = new ArrayList<Long>(1);
							}
							tbr.add(threadIds);
						}
					}
				}
				
				if(tbr != null && !tbr.isEmpty()){
					for (Long oldThreadIds : tbr) {
						mThreadIdMapping.remove(oldThreadIds);
					}
				}
				// add current thread ID to mapping
				mThreadIdMapping.put(threadId, id);
			}
		} else {
			mThreadIdMapping.put(threadId, id);
			// create internal transfer metric instance
			M metric = createMetric(id);
			mMetrics.put(id, metric);
		}
		// The unchecked cast relies on T being the concrete builder subclass.
		return (T) this;
	}

	public void cancel() {
		removeMetric();
	}
	
	protected MetricBuilderListener getListener() {
		return mListener;
	}

	protected void setListener(MetricBuilderListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Returns null when the calling thread is unbound or its metric was already removed.
	 */
	protected M fetchMetric() {
		String id = mThreadIdMapping.get(Thread.currentThread().getId());
		M metric = null;
		if (id != null) {
			metric = mMetrics.get(id);
		}
		return metric;
	}

	protected void removeMetric(){
		// Removes only the metric. The thread's binding to the id remains.
		String id = mThreadIdMapping.get(Thread.currentThread().getId());
		// free resources
		if (id != null) {
			if(mMetrics.containsKey(id)){
				mMetrics.remove(id);
			}
		}
	}
	
	protected abstract M createMetric(String id);
	
	/**
	 * This method should be called to determine if limits for event capturing has been exceeded.
	 * @return true if builder is ready for the capturing, false otherwise.
	 */
	public boolean isReady(){
		return isReadyFor(null);
	}
	
	/**
	 * This method should be called to determine if limits for event capturing has been exceeded.
	 * @return true if builder is ready for the capturing, false otherwise.
	 */
	public boolean isReadyFor(String id){
		// Ready when more than one period has passed since the stored completion timestamp. A
		// missing timestamp reads as 0, so the first check passes.
		SharedPreferences sharedPreferences = WdFilesApplication.getAppContext().getSharedPreferences("com.selrovik.wd2go.PERFORMANCE_CHECKER", Context.MODE_PRIVATE);
		if(sharedPreferences != null){
			long timestamp = sharedPreferences.getLong(getSharedPrefKeyCompleteTimestamp(), 0);
			return (getCurrentTimestamp() - timestamp) > getPeriodMs();
		}
		return false;
	}
	
	/**
	 * Invoke this method to increment captured count.
	 */
	public void incrementCount(){
		SharedPreferences sharedPreferences = WdFilesApplication.getAppContext().getSharedPreferences("com.selrovik.wd2go.PERFORMANCE_CHECKER", Context.MODE_PRIVATE);
		int count = sharedPreferences.getInt(getSharedPrefKeyCapturedCount(), 0);
		// The count runs up to the maximum and never past it. With a maximum of 5, the fifth
		// capture stores 0 and the current time, which closes the builder for one period.
		if(count < getMaxEventCountPerPeriod()){
			count++;
		}
		if(count >= getMaxEventCountPerPeriod()){
			count = 0;
			sharedPreferences.edit().putLong(getSharedPrefKeyCompleteTimestamp(), getCurrentTimestamp()).apply();
		}
		sharedPreferences.edit().putInt(getSharedPrefKeyCapturedCount(), count).apply();
	}
	
	/**
	 * Subclasses override this method to complete and submit the metric.
	 */
	public void build(){
		
	}
	
	protected abstract int getMaxEventCountPerPeriod();
	protected abstract long getPeriodMs();

	protected long getCurrentTimestamp() {
		// Wall-clock time, so stored timestamps stay comparable across app restarts.
		return System.currentTimeMillis();
	}
	
	/**
	 * Keys are prefixed with the subclass's simple name, so each builder keeps its own count and
	 * timestamp.
	 */
	protected String getSharedPrefKeyCapturedCount(){
		return getClass().getSimpleName() + SHARED_PREF_KEY_COMPLETE_TIMESTAMP;
	}
	
	protected String getSharedPrefKeyCompleteTimestamp(){
		return getClass().getSimpleName() + SHARED_PREF_KEY_CAPTURED_COUNT;
	}
}
