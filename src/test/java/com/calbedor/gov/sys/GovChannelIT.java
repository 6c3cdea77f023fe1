package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Channel admin through gov_channel: two channels saved on a site (their templates taken from the site), a
 * channel that does not exist refused, listed and found, removed to the recycle bin and restored, moved under
 * another channel (a move to its own parent refused), erased; the unpublish schedule of a channel taken off through
 * its own extensions only.
 */
public class GovChannelIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		GovSysSupport.clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		GovSysSupport.clean();
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, "gov_channel", _sMethod, _params);
	}

	@Test
	public void channelsAreSavedListedRemovedAndRestored() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nSite = GovSysSupport.makeSite("govsysit_csite");
		String sBody = call("saveChannel", "CHANNELID", "0", "SITEID", String.valueOf(nSite), "PARENTID", "0", "CHNLNAME", "govsysit_c1", "CHNLDESC", "Channel one", "CHNLDATAPATH", "c1");
		assertTrue(sBody, sBody.contains("\"CHNLNAME\":\"govsysit_c1\""));
		call("saveChannel", "CHANNELID", "0", "SITEID", String.valueOf(nSite), "PARENTID", "0", "CHNLNAME", "govsysit_c2", "CHNLDESC", "Channel two", "CHNLDATAPATH", "c2");
		int nC1 = db.sqlExecuteIntQuery("select CHANNELID from WCMCHANNEL where CHNLNAME='govsysit_c1' and SITEID=" + nSite);
		int nC2 = db.sqlExecuteIntQuery("select CHANNELID from WCMCHANNEL where CHNLNAME='govsysit_c2' and SITEID=" + nSite);
		assertTrue(nC1 > 0 && nC2 > 0);
		// a channel that does not exist
		sBody = call("saveChannel", "CHANNELID", "999999", "CHNLDESC", "none");
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));

		sBody = call("queryChannels", "SITEID", String.valueOf(nSite));
		assertTrue(sBody, sBody.contains("govsysit_c1") && sBody.contains("govsysit_c2") && sBody.contains("\"ITEMCOUNT\":2"));
		assertTrue(call("findChannelById", "CHANNELID", String.valueOf(nC1)).contains("\"CHNLDESC\":\"Channel one\""));

		call("removeChannels", "CHANNELIDS", String.valueOf(nC1));
		assertEquals(-1, db.sqlExecuteIntQuery("select STATUS from WCMCHANNEL where CHANNELID=" + nC1));
		sBody = call("queryChannelsInRecycleBin", "SITEID", String.valueOf(nSite));
		assertTrue(sBody, sBody.contains("govsysit_c1") && !sBody.contains("govsysit_c2"));
		call("restoreChannels", "CHANNELIDS", String.valueOf(nC1));
		assertEquals(0, db.sqlExecuteIntQuery("select STATUS from WCMCHANNEL where CHANNELID=" + nC1));

		// c2 moved under c1 (a second move to its own parent refused), then removed and erased
		sBody = call("moveChannels", "DSTCHANNELID", String.valueOf(nC1), "SRCCHANNELIDS", String.valueOf(nC2));
		assertEquals(nC1, db.sqlExecuteIntQuery("select PARENTID from WCMCHANNEL where CHANNELID=" + nC2));
		sBody = call("moveChannels", "DSTCHANNELID", String.valueOf(nC1), "SRCCHANNELIDS", String.valueOf(nC2));
		assertTrue(sBody, sBody.contains("栏目移动失败"));
		call("removeChannels", "CHANNELIDS", String.valueOf(nC2));
		sBody = call("eraseChannels", "CHANNELIDS", String.valueOf(nC2));
		assertTrue(sBody, sBody.endsWith("\"ISSUCCESS\":\"true\"}") && sBody.contains("remove operation: " + nC2));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMCHANNEL where CHANNELID=" + nC2));
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMCHANNEL where CHANNELID=" + nC1));
	}

	@Test
	public void anUnpublishScheduleIsTakenOffThroughItsOwnChannelOnly() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nSite = GovSysSupport.makeSite("govsysit_ssite");
		String sC1 = String.valueOf(GovSysSupport.makeChannel(nSite, "govsysit_s1"));
		String sC2 = String.valueOf(GovSysSupport.makeChannel(nSite, "govsysit_s2"));
		call("saveExt", "CHANNELID", sC1, "UNPUBSCHEDULE", "1", "UNPUBTIME", "2030-01-01 10:00");
		String sSchId = String.valueOf(db.sqlExecuteIntQuery("select SCHID from WCMSCHEDULE where SENDERTYPE=101 and SENDERID=" + sC1));
		// named in the extensions of the other channel: refused, the schedule kept
		String sBody = call("saveExt", "CHANNELID", sC2, "UNPUBSCHEDULE", "0", "SCHID", sSchId);
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMSCHEDULE where SCHID=" + sSchId));
		call("saveExt", "CHANNELID", sC1, "UNPUBSCHEDULE", "0", "SCHID", sSchId);
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMSCHEDULE where SCHID=" + sSchId));
	}
}
