package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Classification and stop words through gov_classification and gov_stopword: two classifications saved (a taken
 * name refused), queried, one removed; a stop word saved (one whose substitute holds the word refused), the stop words listed.
 */
public class GovClassificationIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		clean();
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		// In LIKE, "_" matches any single character, so this removes any name starting with
		// "govsysit" followed by at least one character.
		db.sqlExecuteUpdate("delete from WCMCLASSIFICATION where CNAME like 'govsysit_%'");
		// No underscore here, because the test's stop words (govsysitbad) have none.
		db.sqlExecuteUpdate("delete from WCMSTOPWORD where STOPWORD like 'govsysit%'");
	}

	private static String call(String _sService, String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, _sService, _sMethod, _params);
	}

	@Test
	public void classificationsAreSavedQueriedAndRemoved() throws Exception {
		DBManager db = DBManager.getDBManager();
		// CLASSIFICATIONID 0 makes a new classification.
		String sBody = call("gov_classification", "saveClassification", "CLASSIFICATIONID", "0", "CNAME", "govsysit_cl1", "CSHORTNAME", "c1", "CTYPE", "1");
		assertTrue(sBody, sBody.contains("\"CNAME\":\"govsysit_cl1\""));
		call("gov_classification", "saveClassification", "CLASSIFICATIONID", "0", "CNAME", "govsysit_cl2", "CSHORTNAME", "c2", "CTYPE", "1");
		// a name that is taken
		sBody = call("gov_classification", "saveClassification", "CLASSIFICATIONID", "0", "CNAME", "govsysit_cl1", "CSHORTNAME", "c3", "CTYPE", "1");
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));
		// The refused duplicate added no third row.
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMCLASSIFICATION where CNAME like 'govsysit_%'"));
		sBody = call("gov_classification", "queryClassifications", "CTYPE", "1");
		assertTrue(sBody, sBody.contains("govsysit_cl1") && sBody.contains("govsysit_cl2"));
		int nCl1 = db.sqlExecuteIntQuery("select CLASSIFICATIONID from WCMCLASSIFICATION where CNAME='govsysit_cl1'");
		call("gov_classification", "removeClassification", "CLASSIFICATIONID", String.valueOf(nCl1));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMCLASSIFICATION where CLASSIFICATIONID=" + nCl1));
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMCLASSIFICATION where CNAME like 'govsysit_%'"));

		// a stop word whose substitute holds the word itself
		sBody = call("gov_stopword", "saveStopword", "STOPWORDID", "0", "STOPWORD", "govsysitworse", "LEVEL", "2", "SUBSTITUTE", "govsysitworse!");
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false") && sBody.contains("Substitute"));
		sBody = call("gov_stopword", "saveStopword", "STOPWORDID", "0", "STOPWORD", "govsysitbad", "LEVEL", "2", "SUBSTITUTE", "good");
		assertTrue(sBody, sBody.contains("\"STOPWORD\":\"govsysitbad\""));
		// STOPWORDID>0 shows the save gave the new stop word an id.
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMSTOPWORD where STOPWORD='govsysitbad' and SUBSTITUTE='good' and STOPWORDID>0"));
		assertTrue(call("gov_stopword", "queryStopwords").contains("govsysitbad"));
	}
}
