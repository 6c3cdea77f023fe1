/*
 * Wraps a message, a cause, or both in this exception type by passing them straight to the parent
 * constructor.
 */
package com.calbedor.dev4.exception;

/**
 * JAVA类异常
 */
public class ClassException extends UnknownException {

	public ClassException(String string) {
		super(string);
	}

	public ClassException(String string, Throwable e) {
		super(string, e);
	}

	public ClassException(Throwable e) {
		super(e);
	}

}
