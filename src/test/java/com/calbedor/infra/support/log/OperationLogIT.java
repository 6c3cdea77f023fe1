package com.calbedor.infra.support.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * A10: a service call writes its operation log record (LogServer with LoggerConfig.xml into WCMLOG, under the
 * operation type of WCMOPERTYPE), which the log query (LogServer.getLogs) reads back: two users created by the
 * seeded administrator (a security administrator by SECURITY_ADMINS) are logged as USER_ADD with success; a third
 * one under a name already taken is refused and logged as failed.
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

	private static String save(WebAppRunner _runner, String _sCookie, String _sName) throws Exception {
		HttpURLConnection conn = _runner.open("/center.do?ServiceId=wcm6_user&MethodName=save&UserId=0&UserName=" + _sName
				+ "&Password=pw&TrueName=" + _sName, _sCookie);
		return WebAppRunner.read(conn);
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("delete from WCMLOG where LOGDESC like '%platlog_%'");
		db.sqlExecuteUpdate("delete from WCMUSER where USERNAME like 'platlog_%'");
	}
}
