/*
 * Integer codes 1 through 10 that classify SDK errors, from expired tokens and timeouts to missing
 * real-name checks.
 */
package com.calbedor.scm.sdk.util;

public class SCMExceptionNumber
{
	public static final int SCMERR_EXPIRED_TOKEN = 1;//过期的token
	public static final int SCMERR_TIME_OUT = 2;//请求超时时异常
	public static final int SCMERR_INVALID_USER = 3;//非有效用户
	public static final int SCMERR_INVALID_PARAMETER = 4;//无效的请求参数
	public static final int SCMERR_INVALID_REQUEST = 5;//无效的请求
	public static final int SCMERR_REQUEST_LIMIT = 6;//请求限制次数异常
	public static final int SCMERR_AUTH_FAILED = 7;//用户授权异常
	public static final int SCMERR_SERVER_ERROR = 8;//服务器端异常
	public static final int SCMERR_REALNAME_AUTH = 9;//没有进行实名认证
	
	/**
	 * Catch-all code for errors that match none of the specific codes above.
	 */
	public static final int SCMERR_OTHERS = 10;//其它异常
}
