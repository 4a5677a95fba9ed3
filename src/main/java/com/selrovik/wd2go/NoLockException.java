/*
 * Unchecked exception type with an optional message and cause; each of its four constructors
 * passes straight through to RuntimeException.
 */
package com.selrovik.wd2go;

public class NoLockException extends RuntimeException {
	private static final long serialVersionUID = 6739871402131007845L;

	public NoLockException() {
		super();
	}

	public NoLockException(String detailMessage) {
		super(detailMessage);
	}

	public NoLockException(Throwable throwable) {
		super(throwable);
	}

	public NoLockException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
