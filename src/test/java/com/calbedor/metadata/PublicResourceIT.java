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
		String sStamp = String.valueOf(System.nanoTime() % 1000000);
		String sOne = create("MIR" + sStamp + "a", PREFIX + "repo one " + sStamp, "6");
		String sTwo = create("MIR" + sStamp + "b", PREFIX + "repo two " + sStamp, "6");
		assertTrue(sOne, sOne.contains("true") && sTwo.contains("true"));
		assertEquals(2, intOf("select count(*) from XWCMVIEWINFO where VIEWDESC like ? and REPOSITORYTYPEID=6", PREFIX + "repo % " + sStamp));
		assertEquals(1, MetaDataDefIT.columns("WCMMetaTableMIR" + sStamp + "a", "MetaDataId"));

		String sBody = s_oCalls.ok("wcm6_publicresource", "queryRepositories", "repositoryTypeId", "6");
		assertTrue(sBody, sBody.contains(PREFIX + "repo one " + sStamp) && sBody.contains(PREFIX + "repo two " + sStamp));

		// a type the code does not know
		sBody = create("MIR" + sStamp + "c", PREFIX + "repo three " + sStamp, "99");
		assertTrue(sBody, sBody.contains("false"));
		assertEquals(0, intOf("select count(*) from XWCMVIEWINFO where VIEWDESC=?", PREFIX + "repo three " + sStamp));
	}

	/** A published document recalled (recallPublish): its page goes and it is no longer marked as published. */
	@Test
	public void recalledDocumentIsWithdrawn() throws Exception {
		String sPath = PREFIX + "recall" + System.nanoTime() % 100000;
		int nSite = MetaCalls.makeSite(sPath), nChannel = s_oCalls.makeChannel(nSite, sPath);
		s_oCalls.ok("wcm6_channel", "save", "ObjectId", String.valueOf(nChannel), "SiteId", String.valueOf(nSite), "ChnlName", sPath, "ChnlDesc", sPath,
				"ChnlProp", "4");
		s_oCalls.ok("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(nSite), "DATAPATH", sPath, "OUTLINEFILENAME",
				"index", "DETAILFILEEXT", "html", "DEFINESTATUS", "1", "STATUSESCANDOPUB", "1,2,10,1027");
		s_oCalls.ok("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "DATAPATH", "news",
				"OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		for (int nType = 1; nType <= 2; nType++) {
			String sBody = s_oCalls.ok("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(nSite), "TempName",
					sPath + "tpl" + nType, "TempType", String.valueOf(nType), "OutputFileName", nType == 1 ? "index" : "detail", "TempExt", "html",
					"TempText", "<h1><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></h1>");
			s_oCalls.ok("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nChannel), "TemplateId",
					sBody.replaceAll("\\D", ""), "TemplateType", String.valueOf(nType));
		}
		com.calbedor.cms.ContextHelper.initContext(com.calbedor.cms.auth.persistent.User.findByName("admin"));
		int nDoc = com.calbedor.publish.PublishData.newDocument(nChannel, sPath + " news", "body").getId();
		String sRecId = String.valueOf(intOf("select RECID from WCMCHNLDOC where DOCID=? and CHNLID=?", nDoc, nChannel));
		java.io.File fPage = new java.io.File("target/wcmdata/webpub/" + sPath + "/news/t" + nDoc + ".html");
		String sBody = s_oCalls.ok("wcm6_publicresource", "docPublish", "ObjectIds", sRecId);
		for (int i = 0; i < 100 && !fPage.isFile(); i++)
			Thread.sleep(200);
		assertTrue(sBody, fPage.isFile());

		sBody = s_oCalls.ok("wcm6_publicresource", "recallPublish", "ObjectIds", sRecId);
		for (int i = 0; i < 50 && fPage.exists(); i++)
			Thread.sleep(200);
		assertTrue(sBody, !fPage.exists());
		assertEquals(0, intOf("select count(*) from WCMCHNLDOC where RECID=? and DOCPUBURL is not null", Integer.valueOf(sRecId)));
	}
}
