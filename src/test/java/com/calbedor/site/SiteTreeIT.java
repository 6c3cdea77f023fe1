package com.calbedor.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The site/channel tree, paths and ids through the service gateway as the administrator: the sites of the user
 * (wcm6_website), channels filtered, the child tree of a channel, a channel found by its path (wcm6_channel), nodes
 * found by path and ids checked (wcm6_system), in a site made as test data (see WebSiteServiceIT).
 */
public class SiteTreeIT {
	/**
	 * Begins with "siteit_", so WebSiteServiceIT.clean removes these sites and their channels.
	 */
	private static final String PREFIX = WebSiteServiceIT.PREFIX + "tree_";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		WebSiteServiceIT.clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			WebSiteServiceIT.clean();
			s_oRunner.stop();
		}
	}

	private static String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		return WebSiteServiceIT.call(s_oRunner, s_sCookie, _sServiceId, _sMethod, _params);
	}

	private static int save(String... _params) throws Exception {
		String sBody = call("wcm6_channel", "save", _params);
		// Only a bare numeric result passes. The id is its digits: "<result>57</result>" gives 57.
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		return Integer.parseInt(sBody.replaceAll("\\D", ""));
	}

	@Test
	public void treePathsAndIdsAreResolved() throws Exception {
		DBManager db = DBManager.getDBManager();
		// One past the highest order, so the new site sorts after every existing site.
		int nSite = WebSiteServiceIT.makeSite(PREFIX + "site", db.sqlExecuteIntQuery("select max(SITEORDER) from WCMWEBSITE") + 1);
		String sSite = String.valueOf(nSite);
		int nTop = save("ObjectId", "0", "SiteId", sSite, "ParentId", "0", "ChnlName", PREFIX + "top", "ChnlDesc", PREFIX + "top");
		int nOther = save("ObjectId", "0", "SiteId", sSite, "ParentId", "0", "ChnlName", PREFIX + "other", "ChnlDesc", PREFIX + "other");
		// SiteId is left out; the parent channel alone places the child.
		int nChild = save("ObjectId", "0", "ParentId", String.valueOf(nTop), "ChnlName", PREFIX + "child", "ChnlDesc", PREFIX + "child");

		// the sites of the user
		String sBody = call("wcm6_website", "getSitesForCurrUser");
		assertTrue(sBody, sBody.contains(PREFIX + "site"));

		// channels filtered by the query parameters: the site's top channels
		sBody = call("wcm6_channel", "filterChannels", "SiteId", sSite, "ParentId", "0");
		assertTrue(sBody, sBody.contains(PREFIX + "top") && sBody.contains(PREFIX + "other") && !sBody.contains(PREFIX + "child"));

		// the child tree of a channel
		sBody = call("wcm6_channel", "createChannelTreeHTMLOfIds", "ChannelId", String.valueOf(nTop));
		// The tree HTML writes quotes as &apos;, so the id is matched in that form.
		assertTrue(sBody, sBody.contains("id=&apos;node_" + nChild + "&apos;") && !sBody.contains("node_" + nOther));
		// A channel with no children answers an empty result, not a fault.
		assertEquals("<result></result>", call("wcm6_channel", "createChannelTreeHTMLOfIds", "ChannelId", String.valueOf(nChild)));

		// a channel by its path: site name, then the channel name; an unknown path finds nothing
		sBody = call("wcm6_channel", "findChannelByPath", "ChnlPath", PREFIX + "site/" + PREFIX + "top/" + PREFIX + "child");
		assertTrue(sBody, sBody.contains("<CHANNELID>" + nChild + "</CHANNELID>"));
		sBody = call("wcm6_channel", "findChannelByPath", "ChnlPath", PREFIX + "site/" + PREFIX + "none");
		assertFalse(sBody, sBody.contains("CHANNELID"));

		// nodes by path: the site types, the channels of a site, a channel's children
		sBody = call("wcm6_system", "findNodesByPath", "Path", "\\");
		assertTrue(sBody, sBody.contains("文字库") && sBody.contains("图片库"));
		// A partial type name after the root narrows the list to the matching type.
		sBody = call("wcm6_system", "findNodesByPath", "Path", "\\图片");
		assertTrue(sBody, sBody.contains("图片库") && !sBody.contains("文字库"));
		// A trailing backslash after a site lists that site's top channels only.
		sBody = call("wcm6_system", "findNodesByPath", "Path", "\\文字库\\" + PREFIX + "site\\");
		assertTrue(sBody, sBody.contains(PREFIX + "top") && sBody.contains(PREFIX + "other") && !sBody.contains(PREFIX + "child"));
		// With no leading backslash, the text is matched against the start of channel names.
		sBody = call("wcm6_system", "findNodesByPath", "Path", PREFIX + "chi");
		assertTrue(sBody, sBody.contains("NAME:\"" + PREFIX + "child") && !sBody.contains("NAME:\"" + PREFIX + "top"));

		// ids: a channel and a site are valid, a recycled channel and an unknown id are not
		assertEquals("<result>true</result>", call("wcm6_system", "isValidChannelId", "ObjectId", String.valueOf(nOther)));
		assertEquals("<result>true</result>", call("wcm6_system", "isValidSiteId", "ObjectId", sSite));
		// Deleted without Drop, so the channel is recycled rather than removed.
		call("wcm6_channel", "delete", "ObjectIds", String.valueOf(nOther));
		assertEquals("<result>false</result>", call("wcm6_system", "isValidChannelId", "ObjectId", String.valueOf(nOther)));
		// Taken as an id no site holds, since it lies 1000 past a freshly issued one.
		assertEquals("<result>false</result>", call("wcm6_system", "isValidSiteId", "ObjectId", String.valueOf(nSite + 1000)));
	}

	@Test
	public void childrenOfAnUnknownSiteAreNone() throws Exception {
		String sBody = call("wcm6_system", "findNodesByPath", "Path", "\\文字库\\" + PREFIX + "nosuch\\");
		// An unknown site gives neither a fault nor any node.
		assertFalse(sBody, sBody.startsWith("<fault>") || sBody.contains("NAME:"));
	}
}
