package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.wcm.stat.domain.ChartOption;
import com.calbedor.components.wcm.stat.domain.ChartStyle;
import com.calbedor.components.wcm.stat.domain.TimingChartBuilder;
import com.calbedor.components.wcm.stat.domain.TimingChartData;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.web.WebAppRunner;

import org.jfree.data.xy.XYDataset;
import org.junit.Test;

/**
 * The statistics' scheduled run: a one-time schedule of job type 7 (StatAutoRunWorker) run by JobScheduleServer
 * counts the documents of a template statistics view (documents per channel) into the view's result table: the row
 * of the last run's day is counted again, today's rows are added. And the chart of a view's result table by month.
 */
public class StatAutoRunIT {
	static final String PREFIX = "csvcstat_";

	static final String RESULT = "XCSVCSTATDOCS";

	@Test
	public void scheduledRunCountsTodaysDocuments() throws Exception {
		DBManager db = DBManagerStarter.start();
		clean(db);
		int nView = db.sqlExecuteIntQuery("select coalesce(max(STATVIEWID), 0) + 1 from WCMSTATVIEW");
		ContentCalls.update("insert into WCMSTATVIEW (STATVIEWID, VIEWNAME, VIEWTYPE, STATHOST, RESULTTABLE, VIEWSELECT, VIEWFROM, VIEWWHERE, VIEWGROUPBY)"
				+ " values (?, ?, 1, 'Document', ?, 'DOCCHANNEL, COUNT(*) AS DOCNUM', 'WCMDOCUMENT', ?, 'DOCCHANNEL')", nView, PREFIX + "docs", RESULT,
				"DOCTITLE like '" + PREFIX + "%' and CRTIME>=$STAT_STARTTIME$ and CRTIME<=$STAT_ENDTIME$");
		int nField = db.sqlExecuteIntQuery("select coalesce(max(STATFIELDMAPID), 0) + 1 from WCMSTATFIELDMAP");
		ContentCalls.update("insert into WCMSTATFIELDMAP (STATFIELDMAPID, STATVIEWID, FIELDNAME, FIELDTYPE, FIELDPOS, FIELDTOP) values"
				+ " (?, ?, 'DOCCHANNEL', 'NUMBER', 1, 1), (?, ?, 'DOCNUM', 'NUMBER', 2, 0)", nField, nView, nField + 1, nView);
		ContentCalls.update("create table " + RESULT + " (RECID INT, STATTIME DATETIME, DOCCHANNEL INT, DOCNUM INT)");
		// the last run's result (yesterday), counted again
		ContentCalls.update("insert into " + RESULT + " values (1, date_sub(curdate(), interval 12 hour), 77, 9)");
		// today's documents: two in one channel, one in another
		int nDoc = db.sqlExecuteIntQuery("select coalesce(max(DOCID), 0) + 1 from WCMDOCUMENT");
		ContentCalls.update("insert into WCMDOCUMENT (DOCID, DOCCHANNEL, DOCTITLE, CRTIME) values (?, 901, ?, now()), (?, 901, ?, now()), (?, 902, ?, now())",
				nDoc, PREFIX + "a", nDoc + 1, PREFIX + "b", nDoc + 2, PREFIX + "c");
		Schedule schedule = Schedule.createNewInstance();
		schedule.setName(PREFIX + "run");
		schedule.setMode(3);
		schedule.setWorkerType(7);
		schedule.setExeTime(CMyDateTime.now().dateAdd(CMyDateTime.ADJUST_SECONDS, 4));
		schedule.insert();

		WebAppRunner runner = null;
		try {
			runner = WebAppRunner.start(true);
			for (int i = 0; i < 40 && (Schedule.findById(schedule.getId()) != null || ContentCalls.count("select count(*) from " + RESULT) < 2); i++)
				Thread.sleep(500);
			assertNull("a one-time schedule is deleted once it ran", Schedule.findById(schedule.getId()));
			assertEquals(0, ContentCalls.count("select count(*) from " + RESULT + " where DOCCHANNEL=77"));
			assertEquals(1, ContentCalls.count("select count(*) from " + RESULT + " where DOCCHANNEL=901 and DOCNUM=2 and STATTIME=date_add(curdate(), interval 12 hour)"));
			assertEquals(1, ContentCalls.count("select count(*) from " + RESULT + " where DOCCHANNEL=902 and DOCNUM=1 and STATTIME=date_add(curdate(), interval 12 hour)"));
			assertEquals(2, ContentCalls.count("select count(*) from " + RESULT));
		} finally {
			if (runner != null)
				runner.stop();
			clean(DBManagerStarter.start());
		}
	}

