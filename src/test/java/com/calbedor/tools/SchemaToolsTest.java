package com.calbedor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.database.util.AllDDLMaker;
import com.calbedor.database.util.DDLMain;
import com.calbedor.database.util.DataDictionary;
import com.calbedor.database.util.DbDDLMaker;
import com.calbedor.OtherDBSqlMaker;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The schema tools run as their users run them (their main in a JVM of its own) against a
 * MariaDB database the test makes (cli_schema_test) and drops.
 */
public class SchemaToolsTest {
	private static final String DB = "cli_schema_test";
	private static final String URL = "jdbc:mariadb://127.0.0.1:3306/" + DB;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void makeDatabase() throws Exception {
		// Dropping first keeps CREATE DATABASE from failing on a database left by an aborted run.
		sql("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB + " CHARACTER SET utf8mb4", "USE " + DB,
				"CREATE TABLE CLIWCMA (AID INT NOT NULL, ANAME VARCHAR(40) NOT NULL, CRUSER VARCHAR(20) DEFAULT 'admin', PRIMARY KEY (AID))",
				"CREATE TABLE CLIWCMB (BID INT NOT NULL, BNOTE VARCHAR(100) NOT NULL DEFAULT 'none', PRIMARY KEY (BID))",
				"CREATE VIEW CLIWCMV AS SELECT AID, ANAME FROM CLIWCMA",
				"CREATE TABLE WCMDBUPDATELOG (LOGID INT PRIMARY KEY, LOGTITLE VARCHAR(100), SUBMITOR VARCHAR(50), "
						+ "CRTIME DATETIME, LOGPRODUCTOR VARCHAR(50), SQLSERVER TEXT)",
				"INSERT INTO WCMDBUPDATELOG VALUES (1, 'add column', 'dev1', '2010-01-05 10:00:00', 'TRS.WCM.V6.1', 'alter table X add Y int\nGO')",
				"INSERT INTO WCMDBUPDATELOG VALUES (2, 'comment table', 'dev2', '2010-02-05 10:00:00', 'TRS.WCM.V6.1.Comment', 'create table C (ID int)')",
				"INSERT INTO WCMDBUPDATELOG VALUES (3, 'too old', 'dev3', '2008-02-05 10:00:00', 'TRS.WCM.V6.1', 'drop table OLD')");
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		sql("DROP DATABASE IF EXISTS " + DB);
	}

