package com.calbedor.dev4.exception;

/**
 * 未归类的异常，其它异常的基类
 */
public class UnknownException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnknownException(String string) {
		super(string);
	}

	/**
	 * Keeps the cause, so the original stack trace is logged along with the message.
	 */
	public UnknownException(String string, Throwable e) {
		super(string, e);
	}

	public UnknownException(Throwable e) {
		super(e);
	}

}
