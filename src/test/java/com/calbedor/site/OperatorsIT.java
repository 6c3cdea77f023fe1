package com.calbedor.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The operations the current user may perform on sites and channels (wcm6_website, wcm6_channel getOperators...):
 * the administrator is offered every operation of a page (XWCMPAGEOPERATOR), a plain user without rights only those
 * that need none. The same answer for a right granted: RightsIT.
 */
public class OperatorsIT {
	/**
	 * Package-visible, as are the helpers below, for the other test classes of this package.
	 */
	static final String PREFIX = WebSiteServiceIT.PREFIX + "opr_";

	private static WebAppRunner s_oRunner;

	private static String s_sAdmin;

	private static String s_sPlain;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sAdmin = s_oRunner.login("admin");
		WebSiteServiceIT.clean();
		// Users left by an earlier run go before the plain user is made again under the same name.
		cleanUsers();
		makeUser(PREFIX + "plain");
		s_sPlain = s_oRunner.login(PREFIX + "plain");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			WebSiteServiceIT.clean();
			cleanUsers();
			s_oRunner.stop();
		}
	}

	/** A user made by the administrator (in the test's thread). */
	static User makeUser(String _sName) throws Exception {
		// The save runs with the administrator as the thread's context, and the context is cleared
		// afterwards so it does not carry over to later code in this thread.
		ContextHelper.initContext(User.findByName("admin"));
		User user = User.createNewInstance();
		user.setName(_sName);
		user.setPassword("pw");
		user.setStatus(User.STATUS_REG);
		user.save();
		ContextHelper.clear();
		return user;
	}

	static void cleanUsers() throws Exception {
		DBManager db = DBManager.getDBManager();
		// This matches the users of every test class that uses the shared prefix, not only this
		// one's.
		String sUsers = "select USERID from WCMUSER where USERNAME like '" + WebSiteServiceIT.PREFIX + "%'";
		// Rights, memberships and site links are deleted before the users, while this subquery on
		// WCMUSER can still find their ids.
		db.sqlExecuteUpdate("delete from WCMRIGHT where OPRTYPE=204 and OPRID in (" + sUsers + ")");
		db.sqlExecuteUpdate("delete from XWCMOBJECTMEMBER where MEMBERTYPE=204 and MEMBERID in (" + sUsers + ")");
		db.sqlExecuteUpdate("delete from WCMSITEUSER where OBJTYPE=204 and OBJID in (" + sUsers + ")");
		db.sqlExecuteUpdate("delete from WCMUSER where USERNAME like '" + WebSiteServiceIT.PREFIX + "%'");
	}

	private static String call(String _sCookie, String _sServiceId, String _sMethod, String... _params) throws Exception {
		return WebSiteServiceIT.call(s_oRunner, _sCookie, _sServiceId, _sMethod, _params);
	}

	static int saveChannel(WebAppRunner _runner, String _sCookie, int _nSiteId, String _sName) throws Exception {
		String sBody = WebSiteServiceIT.call(_runner, _sCookie, "wcm6_channel", "save", "ObjectId", "0", "SiteId", String.valueOf(_nSiteId),
				"ParentId", "0", "ChnlName", _sName, "ChnlDesc", _sName);
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		return Integer.parseInt(sBody.replaceAll("\\D", ""));
	}

	/** Whether an answer of operators holds the operation of this key. */
	static boolean offers(String _sBody, String _sKey) {
		// A fault answer fails the test outright rather than reading as "not offered", so the
		// assertFalse checks cannot pass on an error.
		assertFalse(_sBody, _sBody.startsWith("<fault>"));
		// The key may or may not be wrapped in CDATA. (?s) lets the pattern span line breaks, and
		// the key goes into the pattern as it is.
		return _sBody.matches("(?s).*<OPRKEY>(<!\\[CDATA\\[)?" + _sKey + "(\\]\\]>)?</OPRKEY>.*");
	}

	@Test
	public void administratorIsOfferedEveryOperationAPlainUserThoseThatNeedNoRight() throws Exception {
		int nSite = WebSiteServiceIT.makeSite(PREFIX + "site", 1);
		String sSite = String.valueOf(nSite);
		int nOne = saveChannel(s_oRunner, s_sAdmin, nSite, PREFIX + "one");
		int nTwo = saveChannel(s_oRunner, s_sAdmin, nSite, PREFIX + "two");

		// the administrator
		String sBody = call(s_sAdmin, "wcm6_website", "getOperatorsInSiteRoot");
		assertTrue(sBody, offers(sBody, "add") && offers(sBody, "import"));
		sBody = call(s_sAdmin, "wcm6_website", "getOperators", "ObjectId", sSite);
		assertTrue(sBody, offers(sBody, "edit") && offers(sBody, "delete") && offers(sBody, "setright"));
		sBody = call(s_sAdmin, "wcm6_website", "getOperatorsInSite", "ObjectId", sSite);
		assertTrue(sBody, offers(sBody, "addchannel"));
		sBody = call(s_sAdmin, "wcm6_channel", "getOperators", "ObjectId", String.valueOf(nOne));
		assertTrue(sBody, offers(sBody, "edit") && offers(sBody, "move") && !offers(sBody, "addchannel"));
		// Two objects at once are offered delete but not edit.
		sBody = call(s_sAdmin, "wcm6_channel", "getOperators", "ObjectIds", nOne + "," + nTwo);
		assertTrue(sBody, offers(sBody, "delete") && !offers(sBody, "edit"));
		sBody = call(s_sAdmin, "wcm6_channel", "getOperatorsInChannel", "ObjectId", String.valueOf(nOne));
		assertTrue(sBody, offers(sBody, "addchannel"));
		sBody = call(s_sAdmin, "wcm6_channel", "getDocumentOperators", "ObjectId", String.valueOf(nOne));
		assertTrue(sBody, offers(sBody, "add"));

		// a plain user: nothing of the site root, no operation that needs a right it does not hold
		sBody = call(s_sPlain, "wcm6_website", "getOperatorsInSiteRoot");
		assertFalse(sBody, offers(sBody, "add"));
		sBody = call(s_sPlain, "wcm6_website", "getOperators", "ObjectId", sSite);
		assertFalse(sBody, offers(sBody, "edit") || offers(sBody, "delete"));
		sBody = call(s_sPlain, "wcm6_channel", "getOperators", "ObjectId", String.valueOf(nOne));
		assertFalse(sBody, offers(sBody, "edit") || offers(sBody, "move"));
		sBody = call(s_sPlain, "wcm6_channel", "getOperators", "ObjectIds", nOne + "," + nTwo);
		assertFalse(sBody, offers(sBody, "delete"));

		// an operation asked of no object is refused
		sBody = call(s_sAdmin, "wcm6_channel", "getOperators");
		assertTrue(sBody, sBody.startsWith("<fault>"));
	}
}
