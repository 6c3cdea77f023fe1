package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The open-data entry of the editor centre (/gov/opendata.do: AllowNotLogin, AllowMethod, opendata.ip.whitelist =
 * 127.0.0.1, CurrUserName): a caller on 127.0.0.1 is answered for two channels and gets the published documents of
 * one; the same call from 127.0.0.2, a method outside AllowMethod and an unknown user are refused; the logged-in entry
 * refuses a caller who is not logged in.
 */
public class GovOpenDataIT {
	private static WebAppRunner s_oRunner;

	private static int s_nChannelOne, s_nChannelTwo;

	private static int s_nPublishedOne, s_nPublishedTwo;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		GovTestSupport.clean();
		int nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "open");
		s_nChannelOne = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "open_one");
		s_nChannelTwo = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "open_two");
		// Status 10 marks published documents. The draft of status 1, made between the two, must
		// be left out of the published list.
		s_nPublishedOne = GovTestSupport.makeDocument(nSite, s_nChannelOne, GovTestSupport.PREFIX + "open_pub1", 10);
		GovTestSupport.makeDocument(nSite, s_nChannelOne, GovTestSupport.PREFIX + "open_new", 1);
		s_nPublishedTwo = GovTestSupport.makeDocument(nSite, s_nChannelOne, GovTestSupport.PREFIX + "open_pub2", 10);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			GovTestSupport.clean();
			s_oRunner.stop();
		}
	}

	private static String whetherOpenData(String _sFrom, String _sUser, int _nChannelId) throws Exception {
		return GovTestSupport.getFrom(s_oRunner, _sFrom, GovTestSupport.OPENDATA
				+ GovTestSupport.query("gov_site", "whetherOpenData", "ChannelID", String.valueOf(_nChannelId), "CurrUserName", _sUser));
	}

	@Test
	public void allowedAddressIsAnsweredOthersAreRefused() throws Exception {
		String sBody = whetherOpenData("127.0.0.1", "admin", s_nChannelOne);
		assertTrue(sBody, sBody.contains(GovTestSupport.PREFIX + "open_one") && !sBody.contains("ISSUCCESS\":false"));
		sBody = whetherOpenData("127.0.0.1", "admin", s_nChannelTwo);
		assertTrue(sBody, sBody.contains(GovTestSupport.PREFIX + "open_two"));

		sBody = whetherOpenData("127.0.0.2", "admin", s_nChannelOne);
		// The expected error codes: 2 for an address off the list, 5 for an unknown user, 4 for a
		// method outside AllowMethod.
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false") && sBody.contains("ErrorCode=2"));
		sBody = whetherOpenData("127.0.0.1", GovTestSupport.PREFIX + "nobody", s_nChannelOne);
		assertTrue(sBody, sBody.contains("ErrorCode=5"));
		sBody = GovTestSupport.getFrom(s_oRunner, "127.0.0.1", GovTestSupport.OPENDATA
				+ GovTestSupport.query("gov_site", "findChannelById", "ChannelID", String.valueOf(s_nChannelOne), "CurrUserName", "admin"));
		assertTrue(sBody, sBody.contains("ErrorCode=4"));

		// the published documents of a channel (DocumentApiProvider through GovDocumentMgr)
		sBody = GovTestSupport.getFrom(s_oRunner, "127.0.0.1", GovTestSupport.OPENDATA
				+ GovTestSupport.query("gov_documentapi", "queryAllPublishedDocIds", "ChannelId", String.valueOf(s_nChannelOne), "CurrUserName", "admin"));
		// The published ids come comma-joined in the order they were made, without the draft.
		assertEquals(sBody, s_nPublishedOne + "," + s_nPublishedTwo, JSON.parseObject(sBody).getString("DATA"));

		// The logged-in entry without a cookie answers 200 with an empty body and the TRSNotLogin
		// header, not an error status.
		HttpURLConnection conn = s_oRunner.open(GovTestSupport.CENTER + GovTestSupport.query("gov_site", "whetherOpenData", "ChannelID", String.valueOf(s_nChannelOne)), null);
		assertEquals(200, conn.getResponseCode());
		assertEquals("true", conn.getHeaderField("TRSNotLogin"));
		assertEquals("", WebAppRunner.read(conn));
	}
}
