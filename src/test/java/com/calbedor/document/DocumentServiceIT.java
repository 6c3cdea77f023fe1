package com.calbedor.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents through the service gateway (wcm6_document, wcm6_documentbak, wcm6_defaultformat) as the logged-in
 * administrator, on a site and two channels the test makes: documents saved, edited, listed, searched, refused in a
 * channel that does not exist; attachments and relations; copy, quote, move between the channels; order, pin,
 * status; recycle bin; export and import into the other channel; a version backed up and restored; a plain user who
 * may view one channel is given none of the other's documents, on a page of more than 300.
 */
public class DocumentServiceIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static DBManager s_oDB;

	private static String s_sChnl1, s_sChnl2;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		User admin = User.findByName("admin");
		ContextHelper.initContext(admin);
		s_oDB = DBManager.getDBManager();
		clean();
		// a new site is counted against the registration code, which the key stand-in refuses: the site is test data
		int nSiteId = s_oDB.sqlExecuteIntQuery("select max(SITEID) from WCMWEBSITE") + 1;
		s_oDB.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME) values (?, ?)" },
				new Object[] { nSiteId, "docit" });
		WebSite site = WebSite.findById(nSiteId);
		s_sChnl1 = String.valueOf(newChannel(site, "docit1", admin));
		s_sChnl2 = String.valueOf(newChannel(site, "docit2", admin));
	}

	private static int newChannel(WebSite _site, String _sName, User _admin) throws Exception {
		Channel channel = new Channel();
		channel.setName(_sName);
		channel.setSite(_site);
		channel.setParent(0);
		channel.save(_admin);
		return channel.getId();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			ContextHelper.clear();
			s_oRunner.stop();
		}
	}

	private static void clean() throws Exception {
		String sDocs = "select DOCID from WCMDOCUMENT where DOCTITLE like 'docit%'";
		s_oDB.sqlExecuteUpdate("delete from WCMAPPENDIX where APPDOCID in (" + sDocs + ")");
		s_oDB.sqlExecuteUpdate("delete from WCMRELATION where DOCID in (" + sDocs + ")");
		s_oDB.sqlExecuteUpdate("delete from WCMDOCBAK where DOCID in (" + sDocs + ")");
		s_oDB.sqlExecuteUpdate("delete from WCMCHNLDOC where DOCID in (" + sDocs + ")");
		s_oDB.sqlExecuteUpdate("delete from WCMSCHEDULE where OPTYPE=6 and OPARGS like 'CHNLDOCID=%' and OPARGS not in "
				+ "(select concat('CHNLDOCID=', RECID) from WCMCHNLDOC)");
		s_oDB.sqlExecuteUpdate("delete from XWCMDEFAULTFORMAT where OBJTYPE=101 and OBJID in (select CHANNELID from WCMCHANNEL where CHNLNAME like 'docit%')");
		s_oDB.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCTITLE like 'docit%'");
		s_oDB.sqlExecuteUpdate("delete from WCMCHANNEL where CHNLNAME like 'docit%'");
		s_oDB.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like 'docit%'");
		String sUsers = "select USERID from WCMUSER where USERNAME like 'docit%'";
		s_oDB.sqlExecuteUpdate("delete from WCMRIGHT where OPRTYPE=204 and OPRID in (" + sUsers + ")");
		s_oDB.sqlExecuteUpdate("delete from WCMSITEUSER where OBJTYPE=204 and OBJID in (" + sUsers + ")");
		s_oDB.sqlExecuteUpdate("delete from WCMUSER where USERNAME like 'docit%'");
	}

	private static String call(String _sService, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/center.do?ServiceId=" + _sService + "&MethodName=" + _sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = s_oRunner.open(sb.toString(), s_sCookie);
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	/** The text of a string answer (SimpleValueToXML: &lt;result&gt; and the text escaped). */
	private static String text(String _sBody) {
		assertTrue(_sBody, _sBody.startsWith("<result>") && _sBody.endsWith("</result>"));
		return _sBody.substring(8, _sBody.length() - 9).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&amp;", "&");
	}

	/** Saves a new document in a channel through wcm6_document and answers its id. */
	private static int save(String _sChannelId, String _sTitle, String _sContent) throws Exception {
		String sBody = call("wcm6_document", "save", "ChannelId", _sChannelId, "ObjectId", "0", "DocTitle", _sTitle,
				"DocContent", _sContent);
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		return Integer.parseInt(sBody.replaceAll("\\D", ""));
	}

	private static int intOf(String _sSQL, int... _params) throws Exception {
		return s_oDB.sqlExecuteIntQuery(_sSQL, _params);
	}

	private static String stringOf(String _sSQL, int _nParam) throws Exception {
		return s_oDB.sqlExecuteStringQuery(_sSQL, new int[] { _nParam });
	}

	@Test
	public void documentsAreSavedEditedListedAndSearched() throws Exception {
		int nA = save(s_sChnl1, "docit_alpha", "first body");
		int nB = save(s_sChnl1, "docit_beta", "second body");
		assertEquals(2, intOf("select count(*) from WCMCHNLDOC where CHNLID=? and DOCCHANNEL=? and MODAL=1 and DOCID in (?,?)",
				Integer.parseInt(s_sChnl1), Integer.parseInt(s_sChnl1), nA, nB));

		call("wcm6_document", "save", "ChannelId", s_sChnl1, "ObjectId", String.valueOf(nB), "DocTitle", "docit_beta2");
		assertEquals("docit_beta2", stringOf("select DOCTITLE from WCMDOCUMENT where DOCID=?", nB));

		String sList = call("wcm6_document", "query", "ChannelId", s_sChnl1);
		assertTrue(sList, sList.contains("<DOCID>" + nA + "</DOCID>") && sList.contains("docit_beta2"));
		String sFound = call("wcm6_document", "query", "ChannelId", s_sChnl1, "DocTitle", "alpha");
		assertTrue(sFound, sFound.startsWith("<Documents Num=\"1\"") && sFound.contains("<DOCID>" + nA + "</DOCID>"));
		String sDoc = call("wcm6_document", "findById", "ChannelId", s_sChnl1, "ObjectId", String.valueOf(nA));
		assertTrue(sDoc, sDoc.startsWith("<Document") && sDoc.contains("first body"));

		// a channel that does not exist, and neither site nor channel, are refused
		String sRefused = call("wcm6_document", "save", "ChannelId", "987654321", "ObjectId", "0", "DocTitle", "docit_none");
		assertTrue(sRefused, sRefused.startsWith("<fault>") && sRefused.contains("200006"));
		sRefused = call("wcm6_document", "save", "ObjectId", "0", "DocTitle", "docit_none");
		assertTrue(sRefused, sRefused.startsWith("<fault>"));
		assertEquals(0, intOf("select count(*) from WCMDOCUMENT where DOCTITLE='docit_none'"));

		// the default typesetting of the channel's new documents
		String sFormat = call("wcm6_defaultformat", "saveDefaultFormat", "ObjType", "101", "ObjId", s_sChnl1, "Attribute", "FONTSIZE=14");
		int nFormatId = Integer.parseInt(text(sFormat));
		assertEquals("FONTSIZE=14", stringOf("select ATTRIBUTE from XWCMDEFAULTFORMAT where DEFAULTFORMATID=?", nFormatId));
	}

	@Test
	public void aPlainUserIsGivenNoDocumentOfAChannelItMayNotViewOnAPageOfMoreThan300() throws Exception {
		// a plain user who may list and view (rights 30 and 34) the first channel only
		User plain = User.createNewInstance();
		plain.setName("docit_plain");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save();
		char[] rights = new char[64];
		java.util.Arrays.fill(rights, '0');
		rights[30] = rights[34] = '1';
		call("wcm6_auth", "saveOperatorRights", "OperatorType", "204", "OperatorId", String.valueOf(plain.getId()), "RightsXML",
				"<WCMRIGHTS><WCMRIGHT><PROPERTIES><RIGHTID>0</RIGHTID><OBJTYPE>101</OBJTYPE><OBJID>" + s_sChnl1
						+ "</OBJID><RIGHTVALUE>" + new String(rights) + "</RIGHTVALUE></PROPERTIES></WCMRIGHT></WCMRIGHTS>");
		// one document of the first channel and 300 of the second asked for on a page of 500
		StringBuilder sIds = new StringBuilder(String.valueOf(save(s_sChnl1, "docit_seen", "seen")));
		for (int i = 0; i < 300; i++) {
			int nId = s_oDB.getDBIdManager().getNextId("WCMDOCUMENT", "DOCID", null, true);
			s_oDB.sqlExecuteUpdate(new String[] { "insert into WCMDOCUMENT (DOCID, DOCCHANNEL, DOCTITLE, DOCSTATUS, CRUSER, CRTIME) values (?, ?, 'docit_unseen', 1, 'admin', now())" },
					new Object[] { nId, Integer.valueOf(s_sChnl2) });
			sIds.append(',').append(nId);
		}
		HttpURLConnection conn = s_oRunner.open("/center.do?ServiceId=wcm6_document&MethodName=findByIds&ChannelId=" + s_sChnl1
				+ "&PageSize=500&ObjectIds=" + sIds, s_oRunner.login("docit_plain"));
		String sBody = WebAppRunner.read(conn);
		assertFalse("a document of the second channel given", sBody.contains("docit_unseen"));
		assertTrue(sBody, sBody.contains("docit_seen"));
	}

	@Test
	public void attachmentsAndRelatedDocumentsAreSavedAndReadBack() throws Exception {
		int nA = save(s_sChnl1, "docit_apd", "with an attachment");
		int nB = save(s_sChnl1, "docit_rel", "related");
		// an uploaded file (U0 folder) is moved into the protected files (P0 folder) when it becomes an attachment
		FilesMan filesMan = FilesMan.getFilesMan();
		String sUpload = filesMan.getNextFileName("U0", "txt", null, true);
		Files.write(new File(sUpload).toPath(), "attached".getBytes("UTF-8"));
		String sXML = "<OBJECTS><OBJECT ID=\"0\" APPFILE=\"" + CMyFile.extractFileName(sUpload) + "\" APPDESC=\"docit file\"/></OBJECTS>";
		String sBody = call("wcm6_document", "saveAppendixes", "DocId", String.valueOf(nA), "AppendixType", "10",
				"AppendixesXML", sXML);
		assertEquals("<null></null>", sBody);
		String sFile = stringOf("select APPFILE from WCMAPPENDIX where APPDOCID=?", nA);
		assertTrue(sFile, sFile.startsWith("P0"));
		assertTrue(new File(filesMan.mapFilePath(sFile, FilesMan.PATH_LOCAL), sFile).isFile());
		assertTrue(!new File(sUpload).exists());
		sBody = call("wcm6_document", "queryAppendixes", "DocumentId", String.valueOf(nA), "AppendixType", "10");
		assertTrue(sBody, sBody.startsWith("<Appendixes Num=\"1\"") && sBody.contains(sFile));

		call("wcm6_document", "saveRelation", "DocId", String.valueOf(nA), "RelationsXML",
				"<OBJECTS><OBJECT ID=\"0\" RELDOCID=\"" + nB + "\"/></OBJECTS>");
		assertEquals(nB, intOf("select RELDOCID from WCMRELATION where DOCID=?", nA));
		sBody = call("wcm6_document", "queryRelations", "DocumentId", String.valueOf(nA));
		assertTrue(sBody, sBody.startsWith("<Relations Num=\"1\"") && sBody.contains("<RELDOCID>" + nB + "</RELDOCID>"));
	}

	@Test
	public void documentsAreCopiedQuotedAndMovedToAnotherChannel() throws Exception {
		int nA = save(s_sChnl1, "docit_copy", "copied");
		int nB = save(s_sChnl1, "docit_quote", "quoted");
		int nC = save(s_sChnl1, "docit_move", "moved");
		int nChnl2 = Integer.parseInt(s_sChnl2);
		String sBody = call("wcm6_document", "copy", "ChannelId", s_sChnl1, "FromChannelId", s_sChnl1,
				"ObjectIds", String.valueOf(nA), "ToChannelIds", s_sChnl2);
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		assertEquals(1, intOf("select count(*) from WCMDOCUMENT where DOCTITLE='docit_copy' and DOCCHANNEL=? and DOCID<>?", nChnl2, nA));

		sBody = call("wcm6_document", "quote", "ChannelId", s_sChnl1, "FromChannelId", s_sChnl1,
				"ObjectIds", String.valueOf(nB), "ToChannelIds", s_sChnl2);
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		assertEquals(2, intOf("select MODAL from WCMCHNLDOC where DOCID=? and CHNLID=?", nB, nChnl2));
		// the quoting channels are noted on the document (ChnlDocLCListener4ClassInfo)
		assertEquals(s_sChnl2, stringOf("select LINKQUOTE from WCMDOCUMENT where DOCID=?", nB));

		sBody = call("wcm6_document", "move", "ChannelId", s_sChnl1, "FromChannelId", s_sChnl1,
				"ObjectIds", String.valueOf(nC), "ToChannelId", s_sChnl2);
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		assertEquals(nChnl2, intOf("select CHNLID from WCMCHNLDOC where DOCID=? and MODAL=1", nC));

		String sList = call("wcm6_document", "query", "ChannelId", s_sChnl2);
		assertTrue(sList, sList.contains("docit_copy") && sList.contains("docit_quote") && sList.contains("docit_move"));
	}

	@Test
	public void documentsAreOrderedPinnedAndTheirStatusChanged() throws Exception {
		int nA = save(s_sChnl1, "docit_first", "1");
		int nB = save(s_sChnl1, "docit_second", "2");
		int nChnl1 = Integer.parseInt(s_sChnl1);
		int nOrderA = intOf("select DOCORDER from WCMCHNLDOC where DOCID=? and CHNLID=?", nA, nChnl1);
		int nOrderB = intOf("select DOCORDER from WCMCHNLDOC where DOCID=? and CHNLID=?", nB, nChnl1);
		// the later document (higher order) put after the earlier one: the two swap their orders
		assertEquals("<null></null>", call("wcm6_document", "changeOrder", "ChannelId", s_sChnl1, "FromDocId",
				String.valueOf(nB), "ToDocId", String.valueOf(nA), "Position", "0"));
		assertEquals(nOrderA, intOf("select DOCORDER from WCMCHNLDOC where DOCID=? and CHNLID=?", nB, nChnl1));
		assertEquals(nOrderB, intOf("select DOCORDER from WCMCHNLDOC where DOCID=? and CHNLID=?", nA, nChnl1));

		assertEquals("<null></null>", call("wcm6_document", "setTopDocument", "ChannelId", s_sChnl1,
				"DocumentId", String.valueOf(nB), "TopFlag", "1"));
		assertTrue(intOf("select DOCORDERPRI from WCMCHNLDOC where DOCID=? and CHNLID=?", nB, nChnl1) > 0);

		call("wcm6_document", "changeStatus", "ChannelId", s_sChnl1, "ObjectIds", nA + "," + nB, "StatusId", "10");
		assertEquals(2, intOf("select count(*) from WCMCHNLDOC where CHNLID=? and DOCSTATUS=10 and DOCID in (?,?)", nChnl1, nA, nB));
	}

	@Test
	public void aDocumentPinnedLastGoesAboveThoseAlreadyPinned() throws Exception {
		int nA = save(s_sChnl1, "docit_pin1", "1");
		int nB = save(s_sChnl1, "docit_pin2", "2");
		int nChnl1 = Integer.parseInt(s_sChnl1);
		call("wcm6_document", "setTopDocument", "ChannelId", s_sChnl1, "DocumentId", String.valueOf(nA), "TopFlag", "1");
		call("wcm6_document", "setTopDocument", "ChannelId", s_sChnl1, "DocumentId", String.valueOf(nB), "TopFlag", "1");
		String sPri = "select DOCORDERPRI from WCMCHNLDOC where DOCID=? and CHNLID=?";
		assertTrue(intOf(sPri, nB, nChnl1) > intOf(sPri, nA, nChnl1));
	}

	@Test
	public void documentsGoToTheRecycleBinAndAreRestoredOrCleared() throws Exception {
		int nA = save(s_sChnl1, "docit_bin1", "1");
		int nB = save(s_sChnl1, "docit_bin2", "2");
		int nChnl1 = Integer.parseInt(s_sChnl1);
		call("wcm6_document", "saveRelation", "DocId", String.valueOf(nB), "RelationsXML",
				"<OBJECTS><OBJECT ID=\"0\" RELDOCID=\"" + nA + "\"/></OBJECTS>");
		assertEquals(1, intOf("select count(*) from WCMRELATION where DOCID=?", nB));
		call("wcm6_document", "delete", "ChannelId", s_sChnl1, "ObjectIds", nA + "," + nB);
		assertEquals(2, intOf("select count(*) from WCMCHNLDOC where CHNLID=? and DOCSTATUS<0 and DOCID in (?,?)", nChnl1, nA, nB));
		String sBin = call("wcm6_document", "queryRecycle", "ChannelId", s_sChnl1);
		assertTrue(sBin, sBin.contains("docit_bin1") && sBin.contains("docit_bin2"));
		assertTrue(call("wcm6_document", "query", "ChannelId", s_sChnl1).indexOf("docit_bin") < 0);

		call("wcm6_document", "restore", "ChannelId", s_sChnl1, "ObjectIds", String.valueOf(nA));
		assertTrue(intOf("select DOCSTATUS from WCMCHNLDOC where DOCID=? and CHNLID=?", nA, nChnl1) > 0);
		assertTrue(call("wcm6_document", "query", "ChannelId", s_sChnl1).contains("docit_bin1"));

		call("wcm6_document", "clearRecycle", "ChannelId", s_sChnl1);
		assertEquals(0, intOf("select count(*) from WCMCHNLDOC where DOCID=?", nB));
		assertEquals(1, intOf("select count(*) from WCMCHNLDOC where DOCID=?", nA));
		// the document is gone for good, and with it its relations (DocumentLCListenerForRelation)
		assertEquals(0, intOf("select count(*) from WCMDOCUMENT where DOCID=?", nB));
		assertEquals(0, intOf("select count(*) from WCMRELATION where DOCID=?", nB));
	}

	@Test
	public void documentsAreExportedAndImportedIntoAnotherChannel() throws Exception {
		int nA = save(s_sChnl1, "docit_exp1", "exported one");
		int nB = save(s_sChnl1, "docit_exp2", "exported two");
		String sFile = text(call("wcm6_document", "export", "ObjectIds", nA + "," + nB));
		assertTrue(sFile, sFile.startsWith("ST") && sFile.endsWith(".xml"));
		FilesMan filesMan = FilesMan.getFilesMan();
		File file = new File(filesMan.mapFilePath(sFile, FilesMan.PATH_LOCAL), sFile);
		String sXML = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(sXML, sXML.contains("docit_exp1") && sXML.contains("exported two"));

		String sBody = text(call("wcm6_document", "importDocuments", "ChannelId", s_sChnl2, "ImportFile", sFile,
				"ImportToCurrChannel", "true"));
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		assertEquals(2, intOf("select count(*) from WCMDOCUMENT where DOCTITLE like 'docit_exp%' and DOCCHANNEL=?",
				Integer.parseInt(s_sChnl2)));
	}

	@Test
	public void aVersionIsBackedUpListedAndRestored() throws Exception {
		int nA = save(s_sChnl1, "docit_v1", "version one");
		String sBody = text(call("wcm6_documentbak", "backup", "DocIds", String.valueOf(nA)));
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		int nVersion = intOf("select DOCVERSION from WCMDOCBAK where DOCID=?", nA);
		assertEquals("docit_v1", stringOf("select DOCTITLE from WCMDOCBAK where DOCID=?", nA));
		sBody = call("wcm6_documentbak", "query", "DocumentId", String.valueOf(nA));
		assertTrue(sBody, sBody.startsWith("<DocBaks Num=\"1\"") && sBody.contains("docit_v1"));

		call("wcm6_document", "save", "ChannelId", s_sChnl1, "ObjectId", String.valueOf(nA), "DocTitle", "docit_v2");
		assertEquals("docit_v2", stringOf("select DOCTITLE from WCMDOCUMENT where DOCID=?", nA));
		assertEquals("<null></null>", call("wcm6_documentbak", "recover", "DocumentId", String.valueOf(nA),
				"Version", String.valueOf(nVersion)));
		assertEquals("docit_v1", stringOf("select DOCTITLE from WCMDOCUMENT where DOCID=?", nA));
		// a version that was never backed up is refused
		sBody = call("wcm6_documentbak", "recover", "DocumentId", String.valueOf(nA), "Version", "99");
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("200006"));
	}

	@Test
	public void aQuoteLeftOutOfTheQuotingChannelsIsRemoved() throws Exception {
		int nA = save(s_sChnl1, "docit_unquote", "quoted then not");
		int nChnl2 = Integer.parseInt(s_sChnl2);
		call("wcm6_document", "setQuote", "FromChannelId", s_sChnl1, "DocumentId", String.valueOf(nA),
				"QuoteType", "quote", "ToChannelIds", s_sChnl2);
		assertEquals(1, intOf("select count(*) from WCMCHNLDOC where DOCID=? and CHNLID=? and MODAL=2", nA, nChnl2));
		call("wcm6_document", "setQuote", "FromChannelId", s_sChnl1, "DocumentId", String.valueOf(nA),
				"QuoteType", "quote", "ToChannelIds", "");
		assertEquals(0, intOf("select count(*) from WCMCHNLDOC where DOCID=? and CHNLID=?", nA, nChnl2));
	}

	@Test
	public void aQuoteIsMadeAMirrorWithoutChannelsToRemove() throws Exception {
		int nA = save(s_sChnl1, "docit_setquote", "quoted twice");
		int nChnl2 = Integer.parseInt(s_sChnl2);
		String sBody = call("wcm6_document", "setQuote", "FromChannelId", s_sChnl1, "DocumentId", String.valueOf(nA),
				"QuoteType", "quote", "ToChannelIds", s_sChnl2);
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		// the quote of the target channel made a mirror, no DelChannelIds given
		sBody = call("wcm6_document", "setQuote", "FromChannelId", s_sChnl1, "DocumentId", String.valueOf(nA),
				"QuoteType", "mirror", "ToChannelIds", s_sChnl2);
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		assertEquals(3, intOf("select MODAL from WCMCHNLDOC where DOCID=? and CHNLID=?", nA, nChnl2));
	}

	@Test
	public void anUploadedPictureNamedByItsPathIsCopiedToThePicturesAndAFileElsewhereIsNot() throws Exception {
		// the pictures' tags that a save takes in (DOC_HTML_TAG_NAMES and DOC_HTML_TAG_SRCS, not in the shipped settings)
		Field names = HTMLContent.class.getDeclaredField("HTML_TAG_NAMES"), srcs = HTMLContent.class.getDeclaredField("HTML_TAG_SRCS");
		names.setAccessible(true);
		srcs.setAccessible(true);
		names.set(null, new String[] { "IMG" });
		srcs.set(null, new String[] { "SRC" });
		try {
			String sUpload = FilesMan.getFilesMan().getNextFileName("U0", "gif", null, true);
			Files.write(new File(sUpload).toPath(), "pic".getBytes("UTF-8"));
			File elsewhere = File.createTempFile("docit", ".gif");
			elsewhere.deleteOnExit();
			String sBody = call("wcm6_document", "save", "ChannelId", s_sChnl1, "ObjectId", "0", "DocTitle", "docit_pics",
					"DocType", "20", "DocHtmlCon", "<IMG src=\"" + sUpload + "\" NeedDownload=\"1\"><IMG src=\""
							+ elsewhere.getPath() + "\" NeedDownload=\"1\">");
			String sHtml = stringOf("select DOCHTMLCON from WCMDOCUMENT where DOCID=?", Integer.parseInt(sBody.replaceAll("\\D", "")));
			assertTrue(sHtml, sHtml.startsWith("<IMG src=\"W0") && sHtml.endsWith("<IMG src=\"" + elsewhere.getPath() + "\">"));
		} finally {
			names.set(null, null);
			srcs.set(null, null);
		}
	}

	@Test
	public void aDocumentEmbeddingAnRmvbVideoIsAVideo() throws Exception {
		String sBody = call("wcm6_document", "save", "ChannelId", s_sChnl1, "ObjectId", "0", "DocTitle", "docit_rmvb",
				"DocType", "20", "DocHtmlCon", "<EMBED src=\"clip.rmvb\">");
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		assertEquals(4, intOf("select DOCFORM from WCMDOCUMENT where DOCID=?", Integer.parseInt(sBody.replaceAll("\\D", ""))));
	}
}
