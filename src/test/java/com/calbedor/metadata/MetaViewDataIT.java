package com.calbedor.metadata;

import static com.calbedor.metadata.MetaCalls.PREFIX;
import static com.calbedor.metadata.MetaCalls.intOf;
import static com.calbedor.metadata.MetaCalls.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Metadata records through wcm61_metaviewdata (MetaDataCenterServiceProvider): two records saved in a channel
 * bound to a view (a row each in the view's real table and a document in the channel), a record in a channel without
 * a view refused, the records queried and exported.
 */
public class MetaViewDataIT {
	private static MetaCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		com.calbedor.infra.persistent.db.DBManagerStarter.start();
		clean();
		s_oCalls = MetaCalls.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null) {
			clean();
			s_oCalls.stop();
		}
	}

	/** The test's sites and their templates (the publishing engine's start reads the templates' uses). */
	private static void clean() throws Exception {
		MetaCalls.update("delete from WCMTEMPLATEEMPLOY where TEMPLATEID in (select TEMPID from WCMTEMPLATE where TEMPNAME like ?)", PREFIX + "%");
		MetaCalls.update("delete from WCMTEMPLATE where TEMPNAME like ?", PREFIX + "%");
		MetaCalls.cleanSites();
	}

	private static int save(int _nChannelId, String _sTitle, String _sAmount) throws Exception {
		String sBody = s_oCalls.ok("wcm61_metaviewdata", "saveMetaViewData", "ObjectId", "0", "ChannelId", String.valueOf(_nChannelId), "Title", _sTitle,
				"Amount", _sAmount);
		return Integer.parseInt(valueOf(sBody, "METADATAID"));
	}

	/** A site, three channels, a view bound to the first two; the view's real table name, the ids. */
	private static Object[] prepare(String _sName) throws Exception {
		int nSite = MetaCalls.makeSite(PREFIX + _sName);
		int nA = s_oCalls.makeChannel(nSite, PREFIX + _sName + "a"), nB = s_oCalls.makeChannel(nSite, PREFIX + _sName + "b"),
				nC = s_oCalls.makeChannel(nSite, PREFIX + _sName + "c");
		String sTable = "MID" + (System.nanoTime() % 1000000);
		int nViewId = MetaViewIT.makeView(s_oCalls, sTable, PREFIX + "dataview" + sTable, nA);
		s_oCalls.ok("wcm61_metaview", "setViewEmployerByChannel", "ChannelId", String.valueOf(nB), "ViewId", String.valueOf(nViewId));
		return new Object[] { "WCMMetaTable" + sTable, nA, nB, nC, nViewId };
	}

	private static String query(int _nChannelId) throws Exception {
		return s_oCalls.ok("wcm61_metaviewdata", "queryViewDatas", "ChannelId", String.valueOf(_nChannelId), "ViewDataSelectFields", "Title,Amount");
	}

	@Test
	public void recordsAreSavedAndQueried() throws Exception {
		Object[] ids = prepare("data");
		String sTrue = (String) ids[0];
		int nA = (Integer) ids[1], nC = (Integer) ids[3];
		int nOne = save(nA, PREFIX + "first", "12"), nTwo = save(nA, PREFIX + "second", "34");
		assertEquals(2, intOf("select count(*) from " + sTrue));
		assertEquals(34, intOf("select Amount from " + sTrue + " where MetaDataId=?", nTwo));
		assertEquals(2, intOf("select count(*) from WCMCHNLDOC where CHNLID=? and DOCID in (?, ?)", nA, nOne, nTwo));

		// a channel that uses no view takes no record
		String sBody = s_oCalls.call("wcm61_metaviewdata", "saveMetaViewData", "ObjectId", "0", "ChannelId", String.valueOf(nC), "Title", PREFIX + "third");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(2, intOf("select count(*) from " + sTrue));

		sBody = query(nA);
		assertTrue(sBody, sBody.contains(PREFIX + "first") && sBody.contains(PREFIX + "second") && sBody.contains("34"));
	}

	/** All records of a channel (PageSize -1) are read in chunks of MAX_FETCH_SIZE, the first chunk too. */
	@Test
	public void allRecordsAreReadInChunks() throws Exception {
		Object[] ids = prepare("chunk");
		int nA = (Integer) ids[1], nB = (Integer) ids[2];
		save(nB, PREFIX + "other", "1");
		save(nA, PREFIX + "first", "12");
		save(nA, PREFIX + "second", "34");
		int nMax = MetaViewDatas.MAX_FETCH_SIZE;
		MetaViewDatas.MAX_FETCH_SIZE = 1;
		try {
			String sBody = s_oCalls.ok("wcm61_metaviewdata", "queryViewDatas", "ChannelId", String.valueOf(nA), "ViewDataSelectFields", "Title,Amount",
					"PageSize", "-1");
			assertTrue(sBody, sBody.contains(PREFIX + "first") && sBody.contains(PREFIX + "second"));
		} finally {
			MetaViewDatas.MAX_FETCH_SIZE = nMax;
		}
	}

	/**
	 * Export reads the records' attachments (WCMAPPENDIX): it runs where the documents area's tables are. The exported
	 * file imported as it is (the view's data.xsl, which the view application makes, is not used: see the README).
	 */
	@Test
	public void recordsAreExported() throws Exception {
		Assume.assumeTrue("table WCMAPPENDIX is not there", DBManager.getDBManager().getTableInfo("WCMAPPENDIX") != null);
		Object[] ids = prepare("port");
		int nA = (Integer) ids[1], nViewId = (Integer) ids[4];
		int nOne = save(nA, PREFIX + "first", "12"), nTwo = save(nA, PREFIX + "second", "34");
		String sFile = valueOf(s_oCalls.ok("wcm61_metaviewdata", "exportViewDatas", "ObjectIds", nOne + "," + nTwo, "ViewId", String.valueOf(nViewId)), "result");
		assertTrue(sFile, sFile.toLowerCase().endsWith(".zip"));
		java.io.File file = new java.io.File(FilesMan.getFilesMan().mapFilePath(sFile, 0) + sFile);
		assertTrue(file.getPath(), file.isFile());
		StringBuilder sb = new StringBuilder();
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(file))) {
			while (in.getNextEntry() != null)
				sb.append(new String(in.readAllBytes(), "UTF-8"));
		}
		assertTrue(sb.toString(), sb.indexOf(PREFIX + "first") >= 0 && sb.indexOf(PREFIX + "second") >= 0);

		// imported into the other channel of the view, as the file was exported (no XSL: XMLSource other than 3)
		int nB = (Integer) ids[2];
		String sReport = s_oCalls.ok("wcm61_metaviewdata", "importMetaViewDatas", "ChannelId", String.valueOf(nB), "ViewId", String.valueOf(nViewId),
				"XMLSource", "1", "ImportFile", sFile);
		assertTrue(sReport, sReport.contains("<ISSUCCESS>true</ISSUCCESS>"));
		assertEquals(2, intOf("select count(*) from " + ids[0] + " where ChannelId=? and Title in (?, ?)", nB, PREFIX + "first", PREFIX + "second"));
		assertEquals(34, intOf("select Amount from " + ids[0] + " where ChannelId=? and Title=?", nB, PREFIX + "second"));
		assertEquals(2, intOf("select count(*) from WCMCHNLDOC where CHNLID=?", nB));
		file.delete();
	}

	private static int template(int _nSite, int _nType, String _sText) throws Exception {
		String sBody = s_oCalls.ok("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(_nSite), "TempName",
				PREFIX + "tpl" + System.nanoTime(), "TempType", String.valueOf(_nType), "OutputFileName", _nType == 1 ? "index" : "detail",
				"TempExt", "html", "TempText", _sText);
		return Integer.parseInt(sBody.replaceAll("\\D", ""));
	}

	/** Records with the publishing engine: a record's page (its document's detail page, its fields through the metadata tag) made when its channel is published. */
	@Test
	public void recordPageIsMadeWhenItsChannelIsPublished() throws Exception {
		Object[] ids = prepare("pub");
		int nA = (Integer) ids[1];
		int nSite = intOf("select SITEID from WCMCHANNEL where CHANNELID=?", nA);
		com.calbedor.cms.auth.persistent.User admin = com.calbedor.cms.auth.persistent.User.findByName("admin");
		com.calbedor.cms.ContextHelper.initContext(admin);
		com.calbedor.components.wcm.content.persistent.Channel channel = com.calbedor.components.wcm.content.persistent.Channel.findById(nA);
		channel.setCanPub(true);
		channel.save(admin);
		String sSitePath = PREFIX + "pub" + System.nanoTime() % 100000;
		s_oCalls.ok("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(nSite), "DATAPATH", sSitePath,
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html", "DEFINESTATUS", "1", "STATUSESCANDOPUB", "1,2,10,1027");
		s_oCalls.ok("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nA), "DATAPATH", "recs",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		int[] templates = { template(nSite, 1, "<ul><TRS_DOCUMENTS NUM=\"10\"><li><TRS_DOCUMENT FIELD=\"DOCTITLE\" AUTOLINK=\"true\"/></li></TRS_DOCUMENTS></ul>"),
				template(nSite, 2, "<h1><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></h1><p><TRS_VIEWDATA FIELD=\"Amount\"/>|<TRS_VIEWDATA FIELD=\"Title\"/></p>") };
		for (int i = 0; i < 2; i++)
			s_oCalls.ok("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nA), "TemplateId",
					String.valueOf(templates[i]), "TemplateType", String.valueOf(i + 1));
		int nRecord = save(nA, PREFIX + "published", "56");

		String sBody = s_oCalls.ok("wcm6_publish", "publish", "ObjectType", "101", "ObjectIds", String.valueOf(nA), "PublishType", "2");
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		java.io.File dir = new java.io.File("target/wcmdata/webpub/" + sSitePath + "/recs");
		String sPages = "";
		for (int n = 0; n < 100 && !sPages.contains("<h1>" + PREFIX + "dataview"); n++) {
			Thread.sleep(200);
			sPages = "";
			java.io.File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				if (files[i].getName().contains(String.valueOf(nRecord)))
					sPages += files[i].getName() + ":" + new String(java.nio.file.Files.readAllBytes(files[i].toPath()), "UTF-8");
		}
		// the page of the record's document (its title: the view's and the record's), its fields through TRS_VIEWDATA
		assertTrue(sPages, sPages.contains("<h1>" + PREFIX + "dataview"));
		assertTrue(sPages, sPages.contains("<p>56|" + PREFIX + "published</p>"));
	}

	/** A record saved without a document level keeps its document's level. */
	@Test
	public void levelIsKeptWhenNotGiven() throws Exception {
		int nOne = save((Integer) prepare("level")[1], PREFIX + "first", "12");
		MetaCalls.update("update WCMDOCUMENT set DOCLEVEL=3 where DOCID=?", nOne);
		com.calbedor.cms.ContextHelper.initContext(com.calbedor.cms.auth.persistent.User.findByName("admin"));
		new com.calbedor.components.metadata.service.listener.SaveListenerForMetaViewData().afterServiceExecuted(null,
				new com.calbedor.webframework.context.MethodContext(null), com.calbedor.components.metadata.center.MetaViewData.findById(nOne));
		assertEquals(3, intOf("select DOCLEVEL from WCMDOCUMENT where DOCID=?", nOne));
	}

	/** The GB, agri and gov-info record providers: each queries the records of a channel bound to a view. */
	@Test
	public void recordVariantsQueryTheRecords() throws Exception {
		Object[] ids = prepare("variants");
		int nA = (Integer) ids[1], nC = (Integer) ids[3];
		int nOne = save(nA, PREFIX + "first", "12"), nTwo = save(nA, PREFIX + "second", "34");
		for (String sServiceId : new String[] { "wcm6_metadatacenterforgb", "wcm6_metadatacenterforagri", "wcm6_govinfo" }) {
			// the GB provider selects the view's outline and search fields only (none here): the records by their ids
			String sBody = s_oCalls.ok(sServiceId, "queryViewDatas", "ChannelId", String.valueOf(nA), "ViewDataSelectFields", "Title,Amount");
			assertTrue(sServiceId + sBody, sBody.contains("Num=\"2\"") && sBody.contains("<METADATAID>" + nOne + "<") && sBody.contains("<METADATAID>" + nTwo + "<"));
			// a channel that uses no view has no records to query
			assertTrue(sServiceId, s_oCalls.call(sServiceId, "queryViewDatas", "ChannelId", String.valueOf(nC)).startsWith("<fault>"));
		}
	}

	/** A field of all the view's records is changed only by a user with the right to modify records in the view's channels. */
	@Test
	public void bulkChangeWithoutTheModifyRightIsRefused() throws Exception {
		int nViewId = (Integer) prepare("bulk")[4];
		com.calbedor.cms.auth.persistent.User plain = com.calbedor.cms.auth.persistent.User.createNewInstance();
		plain.setName(PREFIX + "plain");
		plain.setPassword("pw");
		plain.setStatus(com.calbedor.cms.auth.persistent.User.STATUS_REG);
		plain.save();
		String sAdmin = s_oCalls.m_sCookie;
		try {
			s_oCalls.m_sCookie = s_oCalls.m_oRunner.login(PREFIX + "plain");
			String sBody = s_oCalls.call("wcm61_metaviewdata", "modifyViewDatas", "VIEWID", String.valueOf(nViewId), "FieldName", "Amount", "FieldValue", "99");
			assertTrue(sBody, sBody.contains("<code><![CDATA[1002]]></code>"));
		} finally {
			s_oCalls.m_sCookie = sAdmin;
			MetaCalls.update("delete from WCMUSER where USERNAME=?", PREFIX + "plain");
		}
	}

	/** A field of all the view's records, in each of its channels, is changed at once when no extra condition is given. */
	@Test
	public void bulkChangeSetsTheFieldOfAllRecords() throws Exception {
		Object[] ids = prepare("change");
		save((Integer) ids[1], PREFIX + "first", "12");
		save((Integer) ids[2], PREFIX + "second", "34");
		s_oCalls.ok("wcm61_metaviewdata", "modifyViewDatas", "VIEWID", String.valueOf(ids[4]), "FieldName", "Amount", "FieldValue", "99");
		assertEquals(2, intOf("select count(*) from " + ids[0] + " where Amount=99"));
	}

	/** The extra where text (_sqlWhere_) is set by calls inside the server only: a request's own leaves the records listed. */
	@Test
	public void requestWhereTextIsNotApplied() throws Exception {
		int nA = (Integer) prepare("where")[1];
		int nOne = save(nA, PREFIX + "first", "12");
		for (String sServiceId : new String[] { "wcm61_metaviewdata", "wcm6_metadatacenterforgb", "wcm6_metadatacenterforagri", "wcm6_govinfo" }) {
			String sBody = s_oCalls.ok(sServiceId, "queryViewDatas", "ChannelId", String.valueOf(nA), "ViewDataSelectFields", "Title,Amount", "_sqlWhere_", "1=0");
			assertTrue(sServiceId + sBody, sBody.contains("<METADATAID>" + nOne + "<"));
		}
	}
}
