package com.calbedor.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.scm.standin.MicroBlogStandInServer;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Social accounts and groups through the service gateway as the administrator (wcm6_scmgroup, wcm6_scmaccount):
 * a group made, two accounts bound on the stand-in platform (their user id and name come from it) into the group,
 * found by group and by micro-user id, a missing account refused.
 */
public class SCMAccountIT {
	static final String PREFIX = "it_scm_";

	/** the stand-in platform at the baseURL of config.properties */
	static final int PLATFORM_PORT = 8091;

	private static MicroBlogStandInServer s_oPlatform;

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oPlatform = new MicroBlogStandInServer(PLATFORM_PORT);
		s_oPlatform.start();
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			s_oRunner.stop();
		}
		if (s_oPlatform != null)
			s_oPlatform.stop();
	}

	static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("delete from XWCMGROUPACCOUNT where ACCOUNTID in (select ACCOUNTID from XWCMACCOUNT where ACCOUNTNAME like 'user-" + PREFIX + "%')");
		db.sqlExecuteUpdate("delete from XWCMACCOUNT where ACCOUNTNAME like 'user-" + PREFIX + "%'");
		db.sqlExecuteUpdate("delete from XWCMSCMGROUP where GROUPNAME like '" + PREFIX + "%'");
	}

	static String call(WebAppRunner _runner, String _sCookie, String _sServiceId, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/center.do?ServiceId=").append(_sServiceId).append("&MethodName=").append(_sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = _runner.open(sb.toString(), _sCookie);
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	static int id(String _sBody) {
		assertTrue(_sBody, _sBody.matches("<result>\\d+</result>"));
		return Integer.parseInt(_sBody.replaceAll("\\D", ""));
	}

	static int intOf(String _sSQL) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSQL);
	}

	/** binds the platform user of the token (Sina) as an account in the group; returns the account's id */
	static int account(WebAppRunner _runner, String _sCookie, int _nGroup, String _sToken) throws Exception {
		return id(call(_runner, _sCookie, "wcm6_scmaccount", "save", "ObjectId", "0", "SCMGroupId", String.valueOf(_nGroup),
				"Platform", "Sina", "AccessToken", _sToken, "Status", "1"));
	}

	@Test
	public void accountsAreSavedInAGroupAndFound() throws Exception {
		int nGroup = id(call(s_oRunner, s_sCookie, "wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", PREFIX + "g"));
		assertEquals(1, intOf("select PARENTID from XWCMSCMGROUP where SCMGROUPID=" + nGroup));
		int nOne = account(s_oRunner, s_sCookie, nGroup, PREFIX + "one");
		int nTwo = account(s_oRunner, s_sCookie, nGroup, PREFIX + "two");
		assertEquals(2, intOf("select count(*) from XWCMGROUPACCOUNT where SCMGROUPID=" + nGroup + " and ACCOUNTID in (" + nOne + "," + nTwo + ")"));
		// the platform's user: its name and id
		assertEquals(1, intOf("select count(*) from XWCMACCOUNT where ACCOUNTID=" + nTwo + " and ACCOUNTNAME='user-" + PREFIX + "two' and PLATFORM='Sina'"));
		String sUid = String.valueOf(intOf("select MICROUID from XWCMACCOUNT where ACCOUNTID=" + nOne));

		String sBody = call(s_oRunner, s_sCookie, "wcm6_scmaccount", "findAccountsOfGroup", "SCMGroupId", String.valueOf(nGroup));
		assertTrue(sBody, sBody.contains(PREFIX + "one") && sBody.contains(PREFIX + "two"));
		sBody = call(s_oRunner, s_sCookie, "wcm6_scmaccount", "findByUId", "UId", sUid);
		assertTrue(sBody, sBody.contains(PREFIX + "one") && !sBody.contains(PREFIX + "two"));

		// a missing account is refused; nothing stored
		int nMissing = intOf("select max(ACCOUNTID) from XWCMACCOUNT") + 100;
		sBody = call(s_oRunner, s_sCookie, "wcm6_scmaccount", "save", "ObjectId", String.valueOf(nMissing), "AccountName", PREFIX + "x");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, intOf("select count(*) from XWCMACCOUNT where ACCOUNTNAME='" + PREFIX + "x'"));
	}

	@Test
	public void aUserWithoutGroupRightsChangesNoGroup() throws Exception {
		int nGroup = id(call(s_oRunner, s_sCookie, "wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", PREFIX + "kept"));
		User plain = User.createNewInstance();
		plain.setName(PREFIX + "plain");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save(User.findByName("admin"));
		try {
			String sPlain = s_oRunner.login(PREFIX + "plain");
			// saved by id without a parent: refused, the name kept
			String sBody = call(s_oRunner, sPlain, "wcm6_scmgroup", "save", "ObjectId", String.valueOf(nGroup), "GroupName", PREFIX + "renamed");
			assertTrue(sBody, sBody.startsWith("<fault>"));
			assertEquals(1, intOf("select count(*) from XWCMSCMGROUP where SCMGROUPID=" + nGroup + " and GROUPNAME='" + PREFIX + "kept'"));
			// the groups for setting rights, asked for the administrator: refused
			sBody = call(s_oRunner, sPlain, "wcm6_scmgroup", "getGroupsForRightSet", "UserId", String.valueOf(User.findByName("admin").getId()));
			assertTrue(sBody, sBody.startsWith("<fault>"));
		} finally {
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMUSER where USERNAME='" + PREFIX + "plain'");
		}
	}

	@Test
	public void aUserWithoutRightsFindsNoAccountsOfAnother() throws Exception {
		int nGroup = id(call(s_oRunner, s_sCookie, "wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", PREFIX + "others"));
		int nAccount = account(s_oRunner, s_sCookie, nGroup, PREFIX + "others");
		String sUid = String.valueOf(intOf("select MICROUID from XWCMACCOUNT where ACCOUNTID=" + nAccount));
		String sAdminId = String.valueOf(User.findByName("admin").getId());
		String sBody = call(s_oRunner, s_sCookie, "wcm6_scmaccount", "findAccountsOfUser", "UserId", sAdminId);
		assertTrue(sBody, sBody.contains(PREFIX + "others"));
		User plain = User.createNewInstance();
		plain.setName(PREFIX + "reader");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save(User.findByName("admin"));
		try {
			// the administrator's accounts, by user and by micro-user id: refused
			String sPlain = s_oRunner.login(PREFIX + "reader");
			sBody = call(s_oRunner, sPlain, "wcm6_scmaccount", "findAccountsOfUser", "UserId", sAdminId);
			assertTrue(sBody, sBody.startsWith("<fault>"));
			sBody = call(s_oRunner, sPlain, "wcm6_scmaccount", "findByUId", "UId", sUid);
			assertTrue(sBody, sBody.startsWith("<fault>"));
		} finally {
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMUSER where USERNAME='" + PREFIX + "reader'");
		}
	}

	@Test
	public void aMaintainerDisabledForAWhileIsListedAgain() throws Exception {
		int nGroup = id(call(s_oRunner, s_sCookie, "wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", PREFIX + "adm"));
		User oAdmin = User.findByName("admin");
		User oUser = User.createNewInstance();
		oUser.setName(PREFIX + "maint");
		oUser.setPassword("pw");
		oUser.setStatus(User.STATUS_REG);
		oUser.save(oAdmin);
		try {
			call(s_oRunner, s_sCookie, "wcm6_scmgroup", "saveAdminOfGroup", "SCMGroupId", String.valueOf(nGroup), "UserId", String.valueOf(oUser.getId()), "IsAdmin", "1");
			String sAdmins = call(s_oRunner, s_sCookie, "wcm6_scmgroup", "getAdminsOfGroup", "SCMGroupId", String.valueOf(nGroup));
			assertTrue(sAdmins, sAdmins.contains(PREFIX + "maint"));
			// disabled: not listed; enabled again: listed again
			oUser.setStatus(User.STATUS_FORBID);
			oUser.save(oAdmin);
			sAdmins = call(s_oRunner, s_sCookie, "wcm6_scmgroup", "getAdminsOfGroup", "SCMGroupId", String.valueOf(nGroup));
			assertFalse(sAdmins, sAdmins.contains(PREFIX + "maint"));
			oUser.setStatus(User.STATUS_REG);
			oUser.save(oAdmin);
			sAdmins = call(s_oRunner, s_sCookie, "wcm6_scmgroup", "getAdminsOfGroup", "SCMGroupId", String.valueOf(nGroup));
			assertTrue(sAdmins, sAdmins.contains(PREFIX + "maint"));
		} finally {
			DBManager.getDBManager().sqlExecuteUpdate("delete from XWCMSCMGROUPUSER where USERID=" + oUser.getId());
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMUSER where USERNAME='" + PREFIX + "maint'");
		}
	}
}
