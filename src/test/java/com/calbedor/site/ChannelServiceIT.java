package com.calbedor.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Channels through the service gateway (wcm6_channel, wcm6_newchannel) as the administrator, in a site made as
 * test data (see WebSiteServiceIT): channels made, edited, one moved as the child of another, ordered, a similar
 * name found and refused, a channel's query checked, recycled, restored and deleted.
 */
public class ChannelServiceIT {
	private static final String PREFIX = WebSiteServiceIT.PREFIX + "chnl_";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		WebSiteServiceIT.clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			WebSiteServiceIT.clean();
			s_oRunner.stop();
		}
	}

	private static String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		return WebSiteServiceIT.call(s_oRunner, s_sCookie, _sServiceId, _sMethod, _params);
	}

	private static int save(String... _params) throws Exception {
		String sBody = call("wcm6_channel", "save", _params);
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		return Integer.parseInt(sBody.replaceAll("\\D", ""));
	}

	private static int intOf(String _sSQL) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSQL);
	}

	@Test
	public void channelsAreMadeMovedOrderedCheckedRecycledAndDeleted() throws Exception {
		int nSite = WebSiteServiceIT.makeSite(PREFIX + "site", intOf("select max(SITEORDER) from WCMWEBSITE") + 1);
		String sSite = String.valueOf(nSite);
		int nA = save("ObjectId", "0", "SiteId", sSite, "ParentId", "0", "ChnlName", PREFIX + "a", "ChnlDesc", "channel a");
		int nB = save("ObjectId", "0", "SiteId", sSite, "ParentId", "0", "ChnlName", PREFIX + "b", "ChnlDesc", "channel b");
		int nC = save("ObjectId", "0", "SiteId", sSite, "ParentId", "0", "ChnlName", PREFIX + "c", "ChnlDesc", "channel c");
		assertEquals(3, intOf("select count(*) from WCMCHANNEL where PARENTID=0 and SITEID=" + nSite));
		// the wizard counts the channels at the top of the site
		assertEquals("<result>3</result>", call("wcm6_newchannel", "list", "ParentId", sSite, "ParentType", "0"));

		// found, also under the ServiceId the WeChat providers name
		String sBody = call("wcm61_channel", "findById", "ObjectId", String.valueOf(nA));
		assertTrue(sBody, sBody.contains("channel a") && !sBody.startsWith("<fault>"));

		// edited
		assertEquals(nB, save("ObjectId", String.valueOf(nB), "ChnlDesc", "channel b edited"));
		assertEquals(1, intOf("select count(*) from WCMCHANNEL where CHANNELID=" + nB + " and CHNLDESC='channel b edited'"));

		// a similar name in the site is found, and a second channel of that name is refused
		assertEquals("<result>true</result>", call("wcm6_channel", "existsSimilarName", "SiteId", sSite, "ChannelName", PREFIX + "a", "ObjectId", "0"));
		assertEquals("<result>false</result>", call("wcm6_channel", "existsSimilarName", "SiteId", sSite, "ChannelName", PREFIX + "d", "ObjectId", "0"));
		sBody = call("wcm6_channel", "save", "ObjectId", "0", "SiteId", sSite, "ParentId", "0", "ChnlName", PREFIX + "a");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, intOf("select count(*) from WCMCHANNEL where CHNLNAME='" + PREFIX + "a'"));

		// c made a child of a (the move itself: childIsMovedUnderAnotherChannel)
		assertEquals(nC, save("ObjectId", String.valueOf(nC), "ParentId", String.valueOf(nA)));
		assertEquals(nA, intOf("select PARENTID from WCMCHANNEL where CHANNELID=" + nC));
		sBody = call("wcm6_channel", "query", "ChannelId", String.valueOf(nA));
		assertTrue(sBody, sBody.contains(PREFIX + "c") && !sBody.contains(PREFIX + "b"));

		// the later of a and b ordered before the other
		String sOrder = "select CHNLORDER from WCMCHANNEL where CHANNELID=";
		int nFirst = intOf(sOrder + nA) < intOf(sOrder + nB) ? nA : nB, nSecond = nFirst == nA ? nB : nA;
		assertEquals("<null></null>", call("wcm6_channel", "changeOrder", "SrcChannelId", String.valueOf(nSecond), "DstChannelId", String.valueOf(nFirst)));
		assertTrue(intOf(sOrder + nSecond) < intOf(sOrder + nFirst));

		// the query of a channel: a valid one gives its SQL, a wrong column the database's error
		sBody = call("wcm6_channel", "checkSQLValid", "queryby", "DocTitle like '%a%'", "CHANNELID", String.valueOf(nA));
		assertTrue(sBody, sBody.contains("SQL") && !sBody.contains("ERROR"));
		sBody = call("wcm6_channel", "checkSQLValid", "queryby", "NoSuchColumn=1", "CHANNELID", String.valueOf(nA));
		assertTrue(sBody, sBody.contains("ERROR") && sBody.contains("NoSuchColumn"));

		// a recycled with its child, restored, then b deleted for good
		call("wcm6_channel", "delete", "ObjectIds", String.valueOf(nA));
		assertEquals(-1, intOf("select STATUS from WCMCHANNEL where CHANNELID=" + nA));
		assertTrue(intOf("select STATUS from WCMCHANNEL where CHANNELID=" + nC) < 0);
		sBody = call("wcm6_channel", "getRecycleChannels", "SiteId", sSite);
		assertTrue(sBody, sBody.contains(PREFIX + "a") && !sBody.contains(PREFIX + "b"));
		call("wcm6_channel", "restoreChannels", "SiteId", sSite, "ObjectIds", String.valueOf(nA));
		assertEquals(0, intOf("select STATUS from WCMCHANNEL where CHANNELID=" + nA));
		assertEquals(0, intOf("select STATUS from WCMCHANNEL where CHANNELID=" + nC));
		call("wcm6_channel", "delete", "ObjectIds", String.valueOf(nB), "Drop", "true");
		assertEquals(0, intOf("select count(*) from WCMCHANNEL where CHANNELID=" + nB));
	}

	/**
	 * A channel moved as the child of another (moveAsChild). The move first keeps the channel's publishing folder
	 * apart from its new siblings' (ChannelMgr.changeDataPathOnMoveAsChild), through the publishing elements: it runs
	 * where the publishing settings are there (PublishServerConfigMapper loads).
	 */
	@Test
	public void childIsMovedUnderAnotherChannel() throws Exception {
		WebSiteServiceIT.assumePublishing();
		int nSite = WebSiteServiceIT.makeSite(PREFIX + "move", intOf("select max(SITEORDER) from WCMWEBSITE") + 1);
		String sSite = String.valueOf(nSite);
		int nA = save("ObjectId", "0", "SiteId", sSite, "ParentId", "0", "ChnlName", PREFIX + "ma");
		int nB = save("ObjectId", "0", "SiteId", sSite, "ParentId", "0", "ChnlName", PREFIX + "mb");
		assertEquals("<null></null>", call("wcm6_channel", "moveAsChild", "SrcChannelId", String.valueOf(nB), "DstChannelId", String.valueOf(nA)));
		assertEquals(nA, intOf("select PARENTID from WCMCHANNEL where CHANNELID=" + nB));
		String sBody = call("wcm6_channel", "query", "ChannelId", String.valueOf(nA));
		assertTrue(sBody, sBody.contains(PREFIX + "mb"));
	}

	/**
	 * The channel of the highest order placed after the one of the lowest (ChannelMgr.changeOrder, in the list
	 * shown by order from the highest down): it takes the lowest order and the others move up by one.
	 */
	@Test
	public void channelOfAHigherOrderIsPlacedAfterOneOfALowerOrder() throws Exception {
		int nSite = WebSiteServiceIT.makeSite(PREFIX + "order", intOf("select max(SITEORDER) from WCMWEBSITE") + 1);
		for (int i = 0; i < 4; i++)
			save("ObjectId", "0", "SiteId", String.valueOf(nSite), "ParentId", "0", "ChnlName", PREFIX + "o" + i);
		String sOf = " from WCMCHANNEL where PARENTID=0 and SITEID=" + nSite;
		int nLowest = intOf("select min(CHNLORDER)" + sOf);
		int nHigh = intOf("select CHANNELID" + sOf + " order by CHNLORDER desc limit 1");
		int nLow = intOf("select CHANNELID" + sOf + " order by CHNLORDER limit 1");
		ChannelMgr oMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
		oMgr.changeOrder(Channel.findById(nHigh), Channel.findById(nLow), ChannelMgr.ORDER_TYPE_AFTER);
		String sOrder = "select CHNLORDER from WCMCHANNEL where CHANNELID=";
		assertEquals(nLowest, intOf(sOrder + nHigh));
		assertEquals(nLowest + 1, intOf(sOrder + nLow));
		assertEquals(4, intOf("select count(distinct CHNLORDER)" + sOf));
	}
}
