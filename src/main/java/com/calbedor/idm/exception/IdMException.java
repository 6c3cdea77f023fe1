/*
 * Base exception that carries an int code from ErrCode and an optional context string, alongside
 * the message and cause.
 */
package com.calbedor.idm.exception;

import com.calbedor.idm.exception.nest.NestableException;

/**
 * IDS 异常基类
 * 
 */
public class IdMException extends NestableException
{
	private static final long serialVersionUID = 8495323997823566268L;

	/**
	 * Constructors without an int argument leave this at UNKNOWN (1000).
	 */
	private int errCode = ErrCode.UNKNOWN;

	/**
	 * Set only by the (msg, errCtxInfo, cause) constructor; it stays null after any other
	 * constructor.
	 */
	private String errCtxInfo;

	public IdMException(String msg, String errCtxInfo, Throwable cause) {
		super(msg, cause);
		this.errCtxInfo = errCtxInfo;
	}

	public IdMException(String msg, Throwable cause) {
		super(msg, cause);

	}

	public IdMException(String msg)
	{
		super(msg);
	}

	public IdMException(int errorCode, String msg)
	{
		super(msg);
		this.errCode = errorCode;
	}

	public IdMException(int errorCode, String msg, Throwable cause)
	{
		super(msg, cause);
		this.errCode = errorCode;
	}

	public IdMException(Throwable cause)
	{
		// Falls back to the cause's toString(), or to fixed text when cause is null, so a message
		// string is always passed up.
		super(cause == null ? "cause is null!" : cause.toString(), cause);
	}

	public int getErrCode()
	{
		return this.errCode;
	}

	public String getErrCtxInfo() {
		return errCtxInfo;
	}

	protected void setErrCode(int errCode)
	{
		this.errCode = errCode;
	}

}
