/*
 * Exception type extending CMyException, built either from a message and cause or from a numeric
 * status code and an error-code string.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.util.CMyException;

public class TencentException extends CMyException{

	public TencentException(String _sException, Throwable _tThrow){
		super(_sException, _tThrow);
	}
	
	public TencentException(int _nStatusCode,String _sErrorCode){
		super(_nStatusCode,_sErrorCode);
	}
}
