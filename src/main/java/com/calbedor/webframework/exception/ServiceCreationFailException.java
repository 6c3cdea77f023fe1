/*
 * ServiceInvocationException subtype whose four constructors pass their arguments straight
 * through, so it inherits the parent's default error code, suggestion and chained trace printing.
 */
package com.calbedor.webframework.exception;

public class ServiceCreationFailException extends ServiceInvocationException {
	private static final long serialVersionUID = 4360361362146148196L;

	public ServiceCreationFailException() {
		super();
	}

	public ServiceCreationFailException(String message) {
		super(message);
	}

	public ServiceCreationFailException(Throwable rootCause) {
		super(rootCause);
	}

	public ServiceCreationFailException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

}