	/**
	 * The URL names no database, so statements either start with "USE" or qualify their table
	 * names with DB.
	 */
	private static void sql(String... _sqls) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement st = c.createStatement()) {
			for (int i = 0; i < _sqls.length; i++)
				st.execute(_sqls[i]);
		}
	}

	/**
	 * DbDDLMaker reads keys with no prefix, and AllDDLMaker reads them under "media.". The lines
	 * are ASCII, written in ISO-8859-1, which is the charset Properties.load reads.
	 */
	private File props(String _sPrefix, String... _lines) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(_sPrefix).append("sql.dbdriver=org.mariadb.jdbc.Driver\n");
		sb.append(_sPrefix).append("sql.dburl=").append(URL).append('\n');
		sb.append(_sPrefix).append("sql.dbuser=root\n").append(_sPrefix).append("sql.dbpwd=\n");
		// CLIWCM% also matches the view CLIWCMV, which the tools must leave out. Tests that add
		// CLIWCMD or CLIWCME drop them in finally.
		sb.append(_sPrefix).append("sql.tableNamePattern=CLIWCM%\n");
		for (int i = 0; i < _lines.length; i++)
			sb.append(_lines[i]).append('\n');
		File f = tmp.newFile();
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	@Test
	public void tableDdlOfTheDatabase() throws Exception {
		// DbDDLMaker: Oracle DDL, the types mapped through the settings, lengths doubled
		File conf = props("", "sql.dbtarget=ora", "sql.doublelen=true", "ora.VARCHAR=VARCHAR2", "ora.INT=NUMBER");
		String out = ToolRun.run(tmp.getRoot(), DbDDLMaker.class, conf.getPath());
		assertTrue(out, out.contains("CREATE TABLE \"CLIWCMA\"(\n\t\"AID\" NUMBER NOT NULL,\n\t\"ANAME\" VARCHAR2(80) NOT NULL,\n\t\"CRUSER\" VARCHAR2(40) DEFAULT 'admin',\n\tPRIMARY KEY (\"AID\")\n);"));
		// For BNOTE, DEFAULT is written before NOT NULL.
		assertTrue(out, out.contains("CREATE TABLE \"CLIWCMB\"(\n\t\"BID\" NUMBER NOT NULL,\n\t\"BNOTE\" VARCHAR2(200) DEFAULT 'none' NOT NULL,"));
		assertFalse(out, out.contains("CLIWCMV"));
		// the target as the second argument: mssql keeps the lengths
		out = ToolRun.run(tmp.getRoot(), DbDDLMaker.class, conf.getPath(), "mssql");
		assertTrue(out, out.contains("\"ANAME\" VARCHAR(40) NOT NULL"));

		// DDLMain: the tables, then the index step, which reads SQL Server's sysobjects and fails here
		out = ToolRun.run(tmp.getRoot(), DDLMain.class, conf.getPath());
		assertTrue(out, out.contains("CREATE TABLE \"CLIWCMB\""));
		// MariaDB has no sysobjects, so the index step's failure message is what shows it ran
		// after the tables.
		assertTrue(out, out.contains("sysobjects"));

		// AllDDLMaker: the MySQL form into the file named, GBK, NULL written for nullable columns
		File all = props("media.", "mysql.useNull=true", "mysql.INT=INTEGER");
		File ddl = new File(tmp.getRoot(), "out/tables.sql");
		ToolRun.run(tmp.getRoot(), AllDDLMaker.class, all.getPath(), "mysql", ddl.getPath());
		String sDdl = new String(Files.readAllBytes(ddl.toPath()), Charset.forName("GBK"));
		// With useNull, the nullable CRUSER gets an explicit NULL, and INT is mapped to INTEGER.
		// The file is read as GBK.
		assertTrue(sDdl, sDdl.contains("CREATE TABLE `CLIWCMA`(\n\t`AID` INTEGER NOT NULL,\n\t`ANAME` VARCHAR(40) NOT NULL,\n\t`CRUSER` VARCHAR(20) DEFAULT 'admin' NULL,\n\tPRIMARY KEY (`AID`)\n);"));
		assertTrue(sDdl, sDdl.contains("CREATE TABLE `CLIWCMB`"));

		// OtherDBSqlMaker reads a SQL Server on 127.0.0.1:1433 (none here): a call without its four
		// arguments gets its usage
		out = ToolRun.run(tmp.getRoot(), OtherDBSqlMaker.class, "wcm");
		assertTrue(out, out.contains("需要提供以下4个参数") && out.contains("127.0.0.1:1433"));
	}

	@Test
	public void dataDictionaryPages() throws Exception {
		// The driver and URL prefix come from system properties. The URL is that prefix followed
		// by the first argument.
		String out = ToolRun.run(tmp.getRoot(),
				new String[] { "DataDictionary.driver=org.mariadb.jdbc.Driver", "DataDictionary.urlPrefix=jdbc:mariadb://" },
				DataDictionary.class, "127.0.0.1:3306/" + DB, "root", "");
		File page = new File(tmp.getRoot(), "cliwcma.htm");
		assertTrue(out, page.isFile());
		String sPage = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		assertTrue(sPage, sPage.contains("<title>CLIWCMA</title>"));
		assertTrue(sPage, sPage.contains("<td>AID<img src='css/pk.gif'/></td>"));
		// This text and the WCMUSER link below are not in the test schema. They come from the
		// tool, for the column CRUSER.
		assertTrue(sPage, sPage.contains("<td>对象创建者</td>"));
		assertTrue(sPage, sPage.contains("<a href='wcmuser.htm'>WCMUSER</a>.USERNAME"));
		assertTrue(new File(tmp.getRoot(), "cliwcmb.htm").isFile());
		// a wrong password: no page
		File other = tmp.newFolder();
		out = ToolRun.run(other, new String[] { "DataDictionary.driver=org.mariadb.jdbc.Driver", "DataDictionary.urlPrefix=jdbc:mariadb://" },
				DataDictionary.class, "127.0.0.1:3306/" + DB, "nosuchuser", "x");
		assertTrue(out, out.contains("SQLException") || out.contains("Access denied"));
		assertEquals(0, other.list().length);
	}

	@Test
	public void updateSqlOfTheLogThenTablesDropped() throws Exception {
		String[] db = { "SQLBuilder.driver=org.mariadb.jdbc.Driver", "SQLBuilder.url=" + URL, "SQLBuilder.user=root",
				"SQLBuilder.password=" };
		// The output file is resolved against the working folder. The 2009 cut-off drops row 3,
		// and the product filter drops row 2.
		ToolRun.run(tmp.getRoot(), db, SQLBuilder.class, "wcm", "wcm.sql", "2009-01-01 00:00:00");
		String s = new String(Files.readAllBytes(new File(tmp.getRoot(), "wcm.sql").toPath()));
		assertTrue(s, s.contains("-- add column-dev1-2010-01-05 10:00:00"));
		assertTrue(s, s.contains("alter table X add Y int\n"));
		assertFalse(s, s.contains("drop table OLD") || s.contains("create table C"));
		assertTrue(s, s.contains("INSERT INTO WCMDBUPDATE (updversion, updinfo, upduser, updtime)"));
		// With "plugins", the output goes to update.sql and holds only row 2.
		ToolRun.run(tmp.getRoot(), db, SQLBuilder.class, "plugins");
		s = new String(Files.readAllBytes(new File(tmp.getRoot(), "update.sql").toPath()));
		assertTrue(s, s.contains("create table C (ID int)"));
		assertFalse(s, s.contains("alter table X"));

		// TablesCleaner: first in debug (prints, drops nothing), then for real
		sql("USE " + DB, "CREATE TABLE CLIDROPA (ID INT)", "CREATE TABLE CLIDROPB (ID INT)",
				"CREATE VIEW CLIDROPV AS SELECT ID FROM CLIDROPA");
		String out = ToolRun.run(tmp.getRoot(), TablesCleaner.class, "org.mariadb.jdbc.Driver", URL, "root", "", "CLIDROP%",
				"CLIDROPV", "true");
		// (the names as the server keeps them: lower case where lower_case_table_names=1)
		assertTrue(out, out.toUpperCase().contains("DROP TABLE CLIDROPA") && out.toUpperCase().contains("DROP VIEW CLIDROPV"));
		// Three objects remain, the two tables and the view: debug mode dropped nothing.
		assertEquals(3, countTables("CLIDROP%"));
		out = ToolRun.run(tmp.getRoot(), TablesCleaner.class, "org.mariadb.jdbc.Driver", URL, "root", "", "CLIDROPB",
				"CLIDROPV");
		// CLIDROPB and the view are dropped, which leaves only CLIDROPA.
		assertEquals(1, countTables("CLIDROP%"));
	}

	private static int countTables(String _sLike) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "root", "");
				ResultSet rs = c.getMetaData().getTables(DB, null, _sLike, null)) {
			int n = 0;
			while (rs.next())
				n++;
			return n;
		}
	}

	@Test
	public void allDdlMakerWritesToABareFileNameWithTheKeyInTheColumnsCase() throws Exception {
		// The column is created in lower case. The DDL is expected to name it in upper case, in
		// the key as well.
		sql("CREATE TABLE " + DB + ".CLIWCME (eid INT NOT NULL, PRIMARY KEY (eid))");
		try {
			// The extra media.sql.tableNamePattern line comes after the one props writes, and
			// Properties.load keeps the last value of a key. That narrows the pattern to CLIWCME.
			// The bare "e.sql" lands in the working folder.
			ToolRun.run(tmp.getRoot(), AllDDLMaker.class, props("media.", "media.sql.tableNamePattern=CLIWCME").getPath(), "ora", "e.sql");
			String sDdl = new String(Files.readAllBytes(new File(tmp.getRoot(), "e.sql").toPath()), Charset.forName("GBK"));
			assertTrue(sDdl, sDdl.contains("\"EID\" INT NOT NULL,\n\tPRIMARY KEY (\"EID\")"));
		} finally {
			sql("DROP TABLE " + DB + ".CLIWCME");
		}
	}

	@Test
	public void tableDdlWithANumberDefaultAndADecimal() throws Exception {
		// a number default as MariaDB reports it (0, without parentheses) and a decimal with its precision and scale
		sql("CREATE TABLE " + DB + ".CLIWCMD (DID INT NOT NULL DEFAULT 0, PRICE DECIMAL(10,2) NOT NULL, PRIMARY KEY (DID))");
		try {
			File conf = props("", "sql.dbtarget=ora", "ora.INT=NUMBER");
			String out = ToolRun.run(tmp.getRoot(), DbDDLMaker.class, conf.getPath());
			// Only INT is mapped and doublelen is not set, so DECIMAL(10,2) is kept as it is.
			assertTrue(out, out.contains("CREATE TABLE \"CLIWCMD\"(\n\t\"DID\" NUMBER DEFAULT 0 NOT NULL,\n\t\"PRICE\" DECIMAL(10,2) NOT NULL,\n\tPRIMARY KEY (\"DID\")\n);"));
		} finally {
			sql("DROP TABLE " + DB + ".CLIWCMD");
		}
	}
}
