package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.publish.PublishData;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Templates (gov_template) and publishing (gov_publish govPublish, govPreview) with the publishing engine: a
 * site and a channel with publish settings (wcm6_publish), two templates saved on the site (one without a host refused),
 * listed and made the channel's defaults; the channel published with two documents (pages under the site's publish
 * folder, documents published), the channel previewed (its page under the preview folder lists a new document, which stays unpublished).
 */
public class GovTemplatePublishIT {
	/**
	 * The publish root, then the site's DATAPATH, then the channel's DATAPATH "news" set in
	 * start(). This is not the channel's name.
	 */
	private static final File CHANNEL_DIR = new File(PublishData.PUBLISH_ROOT + "govsysit_psite/news");

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nSite, s_nChannel;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		ContextHelper.initContext(User.findByName("admin"));
		clean();
		s_nSite = PublishData.newSite("govsysit_psite", "govsysit_psite");
		s_nChannel = PublishData.newChannel(s_nSite, "govsysit_pnews");
		// The main gateway answers "<result>true</result>" on success. STATUSESCANDOPUB lists the
		// document statuses that may be published.
		assertEquals("<result>true</result>", center("savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(s_nSite), "DATAPATH",
				"govsysit_psite", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html", "DEFINESTATUS", "1", "STATUSESCANDOPUB", "1,2,10"));
		assertEquals("<result>true</result>", center("savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(s_nChannel), "DATAPATH",
				"news", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html"));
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
		DBManager db = DBManager.getDBManager();
		String sChannels = "(select CHANNELID from WCMCHANNEL where CHNLNAME like 'govsysit%')";
		String sSites = "(select SITEID from WCMWEBSITE where SITENAME like 'govsysit%')";
		// Template uses and document links go before the templates and documents their subqueries
		// select.
		db.sqlExecuteUpdate("delete from WCMTEMPLATEEMPLOY where TEMPLATEID in (select TEMPID from WCMTEMPLATE where TEMPNAME like 'govsysit%')");
		db.sqlExecuteUpdate("delete from WCMTEMPLATE where TEMPNAME like 'govsysit%'");
		db.sqlExecuteUpdate("delete from WCMCHNLDOC where DOCID in (select DOCID from WCMDOCUMENT where DOCTITLE like 'govsysit%')");
		db.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCTITLE like 'govsysit%'");
		db.sqlExecuteUpdate("delete from WCMPUBLISHTASK where FOLDERTYPE=101 and FOLDERID in " + sChannels);
		db.sqlExecuteUpdate("delete from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=101 and FOLDERID in " + sChannels);
		db.sqlExecuteUpdate("delete from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=103 and FOLDERID in " + sSites);
		db.sqlExecuteUpdate("delete from WCMPUBSTATUSCONFIG where FOLDERTYPE=103 and FOLDERID in " + sSites);
		db.sqlExecuteUpdate("delete from WCMCHANNEL where CHNLNAME like 'govsysit%'");
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like 'govsysit%'");
		// Published and preview files are removed as well, so waitFor cannot be satisfied by an
		// earlier run's pages.
		CMyFile.deleteDir(new File(PublishData.PUBLISH_ROOT + "govsysit_psite").getAbsolutePath());
		CMyFile.deleteDir(new File("target/wcmdata/preview/govsysit_psite").getAbsolutePath());
	}

	/** The publish settings of the main service gateway (wcm6_publish), posted. */
	private static String center(String _sMethod, String... _params) throws Exception {
		// Posted as a form body instead of in the query string.
		StringBuilder sb = new StringBuilder("ServiceId=wcm6_publish&MethodName=" + _sMethod);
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

	private static String call(String _sService, String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, _sService, _sMethod, _params);
	}

	private static int saveTemplate(String _sName, int _nType, String _sOutput, String _sText) throws Exception {
		String sBody = call("gov_template", "saveTemplate", "TEMPID", "0", "HOSTTYPE", "103", "HOSTID", String.valueOf(s_nSite), "TEMPNAME", _sName,
				"TEMPTYPE", String.valueOf(_nType), "OUTPUTFILENAME", _sOutput, "TEMPEXT", "html", "TEMPTEXT", _sText);
		assertTrue(sBody, sBody.contains("\"TEMPNAME\":\"" + _sName + "\""));
		return DBManager.getDBManager().sqlExecuteIntQuery("select TEMPID from WCMTEMPLATE where TEMPNAME='" + _sName + "'");
	}

	private static File waitFor(File _file, String _sText) throws Exception {
		// Polls up to 100 times at 200 ms, about 20 s. The file is returned either way, so a
		// timeout shows up where the caller reads it.
		for (int i = 0; i < 100 && !(_file.isFile() && CMyFile.readFile(_file.getPath()).contains(_sText)); i++)
			Thread.sleep(200);
		return _file;
	}

	@Test
	public void templatesAreSavedAndTheChannelPublishedAndPreviewed() throws Exception {
		DBManager db = DBManager.getDBManager();
		// Type 1 (outline) writes index.html and type 2 (detail) writes detail pages. These
		// numbers must match the TemplateType given to setDefaultTemplate.
		int nOutline = saveTemplate("govsysit_outline", 1, "index", "<html><body><ul><TRS_DOCUMENTS NUM=\"10\"><li>"
				+ "<TRS_DOCUMENT FIELD=\"DOCTITLE\" AUTOLINK=\"true\"/></li></TRS_DOCUMENTS></ul></body></html>");
		int nDetail = saveTemplate("govsysit_detail", 2, "detail", "<html><body><h1><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></h1>"
				+ "<div><TRS_DOCUMENT FIELD=\"DOCCONTENT\"/></div></body></html>");
		// a template without its host
		String sBody = call("gov_template", "saveTemplate", "TEMPID", "0", "TEMPNAME", "govsysit_nohost", "TEMPTYPE", "1", "TEMPTEXT", "x");
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));
		// Two rows: the hostless template was refused and not stored.
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMTEMPLATE where TEMPNAME like 'govsysit%'"));
		sBody = call("gov_template", "queryTemplates", "HOSTTYPE", "103", "HOSTID", String.valueOf(s_nSite));
		assertTrue(sBody, sBody.contains("govsysit_outline") && sBody.contains("govsysit_detail"));
		// the channel's defaults (the main gateway's template service)
		for (int[] temp : new int[][] { { nOutline, 1 }, { nDetail, 2 } }) {
			HttpURLConnection conn = s_oRunner.open("/center.do?ServiceId=wcm6_template&MethodName=setDefaultTemplate&ObjectType=101&ObjectId="
					+ s_nChannel + "&TemplateId=" + temp[0] + "&TemplateType=" + temp[1], s_sCookie);
			assertEquals(200, conn.getResponseCode());
		}
		// One use each for the outline and detail defaults.
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMTEMPLATEEMPLOY where EMPLOYERTYPE=101 and EMPLOYERID=" + s_nChannel));

		Document doc1 = PublishData.newDocument(s_nChannel, "govsysit first", "first body");
		Document doc2 = PublishData.newDocument(s_nChannel, "govsysit second", "second body");
		sBody = call("gov_publish", "govPublish", "ObjectType", "101", "ObjectIds", String.valueOf(s_nChannel), "PublishType", "2");
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
		// Publishing completes after the call returns, so the test waits for the later document to
		// appear on the index page.
		String sIndex = CMyFile.readFile(waitFor(new File(CHANNEL_DIR, "index.html"), "govsysit second").getPath());
		assertTrue(sIndex, sIndex.contains("govsysit first"));
		for (Document doc : new Document[] { doc1, doc2 }) {
			// Each document's status is polled the same way until it reaches 10, the published
			// status.
			for (int i = 0; i < 100 && db.sqlExecuteIntQuery("select DOCSTATUS from WCMDOCUMENT where DOCID=" + doc.getId()) != 10; i++)
				Thread.sleep(200);
			assertEquals(10, db.sqlExecuteIntQuery("select DOCSTATUS from WCMDOCUMENT where DOCID=" + doc.getId()));
		}
		String[] pages = CHANNEL_DIR.list();
		// At least the index page and the two detail pages.
		assertTrue(String.join(",", pages), pages.length >= 3);

		// the channel previewed: its page's address with the system's host, a new document listed but not published
		Document doc3 = PublishData.newDocument(s_nChannel, "govsysit previewed", "previewed body");
		sBody = call("gov_publish", "govPreview", "ObjectType", "101", "ObjectIds", String.valueOf(s_nChannel));
		// Takes the path after /preview/ up to a quote or '?', then reads it under
		// target/wcmdata/preview.
		Matcher m = Pattern.compile("https?://[^/\"]+/preview/([^\"?]+)").matcher(sBody);
		assertTrue(sBody, m.find());
		String sPreview = CMyFile.readFile(new File("target/wcmdata/preview/" + m.group(1)).getPath());
		assertTrue(sPreview, sPreview.contains("govsysit previewed"));
		// Previewing lists the new document but leaves its status at 1.
		assertEquals(1, db.sqlExecuteIntQuery("select DOCSTATUS from WCMDOCUMENT where DOCID=" + doc3.getId()));
	}
}
