package com.calbedor.webframework.xmlserver.server;

import com.calbedor.webframework.exception.ServiceInvocationException;

/**
 * 请求参数不合法(缺少必需参数、取值越界、类型不符)
 */
public class RequestParmasParseException extends ServiceInvocationException {
	/**
	 * A ServiceInvocationException, so RequestXMLDataProcessor hands it to the parser as is,
	 * without logging.
	 */
	private static final long serialVersionUID = 1L;

	public RequestParmasParseException(String _sMessage) {
		super(_sMessage);
	}

	public RequestParmasParseException(String _sMessage, Throwable _cause) {
		super(_sMessage, _cause);
	}
}
