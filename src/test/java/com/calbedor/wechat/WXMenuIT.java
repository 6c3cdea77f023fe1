package com.calbedor.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Account binding, WeChat menus and keyword replies through the service gateway as the administrator. On a
 * WeChat site made as test data (WX_SITE_ID; a new site through the code is refused by the key check) with an account
 * channel, its custom menu ("自定义菜单") and news channel ("图文文档"), the views and templates the WeChat code names
 * (made here on the site, as the site's zips would bring them): two menu items saved (wcm61_wxmenu save: a text item
 * with its text record, a link item), listed, the menu published for the platform (synchMenu: the menu's page in the
 * site's publish folder, where the platform reads it, lists both items), a fourth item refused (a menu holds three); a
 * keyword reply saved (wcm61_wxkeyword saveContent: a document, published) and answered for its keyword (query); an
 * account bound (wcm6_wxacount bindAccount: its channel, its record, the account file written for the platform), the
 * same WeChat id refused; on second-level menu items, a single article (wcm6_wxicontent save), a multi-article one
 * (wcm6_wxmcontent save: published, quoted into the news channel), an item's type changed (wcm61_wxinteraction update,
 * query); the account's tree (wcm6_wxacount getAppTree) with its reply settings channel while the custom menu's
 * description is set.
 */
public class WXMenuIT {
	private static final String PREFIX = WXAccountGroupIT.PREFIX + "menu_";

	/** The descriptions the WeChat code gives its views (WeChatMgr, WX-Channel-MetaView-Mapping.properties). */
	private static final String[] VIEWS = { "微信图文", "微信文本", "微信应用", "微信公众号" };

