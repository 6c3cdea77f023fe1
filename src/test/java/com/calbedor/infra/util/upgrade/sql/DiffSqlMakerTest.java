package com.calbedor.infra.util.upgrade.sql;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calbedor.infra.util.upgrade.UpgradeDbs;

/**
 * DiffSqlMaker run through its main: the schema compare between an old and a new database on the local
 * MariaDB and the update SQL it writes.
 */
public class DiffSqlMakerTest {
	private static final String OLD = "upgrade_diff_old", NEW = "upgrade_diff_new";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void drop() throws Exception {
		UpgradeDbs.drop(OLD, NEW);
	}

	/**
	 * The old WCMDOC has OLDFLAG and TITLE(50). The new one widens TITLE to 100 and adds AUTHOR
	 * and PRICE. WCMTAG is new, and WCMSAME is identical in both.
	 */
	private String make(String _sDbType) throws Exception {
		UpgradeDbs.exec(new String[] { OLD, NEW },
				"CREATE TABLE " + OLD + ".WCMDOC (DOCID INT NOT NULL PRIMARY KEY, TITLE VARCHAR(50), OLDFLAG INT)",
				"CREATE TABLE " + OLD + ".WCMSAME (ID INT NOT NULL)",
				"CREATE TABLE " + NEW + ".WCMDOC (DOCID INT NOT NULL PRIMARY KEY, TITLE VARCHAR(100),"
						+ " AUTHOR VARCHAR(20) DEFAULT 'admin' NOT NULL, PRICE DECIMAL(10,2))",
				"CREATE TABLE " + NEW + ".WCMSAME (ID INT NOT NULL)",
				"CREATE TABLE " + NEW + ".WCMTAG (TAGID INT NOT NULL, NAME VARCHAR(30), CRTIME DATETIME,"
						+ " PRIMARY KEY (TAGID))");
		File conf = UpgradeDbs.config(tmp.getRoot(), OLD, NEW, _sDbType);
		File out = new File(tmp.getRoot(), "diff.sql");
		DiffSqlMaker.main(new String[] { conf.getPath(), out.getPath() });
		// The written SQL is read as GBK.
		return new String(Files.readAllBytes(out.toPath()), Charset.forName("GBK"));
	}

	/**
	 * Each statement ends with ";" followed by "\n\r" (LF, then CR), and nullable columns are
	 * written "default NULL null".
	 */
	private static final String NEWTABLE = "create table \"WCMTAG\" (\n\t\"TAGID\" int not null,\n"
			+ "\t\"NAME\" varchar (30) default NULL null,\n\t\"CRTIME\" datetime default NULL null,\n"
			+ "\tprimary key(\"TAGID\")\n);\n\r";

	/** the shipped dbtype (sybase, written as for SQL Server); the unchanged table WCMSAME gives no SQL */
	@Test
	public void sybaseSqlOfNewTablesAndColumns() throws Exception {
		// Both added columns go in one alter, PRICE first. The removed column OLDFLAG appears only
		// as a commented-out drop, so running the script keeps its data.
		assertEquals("alter table \"WCMDOC\" add \"PRICE\" decimal (10,2) default NULL null,"
				+ "\"AUTHOR\" varchar (20) default 'admin' not null;\n\r"
				+ "alter table \"WCMDOC\" alter column \"TITLE\" varchar (100) null;\n\r"
				+ "--alter table \"WCMDOC\" drop column \"OLDFLAG\";\n\r" + NEWTABLE, make("sybase"));
	}

	/** Oracle: added columns in one add (...), modify without null / not null */
	@Test
	public void oracleSql() throws Exception {
		// For Oracle the added columns are grouped in add (...), and modify carries the default
		// but no null or not null.
		assertEquals("alter table \"WCMDOC\" add (\"PRICE\" decimal (10,2) default NULL null,"
				+ "\"AUTHOR\" varchar (20) default 'admin' not null);\n\r"
				+ "alter table \"WCMDOC\" modify (\"TITLE\" varchar (100) default NULL);\n\r"
				+ "--alter table \"WCMDOC\" drop column \"OLDFLAG\";\n\r" + NEWTABLE, make("oracle"));
	}
}
