package com.calbedor.infra.common;

/**
 * 业务规则不满足时的错误（如名称重复、指定的对象无效），提示文字直接显示给用户
 */
public class BizError extends RuntimeException implements IExpectError {

	private static final long serialVersionUID = -2311823386716271384L;

	public BizError(String _sMessage) {
		super(_sMessage);
	}

	/**
	 * ERROR_CODE_DEFINE marks business-rule errors apart from parameter errors, which use
	 * ERROR_CODE_PARAM.
	 */
	public String getErrorCode() {
		return ERROR_CODE_DEFINE;
	}
}
