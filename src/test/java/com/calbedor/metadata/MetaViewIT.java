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
 * Metadata views through wcm61_metaview: a view on a table made for the test, bound to a channel as it is made
 * and to a second channel afterwards, its fields set from the table's, found by its channel; a view on a table that
 * is not there refused; the view exported, deleted and imported back from the exported file.
 */
public class MetaViewIT {
	private static MetaCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = MetaCalls.start();
		// Sites are cleaned before the tests as well as after, so the counts below do not depend
		// on an earlier run having reached its own clean-up.
		MetaCalls.cleanSites();
	}

	@AfterClass
	public static void stop() throws Exception {
		// JUnit 4 runs this even when start() threw; s_oCalls is then still null, and there is
		// nothing to clean or stop.
		if (s_oCalls != null) {
			MetaCalls.cleanSites();
			s_oCalls.stop();
		}
	}

	/** A view on a new table with two fields, bound to the channel; its id. */
	static int makeView(MetaCalls _calls, String _sTable, String _sDesc, int _nChannelId) throws Exception {
		int nTableId = MetaDataDefIT.makeTable(_calls, _sTable);
		String sBody = _calls.ok("wcm61_metaview", "saveView", "ObjectId", "0", "MainTableId", String.valueOf(nTableId), "ViewDesc", _sDesc,
				"ChannelId", String.valueOf(_nChannelId));
		int nViewId = Integer.parseInt(valueOf(sBody, "VIEWINFOID"));
		// These are the lowest and highest field ids of the new table, joined as "min,max" (for
		// example "41,42"). The count of 2 view fields below holds only if the table has two
		// distinct fields.
		String sFieldIds = intOf("select min(DBFIELDINFOID) from XWCMDBFIELDINFO where TABLEID=?", nTableId) + ","
				+ intOf("select max(DBFIELDINFOID) from XWCMDBFIELDINFO where TABLEID=?", nTableId);
		_calls.ok("wcm61_metaview", "setViewFields", "ViewId", String.valueOf(nViewId), "DBFieldIds", sFieldIds);
		return nViewId;
	}

	@Test
	public void viewIsBoundExportedAndImported() throws Exception {
		int nSite = MetaCalls.makeSite(PREFIX + "views");
		int nA = s_oCalls.makeChannel(nSite, PREFIX + "va"), nB = s_oCalls.makeChannel(nSite, PREFIX + "vb");
		// The last six digits of the clock keep the table name and the description apart between
		// runs (for example, 1234567890123 % 1000000 gives "MIV890123"). The description must be
		// unique because later rows are found by VIEWDESC alone.
		String sTable = "MIV" + (System.currentTimeMillis() % 1000000), sDesc = PREFIX + "view" + sTable;
		int nViewId = makeView(s_oCalls, sTable, sDesc, nA);
		assertEquals(1, intOf("select count(*) from XWCMVIEWINFO where VIEWINFOID=? and VIEWDESC=?", nViewId, sDesc));
		assertEquals(2, intOf("select count(*) from XWCMVIEWFIELDINFO where VIEWID=?", nViewId));
		// The channel passed to saveView is the one bound to the view.
		assertEquals(nViewId, intOf("select VIEWID from XWCMMETAVIEWEMPLOYER where CHANNELID=?", nA));

		// the second channel bound afterwards; the view found by either channel
		s_oCalls.ok("wcm61_metaview", "setViewEmployerByChannel", "ChannelId", String.valueOf(nB), "ViewId", String.valueOf(nViewId));
		assertEquals(nViewId, intOf("select VIEWID from XWCMMETAVIEWEMPLOYER where CHANNELID=?", nB));
		String sBody = s_oCalls.ok("wcm61_metaview", "findViewByChannel", "channelId", String.valueOf(nB));
		assertTrue(sBody, sBody.contains(sDesc));
		sBody = s_oCalls.ok("wcm61_metaview", "queryViewFieldInfos", "viewId", String.valueOf(nViewId));
		assertTrue(sBody, sBody.contains("Title") && sBody.contains("Amount"));

		// a view on a table that is not there
		sBody = s_oCalls.call("wcm61_metaview", "saveView", "ObjectId", "0", "MainTableId", "999999999", "ViewDesc", sDesc + "x");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		// The refused save must leave no row behind, not just answer a fault.
		assertEquals(0, intOf("select count(*) from XWCMVIEWINFO where VIEWDESC=?", sDesc + "x"));

		// exported, deleted, imported back from the file
		String sFile = valueOf(s_oCalls.ok("wcm61_metaview", "exportViews", "ViewIds", String.valueOf(nViewId)), "result");
		assertTrue(sFile, sFile.endsWith(".xml"));
		// The view is deleted first, so the count of 1 after the import comes from the import
		// alone.
		s_oCalls.ok("wcm61_metaview", "deleteView", "ObjectIds", String.valueOf(nViewId));
		assertEquals(0, intOf("select count(*) from XWCMVIEWINFO where VIEWDESC=?", sDesc));
		sBody = s_oCalls.ok("wcm61_metaview", "importViewsFromXML", "importFile", sFile);
		assertEquals(1, intOf("select count(*) from XWCMVIEWINFO where VIEWDESC=?", sDesc));
		// The imported view is found by its description, since its id may differ from nViewId.
		int nNew = intOf("select VIEWINFOID from XWCMVIEWINFO where VIEWDESC=?", sDesc);
		assertEquals(2, intOf("select count(*) from XWCMVIEWFIELDINFO where VIEWID=?", nNew));
	}
}
