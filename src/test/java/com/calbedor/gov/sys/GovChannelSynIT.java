package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.publish.PublishData;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Channel content sync through gov_channel: a distribution from one channel to two others saved (one without
 * targets refused), listed, and run now (synUndoContent): the source's document shows in the target.
 */
public class GovChannelSynIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// Sets the admin user as the context for the PublishData calls, which run directly in this
		// process rather than through the web app. stop() clears it.
		ContextHelper.initContext(User.findByName("admin"));
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			ContextHelper.clear();
			s_oRunner.stop();
		}
	}

	/**
	 * Rows that point at channels are deleted before the channels themselves. Their filter is a
	 * subselect on WCMCHANNEL by name, and once the channels are gone it matches nothing, so those
	 * rows would be left behind.
	 */
	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		String sChannels = "(select CHANNELID from WCMCHANNEL where CHNLNAME like 'govsysit%')";
		db.sqlExecuteUpdate("delete from WCMCHANNELSYN where SRCCHANNEL in " + sChannels + " or TOCHANNEL in " + sChannels);
		db.sqlExecuteUpdate("delete from WCMDOCSYN where CHNLID in " + sChannels);
		db.sqlExecuteUpdate("delete from WCMCHNLDOC where CHNLID in " + sChannels);
		db.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCTITLE like 'govsysit%'");
		db.sqlExecuteUpdate("delete from WCMCHANNEL where CHNLNAME like 'govsysit%'");
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like 'govsysit%'");
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, "gov_channel", _sMethod, _params);
	}

	private static int count(String _sSql) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSql);
	}

	@Test
	public void aDistributionIsSavedListedAndRun() throws Exception {
		int nSite = PublishData.newSite("govsysit_synsite", "govsysit_synsite");
		int nSrc = PublishData.newChannel(nSite, "govsysit_src");
		int nDst1 = PublishData.newChannel(nSite, "govsysit_dst1");
		int nDst2 = PublishData.newChannel(nSite, "govsysit_dst2");
		int nDoc = PublishData.newDocument(nSrc, "govsysit synced", "synced body").getId();

		// Two target channels give one WCMCHANNELSYN row each. The parameter name is sent spelt as
		// TOCHANNELIDs.
		String sBody = call("saveChannelSyns", "TYPE", "1", "SRCCHANNELID", String.valueOf(nSrc), "TOCHANNELIDs", nDst1 + "," + nDst2, "TRANSMITTYPE", "2",
				"SYNTYPES", "NEW", "SDATE", "2000-01-01 00:00:00", "EDATE", "2099-12-31 00:00:00", "DOCSDATE", "2000-01-01 00:00:00");
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
		assertEquals(2, count("select count(*) from WCMCHANNELSYN where SRCCHANNEL=" + nSrc + " and TOCHANNEL in (" + nDst1 + "," + nDst2 + ")"));
		// no target channel
		sBody = call("saveChannelSyns", "TYPE", "1", "SRCCHANNELID", String.valueOf(nSrc), "TOCHANNELIDs", "");
		// An empty target list is refused.
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));

		int nSyn = count("select CHANNELSYNID from WCMCHANNELSYN where SRCCHANNEL=" + nSrc + " and TOCHANNEL=" + nDst1);
		sBody = call("queryChannelSyns", "CHANNELID", String.valueOf(nSrc), "TYPE", "1");
		assertTrue(sBody, sBody.contains("\"CHANNELSYNID\":\"" + nSyn + "\""));

		// The document is not yet in dst1. Without this, the 1 found after the run would not show
		// that the run copied it.
		assertEquals(0, count("select count(*) from WCMCHNLDOC where CHNLID=" + nDst1 + " and DOCID=" + nDoc));
		// Only dst1's distribution is run, so dst2 must stay without the document.
		sBody = call("synUndoContent", "CHANNELID", String.valueOf(nSrc), "CHANNELSYNIDS", String.valueOf(nSyn));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
		assertEquals(1, count("select count(*) from WCMCHNLDOC where CHNLID=" + nDst1 + " and DOCID=" + nDoc));
		assertEquals(0, count("select count(*) from WCMCHNLDOC where CHNLID=" + nDst2 + " and DOCID=" + nDoc));
	}
}
