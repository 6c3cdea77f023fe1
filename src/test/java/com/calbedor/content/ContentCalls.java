package com.calbedor.content;

import static org.junit.Assert.assertEquals;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

/** The content-service ITs' calls: the application in Jetty behind the licence check, logged in as admin. */
class ContentCalls {
	final WebAppRunner m_oRunner;

	final String m_sCookie;

	ContentCalls() throws Exception {
		m_oRunner = WebAppRunner.start(true);
		m_sCookie = m_oRunner.login("admin");
	}

	/** GET /center.do?ServiceId=..&MethodName=.. with the name/value pairs; the body of the answer. */
	String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/center.do?ServiceId=").append(_sServiceId).append("&MethodName=").append(_sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = m_oRunner.open(sb.toString(), m_sCookie);
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	static int count(String _sSql, Object... _args) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSql, java.util.Arrays.asList(_args));
	}

	static void update(String _sSql, Object... _args) throws Exception {
		DBManager.getDBManager().sqlExecuteUpdate(new String[] { _sSql }, _args);
	}

	void stop() throws Exception {
		m_oRunner.stop();
	}
}
