package com.calbedor.autodeploy.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DbUpdSQLLogMaker run through its main against the update log in the local MariaDB
 * (127.0.0.1:3306, root), its address given by the DbUpdSQLLogMaker.* system properties.
 */
public class DbUpdSQLLogMakerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String DB = "tools_dbupdlog_test";

	private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

	@Before
	public void fillUpdateLog() throws Exception {
		try (Connection conn = DriverManager.getConnection(SERVER, "root", "");
				Statement stmt = conn.createStatement()) {
			// Dropped first, so a database left by a failed run does not break CREATE.
			stmt.execute("DROP DATABASE IF EXISTS " + DB);
			stmt.execute("CREATE DATABASE " + DB);
			stmt.execute("CREATE TABLE " + DB + ".WCMDBUPDATELOG (DBUPDATELOGID INT, LOGTITLE VARCHAR(200),"
					+ " SUBMITOR VARCHAR(50), LOGPRODUCTOR VARCHAR(100), CRTIME DATETIME, ORACLESQL TEXT,"
					+ " SQLSERVER TEXT, SYSBASESQL TEXT, DB2SQL TEXT, MYSQL TEXT)");
			try (PreparedStatement insert = conn.prepareStatement("INSERT INTO " + DB
					+ ".WCMDBUPDATELOG VALUES (?, ?, 'admin', ?, ?, ?, ?, NULL, ?, ?)")) {
				// Only row 7 should be exported. Row 8 differs from it only in product; rows 9 and
				// 10 lie before and after the time range.
				add(insert, 7, "新增字段", "TRS.WCM.V6.1.Core", "2011-07-13 10:00:00");
				add(insert, 8, "投票", "TRS.WCM.V6.1.Poll", "2011-07-14 10:00:00");
				add(insert, 9, "过早", "TRS.WCM.V6.1.Core", "2011-07-01 10:00:00");
				add(insert, 10, "过晚", "TRS.WCM.V6.1.Core", "2011-09-01 10:00:00");
			}
		}
		System.setProperty("DbUpdSQLLogMaker.driver", "org.mariadb.jdbc.Driver");
		System.setProperty("DbUpdSQLLogMaker.url", SERVER + DB);
		System.setProperty("DbUpdSQLLogMaker.user", "root");
		System.setProperty("DbUpdSQLLogMaker.password", "");
	}

	private static void add(PreparedStatement _insert, int _nId, String _sTitle, String _sProductor, String _sTime)
			throws Exception {
		_insert.setInt(1, _nId);
		_insert.setString(2, _sTitle);
		_insert.setString(3, _sProductor);
		_insert.setString(4, _sTime);
		// Each dialect gets a statement it can be told apart by: Oracle with ";", SQL Server
		// without, DB2 and MySQL with "add column".
		_insert.setString(5, "alter table t" + _nId + " add c int;");
		_insert.setString(6, "alter table t" + _nId + " add c int");
		_insert.setString(7, "alter table t" + _nId + " add column c int;");
		_insert.setString(8, "alter table t" + _nId + " add column c int;");
		_insert.executeUpdate();
	}

	@After
	public void dropDatabase() throws Exception {
		// Cleared so that later tests in the JVM do not pick up this connection.
		for (String sName : new String[] { "driver", "url", "user", "password" }) {
			System.clearProperty("DbUpdSQLLogMaker." + sName);
		}
		try (Connection conn = DriverManager.getConnection(SERVER, "root", "");
				Statement stmt = conn.createStatement()) {
			stmt.execute("DROP DATABASE IF EXISTS " + DB);
		}
	}

	private String read(String _sPath) throws Exception {
		// The exported files are read back as GBK.
		return new String(Files.readAllBytes(new File(tmp.getRoot(), _sPath).toPath()), Charset.forName("GBK"));
	}

	@Test
	public void mainExportsUpdateLogOfTimeRangePerDatabase() throws Exception {
		// Arguments: output folder, start time, update version, update info, and the time written
		// into the WCMDBUPDATE row.
		DbUpdSQLLogMaker.main(new String[] { tmp.getRoot().getPath(), "2011-07-12 11:14:14", "1100",
				"1100.update", "2011-08-01 00:00:00" });

		String sTitle = "--新增字段-7 by admin @2011-07-13 10:00:00\n";
		String sEnd = "\nINSERT INTO WCMDBUPDATE (UPDVERSION, UPDINFO, UPDUSER, UPDTIME)\n"
				+ "VALUES (1100, '1100.update', 'WCM Team',";
		// Only Oracle wraps the time in to_date; the other dialects write it as a plain string.
		assertEquals(sTitle + "alter table t7 add c int;\n\n" + sEnd
				+ "to_date('2011-08-01 00:00:00','yyyy-MM-dd HH24:MI:SS'));", read("oracle/update.sql"));
		assertEquals(sTitle + "alter table t7 add c int\n\n" + sEnd + "'2011-08-01 00:00:00');",
				read("sqlserver/update.sql"));
		// A NULL column gives "-- Not provided?" in place of the statement.
		assertEquals(sTitle + "-- Not provided?\n\n" + sEnd + "'2011-08-01 00:00:00');", read("sybase/update.sql"));
		assertEquals(sTitle + "alter table t7 add column c int;\n\n" + sEnd + "'2011-08-01 00:00:00');",
				read("mysql/update.sql"));
	}
}
