package com.calbedor.webframework.xmlserver.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * 服务请求中复制出的请求数据流（GET与表单POST时为null），供服务方法读取
 */
public class ServletInputStreamWrapper {
	private InputStream m_oInputStream = null;

	public ServletInputStreamWrapper(InputStream _in) {
		m_oInputStream = _in;
	}

	/**
	 * 返回请求数据流，每次从头读起
	 */
	public InputStream getInputSteam() {
		// Reset so every caller reads from the start; a stream copied by StreamBuddy resets to
		// offset zero even without mark.
		if (m_oInputStream != null && m_oInputStream.markSupported()) {
			try {
				m_oInputStream.reset();
			} catch (IOException e) {
				// 未标记过的流从当前位置读起
			}
		}
		return m_oInputStream;
	}
}
