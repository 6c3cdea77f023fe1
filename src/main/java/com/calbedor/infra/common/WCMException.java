/*
 * Application exception built on CMyException. It adds default error numbers for the constructors
 * that take no number, and a helper that logs and optionally rethrows.
 */
package com.calbedor.infra.common;

import com.calbedor.infra.util.CMyException;

import org.apache.log4j.Logger;

/**
 * 应用系统处理异常继承于CMyException。
 */
public class WCMException extends CMyException {

	private static final long serialVersionUID = 8819172007753214059L;

	public WCMException(int errNo) {
		super(errNo);
	}
	
	public WCMException(int errNo, String message) {		
		super(errNo, message);
	}

	public WCMException(String message) {
		super(message);
		// Without an explicit number the code is 1008; the message-plus-cause form uses 1100
		// instead.
		this.errNo = 1008;
	}
	
	public WCMException(int errNo, String message, Throwable cause) {		
		super(errNo, message, cause);
	}

	public WCMException(String message, Throwable cause) {
		super(message, cause);
		this.errNo =  1100;
	}
	
	private static final Logger logger = Logger.getLogger(WCMException.class.getName());
	public static void catchException(String strMsg,Exception e,boolean bThrow)
	throws WCMException
	{
		logger.error(strMsg, e);
		// Always logs first. Only when bThrow is true is the exception wrapped with code 1000 and
		// thrown; otherwise the caller carries on.
		if(true == bThrow)
		{
			throw new WCMException(1000,strMsg,e);
		}
	}
}
