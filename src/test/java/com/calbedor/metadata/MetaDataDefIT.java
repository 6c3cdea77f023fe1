package com.calbedor.metadata;

import static com.calbedor.metadata.MetaCalls.intOf;
import static com.calbedor.metadata.MetaCalls.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Metadata tables and fields through wcm61_metaview (MetaDataDefServiceProvider): a table defined, its real table
 * made in MariaDB through the dialect, two fields added as columns, a change of a field's database type refused, the
 * fields queried, one field and then the table deleted.
 */
public class MetaDataDefIT {
	private static MetaCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = MetaCalls.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null)
			s_oCalls.stop();
	}

	/** The columns of a table of this database, as MariaDB holds them. */
	static int columns(String _sTable, String _sColumn) throws Exception {
		// Names are compared case-insensitively. The column is matched with LIKE, so "%" counts
		// every column of the table.
		return intOf("select count(*) from information_schema.COLUMNS where TABLE_SCHEMA=database() and upper(TABLE_NAME)=upper(?) and upper(COLUMN_NAME) like upper(?)", _sTable, _sColumn);
	}

	/** A table with a string and a number field, through the service; its id. */
	static int makeTable(MetaCalls _calls, String _sName) throws Exception {
		String sBody = _calls.ok("wcm61_metaview", "saveDBTableInfo", "ObjectId", "0", "TableName", _sName, "AnotherName", _sName + " table");
		int nTableId = Integer.parseInt(valueOf(sBody, "TABLEINFOID"));
		// Title carries a length of 200; Amount, below, has none. The refused change later in the
		// test turns on DBType 4 staying stored.
		_calls.ok("wcm61_metaview", "saveDBFieldInfo", "ObjectId", "0", "TableInfoId", String.valueOf(nTableId), "FieldName", "Title", "AnotherName", "title",
				"FieldType", "1", "DBType", "12", "DBLength", "200");
		_calls.ok("wcm61_metaview", "saveDBFieldInfo", "ObjectId", "0", "TableInfoId", String.valueOf(nTableId), "FieldName", "Amount", "AnotherName", "amount",
				"FieldType", "1", "DBType", "4");
		return nTableId;
	}

	@Test
	public void tableAndFieldsAreMadeInTheDatabase() throws Exception {
		// The clock modulo 1000000 gives at most six digits, e.g. 1700000123456 gives "MIT123456".
		// Runs that share the same residue reuse the name.
		String sName = "MIT" + (System.currentTimeMillis() % 1000000);
		// The real table is the prefix plus the name, and its key column is that plus "ID", e.g.
		// WCMMetaTableMIT123456ID.
		String sTrue = "WCMMetaTable" + sName;
		int nTableId = makeTable(s_oCalls, sName);
		assertEquals(1, intOf("select count(*) from XWCMTABLEINFO where TABLEINFOID=? and TABLENAME=?", nTableId, sName));
		assertEquals(2, intOf("select count(*) from XWCMDBFIELDINFO where TABLEID=?", nTableId));
		// the real table, its key and the two columns
		assertEquals(1, columns(sTrue, sTrue + "ID"));
		assertEquals(1, columns(sTrue, "Title"));
		assertEquals(1, columns(sTrue, "Amount"));

		String sBody = s_oCalls.ok("wcm61_metaview", "queryDBFieldInfos", "TableInfoId", String.valueOf(nTableId));
		assertTrue(sBody, sBody.contains("Title") && sBody.contains("Amount"));
		int nAmount = intOf("select DBFIELDINFOID from XWCMDBFIELDINFO where TABLEID=? and FIELDNAME='Amount'", nTableId);

		// a field's database type is not changed
		sBody = s_oCalls.call("wcm61_metaview", "saveDBFieldInfo", "ObjectId", String.valueOf(nAmount), "DBType", "12");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		// The refusal leaves the stored type at 4.
		assertEquals(4, intOf("select DBTYPE from XWCMDBFIELDINFO where DBFIELDINFOID=?", nAmount));

		// a field deleted leaves the table without its column; the table deleted is dropped
		s_oCalls.ok("wcm61_metaview", "deleteDBFieldInfo", "ObjectIds", String.valueOf(nAmount));
		assertEquals(0, columns(sTrue, "Amount"));
		assertEquals(1, intOf("select count(*) from XWCMDBFIELDINFO where TABLEID=?", nTableId));
		s_oCalls.ok("wcm61_metaview", "deleteDBTableInfo", "ObjectIds", String.valueOf(nTableId));
		// "%" matches any column, so 0 means the real table was dropped.
		assertEquals(0, columns(sTrue, "%"));
		assertEquals(0, intOf("select count(*) from XWCMTABLEINFO where TABLEINFOID=?", nTableId));
	}

	/** A table whose real table and columns are there already is made again (recreate): no column is added twice. */
	@Test
	public void existingTableIsRecreated() throws Exception {
		String sName = "MIR" + (System.currentTimeMillis() % 1000000);
		String sTrue = "WCMMetaTable" + sName;
		int nTableId = makeTable(s_oCalls, sName);
		// Recreated while the real table and both columns already exist. The counts of 1 below
		// show no column was added twice.
		s_oCalls.ok("wcm61_metaview", "recreateAllOfDBTableInfo", "ObjectIds", String.valueOf(nTableId));
		assertEquals(1, columns(sTrue, "Title"));
		assertEquals(1, columns(sTrue, "Amount"));
		s_oCalls.ok("wcm61_metaview", "deleteDBTableInfo", "ObjectIds", String.valueOf(nTableId));
	}
}
