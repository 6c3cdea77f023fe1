package com.calbedor.infra.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.calbedor.infra.I18NMessage;

/**
 * 带错误号的异常，系统中各种异常的基类（WCMException 继承于它）。
 * 错误号由调用者给出（如 25 写文件失败、26 文件不存在、1100 一般处理错误）。
 */
public class CMyException extends Exception {

	private static final long serialVersionUID = 2419418717264346727L;

	/** 错误号：没有给出时为 0（未知错误） */
	protected int errNo = 0;

	public CMyException(int _errNo) {
		super();
		this.errNo = _errNo;
	}

	public CMyException(int _errNo, String _sMessage) {
		super(_sMessage);
		this.errNo = _errNo;
	}

	public CMyException(int _errNo, String _sMessage, Throwable _rootCause) {
		super(_sMessage, _rootCause);
		this.errNo = _errNo;
	}

	/**
	 * The constructors without an error number leave errNo at 0.
	 */
	public CMyException(String _sMessage) {
		super(_sMessage);
	}

	public CMyException(String _sMessage, Throwable _rootCause) {
		super(_sMessage, _rootCause);
	}

	public int getErrNo() {
		return errNo;
	}

	/**
	 * 错误号对应的说明（资源 CMyException.errN，缺省为 "错误号：N"）
	 */
	public String getErrNoMsg() {
		// The fallback label is looked up too, so with neither key present the text is the default
		// label followed by the number.
		return I18NMessage.get(CMyException.class, "CMyException.err" + errNo,
				I18NMessage.get(CMyException.class, "CMyException.label1", "错误号：") + errNo);
	}

	/**
	 * 构造时给出的说明；没有给出时为错误号的说明
	 */
	public String getMyMessage() {
		String sMessage = super.getMessage();
		return sMessage == null ? getErrNoMsg() : sMessage;
	}

	/**
	 * This is overridden so that an exception given only an error number still shows a readable
	 * message in logs and stack traces.
	 */
	public String getMessage() {
		return getMyMessage();
	}

	/**
	 * 引起本异常的原始异常，没有时为 null
	 */
	public Throwable getRootCause() {
		return getCause();
	}

	/**
	 * 本异常（含引起它的各层异常）的堆栈文字
	 */
	public String getStackTraceText() {
		return getStackTraceText(this);
	}

	/**
	 * 异常（含引起它的各层异常）的堆栈文字
	 */
	public static String getStackTraceText(Throwable _ex) {
		// A null exception gives an empty string instead of throwing.
		if (_ex == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter(writer);
		// printStackTrace also prints each "Caused by" section, so root causes are included.
		_ex.printStackTrace(printer);
		printer.flush();
		return writer.toString();
	}
}
