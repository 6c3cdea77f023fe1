package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.idm.standin.IdsStandInServer;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.Base64Util;
import com.calbedor.web.WebAppRunner;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Site admin through gov_site: a new site refused by the licence check (no registration key here); two sites made
 * in the table saved (once refused without its templates), listed and found; removing them asks the identity server (its
 * stand-in at ids.server.url) for the caller's password: a wrong one is refused, the right one sends the site to the
 * recycle bin, from where it is restored, and erased.
 */
public class GovSiteIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static IdsStandInServer s_oIds;

	@BeforeClass
	public static void start() throws Exception {
		s_oIds = GovSysSupport.startIds();
		s_oIds.addUser("admin", "Adm123456!", new Properties());
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		GovSysSupport.clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		GovSysSupport.clean();
		if (s_oRunner != null)
			s_oRunner.stop();
		s_oIds.stop();
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, "gov_site", _sMethod, _params);
	}

	@Test
	public void sitesAreSavedRemovedWithThePasswordRestoredAndErased() throws Exception {
		DBManager db = DBManager.getDBManager();
		// a new site is refused by the licence check; two made in the table are edited
		String sBody = call("saveSite", "SITEID", "0", "SITENAME", "govsysit_new", "DATAPATH", "govsysit_new", "MediaType", "1", "OUTLINETEMPLATE", "0", "CHNLOUTLINETEMP", "0", "DETAILTEMPLATE", "0");
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMWEBSITE where SITENAME='govsysit_new'"));
		int nSite1 = GovSysSupport.makeSite("govsysit_site1");
		int nSite2 = GovSysSupport.makeSite("govsysit_site2");
		sBody = call("saveSite", "SITEID", String.valueOf(nSite1), "SITEDESC", "Site one", "DATAPATH", "govsysit_site1", "MediaType", "1");
		// Without OUTLINETEMPLATE, CHNLOUTLINETEMP and DETAILTEMPLATE the save is refused and
		// names the first missing parameter.
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false") && sBody.contains("No param outlinetemplate"));
		sBody = call("saveSite", "SITEID", String.valueOf(nSite1), "SITEDESC", "Site one", "DATAPATH", "govsysit_site1", "MediaType", "1", "OUTLINETEMPLATE", "0", "CHNLOUTLINETEMP", "0", "DETAILTEMPLATE", "0");
		assertTrue(sBody, sBody.contains("\"SITEDESC\":\"Site one\""));
		assertEquals("Site one", db.sqlExecuteStringQuery("select SITEDESC from WCMWEBSITE where SITEID=?", new int[] { nSite1 }));
		sBody = call("querySites", "MediaType", "1");
		assertTrue(sBody, sBody.contains("\"SITENAME\":\"govsysit_site1\"") && sBody.contains("\"SITENAME\":\"govsysit_site2\""));
		assertTrue(call("findSiteById", "SITEID", String.valueOf(nSite2)).contains("\"SITEID\":\"" + nSite2 + "\""));

		// removing asks the identity server for the caller's password
		sBody = call("removeSites", "SITEIDS", String.valueOf(nSite1), "PASSWORD", Base64Util.encode("wrong"));
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));
		assertEquals(0, db.sqlExecuteIntQuery("select STATUS from WCMWEBSITE where SITEID=" + nSite1));
		sBody = call("removeSites", "SITEIDS", String.valueOf(nSite1), "PASSWORD", Base64Util.encode("Adm123456!"));
		// STATUS -1 marks a site in the recycle bin, and restoring brings it back to 0.
		assertEquals(-1, db.sqlExecuteIntQuery("select STATUS from WCMWEBSITE where SITEID=" + nSite1));
		assertTrue(call("querySitesInRecycleBin", "MediaType", "1").contains("govsysit_site1"));
		call("restoreSites", "SITEIDS", String.valueOf(nSite1), "PASSWORD", Base64Util.encode("Adm123456!"));
		assertEquals(0, db.sqlExecuteIntQuery("select STATUS from WCMWEBSITE where SITEID=" + nSite1));
		// Site2 is sent to the bin first, then erased with the same password. Erasing deletes its
		// row.
		call("removeSites", "SITEIDS", String.valueOf(nSite2), "PASSWORD", Base64Util.encode("Adm123456!"));
		sBody = call("eraseSites", "SITEIDS", String.valueOf(nSite2), "PASSWORD", Base64Util.encode("Adm123456!"));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\"}"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMWEBSITE where SITEID=" + nSite2));
	}
}
