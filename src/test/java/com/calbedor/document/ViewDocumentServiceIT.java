package com.calbedor.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.trsserver.DocsFromTRSServer;
import com.calbedor.components.wcm.content.trsserver.TRSSearcherFactory;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The document list providers (wcm6_viewdocument, wcm61_viewdocument, wcm6_chnldoc) through the service gateway, on a
 * site and two channels the test makes: the list and its search through the searcher TRS_SEARCHER names
 * (SearchBySqlService), the row of a document in a channel, security level and status, mirror and move of all
 * documents into the other channel, delete into the recycle bin, several documents edited at once, a file cloned.
 */
public class ViewDocumentServiceIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static DBManager s_oDB;

	private static String s_sChnl1, s_sChnl2, s_sChnl3;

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
				new Object[] { nSiteId, "vdocit" });
		WebSite site = WebSite.findById(nSiteId);
		s_sChnl1 = String.valueOf(newChannel(site, "vdocit1", admin));
		s_sChnl2 = String.valueOf(newChannel(site, "vdocit2", admin));
		s_sChnl3 = String.valueOf(newChannel(site, "vdocit3", admin));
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
		String sDocs = "select DOCID from WCMDOCUMENT where DOCTITLE like 'vdocit%'";
		s_oDB.sqlExecuteUpdate("delete from WCMCHNLDOC where DOCID in (" + sDocs + ")");
		s_oDB.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCTITLE like 'vdocit%'");
		s_oDB.sqlExecuteUpdate("delete from WCMCHANNEL where CHNLNAME like 'vdocit%'");
		s_oDB.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like 'vdocit%'");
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

	private static int recOf(int _nDocId, String _sChannelId) throws Exception {
		return intOf("select RECID from WCMCHNLDOC where DOCID=? and CHNLID=?", _nDocId, Integer.parseInt(_sChannelId));
	}

	@Test
	public void documentsAreListedAndSearchedThroughTheSearcher() throws Exception {
		int nA = save(s_sChnl3, "vdocit_alpha", "first body");
		int nB = save(s_sChnl3, "vdocit_beta", "second body");
		String sList = call("wcm6_viewdocument", "query", "ChannelIds", s_sChnl3);
		assertTrue(sList, sList.startsWith("<ViewDocuments Num=\"2\""));
		String sFound = call("wcm6_viewdocument", "query", "ChannelIds", s_sChnl3, "DocTitle", "alpha");
		assertTrue(sFound, sFound.startsWith("<ViewDocuments Num=\"1\""));
		sFound = call("wcm61_viewdocument", "query", "ChannelIds", s_sChnl3, "DocContent", "second");
		assertTrue(sFound, sFound.startsWith("<ViewDocuments Num=\"1\""));
		assertEquals("<result>" + recOf(nB, s_sChnl3) + "</result>",
				call("wcm6_viewdocument", "findChnlDocId", "channelId", s_sChnl3, "docId", String.valueOf(nB)));
		String sRows = call("wcm6_chnldoc", "search", "ChannelIds", s_sChnl3);
		assertTrue(sRows, sRows.startsWith("<ChnlDocs Num=\"2\"") && sRows.contains("<DOCID>" + nA + "</DOCID>"));
	}

	@Test
	public void aSearchValueWithAQuoteStaysOneValueForTheFullTextServer() throws Exception {
		WCMFilter filter = new WCMFilter("", "DOCTITLE like ?", "");
		filter.addSearchValues("%O'Neil%");
		assertEquals("DOCTITLE='%ONeil%'", new DocsFromTRSServer().toTRSFilter(filter).getTRSWhere());
	}

	@Test
	public void aSearchDateWithAQuoteStaysOneValueForTheFullTextServer() throws Exception {
		RequestHelper helper = new RequestHelper();
		helper.setRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> null));
		helper.setValue("SearchWord", "budget");
		helper.setValue("SiteId", "1");
		helper.setValue("DateType", "special");
		helper.setValue("StartTime", "2024-01-01'");
		assertEquals("((budget) and siteid=1) and (crtime>='2024-01-01')",
				TRSSearcherFactory.buildSearcher(helper, User.findByName("admin")).getWhere());
	}

	@Test
	public void aSearchInAChannelThatIsGoneFindsNothing() throws Exception {
		String sRows = call("wcm6_chnldoc", "search", "ChannelIds", String.valueOf(intOf("select max(CHANNELID) from WCMCHANNEL") + 1000));
		assertTrue(sRows, sRows.startsWith("<ChnlDocs Num=\"0\""));
	}

	@Test
	public void levelAndStatusAreChangedAndDocumentsMirroredMovedAndDeleted() throws Exception {
		int nA = save(s_sChnl1, "vdocit_one", "1");
		int nB = save(s_sChnl1, "vdocit_two", "2");
		int nChnl2 = Integer.parseInt(s_sChnl2);
		call("wcm6_viewdocument", "changeDocLevel", "DocumentIds", nA + "," + nB, "DocLevel", "1");
		assertEquals(2, intOf("select count(*) from WCMDOCUMENT where DOCLEVEL=1 and DOCID in (?,?)", nA, nB));
		call("wcm6_viewdocument", "changeStatus", "ObjectIds", String.valueOf(recOf(nA, s_sChnl1)), "StatusId", "10");
		assertEquals(10, intOf("select DOCSTATUS from WCMCHNLDOC where RECID=?", recOf(nA, s_sChnl1)));

		String sBody = call("wcm6_chnldoc", "mirror", "ObjectIds", String.valueOf(recOf(nA, s_sChnl1)), "ToChannelIds", s_sChnl2);
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		assertEquals(3, intOf("select MODAL from WCMCHNLDOC where DOCID=? and CHNLID=?", nA, nChnl2));
		sBody = call("wcm6_viewdocument", "moveAll", "FromChannelId", s_sChnl1, "ToChannelId", s_sChnl2);
		assertTrue(sBody, sBody.contains("<TITLE><![CDATA[移动文档[vdocit_two]"));
		assertEquals(nChnl2, intOf("select CHNLID from WCMCHNLDOC where DOCID=? and MODAL=1", nB));

		call("wcm61_viewdocument", "delete", "ObjectIds", String.valueOf(recOf(nB, s_sChnl2)));
		assertTrue(intOf("select DOCSTATUS from WCMCHNLDOC where DOCID=? and CHNLID=?", nB, nChnl2) < 0);
	}

	@Test
	public void documentsAreEditedTogetherAndAFileIsCloned() throws Exception {
		int nA = save(s_sChnl1, "vdocit_edit1", "1");
		int nB = save(s_sChnl1, "vdocit_edit2", "2");
		call("wcm6_viewdocument", "editDocuments", "ChnlDocIds", recOf(nA, s_sChnl1) + "," + recOf(nB, s_sChnl1),
				"DocAuthor", "vdocit author");
		assertEquals(2, intOf("select count(*) from WCMDOCUMENT where DOCAUTHOR='vdocit author' and DOCID in (?,?)", nA, nB));

		FilesMan filesMan = FilesMan.getFilesMan();
		String sSource = filesMan.getNextFileName("W0", "txt", null, true);
		Files.write(new File(sSource).toPath(), "picture".getBytes("UTF-8"));
		String sClone = text(call("wcm6_viewdocument", "cloneFile", "Sourfile", new File(sSource).getName()));
		assertTrue(sClone, sClone.startsWith("W0") && !sClone.equals(new File(sSource).getName()));
		File clone = new File(filesMan.mapFilePath(sClone, FilesMan.PATH_LOCAL), sClone);
		assertEquals("picture", new String(Files.readAllBytes(clone.toPath()), "UTF-8"));
	}

	@Test
	public void aPictureAtALoopbackAddressIsNotFetched() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("picture".getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		try {
			assertEquals("<null></null>", call("wcm6_viewdocument", "uploadImg", "Sourfile",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/a.gif"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void documentsAreExportedWithExtendedFieldsWhereTheTableHasNone() throws Exception {
		int nA = save(s_sChnl1, "vdocit_export", "exported");
		String sFile = text(call("wcm6_viewdocument", "export", "ObjectIds", String.valueOf(recOf(nA, s_sChnl1)),
				"ExportExtFields", "true"));
		assertTrue(sFile, sFile.matches("ST\\d+\\.xml"));
	}

	@Test
	public void aDeletedDocumentIsInTheRecycleBinOfTwoSites() throws Exception {
		int nDoc = save(s_sChnl3, "vdocit_bin", "in the bin");
		call("wcm61_viewdocument", "delete", "ObjectIds", String.valueOf(recOf(nDoc, s_sChnl3)));
		int nSiteId = intOf("select SITEID from WCMCHANNEL where CHANNELID=?", Integer.parseInt(s_sChnl3));
		int nOtherSiteId = s_oDB.sqlExecuteIntQuery("select max(SITEID) from WCMWEBSITE") + 1;
		s_oDB.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME) values (?, ?)" },
				new Object[] { nOtherSiteId, "vdocit_other" });
		String sBin = call("wcm6_viewdocument", "queryRecycle", "SiteIds", nSiteId + "," + nOtherSiteId, "DocumentSelectFields",
				"DocTitle");
		assertTrue(sBin, sBin.contains("vdocit_bin"));
	}
}
