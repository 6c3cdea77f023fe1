package com.calbedor.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.CmsTestContext;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.collector.InfoProperties;
import com.calbedor.components.collector.InformationCollector;
import com.calbedor.components.collector.standin.InfoCollectorStandInServer;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Properties;
import java.io.FileInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monthly installation report: the start of the application sends this installation's sites (count, the
 * newest with their channel counts) to the receiver at the address of the setting infoCollectorUrl (a stand-in on
 * loopback), writes the month to infoConfig.properties, and a second check in the same month sends nothing.
 */
public class InformationCollectorIT {
	private static final String NAME = "cvit_site";

	private static File s_fInfo;

	private static byte[] s_pInfo;

	private static InfoCollectorStandInServer s_oReceiver;

	private static WebAppRunner s_oRunner;

	@BeforeClass
	public static void start() throws Exception {
		DBManager db = DBManagerStarter.start();
		clean(db);
		CmsTestContext.login("admin");
		User admin = User.findByName("admin");
		// two sites, the second the newest (a new site is counted against the registration code: they are test data)
		int nSiteA = db.sqlExecuteIntQuery("select max(SITEID) from WCMWEBSITE") + 1;
		// CRTIME is set 1 and 2 minutes ahead of now, so these two are the newest sites of all and
		// B is newer than A.
		String sInsert = "insert into WCMWEBSITE (SITEID, SITENAME, SITEDESC, CRTIME) values (?, ?, ?, date_add(now(), interval ? minute))";
		db.sqlExecuteUpdate(new String[] { sInsert }, new Object[] { nSiteA, NAME + "A", NAME + "A", 1 });
		db.sqlExecuteUpdate(new String[] { sInsert }, new Object[] { nSiteA + 1, NAME + "B", NAME + "B", 2 });
		makeChannel(nSiteA, "A1", admin);
		makeChannel(nSiteA + 1, "B1", admin);
		makeChannel(nSiteA + 1, "B2", admin);
		CmsTestContext.logout();

		// Port 0 lets the system pick a free port, and getPort gives the one actually bound.
		s_oReceiver = InfoCollectorStandInServer.start(0);
		// the collector's settings: the receiver's address, and no month sent yet
		s_fInfo = new File(ConfigConstants.DIR_APPROOT, "infoConfig.properties");
		// The original bytes are kept so that stop can restore the file exactly.
		s_pInfo = Files.readAllBytes(s_fInfo.toPath());
		// There is no lastSendTime in the file, so a report is due at start. ISO-8859-1 is the
		// encoding Properties.load reads from a stream.
		Files.write(s_fInfo.toPath(), ("maxSiteCount=5\ninfoCollectorUrl=http://127.0.0.1:" + s_oReceiver.getPort()
				+ "/wcm/infoCollector/information_addedit_dowith.jsp\n").getBytes("ISO-8859-1"));
		// The file must be in place and the settings reset before the start below, which is what
		// sends the report.
		resetInfoProperties();
		s_oRunner = WebAppRunner.start(true);
	}

	private static void makeChannel(int _nSiteId, String _sName, User _user) throws Exception {
		Channel channel = new Channel();
		channel.setName(NAME + _sName);
		channel.setSite(WebSite.findById(_nSiteId));
		channel.setParent(0);
		channel.save(_user);
	}

	/** The settings are read once a JVM: read them again from the file. */
	private static void resetInfoProperties() throws Exception {
		// The private static field "instance" is reached by name, so renaming it breaks this
		// reset.
		Field f = InfoProperties.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each step is guarded, since start may have failed before it set everything up.
		if (s_oRunner != null)
			s_oRunner.stop();
		if (s_oReceiver != null)
			s_oReceiver.stop();
		if (s_pInfo != null) {
			Files.write(s_fInfo.toPath(), s_pInfo);
			resetInfoProperties();
		}
		clean(DBManagerStarter.start());
	}

	private static void clean(DBManager _db) throws Exception {
		_db.sqlExecuteUpdate("delete from WCMCHANNEL where CHNLNAME like '" + NAME + "%'");
		_db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like '" + NAME + "%'");
	}

	@Test
	public void theStartSendsOneReportAMonth() throws Exception {
		// The report is sent in the background. This waits up to 150 × 200 ms = 30 s for it.
		for (int i = 0; i < 150 && s_oReceiver.getReports().isEmpty(); i++)
			Thread.sleep(200);
		assertEquals(1, s_oReceiver.getReports().size());
		String sReport = s_oReceiver.getReports().get(0);
		int nSites = DBManagerStarter.start().sqlExecuteIntQuery("select count(*) from WCMWEBSITE");
		assertTrue(sReport, sReport.contains("<SITENUMBER><![CDATA[" + nSites + "]]></SITENUMBER>"));
		// newest first, each with its channel count
		assertTrue(sReport, sReport.matches("(?s).*<SITEINFO><!\\[CDATA\\[" + NAME + "B:[^;]*\\D2;" + NAME + "A:[^;]*\\D1;.*"));

		Properties info = new Properties();
		try (FileInputStream in = new FileInputStream(s_fInfo)) {
			info.load(in);
		}
		// lastSendTime holds the month as 1–12, and Calendar.MONTH counts from 0, hence the +1.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1), info.getProperty("lastSendTime"));

		// a second check in the same month sends nothing
		new InformationCollector().send();
		// The pause gives a wrong second report time to arrive before the count is checked.
		Thread.sleep(3000);
		assertEquals(1, s_oReceiver.getReports().size());
	}
}
