package com.calbedor.webframework.xmlserver.server;

/**
 * Unchecked, so output code can raise it without declaring it; callers must catch it explicitly if
 * a failed write should not propagate.
 */
public class ResponseOutputException extends RuntimeException {
	private static final long serialVersionUID = 300638738760732809L;

	/**
	 * 构建一个ResponseOutputException
	 */
	public ResponseOutputException() {
		super();
	}
	
	/**
	 * 构建一个ResponseOutputException
	 * @param strMesg String 错误信息
	 */
	public ResponseOutputException(String strMesg) {
		super(strMesg);
	}
	
	/**
	 * 构建一个ResponseOutputException
	 * @param initCause Throwable 其他异常
	 */
	public ResponseOutputException(Throwable initCause) {
		super(initCause);
	}
	
	/**
	 * 构建一个ResponseOutputException
	 * @param strMesg String 错误信息
	 * @param initCause Throwable 其他异常
	 */
	public ResponseOutputException(String strMesg, Throwable initCause) {
		super(strMesg, initCause);
	}
}
