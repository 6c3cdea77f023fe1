package com.calbedor.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;

import java.io.File;

/**
 * Test data of the publishing tests: a site as a row of its table (a site's own insert counts sites against the
 * registration code, which stays in force), channels inserted as channel objects and documents saved through
 * DocumentMgr (their listeners see them), and the site's publish folder (the LP path setting plus the site's data
 * path). Names (and the sites' folders) start with "pubit".
 */
public class PublishData {
	/** The local publish root of the LP setting (wcm-setup.sql). */
	public static final String PUBLISH_ROOT = "target/wcmdata/webpub/";

	public static int nextId(String _sTable, String _sIdField) throws Exception {
		// Ids come from the program's own id manager for this table and column.
		return DBManager.getDBManager().getDBIdManager().getNextId(_sTable, _sIdField, null, true);
	}

	/** A site with this data path; answers its id. */
	public static int newSite(String _sName, String _sDataPath) throws Exception {
		int nId = nextId("WCMWEBSITE", "SITEID");
		// This overload takes the values before the SQL, unlike the statements-then-values call in
		// FlowTestSupport. SITEDESC repeats the name, and SITEORDER takes the id.
		DBManager.getDBManager().sqlExecuteUpdate(new Object[] { Integer.valueOf(nId), _sName, _sName, _sDataPath,
				"http://127.0.0.1/" + _sDataPath, Integer.valueOf(nId) }, "insert into WCMWEBSITE (SITEID, SITENAME, SITEDESC, "
				+ "PARENTID, DATAPATH, WEBHTTP, SITEORDER, CRUSER, CRTIME) values (?, ?, ?, 0, ?, ?, ?, 'admin', now())");
		return nId;
	}

	/** A channel of the site that can be published, inserted as the channel object (its listeners see it); answers its id. */
	public static int newChannel(int _nSiteId, String _sName) throws Exception {
		Channel channel = Channel.createNewInstance();
		channel.setSite(_nSiteId);
		channel.setParent(0);
		channel.setName(_sName);
		channel.setDesc(_sName);
		channel.setType(0);
		channel.setCanPub(true);
		// Inserted as the context's login user, so ContextHelper.initContext must have run first.
		channel.insert(ContextHelper.getLoginUser());
		return channel.getId();
	}

	/** A document saved in the channel as the logged-in user of the context; answers it. */
	public static Document newDocument(int _nChannelId, String _sTitle, String _sContent) throws Exception {
		Document doc = Document.createNewInstance();
		doc.setChannel(_nChannelId);
		doc.setTitle(_sTitle);
		doc.setContent(_sContent);
		doc.setHtmlContent("<p>" + _sContent + "</p>");
		// Status 1 is among the statuses PublishIT's site publishes.
		doc.setStatus(1);
		doc.setPubTime(CMyDateTime.now());
		return ((DocumentMgr) DreamFactory.createObjectById("DocumentMgr")).save(doc);
	}

	/** Removes the rows and files of the sites whose names start with "pubit". */
	public static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		// Rows that point at templates, documents, channels or sites go before those rows. Each
		// subquery finds its ids through the names of rows still present. FOLDERTYPE 101 rows are
		// channels and 103 rows are sites.
		db.sqlExecuteUpdate("delete from WCMTEMPLATEEMPLOY where TEMPLATEID in (select TEMPID from WCMTEMPLATE where TEMPNAME like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMTEMPLATENEST where TEMPLATEID in (select TEMPID from WCMTEMPLATE where TEMPNAME like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMTEMPLATEQUOTE where TEMPLATEID in (select TEMPID from WCMTEMPLATE where TEMPNAME like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMTEMPLATE where TEMPNAME like 'pubit%'");
		db.sqlExecuteUpdate("delete from WCMAPPENDIX where APPDOCID in (select DOCID from WCMDOCUMENT where DOCTITLE like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMCHNLDOC where DOCID in (select DOCID from WCMDOCUMENT where DOCTITLE like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCTITLE like 'pubit%'");
		db.sqlExecuteUpdate("delete from WCMPUBLISHDISTRIBUTION where FOLDERID in (select SITEID from WCMWEBSITE where SITENAME like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMPUBLISHTASK where FOLDERTYPE=101 and FOLDERID in (select CHANNELID from WCMCHANNEL where CHNLNAME like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMPUBLISHTASK where FOLDERTYPE=103 and FOLDERID in (select SITEID from WCMWEBSITE where SITENAME like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=101 and FOLDERID in (select CHANNELID from WCMCHANNEL where CHNLNAME like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMFOLDERPUBLISHCONFIG where FOLDERTYPE=103 and FOLDERID in (select SITEID from WCMWEBSITE where SITENAME like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMPUBSTATUSCONFIG where FOLDERTYPE=103 and FOLDERID in (select SITEID from WCMWEBSITE where SITENAME like 'pubit%')");
		db.sqlExecuteUpdate("delete from WCMCHANNEL where CHNLNAME like 'pubit%'");
		db.sqlExecuteUpdate("delete from WCMWEBSITE where SITENAME like 'pubit%'");
		// Previews write into their own folder, so its pubit folders are removed too.
		for (String sRoot : new String[] { PUBLISH_ROOT, "target/wcmdata/preview/" }) {
			File[] dirs = new File(sRoot).listFiles();
			// listFiles gives null while a root does not exist yet.
			for (int i = 0; dirs != null && i < dirs.length; i++) {
				if (dirs[i].getName().startsWith("pubit"))
					CMyFile.deleteDir(dirs[i].getAbsolutePath());
			}
		}
	}
}
