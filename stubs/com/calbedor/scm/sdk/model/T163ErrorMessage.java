// Stands in for a model class of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import com.calbedor.infra.util.CMyException;
import com.calbedor.scm.sdk.util.SCMExceptionNumber;

import t4j.TBlogException;

/**
 * Turns an error of the 163 micro-blog API into a CMyException whose number is one of
 * SCMExceptionNumber (by the HTTP status of the answer).
 */
public class T163ErrorMessage {

	public static CMyException getCMyException(Exception _ex) {
		if (_ex instanceof TBlogException) {
			return getCMyException((TBlogException) _ex);
		}
		if (_ex instanceof CMyException) {
			return (CMyException) _ex;
		}
		return new CMyException(SCMExceptionNumber.SCMERR_OTHERS, "请求网易微博出错：" + _ex.getMessage(), _ex);
	}

	public static CMyException getCMyException(TBlogException _ex) {
		int nNumber;
		switch (_ex.getErrorCode()) {
			case 400: nNumber = SCMExceptionNumber.SCMERR_INVALID_PARAMETER; break;
			case 401: nNumber = SCMExceptionNumber.SCMERR_AUTH_FAILED; break;
			case 403: nNumber = SCMExceptionNumber.SCMERR_REQUEST_LIMIT; break;
			case 404: nNumber = SCMExceptionNumber.SCMERR_INVALID_REQUEST; break;
			case 500: case 502: case 503: nNumber = SCMExceptionNumber.SCMERR_SERVER_ERROR; break;
			default: nNumber = SCMExceptionNumber.SCMERR_OTHERS; break;
		}
		return new CMyException(nNumber, "网易微博返回错误[" + _ex.getErrorCode() + "]" + _ex.getMessage(), _ex);
	}
}
