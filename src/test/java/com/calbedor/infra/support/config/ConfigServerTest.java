package com.calbedor.infra.support.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.DreamFactory;
import com.calbedor.components.video.domain.VideoServerStarter;
import com.calbedor.infra.ServerControl;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;

import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * System settings (WCMCONFIG) through the started servers: rows with ids from the id table are
 * read by ConfigServer (site 0 only) and loaded as persistent objects.
 */
public class ConfigServerTest {
	private static int s_nSystemId;

	private static int s_nSiteId;

	@BeforeClass
	public static void start() throws Exception {
		DBManager dbm = DBManagerStarter.start();
		dbm.sqlExecuteUpdate("delete from WCMCONFIG where CKEY like 'TEST_INFRADB_%'");
		Connection conn = dbm.getConnection();
		try {
			s_nSystemId = dbm.getDBIdManager().getNextId("WCMCONFIG", "CONFIGID", conn, true);
			s_nSiteId = dbm.getDBIdManager().getNextId("WCMCONFIG", "CONFIGID", conn, true);
		} finally {
			dbm.freeConnection(conn);
		}
		String sInsert = "insert into WCMCONFIG (CONFIGID, CTYPE, CKEY, CVALUE, CDESC, ENCRYPTED, SITEID) values (?,0,?,?,'test',0,?)";
		dbm.sqlExecuteUpdate(new String[] { sInsert }, new Object[] { s_nSystemId, "TEST_INFRADB_A", "it's one", 0 });
		dbm.sqlExecuteUpdate(new String[] { sInsert }, new Object[] { s_nSiteId, "TEST_INFRADB_B", "site value", 5 });
		DreamFactory.destroy();
		VideoServerStarter.start(); // cv: the video server past its plug-in check
		ServerControl.createInstance().startup();
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerControl.createInstance().shutdown();
		DBManagerStarter.start().sqlExecuteUpdate("delete from WCMCONFIG where CKEY like 'TEST_INFRADB_%'");
	}

	@Test
	public void systemSettingsAreReadFromTheDatabase() throws Exception {
		assertTrue(s_nSiteId > s_nSystemId);
		ConfigServer oServer = ConfigServer.getServer();
		assertEquals("it's one", oServer.getSysConfigValue("test_infradb_a", "none"));
		assertEquals("none", oServer.getSysConfigValue("TEST_INFRADB_B", "none"));

		Config oConfig = Config.findById(s_nSiteId);
		assertEquals("site value", oConfig.getValue());
		assertEquals("TEST_INFRADB_B", oConfig.getConfigKey());
	}

	@Test
	public void anEncryptedValueReadsBackAsItWasSet() throws Exception {
		Config oConfig = Config.createNewInstance();
		oConfig.setType(Config.TYPE_NORM);
		oConfig.setConfigKey("TEST_INFRADB_E");
		oConfig.setValue("secret!", true);
		oConfig.insert();
		assertEquals("secret!", Config.findById(oConfig.getId()).getValue());
	}
}
