package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Publishing in the editor centre (gov_webdocument publish, getDocPubUrl) with the publishing engine: a channel with
 * publish settings and a detail template (wcm6_publish, wcm6_template), two documents written, sent to review and
 * signed, then published: their pages appear under the site's publish folder, their channel documents are published
 * (10); publishing nothing is refused. Timed publish (run second: the first counts the channel's pages): two documents
 * set (timedPublish) are listed (queryTimedPublish) until one is cancelled and the other published by the scheduler.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GovPublishIT {
	private static final String TABLE = "govit_publish";

	/**
	 * Must match the site's DATAPATH (govit_pubsite) below. The path is relative to the working
	 * folder.
	 */
	private static final File PUBLISH_ROOT = new File("target/wcmdata/webpub/govit_pubsite");

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nSite, s_nChannel;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// Removes leftovers of an earlier run, pages included, before anything is made.
		clean();
		s_nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "pubsite");
		// A bit value with only SET_CANPUB set.
		CMyBitsValue prop = new CMyBitsValue(0);
		prop.setBit(Channel.SET_CANPUB, true);
		s_nChannel = GovTestSupport.makeChannel(s_nSite, GovTestSupport.PREFIX + "pubchannel", prop.getValueAsInt());
		GovMetaSupport.makeView(TABLE, s_nChannel);
		String sChannel = String.valueOf(s_nChannel);
		// 103 is a site, as the cleanup's WCMWEBSITE match shows. The publishable statuses include
		// 16, the status the documents hold after sendToSign.
		assertEquals("<result>true</result>", center("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(s_nSite),
				"DATAPATH", "govit_pubsite", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html", "DEFINESTATUS", "1", "STATUSESCANDOPUB", "1,2,10,16"));
		// 101 is a channel. Its DATAPATH "news" puts its pages under PUBLISH_ROOT/news.
		assertEquals("<result>true</result>", center("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", sChannel, "DATAPATH", "news",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html"));
		String sBody = center("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(s_nSite), "TempName", "govit_detail",
				"TempType", "2", "OutputFileName", "detail", "TempExt", "html", "TempText",
				"<html><body><h1><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></h1></body></html>");
		// A saved template answers its new id as <result>id</result>.
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		// Stripping the non-digits leaves the id, for example "<result>57</result>" gives "57".
		center("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", sChannel, "TemplateId", sBody.replaceAll("\\D", ""), "TemplateType", "2");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			s_oRunner.stop();
		}
	}

	/**
	 * Employs go before templates, and publish settings before GovTestSupport.clean. Their
	 * subqueries find the ids through the template, channel and site rows that are deleted
	 * afterwards.
	 */
	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("delete from WCMTEMPLATEEMPLOY where TEMPLATEID in (select TEMPID from WCMTEMPLATE where TEMPNAME like 'govit%')");
		db.sqlExecuteUpdate("delete from WCMTEMPLATE where TEMPNAME like 'govit%'");
		db.sqlExecuteUpdate("delete from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=101 and FOLDERID in (select CHANNELID from WCMCHANNEL where CHNLNAME like 'govit%')");
		db.sqlExecuteUpdate("delete from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=103 and FOLDERID in (select SITEID from WCMWEBSITE where SITENAME like 'govit%')");
		db.sqlExecuteUpdate("delete from WCMPUBSTATUSCONFIG where FOLDERTYPE=103 and FOLDERID in (select SITEID from WCMWEBSITE where SITENAME like 'govit%')");
		GovTestSupport.clean();
		GovMetaSupport.dropView(TABLE);
		CMyFile.deleteDir(PUBLISH_ROOT.getAbsolutePath());
	}

	/** A call of the main service gateway (publish settings, templates), posted. */
	private static String center(String _sService, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("ServiceId=" + _sService + "&MethodName=" + _sMethod);
		// Parameters come as name/value pairs, and an odd last name is dropped. Only the values
		// are URL-encoded.
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = s_oRunner.open("/center.do", s_sCookie);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		conn.getOutputStream().write(sb.toString().getBytes("UTF-8"));
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovTestSupport.call(s_oRunner, s_sCookie, "gov_webdocument", _sMethod, _params);
	}

	/**
	 * NAME_ASCENDING runs this test before timedPublish…, because "signed" sorts before "timed".
	 * The page count below relies on that.
	 */
	@Test
	public void signedDocumentsArePublished() throws Exception {
		String sBody;
		int nOne = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nChannel, GovTestSupport.PREFIX + "pub one");
		int nTwo = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nChannel, GovTestSupport.PREFIX + "pub two");
		String sRecs = GovTestSupport.recId(nOne, s_nChannel) + "," + GovTestSupport.recId(nTwo, s_nChannel);
		call("sendToAudit", "RecIDs", sRecs);
		call("sendToSign", "RecIDs", sRecs);
		// 16 is the status both documents must hold before publish.
		assertEquals(16, GovTestSupport.chnlDocStatus(nOne, s_nChannel));

		try (GovTestSupport.Broker broker = new GovTestSupport.Broker("doc.statuschange")) {
			sBody = call("publish", "RecIDs", sRecs);
			assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
			// the plug-in SendMqmsgOnDocPub announces each published page
			assertTrue(broker.count(2) >= 2);
		}
		File fChannel = new File(PUBLISH_ROOT, "news");
		// Pages are written after the answer, so the folder is polled for up to 100 x 200 ms = 20
		// s. list() is null while the folder is missing.
		for (int i = 0; i < 100 && (fChannel.list() == null || fChannel.list().length < 2); i++)
			Thread.sleep(200);
		String[] pages = fChannel.list();
		assertTrue(fChannel + " " + (pages == null ? null : String.join(",", pages)), pages != null && pages.length >= 2);
		// The published status 10 is likewise set after the answer.
		for (int i = 0; i < 100 && GovTestSupport.chnlDocStatus(nOne, s_nChannel) != 10; i++)
			Thread.sleep(200);
		assertEquals(10, GovTestSupport.chnlDocStatus(nOne, s_nChannel));
		assertEquals(10, GovTestSupport.chnlDocStatus(nTwo, s_nChannel));
		// A document's page is named t<DOCID>.html.
		File fPage = new File(fChannel, "t" + nTwo + ".html");
		assertTrue(CMyFile.readFile(fPage.getPath()), CMyFile.readFile(fPage.getPath()).contains("<h1>" + GovTestSupport.PREFIX + "pub two</h1>"));
		sBody = call("getDocPubUrl", "DocId", String.valueOf(nTwo));
		assertTrue(sBody, sBody.endsWith("/news/t" + nTwo + ".html"));

		// An empty RecIDs list must be refused.
		sBody = call("publish", "RecIDs", "");
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));
	}

	@Test
	public void timedPublishIsListedUntilItRunsOrIsCancelled() throws Exception {
		int nOne = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nChannel, GovTestSupport.PREFIX + "timed one");
		int nTwo = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nChannel, GovTestSupport.PREFIX + "timed two");
		String sOne = String.valueOf(GovTestSupport.recId(nOne, s_nChannel)), sTwo = String.valueOf(GovTestSupport.recId(nTwo, s_nChannel));
		// A time far ahead, so this one stays pending until it is cancelled.
		call("timedPublish", "RecIDs", sOne, "time", "2030-01-02 03:04:00");
		// Four seconds ahead, so the scheduler runs it well within the 20 s poll below.
		String sBody = call("timedPublish", "RecIDs", sTwo, "time", CMyDateTime.now().dateAdd(CMyDateTime.ADJUST_SECONDS, 4).toString("yyyy-MM-dd HH:mm:ss"));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
		sBody = call("queryTimedPublish", "ChannelId", String.valueOf(s_nChannel));
		assertTrue(sBody, sBody.contains("\"RECID\":\"" + sOne + "\"") && sBody.contains("\"RECID\":\"" + sTwo + "\""));

		call("cancelTimedPublish", "RecIDs", sOne);
		File fPage = new File(PUBLISH_ROOT, "news/t" + nTwo + ".html");
		for (int i = 0; i < 100 && (!fPage.exists() || GovTestSupport.chnlDocStatus(nTwo, s_nChannel) != 10); i++)
			Thread.sleep(200);
		assertEquals(10, GovTestSupport.chnlDocStatus(nTwo, s_nChannel));
		assertTrue(CMyFile.readFile(fPage.getPath()).contains("timed two"));
		// The cancelled document keeps status 1, unpublished.
		assertEquals(1, GovTestSupport.chnlDocStatus(nOne, s_nChannel));
		sBody = call("queryTimedPublish", "ChannelId", String.valueOf(s_nChannel));
		assertTrue(sBody, sBody.contains("\"ITEMCOUNT\":0"));
		// the run ends the timed state: published (PUBSTATUS 1, flag 0) and in the published list
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select PUBSTATUS from WCMCHNLDOC where ISTIMINGPUBLISH=0 and RECID=" + sTwo));
		sBody = call("queryDocumentsInYiqianfa", "ChannelId", String.valueOf(s_nChannel));
		assertTrue(sBody, sBody.contains("\"RECID\":\"" + sTwo + "\""));
		// Neither the run nor the cancel leaves a schedule row behind.
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMSCHEDULE where SENDERTYPE=605 and SENDERID in (" + nOne + "," + nTwo + ")"));
	}
}
