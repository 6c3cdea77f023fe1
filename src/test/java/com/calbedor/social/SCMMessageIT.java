package com.calbedor.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.scm.standin.TencentStandInServer;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Messages through the service gateway as the administrator, on the Tencent platform (its client talks to the
 * stand-in Tencent platform, tencent.properties): two Tencent accounts of a group, their users taken from the platform;
 * a micro-content of the first naming the second ("@name") is published to the platform, which then holds an unread
 * mention for the second; the mentions set read on the platform through the second account (wcm6_scmmessage
 * setMessageRead); an unknown message type refused. (queryUnReadMessages answers a map keyed by accounts, which no
 * converter of the gateway writes: see the README.)
 */
public class SCMMessageIT {
	/**
	 * Built on SCMAccountIT's prefix, so SCMAccountIT.clean at the end of clean also covers
	 * accounts made from these tokens.
	 */
	private static final String PREFIX = SCMAccountIT.PREFIX + "msg_";

	private static TencentStandInServer s_oPlatform;

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		// Must match the port that unread reads from.
		s_oPlatform = new TencentStandInServer(8093);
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
		// Links and publish tasks are deleted before the contents, since the subquery finds them
		// through the contents.
		String sMCs = "select SCMMICROCONTENTID from XWCMSCMMICROCONTENT where CONTENT like '" + PREFIX + "%'";
		db.sqlExecuteUpdate("delete from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID in (" + sMCs + ")");
		db.sqlExecuteUpdate("delete from XWCMSCMMCPUBLISHTASK where SCMMCID in (" + sMCs + ")");
		db.sqlExecuteUpdate("delete from XWCMSCMMICROCONTENT where CONTENT like '" + PREFIX + "%'");
		SCMAccountIT.clean();
	}

	private static String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		return SCMAccountIT.call(s_oRunner, s_sCookie, _sServiceId, _sMethod, _params);
	}

	private static int account(int _nGroup, String _sToken) throws Exception {
		// The secret is derived from the token, "open-" plus the token, so each account's pair
		// stays distinct.
		return SCMAccountIT.id(call("wcm6_scmaccount", "save", "ObjectId", "0", "SCMGroupId", String.valueOf(_nGroup), "Platform", "Tencent",
				"AccessToken", _sToken, "AccessSecret", "open-" + _sToken, "Status", "1"));
	}

	/** The unread counts the platform holds for the user of this token (read from the stand-in platform itself). */
	private static String unread(String _sToken) throws Exception {
		// Reads the platform server directly, not through the gateway.
		java.net.URL url = new java.net.URL("http://127.0.0.1:8093/api/info/update?op=0&access_token=" + java.net.URLEncoder.encode(_sToken, "UTF-8"));
		try (java.io.InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void aMentionIsReadBackAndSetRead() throws Exception {
		int nGroup = SCMAccountIT.id(call("wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", SCMAccountIT.PREFIX + "msgg"));
		int nOne = account(nGroup, PREFIX + "one"), nTwo = account(nGroup, PREFIX + "two");
		assertEquals(1, SCMAccountIT.intOf("select count(*) from XWCMACCOUNT where ACCOUNTID=" + nTwo + " and PLATFORM='Tencent'"));

		// The "@" name is the one the platform gives the second account's user: "tx-" plus its
		// token.
		int nMC = SCMAccountIT.id(call("wcm6_scmmicrocontent", "save", "ObjectId", "0", "AccountIds", String.valueOf(nOne), "Content",
				PREFIX + "hello @tx-" + PREFIX + "two", "SCMGroupId", String.valueOf(nGroup)));
		String sPosted = "select count(*) from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID=" + nMC;
		// The link row may appear after save returns. It is polled up to 60 times at 500 ms, 30 s
		// in all, then asserted.
		for (int i = 0; i < 60 && SCMAccountIT.intOf(sPosted) < 1; i++)
			Thread.sleep(500);
		assertEquals(1, SCMAccountIT.intOf(sPosted));

		// the platform holds an unread mention for the second account
		assertTrue(unread(PREFIX + "two"), unread(PREFIX + "two").contains("\"mentions\":1"));

		// set read on the platform through the second account's message manager
		assertEquals("<result>true</result>", call("wcm6_scmmessage", "setMessageRead", "AccountId", String.valueOf(nTwo), "MessageType", "3"));
		assertTrue(unread(PREFIX + "two"), unread(PREFIX + "two").contains("\"mentions\":0"));

		String sBody;
		// Type 9 is an unknown message type, and the request must fault.
		sBody = call("wcm6_scmmessage", "setMessageRead", "AccountId", String.valueOf(nTwo), "MessageType", "9");
		assertTrue(sBody, sBody.startsWith("<fault>"));
	}
}
