package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.es.standin.EsStandInServer;
import com.calbedor.web.WebAppRunner;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logs through gov_log: two groups saved write two operation log records, which reach the Elasticsearch stand-in
 * (elasticsearch.properties) through the log appender; the operation-log search finds each by its name and the
 * error-log search does not.
 */
public class GovLogIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static EsStandInServer s_oEs;

	@BeforeClass
	public static void start() throws Exception {
		Properties props = new Properties();
		props.load(GovLogIT.class.getResourceAsStream("/elasticsearch.properties"));
		// Only the text after the first character of the property is parsed as the port.
		s_oEs = new EsStandInServer("127.0.0.1", Integer.parseInt(props.getProperty("elasticsearch.port").substring(1)));
		// Started before the web app, so the server is listening when the app writes its first log
		// records.
		s_oEs.start();
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		GovSysSupport.clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		GovSysSupport.clean();
		if (s_oRunner != null)
			s_oRunner.stop();
		s_oEs.stop();
	}

	@Test
	public void operationLogsAreFoundByTheLogSearch() throws Exception {
		GovSysSupport.call(s_oRunner, s_sCookie, "gov_group", "saveGroup", "GROUPID", "0", "GNAME", "govsysit_lg1");
		GovSysSupport.call(s_oRunner, s_sCookie, "gov_group", "saveGroup", "GROUPID", "0", "GNAME", "govsysit_lg2");
		// The records must have reached the server before the log searches below can find them.
		assertTrue(s_oEs.getDocuments().toString().contains("govsysit_lg2"));

		String sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_log", "queryOperationLogs", "SEARCHVALUE", "govsysit_lg1");
		// ITEMCOUNT comes back as a string here, unlike gov_channel's number. "govsysit_lg1"
		// matches only the first group.
		assertTrue(sBody, sBody.contains("govsysit_lg1") && !sBody.contains("govsysit_lg2") && sBody.contains("\"ITEMCOUNT\":\"1\""));
		sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_log", "queryOperationLogs", "SEARCHVALUE", "govsysit_lg");
		// The common prefix matches both records.
		assertTrue(sBody, sBody.contains("\"ITEMCOUNT\":\"2\""));
		sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_log", "queryErrorLogs", "SEARCHVALUE", "govsysit_lg1");
		// An operation record must not show up in the error-log search.
		assertTrue(sBody, !sBody.contains("govsysit_lg1") && sBody.contains("\"ITEMCOUNT\":\"0\""));
	}
}
