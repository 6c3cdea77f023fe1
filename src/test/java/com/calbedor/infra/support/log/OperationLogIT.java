package com.calbedor.infra.support.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;
import com.calbedor.webframework.DefaultSaveLogger;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * A service call writes its operation log record (LogServer with LoggerConfig.xml into WCMLOG, under the
 * operation type of WCMOPERTYPE), which the log query (LogServer.getLogs) reads back: two users created by the
 * seeded administrator (a security administrator by SECURITY_ADMINS) are logged as USER_ADD with success; a third
 * one under a name already taken is refused and logged as failed. A group saved through wcm6_group (objclass: the
 * service's default save logger) is logged under its operation wcm6_group_save while that logger's WCMLOGGER switch
 * is on, and not once it is switched off; the switch is listed, turned off and on again through wcm6_loggerswitch.
 * A group save the provider refuses is logged as failed, also on a server thread that saved a new document
 * before, and by the default save logger also when the saved object's id is in context; a role saved through
 * wcm6_role is logged.
 */
public class OperationLogIT {
	@Test
	public void userSavesAreLoggedWithTheirResult() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		try {
			clean();
			String sCookie = runner.login("admin");
			assertTrue(save(runner, sCookie, "platlog_a").matches("<result>\\d+</result>"));
			assertTrue(save(runner, sCookie, "platlog_b").matches("<result>\\d+</result>"));
			String sBody = save(runner, sCookie, "platlog_a");
			assertTrue(sBody, sBody.startsWith("<fault>"));
			// the seeded administrator manages users (SECURITY_ADMINS): the user query answers them
			sBody = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_user&MethodName=query", sCookie));
			assertTrue(sBody, !sBody.startsWith("<fault>") && sBody.contains("platlog_b"));

			WCMFilter filter = new WCMFilter("", "LOGUSER=? and LOGDESC like ? and LOGOPTYPE=?", "LOGID");
			filter.addSearchValues("admin");
			filter.addSearchValues("%platlog_%");
			filter.addSearchValues(DBManager.getDBManager().sqlExecuteIntQuery(
					"select OPERTYPEID from WCMOPERTYPE where NAME='USER_ADD'"));
			BaseObjs logs = LogServer.getLogs(filter);
			assertEquals(3, logs.size());
			assertEquals(1, ((Log) logs.getAt(0)).getResult());
			assertEquals(1, ((Log) logs.getAt(1)).getResult());
			Log failed = (Log) logs.getAt(2);
			assertEquals(0, failed.getResult());
			assertEquals(LogType.ID_ERROR, failed.getPropertyAsInt("LOGTYPE", -1));
		} finally {
			clean();
			runner.stop();
		}
	}

	@Test
	public void groupSaveIsLoggedWhileItsLoggerIsSwitchedOn() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		try {
			clean();
			String sCookie = runner.login("admin");
			String sBody = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=platlog_g1", sCookie));
			assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
			String sLogs = "select count(*) from WCMLOG l, WCMOPERTYPE t where l.LOGOPTYPE=t.OPERTYPEID and t.NAME='wcm6_group_save'"
					+ " and l.LOGRESULT=1 and l.LOGOBJID=";
			assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery(sLogs + sBody.replaceAll("\\D", "")));
			// the seeded switch of the service logger listed, turned off (the next save writes no record) and on again
			String sSwitch = null;
			for (String s : WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_loggerswitch&MethodName=query", sCookie)).split("<LoggerSwitch>"))
				if (s.contains(DefaultSaveLogger.class.getName() + "]]>"))
					sSwitch = s;
			assertTrue(sSwitch, sSwitch != null && sSwitch.contains("<STATE>1</STATE>"));
			String sSwitchCall = "/center.do?ServiceId=wcm6_loggerswitch&MethodName=swichLoggerState&LOGGERID="
					+ sSwitch.replaceAll("(?s).*<LOGGERID>(\\d+)</LOGGERID>.*", "$1");
			WebAppRunner.read(runner.open(sSwitchCall, sCookie));
			sBody = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=platlog_g2", sCookie));
			assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
			assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery(sLogs + sBody.replaceAll("\\D", "")));
			WebAppRunner.read(runner.open(sSwitchCall, sCookie));
			sBody = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=platlog_g3", sCookie));
			assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery(sLogs + sBody.replaceAll("\\D", "")));
		} finally {
			DBManager.getDBManager().sqlExecuteUpdate("update WCMLOGGER set STATE=1 where CLASSNAME='" + DefaultSaveLogger.class.getName() + "'");
			clean();
			runner.stop();
		}
	}

	@Test
	public void refusedGroupSaveIsLoggedAsFailedAndRoleSaveIsLogged() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		try {
			clean();
			String sCookie = runner.login("admin");
			String sBody = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=", sCookie));
			assertTrue(sBody, sBody.startsWith("<fault>"));
			String sLogs = "select count(*) from WCMLOG l, WCMOPERTYPE t where l.LOGOPTYPE=t.OPERTYPEID and t.NAME=";
			assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery(sLogs + "'wcm6_group_save' and l.LOGRESULT=0 and l.LOGDESC like '%组织名称为空%'"));
			sBody = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_role&MethodName=save&ObjectId=0&RoleName=platlog_r1&RoleType=0&Range=1", sCookie));
			assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
			assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery(sLogs + "'wcm6_role_save' and l.LOGRESULT=1 and l.LOGOBJID=" + sBody.replaceAll("\\D", "")));
		} finally {
			clean();
			runner.stop();
		}
	}

	@Test
	public void refusedGroupSaveAfterADocumentSaveIsLoggedAsFailed() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		DBManager db = DBManager.getDBManager();
		try {
			clean();
			String sCookie = runner.login("admin");
			// a new site is counted against the registration code, which the key stand-in refuses: the site is test data
			int nSiteId = db.sqlExecuteIntQuery("select max(SITEID) from WCMWEBSITE") + 1;
			db.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME) values (?, ?)" },
					new Object[] { nSiteId, "platlog_s" });
			String sChannel = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_channel&MethodName=save&ObjectId=0&SiteId="
					+ nSiteId + "&ParentId=0&ChnlName=platlog_c&ChnlDesc=platlog_c", sCookie));
			assertTrue(sChannel, sChannel.matches("<result>\\d+</result>"));
			// server threads are pooled: several rounds, so that a group save runs on a thread a document save ran on
			for (int i = 0; i < 8; i++) {
				String sBody = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_document&MethodName=save&ObjectId=0&ChannelId="
						+ sChannel.replaceAll("\\D", "") + "&DocTitle=platlog_d" + i + "&DocContent=x", sCookie));
				assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
				sBody = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=", sCookie));
				assertTrue(sBody, sBody.startsWith("<fault>"));
			}
			String sLogs = "select count(*) from WCMLOG l, WCMOPERTYPE t where l.LOGOPTYPE=t.OPERTYPEID and t.NAME='wcm6_group_save'"
					+ " and l.LOGRESULT=0 and l.LOGOBJID=0 and l.LOGDESC like '%组织名称为空%'";
			assertEquals(8, db.sqlExecuteIntQuery(sLogs));
		} finally {
			db.sqlExecuteUpdate("delete from WCMCHNLDOC where DOCID in (select DOCID from WCMDOCUMENT where DOCTITLE like 'platlog_%')");
			db.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCTITLE like 'platlog_%'");
			db.sqlExecuteUpdate("delete from WCMCHANNEL where CHNLNAME like 'platlog_%'");
			db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like 'platlog_%'");
			clean();
			runner.stop();
		}
	}

	@Test
	public void saveThatFailsWithItsObjectIdInContextIsLoggedAsFailed() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		DBManager db = DBManager.getDBManager();
		try {
			clean();
			String sCookie = runner.login("admin");
			String sBody = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=platlog_g4", sCookie));
			assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
			int nGroupId = Integer.parseInt(sBody.replaceAll("\\D", ""));
			// the service's default save logger ends a save that threw while the saved object's id is in context
			int nLogId = (int) LogServer.startRecord("admin", "wcm6_group_save", "platlog_failed", Group.findById(nGroupId));
			ContextParameters.set(ContextParameters.SAVED_OBJID, nGroupId);
			new DefaultSaveLogger().endLogWithFaliure(nLogId, new WCMException("platlog refused"));
			assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMLOG where LOGID=" + nLogId + " and LOGOBJID=" + nGroupId
					+ " and LOGDESC like '%platlog refused%' and LOGRESULT=0 and LOGTYPE=" + LogType.ID_ERROR));
		} finally {
			clean();
			runner.stop();
		}
	}

	private static String save(WebAppRunner _runner, String _sCookie, String _sName) throws Exception {
		HttpURLConnection conn = _runner.open("/center.do?ServiceId=wcm6_user&MethodName=save&UserId=0&UserName=" + _sName
				+ "&Password=pw&TrueName=" + _sName, _sCookie);
		return WebAppRunner.read(conn);
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("delete from WCMLOG where LOGDESC like '%platlog_%'");
		db.sqlExecuteUpdate("delete from WCMUSER where USERNAME like 'platlog_%'");
		db.sqlExecuteUpdate("delete from WCMLOG where LOGOBJNAME like 'platlog_%' or LOGDESC like '%platlog_%'");
		db.sqlExecuteUpdate("delete from WCMGROUP where GNAME like 'platlog_%'");
		db.sqlExecuteUpdate("delete from WCMLOG where LOGDESC like '%组织名称为空%'");
		db.sqlExecuteUpdate("delete from WCMROLE where ROLENAME like 'platlog_%'");
	}
}
