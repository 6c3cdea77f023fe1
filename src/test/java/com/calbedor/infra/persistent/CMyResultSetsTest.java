package com.calbedor.infra.persistent;

import static org.junit.Assert.assertEquals;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;

import java.util.Collections;

import org.junit.Test;

/**
 * Rows of free queries on MariaDB: every column a property, rows keyed by the named id column or
 * by row number, parameters bound.
 */
public class CMyResultSetsTest {
	@Test
	public void freeQueriesAreReadAsRows() throws Exception {
		DBManager dbm = DBManagerStarter.start();
		dbm.sqlExecuteUpdate("delete from WCMCONFIG where CKEY like 'TEST_RS_%'");
		String sInsert = "insert into WCMCONFIG (CONFIGID, CTYPE, CKEY, CVALUE, SITEID) values (?,0,?,?,0)";
		dbm.sqlExecuteUpdate(new String[] { sInsert }, new Object[] { 990001, "TEST_RS_A", "a" });
		dbm.sqlExecuteUpdate(new String[] { sInsert }, new Object[] { 990002, "TEST_RS_B", "b" });
		try {
			CMyResultSets rows = new CMyResultSets();
			rows.open("select ConfigId, CKey, CValue from WCMCONFIG where CKEY like 'TEST_RS_%' order by CKEY", "configid");
			assertEquals(2, rows.size());
			assertEquals("TEST_RS_B", rows.getAt(1).getPropertyAsString("CKEY"));
			assertEquals(Integer.valueOf(990001), rows.getAt(0).getKey());

			CMyResultSets one = new CMyResultSets();
			one.openAndPrepare("select CValue from WCMCONFIG where CKEY=?", "", Collections.singletonList("TEST_RS_B"));
			assertEquals(1, one.size());
			assertEquals("b", one.getAt(0).getPropertyAsString("cvalue"));
		} finally {
			dbm.sqlExecuteUpdate("delete from WCMCONFIG where CKEY like 'TEST_RS_%'");
		}
	}
}
