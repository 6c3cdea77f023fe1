package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.util.CMyFile;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hot-word links of a site and its channels (wcm6_contentlink) and replacement rules of a channel
 * (wcm6_replacecontent), a rule's text on a document's published page (TRS_REPLACE of the detail template); the hot
 * words of a channel's type linked in a document's text (wcm6_viewdocument replaceContentLink).
 */
public class LinksAndReplacesIT {
	/**
	 * Every name made here starts with it; clean deletes by "like PREFIX%".
	 */
	static final String PREFIX = "csvclnk_";

	private static ContentCalls s_oCalls;

	/** The published pages' folder of the channel "weather" (the LP setting's root, the site's and the channel's paths). */
	static final File PUBLISHED = new File("target/wcmdata/webpub/" + PREFIX + "site4/weather");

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

	/**
	 * Rows found through another table go before that table's rows: document links before
	 * documents, template uses before templates, publish settings before the sites and channels
	 * their subqueries look up by name.
	 */
	static void clean() throws Exception {
		ContentCalls.update("delete from WCMCHANNELCONTENTLINK where LINKNAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMREPLACE where REPLACENAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMCONTENTLINK where LINKNAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMCONTENTLINKTYPE where TYPENAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMCHNLDOC where DOCID in (select DOCID from WCMDOCUMENT where DOCTITLE like ?)", PREFIX + "%");
		ContentCalls.update("delete from WCMDOCUMENT where DOCTITLE like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMTEMPLATEEMPLOY where TEMPLATEID in (select TEMPID from WCMTEMPLATE where TEMPNAME like ?)", PREFIX + "%");
		ContentCalls.update("delete from WCMTEMPLATE where TEMPNAME like ?", PREFIX + "%");
		// Both tables hold settings of sites (FOLDERTYPE 103) and channels (101).
		for (String sTable : new String[] { "WCMFOLDERPUBLISHCONFIG", "WCMPUBLISHTASK" })
			ContentCalls.update("delete from " + sTable + " where (FOLDERTYPE=103 and FOLDERID in (select SITEID from WCMWEBSITE where SITENAME like ?))"
					+ " or (FOLDERTYPE=101 and FOLDERID in (select CHANNELID from WCMCHANNEL where CHNLNAME like ?))", PREFIX + "%", PREFIX + "%");
		ContentCalls.update("delete from WCMPUBSTATUSCONFIG where FOLDERTYPE=103 and FOLDERID in (select SITEID from WCMWEBSITE where SITENAME like ?)", PREFIX + "%");
		ContentCalls.deleteSites(PREFIX);
		// The site's folder under webpub goes, so no page of an earlier run can end the wait for a
		// published page.
		CMyFile.deleteDir(PUBLISHED.getParent());
	}

	@Test
	public void hotWordsOfASiteAndAChannel() throws Exception {
		int nSite = ContentCalls.makeSite(PREFIX + "site");
		int nChannel = s_oCalls.makeChannel(nSite, 0, PREFIX + "news");
		// With SiteId and no ChannelId the link belongs to the whole site (CHANNELID=0 below);
		// every digit of the reply is kept, so it must hold only the new id.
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
		// Without containsSite only the channel's own links come back.
		assertTrue(sBody, sBody.contains(PREFIX + "river") && !sBody.contains(PREFIX + "city"));
		sBody = s_oCalls.call("wcm6_contentlink", "query", "ChannelId", String.valueOf(nChannel), "containsSite", "true").toLowerCase();
		assertTrue(sBody, sBody.contains(PREFIX + "river") && sBody.contains(PREFIX + "city"));

		// renamed, then deleted
		s_oCalls.call("wcm6_contentlink", "save", "ObjectId", String.valueOf(nOfChannel), "LinkName", PREFIX + "stream");
		assertEquals(1, ContentCalls.count("select count(*) from WCMCHANNELCONTENTLINK where LINKID=? and LINKNAME=?", nOfChannel, PREFIX + "stream"));
		s_oCalls.call("wcm6_contentlink", "delete", "ChannelId", String.valueOf(nChannel), "ObjectIds", String.valueOf(nOfChannel));
		assertEquals(0, ContentCalls.count("select count(*) from WCMCHANNELCONTENTLINK where LINKID=?", nOfChannel));
		// Deleting the channel's link leaves the site's.
		assertEquals(1, ContentCalls.count("select count(*) from WCMCHANNELCONTENTLINK where LINKID=?", nOfSite));
	}

