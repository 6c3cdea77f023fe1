/*
 * Exception used by the XML convertor code; its constructors cover each mix of error number,
 * message and root cause, and every one passes its arguments straight to CMyException.
 */
package com.calbedor.webframework.xmlserver;

import com.calbedor.infra.util.CMyException;

/**
 * @see IXMLConvertor
 */
public class ConvertException extends CMyException {

	private static final long serialVersionUID = 8153957805510029258L;

	public ConvertException(int _errNo){
		super(_errNo);
	}
	
	public ConvertException(int _errNo, String _sMsg){
		super(_errNo, _sMsg);
	}

	public ConvertException(String _sMsg){
		super(_sMsg);
	}
		
	public ConvertException(int _errNo, String _sMsg, Throwable _rootCause){
		super(_errNo, _sMsg, _rootCause);
	}

	public ConvertException(String _sMsg, Throwable _rootCause){
		super(_sMsg, _rootCause);
	}
	
	
}
