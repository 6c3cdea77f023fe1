package com.calbedor.metadata;

import static com.calbedor.metadata.MetaCalls.PREFIX;
import static com.calbedor.metadata.MetaCalls.intOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J45: an e-paper made through wcm6_epress (a channel with a sub-channel per page, its key in /TRSWCMEPress.properties);
 * the mobile portal through wcm6_mobileportal stays behind its plug-in (purchase) check, which reads the licence.
 */
public class PortalAndEPressIT {
	private static MetaCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = MetaCalls.start();
		MetaCalls.cleanSites();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null) {
			MetaCalls.cleanSites();
			s_oCalls.stop();
		}
	}

	@Test
	public void ePaperIsMadeWithItsPages() throws Exception {
		int nSite = MetaCalls.makeSite(PREFIX + "epress");
		String sUUID = "metait" + System.nanoTime();
		String sBody = s_oCalls.ok("wcm6_epress", "createEPress", "SiteId", String.valueOf(nSite), "ChnlName", PREFIX + "paper", "ChnlDesc",
				PREFIX + "paper", "PageCount", "2", "EPressUUID", sUUID);
		int nChannel = Integer.parseInt(sBody.replaceAll("\\D", ""));
		assertEquals(nSite, intOf("select SITEID from WCMCHANNEL where CHANNELID=?", nChannel));
		assertEquals(2, intOf("select count(*) from WCMCHANNEL where PARENTID=?", nChannel));
		Properties conf = new Properties();
		try (FileInputStream in = new FileInputStream(getClass().getResource("/TRSWCMEPress.properties").getFile())) {
			conf.load(in);
		}
		assertEquals(String.valueOf(nChannel), conf.getProperty(sUUID));
		assertEquals("<result>true</result>", s_oCalls.ok("wcm6_epress", "checkUUID", "UUID", sUUID));
		assertEquals("<result>false</result>", s_oCalls.ok("wcm6_epress", "checkUUID", "UUID", sUUID + "x"));
		// neither a site nor a parent channel
		assertTrue(s_oCalls.call("wcm6_epress", "createEPress", "ChnlName", PREFIX + "nowhere", "PageCount", "1").startsWith("<fault>"));
	}

	@Test
	public void mobilePortalStaysBehindItsPurchaseCheck() throws Exception {
		int nSite = MetaCalls.makeSite(PREFIX + "mobile");
		// the plug-in check reads the licence, which no test makes: both answer its fault
		String sBody = s_oCalls.call("wcm6_mobileportal", "isCanCreateMobile", "ObjectId", String.valueOf(nSite), "ObjectType", "103");
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("licence"));
		sBody = s_oCalls.call("wcm6_mobileportal", "createMobilePortal", "SrcSiteId", String.valueOf(nSite));
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("licence"));
		assertEquals(0, intOf("select count(*) from WCMWEBSITE where SITENAME like ? and SITEID<>?", PREFIX + "mobile%", nSite));
	}
}
