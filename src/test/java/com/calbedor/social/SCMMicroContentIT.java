package com.calbedor.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.crawler.impl.WeiboVisitorImpl;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.standin.MicroBlogStandInServer;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Micro-contents with their comments and favourites through the service gateway as the administrator: a micro-content composed for two accounts of a group
 * (wcm6_scmmicrocontent), queued and published by the publishing thread (SCMMCPublishServer) to the stand-in
 * platform, read back from the account's timeline there; a comment made on it (wcm6_scmcomment) and read back, a
 * favourite marked (wcm6_scmfavorite) and kept locally; an empty content refused; an account bound later posted from;
 * a post read back from the platform only by a user with rights on its account.
 */
public class SCMMicroContentIT {
	private static final String PREFIX = SCMAccountIT.PREFIX + "mc_";

	private static MicroBlogStandInServer s_oPlatform;

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oPlatform = new MicroBlogStandInServer(SCMAccountIT.PLATFORM_PORT);
		s_oPlatform.start();
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			s_oRunner.stop();
		}
		if (s_oPlatform != null)
			s_oPlatform.stop();
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		String sMCs = "select SCMMICROCONTENTID from XWCMSCMMICROCONTENT where CONTENT like '" + PREFIX + "%'";
		db.sqlExecuteUpdate("delete from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID in (" + sMCs + ")");
		db.sqlExecuteUpdate("delete from XWCMSCMMCPUBLISHTASK where SCMMCID in (" + sMCs + ")");
		db.sqlExecuteUpdate("delete from XWCMLOCALFAVORITE where CONTENT like '" + PREFIX + "%'");
		db.sqlExecuteUpdate("delete from XWCMSCMMICROCONTENT where CONTENT like '" + PREFIX + "%'");
		SCMAccountIT.clean();
	}

	private static String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		return SCMAccountIT.call(s_oRunner, s_sCookie, _sServiceId, _sMethod, _params);
	}

	private static int intOf(String _sSQL) throws Exception {
		return SCMAccountIT.intOf(_sSQL);
	}

	@Test
	public void microContentIsPublishedAndCommented() throws Exception {
		int nGroup = SCMAccountIT.id(call("wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", SCMAccountIT.PREFIX + "mcg"));
		int nOne = SCMAccountIT.account(s_oRunner, s_sCookie, nGroup, PREFIX + "one");
		int nTwo = SCMAccountIT.account(s_oRunner, s_sCookie, nGroup, PREFIX + "two");

		// an empty content is refused, nothing stored
		String sBody = call("wcm6_scmmicrocontent", "save", "ObjectId", "0", "AccountIds", nOne + "," + nTwo, "Content", "");
		assertTrue(sBody, sBody.startsWith("<fault>"));

		String sText = PREFIX + "hello platform";
		int nMC = SCMAccountIT.id(call("wcm6_scmmicrocontent", "save", "ObjectId", "0", "AccountIds", nOne + "," + nTwo,
				"Content", sText, "SCMGroupId", String.valueOf(nGroup)));
		assertEquals(1, intOf("select count(*) from XWCMSCMMICROCONTENT where SCMMICROCONTENTID=" + nMC + " and CONTENT='" + sText + "'"));

		// the publishing thread posts it on both accounts: a platform id per account, the tasks done
		String sPosted = "select count(*) from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID=" + nMC;
		for (int i = 0; i < 60 && intOf(sPosted) < 2; i++)
			Thread.sleep(500);
		assertEquals(2, intOf(sPosted));
		assertEquals(0, intOf("select count(*) from XWCMSCMMCPUBLISHTASK where SCMMCID=" + nMC));
		String sMCId = DBManager.getDBManager().sqlExecuteStringQuery(
				"select MICROCONTENTID from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID=" + nMC + " and ACCOUNTID=" + nOne, new int[0]);

		// read back from the platform: the account's timeline
		sBody = call("wcm6_scmmicrocontent", "queryUserTimeline", "AccountId", String.valueOf(nOne));
		assertTrue(sBody, sBody.contains(sText) && sBody.contains(sMCId));

		// a comment on it, read back from the platform
		sBody = call("wcm6_scmcomment", "createComment", "AccountId", String.valueOf(nTwo), "MicroContentId", sMCId,
				"Content", PREFIX + "a comment");
		assertTrue(sBody, !sBody.startsWith("<fault>"));
		sBody = call("wcm6_scmcomment", "queryCommentsByMCId", "AccountId", String.valueOf(nOne), "MicroContentId", sMCId);
		assertTrue(sBody, sBody.contains(PREFIX + "a comment"));

		// marked as a favourite on the platform, and kept as a local favourite of the account
		sBody = call("wcm6_scmfavorite", "createFavorite", "AccountId", String.valueOf(nTwo), "MicroContentId", sMCId);
		assertTrue(sBody, !sBody.startsWith("<fault>"));
		assertEquals(1, intOf("select count(*) from XWCMLOCALFAVORITE where ACCOUNTID=" + nTwo + " and MICROCONTENTID='" + sMCId + "'"));

		// an account bound to the group after that is posted from as well
		int nThree = SCMAccountIT.account(s_oRunner, s_sCookie, nGroup, PREFIX + "three");
		nMC = SCMAccountIT.id(call("wcm6_scmmicrocontent", "save", "ObjectId", "0", "AccountIds", String.valueOf(nThree),
				"Content", PREFIX + "late", "SCMGroupId", String.valueOf(nGroup)));
		for (int i = 0; i < 60 && intOf("select count(*) from XWCMSCMMCPUBLISHTASK where SCMMCID=" + nMC) > 0; i++)
			Thread.sleep(500);
		assertEquals(1, intOf("select count(*) from XWCMACCOUNTMICROCONTENT where ACCOUNTID=" + nThree + " and SCMMICROCONTENTID=" + nMC));
	}

	@Test
	public void aPostOfAnAccountWithoutRightsIsNotRead() throws Exception {
		int nGroup = SCMAccountIT.id(call("wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", SCMAccountIT.PREFIX + "mcf"));
		int nAccount = SCMAccountIT.account(s_oRunner, s_sCookie, nGroup, PREFIX + "read");
		int nMC = SCMAccountIT.id(call("wcm6_scmmicrocontent", "save", "ObjectId", "0", "AccountIds", String.valueOf(nAccount),
				"Content", PREFIX + "to read", "SCMGroupId", String.valueOf(nGroup)));
		String sPosted = "select count(*) from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID=" + nMC;
		for (int i = 0; i < 60 && intOf(sPosted) < 1; i++)
			Thread.sleep(500);
		String sMCId = DBManager.getDBManager().sqlExecuteStringQuery(
				"select MICROCONTENTID from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID=" + nMC, new int[0]);
		// read from the platform by the administrator
		String sBody = call("wcm6_scmmicrocontent", "findByMicroContentId", "AccountId", String.valueOf(nAccount), "MicroContentId", sMCId);
		assertTrue(sBody, sBody.contains(PREFIX + "to read"));
		User plain = User.createNewInstance();
		plain.setName(PREFIX + "reader");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save(User.findByName("admin"));
		try {
			// by a user without rights on the account: refused, as the account's timeline is
			sBody = SCMAccountIT.call(s_oRunner, s_oRunner.login(PREFIX + "reader"), "wcm6_scmmicrocontent", "findByMicroContentId",
					"AccountId", String.valueOf(nAccount), "MicroContentId", sMCId);
			assertTrue(sBody, sBody.startsWith("<fault>") && !sBody.contains(PREFIX + "to read"));
		} finally {
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMUSER where USERNAME='" + PREFIX + "reader'");
		}
	}

	@Test
	public void aPostOnAnAccountWithoutRightsIsNotStored() throws Exception {
		int nGroup = SCMAccountIT.id(call("wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", SCMAccountIT.PREFIX + "mcr"));
		int nAccount = SCMAccountIT.account(s_oRunner, s_sCookie, nGroup, PREFIX + "kept");
		User plain = User.createNewInstance();
		plain.setName(PREFIX + "plain");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save(User.findByName("admin"));
		try {
			String sBody = SCMAccountIT.call(s_oRunner, s_oRunner.login(PREFIX + "plain"), "wcm6_scmmicrocontent", "save", "ObjectId", "0",
					"AccountIds", String.valueOf(nAccount), "Content", PREFIX + "no right", "SCMGroupId", String.valueOf(nGroup));
			assertTrue(sBody, sBody.startsWith("<fault>"));
			assertEquals(0, intOf("select count(*) from XWCMSCMMICROCONTENT where CONTENT='" + PREFIX + "no right'"));
		} finally {
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMUSER where USERNAME='" + PREFIX + "plain'");
		}
	}

	@Test
	public void aCrawledRetweetThatFailsToSaveLeavesNoMapping() throws Exception {
		int nGroup = SCMAccountIT.id(call("wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", SCMAccountIT.PREFIX + "mcc"));
		int nAccount = SCMAccountIT.account(s_oRunner, s_sCookie, nGroup, PREFIX + "crawled");
		MicroContent oMC = new MicroContent(), oOriginal = new MicroContent();
		oOriginal.setId("crawl-1");
		oOriginal.setContent(PREFIX + "original");
		oMC.setId("crawl-2");
		oMC.setContent(PREFIX + "repost");
		oMC.setCreateDate(new java.util.Date());
		oMC.setRetweeted(true);
		oMC.setRetweetedMicroContent(oOriginal);
		oMC.setUser(new com.calbedor.scm.sdk.model.MicroUser());
		// the original post comes without its user, so the retweet record fails to save
		new WeiboVisitorImpl(Account.findById(nAccount)).visit(oMC);
		assertEquals(0, intOf("select count(*) from XWCMACCOUNTMICROCONTENT where ACCOUNTID=" + nAccount));
	}
}