	private static final File STORE = new File("target/" + PREFIX + "accounts");

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nMenu, s_nSite, s_nReply, s_nAccount, s_nNews, s_nMenuPage;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		ContextHelper.initContext(User.findByName("admin"));
		clean();
		if (DBManager.getDBManager().getTableInfo("WCMFOLDERPUBLISHCONFIG") == null)
			return;
		DBManager db = DBManager.getDBManager();
		s_nSite = db.getDBIdManager().getNextId("WCMWEBSITE", "SITEID", null, true);
		db.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME, SITEDESC, PARENTID, DATAPATH, WEBHTTP, SITEORDER, CRUSER, CRTIME) "
				+ "values (?, ?, ?, 0, ?, 'http://127.0.0.1/wx', ?, 'admin', now())" }, new Object[] { s_nSite, PREFIX + "site", PREFIX + "site", PREFIX + "site", s_nSite });
		WXAccountGroupIT.setting("WX_SITE_ID", String.valueOf(s_nSite));
		ok("wcm6_publish", "savePublishConfig", "ObjectType", "103", "ObjectId", String.valueOf(s_nSite), "DATAPATH", PREFIX + "site", "ROOTDOMAIN",
				"http://127.0.0.1/wx", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html", "DEFINESTATUS", "1", "STATUSESCANDOPUB", "1,2,10,1027");
		// the templates a new menu item gets (ChannelLCListener4WeChatMenu) and the menu's own page
		template("微信图文概览", 1, "<ul><TRS_DOCUMENTS NUM=\"10\"><li><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></li></TRS_DOCUMENTS></ul>");
		int nDetail = template("微信图文细览", 2, "<h1><TRS_DOCUMENT FIELD=\"DOCTITLE\"/></h1><div><TRS_DOCUMENT FIELD=\"DOCCONTENT\"/></div>");
		// one table with the fields the code reads, a view of it under each name
		String sTable = "WXIT" + (System.nanoTime() % 1000000);
		int nTable = Integer.parseInt(valueOf(ok("wcm61_metaview", "saveDBTableInfo", "ObjectId", "0", "TableName", sTable, "AnotherName", sTable), "TABLEINFOID"));
		for (String sField : new String[] { "title", "content", "appId" })
			ok("wcm61_metaview", "saveDBFieldInfo", "ObjectId", "0", "TableInfoId", String.valueOf(nTable), "FieldName", sField, "AnotherName", sField,
					"FieldType", "1", "DBType", "12", "DBLength", "200");
		for (int i = 0; i < 3; i++)
			view(VIEWS[i], nTable);
		// the account's record (WXAcountServiceProvider.bindAccount): its own table
		nTable = Integer.parseInt(valueOf(ok("wcm61_metaview", "saveDBTableInfo", "ObjectId", "0", "TableName", sTable + "A", "AnotherName", sTable + "A"), "TABLEINFOID"));
		for (String sField : new String[] { "name", "wxid", "AppId", "AppSecret" })
			ok("wcm61_metaview", "saveDBFieldInfo", "ObjectId", "0", "TableInfoId", String.valueOf(nTable), "FieldName", sField, "AnotherName", sField,
					"FieldType", "1", "DBType", "12", "DBLength", "200");
		view(VIEWS[3], nTable);
		// where the account files for the platform go (WeChatMgr.publishWXAccount: a folder marked by wx.txt)
		STORE.mkdirs();
		CMyFile.writeFile(new File(STORE, "wx.txt").getPath(), "wx");
		WXAccountGroupIT.setting("WX_ACCOUNT_STORE_PATH", STORE.getAbsolutePath());
		// the account channel and its custom menu and news channels (what the account's channel zip holds)
		Channel account = channel(PREFIX + "acc", "account", 0);
		account.setAttribute("ISWXCHNL", "1");
		account.save(User.findByName("admin"));
		s_nAccount = account.getId();
		s_nMenu = channel(PREFIX + "custom", "自定义菜单", account.getId()).getId();
		s_nNews = channel(PREFIX + "news", "图文文档", account.getId()).getId();
		ok("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(account.getId()), "DATAPATH", "acc", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		ok("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(s_nMenu), "DATAPATH", "menu", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		// the channel of the keyword replies: its documents are published with the news detail template
		s_nReply = channel(PREFIX + "reply", "关键字回复", account.getId()).getId();
		ok("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(s_nReply), "DATAPATH", "reply", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		ok("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(s_nReply), "TemplateId", String.valueOf(nDetail), "TemplateType", "2");
		template("微信公众号细览", 2, "<p>account <TRS_DOCUMENT FIELD=\"DOCTITLE\"/></p>");
		int nMenuPage = s_nMenuPage = template(PREFIX + "menu", 1, "<menu><TRS_CHANNELS ID=\"CHANNELID:" + s_nMenu + "\" CHILDTYPE=\"-1\"><button><TRS_CHANNEL FIELD=\"CHNLDESC\"/></button></TRS_CHANNELS></menu>");
		ok("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(s_nMenu), "TemplateId", String.valueOf(nMenuPage), "TemplateType", "1");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			ContextHelper.clear();
			s_oRunner.stop();
		}
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		String sSites = "select SITEID from WCMWEBSITE where SITENAME like '" + PREFIX + "%'";
		db.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCCHANNEL in (select CHANNELID from WCMCHANNEL where SITEID in (" + sSites + "))");
		// the views of these names (a view is deleted once no document is of its kind)
		for (String sView : VIEWS) {
			for (int nCount = db.sqlExecuteIntQuery("select count(*) from XWCMVIEWINFO where VIEWDESC=?", java.util.Arrays.asList(sView)); nCount > 0; nCount--) {
				int nView = db.sqlExecuteIntQuery("select max(VIEWINFOID) from XWCMVIEWINFO where VIEWDESC=?", java.util.Arrays.asList(sView));
				String sTable = db.sqlExecuteStringQuery("select TABLENAME from XWCMTABLEINFO where TABLEINFOID=(select MAINTABLEID from XWCMVIEWINFO where VIEWINFOID=?)", new int[] { nView });
				if (sTable != null && db.getTableInfo("WCMMetaTable" + sTable) != null)
					db.sqlExecuteUpdate("delete from WCMMetaTable" + sTable);
				ok("wcm61_metaview", "deleteView", "ObjectIds", String.valueOf(nView));
			}
		}
		db.sqlExecuteUpdate("delete from WCMCHNLDOC where CHNLID in (select CHANNELID from WCMCHANNEL where SITEID in (" + sSites + "))");
		db.sqlExecuteUpdate("delete from WCMTEMPLATEEMPLOY where TEMPLATEID in (select TEMPID from WCMTEMPLATE where ROOTID in (" + sSites + "))");
		db.sqlExecuteUpdate("delete from WCMTEMPLATE where ROOTID in (" + sSites + ")");
		WXAccountGroupIT.clean();
		int nConfig = db.sqlExecuteIntQuery("select max(CONFIGID) from WCMCONFIG where CKEY='WX_ACCOUNT_STORE_PATH'");
		if (nConfig > 0)
			com.calbedor.infra.support.config.Config.findById(nConfig).delete();
		CMyFile.deleteDir(STORE.getAbsolutePath());
		CMyFile.deleteDir(new File("target/wcmdata/webpub/" + PREFIX + "site").getAbsolutePath());
	}

	private static String valueOf(String _sBody, String _sName) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)<" + _sName + "[^>]*>(?:<!\\[CDATA\\[)?([^<\\]]*)").matcher(_sBody);
		assertTrue(_sName + " in " + _sBody, m.find());
		return m.group(1).trim();
	}

	private static void view(String _sDesc, int _nTable) throws Exception {
		String sFields = DBManager.getDBManager().sqlExecuteStringQuery("select group_concat(DBFIELDINFOID) from XWCMDBFIELDINFO where TABLEID=?", new int[] { _nTable });
		int nView = Integer.parseInt(valueOf(ok("wcm61_metaview", "saveView", "ObjectId", "0", "MainTableId", String.valueOf(_nTable), "ViewDesc", _sDesc), "VIEWINFOID"));
		ok("wcm61_metaview", "setViewFields", "ViewId", String.valueOf(nView), "DBFieldIds", sFields);
	}

	private static Channel channel(String _sName, String _sDesc, int _nParent) throws Exception {
		Channel channel = Channel.createNewInstance();
		channel.setSite(s_nSite);
		channel.setParent(_nParent);
		channel.setName(_sName);
		channel.setDesc(_sDesc);
		channel.setType(0);
		channel.setCanPub(true);
		channel.insert(User.findByName("admin"));
		return channel;
	}

	private static int template(String _sName, int _nType, String _sText) throws Exception {
		String sBody = ok("wcm6_template", "save", "ObjectId", "0", "HostType", "103", "HostId", String.valueOf(s_nSite), "TempName", _sName, "TempType",
				String.valueOf(_nType), "OutputFileName", _nType == 1 ? "index" : "detail", "TempExt", "html", "TempText", _sText);
		return Integer.parseInt(sBody.replaceAll("\\D", ""));
	}

	static String call(String _sService, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("ServiceId=" + _sService + "&MethodName=" + _sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = s_oRunner.open("/center.do", s_sCookie);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		conn.getOutputStream().write(sb.toString().getBytes("UTF-8"));
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn).replace("&quot;", "\"");
	}

	private static String ok(String _sService, String _sMethod, String... _params) throws Exception {
		String sBody = call(_sService, _sMethod, _params);
		assertTrue(sBody, !sBody.startsWith("<fault>"));
		return sBody;
	}

	private static int intOf(String _sSQL, int... _values) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSQL, _values);
	}

	/** Waits for the file to hold the text (the publish tasks run on their own threads). */
	private static String waitFor(File _file, String _sText) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (_file.isFile() && CMyFile.readFile(_file.getPath()).contains(_sText))
				break;
			Thread.sleep(200);
		}
		return _file.isFile() ? CMyFile.readFile(_file.getPath()) : "";
	}

	private static int saveItem(String _sName, String... _params) throws Exception {
		String[] params = new String[_params.length + 6];
		System.arraycopy(new String[] { "menuId", "-1", "parentId", String.valueOf(s_nMenu), "menuName", _sName }, 0, params, 0, 6);
		System.arraycopy(_params, 0, params, 6, _params.length);
		return Integer.parseInt(ok("wcm61_wxmenu", "save", params).replaceAll("\\D", ""));
	}

	@Test
	public void menuIsSavedAndPublished() throws Exception {
		Assume.assumeTrue("the publishing folders' table (publishing area) is not there", s_nMenu > 0);
		int nText = saveItem("hello", "menuType", "0", "content", "hello from the menu");
		int nLink = saveItem("site", "menuType", "2", "link", "http://127.0.0.1/wx/");
		assertEquals(2, intOf("select count(*) from WCMCHANNEL where PARENTID=? and CHANNELID in (?, ?)", s_nMenu, nText, nLink));
		assertEquals(11, intOf("select CHNLTYPE from WCMCHANNEL where CHANNELID=?", nLink));
		// the text item's record: a document of the item in the text view's table
		assertEquals(1, intOf("select count(*) from WCMCHNLDOC where CHNLID=?", nText));

		String sBody = ok("wcm61_wxmenu", "query", "menuId", String.valueOf(s_nMenu));
		assertTrue(sBody, sBody.contains("\"nodeName\": \"hello\"") && sBody.contains("\"nodeName\": \"site\""));
		assertTrue(sBody, sBody.contains(URLEncoder.encode("hello from the menu", "UTF-8")));

		// pushed: the menu's page, which the platform reads, lists both items
		ok("wcm61_wxmenu", "synchMenu", "menuId", String.valueOf(s_nMenu));
		String sPage = waitFor(new File("target/wcmdata/webpub/" + PREFIX + "site/acc/menu/index.html"), "site</button>");
		assertTrue(sPage, sPage.contains("<button>hello</button>") && sPage.contains("<button>site</button>"));

		// a menu holds three items: the fourth is refused
		saveItem("third", "menuType", "2", "link", "http://127.0.0.1/3");
		sBody = call("wcm61_wxmenu", "save", "menuId", "-1", "parentId", String.valueOf(s_nMenu), "menuName", "fourth", "menuType", "2");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(3, intOf("select count(*) from WCMCHANNEL where PARENTID=?", s_nMenu));
	}

	private static int reply(String _sTitle, String _sContent) throws Exception {
		String sBody = ok("wcm61_wxkeyword", "saveContent", "chnlId", String.valueOf(s_nReply), "title", _sTitle, "content", _sContent);
		assertTrue(sBody, sBody.contains("\"url\":\"http://127.0.0.1/wx/acc/reply/"));
		return Integer.parseInt(sBody.replaceAll("(?s).*\"docId\":\"(\\d+)\".*", "$1"));
	}

	@Test
	public void keywordReplyIsSavedAndAnswered() throws Exception {
		Assume.assumeTrue("the publishing folders' table (publishing area) is not there", s_nReply > 0);
		int nHours = reply(PREFIX + "opening hours", "we open at nine"), nWay = reply(PREFIX + "the way", "take the second street");
		assertEquals(2, intOf("select count(*) from WCMCHNLDOC where CHNLID=? and DOCID in (?, ?)", s_nReply, nHours, nWay));
		assertEquals("we open at nine", DBManager.getDBManager().sqlExecuteStringQuery("select DOCCONTENT from WCMDOCUMENT where DOCID=?", new int[] { nHours }));
		// the account's WeChat id (its channel's name) kept with the reply (DocumentLCListener4WXIdSyn)
		assertEquals(PREFIX + "acc", DBManager.getDBManager().sqlExecuteStringQuery("select EDITOR from WCMDOCUMENT where DOCID=?", new int[] { nWay }));
		// published where the platform reads it
		String sPage = waitFor(new File("target/wcmdata/webpub/" + PREFIX + "site/acc/reply/t" + nHours + ".html"), "we open at nine");
		assertTrue(sPage, sPage.contains("we open at nine"));

		// answered for its keyword: only the reply whose title holds it
		String sBody = ok("wcm61_wxkeyword", "query", "menuId", String.valueOf(s_nReply), "DOCKEYWORDS", "hours");
		assertTrue(sBody, sBody.contains(URLEncoder.encode("we open at nine", "UTF-8")) && sBody.contains("\"num\":\"1\""));
		assertTrue(sBody, !sBody.contains(URLEncoder.encode("take the second street", "UTF-8")));

		// a reply of a record that is not there is refused
		sBody = call("wcm61_wxkeyword", "saveContent", "chnlId", String.valueOf(s_nReply), "recid", "999999999", "title", "x", "content", "y");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(2, intOf("select count(*) from WCMCHNLDOC where CHNLID=?", s_nReply));

		// both replies removed at once by the list of their records
		ok("wcm61_wxkeyword", "remove", "recIds", intOf("select RECID from WCMCHNLDOC where DOCID=?", nHours) + "," + intOf("select RECID from WCMCHNLDOC where DOCID=?", nWay));
		assertEquals(0, intOf("select count(*) from WCMCHNLDOC where CHNLID=?", s_nReply));
	}

	@Test
	public void accountIsBound() throws Exception {
		Assume.assumeTrue("the publishing folders' table (publishing area) is not there", s_nMenu > 0);
		String sWXId = PREFIX + "gh1";
		String sBody = ok("wcm6_wxacount", "bindAccount", "name", "Harbour news", "wxid", sWXId, "groupId", "0", "AppId", "app-1", "AppSecret", "s-1");
		int nChannel = Integer.parseInt(sBody.replaceAll("\\D", ""));
		assertEquals(1, intOf("select count(*) from WCMCHANNEL where CHANNELID=? and SITEID=? and PARENTID=0 and CHNLDESC='Harbour news' and ATTRIBUTE like '%ISWXCHNL=1%'", nChannel, s_nSite));
		// the account's record in the account view, a document of the account channel
		assertEquals(1, intOf("select count(*) from WCMCHNLDOC where CHNLID=?", nChannel));
		String sTable = DBManager.getDBManager().sqlExecuteStringQuery("select TABLENAME from XWCMTABLEINFO where TABLEINFOID=?",
				new int[] { DBManager.getDBManager().sqlExecuteIntQuery("select MAINTABLEID from XWCMVIEWINFO where VIEWDESC=?", java.util.Arrays.asList(VIEWS[3])) });
		assertEquals(1, intOf("select count(*) from WCMMetaTable" + sTable + " where wxid='" + sWXId + "' and AppId='app-1'"));
		// published: the account file the platform reads
		String sFile = waitFor(new File(STORE, sWXId + "/" + sWXId + ".xml"), "Harbour news");
		assertTrue(sFile, sFile.contains("<wxid>" + sWXId + "</wxid>") && sFile.contains("<name>Harbour news</name>"));

		// the same WeChat id again is refused
		sBody = call("wcm6_wxacount", "bindAccount", "name", "Other", "wxid", sWXId, "groupId", "0");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMCHANNEL where CHNLNAME=?", java.util.Arrays.asList(sWXId)));
		assertEquals(0, intOf("select count(*) from WCMCHANNEL where SITEID=? and CHNLDESC='Other'", s_nSite));
	}

	@Test
	public void articlesAndRepliesOfMenuItems() throws Exception {
		Assume.assumeTrue("the publishing folders' table (publishing area) is not there", s_nMenu > 0);
		// a first-level item of a second custom menu of the account, whose items are of the second level
		int nMenu = channel(PREFIX + "custom2", "自定义菜单", s_nAccount).getId();
		String sParent = String.valueOf(channel(PREFIX + "auto", "auto", nMenu).getId());
		ok("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nMenu), "DATAPATH", "menu2", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		ok("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nMenu), "TemplateId", String.valueOf(s_nMenuPage), "TemplateType", "1");
		ok("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", sParent, "DATAPATH", "auto", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		String sSingle = ok("wcm61_wxmenu", "save", "menuId", "-1", "parentId", sParent, "menuName", "single", "menuType", "1").replaceAll("\\D", "");
		String sMulti = ok("wcm61_wxmenu", "save", "menuId", "-1", "parentId", sParent, "menuName", "multi", "menuType", "1").replaceAll("\\D", "");
		// wcm6_wxicontent: a single article, a document of its item
		int nDoc = Integer.parseInt(ok("wcm6_wxicontent", "save", "menuId", sSingle, "title", PREFIX + "one", "content", "first article").replaceAll("\\D", ""));
		assertEquals(1, intOf("select count(*) from WCMDOCUMENT where DOCID=? and DOCCHANNEL=" + sSingle + " and DOCCONTENT='first article'", nDoc));
		// wcm6_wxmcontent: an article of a multi-article item, published, also quoted into the news channel
		nDoc = Integer.parseInt(ok("wcm6_wxmcontent", "save", "menuId", sMulti, "title", PREFIX + "two", "content", "second article", "newsId",
				String.valueOf(s_nNews)).replaceAll("\\D", ""));
		assertEquals(1, intOf("select count(*) from WCMDOCUMENT where DOCID=? and DOCCHANNEL=" + sMulti + " and DOCCONTENT='second article'", nDoc));
		assertEquals(1, intOf("select count(*) from WCMCHNLDOC where DOCID=? and CHNLID=?", nDoc, s_nNews));
		String sPage = waitFor(new File("target/wcmdata/webpub/" + PREFIX + "site/acc/menu2/auto/multi/t" + nDoc + ".html"), "second article");
		assertTrue(sPage, sPage.contains("second article"));
		// wcm61_wxinteraction: the single item turned into a text reply, listed so
		ok("wcm61_wxinteraction", "update", "nodeId", sSingle, "nodeType", "0");
		assertEquals(1, intOf("select count(*) from WCMCHANNEL where CHANNELID=" + sSingle + " and ATTRIBUTE like '%chnlType=0%'"));
		String sBody = ok("wcm61_wxinteraction", "query", "nodeId", sParent);
		assertTrue(sBody, sBody.contains("\"nodeId\": \"" + sSingle + "\" ,\"nodeType\": \"0\"") && sBody.contains("\"nodeId\": \"" + sMulti + "\" ,\"nodeType\": \"1\""));
		// an article of a record that is not there is refused
		sBody = call("wcm6_wxicontent", "save", "menuId", sMulti, "recid", "999999999", "title", "x");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		// the single item turned into a link: a link channel with its address
		ok("wcm61_wxinteraction", "update", "nodeId", sSingle, "nodeType", "2", "link", "http://127.0.0.1/b");
		assertEquals(1, intOf("select count(*) from WCMCHANNEL where CHANNELID=" + sSingle + " and CHNLTYPE=11 and LINKURL='http://127.0.0.1/b'"));
	}

	@Test
	public void replySettingsAreFoundBesideASetMenuDescription() throws Exception {
		Assume.assumeTrue("the publishing folders' table (publishing area) is not there", s_nMenu > 0);
		// the account's reply settings channel, its item, and the custom menu's description set as the administrator does
		int nReplies = channel(PREFIX + "replies", "回复设置", s_nAccount).getId();
		int nItem = channel(PREFIX + "welcome", "welcome", nReplies).getId();
		WXAccountGroupIT.setting("WX_MENU_CHANNEL_DESC", "自定义菜单");
		try {
			// the account's tree: the menu, and the reply settings under the interaction node
			String sBody = ok("wcm6_wxacount", "getAppTree", "WXChannelId", String.valueOf(s_nAccount));
			assertTrue(sBody, sBody.contains("\"nodeName\": \"微互动\" ,\"nodeId\": \"" + nReplies + "\"") && sBody.contains("\"nodeId\": \"" + nItem + "\""));
		} finally {
			com.calbedor.infra.support.config.Config.findById(
					DBManager.getDBManager().sqlExecuteIntQuery("select max(CONFIGID) from WCMCONFIG where CKEY='WX_MENU_CHANNEL_DESC'")).delete();
		}
	}

	@Test
	public void menuItemIsEditedWithoutItsParent() throws Exception {
		Assume.assumeTrue("the publishing folders' table (publishing area) is not there", s_nMenu > 0);
		// an item of a third custom menu edited with no parentId: it keeps its place and takes the new name
		int nMenu = channel(PREFIX + "custom3", "自定义菜单", s_nAccount).getId();
		ok("wcm6_publish", "savePublishConfig", "ObjectType", "101", "ObjectId", String.valueOf(nMenu), "DATAPATH", "menu3", "OUTLINEFILENAME", "index", "DETAILFILEEXT", "html");
		ok("wcm6_template", "setDefaultTemplate", "ObjectType", "101", "ObjectId", String.valueOf(nMenu), "TemplateId", String.valueOf(s_nMenuPage), "TemplateType", "1");
		String sItem = ok("wcm61_wxmenu", "save", "menuId", "-1", "parentId", String.valueOf(nMenu), "menuName", "before", "menuType", "2", "link", "http://127.0.0.1/a").replaceAll("\\D", "");
		assertEquals(sItem, ok("wcm61_wxmenu", "save", "menuId", sItem, "menuName", "after").replaceAll("\\D", ""));
		assertEquals(1, intOf("select count(*) from WCMCHANNEL where CHANNELID=" + sItem + " and PARENTID=? and CHNLDESC='after'", nMenu));
		// a link item renamed without its link keeps the link
		assertEquals(1, intOf("select count(*) from WCMCHANNEL where CHANNELID=" + sItem + " and LINKURL='http://127.0.0.1/a'"));
	}
}
