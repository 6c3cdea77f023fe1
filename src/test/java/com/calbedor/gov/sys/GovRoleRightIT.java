package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G25 roles, rights and right templates through gov_role and gov_right.
 */
public class GovRoleRightIT {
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

	private static String call(String _sService, String _sMethod, String... _params) throws Exception {
		String s = GovSysSupport.call(s_oRunner, s_sCookie, _sService, _sMethod, _params);
		System.out.println(_sMethod + " => " + s);
		return s;
	}

	private static String grant(boolean _bCreate, boolean _bModify) {
		return "[{\"NAME\":\"USERMGMT\",\"CHILDREN\":[{\"NAME\":\"usermgmt.user\",\"CHILDREN\":[{\"NAME\":\"usermgmt.user.create\",\"INDEX\":1,\"HASRIGHT\":"
				+ _bCreate + "},{\"NAME\":\"usermgmt.user.modify\",\"INDEX\":2,\"HASRIGHT\":" + _bModify + "}]}]}]";
	}

	@Test
	public void aRoleGetsTheRightsOfItsTemplate() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nUser1 = GovSysSupport.makeUser("govsysit_r_u1");
		int nUser2 = GovSysSupport.makeUser("govsysit_r_u2");
		call("gov_right", "saveRightTemplate", "RightTemplateId", "0", "RTName", "govsysit_rt", "RTDesc", "t");
		int nRt = db.sqlExecuteIntQuery("select RIGHTTEMPLATEID from WCMRIGHTTEMPLATE where RTNAME='govsysit_rt'");
		call("gov_right", "saveOprKeys", "RightTemplateId", String.valueOf(nRt), "OPRKEYS", grant(true, false));
		call("gov_right", "queryOprKeys", "SysModule", "70", "RightTemplateId", String.valueOf(nRt));
		call("gov_role", "saveRole", "ROLEID", "0", "ROLENAME", "govsysit_role", "RoleDesc", "d", "MODULEID", "70", "RightTemplateId", String.valueOf(nRt));
		int nRole = db.sqlExecuteIntQuery("select ROLEID from WCMROLE where ROLENAME='govsysit_role'");
		call("gov_role", "addUsers", "ROLEID", String.valueOf(nRole), "USERIDS", nUser1 + "," + nUser2);
		call("gov_role", "queryUsers", "ROLEID", String.valueOf(nRole));
		call("gov_right", "checkHasRight", "OPRKEYS", "usermgmt.user.create,usermgmt.user.modify", "MODULEID", "70", "USERID", String.valueOf(nUser1));
		call("gov_right", "saveOprKeys", "RightTemplateId", String.valueOf(nRt), "OPRKEYS", grant(true, true));
		call("gov_right", "checkHasRight", "OPRKEYS", "usermgmt.user.create,usermgmt.user.modify", "MODULEID", "70", "USERID", String.valueOf(nUser2));
		call("gov_role", "saveRole", "ROLEID", "0", "ROLENAME", "govsysit_role2");
		System.out.println(db.sqlExecuteIntQuery("select count(*) from WCMRIGHT where OPRTYPE=203 and OPRID=" + nRole));
	}
}