	/**
	 * The chart of a statistics view by month (TimingChartBuilder): the counts of the view's result table summed
	 * per month, one point a month.
	 */
	@Test
	public void monthlyChartOfAViewSumsEachMonth() throws Exception {
		DBManager db = DBManagerStarter.start();
		clean(db);
		try {
			int nView = db.sqlExecuteIntQuery("select coalesce(max(STATVIEWID), 0) + 1 from WCMSTATVIEW");
			ContentCalls.update("insert into WCMSTATVIEW (STATVIEWID, VIEWNAME, VIEWTYPE, STATHOST, RESULTTABLE) values (?, ?, 1, 'Document', ?)",
					nView, PREFIX + "chart", RESULT);
			int nField = db.sqlExecuteIntQuery("select coalesce(max(STATFIELDMAPID), 0) + 1 from WCMSTATFIELDMAP");
			ContentCalls.update("insert into WCMSTATFIELDMAP (STATFIELDMAPID, STATVIEWID, FIELDNAME, FIELDTYPE, FIELDPOS, FIELDTOP) values"
					+ " (?, ?, 'DOCCHANNEL', 'NUMBER', 1, 1), (?, ?, 'DOCNUM', 'NUMBER', 2, 0)", nField, nView, nField + 1, nView);
			ContentCalls.update("create table " + RESULT + " (RECID INT, STATTIME DATETIME, DOCCHANNEL INT, DOCNUM INT)");
			ContentCalls.update("insert into " + RESULT + " values (1, '2026-01-05 12:00:00', 901, 2), (2, '2026-01-20 12:00:00', 901, 3),"
					+ " (3, '2026-02-03 12:00:00', 901, 4)");
			CMyDateTime dtStart = new CMyDateTime(), dtEnd = new CMyDateTime();
			dtStart.setDateTimeWithString("2026-01-01");
			dtEnd.setDateTimeWithString("2026-03-01");
			ChartOption option = new ChartOption(dtStart, dtEnd, ChartOption.PERIOD_MONTH, "DOCNUM", "DOCCHANNEL", "STATTIME");
			XYDataset dataset = new TimingChartBuilder().buildChart(new TimingChartData(nView, option), ChartStyle.getDefaultStyle(), option)
					.getXYPlot().getDataset();
			assertEquals(1, dataset.getSeriesCount());
			assertEquals(2, dataset.getItemCount(0));
			assertEquals(5, dataset.getYValue(0, 0), 0);
			assertEquals(4, dataset.getYValue(0, 1), 0);
		} finally {
			clean(db);
		}
	}

	private static void clean(DBManager _db) throws Exception {
		ContentCalls.update("delete from WCMSCHEDULE where SCHNAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMSTATFIELDMAP where STATVIEWID in (select STATVIEWID from WCMSTATVIEW where VIEWNAME like ?)", PREFIX + "%");
		ContentCalls.update("delete from WCMSTATVIEW where VIEWNAME like ?", PREFIX + "%");
		ContentCalls.update("delete from WCMDOCUMENT where DOCTITLE like ?", PREFIX + "%");
		ContentCalls.update("drop table if exists " + RESULT);
	}
}
