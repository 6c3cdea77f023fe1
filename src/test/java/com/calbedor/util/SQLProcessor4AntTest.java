package com.calbedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.SQLExec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The script processors as ExecSQLFileByAnt uses them: process(File) rewrites an install/update
 * script in place for one database engine.
 */
public class SQLProcessor4AntTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * SCRIPT is one delete/insert/values triple on a single key, followed by commit: the shape
	 * each processor turns into an insert guarded by a count.
	 */
	private static final String SCRIPT = "-- 更新配置\n"
			+ "delete from wcmconfig where ckey='A';\n"
			+ "insert into wcmconfig(ckey,cvalue)\n"
			+ "values('A','中文');\n"
			+ "commit;\n";

	private File write(String _sName, String _sContent) throws Exception {
		File file = new File(tmp.getRoot(), _sName);
		Files.write(file.toPath(), _sContent.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File _file) throws Exception {
		return new String(Files.readAllBytes(_file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The rewrite goes through a .new file that is removed afterwards, and the original is kept as
	 * .bak.
	 */
	private String process(AbsSQLProcessor4Ant _processor, String _sName, String _sScript) throws Exception {
		File file = write(_sName, _sScript);
		_processor.process(file);
		assertTrue(new File(tmp.getRoot(), _sName + ".bak").exists());
		assertFalse(new File(tmp.getRoot(), _sName + ".new").exists());
		return read(file);
	}

	@Test
	public void processTurnsDeleteInsertIntoGuardedInsertPerEngine() throws Exception {
		// For Oracle, the delete's condition becomes the count query and the commit is dropped.
		// The block ends in '!', the delimiter the sql task splits on.
		assertEquals("-- 更新配置\n"
				+ "declare v_count number(10,0);\n"
				+ "begin\n"
				+ "select count(*) into v_count from wcmconfig where ckey='A';\n"
				+ "if (v_count = 0 or v_count is null) then\n"
				+ "\tinsert into wcmconfig(ckey,cvalue)\n"
				+ "\tvalues('A','中文');\n"
				+ "end if;\n"
				+ "end;!\n", process(new OracleSQLProcessor4Ant(), "oracle.sql", SCRIPT));
		// For MySQL, the guard has to live in a procedure, which is created, called and dropped,
		// each statement ending in '!'.
		assertEquals("-- 更新配置\n"
				+ "create procedure safeInsertWcm()\n"
				+ "begin\n"
				+ "declare v_count int;\n"
				+ "set v_count=(select count(*) from wcmconfig where ckey='A');\n"
				+ "if (v_count = 0 or v_count is null) then\n"
				+ "\tinsert into wcmconfig(ckey,cvalue)\n"
				+ "\tvalues('A','中文');\n"
				+ "end if;\n"
				+ "end!\n"
				+ "call safeInsertWcm()!\n"
				+ "drop procedure safeInsertWcm!\n", process(new MysqlSQLProcessor4Ant(), "mysql.sql", SCRIPT));
		// For SQL Server, the input gets a trailing go, which is gone from the result, while its
		// commit stays and the delimiter stays ';'.
		assertEquals("-- 更新配置\n"
				+ "begin\n"
				+ "declare @v_count int\n"
				+ "select @v_count=count(*) from wcmconfig where ckey='A'\n"
				+ "if (@v_count = 0)\n"
				+ "\tinsert into wcmconfig(ckey,cvalue)\n"
				+ "\tvalues('A','中文')\n"
				+ "end;\n"
				+ "commit;\n", process(new SQLServerSQLProcessor4Ant(), "sqlserver.sql", SCRIPT + "go\n"));
		String sDB2 = process(new DB2SQLProcessor4Ant(), "db2.sql", SCRIPT);
		assertTrue(sDB2, sDB2.contains("begin atomic\ndeclare v_count bigint;\n"
				+ "set v_count=(select count(*) from wcmconfig where ckey='A');\n"));
		String sDM = process(new DMSQLProcessor4Ant(), "dm.sql", SCRIPT);
		assertTrue(sDM, sDM.contains("begin\ndeclare v_count bigint;\nbegin\n"
				+ "set v_count=(select count(*) from wcmconfig where ckey='A');\n"));
		String sKingBase = process(new KingBaseSQLProcessor4Ant(), "kingbase.sql", SCRIPT);
		assertTrue(sKingBase, sKingBase.contains("create or replace procedure safeInsertWcm() as\n"
				+ "declare v_count int :=0;\nbegin\nselect count(*) into v_count from wcmconfig where ckey='A';\n"));
		String sOscar = process(new OscarSQLProcessor4Ant(), "oscar.sql", SCRIPT);
		assertTrue(sOscar, sOscar.contains("\tvalues('A','中文');\nend if;\nend;/!\n"));
	}

	@Test
	public void processKeepsStatementsThatAreNoDeleteInsertTriple() throws Exception {
		// The cases are: an insert whose values are on the same line; a delete followed by an
		// update; a blank line before an insert ... select; two deletes in a row, where only the
		// second pairs with the insert; and a trailing delete.
		String sScript = "delete from wcmtagbeans where id=1;\n"
				+ "insert into wcmtagbeans(id) values(1);\n"
				+ "delete from wcmconfig where ckey='B';\n"
				+ "update wcmconfig set cvalue='2';\n"
				+ "delete from wcmconfig where ckey='C';\n"
				+ "\n"
				+ "insert into wcmconfig(ckey,cvalue)\n"
				+ "select ckey,cvalue from wcmconfig_bak;\n"
				+ "delete from wcmconfig where ckey='E';\n"
				+ "delete from wcmconfig where ckey='F';\n"
				+ "insert into wcmconfig(ckey,cvalue)\n"
				+ "values('F','6');\n"
				+ "delete from wcmconfig where ckey='D';\n"
				+ "\n";
		// Every statement that is kept has its ';' replaced by '!'. Only the pairs with a matching
		// insert and a values or select line become guarded blocks.
		assertEquals("delete from wcmtagbeans where id=1!\n"
				+ "insert into wcmtagbeans(id) values(1)!\n"
				+ "delete from wcmconfig where ckey='B'!\n"
				+ "update wcmconfig set cvalue='2'!\n"
				+ "declare v_count number(10,0);\n"
				+ "begin\n"
				+ "select count(*) into v_count from wcmconfig where ckey='C';\n"
				+ "if (v_count = 0 or v_count is null) then\n"
				+ "\tinsert into wcmconfig(ckey,cvalue)\n"
				+ "\tselect ckey,cvalue from wcmconfig_bak;\n"
				+ "end if;\n"
				+ "end;!\n"
				+ "delete from wcmconfig where ckey='E'!\n"
				+ "declare v_count number(10,0);\n"
				+ "begin\n"
				+ "select count(*) into v_count from wcmconfig where ckey='F';\n"
				+ "if (v_count = 0 or v_count is null) then\n"
				+ "\tinsert into wcmconfig(ckey,cvalue)\n"
				+ "\tvalues('F','6');\n"
				+ "end if;\n"
				+ "end;!\n"
				+ "delete from wcmconfig where ckey='D'!\n", process(new OracleSQLProcessor4Ant(), "keep.sql", sScript));
	}

	@Test
	public void detectReportsDropBeforeCreateAndLooseInserts() throws Exception {
		File file = write("detect.sql", "drop table wcmtest;\n"
				+ "create table wcmtest (id int);\n"
				+ "insert into wcmtest(id)\n"
				+ "values(1);\n"
				+ "delete from wcmtest where id=2;\n"
				+ "insert into wcmtest(id) values(2);\n"
				+ "commit;\n");
		String sReport = new MysqlSQLProcessor4Ant().detectSQL(file.getPath());
		assertTrue(sReport, sReport.contains("创建表wcmtest之前有删除表wcmtest的语句"));
		assertTrue(sReport, sReport.contains("insert语句不符合之前是delete语句的内容：\n\n第3行：\ninsert into wcmtest(id)\nvalues(1);"));
		assertTrue(sReport, sReport.contains("insert语句不符合之后是values或select语句的内容：\n\n第6行：\ninsert into wcmtest(id) values(2);"));
		// A script with nothing to report gives an empty report.
		assertEquals("", new MysqlSQLProcessor4Ant().detectSQL(write("clean.sql", SCRIPT).getPath()));
	}

	@Test
	public void mysqlScriptRunByAntKeepsExistingRowsAndAddsMissingOnes() throws Exception {
		// This needs a MariaDB server on loopback port 3306 reachable with the account given here.
		String sServer = "jdbc:mariadb://127.0.0.1:3306/";
		String sDB = "tools_sqlproc_test";
		try (Connection conn = DriverManager.getConnection(sServer, "root", "");
				Statement stmt = conn.createStatement()) {
			// Dropping first means a database left over from a failed run cannot make the create
			// fail.
			stmt.execute("DROP DATABASE IF EXISTS " + sDB);
			stmt.execute("CREATE DATABASE " + sDB + " CHARACTER SET utf8mb4");
			stmt.execute("CREATE TABLE " + sDB + ".wcmconfig (ckey VARCHAR(50), cvalue VARCHAR(50))");
			// Key A exists before the script runs and B does not, so the guarded insert must keep
			// 'old' and add only B.
			stmt.execute("INSERT INTO " + sDB + ".wcmconfig VALUES ('A', 'old')");
			// There are two triples, so the same procedure name is created twice. That works only
			// because each is dropped right after its call.
			File file = write("mysql.sql", SCRIPT + SCRIPT.replace("'A'", "'B'"));
			new MysqlSQLProcessor4Ant().process(file);

			// as ExecSQLFileByAnt runs a MySQL script: Ant's sql task, delimiter "!", format kept
			SQLExec sql = new SQLExec();
			sql.setProject(new Project());
			sql.setDriver("org.mariadb.jdbc.Driver");
			// Both the connection and the file are UTF-8, so the Chinese value arrives intact.
			sql.setUrl(sServer + sDB + "?characterEncoding=UTF-8");
			sql.setUserid("root");
			sql.setPassword("");
			sql.setSrc(file);
			sql.setEncoding("UTF-8");
			sql.setDelimiter("!");
			// The '!' delimiter and the kept format let the ';' inside procedure bodies reach the
			// server as part of one statement.
			sql.setKeepformat(true);
			SQLExec.OnError onError = new SQLExec.OnError();
			onError.setValue("abort");
			sql.setOnerror(onError);
			sql.execute();

			ResultSet rs = stmt.executeQuery("SELECT ckey, cvalue FROM " + sDB + ".wcmconfig ORDER BY ckey");
			StringBuilder sRows = new StringBuilder();
			while (rs.next()) {
				sRows.append(rs.getString(1)).append('=').append(rs.getString(2)).append(';');
			}
			assertEquals("A=old;B=中文;", sRows.toString());
			// The database is dropped only when the assertions pass. A leftover is removed by the
			// drop at the start of the next run.
			stmt.execute("DROP DATABASE " + sDB);
		}
	}
}