	@Test
	public void replacementRulesOfAChannel() throws Exception {
		int nSite = ContentCalls.makeSite(PREFIX + "site2");
		int nChannel = s_oCalls.makeChannel(nSite, 0, PREFIX + "sports");
		String sChannel = String.valueOf(nChannel);
		// ObjectId 0 makes a new rule.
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

		// Only the text is sent; the name is kept, as the query below still finds it.
		s_oCalls.call("wcm6_replacecontent", "save", "ObjectId", String.valueOf(nTwo), "ReplaceContent", "<i>trainer</i>");
		assertEquals(1, ContentCalls.count("select count(*) from WCMREPLACE where REPLACEID=? and REPLACECONTENT='<i>trainer</i>'", nTwo));
		String sBody = s_oCalls.call("wcm6_replacecontent", "query", "ChannelId", sChannel);
		assertTrue(sBody, sBody.contains(PREFIX + "team") && sBody.contains(PREFIX + "coach"));

		s_oCalls.call("wcm6_replacecontent", "delete", "ObjectIds", String.valueOf(nOne));
		assertEquals(0, ContentCalls.count("select count(*) from WCMREPLACE where REPLACEID=?", nOne));
		assertEquals(1, ContentCalls.count("select count(*) from WCMREPLACE where REPLACEID=?", nTwo));
	}

	@Test
	public void replacementOnThePublishedPage() throws Exception {
		// The site's name is the folder PUBLISHED looks in, since the site's DATAPATH is set to it
		// below.
		String sSite = String.valueOf(ContentCalls.makeSite(PREFIX + "site4"));
		// a channel that can be published
		String sChannel = String.valueOf(ContentCalls.id(s_oCalls.call("wcm6_channel", "save", "ObjectId", "0", "SiteId", sSite, "ParentId", "0",
				"ChnlName", PREFIX + "weather", "ChnlDesc", PREFIX + "weather", "CanPub", "true")));
		// Pages land under webpub/DATAPATH of the site, then the channel's DATAPATH; documents of
		// status 1 or 10 can be published.
		s_oCalls.call("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", sSite, "DATAPATH", PREFIX + "site4", "ROOTDOMAIN",
				"http://127.0.0.1/", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html", "DEFINESTATUS", "1", "STATUSESCANDOPUB", "1,10");
		s_oCalls.call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", sChannel, "DATAPATH", "weather");
		// the channel's outline template (type 1) and detail template (type 2, with the rule's tag)
		String[] pTexts = { "<p><TRS_CHANNEL FIELD=\"CHNLNAME\"/></p>", "<p><TRS_DOCUMENT FIELD=\"DOCTITLE\"/>: <TRS_REPLACE VALUE=\"" + PREFIX + "sky\"/></p>" };
		// Template types 1 and 2 take pTexts[0] and pTexts[1], each made the channel's default of
		// that type.
		for (int nType = 1; nType <= 2; nType++) {
			String sTemplate = String.valueOf(ContentCalls.id(s_oCalls.call("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", sSite,
					"TempName", PREFIX + "t" + nType, "TempType", String.valueOf(nType), "OutputFileName", "index", "TempExt", "html", "TempText", pTexts[nType - 1])));
			s_oCalls.call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", sChannel, "TemplateId", sTemplate, "TemplateType",
					String.valueOf(nType));
		}
		String sRule = String.valueOf(ContentCalls.id(s_oCalls.call("wcm6_replacecontent", "save", "ObjectId", "0", "ChannelId", sChannel,
				"ReplaceName", PREFIX + "sky", "ReplaceContent", "<b>clear</b>")));
		String sDoc = String.valueOf(ContentCalls.id(s_oCalls.call("wcm6_document", "save", "ChannelId", sChannel, "ObjectId", "0", "DocTitle",
				PREFIX + "today", "DocHtmlCon", "<p>today</p>", "DocContent", "today")));

		// published, and published again after the rule's text changed: the page holds the rule's text of the time
		File fPage = new File(PUBLISHED, "t" + sDoc + ".html");
		// The page is "t" plus the document id plus ".html"; publishing twice with different texts
		// shows the rule is read at each publish, not kept from the first.
		for (String sText : new String[] { "<b>clear</b>", "<b>rain</b>" }) {
			s_oCalls.call("wcm6_replacecontent", "save", "ObjectId", sRule, "ReplaceContent", sText);
			// ObjectType 605 is used here with document ids.
			String sBody = s_oCalls.call("wcm6_publish", "publish", "ObjectType", "605", "ObjectIds", sDoc, "PublishType", "3");
			assertTrue(sBody, sBody.contains("<ISSUCCESS>true"));
			// (until the page holds it and the task is done: a task like one still waiting or running is not made again)
			for (int i = 0; i < 150 && !(fPage.isFile() && CMyFile.readFile(fPage.getPath()).contains(sText)
					&& ContentCalls.count("select count(*) from WCMPUBLISHTASK where FOLDERTYPE=101 and FOLDERID=? and TASKSTATUS in (1, 5)", sChannel) == 0); i++)
				Thread.sleep(200);
			// The whole page is the detail template with the title and the rule's text filled in;
			// the wait above is at most 150 × 200 ms = 30 s.
			assertEquals("<p>" + PREFIX + "today: " + sText + "</p>", CMyFile.readFile(fPage.getPath()));
		}
		// count() reads the one value of DOCSTATUS: after publishing it is 10, one of the statuses
		// allowed to publish.
		assertEquals(10, ContentCalls.count("select DOCSTATUS from WCMDOCUMENT where DOCID=?", Integer.parseInt(sDoc)));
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
		// The channel's hot words are those of this type.
		s_oCalls.call("wcm6_contentlink", "setLinkType", "ChannelId", String.valueOf(nChannel), "ContentLinkTypeId", String.valueOf(nType));
		// The text writes "Park" while the link's name ends in "park": it is still linked, and the
		// link keeps the document's spelling.
		int nDoc = ContentCalls.id(s_oCalls.call("wcm6_document", "save", "ChannelId", String.valueOf(nChannel), "ObjectId", "0", "DocTitle",
				PREFIX + "visit", "DocHtmlCon", "<p>From the " + PREFIX + "museum to the " + PREFIX + "Park.</p>", "DocContent", "text"));
		// count() reads the RECID of the channel's document record, which replaceContentLink
		// takes, not the document id.
		int nRec = ContentCalls.count("select RECID from WCMCHNLDOC where DOCID=? and CHNLID=?", nDoc, nChannel);

		String sBody = s_oCalls.call("wcm6_viewdocument", "replaceContentLink", "ObjectIds", String.valueOf(nRec));
		// A refused call answers with a body starting "<fault>".
		assertTrue(sBody, !sBody.startsWith("<fault>"));
		String sHtml = com.calbedor.infra.persistent.db.DBManager.getDBManager().sqlExecuteStringQuery(
				"select DOCHTMLCON from WCMDOCUMENT where DOCID=?", new int[] { nDoc });
		assertEquals(sBody, "<p>From the <a name=\"AnchorAddByWCM\" href=\"http://museum.example/\" _href=\"http://museum.example/\" title=\"the museum\""
				+ " target=\"_blank\">" + PREFIX + "museum</a> to the <a name=\"AnchorAddByWCM\" href=\"http://park.example/\" _href=\"http://park.example/\""
				+ " title=\"the park\" target=\"_blank\">" + PREFIX + "Park</a>.</p>", sHtml);
	}

