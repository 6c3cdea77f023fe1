package com.calbedor.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.domain.PreNextDocumentsImpl;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserXDocument;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishing and the engine through the service gateway as the administrator. Once for all tests: a site
 * and a channel get their publish settings (wcm6_publish savePublishConfig), an outline template listing the
 * channel's documents and a detail template showing a document's fields are saved for the site (wcm6_template save)
 * and made the channel's defaults (setDefaultTemplate). The tests publish the channel (the outline page and one
 * detail page per document appear under the site's publish folder with the titles and the links), preview a
 * document (the page comes back without being published) and the channel (wcm6_previewchannel), republish a changed document and withdraw one, send the
 * pages to distribution targets (an FTP server on loopback, a local folder: wcm6_distribute), schedule a
 * withdrawal and publish the whole site (its home page lists the channels).
 */
public class PublishIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nSiteId;

	private static int s_nChannelId;

	/** The detail template of the site's channels. */
	private static int s_nDetail;

	/** The channel's publish folder. */
	private static File s_fChannel = new File(PublishData.PUBLISH_ROOT + "pubit_site/news");

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		ContextHelper.initContext(User.findByName("admin"));
		PublishData.clean();
		s_nSiteId = PublishData.newSite("pubit_site", "pubit_site");
		s_nChannelId = PublishData.newChannel(s_nSiteId, "pubit_news");
		// the publish settings of the site and the channel: their folders, the page names and the statuses the
		// site publishes
		String sBody = call("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(s_nSiteId),
				"DATAPATH", "pubit_site", "ROOTDOMAIN", "http://127.0.0.1/pubit_site", "OUTLINEFILENAME", "index", "DETAILFILEEXT",
				"html", "DEFINESTATUS", "1", "STATUSESCANDOPUB", "1,2,10,1027");
		assertEquals("<result>true</result>", sBody);
		sBody = call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(s_nChannelId),
				"DATAPATH", "news", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		assertEquals("<result>true</result>", sBody);
		assertEquals("news", DBManager.getDBManager().sqlExecuteStringQuery(
				"select DATAPATH from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=101 and FOLDERID=?", new int[] { s_nChannelId }));
		// the channel's templates
		int nOutline = saveTemplate(s_nSiteId, "pubit_outline", 1, "index",
				"<html><head><title><TRS_CHANNEL FIELD=\"CHNLNAME\"/></title></head><body><ul>"
						+ "<TRS_DOCUMENTS NUM=\"10\"><li><TRS_DOCUMENT FIELD=\"DOCTITLE\" AUTOLINK=\"true\"/></li></TRS_DOCUMENTS>"
						+ "</ul></body></html>");
		s_nDetail = saveTemplate(s_nSiteId, "pubit_detail", 2, "detail",
				"<html><head><title><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></title></head><body>"
						+ "<h1><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></h1><div><TRS_DOCUMENT FIELD=\"DOCCONTENT\"/></div>"
						+ "<ul><TRS_APPENDIX MODE=\"LINK\" BEGINHTML=\"<li>\" ENDHTML=\"</li>\"/></ul></body></html>");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(s_nChannelId),
				"TemplateId", String.valueOf(nOutline), "TemplateType", "1");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(s_nChannelId),
				"TemplateId", String.valueOf(s_nDetail), "TemplateType", "2");
		assertEquals(2, DBManager.getDBManager().sqlExecuteIntQuery(
				"select count(*) from WCMTEMPLATEEMPLOY where EMPLOYERTYPE=101 and EMPLOYERID=" + s_nChannelId));
		// the site's home page lists its channels (TRS_CHANNELS); published here, before anything else reads the site's
		// channels (the channel was added to the running program; each channel once)
		int nHome = saveTemplate(s_nSiteId, "pubit_home", 1, "index",
				"<html><body><TRS_CHANNELS><p><TRS_CHANNEL FIELD=\"CHNLNAME\" AUTOLINK=\"true\"/></p></TRS_CHANNELS></body></html>");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "103", "ObjectId", String.valueOf(s_nSiteId), "TemplateId",
				String.valueOf(nHome), "TemplateType", "1");
		publish(103, s_nSiteId, 2);
		String sHome = CMyFile.readFile(waitFor(new File(PublishData.PUBLISH_ROOT + "pubit_site/index.html"), "pubit_news").getPath());
		assertEquals(sHome, 1, sHome.split(">pubit_news<").length - 1);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			PublishData.clean();
			ContextHelper.clear();
			s_oRunner.stop();
		}
	}

	static String call(String _sService, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("ServiceId=" + _sService + "&MethodName=" + _sMethod);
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

	static int saveTemplate(int _nSiteId, String _sName, int _nType, String _sOutputFile, String _sText) throws Exception {
		String sBody = call("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(_nSiteId),
				"TempName", _sName, "TempType", String.valueOf(_nType), "OutputFileName", _sOutputFile, "TempExt", "html",
				"TempText", _sText);
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		return Integer.parseInt(sBody.replaceAll("\\D", ""));
	}

	static File waitFor(File _file, String _sContent) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (_file.isFile() && (_sContent == null || CMyFile.readFile(_file.getPath()).contains(_sContent)))
				return _file;
			Thread.sleep(200);
		}
		return _file;
	}

	/** The detail page of the document in the channel's folder (named with the document's id), or null. */
	static File detailPage(Document _doc) {
		File[] files = s_fChannel.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].getName().startsWith("index") && files[i].getName().contains(String.valueOf(_doc.getId())))
				return files[i];
		}
		return null;
	}

	static String publish(int _nType, int _nId, int _nPublishType) throws Exception {
		String sBody = call("wcm6_publish", "publish", "ObjectType", String.valueOf(_nType), "ObjectIds", String.valueOf(_nId),
				"PublishType", String.valueOf(_nPublishType));
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		return sBody;
	}

	/** Waits for the detail page of the document to hold this text (the publish tasks run on their own threads). */
	static File waitForDetail(Document _doc, String _sContent) throws Exception {
		for (int i = 0; i < 100; i++) {
			File file = detailPage(_doc);
			if (file != null && CMyFile.readFile(file.getPath()).contains(_sContent))
				return file;
			Thread.sleep(200);
		}
		throw new AssertionError("no page of " + _doc + " with " + _sContent + " in " + s_fChannel);
	}

	@Test
	public void channelIsPublishedFromItsTemplates() throws Exception {
		Document doc1 = PublishData.newDocument(s_nChannelId, "pubit first news", "first body");
		Document doc2 = PublishData.newDocument(s_nChannelId, "pubit second news", "second body");
		// a link appendix of the first document, used by its version 0 (TRS_APPENDIX MODE="LINK" of the detail template)
		DBManager.getDBManager().sqlExecuteUpdate(new Object[] { Integer.valueOf(PublishData.nextId("WCMAPPENDIX", "APPENDIXID")),
				Integer.valueOf(doc1.getId()) }, "insert into WCMAPPENDIX (APPENDIXID, APPDOCID, APPFILE, APPDESC, APPFLAG, APPSERN, "
				+ "USEDVERSIONS, CRUSER, CRTIME) values (?, ?, 'http://127.0.0.1/pubit-spec.pdf', 'pubit spec', 40, 1, 1, 'admin', now())");

		publish(101, s_nChannelId, 2);

		File fIndex = waitFor(new File(s_fChannel, "index.html"), "pubit second news");
		String sIndex = CMyFile.readFile(fIndex.getPath());
		assertTrue(sIndex, sIndex.contains("<title>pubit_news</title>") && sIndex.contains("pubit first news"));
		for (Document doc : new Document[] { doc1, doc2 }) {
			File fDetail = waitForDetail(doc, doc.getTitle());
			String sDetail = CMyFile.readFile(fDetail.getPath());
			assertTrue(sDetail, sDetail.contains("<h1>" + doc.getTitle() + "</h1>"));
			assertEquals(sDetail, doc == doc1, sDetail.contains("http://127.0.0.1/pubit-spec.pdf"));
			assertTrue(sIndex, sIndex.contains(fDetail.getName()));
			// the published document: status 10 and its page's address
			assertEquals(10, DBManager.getDBManager().sqlExecuteIntQuery("select DOCSTATUS from WCMDOCUMENT where DOCID=" + doc.getId()));
		}
	}

	@Test
	public void publishSettingsAreAnswered() throws Exception {
		// the saved settings, which the settings object reads through its getters
		String sBody = call("wcm6_publish", "getPublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(s_nSiteId));
		assertTrue(sBody, sBody.contains("<DATAPATH><![CDATA[pubit_site]]></DATAPATH>")
				&& sBody.contains("<ROOTDOMAIN><![CDATA[http://127.0.0.1/pubit_site]]></ROOTDOMAIN>")
				&& sBody.contains("<STATUSESCANDOPUB><![CDATA[1,2,10,1027]]></STATUSESCANDOPUB>"));
		sBody = call("wcm6_publish", "getPublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(s_nChannelId));
		assertTrue(sBody, sBody.contains("<OUTLINEFILENAME><![CDATA[index]]></OUTLINEFILENAME>")
				&& sBody.contains("<DETAILTEMPLATE>" + s_nDetail + "</DETAILTEMPLATE>"));
	}

	@Test
	public void outlinePagesAreNavigated() throws Exception {
		// a channel listing two documents a page (TRS_DOCUMENTS PAGESIZE) with the page navigation (TRS_PAGENAV)
		int nChannel = PublishData.newChannel(s_nSiteId, "pubit_paged");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "paged",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		int nOutline = saveTemplate(s_nSiteId, "pubit_paged", 1, "index", "<html><body><ul><TRS_DOCUMENTS NUM=\"10\" PAGESIZE=\"2\">"
				+ "<li><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></li></TRS_DOCUMENTS></ul><TRS_PAGENAV PAGESIZE=\"2\" PAGENAMESUFIX=\"html\"/></body></html>");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(nOutline), "TemplateType", "1");
		// the list shows the documents once published: they need a detail template
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(s_nDetail), "TemplateType", "2");
		for (int i = 1; i <= 3; i++)
			PublishData.newDocument(nChannel, "pubit paged " + i, "paged body");

		publish(101, nChannel, 2);

		File fPaged = new File(PublishData.PUBLISH_ROOT + "pubit_site/paged");
		String sLast = CMyFile.readFile(waitFor(new File(fPaged, "index_1.html"), "pubit paged").getPath());
		String sFirst = CMyFile.readFile(new File(fPaged, "index.html").getPath());
		assertEquals(sFirst, 2, sFirst.split(">pubit paged ").length - 1);
		assertEquals(sLast, 1, sLast.split(">pubit paged ").length - 1);
		// the same navigation on each page, the script showing the part of the page named: next from the first, back from the last
		assertTrue(sFirst, sFirst.contains("<div id='trspagenav' style='display:none'><a href='index_1.html' target='_self'>"));
		assertTrue(sLast, sLast.contains("<div id='trspagenav_1' style='display:none'><a href='index.html' target='_self'>"));
		assertFalse(new File(fPaged, "index_2.html").exists());
	}

	@Test
	public void documentIsPreviewedWithoutBeingPublished() throws Exception {
		Document doc = PublishData.newDocument(s_nChannelId, "pubit previewed news", "previewed body");
		String sBody = call("wcm6_publish", "preview", "ObjectType", "605", "ObjectIds", String.valueOf(doc.getId()));
		// the page's address under the preview folder (LV setting: target/wcmdata/preview/, /preview/)
		Matcher m = Pattern.compile("\"/preview/([^\"?]+)").matcher(sBody);
		assertTrue(sBody, m.find() && !sBody.contains("EXCEPTION"));
		String sPage = CMyFile.readFile(new File("target/wcmdata/preview/" + m.group(1)).getPath());
		assertTrue(sPage, sPage.contains("<h1>pubit previewed news</h1>") && sPage.contains("previewed body"));
		assertEquals(null, detailPage(doc));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select DOCSTATUS from WCMDOCUMENT where DOCID=" + doc.getId()));
	}

	@Test
	public void channelIsPreviewedWithItsDocuments() throws Exception {
		Document doc = PublishData.newDocument(s_nChannelId, "pubit channel preview", "channel preview body");
		// the channel's outline page with the template named and a preview of each document (wcm6_previewchannel)
		call("wcm6_previewchannel", "previewChild", "ChannelId", String.valueOf(s_nChannelId), "SiteId", String.valueOf(s_nSiteId),
				"TemplateNames", "pubit_outline");
		File fPreview = new File("target/wcmdata/preview/pubit_site/news");
		String sIndex = CMyFile.readFile(waitFor(new File(fPreview, "index.html"), "pubit channel preview").getPath());
		assertTrue(sIndex, sIndex.contains("pubit channel preview"));
		File fDetail = waitFor(new File(fPreview, "t" + doc.getId() + ".html"), "channel preview body");
		assertTrue(fDetail.getPath(), fDetail.isFile());
		assertEquals(null, detailPage(doc));
	}

	@Test
	public void channelPreviewWithAnUnknownTemplateFails() throws Exception {
		String sBody = call("wcm6_previewchannel", "previewChild", "ChannelId", String.valueOf(s_nChannelId), "SiteId",
				String.valueOf(s_nSiteId), "TemplateNames", "pubit_nosuch");
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("pubit_nosuch"));
	}

	@Test
	public void changedDocumentIsRepublishedAndWithdrawn() throws Exception {
		Document doc = PublishData.newDocument(s_nChannelId, "pubit changing news", "old body");
		publish(605, doc.getId(), 3);
		File fDetail = waitForDetail(doc, "old body");

		doc = Document.findById(doc.getId());
		doc.setContent("new body");
		((DocumentMgr) DreamFactory.createObjectById("DocumentMgr")).save(doc);
		publish(605, doc.getId(), 3);
		assertEquals(fDetail, waitForDetail(doc, "new body"));

		// withdrawal (publish type 7): the page goes
		publish(605, doc.getId(), 7);
		for (int i = 0; i < 100 && fDetail.exists(); i++)
			Thread.sleep(200);
		assertFalse(fDetail.exists());
	}

	@Test
	public void distributionTargetsReceiveThePages() throws Exception {
		// an FTP server on a free loopback port (user pub) and a local folder
		File fFtpHome = new File("target/wcmdata/pubit_ftp").getAbsoluteFile();
		File fLocal = new File("target/wcmdata/pubit_local").getAbsoluteFile();
		CMyFile.deleteDir(fLocal.getPath());
		FtpServer server = startFtpServer(fFtpHome);
		int nPort = ((DefaultFtpServer) server).getListener("default").getPort();
		String sFtpId = null, sLocalId = null;
		try {
			// the site's targets (wcm6_distribute save): the FTP server and the local folder
			sFtpId = call("wcm6_distribute", "save", "ObjectId", "0", "FolderType", "103", "FolderId", String.valueOf(s_nSiteId),
					"TargetType", "ftp", "TargetServer", "127.0.0.1:" + nPort, "LoginUser", "pub", "LoginPassword", "secret",
					"DataPath", "/www/", "Enabled", "1").replaceAll("\\D", "");
			sLocalId = call("wcm6_distribute", "save", "ObjectId", "0", "FolderType", "103", "FolderId", String.valueOf(s_nSiteId),
					"TargetType", "local", "DataPath", fLocal.getPath(), "Enabled", "1").replaceAll("\\D", "");
			String sBody = call("wcm6_distribute", "query", "FolderType", "103", "FolderId", String.valueOf(s_nSiteId));
			assertTrue(sBody, sBody.contains("127.0.0.1:" + nPort) && sBody.contains(fLocal.getPath()));

			Document doc = PublishData.newDocument(s_nChannelId, "pubit distributed news", "distributed body");
			publish(605, doc.getId(), 3);
			String sName = waitForDetail(doc, "distributed body").getName();
			File fFtp = waitFor(new File(fFtpHome, "www/pubit_site/news/" + sName), "distributed body");
			assertTrue(fFtp.getPath(), fFtp.isFile());
			File fCopy = waitFor(new File(fLocal, "pubit_site/news/" + sName), "distributed body");
			assertTrue(fCopy.getPath(), fCopy.isFile());
			// the channel's outline page, which the publish refreshes, follows
			assertTrue(waitFor(new File(fFtpHome, "www/pubit_site/news/index.html"), "pubit distributed news").isFile());
		} finally {
			if (sFtpId != null)
				call("wcm6_distribute", "delete", "ObjectIds", sFtpId + "," + sLocalId);
			server.stop();
		}
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMPUBLISHDISTRIBUTION where FOLDERID=" + s_nSiteId));
	}

	@Test
	public void ftpTargetWithoutEndingSlashReceivesThePagesInItsFolder() throws Exception {
		File fFtpHome = new File("target/wcmdata/pubit_ftp2").getAbsoluteFile();
		FtpServer server = startFtpServer(fFtpHome);
		int nPort = ((DefaultFtpServer) server).getListener("default").getPort();
		// the data path "/www" has no ending '/': the pages go into www, not beside it
		String sFtpId = call("wcm6_distribute", "save", "ObjectId", "0", "FolderType", "103", "FolderId", String.valueOf(s_nSiteId),
				"TargetType", "ftp", "TargetServer", "127.0.0.1:" + nPort, "LoginUser", "pub", "LoginPassword", "secret",
				"DataPath", "/www", "Enabled", "1").replaceAll("\\D", "");
		try {
			Document doc = PublishData.newDocument(s_nChannelId, "pubit slash news", "slash body");
			publish(605, doc.getId(), 3);
			String sName = waitForDetail(doc, "slash body").getName();
			assertTrue(waitFor(new File(fFtpHome, "www/pubit_site/news/" + sName), "slash body").isFile());
		} finally {
			call("wcm6_distribute", "delete", "ObjectIds", sFtpId);
			server.stop();
		}
	}

	@Test
	public void appendixFileOfAPublishedDocumentReachesTheFtpTarget() throws Exception {
		// the page's appendix file is sent to the FTP target (sent only where the target has no such file yet)
		File fFtpHome = new File("target/wcmdata/pubit_ftp3").getAbsoluteFile();
		FtpServer server = startFtpServer(fFtpHome);
		int nPort = ((DefaultFtpServer) server).getListener("default").getPort();
		int nChannel = PublishData.newChannel(s_nSiteId, "pubit_appendix");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "appendix",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		int nOutline = saveTemplate(s_nSiteId, "pubit_appendix_list", 1, "index", "<html><body></body></html>");
		int nDetail = saveTemplate(s_nSiteId, "pubit_appendix", 2, "detail", "<html><body><TRS_APPENDIX MODE=\"FILE\"/></body></html>");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(nOutline), "TemplateType", "1");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(nDetail), "TemplateType", "2");
		String sFile = FilesMan.getFilesMan().getNextFileName("U0", "txt", null, true);
		CMyFile.writeFile(sFile, "pubit appendix body");
		sFile = new File(sFile).getName();
		Document doc = PublishData.newDocument(nChannel, "pubit appendix news", "appendix body");
		DBManager.getDBManager().sqlExecuteUpdate(new Object[] { Integer.valueOf(PublishData.nextId("WCMAPPENDIX", "APPENDIXID")),
				Integer.valueOf(doc.getId()), sFile }, "insert into WCMAPPENDIX (APPENDIXID, APPDOCID, APPFILE, APPDESC, APPFLAG, "
						+ "APPSERN, USEDVERSIONS, CRUSER, CRTIME) values (?, ?, ?, 'pubit appendix', 10, 1, 1, 'admin', now())");
		String sFtpId = call("wcm6_distribute", "save", "ObjectId", "0", "FolderType", "103", "FolderId", String.valueOf(s_nSiteId),
				"TargetType", "ftp", "TargetServer", "127.0.0.1:" + nPort, "LoginUser", "pub", "LoginPassword", "secret",
				"DataPath", "/www/", "Enabled", "1").replaceAll("\\D", "");
		try {
			publish(605, doc.getId(), 3);
			// the detail page (named with the document's id) reaches the target after the appendix it lists
			File fDir = new File(fFtpHome, "www/pubit_site/appendix");
			String[] pages = null;
			for (int i = 0; i < 100 && (pages == null || pages.length == 0); i++, Thread.sleep(200))
				pages = fDir.list((dir, name) -> name.endsWith(".html") && name.contains(String.valueOf(doc.getId())));
			assertTrue(fDir.getPath(), pages != null && pages.length == 1);
			File fFtp = new File(fFtpHome, "www/pubit_site/appendix/" + sFile);
			assertTrue(fFtp.getPath(), fFtp.isFile());
			assertEquals("pubit appendix body", CMyFile.readFile(fFtp.getPath()));
		} finally {
			call("wcm6_distribute", "delete", "ObjectIds", sFtpId);
			server.stop();
		}
	}

	@Test
	public void changedFtpTargetReceivesThePages() throws Exception {
		// the target is checked for write rights (a test folder made) when saved and again when changed
		File fFtpHome = new File("target/wcmdata/pubit_ftp4").getAbsoluteFile();
		FtpServer server = startFtpServer(fFtpHome);
		int nPort = ((DefaultFtpServer) server).getListener("default").getPort();
		String sFtpId = call("wcm6_distribute", "save", "ObjectId", "0", "FolderType", "103", "FolderId", String.valueOf(s_nSiteId),
				"TargetType", "ftp", "TargetServer", "127.0.0.1:" + nPort, "LoginUser", "pub", "LoginPassword", "secret",
				"DataPath", "/www/", "Enabled", "1").replaceAll("\\D", "");
		try {
			call("wcm6_distribute", "save", "ObjectId", sFtpId, "FolderType", "103", "FolderId", String.valueOf(s_nSiteId),
					"TargetType", "ftp", "TargetServer", "127.0.0.1:" + nPort, "LoginUser", "pub", "LoginPassword", "secret",
					"DataPath", "/web/", "Enabled", "1");
			Document doc = PublishData.newDocument(s_nChannelId, "pubit changed target news", "changed target body");
			publish(605, doc.getId(), 3);
			String sName = waitForDetail(doc, "changed target body").getName();
			assertTrue(waitFor(new File(fFtpHome, "web/pubit_site/news/" + sName), "changed target body").isFile());
		} finally {
			call("wcm6_distribute", "delete", "ObjectIds", sFtpId);
			server.stop();
		}
	}

	@Test
	public void publishedDocumentIsRepublishedWithTheStatuses1And2And1027() throws Exception {
		// the site publishes the statuses 1, 2 and 1027; 10 (published) is always added, so a full publish of the channel
		// makes the page of a published document again
		Document doc = PublishData.newDocument(s_nChannelId, "pubit status news", "status body");
		publish(605, doc.getId(), 3);
		assertTrue(waitForDetail(doc, "status body").delete());
		assertEquals("<result>true</result>", call("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId",
				String.valueOf(s_nSiteId), "STATUSESCANDOPUB", "1,2,1027"));
		try {
			publish(101, s_nChannelId, 2);
			waitForDetail(doc, "status body");
		} finally {
			call("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(s_nSiteId), "STATUSESCANDOPUB",
					"1,2,10,1027");
		}
	}

	@Test
	public void withdrawalIsScheduled() throws Exception {
		Document doc = PublishData.newDocument(s_nChannelId, "pubit scheduled news", "scheduled body");
		publish(605, doc.getId(), 3);
		File fDetail = waitForDetail(doc, "scheduled body");
		// a withdrawal job for the document: a schedule of the WithDrawJobWorker job type, set and unset
		String sWhere = " from WCMSCHEDULE where SENDERTYPE=605 and SENDERID=" + doc.getId();
		assertEquals("<null></null>", call("wcm6_publish", "setUnpubSchedule", "SenderId", String.valueOf(doc.getId()),
				"SenderType", "605", "ETIME", "2030-01-02 03:04:00"));
		String sBody = call("wcm6_publish", "getUnpubSchedule", "SenderId", String.valueOf(doc.getId()), "SenderType", "605");
		assertTrue(sBody, sBody.contains("<ETIME>2030-01-02 03:04:00</ETIME>"));
		call("wcm6_publish", "setUnpubSchedule", "SchId", String.valueOf(DBManager.getDBManager().sqlExecuteIntQuery("select SCHID" + sWhere)),
				"Unset", "true");
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery("select count(*)" + sWhere));

		// set again on the running program, then moved to a few seconds ahead: the saved schedule is rescheduled at once
		call("wcm6_publish", "setUnpubSchedule", "SenderId", String.valueOf(doc.getId()), "SenderType", "605", "ETIME", "2030-01-02 03:04:00");
		call("wcm6_publish", "setUnpubSchedule", "SchId", String.valueOf(DBManager.getDBManager().sqlExecuteIntQuery("select SCHID" + sWhere)), "ETIME",
				CMyDateTime.now().dateAdd(CMyDateTime.ADJUST_SECONDS, 3).toString("yyyy-MM-dd HH:mm:ss"));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select count(*)" + sWhere
				+ " and OPTYPE=(select OPERID from WCMOPER where OPBEAN like '%.WithDrawJobWorker')"));
		// the job removes the page, then its schedule row
		for (int i = 0; i < 100 && (fDetail.exists() || DBManager.getDBManager().sqlExecuteIntQuery("select count(*)" + sWhere) > 0); i++)
			Thread.sleep(200);
		assertFalse(fDetail.exists());
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery("select count(*)" + sWhere));
	}

	@Test
	public void siteIsPublishedWithItsChannels() throws Exception {
		// the site's home page (its template made at the start) lists its channels with links (TRS_CHANNELS)
		Document doc = PublishData.newDocument(s_nChannelId, "pubit site news", "site body");

		publish(103, s_nSiteId, 2);

		File fHome = waitFor(new File(PublishData.PUBLISH_ROOT + "pubit_site/index.html"), "pubit_news");
		String sHome = CMyFile.readFile(fHome.getPath());
		assertTrue(sHome, sHome.contains("<a href=\"http://127.0.0.1/pubit_site/news/\">pubit_news</a>"));
		waitForDetail(doc, "site body");
		assertTrue(CMyFile.readFile(waitFor(new File(s_fChannel, "index.html"), "pubit site news").getPath()).contains("pubit site news"));
	}

	@Test
	public void materialsTagListsTheAppendixesItNames() throws Exception {
		// TRS_Materials renders its body once for each appendix named in IDS, on the page of the document published
		int nChannel = PublishData.newChannel(s_nSiteId, "pubit_materials");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "materials",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		Document doc = PublishData.newDocument(nChannel, "pubit materials news", "materials body");
		int nAppendix = PublishData.nextId("WCMAPPENDIX", "APPENDIXID");
		DBManager.getDBManager().sqlExecuteUpdate(new Object[] { Integer.valueOf(nAppendix), Integer.valueOf(doc.getId()) },
				"insert into WCMAPPENDIX (APPENDIXID, APPDOCID, APPFILE, APPDESC, APPFLAG, APPSERN, USEDVERSIONS, CRUSER, CRTIME) "
						+ "values (?, ?, 'http://127.0.0.1/pubit-materials.pdf', 'pubit materials spec', 40, 1, 1, 'admin', now())");
		int nDetail = saveTemplate(s_nSiteId, "pubit_materials", 2, "detail", "<html><body><ul><TRS_Materials IDS=\"" + nAppendix
				+ "\"><li><TRS_Material FIELD=\"APPDESC\"/></li></TRS_Materials></ul></body></html>");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(nDetail), "TemplateType", "2");

		String sBody = call("wcm6_publish", "preview", "ObjectType", "605", "ObjectIds", String.valueOf(doc.getId()));
		Matcher m = Pattern.compile("\"/preview/([^\"?]+)").matcher(sBody);
		assertTrue(sBody, m.find() && !sBody.contains("EXCEPTION"));
		String sPage = CMyFile.readFile(new File("target/wcmdata/preview/" + m.group(1)).getPath());
		assertTrue(sPage, sPage.contains("<ul><li>pubit materials spec</li></ul>"));
	}

	@Test
	public void channelPageWithAChannelTagOfTheSiteIsPublished() throws Exception {
		// TRS_CHANNEL FromSite="true" takes the channel's site: its fields are shown, the channel's own ones give the default
		int nChannel = PublishData.newChannel(s_nSiteId, "pubit_fromsite");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "fromsite",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		int nOutline = saveTemplate(s_nSiteId, "pubit_fromsite", 1, "index", "<html><body><i><TRS_CHANNEL FromSite=\"true\" FIELD=\"SITENAME\"/></i>"
				+ "<b><TRS_CHANNEL FromSite=\"true\" DefaultValue=\"none\"/></b></body></html>");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(nOutline), "TemplateType", "1");

		publish(101, nChannel, 2);

		File fIndex = waitFor(new File(PublishData.PUBLISH_ROOT + "pubit_site/fromsite/index.html"), null);
		assertTrue(fIndex.getPath(), fIndex.isFile());
		String sIndex = CMyFile.readFile(fIndex.getPath());
		assertTrue(sIndex, sIndex.contains("<i>pubit_site</i><b>none</b>"));
	}

	@Test
	public void tagAfterARecordBlockIsParsed() throws Exception {
		// a list whose record block (TRS_RECORD) is followed by another tag: that tag is parsed for each pass of the list
		int nChannel = PublishData.newChannel(s_nSiteId, "pubit_records");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "records",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		int nOutline = saveTemplate(s_nSiteId, "pubit_records", 1, "index", "<html><body><TRS_DOCUMENTS NUM=\"10\"><TRS_RECORD NUM=\"1\">"
				+ "<li><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></li></TRS_RECORD><i><TRS_CHANNEL FIELD=\"CHNLNAME\"/></i></TRS_DOCUMENTS></body></html>");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(nOutline), "TemplateType", "1");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(s_nDetail), "TemplateType", "2");
		PublishData.newDocument(nChannel, "pubit record news", "record body");

		publish(101, nChannel, 2);

		File fIndex = waitFor(new File(PublishData.PUBLISH_ROOT + "pubit_site/records/index.html"), "pubit record news");
		assertTrue(fIndex.getPath(), fIndex.isFile());
		String sIndex = CMyFile.readFile(fIndex.getPath());
		assertTrue(sIndex, sIndex.contains(">pubit record news</a></li><i>pubit_records</i>"));
	}

	@Test
	public void breadcrumbMarksOnlyTheCurrentChannel() throws Exception {
		// TRS_CURPAGE: the current channel's link gets the CurrChnlCls class, the home link keeps the plain EXTRA
		int nChannel = PublishData.newChannel(s_nSiteId, "pubit_crumb");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "crumb",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		int nOutline = saveTemplate(s_nSiteId, "pubit_crumb", 1, "index", "<html><body><TRS_CURPAGE/></body></html>");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(nOutline), "TemplateType", "1");

		publish(101, nChannel, 2);

		String sIndex = CMyFile.readFile(waitFor(new File(PublishData.PUBLISH_ROOT + "pubit_site/crumb/index.html"), "pubit_crumb").getPath());
		assertEquals(sIndex, 1, sIndex.split("CurrChnlCls").length - 1);
	}

	@Test
	public void channelHierarchyAsXmlKeepsAnAmpersandInAName() throws Exception {
		// TRS_CHANNELHIERARCHY DATATYPE="XML": a channel named with '&' comes out as a well-formed attribute
		int nChannel = PublishData.newChannel(s_nSiteId, "pubit_r&d");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "rnd",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		int nOutline = saveTemplate(s_nSiteId, "pubit_hier", 1, "index",
				"<html><body><TRS_CHANNELHIERARCHY ID=\"CHANNELID:" + nChannel + "\" DATATYPE=\"XML\" AUTOLINK=\"false\"/></body></html>");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(nOutline), "TemplateType", "1");

		publish(101, nChannel, 2);

		String sIndex = CMyFile.readFile(waitFor(new File(PublishData.PUBLISH_ROOT + "pubit_site/rnd/index.html"), "CHNL").getPath());
		assertTrue(sIndex, sIndex.contains("<CHNL name='pubit_r&amp;d' desc='pubit_r&amp;d'>"));
	}

	@Test
	public void lastDocumentHasNoNextAndAnUnlistedOneIsNoNeighbour() throws Exception {
		// the neighbours of detail pages (PreNextDocumentsImpl): a document of status 3 (not published by the site) asked
		// first must not become a neighbour of the others; the last one has no next document
		int nChannel = PublishData.newChannel(s_nSiteId, "pubit_prenext");
		Document a = PublishData.newDocument(nChannel, "pubit pn a", "a"), b = PublishData.newDocument(nChannel, "pubit pn b", "b");
		Document c = PublishData.newDocument(nChannel, "pubit pn c", "c");
		DBManager.getDBManager().sqlExecuteUpdate("update WCMCHNLDOC set DOCSTATUS=3 where DOCID=" + b.getId());
		PreNextDocumentsImpl impl = new PreNextDocumentsImpl();
		impl.getPreNextDocuments(Channel.findById(nChannel), b, 2);
		Documents[] arDocs = impl.getPreNextDocuments(Channel.findById(nChannel), a, 2);
		assertEquals("[" + c.getId() + "][]", arDocs[0].getIdList().toString() + arDocs[1].getIdList());
	}

	@Test
	public void xDocumentTagsOfOneDocumentReadTheirOwnTables() throws Exception {
		// two TRS_DOCUMENT tags (WCMTagParserXDocument) of one page context: each reads the row of its own DBTableName
		Document doc = PublishData.newDocument(s_nChannelId, "pubit xdoc", "x");
		List items = TagDocumentReader.read("<TRS_DOCUMENT DBTableName=\"WCMDOCUMENT\" FIELD=\"DOCID\"/>"
				+ "<TRS_DOCUMENT DBTableName=\"WCMCHNLDOC\" FIELD=\"CHNLID\"/>").getItems();
		PublishTagContext ctx = new PublishTagContext(PublishElementFactory.makeElementFrom(doc), new HashMap(), (PublishPageContext) null);
		String sOut = "";
		for (int i = 0; i < 2; i++) {
			WCMTagParserXDocument parser = new WCMTagParserXDocument();
			ctx.setTagItem((TagItem) items.get(i));
			parser.setTagItem((TagItem) items.get(i));
			sOut += parser.parse(ctx)[0] + "|";
		}
		assertEquals(doc.getId() + "|" + s_nChannelId + "|", sOut);
	}

	/** An FTP server on loopback at the port, one user "pub"/"secret" with write rights in the folder. */
	private static FtpServer startFtpServer(File fFtpHome) throws Exception {
		// an empty home folder and a free loopback port
		CMyFile.deleteDir(fFtpHome.getPath());
		fFtpHome.mkdirs();
		ServerSocket socket = new ServerSocket(0);
		int nPort = socket.getLocalPort();
		socket.close();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(nPort);
		serverFactory.addListener("default", listenerFactory.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("pub");
		user.setPassword("secret");
		user.setHomeDirectory(fFtpHome.getPath());
		user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		users.save(user);
		serverFactory.setUserManager(users);
		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}
}
