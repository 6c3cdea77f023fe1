package com.calbedor.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

/**
 * The service calls of the metadata and form tests: the application in Jetty behind the licence check, the
 * administrator logged in, calls to /center.do, sites and channels as test data.
 */
class MetaCalls {
	static final String PREFIX = "metait_";

	WebAppRunner m_oRunner;

	String m_sCookie;

	static MetaCalls start() throws Exception {
		MetaCalls calls = new MetaCalls();
		calls.m_oRunner = WebAppRunner.start(true);
		calls.m_sCookie = calls.m_oRunner.login("admin");
		return calls;
	}

	void stop() throws Exception {
		if (m_oRunner != null)
			m_oRunner.stop();
	}

	String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/center.do?ServiceId=").append(_sServiceId).append("&MethodName=").append(_sMethod);
		// Parameters come as name/value pairs, so a trailing name without a value is dropped.
		// Values are URL-encoded as UTF-8; names are sent as they stand.
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = m_oRunner.open(sb.toString(), m_sCookie);
		// A refused call still answers 200, with a "<fault>" body, so callers that expect a
		// refusal check the body.
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	/** A call that must not answer a fault. */
	String ok(String _sServiceId, String _sMethod, String... _params) throws Exception {
		String sBody = call(_sServiceId, _sMethod, _params);
		assertTrue(sBody, !sBody.startsWith("<fault>"));
		return sBody;
	}

	/** The first value of the element (or attribute) of this name in an answer. */
	static String valueOf(String _sBody, String _sName) {
		// The name goes in unquoted, so regex characters in it act as pattern. Element text, with
		// or without CDATA, runs up to the first '<' or ']'. Otherwise a name="..." attribute is
		// taken.
		Matcher m = Pattern.compile("(?is)<" + _sName + "[^>]*>(?:<!\\[CDATA\\[)?([^<\\]]*)|\\b" + _sName + "=\"([^\"]*)\"").matcher(_sBody);
		assertTrue(_sName + " in " + _sBody, m.find());
		return m.group(1) != null ? m.group(1).trim() : m.group(2);
	}

	static int intOf(String _sSQL, Object... _values) throws Exception {
		DBManager db = DBManager.getDBManager();
		return _values.length == 0 ? db.sqlExecuteIntQuery(_sSQL) : db.sqlExecuteIntQuery(_sSQL, java.util.Arrays.asList(_values));
	}

	static void update(String _sSQL, Object... _values) throws Exception {
		DBManager.getDBManager().sqlExecuteUpdate(new String[] { _sSQL }, _values);
	}

	/** A site as test data, in the table (a new site through the code is refused by the key check). */
	static int makeSite(String _sName) throws Exception {
		DBManager db = DBManager.getDBManager();
		int nId = db.getDBIdManager().getNextId("WCMWEBSITE", "SITEID", null, true);
		update("insert into WCMWEBSITE (SITEID, SITENAME, SITEDESC, SITEORDER, DATAPATH, CRUSER, CRTIME) values (?, ?, ?, ?, ?, 'admin', now())",
				nId, _sName, _sName, intOf("select max(SITEORDER) from WCMWEBSITE") + 1, _sName);
		return nId;
	}

	/** A channel through the site services already on main (wcm6_channel). */
	int makeChannel(int _nSiteId, String _sName) throws Exception {
		String sBody = ok("wcm6_channel", "save", "ObjectId", "0", "SiteId", String.valueOf(_nSiteId), "ParentId", "0", "ChnlName", _sName, "ChnlDesc", _sName);
		// Every digit of the answer joins the id, so the answer must hold no digits but the new
		// channel's id.
		return Integer.parseInt(sBody.replaceAll("\\D", ""));
	}

	static void cleanSites() throws Exception {
		// Channels go before their sites, because the subquery finds them through the site rows.
		update("delete from WCMCHANNEL where SITEID in (select SITEID from WCMWEBSITE where SITENAME like ?)", PREFIX + "%");
		update("delete from WCMWEBSITE where SITENAME like ?", PREFIX + "%");
	}
}
