/*
 * ServiceInvocationException subtype whose four constructors pass their arguments straight
 * through, so it keeps the parent's error code, suggestion and trace printing.
 */
package com.calbedor.webframework.exception;

public class NoSuchServiceException extends ServiceInvocationException {
	private static final long serialVersionUID = -3872181730269485408L;

	public NoSuchServiceException() {
		super();
	}

	public NoSuchServiceException(String message) {
		super(message);
	}

	public NoSuchServiceException(Throwable rootCause) {
		super(rootCause);
	}

	public NoSuchServiceException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

}
