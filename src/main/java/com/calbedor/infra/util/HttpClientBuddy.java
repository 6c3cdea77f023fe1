package com.calbedor.infra.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 以给定的字符编码向其他系统发送表单请求
 */
public class HttpClientBuddy {

	private final String m_sEncoding;

	public HttpClientBuddy(String _sEncoding) {
		m_sEncoding = CMyString.isEmpty(_sEncoding) ? CMyString.ENCODING_DEFAULT : _sEncoding;
	}

	/**
	 * POST 表单，返回响应内容
	 * @param _bCheckStatus 为 true 时响应不是 2xx 即出错
	 */
	public String doPost(String _sURL, Map<String, Object> _mParams, boolean _bCheckStatus) throws CMyException {
		Map<String, String> mParams = new HashMap<String, String>();
		if (_mParams != null) {
			for (Iterator<Map.Entry<String, Object>> it = _mParams.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> entry = it.next();
				// Each value is turned into a string by CMyString.showObjNull before sending.
				mParams.put(entry.getKey(), CMyString.showObjNull(entry.getValue()));
			}
		}
		CMy3WLib.HttpResult result = CMy3WLib.doPost(_sURL, mParams, m_sEncoding);
		// Any 2xx status passes, e.g. 204. A redirect such as 302 counts as an error too.
		if (_bCheckStatus && result.getStatusCode() / 100 != 2) {
			throw new CMyException(1100, "HTTP " + result.getStatusCode() + ": " + _sURL);
		}
		return result.getBodyAsString();
	}
}
