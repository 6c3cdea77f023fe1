/*
 * Error type for XML conversion, declared by IXMLConvertor.toXmlString; its five constructors pass
 * an error number, message and cause straight to CMyException and add nothing else.
 */
package com.calbedor.webframework.xmlserver;

import com.calbedor.infra.util.CMyException;

public class ConvertException extends CMyException {

	private static final long serialVersionUID = 8153957805510029258L;

	public ConvertException(int errno) {
		super(errno);
	}

	public ConvertException(int errno, String message) {
		super(errno, message);
	}

	public ConvertException(String message) {
		super(message);
	}

	public ConvertException(int errno, String message, Throwable cause) {
		super(errno, message, cause);
	}

	public ConvertException(String message, Throwable cause) {
		super(message, cause);
	}

}
