package com.calbedor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.support.config.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The inbound entries of web.xml. An allowed caller's call runs as the configured user; another address is
 * refused.
 */
public class InboundEntriesIT {
	private static WebAppRunner s_oRunner;

	@BeforeClass
	public static void start() throws Exception {
		DBManagerStarter.start();
		clean();
		// the form import gateway's caller: this machine (a system setting, read at the start)
		Config config = Config.createNewInstance();
		config.setType(Config.TYPE_NORM);
		config.setConfigKey("APP_INFOGATE_IP");
		config.setValue("127.0.0.1");
		config.insert();
		s_oRunner = WebAppRunner.start(true);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			s_oRunner.stop();
		}
	}

	private static void clean() throws Exception {
		DBManager db = DBManagerStarter.start();
		db.sqlExecuteUpdate("delete from WCMGROUP where GNAME like 'platin%'");
		db.sqlExecuteUpdate("delete from WCMCONFIG where CKEY='APP_INFOGATE_IP'");
	}

	@Test
	public void noLoginEntryRunsAnAllowedAddressAsTheConfiguredUser() throws Exception {
		HttpURLConnection conn = s_oRunner.open("/nologinservice?ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=platin_a", null);
		String sBody = WebAppRunner.read(conn);
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		// SERVICE_CURR_USER of TRSWCMApp.ini made the group
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery(
				"select count(*) from WCMGROUP where GNAME='platin_a' and CRUSER='admin'"));
		// the login lasts one call: the session it used is not logged in afterwards
		String sCookie = conn.getHeaderField("Set-Cookie");
		conn = s_oRunner.open("/center.do?ServiceId=wcm6_doclevel&MethodName=query", sCookie.substring(0, sCookie.indexOf(';')));
		assertEquals("true", conn.getHeaderField("TRSNotLogin"));

		// a caller behind a proxy for another address is not in SERVICE_ALLOW_IPS
		conn = s_oRunner.open("/nologinservice?ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=platin_b", null);
		conn.setRequestProperty("X-Forwarded-For", "10.9.8.7");
		assertEquals(500, conn.getResponseCode());
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMGROUP where GNAME='platin_b'"));
	}

	@Test
	public void formImportEntryLetsOnlyTheInfogateAddressInWithoutASession() throws Exception {
		String sPath = "/infoview.do?ServiceId=wcm6_infoview&MethodName=query";
		HttpURLConnection conn = s_oRunner.open(sPath, null);
		conn.setRequestProperty("X-Forwarded-For", "10.9.8.7");
		assertEquals(401, conn.getResponseCode());
		conn = s_oRunner.open(sPath, null);
		String sBody = WebAppRunner.read(conn);
		assertEquals(sBody, 200, conn.getResponseCode());
		assertNull(sBody, conn.getHeaderField("TRSNotLogin"));
		// the call reached the form service as the virtual "system" login
		assertTrue(sBody, !sBody.startsWith("<fault>"));
	}

	@Test
	public void restartRequestIsRefusedWhileTheClusterIsOff() throws Exception {
		HttpURLConnection conn = s_oRunner.open("/autorestart", null);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write("127.0.0.1".getBytes("UTF-8"));
		}
		assertEquals(401, conn.getResponseCode());
	}
}
