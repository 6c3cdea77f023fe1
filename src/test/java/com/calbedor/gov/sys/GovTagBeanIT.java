package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tag beans through gov_tagbean (the tag-parser registry WCMTAGBEANS): two saved (a parser class that does not
 * exist refused), queried and found, one removed to the recycle bin and restored.
 */
public class GovTagBeanIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// The upper-case GOVSYSIT_ prefix is kept apart from the support class's cleanup. Cleaning
		// at start clears leftovers.
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		clean();
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	private static void clean() throws Exception {
		DBManager.getDBManager().sqlExecuteUpdate("delete from WCMTAGBEANS where TAGNAME like 'GOVSYSIT_%'");
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, "gov_tagbean", _sMethod, _params);
	}

	@Test
	public void tagBeansAreSavedQueriedRemovedAndRestored() throws Exception {
		DBManager db = DBManager.getDBManager();
		String sParser = "com.calbedor.components.wcm.publish.tagparser.WCMTagParserAppendix";
		// TAGBEAN must name a loadable parser class, as the refusal of the non-existent one below
		// shows.
		String sBody = call("saveTagBean", "TAGBEANID", "0", "TAGNAME", "GOVSYSIT_A", "TAGDESC", "a", "TAGBEAN", sParser);
		assertTrue(sBody, sBody.contains("\"TAGNAME\":\"GOVSYSIT_A\""));
		call("saveTagBean", "TAGBEANID", "0", "TAGNAME", "GOVSYSIT_B", "TAGDESC", "b", "TAGBEAN", sParser);
		// a tag parser class that does not exist
		sBody = call("saveTagBean", "TAGBEANID", "0", "TAGNAME", "GOVSYSIT_C", "TAGDESC", "c", "TAGBEAN", "com.calbedor.NoSuchTagParser");
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));
		// Two rows: the refused tag bean was not stored.
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMTAGBEANS where TAGNAME like 'GOVSYSIT_%'"));
		int nA = db.sqlExecuteIntQuery("select TAGBEANID from WCMTAGBEANS where TAGNAME='GOVSYSIT_A'");
		// A page size large enough to keep both rows on the first page.
		sBody = call("queryTagBeans", "PageSize", "1000");
		assertTrue(sBody, sBody.contains("GOVSYSIT_A") && sBody.contains("GOVSYSIT_B"));
		assertTrue(call("findTagBeanById", "TAGBEANID", String.valueOf(nA)).contains("\"TAGDESC\":\"a\""));
		call("removeTagBeans", "TAGBEANIDS", String.valueOf(nA));
		// Removal disables the row (ENABLED 0) rather than deleting it, so restoring sets it back
		// to 1.
		assertEquals(0, db.sqlExecuteIntQuery("select ENABLED from WCMTAGBEANS where TAGBEANID=" + nA));
		assertTrue(call("queryTagBeansInRecycleBin", "PageSize", "1000").contains("GOVSYSIT_A"));
		call("restoreTagBeans", "TAGBEANIDS", String.valueOf(nA));
		assertEquals(1, db.sqlExecuteIntQuery("select ENABLED from WCMTAGBEANS where TAGBEANID=" + nA));
	}
}
