package com.calbedor.metadata;

import static com.calbedor.metadata.MetaCalls.PREFIX;
import static com.calbedor.metadata.MetaCalls.intOf;
import static com.calbedor.metadata.MetaCalls.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J42 metadata records through wcm61_metaviewdata (MetaDataCenterServiceProvider): two records saved in a channel
 * bound to a view (a row each in the view's real table and a document in the channel), a record in a channel without
 * a view refused, the records queried, exported and imported into a second channel bound to the same view.
 */
public class MetaViewDataIT {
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

	private static int save(int _nChannelId, String _sTitle, String _sAmount) throws Exception {
		String sBody = s_oCalls.ok("wcm61_metaviewdata", "saveMetaViewData", "ObjectId", "0", "ChannelId", String.valueOf(_nChannelId), "Title", _sTitle,
				"Amount", _sAmount);
		return Integer.parseInt(valueOf(sBody, "METADATAID"));
	}

	@Test
	public void recordsAreSavedQueriedExportedAndImported() throws Exception {
		int nSite = MetaCalls.makeSite(PREFIX + "data");
		int nA = s_oCalls.makeChannel(nSite, PREFIX + "da"), nB = s_oCalls.makeChannel(nSite, PREFIX + "db"), nC = s_oCalls.makeChannel(nSite, PREFIX + "dc");
		String sTable = "MID" + (System.currentTimeMillis() % 1000000), sTrue = "WCMMetaTable" + sTable;
		int nViewId = MetaViewIT.makeView(s_oCalls, sTable, PREFIX + "dataview" + sTable, nA);
		s_oCalls.ok("wcm61_metaview", "setViewEmployerByChannel", "ChannelId", String.valueOf(nB), "ViewId", String.valueOf(nViewId));

		int nOne = save(nA, PREFIX + "first", "12"), nTwo = save(nA, PREFIX + "second", "34");
		assertEquals(2, intOf("select count(*) from " + sTrue));
		assertEquals(34, intOf("select Amount from " + sTrue + " where MetaDataId=?", nTwo));
		assertEquals(2, intOf("select count(*) from WCMCHNLDOC where CHNLID=? and DOCID in (?, ?)", nA, nOne, nTwo));

		// a channel that uses no view takes no record
		String sBody = s_oCalls.call("wcm61_metaviewdata", "saveMetaViewData", "ObjectId", "0", "ChannelId", String.valueOf(nC), "Title", PREFIX + "third");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(2, intOf("select count(*) from " + sTrue));

		sBody = s_oCalls.ok("wcm61_metaviewdata", "queryViewDatas", "ChannelId", String.valueOf(nA), "ViewDataSelectFields", "Title,Amount");
		assertTrue(sBody, sBody.contains(PREFIX + "first") && sBody.contains(PREFIX + "second"));

		// exported, then imported into the second channel of the view
		String sFile = valueOf(s_oCalls.ok("wcm61_metaviewdata", "exportViewDatas", "ObjectIds", nOne + "," + nTwo, "ViewId", String.valueOf(nViewId)), "result");
		assertTrue(sFile, sFile.toLowerCase().endsWith(".zip"));
		sBody = s_oCalls.ok("wcm61_metaviewdata", "importMetaViewDatas", "ChannelId", String.valueOf(nB), "ViewId", String.valueOf(nViewId), "XMLSource", "1",
				"ImportFile", sFile);
		assertEquals(4, intOf("select count(*) from " + sTrue));
		assertEquals(2, intOf("select count(*) from WCMCHNLDOC where CHNLID=?", nB));
		sBody = s_oCalls.ok("wcm61_metaviewdata", "queryViewDatas", "ChannelId", String.valueOf(nB), "ViewDataSelectFields", "Title,Amount");
		assertTrue(sBody, sBody.contains(PREFIX + "first") && sBody.contains(PREFIX + "second"));
	}
}