	@Test
	public void hotWordWithSignsOfAPatternIsLinkedAsItIs() throws Exception {
		int nSite = ContentCalls.makeSite(PREFIX + "site5");
		int nChannel = s_oCalls.makeChannel(nSite, 0, PREFIX + "lessons");
		int nType = ContentCalls.count("select coalesce(max(CONTENTLINKTYPEID), 0) + 1 from WCMCONTENTLINKTYPE");
		ContentCalls.update("insert into WCMCONTENTLINKTYPE (CONTENTLINKTYPEID, TYPENAME) values (?, ?)", nType, PREFIX + "languages");
		int nLink = ContentCalls.count("select coalesce(max(CONTENTLINKID), 0) + 1 from WCMCONTENTLINK");
		// The plus signs would be signs of a pattern; the word is matched as plain text and linked
		// with them.
		ContentCalls.update("insert into WCMCONTENTLINK (CONTENTLINKID, LINKNAME, LINKTITLE, LINKURL, CONTENTLINKTYPE) values (?, ?, 'the language', "
				+ "'http://cpp.example/', ?)", nLink, PREFIX + "c++", nType);
		s_oCalls.call("wcm6_contentlink", "setLinkType", "ChannelId", String.valueOf(nChannel), "ContentLinkTypeId", String.valueOf(nType));
		int nDoc = ContentCalls.id(s_oCalls.call("wcm6_document", "save", "ChannelId", String.valueOf(nChannel), "ObjectId", "0", "DocTitle",
				PREFIX + "learn", "DocHtmlCon", "<p>Learn " + PREFIX + "c++ here.</p>", "DocContent", "text"));
		int nRec = ContentCalls.count("select RECID from WCMCHNLDOC where DOCID=? and CHNLID=?", nDoc, nChannel);

		String sBody = s_oCalls.call("wcm6_viewdocument", "replaceContentLink", "ObjectIds", String.valueOf(nRec));
		assertTrue(sBody, !sBody.startsWith("<fault>"));
		assertEquals(sBody, "<p>Learn <a name=\"AnchorAddByWCM\" href=\"http://cpp.example/\" _href=\"http://cpp.example/\" title=\"the language\""
				+ " target=\"_blank\">" + PREFIX + "c++</a> here.</p>", com.calbedor.infra.persistent.db.DBManager.getDBManager()
				.sqlExecuteStringQuery("select DOCHTMLCON from WCMDOCUMENT where DOCID=?", new int[] { nDoc }));
	}
}
