package com.calbedor.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WeChat news from documents through the service gateway as the administrator (wcm6_wxnewsgenerate): two documents
 * of a channel (made with the program's classes) answered as the articles of a news message, in the JSONP callback asked
 * for; a callback that is no identifier is not wrapped around the answer.
 */
public class WXNewsIT {
	/**
	 * Everything this class makes is named with this prefix, so the LIKE pattern in clean() finds
	 * it; a name without the prefix stays in the database.
	 */
	private static final String PREFIX = WXAccountGroupIT.PREFIX + "news_";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		// The session cookie of this login goes with every call to the gateway.
		s_sCookie = s_oRunner.login("admin");
		ContextHelper.initContext(User.findByName("admin"));
		// Cleaning first removes what an earlier run that stopped midway left, so its names do not
		// collide with this run.
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The runner is null when start() failed before the application ran; then there is nothing
		// to clean or stop.
		if (s_oRunner != null) {
			clean();
			ContextHelper.clear();
			s_oRunner.stop();
		}
	}

	private static void clean() throws Exception {
		// The link rows go first because they are found through the document titles. Each
		// statement takes the one pattern.
		DBManager.getDBManager().sqlExecuteUpdate(new String[] {
				"delete from WCMCHNLDOC where DOCID in (select DOCID from WCMDOCUMENT where DOCTITLE like ?)",
				"delete from WCMDOCUMENT where DOCTITLE like ?", "delete from WCMCHANNEL where CHNLNAME like ?",
				"delete from WCMWEBSITE where SITENAME like ?" }, new Object[] { PREFIX + "%" });
	}

	/**
	 * Returns the id of the channel link (the RECID the service asks for), not the document id.
	 */
	private static int document(Channel _oChannel, String _sTitle) throws Exception {
		Document document = Document.createNewInstance();
		document.setChannel(_oChannel);
		document.setTitle(PREFIX + _sTitle);
		document.setContent("body of " + _sTitle);
		document.setHtmlContent("<p>body of " + _sTitle + "</p>");
		document.setAbstract("about " + _sTitle);
		document = ((DocumentMgr) DreamFactory.createObjectById("DocumentMgr")).save(document);
		return ChnlDoc.findByDocument(document).getId();
	}

	@Test
	public void documentsAreAnsweredAsArticles() throws Exception {
		// Skips the test rather than failing it where this table is not there.
		Assume.assumeTrue("the appendix table (documents area) is not there", DBManager.getDBManager().getTableInfo("WCMAPPENDIX") != null);
		DBManager db = DBManager.getDBManager();
		// The next id after the highest: a highest SITEID of 12 gives 13.
		int nSite = db.sqlExecuteIntQuery("select max(SITEID) from WCMWEBSITE") + 1;
		db.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME) values (?, ?)" }, new Object[] { nSite, PREFIX + "site" });
		Channel channel = new Channel();
		channel.setName(PREFIX + "chnl");
		channel.setSite(WebSite.findById(nSite));
		channel.setParent(0);
		channel.save(User.findByName("admin"));
		int nOne = document(channel, "one"), nTwo = document(channel, "two");

		// Quotes in the answer may come as &quot;, so they are turned back to let the JSON match
		// literally.
		String sBody = WXAccountGroupIT.call(s_oRunner, s_sCookie, "wcm6_wxnewsgenerate", "queryByRecIds", "recIds", nOne + "," + nTwo, "callback", "show").replace("&quot;", "\"");
		// Titles come URL-encoded in the answer, so they are compared in that form.
		assertTrue(sBody, sBody.contains("show({\"articles\":[{\"title\":\"" + URLEncoder.encode(PREFIX + "one", "UTF-8")));
		assertTrue(sBody, sBody.contains(URLEncoder.encode(PREFIX + "two", "UTF-8")) && sBody.contains("\"author\":\"admin\""));
		// Both links must still be there after the query.
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where RECID in (" + nOne + "," + nTwo + ")"));

		// "alert(1)" is no identifier, so the answer must be bare JSON, not wrapped in that
		// callback.
		sBody = WXAccountGroupIT.call(s_oRunner, s_sCookie, "wcm6_wxnewsgenerate", "queryByRecIds", "recIds", String.valueOf(nOne), "callback", "alert(1)").replace("&quot;", "\"");
		assertTrue(sBody, sBody.contains("{\"articles\":[{") && !sBody.contains("alert(1)("));
	}
}
