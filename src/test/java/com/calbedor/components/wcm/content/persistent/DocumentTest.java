package com.calbedor.components.wcm.content.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.support.cache.CacheServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A document made in a channel by the logged-in administrator, read back and listed through
 * Documents. The database starts behind the licence check (DBManagerStarter).
 */
public class DocumentTest {
	private static final int CHANNEL_ID = 990001;

	private static DBManager s_oDBManager;

	@BeforeClass
	public static void start() throws Exception {
		s_oDBManager = DBManagerStarter.start();
		clean();
		((CacheServer) DreamFactory.createObjectById("CacheServer")).startup();
		ContextHelper.initContext(User.findByName("admin"));
	}

	@AfterClass
	public static void stop() throws Exception {
		clean();
		ContextHelper.clear();
		((CacheServer) DreamFactory.createObjectById("CacheServer")).shutdown();
	}

	private static void clean() throws Exception {
		s_oDBManager.sqlExecuteUpdate("delete from WCMDOCUMENT where DOCCHANNEL=" + CHANNEL_ID);
	}

	@Test
	public void documentIsMadeInAChannelReadBackAndListed() throws Exception {
		User admin = User.findByName("admin");
		Document document = Document.createNewInstance();
		document.setChannel(CHANNEL_ID);
		document.setTitle("content test");
		document.setContent("body of the document");
		document.save(admin);
		assertTrue(document.getId() > 0);

		Document read = Document.findById(document.getId());
		assertEquals("content test", read.getTitle());
		assertEquals("body of the document", read.getContent());
		assertEquals(CHANNEL_ID, read.getChannelId());
		assertEquals("admin", read.getCrUserName());

		WCMFilter filter = new WCMFilter("", "DOCCHANNEL=?", "");
		filter.addSearchValues(CHANNEL_ID);
		Documents documents = Documents.openWCMObjs(admin, filter);
		assertEquals(1, documents.size());
		assertEquals(document.getId(), ((Document) documents.getAt(0)).getId());
		assertEquals(1, Documents.findByIds(admin, String.valueOf(document.getId())).size());
	}
}
