package com.calbedor.document;

import static org.junit.Assert.assertEquals;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DocumentServiceIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static Channel s_oChannel1, s_oChannel2;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// workflow is another area: a new document is not put into a flow here
		com.calbedor.infra.support.config.Config cfg = com.calbedor.infra.support.config.Config.createNewInstance();
		cfg.setConfigKey("DOCADD_INTO_FLOW");
		cfg.setValue("false");
		cfg.setType(com.calbedor.infra.support.config.Config.TYPE_NORM);
		if (com.calbedor.infra.support.config.ConfigServer.getServer().getSysConfig("DOCADD_INTO_FLOW") == null)
			cfg.insert();
		User admin = User.findByName("admin");
		ContextHelper.initContext(admin);
		clean();
		DBManager db = DBManager.getDBManager();
		int nSiteId = db.sqlExecuteIntQuery("select max(SITEID) from WCMWEBSITE") + 1;
		db.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME) values (?, ?)" }, new Object[] { nSiteId, "docit" });
		WebSite site = WebSite.findById(nSiteId);
		s_oChannel1 = newChannel(site, "docit1", admin);
		s_oChannel2 = newChannel(site, "docit2", admin);
	}

	private static Channel newChannel(WebSite _site, String _sName, User _admin) throws Exception {
		Channel channel = new Channel();
		channel.setName(_sName);
		channel.setSite(_site);
		channel.setParent(0);
		channel.save(_admin);
		return channel;
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			if (System.getenv("DOCIT_KEEP") == null)
				clean();
			ContextHelper.clear();
			s_oRunner.stop();
		}
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("delete from WCMCHNLDOC where CHNLID in (select CHANNELID from WCMCHANNEL where CHNLNAME like 'docit%')");
		db.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCTITLE like 'docit%'");
		db.sqlExecuteUpdate("delete from WCMCHANNEL where CHNLNAME like 'docit%'");
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like 'docit%'");
	}

	private static String call(String _sService, String _sMethod, String... _params) throws Exception {
		StringBuilder sb = new StringBuilder("/center.do?ServiceId=" + _sService + "&MethodName=" + _sMethod);
		for (int i = 0; i + 1 < _params.length; i += 2)
			sb.append('&').append(_params[i]).append('=').append(URLEncoder.encode(_params[i + 1], "UTF-8"));
		HttpURLConnection conn = s_oRunner.open(sb.toString(), s_sCookie);
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	@Test
	public void explore() throws Exception {
		String c1 = String.valueOf(s_oChannel1.getId()), c2 = String.valueOf(s_oChannel2.getId());
		String s = call("wcm6_document", "save", "ChannelId", c1, "ObjectId", "0", "DocTitle", "docit_a", "DocContent", "alpha body");
		System.out.println("SAVE1: " + s);
		s = call("wcm6_document", "save", "ChannelId", c1, "ObjectId", "0", "DocTitle", "docit_b", "DocContent", "beta body");
		System.out.println("SAVE2: " + s);
		int d1 = DBManager.getDBManager().sqlExecuteIntQuery("select DOCID from WCMDOCUMENT where DOCTITLE='docit_a'");
		int d2 = DBManager.getDBManager().sqlExecuteIntQuery("select DOCID from WCMDOCUMENT where DOCTITLE='docit_b'");
		String[][] calls = {
			{"wcm6_document", "query", "ChannelId", c1},
			{"wcm6_document", "findById", "ChannelId", c1, "ObjectId", ""+d1},
			{"wcm6_document", "findByIds", "ChannelId", c1, "ObjectIds", d1+","+d2},
			{"wcm6_document", "getPageInfo", "ChannelId", c1},
			{"wcm6_document", "queryExtendFields", "ChannelId", c1, "DocumentId", ""+d1},
			{"wcm6_viewdocument", "query", "ChannelId", c1},
			{"wcm6_viewdocument", "findById", "ChannelId", c1, "ObjectId", ""+d1},
			{"wcm6_viewdocument", "findChnlDocId", "ChannelId", c1, "ObjectId", ""+d1},
			{"wcm6_viewdocument", "queryForGroup", "ChannelId", c1},
			{"wcm6_chnldoc", "search", "ChannelId", c1, "SearchKey", "alpha"},
			{"wcm6_document", "saveRelation", "ChannelId", c1, "DocId", ""+d1, "RelationsXML", "<OBJECTS><OBJECT ID=\"0\" RELDOCID=\""+d2+"\"/></OBJECTS>"},
			{"wcm6_document", "queryRelations", "ChannelId", c1, "DocumentId", ""+d1},
			{"wcm6_document", "queryAppendixes", "ChannelId", c1, "DocumentId", ""+d1},
			{"wcm6_document", "copy", "ChannelId", c1, "ObjectIds", ""+d1, "ToChannelIds", c2},
			{"wcm6_document", "quote", "ChannelId", c1, "ObjectIds", ""+d2, "ToChannelIds", c2},
			{"wcm6_document", "changeOrder", "ChannelId", c1, "FromDocId", ""+d2, "ToDocId", ""+d1, "Position", "-1"},
			{"wcm6_document", "setTopDocument", "ChannelId", c1, "DocumentId", ""+d2, "TopFlag", "1"},
			{"wcm6_document", "changeStatus", "ChannelId", c1, "ObjectIds", ""+d1, "StatusId", "10"},
			{"wcm6_viewdocument", "changeDocLevel", "ChannelId", c1, "ObjectIds", ""+d1, "DocLevel", "1"},
			{"wcm6_document", "delete", "ChannelId", c1, "ObjectIds", ""+d1},
			{"wcm6_document", "queryRecycle", "ChannelId", c1},
			{"wcm6_document", "restore", "ChannelId", c1, "ObjectIds", ""+d1},
			{"wcm6_document", "export", "ChannelId", c1, "ObjectIds", d1+","+d2},
			{"wcm6_documentbak", "backup", "DocIds", ""+d1},
			{"wcm6_documentbak", "query", "DocumentId", ""+d1},
			{"wcm6_document", "save", "ChannelId", c1, "ObjectId", ""+d1, "DocTitle", "docit_a2"},
			{"wcm6_documentbak", "recover", "DocumentId", ""+d1, "Version", "0"},
			{"wcm6_document", "findById", "ChannelId", c1, "ObjectId", ""+d1, "SelectFields", "DocTitle"},
			{"wcm6_defaultformat", "query", "ChannelId", c1},
		};
		for (String[] c : calls) {
			String[] p = java.util.Arrays.copyOfRange(c, 2, c.length);
			s = call(c[0], c[1], p);
			System.out.println("CALL " + c[0] + "." + c[1] + ": " + (s.length() > 700 ? s.substring(0, 700) : s));
		}
	}
}
