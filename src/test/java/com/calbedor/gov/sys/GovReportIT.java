package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.publish.PublishData;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Self-assessment reports through gov_wo: the shipped views of the reports and of their Word templates employed by
 * two channels (wcm61_metaview), which the administrator names in the seeded operation-centre settings ZPBGCHANNELID,
 * ZPBGTEMPLATECHANNELID, ZPBGTEMPLATEID (gov_config saveConfig), a FreeMarker template uploaded as a file; a report
 * saved (one without its site's name refused), listed in an xls sheet, then written as a Word document from the template.
 */
public class GovReportIT {
	/**
	 * The four settings blanked by clean(); start() sets only the first three, and the test sets
	 * GROUPPARENTID once the department groups exist.
	 */
	private static final String[] KEYS = { "ZPBGCHANNELID", "ZPBGTEMPLATECHANNELID", "ZPBGTEMPLATEID", "GROUPPARENTID" };

	/**
	 * Channel id of the reports' channel, which queryReport is asked for.
	 */
	private static int s_nReports;

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static String s_sTemplateFile;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		User admin = User.findByName("admin");
		ContextHelper.initContext(admin);
		// Runs before seeding too, so rows left by an interrupted run cannot add to the counts and
		// sheet rows asserted below.
		clean();
		int nSite = PublishData.newSite("govsysit_zpsite", "govsysit_zpsite");
		int nReports = s_nReports = PublishData.newChannel(nSite, "govsysit_zpbg");
		int nTemplates = PublishData.newChannel(nSite, "govsysit_zpmb");
		// View 701 serves the reports' channel and 702 the templates' channel; each call answers
		// "<null></null>" when it succeeds.
		for (int[] employ : new int[][] { { 701, nReports }, { 702, nTemplates } })
			assertEquals("<null></null>", WebAppRunner.read(s_oRunner.open("/center.do?ServiceId=wcm61_metaview&MethodName=setViewEmployerByChannel&ViewId="
					+ employ[0] + "&ChannelId=" + employ[1], s_sCookie)));
		// "7" must match the templateid given to the template record below and looked up with the
		// saved report.
		String[] values = { String.valueOf(nReports), String.valueOf(nTemplates), "7" };
		for (int i = 0; i < values.length; i++)
			setConfig(KEYS[i], values[i]);
		// the Word template: a FreeMarker text uploaded as a file, and its record in the templates' channel
		s_sTemplateFile = FilesMan.getFilesMan().getNextFileName("U0", "ftl");
		String sDir = FilesMan.getFilesMan().mapFilePath(s_sTemplateFile, 0);
		new java.io.File(sDir).mkdirs();
		// Placeholders use the report's upper-case field names. With dept1, site1 and 90 this
		// renders "<w:document>dept1 site1: 90</w:document>".
		CMyFile.writeFile(sDir + s_sTemplateFile, "<w:document>${DEPTNAME} ${WEBNAME}: ${SCORE}</w:document>", "UTF-8");
		MetaViewData data = new MetaViewData(MetaView.findById(702));
		data.setProperty("ChannelId", nTemplates);
		data.setProperty("DocTitle", "govsysit word template");
		data.setProperty("templateid", "7");
		// The template field holds the file name followed by a comma.
		data.setProperty("template", s_sTemplateFile + ",");
		data.save(admin);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Nothing was started if start() failed before the runner came up, so there is nothing to
		// clean or stop.
		if (s_oRunner != null) {
			clean();
			ContextHelper.clear();
			s_oRunner.stop();
		}
	}

	/** A seeded setting changed as the administrator does (gov_config saveConfig by its id). */
	private static void setConfig(String _sKey, String _sValue) throws Exception {
		int nId = DBManager.getDBManager().sqlExecuteIntQuery("select CONFIGID from WCMCONFIG where CKEY='" + _sKey + "'");
		String sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_config", "saveConfig", "CONFIGID", String.valueOf(nId), "CVALUE", _sValue);
		assertTrue(sBody, sBody.contains("\"CKEY\":\"" + _sKey + "\""));
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		// Blanks the settings instead of deleting them: setConfig finds each one by its seeded
		// CONFIGID.
		db.sqlExecuteUpdate("update WCMCONFIG set CVALUE='' where CKEY in ('" + String.join("','", KEYS) + "')");
		String sChannels = "(select CHANNELID from WCMCHANNEL where CHNLNAME like 'govsysit%')";
		// Rows that hang off the test channels are deleted before the channels, because the
		// subquery needs the channel rows.
		for (String sTable : new String[] { "WCMMetaTablezpbg", "WCMMetaTablezpmb", "XWCMMETAVIEWEMPLOYER" })
			db.sqlExecuteUpdate("delete from " + sTable + " where CHANNELID in " + sChannels);
		db.sqlExecuteUpdate("delete from WCMCHNLDOC where CHNLID in (select CHANNELID from WCMCHANNEL where CHNLNAME like 'govsysit%')");
		db.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCCHANNEL in (select CHANNELID from WCMCHANNEL where CHNLNAME like 'govsysit%')");
		db.sqlExecuteUpdate("delete from WCMCHANNEL where CHNLNAME like 'govsysit%'");
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like 'govsysit%'");
		db.sqlExecuteUpdate("delete from WCMGROUP where GNAME like 'govsysit_zp%'");
	}

	@Test
	public void aReportIsSavedAndWrittenAsWord() throws Exception {
		String sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_wo", "saveReport", "ObjectId", "0", "DocTitle", "govsysit report",
				"deptName", "dept1", "webName", "site1", "score", "90");
		assertTrue(sBody, sBody.contains("\"DEPTNAME\":\"dept1\""));
		DBManager db = DBManager.getDBManager();
		// ObjectId 0 makes a new record, so the report is found by its fields. templateid comes
		// from the ZPBGTEMPLATEID setting.
		int nReport = db.sqlExecuteIntQuery("select MetaDataId from WCMMetaTablezpbg where deptName='dept1' and webName='site1' and templateid='7'");
		assertEquals("已保存", db.sqlExecuteStringQuery("select sType from WCMMetaTablezpbg where MetaDataId=?", new int[] { nReport }));
		// a report without its site's name
		sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_wo", "saveReport", "ObjectId", "0", "deptName", "dept2", "webName", "");
		// Refused because webName is empty. Nothing is stored, as the two sheet rows below show.
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));

		// the reports listed in a sheet
		HttpURLConnection conn = s_oRunner.open("/gov/center.do?ServiceId=gov_wo&MethodName=exportOnField", s_sCookie);
		assertEquals(200, conn.getResponseCode());
		jxl.Sheet sheet = jxl.Workbook.getWorkbook(conn.getInputStream()).getSheet(0);
		// A header row plus the one saved report. The submitted report is made later.
		assertEquals(2, sheet.getRows());
		// jxl cells are addressed as (column, row). Row 1 is the first data row.
		assertEquals("govsysit report", sheet.getCell(0, 1).getContents());
		assertEquals("admin", sheet.getCell(1, 1).getContents());

		conn = s_oRunner.open("/gov/center.do?ServiceId=gov_wo&MethodName=generateOnWord&ObjectId=" + nReport, s_sCookie);
		assertEquals(200, conn.getResponseCode());
		assertTrue(conn.getContentType(), conn.getContentType().startsWith("application/msword"));
		sBody = WebAppRunner.read(conn);
		assertTrue(sBody, sBody.startsWith("<w:document>dept1 site1: 90</w:document>"));

		// a report submitted by the department govsysit_zpa; the committed and uncommitted lists (the departments are
		// the groups under GROUPPARENTID); the reports of a department queried in a time span
		GovSysSupport.call(s_oRunner, s_sCookie, "gov_group", "saveGroup", "GROUPID", "0", "GNAME", "govsysit_zpdepts");
		int nParent = db.sqlExecuteIntQuery("select GROUPID from WCMGROUP where GNAME='govsysit_zpdepts'");
		for (String sDept : new String[] { "govsysit_zpa", "govsysit_zpb" })
			GovSysSupport.call(s_oRunner, s_sCookie, "gov_group", "saveGroup", "GROUPID", "0", "GNAME", sDept, "PARENTID", String.valueOf(nParent));
		// Set after the groups exist. The departments counted as uncommitted are the groups under
		// this parent.
		setConfig("GROUPPARENTID", String.valueOf(nParent));
		sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_wo", "submitReport", "ObjectId", "0", "DocTitle", "govsysit report 2",
				"deptName", "govsysit_zpa", "webName", "site2", "score", "80");
		assertEquals("已提交", db.sqlExecuteStringQuery("select sType from WCMMetaTablezpbg where deptName='govsysit_zpa'", new int[0]));
		assertTrue(GovSysSupport.call(s_oRunner, s_sCookie, "gov_wo", "queryCommitDept").contains("\"DATA\":[{\"DEPTNAME\":\"govsysit_zpa\"}]"));
		assertTrue(GovSysSupport.call(s_oRunner, s_sCookie, "gov_wo", "queryCommitWeb").contains("\"DATA\":[{\"WEBNAME\":\"site2\"}]"));
		// govsysit_zpb is the only department under the parent that has not submitted.
		assertTrue(GovSysSupport.call(s_oRunner, s_sCookie, "gov_wo", "queryUnCommitDept").contains("\"DATA\":[{\"DEPTNAME\":\"govsysit_zpb\"}]"));
		sBody = GovSysSupport.call(s_oRunner, s_sCookie, "gov_wo", "queryReport", "ChannelId", String.valueOf(s_nReports), "SearchFields", "dept1",
				"StartCrtime", "2000-01-01", "EndCrtime", "2999-01-01");
		// The search for dept1 must not match the submitted govsysit_zpa report in the same
		// channel.
		assertTrue(sBody, sBody.contains("\"DEPTNAME\":\"dept1\"") && !sBody.contains("govsysit_zpa"));
	}
}
