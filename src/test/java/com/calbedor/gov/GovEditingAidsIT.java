package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G10 editing aids of the editor centre (gov_ckm extractKeywords, extractSummary): the keywords and the summary of a text
 * through TRSCKMServer and the CKM client stand-in; an empty text gives empty answers.
 */
public class GovEditingAidsIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	private static String data(String _sMethod, String _sText) throws Exception {
		String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_ckm", _sMethod, "DocContent", _sText);
		JSONObject json = JSON.parseObject(sBody);
		assertEquals(sBody, "true", json.getString("ISSUCCESS"));
		return json.getString("DATA");
	}

	@Test
	public void keywordsAndSummaryOfATextAreExtracted() throws Exception {
		String sText = "The harbour opens a new ferry line. The ferry line links the harbour with the island. "
				+ "Tickets for the ferry are sold at the harbour office.";
		String sKeywords = data("extractKeywords", sText);
		String sSummary = data("extractSummary", sText);
		assertTrue(sKeywords, sKeywords.toLowerCase().contains("ferry") && sKeywords.toLowerCase().contains("harbour"));
		assertTrue(sSummary, sSummary.length() > 0 && sText.contains(sSummary.substring(0, Math.min(10, sSummary.length()))));
		assertEquals("", data("extractKeywords", ""));
	}
}
