package com.calbedor.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateEmployerIdsMan;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Templates through the service gateway as the administrator: templates of a site saved, listed, found, renamed
 * and deleted (wcm6_template); a template whose tags the parser refuses is refused by check with the parser's
 * message, and the accessibility check names what a page lacks; the channels using a template set
 * (wcm6_templateservicehelper), listed (queryEmployers), a site's template given to its channels
 * (impartTemplateConfig), a channel's templates copied to another (synTemplates) and another outline template given to
 * it (setOtherOutlineTemplates); templates exported from one site and imported into
 * another; analytics code inserted into a template and rolled back (wcm6_templateaddanalyse).
 */
public class TemplateIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nSiteId;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		ContextHelper.initContext(User.findByName("admin"));
		PublishData.clean();
		s_nSiteId = newSite("pubit_tsite");
	}

	/** A site with its publish settings (the pages' encoding comes from them). */
	static int newSite(String _sName) throws Exception {
		int nSiteId = PublishData.newSite(_sName, _sName);
		assertEquals("<result>true</result>", call("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId",
				String.valueOf(nSiteId), "DATAPATH", _sName, "PAGEENCODING", "UTF-8"));
		return nSiteId;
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
		String sBody = WebAppRunner.read(conn);
		// a string answer (a check's report, an export's file name) may come wrapped as a simple value
		if (sBody.startsWith("<result>") && !sBody.matches("<result>(\\d+|true|false)</result>"))
			sBody = sBody.substring(8, sBody.length() - 9).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
					.replace("&apos;", "'").replace("&amp;", "&");
		return sBody;
	}

	static String save(int _nSiteId, String _sName, int _nType, String _sText) throws Exception {
		return call("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(_nSiteId),
				"TempName", _sName, "TempType", String.valueOf(_nType), "OutputFileName", _sName, "TempExt", "html",
				"TempText", _sText);
	}

	static int id(String _sBody) {
		assertTrue(_sBody, _sBody.matches("<result>\\d+</result>"));
		return Integer.parseInt(_sBody.replaceAll("\\D", ""));
	}

	@Test
	public void templatesAreSavedListedRenamedAndDeleted() throws Exception {
		int nId1 = id(save(s_nSiteId, "pubit_tone", 1, "<html><TRS_CHANNEL FIELD=\"CHNLNAME\"/></html>"));
		int nId2 = id(save(s_nSiteId, "pubit_ttwo", 2, "<html><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></html>"));
		String sBody = call("wcm6_template", "query", "HostType", "103", "HostId", String.valueOf(s_nSiteId));
		assertTrue(sBody, sBody.contains("pubit_tone") && sBody.contains("pubit_ttwo"));
		sBody = call("wcm6_template", "findById", "ObjectId", String.valueOf(nId2));
		assertTrue(sBody, sBody.contains("pubit_ttwo") && !sBody.startsWith("<fault>"));
		assertEquals("<result>true</result>", call("wcm6_template", "existsSimilarName", "SiteId", String.valueOf(s_nSiteId),
				"TempName", "pubit_tone", "ObjectId", "0"));
		assertEquals("<result>false</result>", call("wcm6_template", "existsSimilarName", "SiteId", String.valueOf(s_nSiteId),
				"TempName", "pubit_tone", "ObjectId", String.valueOf(nId1)));

		call("wcm6_template", "save", "ObjectId", String.valueOf(nId1), "TempName", "pubit_tone2");
		assertEquals("pubit_tone2", Template.findById(nId1).getName());
		call("wcm6_template", "delete", "ObjectIds", nId1 + "," + nId2);
		assertNull(Template.findById(nId1));
		assertNull(Template.findById(nId2));
	}

	@Test
	public void templateWithATagErrorIsRefusedByCheck() throws Exception {
		// a save with a tag error is answered with a fault: the parser runs when a template is saved
		String sBody = save(s_nSiteId, "pubit_tbad", 1, "<html></TRS_CHANNEL></html>");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		// the check of a text being edited answers the parser's message: an end tag without its start tag, a tag no
		// parser knows
		sBody = call("wcm6_template", "checkTemplateText", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(s_nSiteId),
				"TempName", "pubit_tbad", "TemplateText", "<html><TRS_DOCUMENTS NUM=\"5\"><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></TRS_CHANNEL></html>");
		assertTrue(sBody, sBody.startsWith("<REPORT><TYPE>5</TYPE>") && sBody.contains("</TRS_CHANNEL>(行1,列"));
		sBody = call("wcm6_template", "checkTemplateText", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(s_nSiteId),
				"TempName", "pubit_tbad", "TemplateText", "<html><TRS_NOSUCHTAG FIELD=\"X\"/></html>");
		assertTrue(sBody, sBody.startsWith("<REPORT><TYPE>5</TYPE>") && sBody.contains("<TRS_NOSUCHTAG>"));
		// a good template passes the check of the stored templates
		int nGood = id(save(s_nSiteId, "pubit_tgood", 1, "<html><TRS_CHANNEL FIELD=\"CHNLNAME\"/></html>"));
		sBody = call("wcm6_template", "check", "HostType", "103", "HostId", String.valueOf(s_nSiteId), "ObjectIds",
				String.valueOf(nGood));
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>") && sBody.contains("pubit_tgood"));
		// the accessibility rules (WCAG 2): no document type, an image without a text alternative
		sBody = call("wcm6_template", "checkWCAG2TemplateText", "TemplateText", "<html><body><img src=\"a.gif\"></body></html>");
		assertTrue(sBody, sBody.contains("<IS_SUCCESS>false</IS_SUCCESS>") && sBody.contains("DOCTYPE") && sBody.contains("alt"));
	}

	@Test
	public void analyticsCodeIsInsertedAndRolledBack() throws Exception {
		int nId = id(save(s_nSiteId, "pubit_tana", 1, "<html><body><p>ana</p></body></html>"));
		String sCode = "<script>var ta=\"//ta.analytics.example/t.js\";</script>", sSQL = "select TEMPTEXT from WCMTEMPLATE where TEMPID=?";
		// the code goes before </body> of the template chosen (wcm6_templateaddanalyse, answered as JSON)
		String sBody = call("wcm6_templateaddanalyse", "modifyTemplate", "TempId", String.valueOf(nId), "analyseCode", sCode);
		assertTrue(sBody, sBody.contains("\"SUCESS\":[\"Id为[" + nId + "]"));
		assertTrue(DBManager.getDBManager().sqlExecuteStringQuery(sSQL, new int[] { nId }).contains("<p>ana</p>" + sCode + "</body>"));
		// a template that holds the code already is left alone
		sBody = call("wcm6_templateaddanalyse", "modifyTemplate", "TempId", String.valueOf(nId), "analyseCode", sCode);
		assertTrue(sBody, sBody.contains("\"UNDO\":[\"Id为[" + nId + "]"));
		sBody = call("wcm6_templateaddanalyse", "rollBackModifiedTemplate", "TempId", String.valueOf(nId));
		assertTrue(sBody, sBody.contains("\"SUCESS\":[\"Id为[" + nId + "]"));
		assertTrue(DBManager.getDBManager().sqlExecuteStringQuery(sSQL, new int[] { nId }).contains("<p>ana</p></body>"));
	}

	@Test
	public void analyticsCodeWithADollarIsInsertedAndRolledBackAloneAfterAnotherScript() throws Exception {
		// the page's own script stands before the code; the code holds a '$', taken as it is
		int nId = id(save(s_nSiteId, "pubit_tana2", 1, "<html><body><script>var a=1;</script><p>ana</p></body></html>"));
		String sCode = "<script>var $ta=\"//ta.analytics.example/t.js\";</script>", sSQL = "select TEMPTEXT from WCMTEMPLATE where TEMPID=?";
		String sBody = call("wcm6_templateaddanalyse", "modifyTemplate", "TempId", String.valueOf(nId), "analyseCode", sCode);
		assertTrue(sBody, DBManager.getDBManager().sqlExecuteStringQuery(sSQL, new int[] { nId }).contains("<p>ana</p>" + sCode + "</body>"));
		call("wcm6_templateaddanalyse", "rollBackModifiedTemplate", "TempId", String.valueOf(nId));
		String sText = DBManager.getDBManager().sqlExecuteStringQuery(sSQL, new int[] { nId });
		assertTrue(sText, sText.contains("<body><script>var a=1;</script><p>ana</p></body>"));
	}

	@Test
	public void channelsUsingATemplateAreListed() throws Exception {
		int nChannel1 = PublishData.newChannel(s_nSiteId, "pubit_tchnl1");
		int nChannel2 = PublishData.newChannel(s_nSiteId, "pubit_tchnl2");
		int nDetail = id(save(s_nSiteId, "pubit_tdetail", 2, "<html><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></html>"));
		// the channels that use the template, set from the template's side (TemplateServiceHelperProvider)
		call("wcm6_templateservicehelper", "setChannelEmployersOfTemplate", "TemplateId", String.valueOf(nDetail), "ChannelIds",
				nChannel1 + "," + nChannel2);
		String sBody = call("wcm6_template", "queryEmployers", "ObjectId", String.valueOf(nDetail));
		assertTrue(sBody, sBody.contains("<EMPLOYERID>" + nChannel1 + "</EMPLOYERID>") && sBody.contains("<EMPLOYERID>" + nChannel2 + "</EMPLOYERID>"));
		assertEquals(2, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMTEMPLATEEMPLOY where TEMPLATETYPE=2 and TEMPLATEID=" + nDetail));

		// the site's detail template given to its channels (impartTemplateConfig)
		int nSiteDetail = id(save(s_nSiteId, "pubit_tsitedetail", 2, "<html><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></html>"));
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "103", "ObjectId", String.valueOf(s_nSiteId), "TemplateId",
				String.valueOf(nSiteDetail), "TemplateType", "2");
		call("wcm6_template", "impartTemplateConfig", "ObjectType", "103", "ObjectId", String.valueOf(s_nSiteId));
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMTEMPLATEEMPLOY where EMPLOYERTYPE=101 and TEMPLATEID=" + nDetail));
		assertEquals(2, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMTEMPLATEEMPLOY where EMPLOYERTYPE=101 and EMPLOYERID in ("
				+ nChannel1 + "," + nChannel2 + ") and TEMPLATEID=" + nSiteDetail));

		// a channel's outline and detail templates copied to another channel (synTemplates)
		int nOutline = id(save(s_nSiteId, "pubit_toutline", 1, "<html><TRS_CHANNEL FIELD=\"CHNLNAME\"/></html>"));
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel1), "TemplateId",
				String.valueOf(nOutline), "TemplateType", "1");
		int nChannel3 = PublishData.newChannel(s_nSiteId, "pubit_tchnl3");
		call("wcm6_template", "synTemplates", "ObjectType", "101", "ObjectId", String.valueOf(nChannel1), "ObjectIds",
				String.valueOf(nChannel3));
		assertEquals(nOutline + "," + nSiteDetail, DBManager.getDBManager().sqlExecuteStringQuery("select group_concat(TEMPLATEID "
				+ "order by TEMPLATETYPE) from WCMTEMPLATEEMPLOY where EMPLOYERTYPE=101 and EMPLOYERID=?", new int[] { nChannel3 }));

		// another outline template of the channel besides its default one (setOtherOutlineTemplates): two outline pages
		int nOther = id(save(s_nSiteId, "pubit_tother", 1, "<html><TRS_CHANNEL FIELD=\"CHNLDESC\"/></html>"));
		call("wcm6_template", "setOtherOutlineTemplates", "ObjectType", "101", "ObjectId", String.valueOf(nChannel3), "TemplateIds",
				String.valueOf(nOther));
		assertEquals(nOutline + "," + nOther, DBManager.getDBManager().sqlExecuteStringQuery("select group_concat(TEMPLATEID order by "
				+ "ISDEFAULT desc) from WCMTEMPLATEEMPLOY where TEMPLATETYPE=1 and EMPLOYERTYPE=101 and EMPLOYERID=?", new int[] { nChannel3 }));
	}

	@Test
	public void templateIdsGivenAgainKeepTheChannelsEmploys() throws Exception {
		int nChannel = PublishData.newChannel(s_nSiteId, "pubit_tidschnl");
		// a second template first, so that the template id differs from the employ row's id
		save(s_nSiteId, "pubit_tidsout0", 1, "<html><TRS_CHANNEL FIELD=\"CHNLNAME\"/></html>");
		int nOutline = id(save(s_nSiteId, "pubit_tidsout", 1, "<html><TRS_CHANNEL FIELD=\"CHNLNAME\"/></html>"));
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(nOutline), "TemplateType", "1");
		String sSQL = "select TEMPLATEEMPLOYID from WCMTEMPLATEEMPLOY where EMPLOYERTYPE=101 and EMPLOYERID=?";
		String sBefore = DBManager.getDBManager().sqlExecuteStringQuery(sSQL, new int[] { nChannel });
		// the template the channel already uses, given again: its employ row stays as it is
		new TemplateEmployerIdsMan(PublishElementFactory.makeElementFrom(Channel.findById(nChannel)),
				(TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr"), 1).dowithIds(String.valueOf(nOutline));
		assertEquals(sBefore, DBManager.getDBManager().sqlExecuteStringQuery(sSQL, new int[] { nChannel }));
	}

	@Test
	public void templatesAreExportedAndImportedIntoAnotherSite() throws Exception {
		int nId1 = id(save(s_nSiteId, "pubit_texp1", 1, "<html><head><title>exp1</title></head><TRS_CHANNEL FIELD=\"CHNLNAME\"/></html>"));
		int nId2 = id(save(s_nSiteId, "pubit_texp2", 2, "<html><h1>exp2</h1><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></html>"));
		String sFile = call("wcm6_template", "export", "HostType", "103", "HostId", String.valueOf(s_nSiteId), "ObjectIds",
				nId1 + "," + nId2);
		assertTrue(sFile, sFile.matches("ST\\d+\\.zip"));

		int nSite2 = newSite("pubit_tsite2");
		String sBody = call("wcm6_template", "importTemplates", "HostType", "103", "HostId", String.valueOf(nSite2),
				"ImportFile", sFile, "ImportMode", "1");
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		assertEquals(2, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMTEMPLATE where ROOTTYPE=103 and ROOTID="
				+ nSite2 + " and TEMPNAME in ('pubit_texp1', 'pubit_texp2')"));
		assertTrue(DBManager.getDBManager().sqlExecuteStringQuery("select TEMPTEXT from WCMTEMPLATE where ROOTID=? and TEMPNAME='pubit_texp2'",
				new int[] { nSite2 }).contains("<h1>exp2</h1>"));
		// the kind of each template comes from the archive's TemplateTypeInfos.xml
		assertEquals(2, DBManager.getDBManager().sqlExecuteIntQuery("select TEMPTYPE from WCMTEMPLATE where ROOTID=" + nSite2
				+ " and TEMPNAME='pubit_texp2'"));
	}

	@Test
	public void channelTemplatesAreNotCopiedByAUserWithoutRights() throws Exception {
		int nFrom = PublishData.newChannel(s_nSiteId, "pubit_tsynfrom"), nTo = PublishData.newChannel(s_nSiteId, "pubit_tsynto");
		int nOutline = id(save(s_nSiteId, "pubit_tsynout", 1, "<html><TRS_CHANNEL FIELD=\"CHNLNAME\"/></html>"));
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nFrom), "TemplateId",
				String.valueOf(nOutline), "TemplateType", "1");
		User plain = User.createNewInstance();
		plain.setName("pubit_tplain");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save();
		String sAdmin = s_sCookie, sBody;
		try {
			s_sCookie = s_oRunner.login("pubit_tplain");
			sBody = call("wcm6_template", "synTemplates", "ObjectType", "101", "ObjectId", String.valueOf(nFrom), "ObjectIds",
					String.valueOf(nTo));
		} finally {
			s_sCookie = sAdmin;
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMUSER where USERNAME='pubit_tplain'");
		}
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMTEMPLATEEMPLOY where EMPLOYERTYPE=101 and EMPLOYERID=" + nTo));
	}

	@Test
	public void templatePictureIsNotSetByAUserWithoutRights() throws Exception {
		int nId = id(save(s_nSiteId, "pubit_tpic", 1, "<html><TRS_CHANNEL FIELD=\"CHNLNAME\"/></html>"));
		assertEquals("<result>1</result>", call("wcm6_newchannel", "savepic", "tempId", String.valueOf(nId), "picName", "pubit_tpic.png"));
		User plain = User.createNewInstance();
		plain.setName("pubit_tpicplain");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save();
		String sAdmin = s_sCookie, sBody;
		try {
			s_sCookie = s_oRunner.login("pubit_tpicplain");
			sBody = call("wcm6_newchannel", "savepic", "tempId", String.valueOf(nId), "picName", "other.png");
		} finally {
			s_sCookie = sAdmin;
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMUSER where USERNAME='pubit_tpicplain'");
		}
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMTEMPLATE where TEMPID=" + nId
				+ " and ATTRIBUTE like '%pubit_tpic.png%'"));
	}

	@Test
	public void operatorsOfATemplateAndOfItsSiteAreAnswered() throws Exception {
		int nId = id(save(s_nSiteId, "pubit_topr", 1, "<html><TRS_CHANNEL FIELD=\"CHNLNAME\"/></html>"));
		String sBody = call("wcm6_template", "getOperators", "ObjectId", String.valueOf(nId));
		assertFalse(sBody, sBody.startsWith("<fault>"));
		sBody = call("wcm6_template", "getOperators", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(s_nSiteId));
		assertFalse(sBody, sBody.startsWith("<fault>"));
	}

	@Test
	public void missingCharsetIsFoundBesideAMetaWithoutHttpEquiv() throws Exception {
		String sBody = call("wcm6_template", "checkWCAG2TemplateText", "TemplateText", "<!DOCTYPE html><html lang=\"en\"><head>"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">"
				+ "<title>t</title></head><body><h1>t</h1></body></html>");
		assertTrue(sBody, sBody.contains("Charset"));
	}
}
