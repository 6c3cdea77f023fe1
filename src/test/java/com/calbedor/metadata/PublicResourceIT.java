package com.calbedor.metadata;

import static com.calbedor.metadata.MetaCalls.PREFIX;
import static com.calbedor.metadata.MetaCalls.intOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Public resources through wcm6_publicresource (answers in JSON): two repositories (views of their own new
 * tables) of one type made, found by that type; a repository of a type the code does not know refused.
 */
public class PublicResourceIT {
	private static MetaCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = MetaCalls.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null)
			s_oCalls.stop();
	}

	private static String create(String _sTable, String _sDesc, String _sType) throws Exception {
		return s_oCalls.ok("wcm6_publicresource", "createRepository", "ObjectId", "0", "RepositoryTypeId", _sType, "TableName", _sTable, "ViewDesc", _sDesc);
	}

	@Test
	public void repositoriesAreMadeAndFoundByType() throws Exception {
		// The stamp keeps table names and descriptions apart between runs.
		String sStamp = String.valueOf(System.nanoTime() % 1000000);
		String sOne = create("MIR" + sStamp + "a", PREFIX + "repo one " + sStamp, "6");
		String sTwo = create("MIR" + sStamp + "b", PREFIX + "repo two " + sStamp, "6");
		assertTrue(sOne, sOne.contains("true") && sTwo.contains("true"));
		// The pattern matches "repo one" and "repo two" of this stamp only. The type sent is
		// stored as REPOSITORYTYPEID.
		assertEquals(2, intOf("select count(*) from XWCMVIEWINFO where VIEWDESC like ? and REPOSITORYTYPEID=6", PREFIX + "repo % " + sStamp));
		// Creating a repository also creates its table, WCMMetaTable plus the name, with a
		// MetaDataId column.
		assertEquals(1, MetaDataDefIT.columns("WCMMetaTableMIR" + sStamp + "a", "MetaDataId"));

		String sBody = s_oCalls.ok("wcm6_publicresource", "queryRepositories", "repositoryTypeId", "6");
		assertTrue(sBody, sBody.contains(PREFIX + "repo one " + sStamp) && sBody.contains(PREFIX + "repo two " + sStamp));

		// a type the code does not know
		sBody = create("MIR" + sStamp + "c", PREFIX + "repo three " + sStamp, "99");
		assertTrue(sBody, sBody.contains("false"));
		assertEquals(0, intOf("select count(*) from XWCMVIEWINFO where VIEWDESC=?", PREFIX + "repo three " + sStamp));
	}
}
