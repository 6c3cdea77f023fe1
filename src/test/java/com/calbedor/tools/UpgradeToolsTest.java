package com.calbedor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbedor.db.update.SQLServerUpdateSQL;
import com.calbedor.db.update.UpdateSQLGenerator;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.util.ExecSQLFileByAnt;
import com.quanetor.RegionRightUpdater;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The upgrade and migration tools on the program's database (the one its settings name),
 * behind DBManager's licence check (BehindLicence), on rows the test adds and removes again.
 */
public class UpgradeToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The program's database, as trsconfig/domain/com.calbedor.infra/config.xml names it. */
	static Connection appDb() throws Exception {
		// The path is relative, so the test has to run with the project root as its working
		// directory.
		String s = new String(Files.readAllBytes(Paths.get("src/main/resources/trsconfig/domain/com.calbedor.infra/config.xml")),
				StandardCharsets.UTF_8);
		// Only the &amp; entity is undone, because the URL's query separators are escaped in the
		// XML; any other entity would reach the driver as written.
		return DriverManager.getConnection(tag(s, "connection-url").replace("&amp;", "&"), tag(s, "connection-user"),
				tag(s, "connection-password"));
	}

	private static String tag(String _s, String _sTag) {
		// The first element of that name wins, and its value must not contain '<'. If the element
		// is missing, find() is false and group(1) throws IllegalStateException.
		Matcher m = Pattern.compile("<" + _sTag + ">([^<]*)</" + _sTag + ">").matcher(_s);
		m.find();
		return m.group(1);
	}

	/**
	 * The tool's class name goes in front of its arguments, so BehindLicence receives it as its
	 * first argument. Every tool runs with the temporary folder as its root.
	 */
	private String run(String[] _props, Class<?> _tool, String... _args) throws Exception {
		String[] args = new String[_args.length + 1];
		args[0] = _tool.getName();
		System.arraycopy(_args, 0, args, 1, _args.length);
		return ToolRun.run(tmp.getRoot(), _props, BehindLicence.class, args);
	}

	@Test
	public void updateScriptsOfTheLog() throws Exception {
		// Both tools write their scripts to these two files, which the properties below point them
		// at.
		File mssql = new File(tmp.getRoot(), "mssql.sql"), ora = new File(tmp.getRoot(), "ora.sql");
		String[] files = { "SQLServerUpdateSQL.sqlserverFile=" + mssql, "SQLServerUpdateSQL.oracleFile=" + ora };
		try (Connection c = appDb(); Statement st = c.createStatement()) {
			// The update time is later than any real row, so this is the latest update of the
			// source. Only the logs dated after it (990001) are picked up, and 990002 is left out.
			st.execute("INSERT INTO WCMDBUPDATE (UPDVERSION, UPDINFO, UPDUSER, UPDTIME) VALUES (1029, 'cli test', 'clitest', '2090-01-01 00:00:00')");
			st.execute("INSERT INTO WCMDBUPDATELOG (DBUPDATELOGID, LOGTITLE, SUBMITOR, TABLENAME, LOGTYPE, LOGPRODUCTOR, SQLSERVER, ORACLESQL, CRUSER, CRTIME) VALUES "
					+ "(990001, 'cli add column', 'dev1', 'WCMX', 1, 'TRS.WCM.V6.1', 'alter table WCMX add Y int', 'alter table WCMX add Y number', 'dev1', '2090-01-02 00:00:00'), "
					+ "(990002, 'cli older', 'dev2', 'WCMX', 1, 'TRS.WCM.V6.1', 'drop table OLDX', 'drop table OLDX', 'dev2', '2089-12-31 00:00:00')");
			try {
				// UpdateSQLGenerator: the logs after the latest update of the source named
				String out = run(files, UpdateSQLGenerator.class, "wcm");
				assertTrue(out, out.contains("lastUpdateTime=2090-01-01 00:00:00"));
				String s = new String(Files.readAllBytes(mssql.toPath()), StandardCharsets.UTF_8);
				assertTrue(s, s.startsWith("-- cli add column-990001 by dev1@2090-01-02 00:00:00\n"));
				assertTrue(s, s.contains("alter table WCMX add Y int\n") && s.contains("INSERT INTO WCMDBUPDATE"));
				assertFalse(s, s.contains("OLDX"));
				s = new String(Files.readAllBytes(ora.toPath()), StandardCharsets.UTF_8);
				assertTrue(s, s.startsWith("set serverout on;") && s.contains("alter table WCMX add Y number;\n\nCOMMIT;"));

				// SQLServerUpdateSQL: from the time given
				run(files, SQLServerUpdateSQL.class, "2089-06-01 00:00:00");
				// With 2089-06-01 as the start, both logs qualify, and the older one (990002,
				// 2089-12-31) must come first.
				s = new String(Files.readAllBytes(mssql.toPath()), StandardCharsets.UTF_8);
				assertTrue(s, s.indexOf("drop table OLDX") >= 0 && s.indexOf("drop table OLDX") < s.indexOf("alter table WCMX add Y int"));
				// a wrong time: the tool says so
				out = run(files, SQLServerUpdateSQL.class, "2089-13-45 x");
				// Both the month and the day are out of range, and there is a trailing word. The
				// tool prints the exception rather than failing the run.
				assertTrue(out, out.contains("Exception"));
			} finally {
				// This runs in finally, so a failed assertion leaves no rows behind. The second
				// delete removes every update row whose user is 'clitest'.
				st.execute("DELETE FROM WCMDBUPDATELOG WHERE DBUPDATELOGID IN (990001, 990002)");
				st.execute("DELETE FROM WCMDBUPDATE WHERE UPDUSER = 'clitest'");
			}
		}
	}

	@Test
	public void regionRightAdded() throws Exception {
		// Roles of type -1 get bit 48 added, and the type-0 role and the WCMRIGHT rows stay as
		// they are. For example, bit13 | bit48 = 8192 + 281474976710656 = 281474976718848.
		long bit1 = 1L << 1, bit13 = 1L << 13, bit48 = 1L << 48;
		try (Connection c = appDb(); Statement st = c.createStatement()) {
			// rights without the enabling bit of their type stay as they are
			st.execute("INSERT INTO WCMRIGHT (RIGHTID, OBJTYPE, OBJID, OPRTYPE, OPRID, RIGHTVALUE) VALUES "
					+ "(990001, 103, 990001, 204, 1, " + bit13 + "), (990002, 101, 990001, 204, 1, " + bit1 + ")");
			st.execute("INSERT INTO WCMROLE (ROLEID, ROLENAME, ROLETYPE, RIGHTVALUE) VALUES (990001, 'cli region 1', -1, " + bit13
					+ "), (990002, 'cli region 2', -1, " + bit1 + "), (990003, 'cli region 3', 0, " + bit1 + ")");
			try {
				run(null, RegionRightUpdater.class);
				// Rows are ordered by ID, so the joined string is positional: role 990001, then
				// 990002, then 990003.
				assertEquals((bit13 | bit48) + ";" + (bit1 | bit48) + ";" + bit1 + ";",
						values(st, "SELECT RIGHTVALUE FROM WCMROLE WHERE ROLEID >= 990001 ORDER BY ROLEID"));
				assertEquals(bit13 + ";" + bit1 + ";", values(st, "SELECT RIGHTVALUE FROM WCMRIGHT WHERE RIGHTID >= 990001 ORDER BY RIGHTID"));
			} finally {
				st.execute("DELETE FROM WCMRIGHT WHERE RIGHTID IN (990001, 990002)");
				st.execute("DELETE FROM WCMROLE WHERE ROLEID IN (990001, 990002, 990003)");
			}
		}
	}

	/**
	 * Each value is followed by ';', so an empty result gives "".
	 */
	private static String values(Statement _st, String _sSql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (ResultSet rs = _st.executeQuery(_sSql)) {
			while (rs.next())
				sb.append(rs.getLong(1)).append(';');
		}
		return sb.toString();
	}

	@Test
	public void sqlFileRunByAnt() throws Exception {
		// ExecSQLFileByAnt runs in this JVM and needs the started DBManager.
		DBManagerStarter.start();
		File dir = tmp.newFolder("sql");
		// Statements end with '!', the delimiter the sql task is given. The non-ASCII value checks
		// that the encoding survives the round trip.
		Files.write(new File(dir, "mysql.sql").toPath(), ("create table CLIANTTEST (ID int, NAME varchar(20))!\n"
				+ "insert into CLIANTTEST values (1, '一')!\ninsert into CLIANTTEST values (2, 'two')!\n").getBytes(StandardCharsets.UTF_8));
		File build = new File(tmp.getRoot(), "build.xml");
		// Every attribute of the sql task is an Ant property, filled in from what ExecSQLFileByAnt
		// passes on the command line.
		Files.write(build.toPath(), ("<project name=\"dbupdate\" default=\"update\"><target name=\"update\">\n"
				+ "<sql driver=\"${DBDRIVER}\" url=\"${DBURL}\" userid=\"${DBUSER}\" password=\"${DBPWD}\" src=\"${DBSRC}\" encoding=\"${DBENCODING}\"\n"
				+ " delimiter=\"${DBDELIMITER}\" autocommit=\"${DBAUTOCOMMIT}\" keepformat=\"${DBKEEPFORMAT}\" onerror=\"${DBONERROR}\" classpath=\"${DRIVERCLASSPATH}\"/>\n"
				+ "</target></project>\n").getBytes(StandardCharsets.UTF_8));
		// the ant command: Ant's launcher on the test class path
		File ant = new File(tmp.getRoot(), "ant");
		// This is a POSIX shell script run with this JVM. Surefire's class path is used when
		// present, and the JVM's own otherwise. A path containing a single quote would break the
		// quoting.
		Files.write(ant.toPath(), ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
				+ System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
				+ "' org.apache.tools.ant.Main \"$@\"\n").getBytes(StandardCharsets.UTF_8));
		// ExecSQLFileByAnt runs the file as a command, so it has to be executable.
		ant.setExecutable(true);
		File log = new File(tmp.getRoot(), "update.log");
		try (Connection c = appDb(); Statement st = c.createStatement()) {
			// Dropping first means a table left over from an earlier run cannot make the create
			// fail.
			st.execute("DROP TABLE IF EXISTS CLIANTTEST");
			try {
				new ExecSQLFileByAnt().execSQLFile(dir.getPath(), log.getPath(), build.getPath(), ant.getPath(), "cli");
				try (ResultSet rs = st.executeQuery("SELECT ID, NAME FROM CLIANTTEST ORDER BY ID")) {
					assertTrue(rs.next());
					assertEquals("一", rs.getString(2));
					assertTrue(rs.next());
					assertEquals("two", rs.getString(2));
				}
				String s = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
				assertTrue(s, s.contains("============cli更新结果============") && s.contains("BUILD SUCCESSFUL"));
				assertTrue(new File(dir, "mysql_new.sql").isFile());
				// The temporary build file the tool may write must not be left behind.
				assertFalse(new File(tmp.getRoot(), "build_true.xml").exists());
			} finally {
				st.execute("DROP TABLE IF EXISTS CLIANTTEST");
			}
		}
		// a folder that does not exist
		try {
			new ExecSQLFileByAnt().execSQLFile(dir.getPath() + "/none", log.getPath(), build.getPath(), ant.getPath(), "cli");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("路径不存在"));
		}
	}
}
