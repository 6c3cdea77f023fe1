package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings through gov_config and gov_system: two system settings listed and found, one changed; a setting id
 * that is no number refused; the server's time and whether the caller is an administrator.
 */
public class GovConfigIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		clean();
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	private static void clean() throws Exception {
		DBManager.getDBManager().sqlExecuteUpdate("delete from WCMCONFIG where CKEY like 'govsysit_%'");
	}

	private static String call(String _sService, String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, _sService, _sMethod, _params);
	}

	private static int makeConfig(String _sKey, String _sValue) throws Exception {
		DBManager db = DBManager.getDBManager();
		// The id is one above the current maximum, but never below 90000. For example, a maximum
		// of 120 gives 90000, and a second call then sees 90000 and gives 90001.
		int nId = Math.max(90000, db.sqlExecuteIntQuery("select max(CONFIGID) from WCMCONFIG") + 1);
		db.sqlExecuteUpdate(new String[] { "insert into WCMCONFIG (CONFIGID, CTYPE, CKEY, CVALUE, CDESC, SITEID) values (?, 0, ?, ?, ?, 0)" },
				new Object[] { nId, _sKey, _sValue, _sKey });
		return nId;
	}

	@Test
	public void settingsAreListedFoundAndChanged() throws Exception {
		int nId1 = makeConfig("govsysit_k1", "v1");
		int nId2 = makeConfig("govsysit_k2", "v2");
		// SearchValue is a prefix common to both keys, so both settings are listed.
		String sBody = call("gov_config", "queryConfigs", "SearchFields", "CKEY", "SearchValue", "govsysit_k");
		assertTrue(sBody, sBody.contains("\"CKEY\":\"govsysit_k1\"") && sBody.contains("\"CKEY\":\"govsysit_k2\""));
		assertTrue(call("gov_config", "findConfigById", "CONFIGID", String.valueOf(nId2)).contains("\"CVALUE\":\"v2\""));
		sBody = call("gov_config", "saveConfig", "CONFIGID", String.valueOf(nId1), "CVALUE", "changed", "CDESC", "d1");
		assertTrue(sBody, sBody.contains("\"CVALUE\":\"changed\""));
		DBManager db = DBManager.getDBManager();
		assertEquals("changed", db.sqlExecuteStringQuery("select CVALUE from WCMCONFIG where CONFIGID=?", new int[] { nId1 }));
		// The save changed only the row with the given id.
		assertEquals("v2", db.sqlExecuteStringQuery("select CVALUE from WCMCONFIG where CONFIGID=?", new int[] { nId2 }));
		// a setting id that is no number
		assertTrue(call("gov_config", "saveConfig", "CONFIGID", "x", "CVALUE", "no").startsWith("{\"ISSUCCESS\":false"));

		assertTrue(call("gov_system", "getCurrentTime").contains("\"CURRENTTIME\":\""));
		// For an administrator the body is exactly this: an empty MSG, and DATA as the string
		// "true".
		assertEquals("{\"MSG\":\"\",\"DATA\":\"true\",\"ISSUCCESS\":\"true\"}", call("gov_system", "isAdmin"));
	}
}
