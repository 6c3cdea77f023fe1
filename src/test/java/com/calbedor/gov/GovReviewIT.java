package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Review and sign-off in the editor centre (gov_webdocument sendToAudit, sendToSign, untread; gov_status): two
 * written documents sent to review (18), one sent on to sign-off (16), the other sent back to editing (1), each change
 * announced on RabbitMQ; a send-back to no step is refused; the statuses from which documents may be published listed.
 */
public class GovReviewIT {
	private static final String TABLE = "govit_review";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nChannel;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		GovTestSupport.clean();
		GovMetaSupport.dropView(TABLE);
		int nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "review");
		s_nChannel = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "review_c");
		GovMetaSupport.makeView(TABLE, s_nChannel);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			GovTestSupport.clean();
			GovMetaSupport.dropView(TABLE);
			s_oRunner.stop();
		}
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovTestSupport.call(s_oRunner, s_sCookie, "gov_webdocument", _sMethod, _params);
	}

	@Test
	public void documentsAreReviewedSignedAndSentBack() throws Exception {
		int nOne = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nChannel, GovTestSupport.PREFIX + "r1");
		int nTwo = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nChannel, GovTestSupport.PREFIX + "r2");
		String sRecOne = String.valueOf(GovTestSupport.recId(nOne, s_nChannel)), sRecTwo = String.valueOf(GovTestSupport.recId(nTwo, s_nChannel));
		// The queue is bound before the calls so that their messages are counted. A queue bound
		// later would not receive them.
		try (GovTestSupport.Broker broker = new GovTestSupport.Broker("doc.statuschange")) {
			// Several RECIDs go comma-separated in one call; both move to 18.
			String sBody = call("sendToAudit", "RecIDs", sRecOne + "," + sRecTwo, "Opinion", "please review");
			assertTrue(sBody, !sBody.contains("ISSUCCESS"));
			assertEquals(18, GovTestSupport.chnlDocStatus(nOne, s_nChannel));
			assertEquals(18, GovTestSupport.chnlDocStatus(nTwo, s_nChannel));

			sBody = call("sendToSign", "RecIDs", sRecOne);
			assertTrue(sBody, !sBody.contains("ISSUCCESS"));
			assertEquals(16, GovTestSupport.chnlDocStatus(nOne, s_nChannel));

			// Node 0 is refused and the status stays 18.
			sBody = call("untread", "RecIDs", sRecTwo, "Node", "0");
			assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));
			assertEquals(18, GovTestSupport.chnlDocStatus(nTwo, s_nChannel));
			// Node 1 sends the document back to editing (status 1).
			sBody = call("untread", "RecIDs", sRecTwo, "Node", "1", "Opinion", "again");
			assertTrue(sBody, !sBody.contains("ISSUCCESS"));
			assertEquals(1, GovTestSupport.chnlDocStatus(nTwo, s_nChannel));

			// two sent to review, one to sign-off, one sent back
			assertEquals(4, broker.count(4));
		}
		String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_status", "queryDocStatusesCanDoPub");
		// STATUSID values arrive as JSON strings.
		assertTrue(sBody, sBody.contains("\"STATUSID\":\"16\"") && sBody.contains("\"STATUSID\":\"18\""));
	}
}
