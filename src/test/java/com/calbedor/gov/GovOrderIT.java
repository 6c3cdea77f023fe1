package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Order and pin of the editor centre (gov_webdocument): a document moved before another takes its place in the
 * channel's order; a document pinned for good is put above the others (DOCORDERPRI) and unpinned again; a pin for a
 * time without its end is refused.
 */
public class GovOrderIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nChannel, s_nFirst, s_nSecond;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		GovTestSupport.clean();
		int nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "order");
		s_nChannel = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "order_c");
		// Made first, so its DOCORDER is lower, as the first assertion expects.
		s_nFirst = GovTestSupport.makeDocument(nSite, s_nChannel, GovTestSupport.PREFIX + "first", 10);
		s_nSecond = GovTestSupport.makeDocument(nSite, s_nChannel, GovTestSupport.PREFIX + "second", 10);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			GovTestSupport.clean();
			s_oRunner.stop();
		}
	}

	private static int column(String _sColumn, int _nDocId) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery("select " + _sColumn + " from WCMCHNLDOC where DOCID=" + _nDocId + " and CHNLID=" + s_nChannel);
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovTestSupport.call(s_oRunner, s_sCookie, "gov_webdocument", _sMethod, _params);
	}

	@Test
	public void documentsAreOrderedPinnedAndUnpinned() throws Exception {
		int nFirstOrder = column("DOCORDER", s_nFirst);
		int nSecondOrder = column("DOCORDER", s_nSecond);
		assertTrue(nFirstOrder < nSecondOrder);
		// Moving the second before the first must change both documents' orders.
		String sBody = call("changeOrder", "ChannelID", String.valueOf(s_nChannel), "DocID", String.valueOf(s_nSecond), "TargetDocId",
				String.valueOf(s_nFirst), "BeforeOrAfter", "0");
		// A successful call answers without ISSUCCESS; a refused one has "ISSUCCESS":false.
		assertTrue(sBody, !sBody.contains("ISSUCCESS"));
		assertTrue(column("DOCORDER", s_nSecond) != nSecondOrder);
		assertTrue(column("DOCORDER", s_nFirst) != nFirstOrder);

		// TopFlag 2 pins for good, so no end time is needed.
		sBody = call("setTop", "ChannelID", String.valueOf(s_nChannel), "DocID", String.valueOf(s_nFirst), "TopFlag", "2");
		assertTrue(sBody, !sBody.contains("ISSUCCESS"));
		assertTrue(column("DOCORDERPRI", s_nFirst) > 0);
		assertEquals(0, column("DOCORDERPRI", s_nSecond));

		// TopFlag 1 pins for a time. Without its end it is refused, and the document stays
		// unpinned.
		sBody = call("setTop", "ChannelID", String.valueOf(s_nChannel), "DocID", String.valueOf(s_nSecond), "TopFlag", "1");
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));
		assertEquals(0, column("DOCORDERPRI", s_nSecond));

		sBody = call("cancelTop", "ChannelID", String.valueOf(s_nChannel), "DocIDs", String.valueOf(s_nFirst));
		assertTrue(sBody, !sBody.contains("ISSUCCESS"));
		assertEquals(0, column("DOCORDERPRI", s_nFirst));
	}
}
