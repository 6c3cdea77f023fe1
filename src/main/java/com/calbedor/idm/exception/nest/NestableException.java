package com.calbedor.idm.exception.nest;

/**
 * Checked exception that keeps the exception that caused it.
 */
public class NestableException extends Exception {

	private static final long serialVersionUID = 1L;

	public NestableException(String msg) {
		super(msg);
	}

	/**
	 * The cause is kept by Exception's own constructor, so getCause returns it.
	 */
	public NestableException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
