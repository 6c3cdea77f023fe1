package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.web.WebAppRunner;
import com.calbedor.zabbix.standin.ZabbixStandInServer;

import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Monitoring through gov_systemmonitor: the host groups of the monitoring server's stand-in (zabbix.ApiUrl)
 * listed (this machine's group among them), two made and one deleted; this machine's CPU use and network traffic.
 */
public class GovMonitorIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static ZabbixStandInServer s_oZabbix;

	@BeforeClass
	public static void start() throws Exception {
		Properties props = new Properties();
		props.load(GovMonitorIT.class.getResourceAsStream("/zabbix.properties"));
		URL url = new URL(props.getProperty("zabbix.ApiUrl"));
		// Host and port are taken from the same zabbix.ApiUrl and credentials the app reads, so
		// the app reaches this server.
		s_oZabbix = new ZabbixStandInServer(url.getHost(), url.getPort(), props.getProperty("zabbix.username"), props.getProperty("zabbix.password"));
		s_oZabbix.start();
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null)
			s_oRunner.stop();
		s_oZabbix.stop();
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, "gov_systemmonitor", _sMethod, _params);
	}

	@Test
	public void hostGroupsAreListedMadeAndDeleted() throws Exception {
		String sHost = InetAddress.getLocalHost().getHostName();
		String sBody = call("getAllGroup");
		// This machine's host name is listed as group 1.
		assertTrue(sBody, sBody.contains("\"NAME\":\"" + sHost + "\"") && sBody.contains("\"GROUPID\":\"1\""));
		call("creatHostGroup", "hostGroupName", "govsysit_g1");
		call("creatHostGroup", "hostGroupName", "govsysit_g2");
		// New groups take ids 2 and 3 in order of creation.
		assertEquals("{1=" + sHost + ", 2=govsysit_g1, 3=govsysit_g2}", s_oZabbix.getGroups().toString());
		assertTrue(call("deleteHostGroup", "hostGroupIds", "2").contains("\"ISSUCCESS\":\"true\""));
		// Deleting id 2 leaves 1 and 3 unchanged.
		assertEquals("{1=" + sHost + ", 3=govsysit_g2}", s_oZabbix.getGroups().toString());
		sBody = call("getAllGroup");
		assertTrue(sBody, sBody.contains("\"GROUPID\":\"3\"") && sBody.contains("\"NAME\":\"govsysit_g2\"") && !sBody.contains("govsysit_g1"));
	}

	@Test
	public void theMachinesCpuAndNetworkFiguresAreAnswered() throws Exception {
		// Called twice, so the server's history holds two readings. The second answer lists one
		// figure per reading.
		call("getCpuUtilization", "hostid", "1", "hour", "0");
		String sBody = call("getCpuUtilization", "hostid", "1", "hour", "0");
		// the CPU's use: 100 less the idle share the monitoring server read, one figure per reading
		java.util.List<String[]> idle = s_oZabbix.getHistory(11);
		assertEquals(2, idle.size());
		// Use is 100 less idle, for example an idle 87.5 gives 12.5. The expected text is Java's
		// float form of that figure.
		float fUse = 100 - Float.parseFloat(idle.get(1)[1]);
		assertTrue(sBody, sBody.contains("\"VALUELIST\":[\"" + (100 - Float.parseFloat(idle.get(0)[1])) + "\",\"" + fUse + "\"]"));
		assertTrue(sBody, fUse >= 0 && fUse <= 100);
		sBody = call("getNetworkTraffic", "hostid", "1", "hour", "0");
		// Each traffic figure is passed through as the single reading the server holds for it.
		assertTrue(sBody, sBody.contains("\"VALUELIST\":[\"" + s_oZabbix.getHistory(12).get(0)[1] + "\"]")
				&& sBody.contains("\"VALUELIST\":[\"" + s_oZabbix.getHistory(13).get(0)[1] + "\"]"));
		// a host the monitoring server does not have: no figures; no host: refused
		assertTrue(call("getCpuUtilization", "hostid", "5").contains("\"VALUELIST\":[]"));
		assertTrue(call("getNetworkTraffic", "hostid", "0").startsWith("{\"ISSUCCESS\":false"));
	}
}
