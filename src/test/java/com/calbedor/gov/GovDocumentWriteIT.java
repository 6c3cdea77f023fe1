package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writing and editing documents in the editor centre (gov_webdocument.saveDocumentInWeb, findDocumentById) in a
 * channel whose metadata view holds its documents: two documents written (the document, its channel document and its
 * view row stored), one edited (its two versions listed), both found; a save into a channel that does not exist is refused.
 */
public class GovDocumentWriteIT {
	private static final String TABLE = "govit_write";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nChannel;

	private static MetaView s_oView;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		GovTestSupport.clean();
		// A view left by an aborted run is dropped before makeView creates it again.
		GovMetaSupport.dropView(TABLE);
		int nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "write");
		s_nChannel = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "write_c");
		s_oView = GovMetaSupport.makeView(TABLE, s_nChannel);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			GovTestSupport.clean();
			GovMetaSupport.dropView(TABLE);
			s_oRunner.stop();
		}
	}

	private static JSONObject save(String... _params) throws Exception {
		String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_webdocument", "saveDocumentInWeb", _params);
		JSONObject json = JSON.parseObject(sBody);
		assertEquals(sBody, "true", json.getString("ISSUCCESS"));
		return json.getJSONObject("DATA");
	}

	@Test
	public void documentsAreWrittenEditedAndFound() throws Exception {
		DBManager db = DBManager.getDBManager();
		String sChannel = String.valueOf(s_nChannel);
		// The broker listens on doc.createormodify before the first save. It is closed before the
		// refused save below, so that save is not counted.
		try (GovTestSupport.Broker broker = new GovTestSupport.Broker("doc.createormodify")) {
			JSONObject one = save("ObjectId", "0", "ChannelID", sChannel, "DocTitle", GovTestSupport.PREFIX + "one", "DocContent", "first text");
			JSONObject two = save("ObjectId", "0", "ChannelID", sChannel, "DocTitle", GovTestSupport.PREFIX + "two", "DocContent", "second text");
			int nOne = one.getIntValue("METADATAID"), nTwo = two.getIntValue("METADATAID");
			// Ids rise with each save, so the second document has the larger id.
			assertTrue(one.toString(), nOne > 0 && nTwo > nOne);
			assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMDOCUMENT where DOCTITLE='" + GovTestSupport.PREFIX + "one' and DOCID=" + nOne));
			// DOCKIND holds the id of the metadata view the document was written through.
			assertEquals(s_oView.getId(), db.sqlExecuteIntQuery("select DOCKIND from WCMDOCUMENT where DOCID=" + nTwo));
			assertEquals(s_nChannel, db.sqlExecuteIntQuery("select CHNLID from WCMCHNLDOC where DOCID=" + nTwo));
			assertEquals(1, db.sqlExecuteIntQuery("select count(*) from " + s_oView.getTrueTableName() + " where METADATAID=" + nOne));
			assertEquals(1, db.sqlExecuteIntQuery("select count(*) from XWCMOBJECTVERSION where OBJECTID=" + nOne));

			// The edit sends no DocContent, so only the title changes.
			JSONObject edited = save("ObjectId", String.valueOf(nOne), "ChannelID", sChannel, "DocTitle", GovTestSupport.PREFIX + "one edited");
			assertEquals(nOne, edited.getIntValue("METADATAID"));
			assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMDOCUMENT where DOCTITLE='" + GovTestSupport.PREFIX + "one edited' and DOCID=" + nOne));
			// The edit adds a second version to the one the first save made.
			assertEquals(2, db.sqlExecuteIntQuery("select count(*) from XWCMOBJECTVERSION where OBJECTID=" + nOne));
			// both versions read back as documents (gov_dataversion: the object type of MetaViewData is registered)
			String sVersions = GovTestSupport.call(s_oRunner, s_sCookie, "gov_dataversion", "getMetaViewDataVersions", "MetaDataId", String.valueOf(nOne));
			assertTrue(sVersions, sVersions.contains("\"VERSIONNUM\":\"2\"") && sVersions.contains("\"TITLE\":\"" + GovTestSupport.PREFIX + "one\""));

			String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_webdocument", "findDocumentById", "DocID", String.valueOf(nTwo), "ChannelID", sChannel);
			assertTrue(sBody, sBody.contains(GovTestSupport.PREFIX + "two") && sBody.contains("\"ISSUCCESS\":\"true\""));

			// each save sent its message to the broker: two made, one changed
			assertEquals(3, broker.count(3));
		}
		String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_webdocument", "saveDocumentInWeb", "ObjectId", "0", "ChannelID", "99999999", "DocTitle",
				GovTestSupport.PREFIX + "nowhere");
		// A refused save answers ISSUCCESS as the boolean false, not as the string "true" that a
		// success gives.
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMDOCUMENT where DOCTITLE='" + GovTestSupport.PREFIX + "nowhere'"));
	}

	@Test
	public void anEditWithoutAReleaseTimeKeepsTheStoredOne() throws Exception {
		DBManager db = DBManager.getDBManager();
		String sChannel = String.valueOf(s_nChannel);
		int nDoc = save("ObjectId", "0", "ChannelID", sChannel, "DocTitle", GovTestSupport.PREFIX + "reltime").getIntValue("METADATAID");
		// concat turns the release time into text, so the two reads are compared exactly as
		// stored.
		String sQuery = "select concat(DOCRELTIME, '') from WCMCHNLDOC where DOCID=" + nDoc;
		String sRelTime = db.sqlExecuteStringQuery(sQuery, new int[0]);
		// a second later, so that a release time set anew by the edit differs from the first one
		Thread.sleep(1500);
		save("ObjectId", String.valueOf(nDoc), "ChannelID", sChannel, "DocTitle", GovTestSupport.PREFIX + "reltime edited");
		assertEquals(sRelTime, db.sqlExecuteStringQuery(sQuery, new int[0]));
	}
}
