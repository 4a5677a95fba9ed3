/*
 * List that also tracks a dirty flag, an expiry state and an int semaphore value changed by
 * acquire and release.
 */
package com.selrovik.android.service.core;

import java.util.List;

public interface ReleasableList<E> extends List<E> {
	
	public boolean isDirty();
	public void setDirty(boolean dirty);
	public boolean isExpired();
	public int getSemaphore();
	public void release();
	public void acquire();
	
}
