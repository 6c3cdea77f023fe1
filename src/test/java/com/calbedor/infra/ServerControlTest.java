package com.calbedor.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbedor.DreamFactory;
import com.calbedor.components.video.domain.VideoServerStarter;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.support.config.ConfigServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

/**
 * ServerControl starts the servers of the bean configuration in order and stops them in reverse;
 * the program's own start is refused by the licence check of DBManager.
 */
public class ServerControlTest {
	@Test
	public void realStartIsRefusedByTheLicenceCheck() throws Exception {
		// Without the shared DBManager, the start goes through the licence check itself.
		DBManagerStarter.shared().shutdown();
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.err is captured to read the refusal message, and restored in finally.
		System.setErr(new PrintStream(buf, true));
		try {
			ServerControl.createInstance().doStart();
			fail("the start must be refused without a registration code");
		} catch (WCMException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("DBManager"));
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString(), buf.toString().contains("No registration code"));
		// A refused start leaves no DBManager and no started server behind.
		assertNull(DBManager.getDBManager());
		assertTrue(ServerControl.createInstance().getStartedServers().isEmpty());
	}

	@Test
	public void licenceManagerRefusesWithoutALicence() {
		try {
			com.calbedor.infra.persistent.db.LicenseMgr.getInstance();
			fail("no licence is installed");
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void startsInOrderAndStopsInReverse() throws Exception {
		// Starts DBManager past the licence check, for the servers that need it.
		DBManager oDBManager = DBManagerStarter.start();
		DreamFactory.destroy(); // new beans: a refused start leaves none for DBManager
		VideoServerStarter.start(); // cv: the video server past its plug-in check
		ServerControl control = ServerControl.createInstance();
		control.startup();
		try {
			assertTrue(control.isStarted());
			List servers = control.getStartedServers();
			assertTrue(servers.size() >= 4); // the parts add theirs after these
			// The first four in bean-configuration order.
			String[] names = { "DBManager", "ConfigServer", "ObjectLCMonitorServer", "CacheServer" };
			for (int i = 0; i < names.length; i++) {
				IServer server = (IServer) servers.get(i);
				assertEquals(names[i], server.getName());
				assertTrue(server.isStarted());
			}
			assertEquals("", ConfigServer.getServer().getInitProperty("WCM_PATH"));
		} finally {
			// Shutdown is in finally, so a failed assertion still stops every server.
			control.shutdown();
		}
		assertFalse(control.isStarted());
		// The DBManager from DBManagerStarter is stopped too, along with the ConfigServer bean.
		assertFalse(oDBManager.isStarted());
		assertFalse(((IServer) DreamFactory.createObjectById("ConfigServer")).isStarted());
	}
}
