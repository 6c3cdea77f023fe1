package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The recycle bin of the editor centre (gov_webdocument remove, restore, erase): of two written documents one is
 * removed and restored, the other removed and erased; removing a removed document again is refused. The bin's list
 * (queryDocumentsInRecycleBin, selecting by the view in WCMCHNLDOC.DOCKIND) holds the removed one.
 */
public class GovRecycleIT {
	private static final String TABLE = "govit_recycle";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nChannel;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		GovTestSupport.clean();
		// Drops any view left under this name before makeView runs.
		GovMetaSupport.dropView(TABLE);
		int nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "recycle");
		s_nChannel = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "recycle_c");
		// The channel needs a view because writeDocument saves through saveDocumentInWeb.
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
	public void documentsAreRemovedRestoredAndErased() throws Exception {
		int nKept = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nChannel, GovTestSupport.PREFIX + "kept");
		int nGone = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nChannel, GovTestSupport.PREFIX + "gone");
		// The RecIDs parameter takes WCMCHNLDOC RECIDs, not document ids.
		String sRecKept = String.valueOf(GovTestSupport.recId(nKept, s_nChannel)), sRecGone = String.valueOf(GovTestSupport.recId(nGone, s_nChannel));

		String sBody = call("remove", "RecIDs", sRecKept);
		// A successful call answers without any ISSUCCESS field; a refused one carries ISSUCCESS
		// false.
		assertTrue(sBody, !sBody.contains("ISSUCCESS"));
		assertTrue(GovTestSupport.chnlDocStatus(nKept, s_nChannel) < 0);
		// Removing a document whose status is already below 0 must be refused.
		sBody = call("remove", "RecIDs", sRecKept);
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));

		sBody = call("queryDocumentsInRecycleBin", "ChannelId", String.valueOf(s_nChannel));
		com.alibaba.fastjson.JSONArray bin = com.alibaba.fastjson.JSON.parseObject(sBody).getJSONObject("DATA").getJSONArray("DATA");
		assertEquals(sBody, 1, bin.size());
		assertEquals(sRecKept, bin.getJSONObject(0).getString("RECID"));
		// The removed row keeps a DOCKIND above 0, which the bin's list selects by.
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where DOCKIND>0 and RECID=" + sRecKept));
		sBody = call("restore", "RecIDs", sRecKept);
		assertTrue(sBody, !sBody.contains("ISSUCCESS"));
		assertTrue(GovTestSupport.chnlDocStatus(nKept, s_nChannel) > 0);

		// Erase runs on a document already in the bin.
		call("remove", "RecIDs", sRecGone);
		sBody = call("erase", "RecIDs", sRecGone);
		assertTrue(sBody, !sBody.contains("ISSUCCESS"));
		// Erasing one document deletes its row and leaves the restored one in place.
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where DOCID=" + nGone));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where DOCID=" + nKept));
	}
}
