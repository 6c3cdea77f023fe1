package com.calbedor.infra.util.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MySQL dialect of the DB type layer and DBManager's queries on MariaDB.
 */
public class MysqlDBTest {
	/**
	 * Shared by all tests; dropped before and after so each run starts without it.
	 */
	private static final String TABLE = "WCMTESTINFRADB";

	private static DBManager s_oDBManager;

	@BeforeClass
	public static void start() throws Exception {
		s_oDBManager = DBManagerStarter.start();
		// Dropping first keeps a table left by an aborted run from failing the create.
		s_oDBManager.sqlExecuteUpdate("drop table if exists " + TABLE);
	}

	@AfterClass
	public static void stop() throws Exception {
		s_oDBManager.sqlExecuteUpdate("drop table if exists " + TABLE);
		// Paired with notifyAddTable, which the tests call after creating a table with raw SQL.
		s_oDBManager.notifyRemoveTable(TABLE);
	}

	@Test
	public void columnTypesFollowTheRegisteredNamesAndCapacities() throws Exception {
		DBType oType = new MysqlDB();
		assertEquals(DBTypes.MYSQL, oType.getType());
		// VARBINARY picks a type by capacity: 200 gives tinyblob, 1000 blob, and 70000 keeps
		// varbinary with its length.
		assertEquals("tinyblob", oType.getTypeName(Types.VARBINARY, 200, 0, 0));
		assertEquals("blob", oType.getTypeName(Types.VARBINARY, 1000, 0, 0));
		assertEquals("varbinary(70000)", oType.getTypeName(Types.VARBINARY, 70000, 0, 0));
		assertEquals("numeric(10,2)", oType.getTypeName(Types.DECIMAL, 10, 10, 2)); // the last default wins
		assertEquals("int", oType.getTypeName(Types.INTEGER, 0, 0, 0));
		try {
			oType.getTypeName(Types.ARRAY, 0, 0, 0);
			fail("a type the dialect does not know is refused");
		} catch (WCMException e) {
		}
		// An unknown type name yields null instead of SQL, while an unknown java.sql type code
		// throws WCMException.
		assertNull(oType.sqlAddField(TABLE, "X", "NOSUCHTYPE", 10, true, null, 0));
		// Concatenation nests two arguments at a time, so three strings need two CONCAT calls.
		assertEquals("CONCAT(CONCAT(a,b),c)", oType.sqlConcatStr(new String[] { "a", "b", "c" }));
	}

	@Test
	public void tablesMadeThroughTheDialectAreReadBack() throws Exception {
		DBType oType = s_oDBManager.getDBType();
		assertTrue(oType instanceof MysqlDB);
		s_oDBManager.sqlExecuteUpdate(new String[] { oType.sqlCreateTableWithPrimary(TABLE, "TESTID"),
				oType.sqlAddField(TABLE, "TITLE", "VARCHAR", 100, false, "it's", 0),
				oType.sqlAddField(TABLE, "BODY", Types.LONGVARCHAR, 1000, true, null, 0),
				oType.sqlAddField(TABLE, "PRICE", "DECIMAL", 10, true, null, 2) });
		s_oDBManager.notifyAddTable(TABLE);

		// Field lookups ignore the case of table and column names.
		FieldInfo oTitle = s_oDBManager.getFieldInfo(TABLE.toLowerCase(), "title");
		assertEquals("VARCHAR", oTitle.getDataTypeName());
		assertEquals(100, oTitle.getDataLength());
		assertFalse(oTitle.isNullable());
		assertEquals("it's", oTitle.getDataDefault());
		FieldInfo oBody = s_oDBManager.getFieldInfo(TABLE, "BODY");
		// A LONGVARCHAR of 1000 is created and read back as MEDIUMTEXT.
		assertEquals("MEDIUMTEXT", oBody.getDataTypeName());
		assertTrue(oBody.isNullable());
		assertEquals(2, s_oDBManager.getFieldInfo(TABLE, "PRICE").getDataScale());
		// Four columns: the key plus the three added fields.
		assertEquals(4, java.util.Collections.list(s_oDBManager.getTableInfo(TABLE).getFieldNames()).size());

		// values go in as parameters, quotes and backslashes unchanged
		String sTitle = "O'Neil \\ \"quoted\"";
		s_oDBManager.sqlExecuteUpdate(new String[] { "insert into " + TABLE + " (TESTID, TITLE) values (?, ?)" },
				new Object[] { 1, sTitle });
		List params = new ArrayList();
		params.add(sTitle);
		assertEquals(1, s_oDBManager.sqlExecuteIntQuery("select TESTID from " + TABLE + " where TITLE=?", params));
		// When no row matches, the given default -1 comes back.
		assertEquals(-1, s_oDBManager.sqlExecuteQuery("select TESTID from " + TABLE + " where TESTID=?",
				java.util.Collections.singletonList(2), -1));

		// long texts through the dialect's text writer
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 200; i++)
			sb.append("it's text ");
		// The connection is borrowed from DBManager and returned in finally even when setClob
		// fails.
		java.sql.Connection conn = s_oDBManager.getConnection();
		try {
			// The row is chosen by key column and key value, passed as a string.
			assertTrue(oType.setClob(conn, TABLE, "BODY", "TESTID", "1", sb.toString()));
		} finally {
			s_oDBManager.freeConnection(conn);
		}
		params.clear();
		params.add(sb.toString());
		assertEquals(1, s_oDBManager.sqlExecuteIntQuery("select TESTID from " + TABLE + " where BODY=?", params));
	}

	@Test
	public void keywordsComeFromTheDriverAndTheBundle() {
		// Keyword checks trim and ignore case, and null counts as a keyword.
		assertTrue(s_oDBManager.isKeywords(" type "));
		assertTrue(s_oDBManager.isKeywords(null));
		assertFalse(s_oDBManager.isKeywords("TITLE"));
	}

	@Test
	public void aMediumBlobColumnIsAdded() throws Exception {
		DBType oType = s_oDBManager.getDBType();
		String sTable = TABLE + "B";
		s_oDBManager.sqlExecuteUpdate("drop table if exists " + sTable);
		try {
			s_oDBManager.sqlExecuteUpdate(new String[] { oType.sqlCreateTableWithPrimary(sTable, "TESTID"),
					oType.sqlAddField(sTable, "PHOTO", "MEDIUMBLOB", 0, true, null, 0) });
			s_oDBManager.notifyAddTable(sTable);
			assertEquals("MEDIUMBLOB", s_oDBManager.getFieldInfo(sTable, "PHOTO").getDataTypeName());
		} finally {
			s_oDBManager.sqlExecuteUpdate("drop table if exists " + sTable);
			s_oDBManager.notifyRemoveTable(sTable);
		}
	}
}
