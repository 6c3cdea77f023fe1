package com.calbedor.components.common.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.web.WebAppRunner;

import java.io.File;

import org.junit.Test;

/**
 * JobScheduleServer loads the WCMSCHEDULE rows at the start and runs each through its WCMOPER job type in Quartz.
 * Two one-time schedules of the temp-folder cleaner (job type 2) with a near run time: the one on a folder of a path
 * config removes its expired sub-folder (the fresh one and the plain file stay); the one naming an unknown folder kind
 * removes nothing. Both are one-time schedules, deleted once they ran.
 */
public class JobScheduleIT {
	@Test
	public void nearSchedulesRunAtTheirTimeAndLeaveTheirResult() throws Exception {
		// Rows and config left by an earlier run are removed before the new rows go in.
		clean(DBManagerStarter.start());
		File fRoot = new File("target/plat-jobit-" + System.currentTimeMillis()).getAbsoluteFile();
		File fOld = new File(fRoot, "old"), fNew = new File(fRoot, "new"), fFile = new File(fRoot, "old.txt");
		File fOther = new File(fRoot.getPath() + "-other", "old");
		assertTrue(fOld.mkdirs() && fNew.mkdirs() && fOther.mkdirs() && fFile.createNewFile());
		// Three days back: 3 * 24 * 3600 * 1000 = 259,200,000 ms. The L keeps the product a long.
		// With EXPIRE=1 these three are past the limit, and fNew, made just now, is not.
		long lOld = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
		assertTrue(fOld.setLastModified(lOld) && fFile.setLastModified(lOld) && fOther.setLastModified(lOld));

		Config config = Config.createNewInstance();
		config.setType(Config.TYPE_FILE_PATH);
		config.setConfigKey("Q9");
		// The first ';' entry is the folder the FLAG=Q9 argument points to. The trailing separator
		// is kept as the value is written.
		config.setValue(fRoot.getPath() + File.separator + ";http://127.0.0.1/q9/;ftp://127.0.0.1/q9/");
		config.insert();
		Schedule cleaner = newSchedule("platit_clean", "FLAG=Q9&PATH=&EXPIRE=1");
		Schedule wrong = newSchedule("platit_wrong", "FLAG=Z8&PATH=&EXPIRE=1");
		WebAppRunner runner = null;
		try {
			runner = WebAppRunner.start(true);
			// Polls for up to 40 × 500 ms = 20 s. It stops early once the old folder is gone and
			// the wrong schedule's row is deleted; a row still there after its run fails the
			// asserts below.
			for (int i = 0; i < 40 && (fOld.exists() || Schedule.findById(wrong.getId()) != null); i++)
				Thread.sleep(500);
			assertFalse("the expired folder is removed", fOld.exists());
			assertTrue(fNew.isDirectory());
			assertTrue(fFile.isFile());
			// the unknown folder kind: the job runs and stops at its check
			assertTrue(fOther.isDirectory());
			// one-time schedules are deleted after they ran
			assertNull(Schedule.findById(cleaner.getId()));
			assertNull(Schedule.findById(wrong.getId()));
		} finally {
			if (runner != null)
				runner.stop();
			// Cleanup runs even when an assertion failed. The manager is started again after the
			// runner stopped.
			clean(DBManagerStarter.start());
			CMyFile.deleteDir(fRoot);
			CMyFile.deleteDir(fOther.getParentFile());
		}
	}

	@Test
	public void archiveJobMovesOldRowsIntoTheArchiveTable() throws Exception {
		DBManager db = DBManagerStarter.start();
		clean(db);
		// One row three days old and one new; EXPIRE=1 splits them.
		db.sqlExecuteUpdate("create table platit_arch (ID int, CRTIME datetime)");
		db.sqlExecuteUpdate("insert into platit_arch values (1, now() - interval 3 day), (2, now())");
		db.reloadTableInfo("platit_arch");
		Schedule archive = newSchedule("platit_arch", "TABLENAME=platit_arch&TIMEFIELD=CRTIME&EXPIRE=1");
		// Worker type switched after newSchedule set the cleaner's type, then saved with update.
		archive.setWorkerType(104); // FileOnWCMDBTable
		archive.update();
		WebAppRunner runner = null;
		try {
			runner = WebAppRunner.start(true);
			// Waits, for 20 s at most, until only the new row is left in platit_arch.
			for (int i = 0; i < 40 && db.sqlExecuteIntQuery("select count(*) from platit_arch") != 1; i++)
				Thread.sleep(500);
			// the first run makes the archive table; the old row goes there, the new one stays
			assertEquals(1, db.sqlExecuteIntQuery("select ID from platit_archONFILE"));
			assertEquals(2, db.sqlExecuteIntQuery("select ID from platit_arch"));
		} finally {
			if (runner != null)
				runner.stop();
			clean(DBManagerStarter.start());
		}
	}

	private static void clean(DBManager _db) throws Exception {
		_db.sqlExecuteUpdate("delete from WCMSCHEDULE where SCHNAME like 'platit%'");
		_db.sqlExecuteUpdate("delete from WCMCONFIG where CKEY='Q9' and CTYPE=" + Config.TYPE_FILE_PATH);
		// The archive table is made by the job's first run, so both tables are dropped.
		_db.sqlExecuteUpdate("drop table if exists platit_arch, platit_archONFILE");
	}

	private static Schedule newSchedule(String _sName, String _sArgs) throws Exception {
		Schedule schedule = Schedule.createNewInstance();
		schedule.setName(_sName);
		// Mode 3 is the one-time mode: the row is deleted after its run, as the tests assert.
		schedule.setMode(3);
		schedule.setWorkerType(JobWorkerType.ID_CLEAN_TEMPPATH_SCHEDULE);
		// Run time 4 s ahead, so it is still to come when the runner loads the schedules at its
		// start.
		schedule.setExeTime(CMyDateTime.now().dateAdd(CMyDateTime.ADJUST_SECONDS, 4));
		schedule.setOperArgs(_sArgs);
		schedule.insert();
		return schedule;
	}
}
