package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Roles, rights and right templates through gov_role and gov_right: a right template saved and given operations
 * (saveOprKeys), a platform role of the management centre made on it and given two users; checkHasRight answers the
 * template's rights for them and none for a user without the role; the template changed, its role follows; a platform
 * role without its module refused. A system template with rights on web sites applied to a site on its save.
 */
public class GovRoleRightIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// Also run before the tests, so leftovers from an interrupted run cannot change the counts
		// asserted.
		GovSysSupport.clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		GovSysSupport.clean();
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	private static String call(String _sService, String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, _sService, _sMethod, _params);
	}

	/**
	 * The INDEX of each operation is its position in the saved right value. Create alone (index 1)
	 * gives "1"; create and modify give "11".
	 */
	private static String grant(boolean _bCreate, boolean _bModify) {
		return "[{\"NAME\":\"USERMGMT\",\"CHILDREN\":[{\"NAME\":\"usermgmt.user\",\"CHILDREN\":[{\"NAME\":\"usermgmt.user.create\",\"INDEX\":1,\"HASRIGHT\":"
				+ _bCreate + "},{\"NAME\":\"usermgmt.user.modify\",\"INDEX\":2,\"HASRIGHT\":" + _bModify + "}]}]}]";
	}

	private static String check(int _nUserId) throws Exception {
		// Asks about module 70, the module the role is saved with.
		return call("gov_right", "checkHasRight", "OPRKEYS", "usermgmt.user.create,usermgmt.user.modify", "MODULEID", "70", "USERID", String.valueOf(_nUserId));
	}

	@Test
	public void aRoleGetsTheRightsOfItsTemplate() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nUser1 = GovSysSupport.makeUser("govsysit_r_u1");
		int nUser2 = GovSysSupport.makeUser("govsysit_r_u2");
		int nOther = GovSysSupport.makeUser("govsysit_r_u3");
		String sBody = call("gov_right", "saveRightTemplate", "RightTemplateId", "0", "RTName", "govsysit_rt", "RTDesc", "t");
		int nRt = db.sqlExecuteIntQuery("select RIGHTTEMPLATEID from WCMRIGHTTEMPLATE where RTNAME='govsysit_rt'");
		// The response echoes the new id, checked against the row found by name.
		assertTrue(sBody, nRt > 0 && sBody.contains("\"RIGHTTEMPLATEID\":\"" + nRt + "\""));
		call("gov_right", "saveOprKeys", "RightTemplateId", String.valueOf(nRt), "OPRKEYS", grant(true, false));
		// Only index 1 is granted, so the value is one character long.
		assertEquals("1", db.sqlExecuteStringQuery("select RIGHTVALUE from WCMRIGHTTEMPLATE where RIGHTTEMPLATEID=?", new int[] { nRt }));
		sBody = call("gov_right", "queryOprKeys", "SysModule", "70", "RightTemplateId", String.valueOf(nRt));
		assertTrue(sBody, sBody.contains("{\"HASRIGHT\":\"true\",\"DISPNAME\":\"新建用户\",\"INDEX\":\"1\""));

		// a platform role of the management centre (module 70) following the template, with two users
		sBody = call("gov_role", "saveRole", "ROLEID", "0", "ROLENAME", "govsysit_role", "RoleDesc", "d", "MODULEID", "70", "RightTemplateId", String.valueOf(nRt));
		int nRole = db.sqlExecuteIntQuery("select ROLEID from WCMROLE where ROLENAME='govsysit_role'");
		// Saving the role copies the template's value into the role's right row (OPRTYPE 203,
		// keyed by the role id).
		assertTrue(sBody, nRole > 0 && sBody.contains("\"OBJTYPE\":\"2004\""));
		assertEquals("1", db.sqlExecuteStringQuery("select NEWVALUE from WCMRIGHT where OPRTYPE=203 and OPRID=?", new int[] { nRole }));
		call("gov_role", "addUsers", "ROLEID", String.valueOf(nRole), "USERIDS", nUser1 + "," + nUser2);
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMROLEUSER where ROLEID=" + nRole));
		sBody = call("gov_role", "queryUsers", "ROLEID", String.valueOf(nRole));
		assertTrue(sBody, sBody.contains("govsysit_r_u1") && sBody.contains("govsysit_r_u2"));

		String sCreateOnly = "[{\"OPRKEY\":\"usermgmt.user.create\",\"HASRIGHT\":\"true\"},{\"OPRKEY\":\"usermgmt.user.modify\",\"HASRIGHT\":\"false\"}]";
		assertTrue(check(nUser1).contains(sCreateOnly));
		// A user without the role gets false for the operations the role grants.
		assertTrue(check(nOther).contains("[{\"OPRKEY\":\"usermgmt.user.create\",\"HASRIGHT\":\"false\"}"));
		// an operation type with no operations configured grants nothing, though the user holds a right
		sBody = call("gov_right", "checkHasRight", "OPRKEYS", "usermgmt.role", "MODULEID", "70", "USERID", String.valueOf(nUser1));
		assertTrue(sBody, sBody.contains("[{\"OPRKEY\":\"usermgmt.role\",\"HASRIGHT\":\"false\"}"));
		// the template changed: its roles follow
		call("gov_right", "saveOprKeys", "RightTemplateId", String.valueOf(nRt), "OPRKEYS", grant(true, true));
		// Only the template was saved again, yet the role's right row now carries both indexes.
		assertEquals("11", db.sqlExecuteStringQuery("select NEWVALUE from WCMRIGHT where OPRTYPE=203 and OPRID=?", new int[] { nRole }));
		assertTrue(check(nUser2).contains("{\"OPRKEY\":\"usermgmt.user.modify\",\"HASRIGHT\":\"true\"}"));

		// a platform role without its module
		sBody = call("gov_role", "saveRole", "ROLEID", "0", "ROLENAME", "govsysit_role2");
		// No MODULEID is given. The count below shows that no role row is stored either.
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMROLE where ROLENAME='govsysit_role2'"));
	}

	@Test
	public void aSystemTemplateIsAppliedToASiteOnItsSave() throws Exception {
		DBManager db = DBManager.getDBManager();
		call("gov_right", "saveRightTemplate", "RightTemplateId", "0", "RTName", "govsysit_rtweb", "RTDesc", "t");
		int nRt = db.sqlExecuteIntQuery("select RIGHTTEMPLATEID from WCMRIGHTTEMPLATE where RTNAME='govsysit_rtweb'");
		call("gov_right", "saveOprKeys", "RightTemplateId", String.valueOf(nRt), "OPRKEYS",
				"[{\"NAME\":\"WEBMGMT\",\"CHILDREN\":[{\"NAME\":\"webmgmt.channel\",\"CHILDREN\":[{\"NAME\":\"webmgmt.channel.move\",\"INDEX\":17,\"HASRIGHT\":true}]}]}]");
		String sValue = db.sqlExecuteStringQuery("select RIGHTVALUE from WCMRIGHTTEMPLATE where RIGHTTEMPLATEID=?", new int[] { nRt });
		// Index 17 alone gives 16 zeros followed by a 1, seventeen characters in all.
		assertEquals("00000000000000001", sValue);
		// a template without rights on web sites (user management only) makes no role there
		call("gov_right", "saveRightTemplate", "RightTemplateId", "0", "RTName", "govsysit_rtuser", "RTDesc", "t");
		int nRtUser = db.sqlExecuteIntQuery("select RIGHTTEMPLATEID from WCMRIGHTTEMPLATE where RTNAME='govsysit_rtuser'");
		call("gov_right", "saveOprKeys", "RightTemplateId", String.valueOf(nRtUser), "OPRKEYS", grant(true, false));

		int nSite = GovSysSupport.makeSite("govsysit_rsite");
		String sBody = call("gov_site", "saveSite", "SITEID", String.valueOf(nSite), "SITEDESC", "RSite", "DATAPATH", "govsysit_rsite", "MediaType", "1",
				"OUTLINETEMPLATE", "0", "CHNLOUTLINETEMP", "0", "DETAILTEMPLATE", "0");
		assertTrue(sBody, sBody.contains("\"SITEDESC\":\"RSite\""));
		// The role saveSite made on site type 103 for this template. Its name is the site
		// description, the site id in brackets, a dash and the template name, e.g.
		// "RSite[5]-govsysit_rtweb".
		int nRole = db.sqlExecuteIntQuery("select ROLEID from WCMROLE where OBJTYPE=103 and OBJID=" + nSite + " and RIGHTTEMPLATEID=" + nRt);
		assertEquals("RSite[" + nSite + "]-govsysit_rtweb", db.sqlExecuteStringQuery("select ROLENAME from WCMROLE where ROLEID=?", new int[] { nRole }));
		// The site role's right row holds the same value as the template.
		assertEquals(sValue, db.sqlExecuteStringQuery("select NEWVALUE from WCMRIGHT where OPRTYPE=203 and OBJTYPE=103 and OPRID=?", new int[] { nRole }));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMROLE where OBJTYPE=103 and OBJID=" + nSite + " and RIGHTTEMPLATEID=" + nRtUser));
		// saved again: the role is not made twice
		call("gov_site", "saveSite", "SITEID", String.valueOf(nSite), "SITEDESC", "RSite", "DATAPATH", "govsysit_rsite", "MediaType", "1",
				"OUTLINETEMPLATE", "0", "CHNLOUTLINETEMP", "0", "DETAILTEMPLATE", "0");
		// Counts every role on the site. One means no duplicate was made and none came from the
		// user-management template.
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMROLE where OBJTYPE=103 and OBJID=" + nSite));
	}
}
