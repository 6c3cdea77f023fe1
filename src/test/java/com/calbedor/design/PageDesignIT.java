package com.calbedor.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.components.wcm.advisor.Advisor;
import com.calbedor.publish.PublishData;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Page design through the service gateway as the administrator (layouts, masters, widgets, styles,
 * special topics, regions, advisors and filters). Names start with "pdit".
 */
public class PageDesignIT {
	/**
	 * One runner and session cookie serve every test; the rights tests swap the cookie and restore
	 * it.
	 */
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	/** The site that holds the specials' channels (SpecialMgr), made by the test as a row. */
	private static final String SPECIAL_SITE = "\u4e13\u9898\u5e93";

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// This context serves the model calls made directly, such as User.save and Advisor.insert.
		ContextHelper.initContext(User.findByName("admin"));
		// Cleaning first removes leftovers of a broken run, whose names would otherwise be refused
		// as duplicates.
		clean();
		// the styles' common folder of a deployment (under the TM folder): each page style gets its folder in it
		new File("target/wcmdata/template/style/style_common").mkdirs();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			ContextHelper.clear();
			s_oRunner.stop();
		}
	}

	/**
	 * Children go before parents throughout: parameters, instances, items, cells and options are
	 * found through their parents' names.
	 */
	static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("delete from XWCMLAYOUT where LAYOUTNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMMASTER where MNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMWIDGETINSTPARAMETER where WIDGETINSTID in (select WIDGETINSTANCEID from "
				+ "XWCMWIDGETINSTANCE where WIDGETID in (select WIDGETID from XWCMWIDGET where WNAME like 'pdit%'))");
		db.sqlExecuteUpdate("delete from XWCMWIDGETINSTANCE where WIDGETID in (select WIDGETID from XWCMWIDGET where WNAME like 'pdit%')");
		db.sqlExecuteUpdate("delete from XWCMWIDGETPARAMETER where WIDGETID in (select WIDGETID from XWCMWIDGET where WNAME like 'pdit%')");
		db.sqlExecuteUpdate("delete from XWCMWIDGET where WNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMSTYLEITEM where STYLEOBJID in (select PAGESTYLEID from XWCMPAGESTYLE where STYLENAME like 'pdit%')");
		db.sqlExecuteUpdate("delete from XWCMPAGESTYLE where STYLENAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMSPECIAL where SPECIALNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMCELLINFO where REGIONINFOID in (select REGIONINFOID from XWCMREGIONINFO where RNAME like 'pdit%')");
		db.sqlExecuteUpdate("delete from XWCMREGIONINFO where RNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMOPTION where OPTIONNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMOPTIONGROUP where OPTIONGROUPNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMSTEP where STEPNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMADVISOR where ADVISORNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMFILTEROPTION where OPTIONNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMFILTEROPTIONGROUP where OPTIONGROUPNAME like 'pdit%'");
		db.sqlExecuteUpdate("delete from XWCMFILTER where FILTERNAME like 'pdit%'");
		// Template employments and templates go before the channels they are found through, and
		// the channels before their site.
		db.sqlExecuteUpdate("delete from WCMTEMPLATEEMPLOY where EMPLOYERTYPE=101 and EMPLOYERID in (select CHANNELID from "
				+ "WCMCHANNEL where SITEID in (select SITEID from WCMWEBSITE where SITENAME='" + SPECIAL_SITE + "'))");
		db.sqlExecuteUpdate("delete from WCMTEMPLATE where FOLDERTYPE=101 and FOLDERID in (select CHANNELID from WCMCHANNEL where "
				+ "SITEID in (select SITEID from WCMWEBSITE where SITENAME='" + SPECIAL_SITE + "'))");
		db.sqlExecuteUpdate("delete from WCMCHANNEL where SITEID in (select SITEID from WCMWEBSITE where SITENAME='" + SPECIAL_SITE + "')");
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME='" + SPECIAL_SITE + "'");
		PublishData.clean();
		CMyFile.deleteDir(new File(PublishData.PUBLISH_ROOT + "pdit_specials").getAbsolutePath());
		// the styles' folders and CSS files
		for (String sDir : new String[] { "style_common", "style_css" }) {
			// listFiles answers null for a missing folder, which the loop allows.
			File[] dirs = new File("target/wcmdata/template/style/" + sDir).listFiles();
			for (int i = 0; dirs != null && i < dirs.length; i++) {
				if (dirs[i].getName().startsWith("pdit"))
					CMyFile.deleteDir(dirs[i].getAbsolutePath());
			}
		}
	}

	/**
	 * Parameters come in name/value pairs, and an odd last name is ignored. Only values are
	 * URL-encoded, so names must be plain.
	 */
	static String call(String _sService, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("ServiceId=" + _sService + "&MethodName=" + _sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = s_oRunner.open("/center.do", s_sCookie);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		conn.getOutputStream().write(sb.toString().getBytes("UTF-8"));
		// Faults also answer 200, with a <fault> body, so callers test the body.
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	/**
	 * The body must be exactly <result>digits</result>: "<result>42</result>" gives 42. A negative
	 * number or other text fails.
	 */
	static int id(String _sBody) {
		assertTrue(_sBody, _sBody.matches("<result>\\d+</result>"));
		return Integer.parseInt(_sBody.replaceAll("\\D", ""));
	}

	/**
	 * This answers the first column of the first row, so it also reads single values such as
	 * HOSTID.
	 */
	static int count(String _sSql, Object... _params) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSql, java.util.Arrays.asList(_params));
	}

	/** A zip of one file among the uploaded files (U0); answers its file name. */
	static String zip(String _sEntry, String _sText) throws Exception {
		// The zip is made among the uploads, and the service is given only its name.
		String sZip = FilesMan.getFilesMan().getNextFileName("U0", "zip", null, true);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(sZip))) {
			out.putNextEntry(new ZipEntry(_sEntry));
			out.write(_sText.getBytes("UTF-8"));
			out.closeEntry();
		}
		return new File(sZip).getName();
	}

	/** Layouts and masters made, listed and deleted; a layout whose ratio does not fit its columns refused. */
	@Test
	public void layoutsAndMastersAreMadeListedAndDeleted() throws Exception {
		// Ratio 1:2 has two parts for two columns. The second layout has three parts, one of them
		// a star.
		int nL1 = id(call("wcm61_layout", "save", "ObjectId", "0", "LayoutName", "pdit_l1", "Columns", "2", "RatioType", "1",
				"Ratio", "1:2"));
		int nL2 = id(call("wcm61_layout", "save", "ObjectId", "0", "LayoutName", "pdit_l2", "Columns", "3", "RatioType", "2",
				"Ratio", "1:*:1"));
		// Three columns with a two-part ratio must be refused with the service's layout-check
		// message.
		String sBody = call("wcm61_layout", "save", "ObjectId", "0", "LayoutName", "pdit_l3", "Columns", "3", "RatioType", "1",
				"Ratio", "1:2");
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("校验布局信息时出现错误"));
		sBody = call("wcm61_layout", "query");
		assertTrue(sBody, sBody.contains("pdit_l1") && sBody.contains("pdit_l2") && !sBody.contains("pdit_l3"));
		// Saving fills HTMLCONTENT for both stored layouts.
		assertEquals(2, count("select count(*) from XWCMLAYOUT where LAYOUTNAME like ? and HTMLCONTENT is not null", "pdit_l%"));

		// masters from uploaded zips: the page file must hold the resources tag in its head
		String sHead = "<html><head><TRS_TagCreator tag=\"TRS_Resources\"/></head><body>";
		int nM1 = id(call("wcm61_master", "save", "ObjectId", "0", "MName", "pdit_m1", "MDesc", "one", "MasterType", "1",
				"FileName", zip("index.html", sHead + "home</body></html>")));
		int nM2 = id(call("wcm61_master", "save", "ObjectId", "0", "MName", "pdit_m2", "MDesc", "two", "MasterType", "2",
				"FileName", zip("detail.html", sHead + "detail</body></html>")));
		// This head lacks the resources tag, so the fault names the page file.
		sBody = call("wcm61_master", "save", "ObjectId", "0", "MName", "pdit_m3", "MasterType", "1", "FileName",
				zip("index.html", "<html><body>no head</body></html>"));
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("index.html"));
		sBody = call("wcm61_master", "query");
		assertTrue(sBody, sBody.contains("pdit_m1") && sBody.contains("pdit_m2"));
		assertEquals(1, count("select count(*) from XWCMMASTER where MASTERID=? and MASTERTYPE=2", nM2));

		call("wcm61_layout", "delete", "ObjectIds", nL1 + "," + nL2);
		call("wcm61_master", "delete", "ObjectIds", nM1 + "," + nM2);
		assertEquals(0, count("select count(*) from XWCMLAYOUT where LAYOUTNAME like ?", "pdit%"));
		assertEquals(0, count("select count(*) from XWCMMASTER where MNAME like ?", "pdit%"));
	}

	/**
	 * The visual designer (with the widgets and widget parameters): a widget with a parameter, placed in a channel's template
	 * through the designer with its own value; the published page of the channel shows the widget with that value.
	 */
	@Test
	public void widgetPlacedInATemplateShowsOnThePublishedPage() throws Exception {
		int nW1 = id(call("wcm61_widget", "save", "ObjectId", "0", "WName", "pdit_w1", "WDesc", "a box",
				"WidgetContent", "<div class=\"pdw\">pdit box of [TITLE]</div>"));
		id(call("wcm61_widget", "save", "ObjectId", "0", "WName", "pdit_w2", "WidgetContent", "<p>two</p>"));
		// the $[WSTYLEID] put after trs-res lies where $[CSTYLEID] goes after p_w_body_bg
		id(call("wcm61_widget", "save", "ObjectId", "0", "WName", "pdit_w3", "WidgetContent", "<div class=\"trs-res p_w_body_bg\">three</div>"));
		// A widget name that is already used is refused, and the fault names it.
		String sBody = call("wcm61_widget", "save", "ObjectId", "0", "WName", "pdit_w1", "WidgetContent", "<p>again</p>");
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("pdit_w1"));
		// The default "nothing" is overridden by the instance's own value below.
		int nParam = id(call("wcm6_widgetparameter", "save", "ObjectId", "0", "WidgetId", String.valueOf(nW1),
				"WidgetParamName", "TITLE", "WidgetParamDesc", "title", "WidgetParamType", "1", "DefaultValue", "nothing"));
		sBody = call("wcm6_widgetparameter", "query", "WidgetId", String.valueOf(nW1));
		assertTrue(sBody, sBody.contains("TITLE"));
		sBody = call("wcm61_widget", "query");
		assertTrue(sBody, sBody.contains("pdit_w1") && sBody.contains("pdit_w2"));

		int nSite = PublishData.newSite("pubit_pdsite", "pubit_pdsite");
		int nChannel = PublishData.newChannel(nSite, "pubit_pdnews");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(nSite), "DATAPATH",
				"pubit_pdsite", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html", "PAGEENCODING", "UTF-8");
		call("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "news",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		int nTemplate = id(call("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(nSite),
				"TempName", "pubit_pdpage", "TempType", "1", "OutputFileName", "index", "TempExt", "html", "TempText",
				"<html><body>empty</body></html>"));
		call("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
				String.valueOf(nTemplate), "TemplateType", "1");

		// the designer: an instance of the widget in the template, its parameter, the page saved with its place
		int nInst = id(call("wcm6_visualtemplate", "saveWidgetInstance", "WidgetId", String.valueOf(nW1), "TemplateId",
				String.valueOf(nTemplate)));
		id(call("wcm6_visualtemplate", "saveWidgetInstParameters", "widgetInstanceId", String.valueOf(nInst), "TITLE",
				"pdit news"));
		assertEquals(1, count("select count(*) from XWCMWIDGETINSTPARAMETER where WIDGETINSTID=? and PARAMVALUE=?", nInst,
				"pdit news"));
		// The marker @!@--id--@!@ places the instance. The saved text gets a TRS_Widget tag with
		// the parameter already filled in.
		id(call("wcm6_visualtemplate", "saveToTemplate", "templateId", String.valueOf(nTemplate), "html",
				"<html><head><title>t</title></head><body><h1>page</h1><div class=\"w\">@!@--" + nInst + "--@!@</div></body></html>"));
		String sText = DBManager.getDBManager().sqlExecuteStringQuery("select TEMPTEXT from WCMTEMPLATE where TEMPID=?",
				new int[] { nTemplate });
		assertTrue(sText, sText.contains("<TRS_Widget id='" + nInst + "'>") && sText.contains("pdit box of pdit news"));

		sBody = call("wcm6_publish", "publish", "ObjectType", "101", "ObjectIds", String.valueOf(nChannel), "PublishType", "1");
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		File fIndex = new File(PublishData.PUBLISH_ROOT + "pubit_pdsite/news/index.html");
		// The page is polled up to 100 times 200 ms, since the file can appear after the publish
		// call answers.
		for (int i = 0; i < 100 && !(fIndex.isFile() && CMyFile.readFile(fIndex.getPath()).contains("pdit box")); i++)
			Thread.sleep(200);
		String sPage = CMyFile.readFile(fIndex.getPath());
		assertTrue(sPage, sPage.contains("<h1>page</h1>") && sPage.contains("pdit box of pdit news"));

		call("wcm6_widgetparameter", "delete", "ObjectIds", String.valueOf(nParam));
		assertEquals(0, count("select count(*) from XWCMWIDGETPARAMETER where WIDGETPARAMETERID=?", nParam));
	}

	/** Page styles made, one exported to a zip and imported again under its name; an import of no file refused. */
	@Test
	public void pageStyleIsExportedAndImported() throws Exception {
		int nS1 = id(call("wcm61_pagestyle", "save", "ObjectId", "0", "StyleName", "pdit_s1", "StyleDesc", "style one"));
		int nS2 = id(call("wcm61_pagestyle", "save", "ObjectId", "0", "StyleName", "pdit_s2", "StyleDesc", "style two"));
		String sBody = call("wcm61_pagestyle", "query");
		assertTrue(sBody, sBody.contains("pdit_s1") && sBody.contains("pdit_s2"));
		assertEquals(1, count("select count(*) from XWCMSTYLEITEM where STYLEOBJID=? and CLASSNAME=?", nS1, "template_box_width"));

		// a picture of the style in its folder, as an upload puts it there; the export packs the folder
		String sDir = call("wcm61_pagestyle", "findStyleImageDir", "ObjectId", String.valueOf(nS1));
		assertTrue(sDir, sDir.contains("pdit_s1"));
		// The tags are stripped, leaving the folder path.
		sDir = sDir.replaceAll("</?result>", "");
		Files.write(Paths.get(sDir, "pdit_bg.css"), "body{color:red}".getBytes("UTF-8"));
		String sZip = call("wcm61_pagestyle", "exportPageStyleZip", "ObjectIds", String.valueOf(nS1));
		assertTrue(sZip, sZip.matches("<result>[^<]+\\.zip</result>"));
		// "<result>" is 8 characters and "</result>" is 9, leaving the bare file name.
		sZip = sZip.substring(8, sZip.length() - 9);
		// mapFilePath gives the folder that holds the exported zip.
		assertTrue(sZip, new File(FilesMan.getFilesMan().mapFilePath(sZip, 0), sZip).isFile());
		sBody = call("wcm61_pagestyle", "checkExistPageStyle", "PageStyleZipFile", sZip);
		assertTrue(sBody, sBody.contains("pdit_s1"));

		// The style is deleted so the import must make it again from the zip, with its description
		// and its CSS file.
		call("wcm61_pagestyle", "delete", "ObjectIds", String.valueOf(nS1));
		assertEquals(0, count("select count(*) from XWCMPAGESTYLE where STYLENAME=?", "pdit_s1"));
		sBody = call("wcm61_pagestyle", "importPageStyleZip", "PageStyleZipFile", sZip);
		assertFalse(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, count("select count(*) from XWCMPAGESTYLE where STYLENAME=? and STYLEDESC=?", "pdit_s1", "style one"));
		assertTrue(new File(sDir, "pdit_bg.css").isFile());
		// With no file given, the fault text mentions null.
		sBody = call("wcm61_pagestyle", "importPageStyleZip");
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("null"));
	}

	/** A content style copied into its own page style (mode 1, same flag): the original keeps its items and the copy gets them. */
	@Test
	public void contentStyleIsCopiedWithinItsPageStyle() throws Exception {
		int nPage = id(call("wcm61_pagestyle", "save", "ObjectId", "0", "StyleName", "pdit_cs", "StyleDesc", "content page"));
		int nStyle = id(call("wcm61_contentstyle", "save", "ObjectId", "0", "PageStyleId", String.valueOf(nPage), "StyleName", "pdit_box", "StyleDesc",
				"pdit box", "CssFlag", "f00", "Template", "pdit_box.html", "CustomStyle", ".pdit{color:red}", "StyleItemXML",
				"<OBJECTS><OBJECT ID=\"0\" CLASSNAME=\"pdit_color\" CLASSVALUE=\"#123456\"/></OBJECTS>"));
		try {
			// The copy goes into the source's own page style. The source keeps its item, so the
			// page style ends with two.
			String sBody = call("wcm61_contentstyle", "copy", "SourceContentStyleId", String.valueOf(nStyle), "TargetPageStyleIds", String.valueOf(nPage));
			assertFalse(sBody, sBody.startsWith("<fault>"));
			assertEquals(1, count("select count(*) from XWCMSTYLEITEM where STYLEOBJID=? and CLASSNAME=?", nStyle, "pdit_color"));
			assertEquals(2, count("select count(*) from XWCMCONTENTSTYLE c, XWCMSTYLEITEM i where c.PAGESTYLEID=? and i.STYLEOBJID=c.CONTENTSTYLEID and "
					+ "i.CLASSNAME=?", nPage, "pdit_color"));
		} finally {
			// clean() does not touch content styles, so this test removes its own.
			DBManager.getDBManager().sqlExecuteUpdate("delete from XWCMSTYLEITEM where CLASSNAME='pdit_color'");
			DBManager.getDBManager().sqlExecuteUpdate("delete from XWCMCONTENTSTYLE where STYLENAME like 'pdit%'");
		}
	}

	/**
	 * Special topics made on a master and a page style: each gets its channel in the specials' site with the
	 * templates made from the master, listed by queryForSpecial; a channel added to a special (saveForSpecial); a
	 * second special of the same name refused.
	 */
	@Test
	public void specialIsMadeWithItsChannelAndTemplates() throws Exception {
		// The head names the page style made below, and the special is saved with that same style
		// name.
		String sHead = "<html><head><TRS_TagCreator tag=\"TRS_Resources\"/><TRS_TagCreator tag=\"TRS_PAGESTYLE\" NAME=\"pdit_ss\"/></head><body>";
		int nMaster = id(call("wcm61_master", "save", "ObjectId", "0", "MName", "pdit_sm", "MasterType", "1", "FileName",
				zip("index.html", sHead + "special home</body></html>")));
		int nStyle = id(call("wcm61_pagestyle", "save", "ObjectId", "0", "StyleName", "pdit_ss", "StyleDesc", "special style"));
		int nSite = PublishData.newSite(SPECIAL_SITE, "pdit_specials");

		// Only the first entry of MasterIds names a master.
		int nSp1 = id(call("wcm6_special", "save", "ObjectId", "0", "SpecialName", "pdit_sp1", "SpecialDesc", "one", "MasterIds",
				nMaster + ",0,0", "StyleName", "pdit_ss"));
		int nSp2 = id(call("wcm6_special", "save", "ObjectId", "0", "SpecialName", "pdit_sp2", "MasterIds", nMaster + ",0,0",
				"StyleName", "pdit_ss"));
		// An unknown style name is refused, and no special row is left.
		String sNoStyle = call("wcm6_special", "save", "ObjectId", "0", "SpecialName", "pdit_sp3", "MasterIds", nMaster + ",0,0",
				"StyleName", "pdit_nostyle");
		assertTrue(sNoStyle, sNoStyle.startsWith("<fault>"));
		assertEquals(0, count("select count(*) from XWCMSPECIAL where SPECIALNAME=?", "pdit_sp3"));
		String sBody = call("wcm6_special", "save", "ObjectId", "0", "SpecialName", "pdit_sp1", "MasterIds", nMaster + ",0,0",
				"StyleName", "pdit_ss");
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("pdit_sp1"));
		sBody = call("wcm6_special", "query");
		assertTrue(sBody, sBody.contains("pdit_sp1") && sBody.contains("pdit_sp2"));

		// 101 is the type this class uses for channels throughout; count() reads the special's
		// channel id.
		int nHost = count("select HOSTID from XWCMSPECIAL where SPECIALID=? and HOSTTYPE=101", nSp1);
		assertEquals(1, count("select count(*) from WCMCHANNEL where CHANNELID=? and SITEID=?", nHost, nSite));
		assertTrue(count("select count(*) from WCMTEMPLATE where FOLDERTYPE=101 and FOLDERID=?", nHost) > 0);
		sBody = call("wcm6_template", "queryForSpecial", "HostType", "101", "HostId", String.valueOf(nHost));
		assertTrue(sBody, !sBody.startsWith("<fault>") && sBody.contains("TEMPID"));

		sBody = call("wcm6_channel", "saveForSpecial", "ObjectId", "0", "PARENTID", String.valueOf(nHost), "SiteId",
				String.valueOf(nSite), "CHNLNAME", "pdit_spchild", "CHNLDESC", "pdit_spchild", "SPECIALID", String.valueOf(nSp1));
		int nChild = id(sBody);
		assertEquals(1, count("select count(*) from WCMCHANNEL where CHANNELID=? and PARENTID=?", nChild, nHost));

		// a colour of the style saved; the special's channel published, its page linking the layouts' CSS where the
		// resources tag copies it and the style's CSS, which holds the colour
		id(call("wcm61_pagestyle", "saveBaseStyle", "ObjectId", String.valueOf(nStyle), "StyleItemXML",
				"<OBJECTS><OBJECT ID=\"0\" CLASSNAME=\"body_bgcolor\" CLASSVALUE=\"#1a2b3c\"/></OBJECTS>"));
		call("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(nSite), "DATAPATH",
				"pdit_specials", "ROOTDOMAIN", "http://127.0.0.1/pdit_specials", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		sBody = call("wcm6_publish", "publish", "ObjectType", "101", "ObjectIds", String.valueOf(nHost), "PublishType", "2");
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		// The special's page lies in a folder named after its channel id.
		File fPage = new File(PublishData.PUBLISH_ROOT + "pdit_specials/" + nHost + "/index.html");
		for (int i = 0; i < 100 && !fPage.isFile(); i++)
			Thread.sleep(200);
		String sPage = CMyFile.readFile(fPage.getPath());
		// default.css is linked under ROOTDOMAIN's path; the style's CSS is linked relative to the
		// page.
		assertTrue(sPage, sPage.contains("/pdit_specials/images/resources/default.css\"") && sPage.contains("./style_css/pdit_ss.css"));
		assertTrue(new File(PublishData.PUBLISH_ROOT + "pdit_specials/images/resources/default.css").isFile());
		sBody = CMyFile.readFile(new File(fPage.getParentFile(), "style_css/pdit_ss.css").getPath());
		assertTrue(sBody, sBody.contains("background-color: #1a2b3c;"));

		// a special put into the recycle bin with its channel
		int nHost2 = count("select HOSTID from XWCMSPECIAL where SPECIALID=?", nSp2);
		sBody = call("wcm6_special", "delete", "ObjectIds", String.valueOf(nSp2));
		assertFalse(sBody, sBody.startsWith("<fault>"));
		// STATUS -1 puts the special in the recycle bin; its channel no longer has a status of 0
		// or more.
		assertEquals(1, count("select count(*) from XWCMSPECIAL where SPECIALID=? and STATUS=-1", nSp2));
		assertEquals(0, count("select count(*) from WCMCHANNEL where CHANNELID=? and STATUS>=0", nHost2));
	}

	/**
	 * A region of a channel with cells bound to channels (saveCells), listed; a region of the same name refused.
	 * An advisor of the channel (made as an object: its provider only edits it) and a filter of the channel saved through
	 * the gateway get their steps, option groups and options; a filter saved without its channel refused.
	 */
	@Test
	public void regionCellsAdvisorAndFilterAreMade() throws Exception {
		int nSite = PublishData.newSite("pubit_pdrsite", "pubit_pdrsite");
		int nChannel = PublishData.newChannel(nSite, "pubit_pdrnews");
		int nOther = PublishData.newChannel(nSite, "pubit_pdrsports");
		int nRegion = id(call("wcm6_regioninfo", "save", "ObjectId", "0", "ChannelId", String.valueOf(nChannel), "WebSiteId",
				String.valueOf(nSite), "RName", "pdit_r1", "RowNumber", "1", "CellNum", "2", "Width", "600"));
		String sBody = call("wcm6_regioninfo", "save", "ObjectId", "0", "ChannelId", String.valueOf(nChannel), "WebSiteId",
				String.valueOf(nSite), "RName", "pdit_r1");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		int nDoc1 = PublishData.newDocument(nChannel, "pubit pd news", "news").getId();
		int nDoc2 = PublishData.newDocument(nOther, "pubit pd sports", "sports").getId();
		sBody = call("wcm6_cellinfo", "saveCells", "RegionInfoId", String.valueOf(nRegion), "CellsXML",
				"<OBJECTS><OBJECT ID=\"0\" ROWINDEX=\"1\" CELLINDEX=\"1\" CHNLID=\"" + nChannel + "\" DOCID=\"" + nDoc1
						+ "\" DOCTITLE=\"pdit news\"/><OBJECT ID=\"0\" ROWINDEX=\"1\" CELLINDEX=\"2\" CHNLID=\"" + nOther
						+ "\" DOCID=\"" + nDoc2 + "\" DOCTITLE=\"pdit sports\"/></OBJECTS>");
		assertFalse(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, count("select count(*) from XWCMCELLINFO where REGIONINFOID=? and CHNLID=? and CELLINDEX=2", nRegion, nOther));
		sBody = call("wcm6_cellinfo", "query", "RegionInfoId", String.valueOf(nRegion));
		assertTrue(sBody, sBody.contains("pdit news") && sBody.contains("pdit sports"));

		// The advisor is inserted as the context's login user, the administrator set in start().
		Advisor advisor = new Advisor();
		advisor.setAdvisorName("pdit_a1");
		advisor.setViewName("pdit_view");
		advisor.setChannelId(nChannel);
		advisor.insert(ContextHelper.getLoginUser());
		int nStep = id(call("wcm6_advisorcenter", "saveStep", "ObjectId", "0", "AdvisorId", String.valueOf(advisor.getId()),
				"StepName", "pdit_step", "IsMultiSelect", "0", "AOrder", "1"));
		int nGroup = id(call("wcm6_advisorcenter", "saveOptionGroup", "ObjectId", "0", "StepId", String.valueOf(nStep),
				"OptionGroupName", "pdit_ag"));
		id(call("wcm6_advisorcenter", "saveOption", "ObjectId", "0", "GroupId", String.valueOf(nGroup), "StepId",
				String.valueOf(nStep), "OptionName", "pdit_ao1"));
		id(call("wcm6_advisorcenter", "saveOption", "ObjectId", "0", "GroupId", String.valueOf(nGroup), "StepId",
				String.valueOf(nStep), "OptionName", "pdit_ao2"));
		sBody = call("wcm6_advisorcenter", "queryOptionsByGroup", "ObjectId", String.valueOf(nGroup));
		assertTrue(sBody, sBody.contains("pdit_ao1") && sBody.contains("pdit_ao2"));
		assertEquals(1, count("select count(*) from XWCMOPTIONGROUP where OPTIONGROUPID=? and STEPID=?", nGroup, nStep));

		int nFilter = id(call("wcm6_filtercenter", "saveFilter", "ObjectId", "0", "ChannelId", String.valueOf(nChannel), "FilterName",
				"pdit_f1", "ViewName", "pdit_view"));
		assertEquals(1, count("select count(*) from XWCMFILTER where FILTERID=? and CHANNELID=?", nFilter, nChannel));
		// Without ChannelId the filter is refused.
		sBody = call("wcm6_filtercenter", "saveFilter", "ObjectId", "0", "FilterName", "pdit_f2");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		int nFGroup = id(call("wcm6_filtercenter", "saveFilterOptionGroup", "ObjectId", "0", "FilterId",
				String.valueOf(nFilter), "OptionGroupName", "pdit_fg", "FOrder", "1"));
		id(call("wcm6_filtercenter", "saveFilterOption", "ObjectId", "0", "GroupId", String.valueOf(nFGroup), "OptionName",
				"pdit_fo1", "FOrder", "1"));
		sBody = call("wcm6_filtercenter", "queryFilterOptionsByGroup", "ObjectId", String.valueOf(nFGroup));
		assertTrue(sBody, sBody.contains("pdit_fo1"));
		assertEquals(1, count("select count(*) from XWCMFILTEROPTIONGROUP where FILTEROPTIONGROUPID=? and FILTERID=?", nFGroup,
				nFilter));
	}

	/** A user with the edit right on one channel cannot rename or move an option group of another channel's filter by naming his own filter. */
	@Test
	public void filterGroupOfAnotherChannelIsNotChangedThroughOwnFilter() throws Exception {
		int nSite = PublishData.newSite("pubit_pdfsite", "pubit_pdfsite");
		int nOwn = PublishData.newChannel(nSite, "pubit_pdfown"), nOther = PublishData.newChannel(nSite, "pubit_pdfother");
		int nOwnFilter = id(call("wcm6_filtercenter", "saveFilter", "ObjectId", "0", "ChannelId", "" + nOwn, "FilterName", "pdit_ff1", "ViewName", "pdit_view"));
		int nOtherFilter = id(call("wcm6_filtercenter", "saveFilter", "ObjectId", "0", "ChannelId", "" + nOther, "FilterName", "pdit_ff2", "ViewName", "pdit_view"));
		int nGroup = id(call("wcm6_filtercenter", "saveFilterOptionGroup", "ObjectId", "0", "FilterId", "" + nOtherFilter, "OptionGroupName", "pdit_ffg", "FOrder", "1"));
		User plain = User.createNewInstance();
		plain.setName("pdit_fplain");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save();
		// The rights string has 64 places, all 0 except the one set below.
		char[] bits = new char[64];
		java.util.Arrays.fill(bits, '0');
		bits[13] = '1'; // the edit right on his own channel only
		call("wcm6_auth", "saveOperatorRights", "OperatorType", "204", "OperatorId", "" + plain.getId(), "RightsXML", "<WCMRIGHTS><WCMRIGHT><PROPERTIES><RIGHTID>0</RIGHTID><OBJTYPE>101</OBJTYPE><OBJID>"
				+ nOwn + "</OBJID><RIGHTVALUE>" + new String(bits) + "</RIGHTVALUE></PROPERTIES></WCMRIGHT></WCMRIGHTS>");
		// The administrator's cookie is kept and restored in finally, so later calls and cleanup
		// run as the administrator.
		String sAdmin = s_sCookie;
		try {
			s_sCookie = s_oRunner.login("pdit_fplain");
			// The answer is not checked; what counts is the row asserted below.
			call("wcm6_filtercenter", "saveFilterOptionGroup", "ObjectId", "" + nGroup, "FilterId", "" + nOwnFilter, "OptionGroupName", "pdit_ffg2");
		} finally {
			s_sCookie = sAdmin;
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMRIGHT where OPRTYPE=204 and OPRID=" + plain.getId());
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMUSER where USERNAME='pdit_fplain'");
		}
		// The group must still belong to the other channel's filter and keep its old name.
		assertEquals(1, count("select count(*) from XWCMFILTEROPTIONGROUP where FILTEROPTIONGROUPID=? and FILTERID=? and OPTIONGROUPNAME='pdit_ffg'", nGroup, nOtherFilter));
	}

	/** A visual template without widget instances copied to a channel: the channel gets the copy as its outline template. */
	@Test
	public void visualTemplateIsCopiedToAChannel() throws Exception {
		int nSite = PublishData.newSite("pubit_cvsite", "pubit_cvsite");
		int nChannel = PublishData.newChannel(nSite, "pubit_cvnews");
		int nTemplate = id(call("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(nSite),
				"TempName", "pubit_cvpage", "TempType", "1", "OutputFileName", "index", "TempExt", "html", "Visual", "1", "TempText",
				"<html><body>pdit visual page</body></html>"));
		String sBody = call("wcm6_visualtemplate", "copyVisualTemplate", "TemplateId", String.valueOf(nTemplate), "ToChannelIds",
				String.valueOf(nChannel));
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		// The copy lies in the channel's own folder, and the channel employs it with TEMPLATETYPE
		// 1.
		assertEquals(1, count("select count(*) from WCMTEMPLATE where FOLDERTYPE=101 and FOLDERID=? and TEMPTEXT like ?", nChannel,
				"%pdit visual page%"));
		assertEquals(1, count("select count(*) from WCMTEMPLATEEMPLOY e, WCMTEMPLATE t where e.TEMPLATEID=t.TEMPID and "
				+ "e.EMPLOYERTYPE=101 and e.EMPLOYERID=? and e.TEMPLATETYPE=1 and t.FOLDERTYPE=101 and t.FOLDERID=?", nChannel, nChannel));
	}

	/** A user without rights on a template's site cannot overwrite its text through the designer (saveToTemplate). */
	@Test
	public void templateIsNotOverwrittenByTheDesignerWithoutRight() throws Exception {
		int nSite = PublishData.newSite("pubit_pdsite2", "pubit_pdsite2");
		int nTemplate = id(call("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(nSite),
				"TempName", "pubit_pdpage2", "TempType", "1", "OutputFileName", "index", "TempExt", "html", "TempText",
				"<html><body>kept</body></html>"));
		User plain = User.createNewInstance();
		plain.setName("pdit_plain");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save();
		try {
			// This uses its own connection rather than call(), which would send the shared cookie
			// and assert a 200 answer.
			HttpURLConnection conn = s_oRunner.open("/center.do", s_oRunner.login("pdit_plain"));
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.getOutputStream().write(("ServiceId=wcm6_visualtemplate&MethodName=saveToTemplate&templateId=" + nTemplate + "&html="
					+ URLEncoder.encode("<html><body>changed</body></html>", "UTF-8")).getBytes("UTF-8"));
			String sBody = WebAppRunner.read(conn);
			assertTrue(sBody, sBody.startsWith("<fault>"));
			String sText = DBManager.getDBManager().sqlExecuteStringQuery("select TEMPTEXT from WCMTEMPLATE where TEMPID=?",
					new int[] { nTemplate });
			assertTrue(sText, sText.contains("kept") && !sText.contains("changed"));
		} finally {
			// Only the user goes here; the template is left in place.
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMUSER where USERNAME='pdit_plain'");
		}
	}
}
