package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.CmsTestContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A document made in a channel by the logged-in administrator, read back and listed through
 * Documents. The database starts behind the licence check (DBManagerStarter).
 */
public class DocumentTest {
	private static DBManager s_oDBManager;

	@BeforeClass
	public static void start() throws Exception {
		s_oDBManager = DBManagerStarter.start();
		clean();
		CmsTestContext.login("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		clean();
		CmsTestContext.logout();
	}

	private static void clean() throws Exception {
		// One parameter serves all three statements. Documents go first, then channels, then the
		// site, so no row is left naming a deleted parent.
		s_oDBManager.sqlExecuteUpdate(new String[] {
				"delete from WCMDOCUMENT where DOCTITLE=?",
				"delete from WCMCHANNEL where CHNLNAME=?",
				"delete from WCMWEBSITE where SITENAME=?" },
				new String[] { "contenttest" });
	}

	@Test
	public void documentIsMadeInAChannelReadBackAndListed() throws Exception {
		User admin = User.findByName("admin");
		// a new site is counted against the registration code, which the key stand-in refuses: the site is test data
		int nSiteId = s_oDBManager.sqlExecuteIntQuery("select max(SITEID) from WCMWEBSITE") + 1;
		s_oDBManager.sqlExecuteUpdate(new String[] { "insert into WCMWEBSITE (SITEID, SITENAME) values (?, ?)" },
				new Object[] { nSiteId, "contenttest" });
		WebSite site = WebSite.findById(nSiteId);
		Channel channel = new Channel();
		channel.setName("contenttest");
		channel.setSite(site);
		// Parent 0 puts the channel at the top level of the site.
		channel.setParent(0);
		channel.save(admin);

		Document document = Document.createNewInstance();
		document.setChannel(channel);
		document.setTitle("contenttest");
		document.setContent("body of the document");
		document.save(admin);
		assertTrue(document.getId() > 0);

		Document read = Document.findById(document.getId());
		assertEquals("contenttest", read.getTitle());
		assertEquals("body of the document", read.getContent());
		assertEquals(channel.getId(), read.getChannel().getId());
		assertEquals(site.getId(), read.getPropertyAsInt("SITEID", 0));
		assertEquals("admin", read.getCrUserName());

		// Filtered by channel id. Clean removed earlier test rows, so exactly one document is
		// expected.
		WCMFilter filter = new WCMFilter("", "DOCCHANNEL=?", "");
		filter.addSearchValues(channel.getId());
		Documents documents = Documents.openWCMObjs(admin, filter);
		assertEquals(1, documents.size());
		assertEquals(document.getId(), ((Document) documents.getAt(0)).getId());
		assertEquals(1, Documents.findByIds(admin, String.valueOf(document.getId())).size());
	}
}
