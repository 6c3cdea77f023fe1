package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents exported and imported in the editor centre (gov_webdocument export, importDocument): two written
 * documents exported into an XML file of the temporary files (ST; the answer is its URL under
 * file.document.export.path), the file imported into a second channel (two new documents there, their metadata
 * records in the channel's view, whose text field is a CLOB as the documents' text is); a file name leading out of
 * the folder is refused.
 */
public class GovPorterIT {
	private static final String TABLE = "govit_porter";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nFrom, s_nTo;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		GovTestSupport.clean();
		GovMetaSupport.dropView(TABLE);
		int nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "porter");
		s_nFrom = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "porter_from");
		s_nTo = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "porter_to");
		// The text field is a CLOB, as the documents' text is.
		GovMetaSupport.makeView(TABLE, java.sql.Types.CLOB, new String[0], s_nFrom, s_nTo);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			GovTestSupport.clean();
			GovMetaSupport.dropView(TABLE);
			s_oRunner.stop();
		}
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovTestSupport.call(s_oRunner, s_sCookie, "gov_webdocument", _sMethod, _params);
	}

	@Test
	public void documentsAreExportedAndImported() throws Exception {
		int nOne = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nFrom, GovTestSupport.PREFIX + "ex1");
		int nTwo = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nFrom, GovTestSupport.PREFIX + "ex2");
		String sBody = call("export", "RecIDs", GovTestSupport.recId(nOne, s_nFrom) + "," + GovTestSupport.recId(nTwo, s_nFrom));
		// The exported file's name is whatever follows the last '/' of the URL answered.
		String sFile = sBody.substring(sBody.lastIndexOf('/') + 1);
		assertTrue(sBody, sBody.endsWith("/file/export/document/" + sFile) && sFile.startsWith("ST"));
		String sXml = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
				com.calbedor.infra.support.file.FilesMan.getFilesMan().mapFilePath(sFile, 0), sFile)), "UTF-8");
		assertTrue(sXml, sXml.contains(GovTestSupport.PREFIX + "ex1") && sXml.contains(GovTestSupport.PREFIX + "ex2"));

		sBody = call("importDocument", "FileName", sFile, "ChannelID", String.valueOf(s_nTo));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
		DBManager db = DBManager.getDBManager();
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC c, WCMDOCUMENT d where c.DOCID=d.DOCID and c.CHNLID=" + s_nTo
				+ " and d.DOCTITLE in ('" + GovTestSupport.PREFIX + "ex1', '" + GovTestSupport.PREFIX + "ex2') and d.DOCID not in (" + nOne + "," + nTwo + ")"));
		// 4 = the two written documents' records plus the two imported ones, since both channels
		// use the view.
		assertEquals(4, db.sqlExecuteIntQuery("select count(*) from WCMMetaTable" + TABLE));

		// A name leading out of the folder must be refused.
		sBody = call("importDocument", "FileName", "../" + sFile, "ChannelID", String.valueOf(s_nTo));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));
	}
}
