// Stands in for a model class of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import com.calbedor.infra.util.CMyException;
import com.calbedor.scm.sdk.util.SCMExceptionNumber;

import weibo4j.model.WeiboException;

/**
 * Turns an error of the Sina API into a CMyException whose number is one of SCMExceptionNumber.
 */
public class SinaErrorMessage {

	public static CMyException getCMyException(Exception _ex) {
		if (_ex instanceof WeiboException) {
			return getCMyException((WeiboException) _ex);
		}
		if (_ex instanceof CMyException) {
			return (CMyException) _ex;
		}
		if (_ex instanceof java.net.SocketTimeoutException) {
			return new CMyException(SCMExceptionNumber.SCMERR_TIME_OUT, "请求新浪微博超时！", _ex);
		}
		return new CMyException(SCMExceptionNumber.SCMERR_OTHERS, "请求新浪微博出错：" + _ex.getMessage(), _ex);
	}

	public static CMyException getCMyException(WeiboException _ex) {
		int nErrorCode = _ex.getErrorCode();
		int nNumber;
		String sMessage;
		switch (nErrorCode) {
			case 21315: case 21327:
				nNumber = SCMExceptionNumber.SCMERR_EXPIRED_TOKEN; sMessage = "授权已过期，请重新授权！"; break;
			case 21301: case 21314: case 21316: case 21317: case 21319: case 21332:
				nNumber = SCMExceptionNumber.SCMERR_AUTH_FAILED; sMessage = "用户授权失败！"; break;
			case 10022: case 10023: case 10024:
				nNumber = SCMExceptionNumber.SCMERR_REQUEST_LIMIT; sMessage = "请求次数超过限制！"; break;
			case 10008: case 10016: case 10017: case 10018:
				nNumber = SCMExceptionNumber.SCMERR_INVALID_PARAMETER; sMessage = "请求参数无效！"; break;
			case 10006: case 10007: case 10014: case 10021:
				nNumber = SCMExceptionNumber.SCMERR_INVALID_REQUEST; sMessage = "无效的请求！"; break;
			case 20003:
				nNumber = SCMExceptionNumber.SCMERR_INVALID_USER; sMessage = "用户不存在！"; break;
			case 10001: case 10002: case 10003: case 10009: case 10010: case 10011: case 10012: case 10013:
				nNumber = SCMExceptionNumber.SCMERR_SERVER_ERROR; sMessage = "新浪微博服务器错误！"; break;
			default:
				nNumber = SCMExceptionNumber.SCMERR_OTHERS; sMessage = "新浪微博返回错误"; break;
		}
		return new CMyException(nNumber, sMessage + "[" + nErrorCode + "]" + _ex.getMessage(), _ex);
	}
}
