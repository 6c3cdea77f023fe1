package com.calbedor.metadata;

import static com.calbedor.metadata.MetaCalls.PREFIX;
import static com.calbedor.metadata.MetaCalls.intOf;
import static com.calbedor.metadata.MetaCalls.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.infra.common.WCMException;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Classifications through wcm6_classinfo and wcm6_classinfoview: a class tree made, a view with a field of the
 * tree, two records in two classes, their records browsed by class (and, where the publishing settings are, their
 * documents through wcm6_classinfoview).
 */
public class ClassInfoIT {
	private static MetaCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = MetaCalls.start();
		MetaCalls.cleanSites();
	}

	@AfterClass
	public static void stop() throws Exception {
		// This is null when start() failed, leaving nothing to clean or stop.
		if (s_oCalls != null) {
			MetaCalls.cleanSites();
			// Classes belong to no site, so they are removed by their name prefix.
			MetaCalls.update("delete from XWCMCLASSINFO where CNAME like ?", PREFIX + "%");
			s_oCalls.stop();
		}
	}

	private static int saveClass(String _sName, int _nParentId) throws Exception {
		// ObjectId 0 makes a new class; the new id is read from CLASSINFOID in the answer.
		String sBody = s_oCalls.ok("wcm6_classinfo", "saveClassInfo", "ObjectId", "0", "CName", _sName, "CDesc", _sName, "ParentId", String.valueOf(_nParentId));
		return Integer.parseInt(valueOf(sBody, "CLASSINFOID"));
	}

	private static int saveRecord(int _nChannelId, String _sTitle, int _nClassId) throws Exception {
		// The Kind field carries the record's class id; the view's field Kind is bound to the
		// class tree.
		String sBody = s_oCalls.ok("wcm61_metaviewdata", "saveMetaViewData", "ObjectId", "0", "ChannelId", String.valueOf(_nChannelId), "Title", _sTitle,
				"Amount", "1", "Kind", String.valueOf(_nClassId));
		return Integer.parseInt(valueOf(sBody, "METADATAID"));
	}

	/** A class tree (root, a, b), a view with a field of it in a channel, a record in a and one in b; the ids. */
	private static int[] makeClassedRecords(String _sName) throws Exception {
		// A suffix from the clock keeps the names of repeated runs apart.
		String sName = PREFIX + _sName + (System.nanoTime() % 100000);
		int nRoot = saveClass(sName, 0);
		int nA = saveClass(sName + "a", nRoot), nB = saveClass(sName + "b", nRoot);
		// Both children carry the root as PARENTID and as ROOTID.
		assertEquals(2, intOf("select count(*) from XWCMCLASSINFO where PARENTID=? and ROOTID=?", nRoot, nRoot));
		String sBody = s_oCalls.ok("wcm6_classinfo", "queryClassInfos", "ParentId", String.valueOf(nRoot));
		assertTrue(sBody, sBody.contains(sName + "a") && sBody.contains(sName + "b"));

		// a view with a field of the tree, in a channel
		int nSite = MetaCalls.makeSite(PREFIX + _sName);
		int nChannel = s_oCalls.makeChannel(nSite, PREFIX + _sName + "chnl");
		// A table name from the clock gives each view its own data table.
		String sTable = "MIC" + (System.nanoTime() % 1000000);
		int nViewId = MetaViewIT.makeView(s_oCalls, sTable, PREFIX + "classview" + sTable, nChannel);
		// ClassId binds the field Kind to the root class, so its values come from that tree.
		s_oCalls.ok("wcm61_metaview", "saveViewField", "ObjectId", "0", "ViewId", String.valueOf(nViewId), "FieldName", "Kind", "AnotherName", "kind",
				"FieldType", "10", "DBType", "12", "DBLength", "200", "ClassId", String.valueOf(nRoot));

		// a record in each class
		int nOne = saveRecord(nChannel, PREFIX + "classed one", nA), nTwo = saveRecord(nChannel, PREFIX + "classed two", nB);
		// Saving a record writes one XWCMCLASSINFOVIEW row linking it to its class.
		assertEquals(1, intOf("select count(*) from XWCMCLASSINFOVIEW where METADATAID=? and CLASSINFOID=?", nOne, nA));
		assertEquals(1, intOf("select count(*) from XWCMCLASSINFOVIEW where METADATAID=? and CLASSINFOID=?", nTwo, nB));
		// The ids are returned in the order root, a, channel, first record, second record.
		return new int[] { nRoot, nA, nChannel, nOne, nTwo };
	}

	@Test
	public void recordsAreBrowsedByClass() throws Exception {
		int[] ids = makeClassedRecords("tree");
		String sBody = s_oCalls.ok("wcm61_metaviewdata", "queryViewDatas", "ChannelId", String.valueOf(ids[2]), "ViewDataSelectFields", "Title", "ClassInfoIds",
				String.valueOf(ids[1]));
		assertTrue(sBody, sBody.contains(PREFIX + "classed one") && !sBody.contains(PREFIX + "classed two"));
		// Asked for the root with no child flag, both records come back, so child classes are
		// included unless turned off.
		sBody = s_oCalls.ok("wcm61_metaviewdata", "queryViewDatas", "ChannelId", String.valueOf(ids[2]), "ViewDataSelectFields", "Title", "ClassInfoIds",
				String.valueOf(ids[0]));
		assertTrue(sBody, sBody.contains(PREFIX + "classed one") && sBody.contains(PREFIX + "classed two"));
	}

	/** A class with children, asked for without them: no leaf class to match, so no record (not a failed query). */
	@Test
	public void parentClassWithoutChildrenHasNoRecords() throws Exception {
		int[] ids = makeClassedRecords("parent");
		// The call still succeeds (ok), but the root matches no record of its own.
		String sBody = s_oCalls.ok("wcm61_metaviewdata", "queryViewDatas", "ChannelId", String.valueOf(ids[2]), "ViewDataSelectFields", "Title", "ClassInfoIds",
				String.valueOf(ids[0]), "ContainsChildClassInfoIds", "false");
		assertTrue(sBody, !sBody.contains(PREFIX + "classed one") && !sBody.contains(PREFIX + "classed two"));
	}

	/** The documents of a class through the classification provider, which starts with the publishing server. */
	@Test
	public void documentsAreBrowsedByClass() throws Exception {
		// The test is skipped rather than failed when the publishing settings are missing.
		try {
			PublishServerConfigMapper.getInstance();
		} catch (WCMException e) {
			Assume.assumeNoException("the publishing settings are not there", e);
		}
		int[] ids = makeClassedRecords("docs");
		// a record's document has the record's id; its title is the view's, not the record's Title field
		String sOne = "<DOCID>" + ids[3] + "</DOCID>", sTwo = "<DOCID>" + ids[4] + "</DOCID>";
		String sBody = s_oCalls.ok("wcm6_classinfoview", "queryDocuments", "classInfoId", String.valueOf(ids[1]));
		assertTrue(sBody, sBody.contains(sOne) && !sBody.contains(sTwo));
		// withChildren reaches the record in class b through the root.
		sBody = s_oCalls.ok("wcm6_classinfoview", "queryDocuments", "classInfoId", String.valueOf(ids[0]), "withChildren", "true");
		assertTrue(sBody, sBody.contains(sOne) && sBody.contains(sTwo));
	}

	/** GB classes through wcm6_classinfoforgb (Name/Desc), and the classes' pages through wcm6_classinfopublish. */
	@Test
	public void gbClassesAndClassPages() throws Exception {
		String sName = PREFIX + "gb" + (System.nanoTime() % 100000);
		int nRoot = Integer.parseInt(valueOf(s_oCalls.ok("wcm6_classinfoforgb", "saveClassInfo", "ObjectId", "0", "Name", sName, "Desc", sName, "ParentId", "0"),
				"CLASSINFOID"));
		s_oCalls.ok("wcm6_classinfoforgb", "saveClassInfo", "ObjectId", "0", "Name", sName + "a", "Desc", sName + "a", "ParentId", String.valueOf(nRoot));
		assertEquals(1, intOf("select count(*) from XWCMCLASSINFO where PARENTID=? and ROOTID=? and CNAME=?", nRoot, nRoot, sName + "a"));
		String sBody = s_oCalls.ok("wcm6_classinfoforgb", "queryClassInfos", "ParentId", String.valueOf(nRoot));
		assertTrue(sBody, sBody.contains(sName + "a"));
		// a parent that does not exist
		assertTrue(s_oCalls.call("wcm6_classinfoforgb", "saveClassInfo", "ObjectId", "0", "Name", sName + "x", "ParentId", "99999999").startsWith("<fault>"));
		// A save that fails leaves no row behind.
		assertEquals(0, intOf("select count(*) from XWCMCLASSINFO where CNAME=?", sName + "x"));

		sBody = s_oCalls.call("wcm6_classinfopublish", "publishClassInfo", "SiteId", "99999999");
		// A site that does not exist faults, and the answer names its id.
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("99999999"));
		int nSite = MetaCalls.makeSite(PREFIX + "gbpub");
		// each class a folder of the publishing engine under the site (the pages need a class outline template, which
		// none has here: the engine's task says so in the log)
		sBody = s_oCalls.call("wcm6_classinfopublish", "publishClassInfo", "SiteId", String.valueOf(nSite));
		assertTrue(sBody, !sBody.startsWith("<fault>"));
	}

	/** The GB class tree marks a class of the second level that has children as one to open (an empty list to load them). */
	@Test
	public void gbTreeMarksClassesWithChildren() throws Exception {
		String sName = PREFIX + "gbtree" + (System.nanoTime() % 100000);
		int nRoot = Integer.parseInt(valueOf(s_oCalls.ok("wcm6_classinfoforgb", "saveClassInfo", "ObjectId", "0", "Name", sName, "ParentId", "0"), "CLASSINFOID"));
		int nA = Integer.parseInt(valueOf(s_oCalls.ok("wcm6_classinfoforgb", "saveClassInfo", "ObjectId", "0", "Name", sName + "a", "ParentId",
				String.valueOf(nRoot)), "CLASSINFOID"));
		s_oCalls.ok("wcm6_classinfoforgb", "saveClassInfo", "ObjectId", "0", "Name", sName + "a1", "ParentId", String.valueOf(nA));
		String sBody = s_oCalls.ok("wcm6_classinfoforgb", "createClassInfoTreeHTMLForGB", "ParentId", String.valueOf(nRoot));
		// The tree HTML arrives escaped; an empty <ul> right after class a marks that it has the
		// child a1.
		assertTrue(sBody, sBody.replace("&lt;", "<").replace("&gt;", ">").contains(sName + "a</a></div><ul></ul>"));
	}

	/** A class file with codes imported as a new tree: a class after a deeper one goes back up to its own level. */
	@Test
	public void classFileWithCodesIsImported() throws Exception {
		String sName = PREFIX + "imp" + (System.nanoTime() % 100000);
		// Codes grow two digits per level and are tab-separated from the name: 010101 is under
		// 0101, and 02 returns to the first level.
		String sFile = "01\t" + sName + "a\n0101\t" + sName + "a1\n010101\t" + sName + "a11\n02\t" + sName + "b\n";
		java.net.HttpURLConnection conn = s_oCalls.m_oRunner.open("/fileuploader", s_oCalls.m_sCookie);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("FileExt", "txt");
		// The file is sent as GBK bytes.
		conn.getOutputStream().write(sFile.getBytes("GBK"));
		String sUploaded = valueOf(com.calbedor.web.WebAppRunner.read(conn), "ShowName");
		// importFile is the server-side name taken from ShowName; ContainCode says that each line
		// starts with a code.
		s_oCalls.ok("wcm6_classinfo", "importClassInfos", "importFile", sUploaded, "RealFileName", sName + ".txt", "ContainCode", "true");

		// The new root is named after RealFileName without ".txt".
		int nRoot = intOf("select CLASSINFOID from XWCMCLASSINFO where CNAME=? and PARENTID=0", sName);
		int nA = intOf("select CLASSINFOID from XWCMCLASSINFO where CNAME=?", sName + "a");
		int nA1 = intOf("select CLASSINFOID from XWCMCLASSINFO where CNAME=?", sName + "a1");
		assertEquals(nRoot, intOf("select PARENTID from XWCMCLASSINFO where CLASSINFOID=?", nA));
		assertEquals(nA1, intOf("select PARENTID from XWCMCLASSINFO where CNAME=?", sName + "a11"));
		assertEquals(nRoot, intOf("select PARENTID from XWCMCLASSINFO where CNAME=?", sName + "b"));
		// These are a, a1, a11 and b; the root itself does not carry its own id as ROOTID.
		assertEquals(4, intOf("select count(*) from XWCMCLASSINFO where ROOTID=?", nRoot));
	}

	/** A class moved under another that has children: no two children of the new parent share an order. */
	@Test
	public void movedClassKeepsSiblingOrdersDistinct() throws Exception {
		String sName = PREFIX + "move" + (System.nanoTime() % 100000);
		int nRoot = saveClass(sName, 0), nA = saveClass(sName + "a", nRoot), nB = saveClass(sName + "b", nRoot);
		// Class a has three children; once b moves in it has four, and each must keep a different
		// CLASSORDER.
		saveClass(sName + "a1", nA); saveClass(sName + "a2", nA); saveClass(sName + "a3", nA);
		s_oCalls.ok("wcm6_classinfo", "moveAsChild", "SrcObjectId", String.valueOf(nB), "DstObjectId", String.valueOf(nA));
		assertEquals(4, intOf("select count(distinct CLASSORDER) from XWCMCLASSINFO where PARENTID=?", nA));
	}

	/** Preview of the class pages without a ParentId: nothing to preview, not a failed call. */
	@Test
	public void previewWithoutParentIsEmpty() throws Exception {
		try {
			PublishServerConfigMapper.getInstance();
		} catch (WCMException e) {
			Assume.assumeNoException("the publishing settings are not there", e);
		}
		String sBody = s_oCalls.ok("wcm6_classinfoview", "preview");
		// Preview without a ParentId answers a count of 0 instead of a fault.
		assertTrue(sBody, sBody.contains("URLCOUNT:\"0\""));
	}
}
