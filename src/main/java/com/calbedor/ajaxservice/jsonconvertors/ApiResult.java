package com.calbedor.ajaxservice.jsonconvertors;

/**
 * JSON接口的返回结果：是否成功、消息、数据
 */
public class ApiResult {
	/**
	 * The defaults describe a success with an empty message and no data, so the no-arg and
	 * message-only constructors both yield success.
	 */
	private boolean m_bIsSuccess = true;

	private String m_sMsg = "";

	private Object m_oData = null;

	public ApiResult() {
	}

	/**
	 * 成功的结果，带提示消息
	 */
	public ApiResult(String _sMsg) {
		m_sMsg = _sMsg;
	}

	public ApiResult(boolean _bIsSuccess, String _sMsg, Object _oData) {
		m_bIsSuccess = _bIsSuccess;
		m_sMsg = _sMsg;
		m_oData = _oData;
	}

	public void setData(Object _oData) {
		m_oData = _oData;
	}

	/**
	 * Same as setData but returns this, for chaining after a constructor.
	 */
	public ApiResult data(Object _oData) {
		m_oData = _oData;
		return this;
	}

	public Object getData() {
		return m_oData;
	}

	public boolean getIsSuccess() {
		return m_bIsSuccess;
	}

	public void setIsSuccess(boolean _bIsSuccess) {
		m_bIsSuccess = _bIsSuccess;
	}

	public String getMsg() {
		return m_sMsg;
	}

	public void setMsg(String _sMsg) {
		m_sMsg = _sMsg;
	}
}
