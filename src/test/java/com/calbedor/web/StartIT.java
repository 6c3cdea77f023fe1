package com.calbedor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.IServer;
import com.calbedor.infra.ServerControl;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.presentation.locale.LocaleServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The web application starts in Jetty. The real start is refused by the key check with the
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
			// every server of the start list, in its order (those of other areas may stand between them)
			String[] pExpected = { "DBManager", "ConfigServer", "ObjectLCMonitorServer", "CacheServer",
					"TRSWCMClusterServer", "StartRemoveLocker", "RightConfigServer", "LocaleServer", "UpdateServer",
					"FieldValueCreatorConfigStartServer", "DefaultChannelMakerCenter", "SpecialDataInitServer", "JobScheduleServer",
					"TRSCKMServer", "IndexServer", "MASClientServer", "AutoBindAccountStart", "ServiceConfigStartServer",
					"XMLConvertorConfigStartServer" };
			int nLast = -1;
			for (int i = 0; i < pExpected.length; i++) {
				int nIndex = names.indexOf(pExpected[i]);
				assertTrue(pExpected[i] + " in " + names, nIndex > nLast);
				nLast = nIndex;
			}
			// the form servers of the meta block, before them
			assertTrue(names.toString(), names.indexOf("InfoViewDBStoreServer") >= 0
					&& names.indexOf("InfoViewFieldValueCreatorConfigStartServer") >= 0);
			// the optional engines run as their settings switch them: TRSCKMServer on (CKM_ENABLE_EXTRACT of the gov
			// block, the CKM client a local stand-in), KMTRSServer off (no full-text server named): tried, not started
			assertFalse(names.toString(), names.contains("KMTRSServer"));
			// LocaleServer read both languages of locale/presentation_*.properties; the default one is zh_CN
			List languages = Arrays.asList(LocaleServer.getLanguageKeys());
			assertTrue(languages.toString(), languages.contains("zh_CN") && languages.contains("en_US"));
			assertEquals("文件为空", LocaleServer.getString("file_upload_dowith.label.noContent", "-"));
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

	@Test
	public void theUpgradeCommandersRunAtTheFirstStartOnly() throws Exception {
		File fMarker = new File(ConfigConstants.DIR_APPROOT, "update.info");
		fMarker.delete();
		WebAppRunner runner = WebAppRunner.start(true);
		String sFirst;
		try {
			assertTrue(runner.getContext().isAvailable());
			// the commanders ran: UpdateServer wrote when
			assertTrue(fMarker.isFile());
			sFirst = new String(Files.readAllBytes(fMarker.toPath()), "UTF-8");
		} finally {
			runner.stop();
		}
		Thread.sleep(1100);
		runner = WebAppRunner.start(true);
		try {
			assertTrue(runner.getContext().isAvailable());
			// a second start finds the marker and runs none of them: the time is still the first one
			assertEquals(sFirst, new String(Files.readAllBytes(fMarker.toPath()), "UTF-8"));
		} finally {
			runner.stop();
		}
	}
}
