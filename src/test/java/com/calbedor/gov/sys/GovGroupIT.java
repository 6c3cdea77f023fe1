package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Groups through gov_group: two groups saved (one under the other), listed, users added and one made their
 * administrator, a user taken out, the child moved to the top and the groups removed: the one that still has a user
 * is kept.
 */
public class GovGroupIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		GovSysSupport.clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		GovSysSupport.clean();
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, "gov_group", _sMethod, _params);
	}

	private static int groupId(String _sName) throws Exception {
		// The name is placed into the SQL as it stands; the names used here contain no quote.
		return DBManager.getDBManager().sqlExecuteIntQuery("select GROUPID from WCMGROUP where GNAME='" + _sName + "'");
	}

	@Test
	public void groupsAreSavedGivenUsersMovedAndRemoved() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nUser1 = GovSysSupport.makeUser("govsysit_g_u1");
		int nUser2 = GovSysSupport.makeUser("govsysit_g_u2");
		// GROUPID 0 makes a new group.
		String sBody = call("saveGroup", "GROUPID", "0", "GNAME", "govsysit_parent", "GDESC", "parent");
		assertTrue(sBody, sBody.contains("\"GNAME\":\"govsysit_parent\""));
		int nParent = groupId("govsysit_parent");
		call("saveGroup", "GROUPID", "0", "GNAME", "govsysit_child", "GDESC", "child", "PARENTID", String.valueOf(nParent));
		int nChild = groupId("govsysit_child");
		assertEquals(nParent, db.sqlExecuteIntQuery("select PARENTID from WCMGROUP where GROUPID=" + nChild));
		sBody = call("queryGroups", "PARENTID", String.valueOf(nParent));
		// The parent has exactly one child group.
		assertTrue(sBody, sBody.contains("govsysit_child") && sBody.contains("\"ITEMCOUNT\":1"));

		sBody = call("addUsers", "GROUPID", String.valueOf(nChild), "USERIDS", nUser1 + "," + nUser2);
		assertTrue(sBody, sBody.endsWith("\"ISSUCCESS\":\"true\"}"));
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMGRPUSER where GROUPID=" + nChild));
		call("setAdmin", "GROUPID", String.valueOf(nChild), "USERIDS", String.valueOf(nUser1));
		// setAdmin marks only the given user, storing ISADMINISTRATOR as 1.
		assertEquals(1, db.sqlExecuteIntQuery("select ISADMINISTRATOR from WCMGRPUSER where GROUPID=" + nChild + " and USERID=" + nUser1));
		call("removeUsers", "GROUPID", String.valueOf(nChild), "USERIDS", String.valueOf(nUser2));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMGRPUSER where GROUPID=" + nChild + " and USERID=" + nUser2));
		// TARGETPARENTID 0 moves the group to the top, stored as PARENTID 0.
		call("moveGroups", "GROUPIDS", String.valueOf(nChild), "TARGETPARENTID", "0");
		assertEquals(0, db.sqlExecuteIntQuery("select PARENTID from WCMGROUP where GROUPID=" + nChild));

		// a group that still has a user is not removed
		sBody = call("removeGroups", "GROUPIDS", nParent + "," + nChild);
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"false\"") && sBody.contains("govsysit_child"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMGROUP where GROUPID=" + nParent));
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMGROUP where GROUPID=" + nChild));
	}
}
