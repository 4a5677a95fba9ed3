/*
 * Unchecked exception whose four constructors just pass an optional message and cause to
 * RuntimeException, so callers need not declare it.
 */
package com.selrovik.android.service.core;

public class NoLockException extends RuntimeException {

	private static final long serialVersionUID = 6739871402131007845L;

	public NoLockException() {
		super();
	}
	
	public NoLockException(String message) {
		super(message);
	}
	
	public NoLockException(Throwable throwable) {
		super(throwable);
	}
	
	public NoLockException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
}
