package com.calbedor.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J17/J19/J20 and the engine (A9) through the service gateway as the administrator: an outline template listing the
 * channel's documents and a detail template showing a document's fields are saved for a site (wcm6_template save)
 * and made the channel's defaults (setDefaultTemplate); two documents are saved and the channel is published
 * (wcm6_publish publish): the publish task runs on the publishing threads and the outline page and one detail page
 * per document appear under the site's publish folder with the titles and the links.
 */
public class PublishIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		ContextHelper.initContext(User.findByName("admin"));
		PublishData.clean();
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

	@Test
	public void channelIsPublishedFromItsTemplates() throws Exception {
		int nSiteId = PublishData.newSite("pubit_site", "pubit_site");
		int nChannelId = PublishData.newChannel(nSiteId, "pubit_news");
		// the publish settings of the site and the channel (J18): their folders and the page names
		String sBody = call("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(nSiteId),
				"DATAPATH", "pubit_site", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html", "DEFINESTATUS", "1", "STATUSESCANDOPUB", "1,2,10");
		assertEquals("<result>true</result>", sBody);
		sBody = call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannelId),
				"DATAPATH", "news", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		assertEquals("<result>true</result>", sBody);
		assertEquals("news", DBManager.getDBManager().sqlExecuteStringQuery(
				"select DATAPATH from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=101 and FOLDERID=?", new int[] { nChannelId }));
		int nOutline = saveTemplate(nSiteId, "pubit_outline", 1, "index",
				"<html><head><title><TRS_CHANNEL FIELD=\"CHNLNAME\"/></title></head><body><ul>"
						+ "<TRS_DOCUMENTS NUM=\"10\"><li><TRS_DOCUMENT FIELD=\"DOCTITLE\" AUTOLINK=\"true\"/></li></TRS_DOCUMENTS>"
						+ "</ul></body></html>");
		int nDetail = saveTemplate(nSiteId, "pubit_detail", 2, "detail",
				"<html><head><title><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></title></head><body>"
						+ "<h1><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></h1><div><TRS_DOCUMENT FIELD=\"DOCCONTENT\"/></div></body></html>");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannelId),
				"TemplateId", String.valueOf(nOutline), "TemplateType", "1");
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannelId),
				"TemplateId", String.valueOf(nDetail), "TemplateType", "2");
		assertEquals(2, DBManager.getDBManager().sqlExecuteIntQuery(
				"select count(*) from WCMTEMPLATEEMPLOY where EMPLOYERTYPE=101 and EMPLOYERID=" + nChannelId));

		Document doc1 = PublishData.newDocument(nChannelId, "pubit first news", "first body");
		Document doc2 = PublishData.newDocument(nChannelId, "pubit second news", "second body");

		sBody = call("wcm6_publish", "publish", "ObjectType", "101", "ObjectIds", String.valueOf(nChannelId),
				"PublishType", "2");
		assertFalse(sBody, sBody.startsWith("<fault>"));

		File fChannel = new File(PublishData.PUBLISH_ROOT + "pubit_site/news");
		File fIndex = waitFor(new File(fChannel, "index.html"), "pubit second news");
		assertTrue(fIndex + " " + sBody, fIndex.isFile());
		String sIndex = CMyFile.readFile(fIndex.getPath());
		assertTrue(sIndex, sIndex.contains("pubit first news") && sIndex.contains("pubit second news"));
		for (Document doc : new Document[] { doc1, doc2 }) {
			File[] details = fChannel.listFiles();
			boolean bFound = false;
			for (int i = 0; details != null && i < details.length; i++) {
				String sText = CMyFile.readFile(details[i].getPath());
				if (details[i].getName().contains(String.valueOf(doc.getId())) && sText.contains("<h1>" + doc.getTitle() + "</h1>")) {
					bFound = true;
					assertTrue(sIndex, sIndex.contains(details[i].getName()));
				}
			}
			assertTrue(doc.getTitle(), bFound);
		}
	}
}
