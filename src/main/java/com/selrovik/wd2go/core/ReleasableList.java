package com.selrovik.wd2go.core;

import java.util.List;

/**
 * A semaphore-based List, that counted buffer reference number.
 */
public interface ReleasableList<E> extends List<E> {
	/**
	 * Every acquire must be matched by one release; getSemaphore reports how many are outstanding.
	 */
	public void acquire();

	public void release();

	/**
	 * Make sure the counts for buffer is correct
	 */
	public int getSemaphore();

	/**
	 * Use for check whether a ReleasableList has dirty data
	 */
	public boolean isDirty();
	
	/**
	 * Set dirty flag
	 */
	public void setDirty(boolean isDirty);
	
	/**
	 * Buffer is expired or not
	 */
	public boolean isExpired();
}
