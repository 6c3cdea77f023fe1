package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.calbedor.gov.standin.WechatBridgeStandInServer;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WeChat in the editor centre: two materials written in an account's channel (gov_wxdocument), a message with
 * both saved (gov_wxmessage saveMessage), sent to review and published to the WeChat middleware (the loopback
 * stand-in at WECHAT_URL), which then holds the message with its two articles; the account (a row the test makes:
 * a new account makes a site, which the licence check refuses) listed, put in the recycle bin and restored
 * (gov_wxaccount); another account, in a classification, edited (saveAccount: its site's detail template, its channel's
 * data folder).
 */
public class GovWeChatIT {
	private static final String TABLE = "govit_wechat";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static WechatBridgeStandInServer s_oBridge;

	private static int s_nChannel, s_nAccount;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		java.net.URL url = new java.net.URL(DBManager.getDBManager().sqlExecuteStringQuery("select CVALUE from WCMCONFIG where CKEY='WECHAT_URL'", new int[0]));
		s_oBridge = new WechatBridgeStandInServer(url.getHost(), url.getPort());
		s_oBridge.start();
		GovTestSupport.clean();
		GovMetaSupport.dropView(TABLE);
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("delete from WCMWXACCOUNT where WXID like '" + GovTestSupport.PREFIX + "%'");
		int nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "wx");
		s_nChannel = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "wx_c");
		GovMetaSupport.makeView(TABLE, new String[] { "DocCoverPic", "DocAuthor" }, s_nChannel);
		s_nAccount = GovTestSupport.nextId("WCMWXACCOUNT", "WXACCOUNTID");
		db.sqlExecuteUpdate(new String[] { "insert into WCMWXACCOUNT (WXACCOUNTID, WXACCOUNTNAME, WXID, APPID, APPSECRET, SITEID, CHANNELID, ENABLED, CRUSER, CRTIME) values (?, ?, ?, 'app1', 'secret1', ?, ?, 1, 'admin', now())" },
				new Object[] { s_nAccount, GovTestSupport.PREFIX + "account", GovTestSupport.PREFIX + "wxid", nSite, s_nChannel });
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMWXACCOUNT where WXID like '" + GovTestSupport.PREFIX + "%'");
			GovTestSupport.clean();
			GovMetaSupport.dropView(TABLE);
			s_oRunner.stop();
		}
		if (s_oBridge != null)
			s_oBridge.stop();
	}

	private static String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		return GovTestSupport.call(s_oRunner, s_sCookie, _sServiceId, _sMethod, _params);
	}

	private static int writeMaterial(String _sTitle) throws Exception {
		String sBody = call("gov_wxdocument", "saveDocumentInWeixin", "ObjectId", "0", "ChannelID", String.valueOf(s_nChannel), "DocTitle", _sTitle,
				"DocContent", _sTitle + " text", "DocHtmlCon", "<p>" + _sTitle + "</p>", "DocCoverPic", "W020261212" + _sTitle + ".jpg", "DocAuthor", "admin");
		int nDocId = JSON.parseObject(sBody).getJSONObject("DATA").getIntValue("METADATAID");
		assertTrue(sBody, nDocId > 0);
		return nDocId;
	}

	@Test
	public void aMessageOfTwoArticlesIsPublishedToTheMiddleware() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nOne = writeMaterial(GovTestSupport.PREFIX + "a1"), nTwo = writeMaterial(GovTestSupport.PREFIX + "a2");
		String sBody = call("gov_wxdocument", "queryDocumentsInSucai", "ChannelId", String.valueOf(s_nChannel));
		assertEquals(sBody, 2, JSON.parseObject(sBody).getJSONObject("DATA").getJSONArray("DATA").size());

		sBody = call("gov_wxmessage", "saveMessage", "CHANNELID", String.valueOf(s_nChannel), "MESSAGEID", "0", "MSGTYPE", "mpnews", "DOCIDS", nOne + "," + nTwo);
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
		int nMessage = db.sqlExecuteIntQuery("select max(WXMESSAGEID) from XWCMWXMESSAGE where NODEID=" + s_nChannel);
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from XWCMWXMESSAGECONTENT where WXMESSAGEID=" + nMessage));
		assertEquals(GovTestSupport.PREFIX + "wxid", db.sqlExecuteStringQuery("select WXID from XWCMWXMESSAGE where WXMESSAGEID=" + nMessage, new int[0]));

		sBody = call("gov_wxmessage", "saveMessage", "CHANNELID", "99999999", "MESSAGEID", "0", "MSGTYPE", "mpnews", "DOCIDS", String.valueOf(nOne));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));

		sBody = call("gov_wxmessage", "sendToAudit", "CHANNELID", String.valueOf(s_nChannel), "MESSAGEIDS", String.valueOf(nMessage));
		assertEquals(18, db.sqlExecuteIntQuery("select FLOWSTATUS from XWCMWXMESSAGE where WXMESSAGEID=" + nMessage));

		sBody = call("gov_wxmessage", "publish", "CHANNELID", String.valueOf(s_nChannel), "MESSAGEIDS", String.valueOf(nMessage));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
		assertEquals(10, db.sqlExecuteIntQuery("select FLOWSTATUS from XWCMWXMESSAGE where WXMESSAGEID=" + nMessage));
		List<Map<String, String>> posts = s_oBridge.getPosts();
		Map<String, String> published = posts.get(posts.size() - 1);
		assertTrue(published.get("_path"), published.get("_path").endsWith("/publish"));
		assertEquals(String.valueOf(nMessage), published.get("MESSAGEID"));
		assertEquals(posts.get(posts.size() - 2).get("_pubId"), published.get("PUBID"));
		assertEquals(Integer.parseInt(published.get("PUBID")), db.sqlExecuteIntQuery("select PUBID from XWCMWXMESSAGE where WXMESSAGEID=" + nMessage));
		JSONArray articles = JSON.parseObject(new String(Base64.getDecoder().decode(published.get("CONTENT")), "UTF-8")).getJSONArray("articles");
		assertEquals(2, articles.size());
		assertEquals(GovTestSupport.PREFIX + "a1", articles.getJSONObject(0).getString("title"));
		assertEquals(GovTestSupport.PREFIX + "a2", articles.getJSONObject(1).getString("title"));

		// a material added to a message of one article comes after it
		call("gov_wxmessage", "saveMessage", "CHANNELID", String.valueOf(s_nChannel), "MESSAGEID", "0", "MSGTYPE", "mpnews", "DOCIDS", String.valueOf(nOne));
		int nNext = db.sqlExecuteIntQuery("select max(WXMESSAGEID) from XWCMWXMESSAGE where NODEID=" + s_nChannel);
		sBody = call("gov_wxmessage", "addDocsToMessage", "MESSAGEID", String.valueOf(nNext), "DOCIDS", String.valueOf(nTwo));
		assertEquals(sBody, 2, db.sqlExecuteIntQuery("select WXCONTENTORDER from XWCMWXMESSAGECONTENT where WXMESSAGEID=" + nNext + " and WXDOCID=" + nTwo));
	}

	@Test
	public void anAccountIsRecycledAndRestored() throws Exception {
		String sBody = call("gov_wxaccount", "queryAccounts");
		assertTrue(sBody, sBody.contains(GovTestSupport.PREFIX + "account"));
		sBody = call("gov_wxaccount", "removeWXAccounts", "WXACCOUNTIDS", String.valueOf(s_nAccount));
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery("select ENABLED from WCMWXACCOUNT where WXACCOUNTID=" + s_nAccount));
		sBody = call("gov_wxaccount", "queryWXAccountsInRecycleBin");
		assertTrue(sBody, sBody.contains(GovTestSupport.PREFIX + "account"));
		sBody = call("gov_wxaccount", "restoreWXAccouts", "WXACCOUNTIDS", String.valueOf(s_nAccount));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select ENABLED from WCMWXACCOUNT where WXACCOUNTID=" + s_nAccount));

		sBody = call("gov_wxaccount", "queryAccountById", "WXACCOUNTID", "99999999");
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));
	}

	@Test
	public void anAccountIsEdited() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "wx2"), nChannel = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "wx2_c");
		String sBody = call("gov_classification", "saveClassification", "CLASSIFICATIONID", "0", "CNAME", GovTestSupport.PREFIX + "wxclass", "CTYPE", "4");
		int nClass = JSON.parseObject(sBody).getJSONObject("DATA").getIntValue("CLASSIFICATIONID"), nAccount = GovTestSupport.nextId("WCMWXACCOUNT", "WXACCOUNTID");
		db.sqlExecuteUpdate(new String[] { "insert into WCMWXACCOUNT (WXACCOUNTID, WXACCOUNTNAME, WXID, SITEID, CHANNELID, CLASSIFICATIONID, CRUSER, CRTIME) values (?, 'acc2', ?, ?, ?, ?, 'admin', now())" },
				new Object[] { nAccount, GovTestSupport.PREFIX + "wxid2", nSite, nChannel, nClass });
		db.sqlExecuteUpdate(new String[] { "insert into WCMCLASSIFICATIONOBJ (CLASSIFICATIONOBJID, CLASSIFICATIONID, OBJTYPE, OBJID) values (?, ?, 11610, ?)" },
				new Object[] { GovTestSupport.nextId("WCMCLASSIFICATIONOBJ", "CLASSIFICATIONOBJID"), nClass, nAccount });
		try {
			sBody = call("gov_wxaccount", "saveAccount", "WXACCOUNTID", String.valueOf(nAccount), "WXACCOUNTNAME", "acc2b", "CLASSIFICATIONID", String.valueOf(nClass),
					"DETAILTEMPLATE", "5");
			assertTrue(sBody, sBody.contains("\"WXACCOUNTNAME\":\"acc2b\""));
			assertEquals(5, db.sqlExecuteIntQuery("select DETAILTEMPLATE from WCMWEBSITE where SITENAME='wx_acc2b' and SITEID=" + nSite));
			assertEquals("weixinchnl", db.sqlExecuteStringQuery("select CHNLDATAPATH from WCMCHANNEL where CHANNELID=?", new int[] { nChannel }));
		} finally {
			for (String sTable : new String[] { "WCMCLASSIFICATION", "WCMCLASSIFICATIONOBJ" })
				db.sqlExecuteUpdate("delete from " + sTable + " where CLASSIFICATIONID=" + nClass);
			db.sqlExecuteUpdate("update WCMWEBSITE set SITENAME='" + GovTestSupport.PREFIX + "wx2' where SITEID=" + nSite);
			GovMetaSupport.dropView("GovWeChat");
		}
	}
}
