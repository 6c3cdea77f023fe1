package com.calbedor.infra.common;

/**
 * 数据非法/错误引发的异常
 * <li> 存在数据，但不符合要求的操作。如将一个栏目ID保存为该栏目本身的父栏目等 </li>
 *  <li>属性配置了非法数据</li>
 */
public class WCMDatainvalidException extends WCMException {

	/**
	 * @param errNo
	 */
	public WCMDatainvalidException(int errNo) {
		// Every constructor passes its arguments straight to WCMException, so errNo defaults to
		// 1008 for message-only and 1100 for message-with-cause.
		super(errNo);
	}

	/**
	 * @param errNo
	 * @param message
	 */
	public WCMDatainvalidException(int errNo, String message) {
		super(errNo, message);
	}

	/**
	 * @param message
	 */
	public WCMDatainvalidException(String message) {
		super(message);
	}

	/**
	 * @param errNo
	 * @param message
	 * @param cause
	 */
	public WCMDatainvalidException(int errNo, String message, Throwable cause) {
		super(errNo, message, cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public WCMDatainvalidException(String message, Throwable cause) {
		super(message, cause);
	}

}
