package com.calbedor.infra.util.upgrade.sql;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calbedor.infra.util.upgrade.UpgradeDbs;

/**
 * DbUpdSqlLogMaker and UpdSqlMaker run through their main against an update log (WCMDBUPDATELOG) in the local
 * MariaDB, their address and output given by system properties.
 */
public class UpdateLogSqlTest {
	private static final String DB = "upgrade_updlog_test";

	/**
	 * The property suffixes of both tools are cleared after each test, because system properties
	 * outlive the test.
	 */
	private static final String[] PROPS = { "driver", "url", "user", "password", "outdir", "out" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void fillLog() throws Exception {
		String sInsert = "INSERT INTO " + DB + ".WCMDBUPDATELOG VALUES ";
		// The entries are 101 (V6.1, July), 102 (V6.1, May), 103 (V5), and 104 (V6.1.Metadata,
		// 2009); DB2SQL is NULL in all of them.
		UpgradeDbs.exec(new String[] { DB },
				"CREATE TABLE " + DB + ".WCMDBUPDATELOG (DBUPDATELOGID INT, LOGTITLE VARCHAR(200), SUBMITOR VARCHAR(50),"
						+ " LOGPRODUCTOR VARCHAR(100), CRTIME DATETIME, ORACLESQL TEXT, SYSBASESQL TEXT,"
						+ " SQLSERVER TEXT, DB2SQL TEXT)",
				sInsert + "(101, '加字段', 'lee', 'TRS.WCM.V6.1', '2010-07-01 00:00:00', 'ora101', 'syb101', 'mss101', NULL)",
				sInsert + "(102, 'early', 'lee', 'TRS.WCM.V6.1', '2010-05-01 00:00:00', 'ora102', 'syb102', 'mss102', NULL)",
				sInsert + "(103, 'other', 'lee', 'TRS.WCM.V5', '2010-08-01 00:00:00', 'ora103', 'syb103', 'mss103', NULL)",
				sInsert + "(104, 'meta', 'lee', 'TRS.WCM.V6.1.Metadata', '2009-01-01 00:00:00', 'ora104', 'syb104', 'mss104', NULL)");
	}

	/**
	 * Points the tool's JDBC properties, named with the tool as prefix, at the test database.
	 */
	private static void point(String _sTool) {
		System.setProperty(_sTool + ".driver", "org.mariadb.jdbc.Driver");
		System.setProperty(_sTool + ".url", UpgradeDbs.SERVER + DB);
		System.setProperty(_sTool + ".user", "root");
		System.setProperty(_sTool + ".password", "");
	}

	@After
	public void drop() throws Exception {
		for (String sName : PROPS) {
			System.clearProperty("DbUpdSqlLogMaker." + sName);
			System.clearProperty("UpdSqlMaker." + sName);
		}
		UpgradeDbs.drop(DB);
	}

	/** the file's text, each time of day (yyyy-MM-dd HH:mm:ss) as T */
	private String read(String _sName) throws Exception {
		// Timestamps become T, so the current time written in the version row does not matter.
		return new String(Files.readAllBytes(new File(tmp.getRoot(), _sName).toPath()), Charset.forName("GBK"))
				.replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "T");
	}

	/** one file per engine: each engine's own script of the log entries since the filter date, then the version row */
	@Test
	public void dbUpdSqlLogMakerWritesEachEnginesScript() throws Exception {
		point("DbUpdSqlLogMaker");
		System.setProperty("DbUpdSqlLogMaker.outdir", tmp.getRoot().getPath());
		// Only entry 101 is written; 102 and 104 are older and 103 is of product V5.
		DbUpdSqlLogMaker.main(new String[0]);
		String sHead = "--加字段-101 by lee\n";
		String sVersion = "\nINSERT INTO WCMDBUPDATE (updversion, updinfo, upduser, updtime)\n"
				+ "VALUES (1091, 'TRSWCMV65.1091(2).sp2更新', 'WCM Team',";
		assertEquals(sHead + "mss101\n" + sVersion + "'T');\ngo", read("trswcmv65.1091.sp2.mssql"));
		assertEquals(sHead + "syb101\n" + sVersion + "'T');\ngo", read("trswcmv65.1091.sp2.sybase"));
		// A NULL DB2 script is written as the placeholder "-- Not provided?".
		assertEquals(sHead + "-- Not provided?\n" + sVersion + "'T');\ncommit;", read("trswcmv65.1091.sp2.db2"));
		// Oracle wraps the time in to_date. The SQL Server and Sybase scripts end with go, DB2 and
		// Oracle with commit.
		assertEquals(sHead + "ora101\n" + sVersion + "to_date('T','yyyy-MM-dd HH24:MI:SS'));\ncommit;",
				read("trswcmv65.1091.sp2.ora"));
	}

	/** the SQL Server scripts of the WCM 6.1 products, one a line */
	@Test
	public void updSqlMakerWritesSqlServerScripts() throws Exception {
		point("UpdSqlMaker");
		File out = new File(tmp.getRoot(), "upd.sql");
		System.setProperty("UpdSqlMaker.out", out.getPath());
		// main may replace System.out to write its file; it is flushed so the file is complete,
		// then the console stream is restored for later tests.
		PrintStream stdout = System.out;
		try {
			UpdSqlMaker.main(new String[0]);
			System.out.flush();
		} finally {
			System.setOut(stdout);
		}
		// Every entry of a V6.1 product is written in id order, whatever its date (101, 102, 104);
		// 103 of V5 is not.
		assertEquals("mss101\nmss102\nmss104\n", read("upd.sql"));
	}
}
