package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The reference lists through the service gateway: sources (wcm6_source), statuses (wcm6_status), categories (wcm6_category). */
public class ReferenceListsIT {
	static final String PREFIX = "csvcref_";

	private static ContentCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = new ContentCalls();
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null) {
			clean();
			s_oCalls.stop();
		}
	}

	/**
	 * Statuses are only read, so none are deleted.
	 */
	static void clean() throws Exception {
		ContentCalls.update("delete from WCMSOURCE where SRCNAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMCATEGORY where CNAME like ?", PREFIX + "%");
	}

	@Test
	public void sourcesAreAddedOnceEditedAndListed() throws Exception {
		String sBody = s_oCalls.call("wcm6_source", "save", "ObjectId", "0", "SrcName", PREFIX + "agency", "SrcDesc", "an agency", "SrcLink", "http://agency.example/");
		// Every digit of the reply is kept, so it must hold only the new id.
		int nOne = Integer.parseInt(sBody.replaceAll("\\D", ""));
		assertEquals(1, ContentCalls.count("select count(*) from WCMSOURCE where SOURCEID=? and SRCNAME=? and SRCLINK='http://agency.example/'", nOne, PREFIX + "agency"));
		// added by name: a new name makes one, the same name again gives the same source and makes none
		int nTwo = Integer.parseInt(s_oCalls.call("wcm6_source", "save", "ObjectId", "-1", "SrcName", PREFIX + "paper").replaceAll("\\D", ""));
		assertTrue(nTwo != nOne);
		assertEquals("<result>" + nTwo + "</result>", s_oCalls.call("wcm6_source", "save", "ObjectId", "-1", "SrcName", PREFIX + "paper"));
		assertEquals(1, ContentCalls.count("select count(*) from WCMSOURCE where SRCNAME=?", PREFIX + "paper"));
		// edited
		s_oCalls.call("wcm6_source", "save", "ObjectId", String.valueOf(nOne), "SrcDesc", "edited");
		assertEquals(1, ContentCalls.count("select count(*) from WCMSOURCE where SOURCEID=? and SRCDESC='edited'", nOne));
		sBody = s_oCalls.call("wcm6_source", "query");
		assertTrue(sBody, sBody.contains(PREFIX + "agency") && sBody.contains(PREFIX + "paper"));
	}

	@Test
	public void statusesOfDocumentsAreListed() throws Exception {
		String sBody = s_oCalls.call("wcm6_status", "query");
		assertTrue(sBody, sBody.contains("已发") && sBody.contains("草稿"));
		// the statuses a document may take: those of STYPE 1 or 3 (no draft, no signed)
		sBody = s_oCalls.call("wcm6_status", "queryDocumentStatuses");
		// Statuses of STYPE 1 or 3 only.
		assertTrue(sBody, sBody.contains("已发") && !sBody.contains("草稿") && !sBody.contains("已签"));
	}

	@Test
	public void categoriesMakeATree() throws Exception {
		// Without ObjectId a new category is made.
		String sBody = s_oCalls.call("wcm6_category", "save", "CName", PREFIX + "root", "CDesc", "root");
		int nRoot = Integer.parseInt(sBody.replaceAll("\\D", ""));
		int nChild = Integer.parseInt(s_oCalls.call("wcm6_category", "save", "ParentId", String.valueOf(nRoot), "CName", PREFIX + "child", "CDesc", "child").replaceAll("\\D", ""));
		int nLeaf = Integer.parseInt(s_oCalls.call("wcm6_category", "save", "ParentId", String.valueOf(nChild), "CName", PREFIX + "leaf", "CDesc", "leaf").replaceAll("\\D", ""));
		// ROOTID is the top category's id even two levels down.
		assertEquals(1, ContentCalls.count("select count(*) from WCMCATEGORY where CATEGORYID=? and PARENTID=? and ROOTID=?", nLeaf, nChild, nRoot));
		// a parent that is not there is refused
		sBody = s_oCalls.call("wcm6_category", "save", "ParentId", "999999999", "CName", PREFIX + "orphan");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, ContentCalls.count("select count(*) from WCMCATEGORY where CNAME=?", PREFIX + "orphan"));

		sBody = s_oCalls.call("wcm6_category", "createCategoryTreeHTML", "ParentId", String.valueOf(nRoot));
		// One level only: the child is listed, the leaf under it is not.
		assertTrue(sBody, sBody.contains(PREFIX + "child") && !sBody.contains(PREFIX + "leaf"));
		sBody = s_oCalls.call("wcm6_category", "getPath", "objectId", String.valueOf(nLeaf));
		// The leaf's path holds its parent's id.
		assertTrue(sBody, sBody.contains(String.valueOf(nChild)));

		// deleting a category deletes the ones under it
		s_oCalls.call("wcm6_category", "delete", "ObjectIds", String.valueOf(nChild));
		// The leaf goes with its parent; the root stays.
		assertEquals(0, ContentCalls.count("select count(*) from WCMCATEGORY where CATEGORYID in (?, ?)", nChild, nLeaf));
		assertEquals(1, ContentCalls.count("select count(*) from WCMCATEGORY where CATEGORYID=?", nRoot));
	}
}
