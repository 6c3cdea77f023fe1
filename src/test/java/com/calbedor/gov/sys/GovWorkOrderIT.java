package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.kpi.standin.KpiStandInServer;
import com.calbedor.web.WebAppRunner;

import java.net.URL;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Work orders through gov_wo: two orders saved (the one of the update monitoring tells the KPI system's stand-in
 * at kpi.workorder.url), one sent to audit, distributed and solved, with its operation records (gov_wooperrec); an
 * order that does not exist refused.
 */
public class GovWorkOrderIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static KpiStandInServer s_oKpi;

	@BeforeClass
	public static void start() throws Exception {
		Properties props = new Properties();
		props.load(GovWorkOrderIT.class.getResourceAsStream("/application.properties"));
		URL url = new URL(props.getProperty("kpi.workorder.url"));
		// URL.getPort() returns -1 when the URL has no explicit port, so kpi.workorder.url must
		// carry one.
		s_oKpi = new KpiStandInServer(url.getHost(), url.getPort());
		s_oKpi.start();
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		clean();
		if (s_oRunner != null)
			s_oRunner.stop();
		s_oKpi.stop();
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		// Operation records are deleted first because they are found through their orders'
		// SITENAME; once the orders are gone, the subquery matches nothing.
		db.sqlExecuteUpdate("delete from WCMWOOPERRECORD where WORKORDERID in (select WORKORDERID from WCMWORKORDER where SITENAME='govsysit_wo')");
		db.sqlExecuteUpdate("delete from WCMWORKORDER where SITENAME='govsysit_wo'");
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, "gov_wo", _sMethod, _params);
	}

	private static int status(int _nId) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery("select STATUSID from WCMWORKORDER where WORKORDERID=" + _nId);
	}

	@Test
	public void aWorkOrderIsTakenToSolved() throws Exception {
		DBManager db = DBManager.getDBManager();
		// an order of the update monitoring tells the KPI system; another does not
		String sBody = call("save", "ObjectId", "0", "SITENAME", "govsysit_wo", "STYPE", "更新监测", "KPIWOID", "77", "DESCRIPTION", "page not updated",
				"CTYPE", "1", "DEPARTMENT", "dept1", "CHANNELNAME", "news", "QTYPE", "q", "QUESTIONNUM", "1", "LINKURL", "http://127.0.0.1/p.html");
		// The id is taken by stripping every non-digit, so this relies on the save answer holding
		// no digit but the new id.
		int nWo1 = Integer.parseInt(sBody.replaceAll("\\D", ""));
		sBody = call("saveOrder", "ObjectId", "0", "SITENAME", "govsysit_wo", "STYPE", "其他", "DESCRIPTION", "second");
		assertTrue(sBody, sBody.contains("\"STATUSID\":\"10\"") && sBody.contains("\"ORDERNO\""));
		// Assumes ids grow, so the newest order of this site is the second one; clean() left no
		// older ones.
		int nWo2 = db.sqlExecuteIntQuery("select max(WORKORDERID) from WCMWORKORDER where SITENAME='govsysit_wo'");
		// Only the first order is posted: one entry, with its KPIWOID as ids.
		assertEquals("[{_path=/gov/kpi/opendata/issue/workorder, ids=77, workOrderStatus=1}]", s_oKpi.getPosts().toString());
		assertEquals(10, status(nWo1));

		// submitted for audit: only an order whose fields are all given
		sBody = call("submit", "ObjectIds", nWo1 + "," + nWo2);
		// One submit of both orders answers with both a success and a failure, because the second
		// order lacks fields.
		assertTrue(sBody, sBody.contains("成功") && sBody.contains("失败"));
		assertEquals(11, status(nWo1));
		assertEquals(10, status(nWo2));
		call("audit", "ObjectId", String.valueOf(nWo1), "OperDesc", "ok");
		assertEquals(12, status(nWo1));
		call("distribute", "ObjectId", String.valueOf(nWo1), "solveUserName", "admin", "OperDesc", "to admin");
		assertEquals(13, status(nWo1));
		call("untread", "ObjectId", String.valueOf(nWo1), "Node", "6", "OperDesc", "again");
		assertEquals(12, status(nWo1));
		call("distribute", "ObjectId", String.valueOf(nWo1), "solveUserName", "admin", "OperDesc", "to admin");
		call("applySuspend", "ObjectId", String.valueOf(nWo1), "OperDesc", "wait");
		assertEquals(16, status(nWo1));
		call("suspend", "ObjectId", String.valueOf(nWo1), "OperDesc", "waits");
		assertEquals(18, status(nWo1));
		// After the suspend, the solve limit is expected to lie 14 days after the creation time.
		assertEquals(14, db.sqlExecuteIntQuery("select datediff(LIMITSOLVETIME, CRTIME) from WCMWORKORDER where WORKORDERID=" + nWo1));
		call("breakSuspend", "ObjectId", String.valueOf(nWo1), "OperDesc", "goes on");
		call("distribute", "ObjectId", String.valueOf(nWo1), "solveUserName", "admin", "OperDesc", "to admin");
		call("solve", "ObjectId", String.valueOf(nWo1), "OperDesc", "done");
		assertEquals(14, status(nWo1));
		call("reAudit", "ObjectId", String.valueOf(nWo1), "IsQualified", "1", "OperDesc", "good");
		assertEquals(19, status(nWo1));
		// an order that does not exist
		assertTrue(call("solve", "ObjectId", "999999").startsWith("{\"ISSUCCESS\":false"));
		// the other one sent to audit, refused there, abandoned
		call("sendToAudit", "ObjectId", String.valueOf(nWo2));
		assertEquals(11, status(nWo2));
		call("untread", "ObjectId", String.valueOf(nWo2), "Node", "1", "OperDesc", "no");
		assertEquals(20, status(nWo2));
		call("abandon", "ObjectIds", String.valueOf(nWo2));
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMWOOPERRECORD where OPERNAME='废置' and WORKORDERID=" + nWo2));

		sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_wooperrec", "queryOperRecordById", "WorkOrderId", String.valueOf(nWo1));
		assertTrue(sBody, sBody.contains("采用送审") && sBody.contains("审核通过") && sBody.contains("退回重新分派") && sBody.contains("挂起工单")
				&& sBody.contains("解决工单") && sBody.contains("复审合格"));
		// Eleven records for the first order, one per call: submit, audit, distribute, untread,
		// distribute, applySuspend, suspend, breakSuspend, distribute, solve, reAudit.
		assertEquals(11, db.sqlExecuteIntQuery("select count(*) from WCMWOOPERRECORD where WORKORDERID=" + nWo1));
		sBody = call("query", "SITENAME", "govsysit_wo");
		assertTrue(sBody, sBody.contains("\"SOLVEUSERNAME\":\"admin\"") && sBody.contains("\"WORKORDERID\":\"" + nWo1 + "\""));

		// counted: all orders, the solved ones
		sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_wocount", "countByTotalSolve");
		// The expected counts are read from the table at call time, not fixed, since orders of
		// other sites may exist too.
		assertTrue(sBody, sBody.contains("\"SOLVEDNUM\":\"" + db.sqlExecuteIntQuery("select count(*) from WCMWORKORDER where ISREMOVE=0 and STATUSID=19"))
				&& sBody.contains("\"ALLNUM\":\"" + db.sqlExecuteIntQuery("select count(*) from WCMWORKORDER where ISREMOVE=0")));
		// the re-audit's verdict kept and counted by the solve-rate statistics
		assertEquals(1, db.sqlExecuteIntQuery("select ISQUALIFIED from WCMWORKORDER where WORKORDERID=" + nWo1));
		sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_wocount", "countByTotalSolveRate");
		assertTrue(sBody, sBody.contains("合格" + db.sqlExecuteIntQuery("select count(*) from WCMWORKORDER where ISREMOVE=0 and STATUSID=19 and ISQUALIFIED=1") + "条"));
		// the counts of the department exported as a sheet
		java.net.HttpURLConnection conn = s_oRunner.open("/gov/center.do?ServiceId=gov_wocount&MethodName=exportByDeptSolve&deptNames=dept1", s_sCookie);
		assertEquals(200, conn.getResponseCode());
		jxl.Sheet sheet = jxl.Workbook.getWorkbook(conn.getInputStream()).getSheet(0);
		assertEquals("部门解决情况", sheet.getName());
		// One header row plus one row for dept1; column 3 holds its solved count.
		assertEquals(2, sheet.getRows());
		assertEquals("dept1", sheet.getCell(0, 1).getContents());
		assertEquals(String.valueOf(db.sqlExecuteIntQuery("select count(*) from WCMWORKORDER where ISREMOVE=0 and STATUSID=19 and DEPARTMENT='dept1'")),
				sheet.getCell(3, 1).getContents());
	}
}
