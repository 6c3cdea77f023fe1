package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publish tasks through gov_publishtask: two tasks of the caller (made in the table) listed, a status none has
 * lists neither. (cancelTasks cancels the tasks the publishing server holds; tasks made in the table are not among
 * them.)
 */
public class GovPublishTaskIT {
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
		DBManager.getDBManager().sqlExecuteUpdate("delete from WCMPUBLISHTASK where TASKTITLE like 'govsysit_%'");
	}

	private static int makeTask(String _sTitle) throws Exception {
		DBManager db = DBManager.getDBManager();
		// The id is one above the current maximum, never below 90000. For example, a maximum of
		// 120 gives 90000.
		int nId = Math.max(90000, db.sqlExecuteIntQuery("select max(PUBLISHTASKID) from WCMPUBLISHTASK") + 1);
		// CRUSER 'admin' makes these tasks the logged-in caller's own. Both are made with
		// TASKSTATUS 0.
		db.sqlExecuteUpdate(new String[] { "insert into WCMPUBLISHTASK (PUBLISHTASKID, TASKTITLE, TASKSTATUS, FOLDERTYPE, FOLDERID, CRUSER, CRTIME) values (?, ?, 0, 101, 1, 'admin', now())" },
				new Object[] { nId, _sTitle });
		return nId;
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, "gov_publishtask", _sMethod, _params);
	}

	@Test
	public void publishTasksAreListed() throws Exception {
		makeTask("govsysit_t1");
		makeTask("govsysit_t2");
		// ListAll "true" lists both tasks.
		String sBody = call("queryTasks", "ListAll", "true");
		assertTrue(sBody, sBody.contains("\"TASKTITLE\":\"govsysit_t1\"") && sBody.contains("\"TASKTITLE\":\"govsysit_t2\""));
		// Neither task has status 3, yet the query still succeeds.
		sBody = call("queryTasks", "TASKSTATUS", "3");
		assertTrue(sBody, !sBody.contains("govsysit_t1") && sBody.contains("\"ISSUCCESS\":\"true\""));
		// Listing the tasks left both rows in place.
		assertEquals(2, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMPUBLISHTASK where TASKTITLE like 'govsysit_%' and CRUSER='admin'"));
	}
}
