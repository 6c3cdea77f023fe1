package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;

import com.calbedor.idm.standin.IdsStandInServer;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Test support of the system management of part 007: calls of GovServiceControler (/gov/center.do, logged in), the
 * identity server's stand-in at ids.server.url, and the clean-up of what the tests make (names "govsysit_").
 */
final class GovSysSupport {
	static final String PREFIX = "govsysit_";

	private GovSysSupport() {
	}

	/**
	 * Parameters come in name and value pairs. A trailing unpaired name is ignored, and only
	 * values are URL-encoded.
	 */
	static String call(WebAppRunner _runner, String _sCookie, String _sServiceId, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/gov/center.do?ServiceId=").append(_sServiceId).append("&MethodName=").append(_sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = _runner.open(sb.toString(), _sCookie);
		// Service refusals still answer 200, with "ISSUCCESS":false in the body. A different
		// status fails here.
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	/** The identity server's stand-in with its remote API on the port of ids.server.url (application.properties). */
	static IdsStandInServer startIds() throws Exception {
		Properties props = new Properties();
		props.load(GovSysSupport.class.getResourceAsStream("/application.properties"));
		// The application's configured identity-server address. It needs an explicit port, or
		// getPort() returns -1.
		java.net.URL url = new java.net.URL(props.getProperty("ids.server.url"));
		IdsStandInServer ids = new IdsStandInServer(url.getHost(), 0);
		ids.setHttpPort(url.getPort());
		ids.addCoApp("wcm");
		ids.start();
		return ids;
	}

	/** A user made in the table (name and password), as the application's own User does; its id. */
	static int makeUser(String _sName) throws Exception {
		// Saving a user needs an admin context. The context is left set after the call.
		com.calbedor.cms.ContextHelper.initContext(com.calbedor.cms.auth.persistent.User.findByName("admin"));
		com.calbedor.cms.auth.persistent.User user = com.calbedor.cms.auth.persistent.User.createNewInstance();
		user.setName(_sName);
		user.setPassword("pw");
		user.setStatus(com.calbedor.cms.auth.persistent.User.STATUS_REG);
		user.save();
		return user.getId();
	}

	/**
	 * A web site (media type 1) made in the table: a new site through the application is refused by the licence check
	 * (WebSite.isValid, the registration key's site limit), which stays in force.
	 */
	static int makeSite(String _sName) throws Exception {
		DBManager db = DBManager.getDBManager();
		// One past the largest id, so it cannot clash with an existing site. The id doubles as the
		// site order.
		int nId = db.sqlExecuteIntQuery("select max(SITEID) from WCMWEBSITE") + 1;
		db.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, MEDIATYPE, SITENAME, SITEDESC, SITEORDER, DATAPATH, CRUSER, CRTIME) values (?, 1, ?, ?, ?, ?, 'admin', now())" },
				new Object[] { nId, _sName, _sName, nId, _sName });
		return nId;
	}

	static int makeChannel(int _nSiteId, String _sName) throws Exception {
		DBManager db = DBManager.getDBManager();
		int nId = db.sqlExecuteIntQuery("select max(CHANNELID) from WCMCHANNEL") + 1;
		db.sqlExecuteUpdate(new String[] { "insert into WCMCHANNEL (CHANNELID, SITEID, PARENTID, CHNLNAME, CHNLDESC, CHNLORDER, CRUSER, CRTIME) values (?, ?, 0, ?, ?, ?, 'admin', now())" },
				new Object[] { nId, _nSiteId, _sName, _sName, nId });
		return nId;
	}

	/**
	 * Child rows go before their parents: the subqueries select users, roles, groups, sites and
	 * channels by name, so those rows must still exist.
	 */
	static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("delete from WCMROLEUSER where USERID in (select USERID from WCMUSER where USERNAME like '" + PREFIX + "%')");
		db.sqlExecuteUpdate("delete from WCMROLEUSER where ROLEID in (select ROLEID from WCMROLE where ROLENAME like '" + PREFIX + "%')");
		db.sqlExecuteUpdate("delete from WCMGRPUSER where USERID in (select USERID from WCMUSER where USERNAME like '" + PREFIX + "%')");
		db.sqlExecuteUpdate("delete from WCMGRPUSER where GROUPID in (select GROUPID from WCMGROUP where GNAME like '" + PREFIX + "%')");
		// A role's rights are removed by role id before the roles themselves.
		db.sqlExecuteUpdate("delete from WCMRIGHT where OPRTYPE=203 and OPRID in (select ROLEID from WCMROLE where ROLENAME like '" + PREFIX + "%')");
		db.sqlExecuteUpdate("delete from WCMRIGHTTEMPLATE where RTNAME like '" + PREFIX + "%'");
db.sqlExecuteUpdate("delete from WCMROLE where ROLENAME like '" + PREFIX + "%'");
		db.sqlExecuteUpdate("delete from WCMGROUP where GNAME like '" + PREFIX + "%'");
		db.sqlExecuteUpdate("delete from WCMUSER where USERNAME like '" + PREFIX + "%'");
		String sSites = "(select SITEID from WCMWEBSITE where SITENAME like '" + PREFIX + "%')";
		// Site roles made on save are found by site id, not by name, so they go before the sites.
		db.sqlExecuteUpdate("delete from WCMRIGHT where OPRTYPE=203 and OBJTYPE=103 and OBJID in " + sSites);
		db.sqlExecuteUpdate("delete from WCMROLE where OBJTYPE=103 and OBJID in " + sSites);
		// Favourites and subscriptions on the site channels go before the channels.
		db.sqlExecuteUpdate("delete from WCMFAVORITE where OBJECTTYPE=101 and OBJECTID in (select CHANNELID from WCMCHANNEL where SITEID in " + sSites + ")");
		db.sqlExecuteUpdate("delete from WCMSUBSCRIBE where OBJECTTYPE=101 and OBJECTID in (select CHANNELID from WCMCHANNEL where SITEID in " + sSites + ")");
		db.sqlExecuteUpdate("delete from WCMCHANNEL where SITEID in " + sSites);
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like '" + PREFIX + "%'");
	}
}
