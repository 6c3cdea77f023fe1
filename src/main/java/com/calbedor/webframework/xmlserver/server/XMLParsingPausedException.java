package com.calbedor.webframework.xmlserver.server;

/**
 * Unchecked, so handler callbacks may throw it through the SAX parser without changing their
 * signatures.
 */
public class XMLParsingPausedException extends RuntimeException {
	private static final long serialVersionUID = 9168249094940414332L;

	/**
	 * 构建一个XMLParsingPausedException
	 */
	public XMLParsingPausedException() {
		super();
	}
	
	/**
	 * 构建一个XMLParsingPausedException
	 * @param strMesg String 错误信息
	 */
	public XMLParsingPausedException(String strMesg) {
		super(strMesg);
	}
	
	/**
	 * 根据指定异常，构建一个XMLParsingPausedException
	 * @param initCause Throwable 其他异常
	 */
	public XMLParsingPausedException(Throwable initCause) {
		super(initCause);
	}
	
	/**
	 * 构建一个XMLParsingPausedException
	 * @param strMesg String 错误信息
	 * @param initCause Throwable 其他异常
	 */
	public XMLParsingPausedException(String strMesg, Throwable initCause) {
		super(strMesg, initCause);
	}
}
