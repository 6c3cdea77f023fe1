// Stands in for a model class of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import com.calbedor.scm.sdk.util.SCMExceptionNumber;
import com.calbedor.scm.sdk.util.TencentException;

/**
 * Turns the ret/errcode pair of a Tencent API answer into a TencentException (a CMyException) whose number is one of
 * SCMExceptionNumber.
 */
public class TencentErrorMessage {

	public static TencentException getCMyException(int _nStatusCode, int _nErrCode, String _sMsg) {
		int nNumber;
		switch (_nStatusCode) {
			case 1: nNumber = SCMExceptionNumber.SCMERR_INVALID_PARAMETER; break;
			case 2: nNumber = SCMExceptionNumber.SCMERR_REQUEST_LIMIT; break;
			case 3: nNumber = SCMExceptionNumber.SCMERR_AUTH_FAILED; break;
			case 4: nNumber = SCMExceptionNumber.SCMERR_SERVER_ERROR; break;
			default: nNumber = SCMExceptionNumber.SCMERR_OTHERS; break;
		}
		return new TencentException(nNumber, "腾讯微博返回错误[ret=" + _nStatusCode + ",errcode=" + _nErrCode + "]" + _sMsg);
	}
}
