package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J33 hot-word links of a site and its channels (wcm6_contentlink) and replacement rules of a channel
 * (wcm6_replacecontent).
 */
public class LinksAndReplacesIT {
	static final String PREFIX = "csvclnk_";

	private static ContentCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = new ContentCalls();
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null) {
			clean();
			s_oCalls.stop();
		}
	}

	static void clean() throws Exception {
		ContentCalls.update("delete from WCMCHANNELCONTENTLINK where LINKNAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMREPLACE where REPLACENAME like ?", PREFIX + "%");
		ContentCalls.deleteSites(PREFIX);
	}

	@Test
	public void hotWordsOfASiteAndAChannel() throws Exception {
		int nSite = ContentCalls.makeSite(PREFIX + "site");
		int nChannel = s_oCalls.makeChannel(nSite, 0, PREFIX + "news");
		int nOfSite = Integer.parseInt(s_oCalls.call("wcm6_contentlink", "addLinkInChannel", "SiteId", String.valueOf(nSite), "LinkName", PREFIX + "city",
				"LinkTitle", "the city", "LinkUrl", "http://city.example/").replaceAll("\\D", ""));
		int nOfChannel = Integer.parseInt(s_oCalls.call("wcm6_contentlink", "addLinkInChannel", "ChannelId", String.valueOf(nChannel), "LinkName",
				PREFIX + "river", "LinkTitle", "the river", "LinkUrl", "http://river.example/").replaceAll("\\D", ""));
		assertEquals(1, ContentCalls.count("select count(*) from WCMCHANNELCONTENTLINK where LINKID=? and SITEID=? and CHANNELID=0 and LINKURL='http://city.example/'",
				nOfSite, nSite));
		assertEquals(1, ContentCalls.count("select count(*) from WCMCHANNELCONTENTLINK where LINKID=? and CHANNELID=?", nOfChannel, nChannel));

		// the channel's own links, and with the site's
		// (the names are kept in capitals)
		String sBody = s_oCalls.call("wcm6_contentlink", "query", "ChannelId", String.valueOf(nChannel)).toLowerCase();
		assertTrue(sBody, sBody.contains(PREFIX + "river") && !sBody.contains(PREFIX + "city"));
		sBody = s_oCalls.call("wcm6_contentlink", "query", "ChannelId", String.valueOf(nChannel), "containsSite", "true").toLowerCase();
		assertTrue(sBody, sBody.contains(PREFIX + "river") && sBody.contains(PREFIX + "city"));

		// renamed, then deleted
		s_oCalls.call("wcm6_contentlink", "save", "ObjectId", String.valueOf(nOfChannel), "LinkName", PREFIX + "stream");
		assertEquals(1, ContentCalls.count("select count(*) from WCMCHANNELCONTENTLINK where LINKID=? and LINKNAME=?", nOfChannel, PREFIX + "stream"));
		s_oCalls.call("wcm6_contentlink", "delete", "ChannelId", String.valueOf(nChannel), "ObjectIds", String.valueOf(nOfChannel));
		assertEquals(0, ContentCalls.count("select count(*) from WCMCHANNELCONTENTLINK where LINKID=?", nOfChannel));
		assertEquals(1, ContentCalls.count("select count(*) from WCMCHANNELCONTENTLINK where LINKID=?", nOfSite));
	}

	@Test
	public void replacementRulesOfAChannel() throws Exception {
		int nSite = ContentCalls.makeSite(PREFIX + "site2");
		int nChannel = s_oCalls.makeChannel(nSite, 0, PREFIX + "sports");
		String sChannel = String.valueOf(nChannel);
		int nOne = ContentCalls.id(s_oCalls.call("wcm6_replacecontent", "save", "ObjectId", "0", "ChannelId", sChannel, "ReplaceName", PREFIX + "team",
				"ReplaceContent", "<b>team</b>"));
		int nTwo = ContentCalls.id(s_oCalls.call("wcm6_replacecontent", "save", "ObjectId", "0", "ChannelId", sChannel, "ReplaceName", PREFIX + "coach",
				"ReplaceContent", "<i>coach</i>"));
		assertEquals(1, ContentCalls.count("select count(*) from WCMREPLACE where REPLACEID=? and CHNLID=? and REPLACECONTENT='<b>team</b>'", nOne, nChannel));

		// a name the channel has already is found; another is not
		assertEquals("<result>true</result>", s_oCalls.call("wcm6_replacecontent", "existsSimilarName", "ChannelId", sChannel, "ObjectId", "0",
				"ReplaceName", PREFIX + "team"));
		assertEquals("<result>false</result>", s_oCalls.call("wcm6_replacecontent", "existsSimilarName", "ChannelId", sChannel, "ObjectId",
				String.valueOf(nOne), "ReplaceName", PREFIX + "team"));

		s_oCalls.call("wcm6_replacecontent", "save", "ObjectId", String.valueOf(nTwo), "ReplaceContent", "<i>trainer</i>");
		assertEquals(1, ContentCalls.count("select count(*) from WCMREPLACE where REPLACEID=? and REPLACECONTENT='<i>trainer</i>'", nTwo));
		String sBody = s_oCalls.call("wcm6_replacecontent", "query", "ChannelId", sChannel);
		assertTrue(sBody, sBody.contains(PREFIX + "team") && sBody.contains(PREFIX + "coach"));

		s_oCalls.call("wcm6_replacecontent", "delete", "ObjectIds", String.valueOf(nOne));
		assertEquals(0, ContentCalls.count("select count(*) from WCMREPLACE where REPLACEID=?", nOne));
		assertEquals(1, ContentCalls.count("select count(*) from WCMREPLACE where REPLACEID=?", nTwo));
	}
}
