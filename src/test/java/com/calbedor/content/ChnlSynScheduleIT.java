package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.wcm.content.domain.ChnlSynWorker;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.web.WebAppRunner;

import org.junit.Test;

/**
 * The channel sync's scheduled run: a one-time schedule of job type 5 (ChnlSynWorker) run by JobScheduleServer
 * quotes the documents of a rule's source channel to its target and records them (WCMDOCSYN). The worker's run is
 * switched off in the code (ChnlSynWorker.STOP_MODE, which nothing sets); the test turns it on for its run.
 */
public class ChnlSynScheduleIT {
	static final String PREFIX = "csvcsch_";

	@Test
	public void scheduledRunQuotesTheSourceDocuments() throws Exception {
		DBManager db = DBManagerStarter.start();
		clean();
		int nSite = ContentCalls.makeSite(PREFIX + "site");
		// Both channel ids come from one max + 1; nDst is the id right after nSrc, and both go in
		// one insert.
		int nSrc = db.sqlExecuteIntQuery("select coalesce(max(CHANNELID), 0) + 1 from WCMCHANNEL"), nDst = nSrc + 1;
		ContentCalls.update("insert into WCMCHANNEL (CHANNELID, SITEID, PARENTID, CHNLNAME, CHNLDESC, CHNLTYPE, CHNLORDER, STATUS, CRUSER, CRTIME)"
				+ " values (?, ?, 0, ?, 'src', 0, 1, 0, 'admin', now()), (?, ?, 0, ?, 'dst', 0, 2, 0, 'admin', now())", nSrc, nSite, PREFIX + "src",
				nDst, nSite, PREFIX + "dst");
		int nDoc = db.sqlExecuteIntQuery("select coalesce(max(DOCID), 0) + 1 from WCMDOCUMENT");
		int nRec = db.sqlExecuteIntQuery("select coalesce(max(RECID), 0) + 1 from WCMCHNLDOC");
		// Two documents in the source channel, each with its link row.
		for (int i = 0; i < 2; i++) {
			ContentCalls.update("insert into WCMDOCUMENT (DOCID, DOCCHANNEL, DOCTITLE, DOCSTATUS, CRUSER, CRTIME) values (?, ?, ?, 1, 'admin', now())",
					nDoc + i, nSrc, PREFIX + i);
			ContentCalls.update("insert into WCMCHNLDOC (RECID, CHNLID, DOCID, DOCCHANNEL, SITEID, DOCSTATUS, DOCLEVEL, MODAL, DOCORDER, DOCORDERPRI,"
					+ " ACTIONTYPE, PUBSTATUS, CRUSER, CRTIME) values (?, ?, ?, ?, ?, 1, 0, 1, ?, 0, 0, 0, 'admin', now())", nRec + i, nSrc, nDoc + i,
					nSrc, nSite, nRec + i);
		}
		int nRule = db.sqlExecuteIntQuery("select coalesce(max(CHANNELSYNID), 0) + 1 from WCMCHANNELSYN");
		ContentCalls.update("insert into WCMCHANNELSYN (CHANNELSYNID, SRCCHANNEL, TOCHANNEL, SDATE, EDATE, DOCSDATE, DOCEDATE, ATTRIBUTE)"
				+ " values (?, ?, ?, '2000-01-01', '2099-12-31', '2000-01-01', '2099-12-31', 'TransmitType=2')", nRule, nSrc, nDst);
		Schedule schedule = Schedule.createNewInstance();
		schedule.setName(PREFIX + "run");
		schedule.setMode(3);
		// Type 5 is ChnlSynWorker. Mode 3 is one-time, so the row is deleted after the run.
		schedule.setWorkerType(5);
		schedule.setExeTime(CMyDateTime.now().dateAdd(CMyDateTime.ADJUST_SECONDS, 4));
		schedule.insert();

		WebAppRunner runner = null;
		// Set before the runner starts so the worker does its run. The static field outlives the
		// test, so finally sets it back.
		ChnlSynWorker.STOP_MODE = false;
		try {
			runner = WebAppRunner.start(true);
			// Polls for up to 20 s until the schedule is gone and both sync records exist.
			for (int i = 0; i < 40 && (Schedule.findById(schedule.getId()) != null || ContentCalls.count("select count(*) from WCMDOCSYN where CHNLID=?", nDst) < 2); i++)
				Thread.sleep(500);
			assertNull("a one-time schedule is deleted once it ran", Schedule.findById(schedule.getId()));
			assertEquals(2, ContentCalls.count("select count(*) from WCMCHNLDOC where CHNLID=? and DOCID in (?, ?) and MODAL<>1", nDst, nDoc, nDoc + 1));
			assertEquals(2, ContentCalls.count("select count(*) from WCMDOCSYN where CHNLID=? and DOCID in (?, ?)", nDst, nDoc, nDoc + 1));
		} finally {
			ChnlSynWorker.STOP_MODE = true;
			if (runner != null)
				runner.stop();
			// The manager is started again before clean, which reaches it through
			// DBManager.getDBManager.
			DBManagerStarter.start();
			clean();
		}
	}

	private static void clean() throws Exception {
		// The subquery finds the channels by name. The sites and their channels are deleted last
		// so the deletes before still match.
		String sChannels = "select CHANNELID from WCMCHANNEL where CHNLNAME like '" + PREFIX + "%'";
		ContentCalls.update("delete from WCMSCHEDULE where SCHNAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMCHANNELSYN where SRCCHANNEL in (" + sChannels + ")");
		ContentCalls.update("delete from WCMDOCSYN where CHNLID in (" + sChannels + ")");
		ContentCalls.update("delete from WCMCHNLDOC where CHNLID in (" + sChannels + ")");
		ContentCalls.update("delete from WCMDOCUMENT where DOCTITLE like ?", PREFIX + "%");
		ContentCalls.deleteSites(PREFIX);
	}
}
