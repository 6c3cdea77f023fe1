package com.calbedor.autodeploy.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The folder tools run through their main: SQLProcessTool (checks or fixes every .sql file by its
 * folder's database) and SQLIfUtil (guarded inserts in GBK scripts).
 */
public class SQLProcessToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final Charset GBK = Charset.forName("GBK");

	/**
	 * Each line is there for a rule: a Chinese comment to keep the encoding honest, a drop before
	 * the create of the same table, a go and a print line, a two-line insert after its delete, and
	 * a commit.
	 */
	private static final String SCRIPT = "-- 中文说明\n"
			+ "drop table wcmtest;\n"
			+ "create table wcmtest (id int);\n"
			+ "go\n"
			+ "print 'DBUpdate wcmtest'\n"
			+ "delete from wcmtest where id=1;\n"
			+ "insert into wcmtest(id)\n"
			+ "values(1);\n"
			+ "commit;\n";

	private File write(String _sPath, String _sContent, Charset _charset) throws Exception {
		File file = new File(tmp.getRoot(), _sPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), _sContent.getBytes(_charset));
		return file;
	}

	private String read(String _sPath, Charset _charset) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), _sPath).toPath()), _charset);
	}

	@Test
	public void sqlProcessToolFixesEachFileByItsDatabaseFolder() throws Exception {
		write("oracle/a.sql", SCRIPT, StandardCharsets.UTF_8);
		// The database folder may sit below other folders and be written in mixed case.
		write("update/MySQL/b.sql", SCRIPT, StandardCharsets.UTF_8);
		write("sqlserver/c.sql", SCRIPT, StandardCharsets.UTF_8);

		SQLProcessTool.main(new String[] { tmp.getRoot().getPath() });

		// Before a script is fixed, the original is kept beside it as <name>_bak.sql.
		assertEquals(SCRIPT, read("oracle/a_bak.sql", StandardCharsets.UTF_8));
		// Oracle: each statement end ';' becomes '!' with CRLF, other lines keep '\n', and the
		// commit line is dropped.
		assertEquals("-- 中文说明\n"
				+ "drop table wcmtest!\r\n"
				+ "create table wcmtest (id int)!\r\n"
				+ "go\n"
				+ "print 'DBUpdate wcmtest'\n"
				+ "delete from wcmtest where id=1!\r\n"
				+ "insert into wcmtest(id)\n"
				+ "values(1)!\r\n", read("oracle/a.sql", StandardCharsets.UTF_8));
		String sMySQL = read("update/MySQL/b.sql", StandardCharsets.UTF_8);
		// MySQL: the go line becomes an empty line and the commit goes away.
		assertTrue(sMySQL, sMySQL.contains("create table wcmtest (id int)!\r\n\nprint 'DBUpdate wcmtest'\n"));
		assertFalse(sMySQL, sMySQL.contains("commit"));
		// SQL Server: the go and print lines become one empty line, while semicolons and the
		// commit stay.
		assertEquals("-- 中文说明\n"
				+ "drop table wcmtest;\n"
				+ "create table wcmtest (id int);\n"
				+ "\n"
				+ "delete from wcmtest where id=1;\n"
				+ "insert into wcmtest(id)\n"
				+ "values(1);\n"
				+ "commit;\n", read("sqlserver/c.sql", StandardCharsets.UTF_8));
	}

	@Test
	public void sqlProcessToolCheckWritesLogOnlyForFilesWithProblems() throws Exception {
		write("db2/bad.sql", SCRIPT, StandardCharsets.UTF_8);
		write("db2/good.sql", "create table wcmtest (id int);\n", StandardCharsets.UTF_8);

		// The second argument "bValid" only checks: it writes logs and leaves every script as it
		// was.
		SQLProcessTool.main(new String[] { tmp.getRoot().getPath(), "bValid" });

		// The log is written beside the script as <name>_detect.log. A script without problems
		// gets no log at all.
		String sLog = read("db2/bad.sql_detect.log", StandardCharsets.UTF_8);
		assertTrue(sLog, sLog.contains("创建表wcmtest之前有删除表wcmtest的语句"));
		assertFalse(new File(tmp.getRoot(), "db2/good.sql_detect.log").exists());
		assertEquals(SCRIPT, read("db2/bad.sql", StandardCharsets.UTF_8));
	}

	@Test
	public void sqlIfUtilGuardsInsertsInGbkScripts() throws Exception {
		String sScript = "-- 中文说明\n"
				+ "delete from wcmtest where id=1!\n"
				+ "insert into wcmtest(id,name)\n"
				+ "values(1,'中文')!\n";
		// Both scripts are GBK, so the Chinese value must come back byte for byte.
		write("Oracle/a.sql", sScript, GBK);
		write("sybase/b.sql", sScript, GBK);

		SQLIfUtil.main(new String[] { tmp.getRoot().getPath() });

		// This tool keeps its backup as <name>.sql.bak, unlike SQLProcessTool's _bak.sql.
		assertEquals(sScript, read("Oracle/a.sql.bak", GBK));
		// Oracle: the delete before an insert turns into a count on the same where clause, and the
		// insert runs only when that count is 0 or null.
		assertEquals("-- 中文说明\n"
				+ "declare v_count number(10,0);\n"
				+ "begin\n"
				+ "select count(*) into v_count from wcmtest where id=1;\n"
				+ "if (v_count = 0 or v_count is null) then\n"
				+ "\tinsert into wcmtest(id,name)\n"
				+ "\tvalues(1,'中文');\n"
				+ "end if;\n"
				+ "end;!\n", read("Oracle/a.sql", GBK));
		// Sybase: the same guard is written in T-SQL, the '!' statement ends are gone, and the
		// block closes with "end;".
		assertEquals("-- 中文说明\n"
				+ "begin\n"
				+ "declare @v_count int\n"
				+ "select @v_count=count(*) from wcmtest where id=1\n"
				+ "if (@v_count = 0)\n"
				+ "\tinsert into wcmtest(id,name)\n"
				+ "\tvalues(1,'中文')\n"
				+ "end;\n", read("sybase/b.sql", GBK));

		// a delete with no insert after it: the delete that follows still gets its guard
		write("next/Oracle/c.sql", "delete from wcmtest where id=1!\n"
				+ "delete from wcmtest where id=2!\n"
				+ "insert into wcmtest(id)\n"
				+ "values(2)!\n", GBK);
		// Only the subfolder is run, so the scripts already rewritten above are not processed a
		// second time.
		SQLIfUtil.main(new String[] { tmp.getRoot() + "/next" });
		// A delete with no insert after it stays as it is. Only the delete right before an insert
		// becomes a guard.
		assertEquals("delete from wcmtest where id=1!\n"
				+ "declare v_count number(10,0);\n"
				+ "begin\n"
				+ "select count(*) into v_count from wcmtest where id=2;\n"
				+ "if (v_count = 0 or v_count is null) then\n"
				+ "\tinsert into wcmtest(id)\n"
				+ "\tvalues(2);\n"
				+ "end if;\n"
				+ "end;!\n", read("next/Oracle/c.sql", GBK));
	}
}
