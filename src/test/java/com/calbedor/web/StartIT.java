package com.calbedor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.IServer;
import com.calbedor.infra.ServerControl;
import com.calbedor.infra.config.ConfigConstants;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * A1: the web application starts in Jetty. The real start is refused by the key check with the
 * code's message; behind the check StartupServlet's init starts every server and writes WCM_PATH.
 */
public class StartIT {
	@Test
	public void realStartIsRefusedByTheKeyCheck() throws Exception {
		WebAppRunner runner = WebAppRunner.start(false);
		try {
			assertFalse(runner.getContext().isAvailable());
			Throwable t = runner.getContext().getUnavailableException();
			StringBuilder messages = new StringBuilder();
			for (; t != null; t = t.getCause())
				messages.append(t.getMessage()).append('\n');
			assertTrue(messages.toString(), messages.indexOf("启动服务器失败！") >= 0);
			assertTrue(messages.toString(), messages.indexOf("DBManager") >= 0);
			assertEquals(503, runner.open("/center.do", null).getResponseCode());
		} finally {
			runner.stop();
		}
	}

	@Test
	public void behindTheKeyCheckEveryServerStarts() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		try {
			assertTrue(runner.getContext().isAvailable());
			List names = new ArrayList();
			List servers = ServerControl.createInstance().getStartedServers();
			for (int i = 0; i < servers.size(); i++) {
				IServer server = (IServer) servers.get(i);
				assertTrue(server.isStarted());
				names.add(server.getName());
			}
			assertTrue(names.toString(), names.contains("DBManager"));
			assertTrue(names.toString(), names.contains("ServiceConfigStartServer"));
			// the first start writes the application's folder back as WCM_PATH
			Properties ini = new Properties();
			try (FileInputStream in = new FileInputStream(new File(ConfigConstants.DIR_APPROOT, ConfigConstants.INI_FILENAME))) {
				ini.load(in);
			}
			assertEquals(new File("src/main/webapp").getAbsolutePath() + File.separator, ini.getProperty("WCM_PATH"));
		} finally {
			runner.stop();
		}
		assertTrue(ServerControl.createInstance().getStartedServers().isEmpty());
	}
}
