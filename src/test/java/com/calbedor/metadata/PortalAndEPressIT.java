package com.calbedor.metadata;

import static com.calbedor.metadata.MetaCalls.PREFIX;
import static com.calbedor.metadata.MetaCalls.intOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;

import com.calbedor.infra.persistent.db.DBConnectionConfig;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mobile.CreateMobileSite2;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.mas.standin.MASStandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An e-paper made through wcm6_epress (a channel with a sub-channel per page, its key in /TRSWCMEPress.properties); a
 * media record pushed by the media-asset server through wcm6_mas into a channel of a view, and its play count; a record
 * with a video told to the media-asset server (a stand-in on loopback) through MASClientServer;
 * the mobile portal through wcm6_mobileportal stays behind its plug-in (purchase) check, which reads the licence.
 */
public class PortalAndEPressIT {
	private static MetaCalls s_oCalls;

	private static MASStandInServer s_oMAS;

	@BeforeClass
	public static void start() throws Exception {
		DBManagerStarter.start();
		clean();
		// the media-asset server: a stand-in on loopback, its address a system setting read at the start; written in
		// the table, since an object saved before the web application starts binds the change listeners to beans
		// that its start replaces (the template-use cache then misses new template uses)
		s_oMAS = MASStandInServer.start(0);
		MetaCalls.update("insert into WCMCONFIG (CONFIGID, CTYPE, CKEY, CVALUE) values (?, 0, 'MAS_HOST_URL', ?)",
				DBManager.getDBManager().getDBIdManager().getNextId("WCMCONFIG", "CONFIGID", null, true), s_oMAS.getPagesURL());
		s_oCalls = MetaCalls.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null) {
			clean();
			s_oCalls.stop();
		}
		if (s_oMAS != null)
			s_oMAS.stop();
	}

	private static void clean() throws Exception {
		MetaCalls.update("delete from WCMCONFIG where CKEY='MAS_HOST_URL'");
		MetaCalls.cleanSites();
	}

	@Test
	public void ePaperIsMadeWithItsPages() throws Exception {
		int nSite = MetaCalls.makeSite(PREFIX + "epress");
		String sUUID = "metait" + System.nanoTime();
		String sBody = s_oCalls.ok("wcm6_epress", "createEPress", "SiteId", String.valueOf(nSite), "ChnlName", PREFIX + "paper", "ChnlDesc",
				PREFIX + "paper", "PageCount", "2", "EPressUUID", sUUID);
		int nChannel = Integer.parseInt(sBody.replaceAll("\\D", ""));
		assertEquals(nSite, intOf("select SITEID from WCMCHANNEL where CHANNELID=?", nChannel));
		assertEquals(2, intOf("select count(*) from WCMCHANNEL where PARENTID=?", nChannel));
		Properties conf = new Properties();
		try (FileInputStream in = new FileInputStream(getClass().getResource("/TRSWCMEPress.properties").getFile())) {
			conf.load(in);
		}
		assertEquals(String.valueOf(nChannel), conf.getProperty(sUUID));
		assertEquals("<result>true</result>", s_oCalls.ok("wcm6_epress", "checkUUID", "UUID", sUUID));
		assertEquals("<result>false</result>", s_oCalls.ok("wcm6_epress", "checkUUID", "UUID", sUUID + "x"));
		// its history index: an outline template bound to the channel, written under history/yyyyMMdd of its folder
		String sPath = PREFIX + "ep" + System.nanoTime() % 100000;
		s_oCalls.ok("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(nSite), "DATAPATH", sPath,
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html", "DEFINESTATUS", "1", "STATUSESCANDOPUB", "1,2,10,1027");
		s_oCalls.ok("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "paper",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		sBody = s_oCalls.ok("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(nSite), "TempName",
				PREFIX + "eptpl" + System.nanoTime(), "TempType", "1", "OutputFileName", "index", "TempExt", "html", "TempText", "<p>epaper</p>");
		s_oCalls.ok("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				sBody.replaceAll("\\D", ""), "TemplateType", "1");
		assertEquals("<result>true</result>", s_oCalls.ok("wcm6_epress", "publishHistoryIndex", "ChannelId", String.valueOf(nChannel),
				"PublishDate", "2026-03-04 10:00:00"));
		java.io.File page = new java.io.File("target/wcmdata/webpub/" + sPath + "/paper/history/20260304/index.html");
		assertTrue(page.getPath(), page.isFile() && new String(java.nio.file.Files.readAllBytes(page.toPath()), "UTF-8").contains("epaper"));
		// neither a site nor a parent channel
		assertTrue(s_oCalls.call("wcm6_epress", "createEPress", "ChnlName", PREFIX + "nowhere", "PageCount", "1").startsWith("<fault>"));
	}

	@Test
	public void mobilePortalStaysBehindItsPurchaseCheck() throws Exception {
		int nSite = MetaCalls.makeSite(PREFIX + "mobile");
		// the plug-in check reads the licence, which no test makes: both answer its fault
		String sBody = s_oCalls.call("wcm6_mobileportal", "isCanCreateMobile", "ObjectId", String.valueOf(nSite), "ObjectType", "103");
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("licence"));
		sBody = s_oCalls.call("wcm6_mobileportal", "createMobilePortal", "SrcSiteId", String.valueOf(nSite));
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("licence"));
		assertEquals(0, intOf("select count(*) from WCMWEBSITE where SITENAME like ? and SITEID<>?", PREFIX + "mobile%", nSite));
	}

	@Test
	public void mobileSiteToolListsTheSitesOfTheDatabaseGiven() throws Exception {
		int nSite = MetaCalls.makeSite(PREFIX + "listed");
		DBConnectionConfig oConfig = DBManager.getDBManager().getDBConnConfig();
		RequestHelper oRequest = new RequestHelper();
		oRequest.setValue("URL", oConfig.getConnectionURL());
		oRequest.setValue("User", oConfig.getConnectionUser());
		oRequest.setValue("Password", CMyString.showNull(oConfig.getConnectionPassword()));
		PrintStream oOut = System.out;
		ByteArrayOutputStream oPrinted = new ByteArrayOutputStream();
		System.setOut(new PrintStream(oPrinted, true, "UTF-8"));
		try {
			new CreateMobileSite2().querySites(oRequest);
		} finally {
			System.setOut(oOut);
		}
		assertTrue(oPrinted.toString("UTF-8"), oPrinted.toString("UTF-8").contains(PREFIX + "listed." + nSite));
	}

	/** The media-asset server (MAS) pushes a record of a media item into a channel of a view, then its play count. */
	@Test
	public void mediaRecordsArePushedAndCounted() throws Exception {
		int nChannel = s_oCalls.makeChannel(MetaCalls.makeSite(PREFIX + "mas"), PREFIX + "maschnl");
		String sTable = "MAS" + (System.nanoTime() % 1000000);
		int nTableId = MetaDataDefIT.makeTable(s_oCalls, sTable);
		s_oCalls.ok("wcm61_metaview", "saveDBFieldInfo", "ObjectId", "0", "TableInfoId", String.valueOf(nTableId), "FieldName", "MasId",
				"AnotherName", "masid", "FieldType", "1", "DBType", "12", "DBLength", "50");
		s_oCalls.ok("wcm61_metaview", "saveDBFieldInfo", "ObjectId", "0", "TableInfoId", String.valueOf(nTableId), "FieldName", "PV",
				"AnotherName", "pv", "FieldType", "1", "DBType", "4");
		s_oCalls.ok("wcm61_metaview", "saveDBFieldInfo", "ObjectId", "0", "TableInfoId", String.valueOf(nTableId), "FieldName", "Video",
				"AnotherName", "video", "FieldType", "20", "DBType", "12", "DBLength", "200");
		String sBody = s_oCalls.ok("wcm61_metaview", "saveView", "ObjectId", "0", "MainTableId", String.valueOf(nTableId), "ViewDesc",
				PREFIX + "masview" + sTable, "ChannelId", String.valueOf(nChannel));
		int nViewId = Integer.parseInt(MetaCalls.valueOf(sBody, "VIEWINFOID"));
		StringBuilder sIds = new StringBuilder();
		for (int i = 0; i < 5; i++)
			sIds.append(i == 0 ? "" : ",").append(intOf("select DBFIELDINFOID from XWCMDBFIELDINFO where TABLEID=? order by DBFIELDINFOID limit " + i + ",1", nTableId));
		s_oCalls.ok("wcm61_metaview", "setViewFields", "ViewId", String.valueOf(nViewId), "DBFieldIds", sIds.toString());

		sBody = s_oCalls.ok("wcm6_mas", "pushMetaViewData", "ChannelId", String.valueOf(nChannel), "MasId", "77");
		int nDocId = intOf("select MetaDataId from WCMMetaTable" + sTable + " where MasId='77' and ChannelId=?", nChannel);
		assertTrue(sBody, sBody.contains(String.valueOf(nDocId)) && sBody.contains("Success"));
		s_oCalls.ok("wcm6_mas", "updateMetaViewDataPV", "JsonArray", "[{\"appObjectId\":" + nDocId + ",\"incPlayCount\":3}]");
		assertEquals(3, intOf("select PV from WCMMetaTable" + sTable + " where MetaDataId=?", nDocId));
		// a record with a video: the media-asset server hears of it (from the listener's own thread)
		int nClip = Integer.parseInt(MetaCalls.valueOf(s_oCalls.ok("wcm61_metaviewdata", "saveMetaViewData", "ObjectId", "0", "ChannelId",
				String.valueOf(nChannel), "Title", PREFIX + "clip", "Video", "12"), "METADATAID"));
		String sCall = "method=exSelect&appKey=";
		for (int i = 0; i < 50 && !String.valueOf(s_oMAS.getQueries()).contains("&id=12&docId=" + nClip); i++)
			Thread.sleep(100);
		assertTrue(String.valueOf(s_oMAS.getQueries()), String.valueOf(s_oMAS.getQueries()).contains("&id=12&docId=" + nClip));
		assertTrue(String.valueOf(s_oMAS.getQueries()), String.valueOf(s_oMAS.getQueries()).contains(sCall));

		// a channel without a view
		int nOther = s_oCalls.makeChannel(MetaCalls.makeSite(PREFIX + "mas2"), PREFIX + "masnone");
		sBody = s_oCalls.ok("wcm6_mas", "pushMetaViewData", "ChannelId", String.valueOf(nOther), "MasId", "78");
		assertTrue(sBody, sBody.contains("Error"));
	}
}
