package com.calbedor.infra.util.upgrade.dataprocess;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calbedor.infra.util.upgrade.UpgradeDbs;

/**
 * The data processing steps of the upgrade run through their main on a database of the local MariaDB, its
 * WCMID and WCMCONFIG tables made like the program's own (database wcm).
 */
public class DataProcessTest {
	private static final String DB = "upgrade_data_test";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String m_sConf;

	@Before
	public void makeDb() throws Exception {
		// LIKE copies the table structure from the program's own database wcm, which must exist on
		// the server.
		UpgradeDbs.exec(new String[] { DB }, "CREATE TABLE " + DB + ".WCMID LIKE wcm.WCMID",
				"CREATE TABLE " + DB + ".WCMCONFIG LIKE wcm.WCMCONFIG");
		// The old and new settings both point at the one test database.
		m_sConf = UpgradeDbs.config(tmp.getRoot(), DB, DB, "sybase").getPath();
	}

	@After
	public void drop() throws Exception {
		UpgradeDbs.drop(DB);
	}

	/**
	 * One line per row with columns joined by "|"; a SQL NULL is printed as "null".
	 */
	private static String rows(String _sSql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection conn = DriverManager.getConnection(UpgradeDbs.SERVER + DB, "root", "");
				Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(_sSql)) {
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/** id fields from the primary keys; set ones stay, tables with a key of two columns or none stay empty */
	@Test
	public void wcmIdFieldInitSetsIdFieldsFromPrimaryKeys() throws Exception {
		// The WCMID row holding a single space counts as unset and is filled. WCMOTHER keeps
		// OTHERID. WCMPAIR (two-column key) and WCMNOKEY (no key) stay null.
		UpgradeDbs.exec(new String[0], "CREATE TABLE " + DB + ".WCMPAIR (A INT, B INT, PRIMARY KEY (A, B))",
				"CREATE TABLE " + DB + ".WCMNOKEY (X INT)",
				"INSERT INTO " + DB + ".WCMID (TABLENAME, IDFIELDNAME) VALUES ('WCMCONFIG', NULL), ('WCMID', ' '),"
						+ " ('WCMPAIR', NULL), ('WCMNOKEY', NULL), ('WCMOTHER', 'OTHERID')");
		WcmIdFieldInit.main(new String[] { m_sConf });
		assertEquals("WCMCONFIG|CONFIGID\nWCMID|TABLENAME\nWCMNOKEY|null\nWCMOTHER|OTHERID\nWCMPAIR|null\n",
				rows("SELECT TABLENAME, IDFIELDNAME FROM WCMID ORDER BY TABLENAME"));
	}

	/** old photo library keys replaced by the new ones, values from the given file over the defaults */
	@Test
	public void photoLibConfigWritesNewKeys() throws Exception {
		// The old key ScaleSizes (CTYPE 20) is removed and OTHER (CTYPE 0) stays. NEXTID 7 is
		// there to show the new ids do not start from it.
		UpgradeDbs.exec(new String[0],
				"INSERT INTO " + DB + ".WCMCONFIG (CONFIGID, CTYPE, CKEY, CVALUE) VALUES (1, 20, 'ScaleSizes', '1,2'),"
						+ " (2, 0, 'OTHER', 'x')",
				"INSERT INTO " + DB + ".WCMID (TABLENAME, IDFIELDNAME, NEXTID) VALUES ('WCMCONFIG', 'CONFIGID', 7)");
		Properties values = new Properties();
		// SCALE_SIZE is stored under the same key and SCALE_RELATE_MARK under WaterMarkScales; the
		// other three keys take their defaults.
		values.setProperty("SCALE_SIZE", "100,200");
		values.setProperty("SCALE_RELATE_MARK", "100:10");
		File src = new File(tmp.getRoot(), "photolib.properties");
		try (OutputStream os = new FileOutputStream(src)) {
			values.store(os, null);
		}
		PhotoLibConfig.main(new String[] { m_sConf, src.getPath() });
		// The new rows get the ids 3 to 7, following CONFIGID 2.
		assertEquals("2|0|OTHER|x\n3|20|DEFAULT_CONVERT_IMAGE_FILE_EXT|gif\n"
				+ "4|20|SUPPORT_IMAGE_FILE_EXTS|gif,jpg,jpeg,bmp,png\n5|20|SCALE_SIZE|100,200\n"
				+ "6|20|SCALE_SIZE_DESC|图片列表,发布概览,中图,大图,超大图\n7|20|WaterMarkScales|100:10\n",
				rows("SELECT CONFIGID, CTYPE, CKEY, CVALUE FROM WCMCONFIG ORDER BY CONFIGID"));
		// After the step, NEXTID of the only WCMID row reads 0.
		assertEquals("0\n", rows("SELECT NEXTID FROM WCMID"));
	}

	/**
	 * the job workers added once (a second run adds nothing), the e-paper index worker with its schedule; the
	 * tables WCMOPER and WCMSCHEDULE come with the scheduler, made here with the columns the step writes
	 */
	@Test
	public void scheduleOperAddsWorkersAndSchedule() throws Exception {
		UpgradeDbs.exec(new String[0],
				"CREATE TABLE " + DB + ".WCMOPER (OPERID INT PRIMARY KEY, OPNAME VARCHAR(100), OPDESC VARCHAR(200),"
						+ " OPBEAN VARCHAR(200), CRUSER VARCHAR(50), CRTIME DATETIME)",
				"CREATE TABLE " + DB + ".WCMSCHEDULE (SCHID INT PRIMARY KEY, SCHNAME VARCHAR(100), SCHDESC VARCHAR(200),"
						+ " SCHMODE INT, OPTYPE INT, ETIME DATETIME, CRUSER VARCHAR(50), CRTIME DATETIME)",
				"INSERT INTO " + DB + ".WCMOPER (OPERID, OPBEAN) VALUES (5, 'com.calbedor.cms.auth.domain.UserInfoSyncUpdater')");
		// The step is run twice; the second run must add no worker or schedule.
		ScheduleOper.main(new String[] { m_sConf });
		ScheduleOper.main(new String[] { m_sConf });
		// The existing worker keeps OPERID 5, and the two new workers take 6 and 7.
		assertEquals("5|com.calbedor.cms.auth.domain.UserInfoSyncUpdater\n"
				+ "6|com.calbedor.components.wcm.publish.domain.job.WithDrawJobWorker\n"
				+ "7|com.calbedor.components.wcm.epress.EPressHistoryIndexWorker\n",
				rows("SELECT OPERID, OPBEAN FROM WCMOPER ORDER BY OPERID"));
		// There is a single schedule row, and its OPTYPE 7 equals the OPERID the e-paper index
		// worker got.
		assertEquals("1|1|7|发布电子报概览历史索引\n", rows("SELECT SCHID, SCHMODE, OPTYPE, SCHNAME FROM WCMSCHEDULE"));
	}
}
