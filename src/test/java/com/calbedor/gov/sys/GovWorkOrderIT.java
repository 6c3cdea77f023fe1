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
 * G27 work orders through gov_wo: two orders saved (the one of the update monitoring tells the KPI system's stand-in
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
		// an order of the update monitoring tells the KPI system; another does not
		String sBody = call("save", "ObjectId", "0", "SITENAME", "govsysit_wo", "STYPE", "更新监测", "KPIWOID", "77", "DESCRIPTION", "page not updated");
		int nWo1 = Integer.parseInt(sBody.replaceAll("\\D", ""));
		sBody = call("saveOrder", "ObjectId", "0", "SITENAME", "govsysit_wo", "STYPE", "其他", "DESCRIPTION", "second");
		assertTrue(sBody, sBody.contains("\"STATUSID\":\"10\"") && sBody.contains("\"ORDERNO\""));
		assertEquals("[{_path=/gov/kpi/opendata/issue/workorder, ids=77, workOrderStatus=1}]", s_oKpi.getPosts().toString());
		assertEquals(10, status(nWo1));

		call("sendToAudit", "ObjectId", String.valueOf(nWo1));
		assertEquals(11, status(nWo1));
		call("distribute", "ObjectId", String.valueOf(nWo1), "solveUserName", "admin", "OperDesc", "to admin");
		assertEquals(13, status(nWo1));
		call("solve", "ObjectId", String.valueOf(nWo1), "OperDesc", "done");
		assertEquals(14, status(nWo1));
		// an order that does not exist
		assertTrue(call("solve", "ObjectId", "999999").startsWith("{\"ISSUCCESS\":false"));

		sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_wooperrec", "queryOperRecordById", "WorkOrderId", String.valueOf(nWo1));
		assertTrue(sBody, sBody.contains("采用送审") && sBody.contains("分派工单") && sBody.contains("解决工单"));
		assertEquals(3, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMWOOPERRECORD where WORKORDERID=" + nWo1));
		sBody = call("query", "SITENAME", "govsysit_wo");
		assertTrue(sBody, sBody.contains("\"SOLVEUSERNAME\":\"admin\"") && sBody.contains("\"WORKORDERID\":\"" + nWo1 + "\""));
	}
}
