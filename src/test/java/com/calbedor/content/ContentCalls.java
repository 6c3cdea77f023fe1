package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

/** The content-service ITs' calls: the application in Jetty behind the licence check, logged in as admin. */
class ContentCalls {
	final WebAppRunner m_oRunner;

	final String m_sCookie;

	ContentCalls() throws Exception {
		// One Jetty run and one admin session for each instance.
		m_oRunner = WebAppRunner.start(true);
		m_sCookie = m_oRunner.login("admin");
	}

	/** GET /center.do?ServiceId=..&MethodName=.. with the name/value pairs; the body of the answer. */
	String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		return callAs(m_sCookie, _sServiceId, _sMethod, _params);
	}

	/** The same call in the session of the cookie given. */
	String callAs(String _sCookie, String _sServiceId, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/center.do?ServiceId=").append(_sServiceId).append("&MethodName=").append(_sMethod);
		// Arguments go in name/value pairs, and an odd last name is dropped. Values are
		// URL-encoded, names are not.
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = m_oRunner.open(sb.toString(), _sCookie);
		// Any status but 200 fails the test.
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	/** The number an answer &lt;result&gt;n&lt;/result&gt; holds (the test fails on any other answer). */
	static int id(String _sBody) {
		assertTrue(_sBody, _sBody.matches("<result>\\d+</result>"));
		// The match leaves only digits between the tags, so stripping non-digits leaves the
		// number. A value past int range throws NumberFormatException.
		return Integer.parseInt(_sBody.replaceAll("\\D", ""));
	}

	/** A site as test data, in the table (a new site through the code is counted against the refused key). */
	static int makeSite(String _sName) throws Exception {
		DBManager db = DBManager.getDBManager();
		// The id comes from the id manager.
		int nId = db.getDBIdManager().getNextId("WCMWEBSITE", "SITEID", null, true);
		// The name also fills SITEDESC and DATAPATH, and the id is the SITEORDER.
		update("insert into WCMWEBSITE (SITEID, SITENAME, SITEDESC, SITEORDER, DATAPATH, CRUSER, CRTIME) values (?, ?, ?, ?, ?, 'admin', now())",
				nId, _sName, _sName, nId, _sName);
		return nId;
	}

	/** A channel made through wcm6_channel. */
	int makeChannel(int _nSiteId, int _nParentId, String _sName) throws Exception {
		return id(call("wcm6_channel", "save", "ObjectId", "0", "SiteId", String.valueOf(_nSiteId), "ParentId", String.valueOf(_nParentId),
				"ChnlName", _sName, "ChnlDesc", _sName));
	}

	/** Deletes the sites named with the prefix and their channels. */
	static void deleteSites(String _sPrefix) throws Exception {
		// Channels go first, since the subquery finds their sites by name.
		update("delete from WCMCHANNEL where SITEID in (select SITEID from WCMWEBSITE where SITENAME like ?)", _sPrefix + "%");
		update("delete from WCMWEBSITE where SITENAME like ?", _sPrefix + "%");
	}

	static int count(String _sSql, Object... _args) throws Exception {
		// The arguments are passed as a List.
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSql, java.util.Arrays.asList(_args));
	}

	static void update(String _sSql, Object... _args) throws Exception {
		DBManager.getDBManager().sqlExecuteUpdate(new String[] { _sSql }, _args);
	}

	void stop() throws Exception {
		m_oRunner.stop();
	}
}
