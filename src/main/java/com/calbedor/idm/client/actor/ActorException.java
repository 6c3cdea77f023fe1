package com.calbedor.idm.client.actor;

/**
 * Thrown by an application actor when it cannot carry out an agent request. Unchecked, since the
 * agent calls actors from places that declare no exception.
 */
public class ActorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ActorException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the cause so the root failure shows in the stack trace.
	 */
	public ActorException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
