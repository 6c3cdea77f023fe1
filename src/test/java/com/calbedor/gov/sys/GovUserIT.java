package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.idm.standin.IdsStandInServer;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import com.calbedor.infra.util.Base64Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users through gov_user: two users saved (each also added to the identity server's stand-in, ids.server.url),
 * listed, one disabled (in the table and on the identity server), its password reset by an administrator; a
 * second save of a name that is taken refused.
 */
public class GovUserIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static IdsStandInServer s_oIds;

	@BeforeClass
	public static void start() throws Exception {
		s_oIds = GovSysSupport.startIds();
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// Cleaned before the tests as well, so rows left by an earlier run cannot make the "name
		// taken" check or the row counts wrong.
		GovSysSupport.clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		GovSysSupport.clean();
		if (s_oRunner != null)
			s_oRunner.stop();
		s_oIds.stop();
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, "gov_user", _sMethod, _params);
	}

	@Test
	public void usersAreSavedListedDisabledAndTheirPasswordsReset() throws Exception {
		String sPw = Base64Util.encode("Pw123456!");
		String sBody = call("saveUser", "USERID", "0", "USERNAME", "govsysit_u1", "TRUENAME", "One", "PASSWORD", sPw, "EMAIL", "u1@example.org");
		assertTrue(sBody, sBody.contains("\"USERNAME\":\"govsysit_u1\"") && sBody.contains("\"ISSUCCESS\":\"true\""));
		call("saveUser", "USERID", "0", "USERNAME", "govsysit_u2", "TRUENAME", "Two", "PASSWORD", sPw);
		DBManager db = DBManager.getDBManager();
		int nId1 = db.sqlExecuteIntQuery("select USERID from WCMUSER where USERNAME='govsysit_u1'");
		int nId2 = db.sqlExecuteIntQuery("select USERID from WCMUSER where USERNAME='govsysit_u2'");
		assertTrue(nId1 > 0 && nId2 > 0);
		assertEquals("Pw123456!", s_oIds.getUser("govsysit_u2").getProperty("password"));
		assertEquals("wcm", s_oIds.getUser("govsysit_u1").getProperty("coApps"));

		sBody = call("queryUsers");
		assertTrue(sBody, sBody.contains("govsysit_u1") && sBody.contains("govsysit_u2"));
		assertTrue(call("findUserById", "USERID", String.valueOf(nId2)).contains("\"TRUENAME\":\"Two\""));

		assertEquals("{\"MSG\":\"\",\"DATA\":\"true\",\"ISSUCCESS\":\"true\"}", call("disableUsers", "USERIDS", String.valueOf(nId1)));
		assertEquals("false", s_oIds.getUser("govsysit_u1").getProperty("active"));
		// The stored value is read before the reset so the test can check that the reset changed
		// it.
		String sOldHash = db.sqlExecuteStringQuery("select PASSWORD from WCMUSER where USERID=?", new int[] { nId2 });
		sBody = call("resetPassword", "USERIDS", String.valueOf(nId2), "NEWPASSWORD", Base64Util.encode("Nw123456!"), "AGAINPASSWORD", Base64Util.encode("Nw123456!"));
		assertTrue(sBody, sBody.contains("govsysit_u2") && sBody.contains("\"ISSUCCESS\":\"true\""));
		assertEquals("Nw123456!", s_oIds.getUser("govsysit_u2").getProperty("password"));
		assertTrue(!sOldHash.equals(db.sqlExecuteStringQuery("select PASSWORD from WCMUSER where USERID=?", new int[] { nId2 })));

		// a name that is taken
		sBody = call("saveUser", "USERID", "0", "USERNAME", "govsysit_u1", "TRUENAME", "Again", "PASSWORD", sPw);
		// The refused save must leave exactly one row for the name, not add a second one.
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false") && sBody.contains("govsysit_u1"));
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMUSER where USERNAME='govsysit_u1'"));
	}

	@Test
	public void aUserSavedWithNoGroupsLeavesAllItsGroups() throws Exception {
		DBManager db = DBManager.getDBManager();
		call("saveUser", "USERID", "0", "USERNAME", "govsysit_u3", "TRUENAME", "Three", "PASSWORD", Base64Util.encode("Pw123456!"));
		int nUser = db.sqlExecuteIntQuery("select USERID from WCMUSER where USERNAME='govsysit_u3'");
		// GROUPIDS is a comma-joined list of group ids with no leading comma, for example "41,42".
		String sGroups = "";
		for (String sName : new String[] { "govsysit_ug1", "govsysit_ug2" }) {
			GovSysSupport.call(s_oRunner, s_sCookie, "gov_group", "saveGroup", "GROUPID", "0", "GNAME", sName, "GDESC", "g");
			sGroups += (sGroups.isEmpty() ? "" : ",") + db.sqlExecuteIntQuery("select GROUPID from WCMGROUP where GNAME='" + sName + "'");
		}
		call("saveUser", "USERID", String.valueOf(nUser), "USERNAME", "govsysit_u3", "TRUENAME", "Three", "GROUPIDS", sGroups);
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMGRPUSER where USERID=" + nUser));
		// saved again with no group: in none
		call("saveUser", "USERID", String.valueOf(nUser), "USERNAME", "govsysit_u3", "TRUENAME", "Three", "GROUPIDS", "");
		// An empty GROUPIDS removes every membership of the user rather than leaving the old ones.
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMGRPUSER where USERID=" + nUser));
	}
}
