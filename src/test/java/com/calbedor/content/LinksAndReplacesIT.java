package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J33 hot-word links of a site and its channels (wcm6_contentlink) and replacement rules of a channel
 * (wcm6_replacecontent); the hot words of a channel's type linked in a document's text (wcm6_viewdocument replaceContentLink).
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
		ContentCalls.update("delete from WCMCONTENTLINK where LINKNAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMCONTENTLINKTYPE where TYPENAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMCHNLDOC where DOCID in (select DOCID from WCMDOCUMENT where DOCTITLE like ?)", PREFIX + "%");
		ContentCalls.update("delete from WCMDOCUMENT where DOCTITLE like ?", PREFIX + "%");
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

	@Test
	public void hotWordsLinkedInADocument() throws Exception {
		int nSite = ContentCalls.makeSite(PREFIX + "site3");
		int nChannel = s_oCalls.makeChannel(nSite, 0, PREFIX + "culture");
		// the system's hot words of a type, as test data in the tables; the channel takes the type
		int nType = ContentCalls.count("select coalesce(max(CONTENTLINKTYPEID), 0) + 1 from WCMCONTENTLINKTYPE");
		ContentCalls.update("insert into WCMCONTENTLINKTYPE (CONTENTLINKTYPEID, TYPENAME) values (?, ?)", nType, PREFIX + "places");
		int nLink = ContentCalls.count("select coalesce(max(CONTENTLINKID), 0) + 1 from WCMCONTENTLINK");
		ContentCalls.update("insert into WCMCONTENTLINK (CONTENTLINKID, LINKNAME, LINKTITLE, LINKURL, CONTENTLINKTYPE) values (?, ?, 'the museum', "
				+ "'http://museum.example/', ?), (?, ?, 'the park', 'http://park.example/', ?)", nLink, PREFIX + "museum", nType, nLink + 1,
				PREFIX + "park", nType);
		s_oCalls.call("wcm6_contentlink", "setLinkType", "ChannelId", String.valueOf(nChannel), "ContentLinkTypeId", String.valueOf(nType));
		int nDoc = ContentCalls.id(s_oCalls.call("wcm6_document", "save", "ChannelId", String.valueOf(nChannel), "ObjectId", "0", "DocTitle",
				PREFIX + "visit", "DocHtmlCon", "<p>From the " + PREFIX + "museum to the " + PREFIX + "Park.</p>", "DocContent", "text"));
		int nRec = ContentCalls.count("select RECID from WCMCHNLDOC where DOCID=? and CHNLID=?", nDoc, nChannel);

		String sBody = s_oCalls.call("wcm6_viewdocument", "replaceContentLink", "ObjectIds", String.valueOf(nRec));
		assertTrue(sBody, !sBody.startsWith("<fault>"));
		String sHtml = com.calbedor.infra.persistent.db.DBManager.getDBManager().sqlExecuteStringQuery(
				"select DOCHTMLCON from WCMDOCUMENT where DOCID=?", new int[] { nDoc });
		assertEquals(sBody, "<p>From the <a name=\"AnchorAddByWCM\" href=\"http://museum.example/\" _href=\"http://museum.example/\" title=\"the museum\""
				+ " target=\"_blank\">" + PREFIX + "museum</a> to the <a name=\"AnchorAddByWCM\" href=\"http://park.example/\" _href=\"http://park.example/\""
				+ " title=\"the park\" target=\"_blank\">" + PREFIX + "Park</a>.</p>", sHtml);
	}
}
