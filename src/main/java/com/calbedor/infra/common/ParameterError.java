package com.calbedor.infra.common;

/**
 * 请求参数错误（缺少参数或参数无效），提示文字直接显示给用户
 */
public class ParameterError extends RuntimeException implements IExpectError {

	private static final long serialVersionUID = 6092795128036517931L;

	public ParameterError(String _sMessage) {
		super(_sMessage);
	}

	/**
	 * ERROR_CODE_PARAM marks parameter errors apart from business-rule errors, which use
	 * ERROR_CODE_DEFINE.
	 */
	public String getErrorCode() {
		return ERROR_CODE_PARAM;
	}
}
